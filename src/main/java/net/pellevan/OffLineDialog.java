/*
 * A plain dialog titled with the offline-logout string that shows the given tip text in a single
 * TextView.
 */
package net.pellevan;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

public class OffLineDialog extends Dialog {

	public  OffLineDialog(Context context,String tip) {
		super(context);
		setTitle(R.string.offline_logout);
		TextView tipView = new TextView(context);
		tipView.setText(tip);
		setContentView(tipView);
	}

}
