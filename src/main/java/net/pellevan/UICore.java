/*
 * Implements the UIInterface4ADConfig callbacks for the PelleVan core, handing out parentContext
 * as its context. Activities register through setContext, and the toast and dialog helpers use
 * that context, so it must be set before they run. PelleVan is built lazily by getPelleVanInstance
 * through PelleVanManager, and setFlag and applyView forward to it. The class also posts the app's
 * ongoing notification with a tap-to-return intent.
 */
package net.pellevan;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.normetix.utils.Compatibility;
import com.normetix.widgets.PelleVanDialog;
import com.normetix.widgets.PelleVanToast;

import net.pellevan.core.PelleVan;
import net.pellevan.core.PelleVanManager;
import net.pellevan.core.config.UIInterface4ADConfig;
import net.pellevan.utils.coreui.ConfigDialog;

/**
 * Process-wide singleton holding the UI context and the PelleVan instance. It is created eagerly and
 * recreated by getInstance if null.
 */
public class UICore implements UIInterface4ADConfig {

	private PelleVan pellevan;
	private boolean flag;
	public String errorMsg;
	private Context parentContext;
	private Context context2;
	private Handler uiHandler;
	private boolean needsInit = false;
	private static UICore instance = new UICore();
	private BasicUIHandler basicUIHandler;
	static DialogHandler dialogHandler;

	/**
	 * One shared Toast is reused, so a new message replaces the text on screen instead of queueing
	 * behind the last one.
	 */
	public static Toast messageToast = null; 
	private static final String NOTIFICATION_CHANNEL = "pellevan";
	

	@Override
	public Context getADContext() {
		return parentContext;
	}
	
	@Override
	public void setBundle(ConfigDialog configDialog,
			boolean paramBoolean) {
		
	}

	/**
	 * Because of getPelleVanInstance, this builds PelleVan if none exists yet, so setContext has
	 * to come first.
	 */
	public void setFlag(boolean value) {
		this.flag = value;
		getPelleVanInstance().g(value);
	}

	/**
	 * Each call asks PelleVanManager again and replaces any PelleVan already held, passing the
	 * receiver as the interface.
	 */
	public void initPellevan() {
		UICore instance = UICore.getInstance();
		instance.pellevan = PelleVanManager.getPellevan(this);
	}

	/**
	 * Creates the PelleVan on first use. initPellevan always stores the result into the singleton,
	 * whichever instance it is called on.
	 */
	public static PelleVan getPelleVanInstance() {
		if(UICore.getInstance().pellevan == null) {
			// needsInit is cleared before the build.
			UICore.getInstance().needsInit = false; 
			UICore.getInstance().initPellevan();
		}
		return UICore.getInstance().pellevan;
	}

	/**
	 * Whatever view is given, this always applies view id 9 through applyView.
	 */
	public static void setCurrentView(View aView) {

		UICore uiCore = UICore.getInstance();
		uiCore.applyView(9);
	}

	/**
	 * A non-null handler becomes the singleton's uiHandler, and null leaves the current one. A
	 * BasicUIHandler is created only when the singleton itself is created here.
	 */
	public static void setHandlers(Handler handler) {
		
		if(instance==null) {
			instance = new UICore();
			instance.initHandlers();
		}

		if (handler != null) {
			instance.setUIHandler(handler);
		}

	}

	private void initHandlers() {
		basicUIHandler = new BasicUIHandler();
	}

	private void setUIHandler(Handler value) {
		uiHandler = value;
	}

	/**
	 * setContext must have been called first, because the first toast is built from that context's
	 * application context. Each call re-shows the toast with LENGTH_LONG.
	 */
	public static void showToastMessage(String msg) {
		if (messageToast == null) {
			messageToast = PelleVanToast.makeToast(instance.parentContext.getApplicationContext(), msg, Toast.LENGTH_LONG, false);
		} else {
			messageToast.setText(msg);
			messageToast.setDuration(Toast.LENGTH_LONG);
		}
		messageToast.show();
	}

	/**
	 * The last caller wins, and context2 is reset each time.
	 */
	public void setContext(Context aContext) {
		this.parentContext = aContext;
		this.context2 = null;
	}



	public static UICore getInstance() {
		if (instance == null) {
			instance = new UICore();
		}
		return instance;
	}
	
	/**
	 * Unlike getPelleVanInstance, this only checks and never creates a PelleVan.
	 */
	public static boolean isSetPellevan() {
		return (instance != null) && (instance.pellevan != null);
	}

	public void showNotificationIcon(Activity activity,
			boolean paramBoolean) {

			postNotificationIcon(activity, paramBoolean);

	}

	/**
	 * Posts the app's ongoing notification (id R.drawable.icon, which LoginActivity cancels); a tap
	 * brings activity back to the front. paramBoolean has no meaning of its own.
	 */
	private void postNotificationIcon(Activity activity,
			boolean paramBoolean) {
		NotificationManager mgr = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(activity, activity.getClass());
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// Request code 0 with the same activity class yields the same PendingIntent each time, and
		// FLAG_IMMUTABLE is required on newer platforms.
		PendingIntent contentIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		String appName = activity.getString(R.string.app_name);
		Notification.Builder builder;
		// Channels exist only from API 26, and creating one again with the same id does not make a
		// duplicate.
		if (Compatibility.getApiLevel() >= 26) {
			mgr.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, appName, NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(activity, NOTIFICATION_CHANNEL);
		} else {
			builder = new Notification.Builder(activity);
		}
		builder.setSmallIcon(R.drawable.icon).setContentTitle(appName).setOngoing(true).setContentIntent(contentIntent);
		// The fixed id means repeated posts replace the one notification instead of stacking new
		// ones.
		mgr.notify(R.drawable.icon, builder.build());
	}

	/**
	 * Only what == 4 is handled, by opening a PelleVanDialog on parentContext; other codes are
	 * ignored.
	 */
	public void handleMessages(Message message) {
		// Common handlers
		switch (message.what) {
		case 4:
			
			PelleVanDialog dialog = new PelleVanDialog(parentContext, R.layout.umeng_analyse_feedback_conversation_item,  2131558708);
			dialog.show();
			break;
		}

	}

	private class DialogHandler extends Handler {

		private int count = 0;
		private PelleVanDialog dialog = null;
		
		@Override
		public void handleMessage(Message msg) {

			super.handleMessage( msg);
			
			// After the base handling, pending what-0 messages are removed.
			removeMessages(0);
				
			}
		
		public DialogHandler(PelleVanDialog aDialog) {
			
			dialog = aDialog;
			
		}
		
	}

	public boolean applyView(int viewId) {
		// Builds PelleVan if needed and returns the result of its a call for this id.
		return getPelleVanInstance().a(viewId);
	}

	public Bundle getADBundle() {
		return null;
	}
}
