/*
 * Shows a help-and-update screen whose list rows come from a string array resource, framed by a
 * title bar and back panel built with helpers inherited from the parent activity. A row tap either
 * opens a generic view activity with the about layout or opens the feedback screen. On creation
 * the screen binds to the SIP service; the connection only keeps the returned binder, and
 * onDestroy clears it and unbinds. The class also holds version-migration logic that compares
 * stored version numbers with the running ones.
 */
package com.normetix.ui.help;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.normetix.api.ISipService;
import com.normetix.service.SipService;
import com.normetix.utils.Compatibility;
import com.normetix.utils.Log;
import com.normetix.utils.PreferencesWrapper;
import com.feedback.NotificationType;
import com.feedback.UMFeedbackService;

import net.pellevan.R;
import net.pellevan.PelleVanActivity;
import net.pellevan.PelleVanViewActivity;

public class HelpUpdate extends PelleVanActivity implements AdapterView.OnItemClickListener {

	private static final int REQUEST_SEND_LOGS = 0;
	public static final String LAST_KNOWN_VERSION_PREF = "last_known_version";
	public static final String LAST_KNOWN_ANDROID_VERSION_PREF = "last_known_aos_version";

	private static final String THIS_FILE = "HelpUpdate";
	private PreferencesWrapper prefWrapper;
	ListView listView;
	
	private String helpList[];

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //初始化友盟的反馈监听器，即如果在默认反馈视图接收到回复，则收到通知
        UMFeedbackService.enableNewReplyNotification(HelpUpdate.this,NotificationType.AlertDialog);
       
		prefWrapper = new PreferencesWrapper(this);
		
		listView = new ListView(this);
		
		// A fully transparent cache colour hint stops the list from painting a solid background
		// behind rows while it scrolls.
		listView.setCacheColorHint(0x00000000);
		listView.setOnItemClickListener(this);
		
		helpList = getResources().getStringArray(R.array.LoginHelpList);
		// Each row inflates the option list item layout and writes its string into the view with
		// id text_id.
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, R.layout.qq_option_list_item_2 ,R.id.text_id ,helpList );
		listView.setAdapter(arrayAdapter);
		
		View titleViewHead = makeSimpleTopTextTitleView(getResources().getString(R.string.menu_help_and_update));
        
		View backPanel = createBackPanel();
		
		View rl = makeView(-1,titleViewHead,-1,listView,-1,backPanel);
		
		setContentView(rl);
		
		// Binding flags of 0 leave out auto-create, so this only connects if the service is
		// already running.
		Intent intent = new Intent(this, SipService.class);
        try {
            bindService(intent, restartServiceConnection, 0);
        } catch (Exception e) {
            // Ignore error since that would mean service not started, thus
            // nothing to do
        }
    }

	private boolean isRecording() {
        // Log level 3 or above means the log recording is on
        return prefWrapper.getLogLevel() >= 3;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        
    	// The position is an index into helpList. Only rows 0 and 1 act, and any further rows are
    	// ignored.
    	switch (position) {
    	case 0:
			{
				Intent viewIntent = new Intent(this, PelleVanViewActivity.class);
				// The title is taken from helpList[0], so the opened screen shows the same label
				// as the row that was tapped.
				viewIntent.putExtra("titleStr", helpList[0]);
				viewIntent.putExtra("bodyViewID", R.layout.about_view_layout);
				viewIntent.putExtra("bodyStringID", 1);
				startActivity(viewIntent);
			}
			break;
			
		case 1:
			{
				//打开友盟的反馈界面
				UMFeedbackService.openUmengFeedbackSDK(this);
			}
			break;
		
		default:break;
		
    	}
    }

	/**
	 * Returns the package version code only when it differs from the stored last-known version,
	 * after Compatibility has migrated preferences from the old value to the new one. It returns
	 * null when the versions match or the package lookup fails. For example, a stored 0 and a
	 * running version 12 calls updateVersion with 0 and 12 and returns 12.
	 */
	private Integer checkUpdate() {
        Integer check = null;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HelpUpdate.this);

        try {

            PackageInfo pinfo;
            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int currentVersion = prefs.getInt(LAST_KNOWN_VERSION_PREF, 0);
            check = pinfo.versionCode;
            Log.d(THIS_FILE, "Last known version is " + currentVersion + " and currently we are running "
                    + check);
            if (currentVersion != check) {
                // Previous version is diff from current so we handle change
                Compatibility.updateVersion(prefWrapper, currentVersion, check);

            } else {
                check = null;
            }

        } catch (PackageManager.NameNotFoundException e) {
            Log.e(THIS_FILE, "Not possible to find self name", e);
        }

        // Deal with specific code that can't be deal with in the code itself
        int currentApiVersion = prefs.getInt(LAST_KNOWN_ANDROID_VERSION_PREF, 0);
        Log.d(THIS_FILE, "Last known android version " + currentApiVersion);
        if (currentApiVersion != Compatibility.getApiLevel()) {
            // Previous version is diff from current so we handle change
            Compatibility.updateApiVersion(prefWrapper, currentApiVersion, Compatibility.getApiLevel());
            SharedPreferences.Editor ed = prefs.edit();
            ed.putInt(LAST_KNOWN_ANDROID_VERSION_PREF, Compatibility.getApiLevel());
            ed.commit();

        }
        return check;
    }

    private ISipService sipService = null;
    private ServiceConnection restartServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder arg1) {
            // The raw binder is wrapped as an ISipService proxy. Nothing else is done on connect
            // or disconnect.
            sipService = ISipService.Stub.asInterface(arg1);
        };

        public void onServiceDisconnected(ComponentName className) {
            // Nothing to do here
        };
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result for the send-logs request closes this screen, whatever the result code.
        if (requestCode == REQUEST_SEND_LOGS) {
        	
            // Return to previous level
        	finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The service reference is dropped first. Unbinding is wrapped because Android throws if
        // the connection was never bound, for example when bindService failed in onCreate.
        sipService = null;
        if (restartServiceConnection != null) {
            try {
                unbindService(restartServiceConnection);
            } catch (Exception e) {
                // Just ignore that
            }
        }
    };

}
