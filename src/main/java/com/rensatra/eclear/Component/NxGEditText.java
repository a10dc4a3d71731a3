/*
 * An EditText that sets its text size to 13 in every constructor, with setError and setDefault
 * swapping the background between an error border and the default border.
 */
package com.rensatra.eclear.Component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.rensatra.eclear.R;

public class NxGEditText extends EditText {
	public NxGEditText(Context context) {
		super(context);
		// Runs after super, so it overrides any textSize given in XML; the one-argument
		// setTextSize treats the value as scaled pixels.
		this.setTextSize(13);
	}

	public NxGEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setTextSize(13);
	}

	public NxGEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setTextSize(13);
	}

	public void setError() {
		// Adds 10 pixels of left padding alongside the error border.
		this.setPadding(10, 0, 0, 0);
		this.setBackgroundDrawable(getResources().getDrawable(R.drawable.errorborder));
	}

	public void setDefault() {
		this.setBackgroundDrawable(getResources().getDrawable(R.drawable.defaultborder));
	}
}
