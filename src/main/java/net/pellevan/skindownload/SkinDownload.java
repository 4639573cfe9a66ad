/*
 * Holds a lazily created singleton for starting skin downloads, and caches the display metrics of
 * the first Activity passed in.
 */
package net.pellevan.skindownload;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;

public class SkinDownload {

	static DisplayMetrics displayMetrics = null;
	static SkinDownload instance  = null;
	
	public static SkinDownload getInstance(){
		if( instance == null )
			instance =  new SkinDownload();
		return instance;
	}
	
	public static void setDisplayMetrics(Context ctx){
		displayMetrics = new DisplayMetrics(); 
		// The Context must be an Activity, since the window manager is reached through this cast.
		Display display = ((Activity)ctx).getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);
	}
	
	/**
	 * 获取屏幕属性
	 */
	public static DisplayMetrics getDisplayMetrics(Context ctx){
		if( displayMetrics ==	null ){
			setDisplayMetrics(ctx);
		}
		return displayMetrics;
	}
	
	/**
	 * Starts a DownloadProcessor unless one runs already.
	 */
	public synchronized void downloadSkin( boolean checkforMd5Change , DownloadHandler handler,Context ctx ){
		// The check and the set happen under this instance's lock. The flag stays true until the
		// processor's run clears it, so calls made in between return without starting anything.
		if( DownloadProcessor.running )
			return;
		DownloadProcessor.running = true;
		new DownloadProcessor(checkforMd5Change, handler, ctx).start();
	}

}
