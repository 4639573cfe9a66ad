/*
 * ConfigDialog subclass whose getConfigBundle returns the inherited bundle field unchanged.
 */
package net.pellevan.utils.coreui;

import android.content.Context;
import android.os.Bundle;

public class Form extends ConfigDialog {
	
	private StringBuffer stringBuffer = new StringBuffer();
	
	public Form(Context ctx) {
		super(ctx);
	}
	
	@Override
	public Bundle getConfigBundle() {
		
		return this.bundle;
	}
	
}
