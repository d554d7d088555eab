package com.github.pinball83.maskededittext;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Stand-in for the masked-edittext library (com.github.pinball83:masked-edittext), which no
 * registry here serves: a plain EditText that layouts inflate. It applies no input mask.
 */
public class MaskedEditText extends EditText {

	public MaskedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
