/*
 * Abstract base for dialog configs that holds a title, content and a Bundle; subclasses supply the
 * Bundle through getConfigBundle. The Context argument is not stored.
 */
package net.pellevan.utils.coreui;

import android.content.Context;
import android.os.Bundle;

public abstract class ConfigDialog {
	
	protected String title;
	protected String content;
	
	protected Bundle bundle;
	
	public static String TITLE="TITLE";
	public static String CONTENT="CONTENT";
	
	public static int TITLE_ID=10001;
	public static int CONTENT_ID=10002;
	
	public ConfigDialog(Context ctx){
		
	}
	
	public abstract Bundle getConfigBundle();
}
