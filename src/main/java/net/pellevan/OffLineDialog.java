package net.pellevan;

import android.app.Dialog;
import android.content.Context;

public class OffLineDialog extends Dialog {

	public  OffLineDialog(Context context,String tip) {
		super(context, R.string.offline_logout);
	}

}
