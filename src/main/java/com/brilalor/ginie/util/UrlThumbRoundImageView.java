/*
 * Loads an image from a URL on a background thread into this ImageView and, when drawing, masks a
 * bitmap image to a circle. The loaders either decode a Drawable, optionally also saving copies
 * through UTILS, or decode a Bitmap subsampled toward a 50 px width; each stores its result in a
 * field and posts COMPLETE or FAILED to imageLoadedHandler. The callback shows m_bitmap first,
 * then m_drawable, then the fallback resource, and onDraw clips whatever BitmapDrawable the view
 * holds.
 */
package com.brilalor.ginie.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class UrlThumbRoundImageView extends ImageView {

	protected android.content.Context m_context;
	protected Drawable m_drawable = null;
	protected Bitmap m_bitmap = null;
	protected int m_iNoImageResource = 0;

	public UrlThumbRoundImageView(android.content.Context context) {
		super(context);
	}

	public UrlThumbRoundImageView(android.content.Context context, AttributeSet attrSet) {
		super(context, attrSet);
	}

	public void setUrlImageDrawable(final String imageUrl) {
		Thread thread = new Thread() {
			public void run() {
				try {
					m_drawable = getDrawableFromUrl(imageUrl);
					imageLoadedHandler.sendEmptyMessage(COMPLETE);
				} catch (Exception e) {
					imageLoadedHandler.sendEmptyMessage(FAILED);
				}
			}
		};
		thread.start();
	}
	
	public void setUrlImageDrawable(final String imageUrl, final String fn) {
		Thread thread = new Thread() {
			public void run() {
				try {
					m_drawable = getDrawableFromUrl(imageUrl);
					// Saves the downloaded bitmap under fn, then loads the file at the home
					// directory path plus fn with arguments 100 and 75 and saves that under fn
					// with a trailing underscore; any exception, including a failed cast when the
					// Drawable is not a BitmapDrawable, skips the rest and posts FAILED.
					UTILS.saveToInternalSorage(((BitmapDrawable)m_drawable).getBitmap(), fn);
					UTILS.saveToInternalSorage(UTILS.loadImageFromStorage(
							String.format("%s/%s", UTILS.getHomeDirPath(), fn), 100, 75), fn + "_");
					imageLoadedHandler.sendEmptyMessage(COMPLETE);
				} catch (Exception e) {
					imageLoadedHandler.sendEmptyMessage(FAILED);
				}
			}
		};
		thread.start();
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap;
		// A BitmapDrawable's own bitmap is returned as is; any other Drawable is rendered into a
		// new ARGB_8888 bitmap at its intrinsic size, which must be positive or createBitmap
		// throws.
		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return bitmap;
	}

	public void setOriginUrlImageDrawable(final String imageUrl) {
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

	private final Handler imageLoadedHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case COMPLETE:
				if (m_bitmap != null) {
					setImageBitmap(m_bitmap);
					invalidate();
				} else if (m_drawable != null) {
					setImageDrawable(m_drawable);
					invalidate();
				} else if (m_iNoImageResource > 0) {
					setImageResource(m_iNoImageResource);
				}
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
	int mImgeSize = 50;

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
			final int TARGET_WIDTH = mImgeSize;
			int ratio = 1;
			// Example: a 400 px wide image gives ratio 400 / 50 = 8; the decoder rounds a
			// non-power-of-two sample size down, so a 130 px image gives ratio 2 and decodes at 65
			// px.
			if (widthOriginal > TARGET_WIDTH)
				ratio = widthOriginal / TARGET_WIDTH;

			// The bounds pass consumes the first stream, so a second request to the same URL is
			// opened for the real decode.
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

	// Drawable 이미지를 리사이징하는 함수

	private Drawable resize(Drawable image) {
		// Assumes a BitmapDrawable, as the cast throws otherwise; integer math scales to 80%, so a
		// 101 x 50 bitmap becomes 80 x 40.
		Bitmap b = ((BitmapDrawable) image).getBitmap();
		int width = b.getWidth();
		int height = b.getHeight();

		Bitmap bitmapResized = Bitmap.createScaledBitmap(b, width * 8 / 10, height * 8 / 10, false);
		return new BitmapDrawable(getResources(), bitmapResized);
	}

	protected void onDraw(Canvas canvas) {
		// Clips the bitmap to a circle: draws a circle mask, then the image with SRC_IN.
		int w = getWidth();
		int h = getHeight();
		// Integer division, so views narrower than 15 px yield 0 and skip the mask; the value only
		// gates masking and is not used as a radius.
		float mCornerRadius = w / 15;

		Drawable drawable = this.getDrawable();

		if (drawable instanceof BitmapDrawable && mCornerRadius > 0) {
			// The drawable's own Paint is used so the xfermode set below applies when super.onDraw
			// draws the drawable.
			Paint paint = ((BitmapDrawable) drawable).getPaint();
			final Rect bitmapBounds = drawable.getBounds();
			final RectF rectF = new RectF(bitmapBounds);
			// Maps the drawable's bounds through the image matrix to get the area the image covers
			// on the canvas, which bounds the layer.
			getImageMatrix().mapRect(rectF);
			// An offscreen layer over the drawn image makes SRC_IN combine with the circle only,
			// not with what is already on screen.
			final int saveCount = canvas.saveLayer(rectF, null, Canvas.ALL_SAVE_FLAG);
			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(Color.BLACK);
			// Centered with radius half the width, so in a view taller than wide the circle
			// touches the sides but not the top and bottom.
			canvas.drawCircle(w / 2, h / 2, w / 2, paint);
			Xfermode oldMode = paint.getXfermode();
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			super.onDraw(canvas);
			// Restores the previous mode because the Paint belongs to the drawable and would
			// otherwise keep SRC_IN for later draws.
			paint.setXfermode(oldMode);
			canvas.restoreToCount(saveCount);
		} else {
			super.onDraw(canvas);
		}
	}
}
