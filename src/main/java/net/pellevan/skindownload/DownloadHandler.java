/*
 * Posts what-code 2 when a download starts and what-code 3, with a status text as obj, when it
 * stops.
 */
package net.pellevan.skindownload;

import android.os.Handler;
import android.os.Message;

public class DownloadHandler extends Handler {

	public void sendStartMessage() {
		Message msg = this.obtainMessage(2);
		this.sendMessage(msg);
	}

	public void sendStopMessage(String msg_text) {
		Message msg = this.obtainMessage(3,
				msg_text);
		this.sendMessage(msg);
	}
}
