/*
 * Replaces Toast.makeText so that every text toast carries a LinearLayout holding one TextView
 * with the toast's text.
 */
package com.elverio.player;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part under Robolectric: a text toast carries the view a device gives apps of the
 * manifest's target SDK (a layout whose first child is the TextView), which PlayerUtils.showToast
 * styles before showing. Robolectric's own toasts have no view.
 */
@Implements(Toast.class)
public class HostToast extends ShadowToast {

	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration) {
		// Robolectric's own makeText still builds the toast; this method only attaches a view to
		// it.
		Toast toast = ShadowToast.makeText(context, text, duration);
		LinearLayout view = new LinearLayout(context);
		TextView textView = new TextView(context);
		textView.setText(text);
		// As the only child, the TextView sits at index 0, the position the Javadoc describes.
		view.addView(textView);
		toast.setView(view);
		return toast;
	}
}
