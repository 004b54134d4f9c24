// Replacement for the app maker's archlib library (not served anywhere), written from the app's calls.
package me.architania.archlib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** The app's text view; the app uses only what TextView has. */
public class TypefaceTextView extends TextView {

	public TypefaceTextView(Context context) {
		super(context);
	}

	public TypefaceTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TypefaceTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
