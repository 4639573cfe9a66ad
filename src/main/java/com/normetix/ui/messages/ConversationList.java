package com.normetix.ui.messages;

import android.app.Activity;

/**
 * The messages tab of the main screen.
 */
public class ConversationList extends Activity {
}
