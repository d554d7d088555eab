package com.brilalor.ginie.util;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

/**
 * A button that sends its handler an empty message when pressed and, while it is held, again after
 * INITIAL_DELAY ms and then every REPEAT_INTERVAL ms until it is released.
 */
public class AutoRepeatButton extends Button {
	private static final long INITIAL_DELAY = 500;
	private static final long REPEAT_INTERVAL = 100;

	private Handler mHandler;

	private final Runnable mRepeat = new Runnable() {
		@Override
		public void run() {
			mHandler.sendEmptyMessage(0);
			postDelayed(this, REPEAT_INTERVAL);
		}
	};

	public AutoRepeatButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Sets the handler that receives the steps and starts listening to touches.
	 */
	public void commonConstructorCode(Handler handler) {
		mHandler = handler;
		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mHandler.sendEmptyMessage(0);
					postDelayed(mRepeat, INITIAL_DELAY);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					removeCallbacks(mRepeat);
					break;
				}
				return false;
			}
		});
	}
}
