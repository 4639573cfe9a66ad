/*
 * Launcher splash screen. onCreate sends the user to WelcomeScreen and finishes when no native SIP
 * stack is available, and otherwise shows a fullscreen splash. onResume may show a saved logo and
 * starts SplashThread. That thread waits 500 ms, runs initApp in the background, then on the UI
 * thread sets up UICore and PelleVan, starts SipService and opens the main activity through
 * OffLineModeController. onStop interrupts the thread and waits up to one second for it to end.
 */
package net.pellevan;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.normetix.pjsip.NativeLibManager;
import com.normetix.service.SipService;
import com.normetix.ui.WelcomeScreen;
import com.normetix.utils.PreferencesWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.pellevan.core.DefaultSetting;
import net.pellevan.core.PelleVan;
import net.pellevan.skindownload.SkinDownload;

public class SplashActivity extends BaseActivity {
    /**
     * These keys and this preferences file hold the first-run state, so renaming them makes
     * existing installs look like a fresh install.
     */
    String app_launched = "pellevan_lauched";
    String app_version = "pellevan_version";
    String app_name = "pellevan";

    public final static String LAST_KNOWN_VERSION_PREF = "last_known_version";

	private static final String THIS_FILE = "SplashActivity";
	SplashThread splashThread = null;
	private Intent serviceIntent;

	private PreferencesWrapper prefWrapper;
	
	/*
	 *脚本目录 mdpi hdpi 图片资源 skinconfig.xml
	 */
	private void loadSkinFile(String srcFileName,String destFileName) {
		
		// Copies the asset into the private files directory under the new name, overwriting it, in
		// 2048-byte chunks until read returns -1. An IOException is only printed, so an asset that
		// cannot be opened leaves the destination as it was.
		try {
			
			InputStream inputStream = getAssets().open(srcFileName);//加载资源预处理
			
			File fileDir = getFilesDir();
			File skinFile = new File(fileDir,destFileName);
			
			
			FileOutputStream outputStream = new FileOutputStream(skinFile);
			
			byte[] buffer = new byte[2048];
			
			while (true) {
				
				int bytes = inputStream.read(buffer);
				
				if(bytes<=0){
					break;
				}
				
				outputStream.write(buffer, 0, bytes);
				
			}
			
			inputStream.close();
			outputStream.close();
		} catch (IOException e) {  //异常处理
			
			e.printStackTrace();
		}
		
		
	}
	
	private void loadSkins() {
		
		DisplayMetrics dm = SkinDownload.getDisplayMetrics(this);
		
		// Makes sure the files directory exists before loadSkinFile writes into it.
		getFilesDir().mkdirs();//创建文件目录
		
		// Only a screen height of exactly 480 pixels picks mdpi, and any other height, such as
		// 800, picks hdpi. Either way the copy is saved as skinconfig.xml.
		String skinConfigFileName = "skinconfig_"+ (dm.heightPixels==480? "mdpi":"hdpi")+".xml";
		
		loadSkinFile(skinConfigFileName,"skinconfig.xml");
		loadSkinFile("cache_green.png","Green.png");
		loadSkinFile("cache_black.png","Black.png");
		loadSkinFile("cache_outdoor.png","Outdoor.png");
		loadSkinFile("cache_night.png","Night.png");
		
		SkinDownload.getInstance().downloadSkin(false, null,getApplicationContext());
	}

	private void addShortCut() {
		
		Log.d(THIS_FILE,"Add Short");
		// The shortcut relaunches this splash class as a launcher entry, resetting or joining an
		// existing task instead of stacking another.
		Intent shortcut = new Intent(Intent.ACTION_MAIN);
		shortcut.setClassName(this, this.getClass().getName());
		shortcut.addCategory(Intent.CATEGORY_LAUNCHER);
		shortcut.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		shortcut.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		// 快捷方式的标题
		Intent shortcutIntent = new Intent();
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut);

