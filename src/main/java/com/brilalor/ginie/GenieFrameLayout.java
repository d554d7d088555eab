package com.brilalor.ginie;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Adds no behaviour to FrameLayout. All three constructors are kept so it can be inflated from XML
 * with or without a style.
 */
public class GenieFrameLayout extends FrameLayout  {

	/**
	 * Just call the super
	 * @see FrameLayout
	 */
	public GenieFrameLayout(Context context) {
		super(context);
	}

	/**
	 * Just call the super
	 * @see FrameLayout
	 */
	public GenieFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	/**
	 * Just call the super
	 * @see FrameLayout
	 */
	public GenieFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
