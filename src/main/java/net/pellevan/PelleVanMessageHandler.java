/*
 * Handler subclass whose handleMessage does nothing with any message.
 */
package net.pellevan;

import android.os.Handler;
import android.os.Message;

public class PelleVanMessageHandler extends Handler{
	
	
	public PelleVanMessageHandler(){
		
	}
	
	
	public void handleMessage(Message msg) {
		
	}

}
