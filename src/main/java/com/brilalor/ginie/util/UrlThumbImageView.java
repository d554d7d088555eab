/*
 * Loads an image from a URL on a background thread and shows it in this ImageView, falling back to
 * a resource id when nothing can be shown. Each setter starts a new thread that stores the decoded
 * bitmap in m_bitmap and then posts COMPLETE or FAILED to imageLoadedHandler, whose callback
 * applies the result to the view. One setter decodes at full resolution; the other first reads
 * only the image bounds and subsamples toward three quarters of a given screen width.
 */
package com.brilalor.ginie.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class UrlThumbImageView extends ImageView {

	protected android.content.Context m_context;
	protected Bitmap m_bitmap = null;
	protected int m_iNoImageResource = 0;
	/**
	 * Screen width read by GetOriginImageFromURL; setOriginUrlImageDrawable1 sets it before
	 * starting its thread, so the worker sees the new value.
	 */
	int SCREEN_WIDTH = 1;

	public UrlThumbImageView(android.content.Context context) {
		super(context);
	}

	public UrlThumbImageView(android.content.Context context, AttributeSet attrSet) {
		super(context, attrSet);
	}

	public void setUrlImageDrawable(final String imageUrl) {
		Thread thread = new Thread() {
			public void run() {
				try {
					// GetImageFromURL catches its own errors and returns null, so a failed
					// download usually arrives as COMPLETE with a null bitmap rather than as
					// FAILED.
					m_bitmap = GetImageFromURL(imageUrl);
					imageLoadedHandler.sendEmptyMessage(COMPLETE);
				} catch (Exception e) {
					imageLoadedHandler.sendEmptyMessage(FAILED);
				}
			}
		};
		thread.start();
	}

	public void setOriginUrlImageDrawable1(final String imageUrl , int screenWith) {
		SCREEN_WIDTH = screenWith;
		Thread thread = new Thread() {
			public void run() {
				try {
					m_bitmap = GetOriginImageFromURL(imageUrl);
					imageLoadedHandler.sendEmptyMessage(COMPLETE);
				} catch (Exception e) {
					imageLoadedHandler.sendEmptyMessage(FAILED);
				}
			}
		};
		thread.start();
	}

	public void setNoImageResource(int iResourceId) {
		m_iNoImageResource = iResourceId;
	}

	private static Drawable getDrawableFromUrl(String url) throws IOException, MalformedURLException {
		InputStream in = (InputStream) new URL(url).getContent();
		Drawable drawable = Drawable.createFromStream(in, "name");
		in.close();
		return drawable;
	}

	private static final int COMPLETE = 0;
	private static final int FAILED = 1;

	/**
	 * Created with the looper of the thread that constructs the view, so the callback runs there
	 * and not on the download thread; a fallback resource id of 0 means none is set.
	 */
	private final Handler imageLoadedHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case COMPLETE:
				if (m_bitmap != null)
					setImageBitmap(m_bitmap);
				else if (m_iNoImageResource > 0)
					setImageResource(m_iNoImageResource);
				break;
			case FAILED:
			default:
				if (m_iNoImageResource > 0)
					setImageResource(m_iNoImageResource);
				break;
			}
			return true;
		}
	});
	int mImgeSize = 80;
	private Bitmap GetImageFromURL(String strImageURL) {
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A sample size of 1 decodes every pixel, so the bitmap keeps the source's full size.
			options.inSampleSize = 1;
			InputStream in = (InputStream) new URL(strImageURL).getContent();
			bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	

	private Bitmap GetOriginImageFromURL(String strImageURL) {
		Bitmap bitmap = null;
		try {
			// decode image size
			BitmapFactory.Options optnsSizeOnly = new BitmapFactory.Options();
			optnsSizeOnly.inJustDecodeBounds = true;
			InputStream in = (InputStream) new URL(strImageURL).getContent();
			BitmapFactory.decodeStream(in, null, optnsSizeOnly);
			in.close();

			int widthOriginal = optnsSizeOnly.outWidth;
			// Integer math: a screen width of 1080 gives 1080 - 270 = 810, and a 2000 px wide
			// image then gives ratio 2000 / 810 = 2, decoding at half size.
			final int TARGET_WIDTH = SCREEN_WIDTH - SCREEN_WIDTH/4;
			int ratio = 1;
			if (widthOriginal > TARGET_WIDTH)
				ratio = widthOriginal / TARGET_WIDTH;

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = ratio;
			in = (InputStream) new URL(strImageURL).getContent();
			bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}
}
