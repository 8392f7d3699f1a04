/*
 * Flips the host activity's requested orientation: any value other than 8 becomes 8, and 8 becomes
 * 0, so repeated clicks alternate between the two.
 */
package com.sellania.mobile;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

public final class CinemaRotateClick implements View.OnClickListener {
	private final Activity host;
	private final TextView label;
	public CinemaRotateClick(Activity host, TextView label) {
		this.host = host;
		this.label = label;
	}
	@Override public void onClick(View v) {
		Activity activity = host;
		if (activity.getRequestedOrientation() != 8) {
			activity.setRequestedOrientation(8);
		} else {
			activity.setRequestedOrientation(0);
		}
	}
}
