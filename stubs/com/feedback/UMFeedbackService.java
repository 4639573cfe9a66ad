/*
 * Both methods only log under the UMFeedbackService tag.
 */
package com.feedback;

import android.content.Context;

/**
 * Stand-in for the feedback SDK: no reply comes and no feedback is sent.
 */
public class UMFeedbackService {

	public static void enableNewReplyNotification(Context context, NotificationType type) {
		android.util.Log.d("UMFeedbackService", "reply notification: " + type);
	}

	public static void openUmengFeedbackSDK(Context context) {
		android.util.Log.d("UMFeedbackService", "feedback not sent");
	}
}
