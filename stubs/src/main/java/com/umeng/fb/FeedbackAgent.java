// Stand-in for the Umeng feedback SDK (the maker's feedback service, which cannot be had here):
// only the members AboutActivity calls.
package com.umeng.fb;

import android.content.Context;
import android.widget.Toast;

/**
 * Feedback stand-in: tells the user that feedback is not available.
 */
public class FeedbackAgent {
	private Context context;

	public FeedbackAgent(Context context) {
		this.context = context;
	}

	public void startFeedbackActivity() {
		// Only a toast; the real agent opens a feedback screen.
		Toast.makeText(context, "Feedback is not available in this build.", Toast.LENGTH_SHORT)
				.show();
	}
}
