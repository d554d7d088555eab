package com.brilalor.ginie.util;

import android.content.Context;

/**
 * Holds what its users set for loading thumbnails: the context, the thumbnail size in pixels and
 * the drawable shown when a picture is missing.
 */
public class ImageLoader {
	private final Context mContext;
	private final int mSize;
	private int mDefaultId;

	public ImageLoader(Context context, int size) {
		mContext = context;
		mSize = size;
	}

	public void setDefaultId(int resId) {
		mDefaultId = resId;
	}
}