		String sApp = getResources().getString(R.string.app_name);

		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, sApp);
			Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource
					.fromContext(getApplicationContext(), R.drawable.icon);
			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
					iconRes);

		// 发送广播
		shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		// Launchers that handle this install-shortcut broadcast add the icon, and others ignore
		// it.
		sendBroadcast(shortcutIntent);
	}

	
	private void initApp(){
		
		// Runs on SplashThread, so the skin copy and preference writes stay off the UI thread.
		PelleVan.setAppContext(this);
		
		SkinDownload.setDisplayMetrics(this);//更新屏幕
		
		
		setPrefsDefaultValues();
		
		ResProvider.initInstance(getResources());
		
	}
	
	private void setPrefsDefaultValues(){
		
		SharedPreferences settings = getSharedPreferences(app_name,MODE_PRIVATE);
		
		SharedPreferences.Editor editor = settings.edit();
		
		String version = settings.getString(app_version, "");
		
		// Skins are copied whenever the stored version differs from "Build0001", while the
		// shortcut is added only once. On a fresh install the version is "", so skins load,
		// "Build0001" is stored, app_launched is false and the shortcut is added. On later starts
		// the version matches and nothing is done.
		if(version.equals("Build0001")==false){
			
			loadSkins();//初始化加载资源
			
			editor.putString(app_version, "Build0001");
				
			boolean islaunched = settings.getBoolean(app_launched, false);
				
			if(islaunched==false){
					
					editor.putBoolean(app_launched, true);
					
					addShortCut();
				}
				
		}
		
		// commit writes synchronously, which is acceptable here because this runs on the
		// background thread.
		editor.commit();	
		}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(THIS_FILE,"On Create SIPHOME");
		prefWrapper = new PreferencesWrapper(this);

		super.onCreate(savedInstanceState);
		
		// The stack counts as available if the build flag is set or the library file is present.
		boolean useBundle = NativeLibManager.USE_BUNDLE || NativeLibManager.hasStackLibFile(this);

		if(!useBundle) {
			Log.d(THIS_FILE,"Has no sip stack....");
			// There is no bundle to use, so let's do like if there was no pjsip available first
			Intent it = new Intent(this, WelcomeScreen.class);
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			it.putExtra(WelcomeScreen.KEY_MODE, WelcomeScreen.MODE_WELCOME);
			startActivity(it);
			finish();
		}else {
			
			DefaultSetting.setContext(this);
			
			 // These window settings must come before setContentView to take effect, giving a
			 // splash with no title and no status bar.
			 requestWindowFeature(Window.FEATURE_NO_TITLE);
			 getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			 
			setContentView(R.layout.splash_layout);
		}

	}

	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	protected void onResume() {
		super.onResume();

		String dir = getFilesDir().getAbsolutePath();
		// The logo is optional, and decodeFile returns null when it is missing or unreadable, so
		// the layout's own image stays.
		Bitmap logo = BitmapFactory.decodeFile(dir + "/flashlogo.png");

		if (logo != null) {
			ImageView imageView = (ImageView) this.findViewById(R.id.splashview);
			BitmapDrawable bitmapDrawable = new BitmapDrawable(logo);
			imageView.setBackgroundDrawable(bitmapDrawable);
		}
		// Each resume tries to start the thread, and startThread ignores the call while one is
		// still alive.
		startThread();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (splashThread != null) {
			// Interrupting the thread during its 500 ms sleep ends it before any setup or hand-off
			// to the main activity.
			splashThread.interrupt();
		}

		try {
			// Waits at most one second so onStop never blocks for long.
			splashThread.join(1000);
		} catch (InterruptedException e) {

		}

	}

	private void startSipService() {
		// The intent is built once and reused on later calls.
		if (serviceIntent == null) {
			serviceIntent = new Intent(this, SipService.class);
		}
		// startService is called from a separate thread so the UI runnable can go straight on to
		// start the main activity.
		Thread t = new Thread("StartSip") {
			public void run() {
				// Ensure the service is started
				 startService(serviceIntent);

			}
		};
		t.start();
	}

	public void startThread() {
		// After a run has finished, a later resume starts a new thread and the whole sequence runs
		// again.
		if (splashThread == null || !splashThread.isAlive()) {
			splashThread = new SplashThread(this);
			splashThread.start();
		}
	}

	private class SplashThread extends Thread {
		private SplashActivity activity;

		public SplashThread(SplashActivity aActivity) {
			activity = aActivity;
		}

		public void run() {
			try {
				
				// The delay keeps the splash on screen at least this long before setup begins.
				Thread.sleep(500);
				activity.initApp();
				
				// The UICore and PelleVan setup and the activity start are posted to the UI
				// thread.
				activity.runOnUiThread(new SplashRunnable(this));
			} catch (InterruptedException e) {

			}
		}
		
		
		private class SplashRunnable implements Runnable {
			SplashThread thread = null;

			public SplashRunnable(SplashThread aThread) {
				thread = aThread;
			}

			public void run() {
				UICore uiCore = UICore.getInstance();
				// The context must be set first: setFlag already creates the PelleVan through
				// getPelleVanInstance when none exists.
				uiCore.setContext(SplashThread.this.activity);
				uiCore.setFlag(false);
				uiCore.initPellevan();
				
				startSipService();
				
				// The splash activity is passed as the context for launching the next screen.
				OffLineModeController.getInstance().startMainActivity(SplashThread.this.activity);
			}
		}
	}

}
