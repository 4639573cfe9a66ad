/*
 * Dialog key listener that consumes the search key, dismisses the dialog on the menu key and lets
 * the dialog handle every other key; the constructor ignores its activity.
 */
package net.pellevan;

import android.content.DialogInterface;
import android.view.KeyEvent;

public class CustomKeyListener implements DialogInterface.OnKeyListener {

	
	public CustomKeyListener(MenuActivity activity){
	}
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		
		// The search key is consumed; the menu key dismisses the dialog.
		if(keyCode == KeyEvent.KEYCODE_SEARCH) {
			return true;
		}
		else if(keyCode == KeyEvent.KEYCODE_MENU){
			dialog.dismiss();	
		}
		return false;
	}

}
