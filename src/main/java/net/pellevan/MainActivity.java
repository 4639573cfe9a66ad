/*
 * Hosts the app's three-tab main screen (call logs, dialer, conversations) under a header bar with
 * balance, news, refresh and charge shortcuts. onCreate loads the skin, builds the tabs, replaces
 * their indicators with skin icons and wires the header clicks. onTabChanged keeps icon states,
 * keyboard mode and the sub-tab strip in step with the child activity on screen. onResume binds
 * the SIP service and onPause unbinds it; each connection decides from the selected account
 * whether the balance and charge icons stay. Network requests run on worker threads and report
 * back through Handlers, which show the results as toasts on the main thread.
 */
package net.pellevan;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.normetix.api.ISipService;
import com.normetix.api.SipProfile;
import com.normetix.ui.CallLogsList;
import com.normetix.ui.Dialer;
import com.normetix.ui.messages.ConversationList;
import com.normetix.utils.Log;
import com.normetix.widgets.AccountChooserButton;
import com.normetix.widgets.CustomedTabWidget;
import com.mobclick.android.MobclickAgent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URLEncoder;

import net.pellevan.ui.ChargeActivity;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class MainActivity extends TabActivity implements
		View.OnClickListener, TabHost.OnTabChangeListener,
		SkinEngine.SkinListener {
	private static final String THIS_FILE = "MainActivity";

	/**
	 * Static reference set in onCreate; each newly created instance overwrites it.
	 */
	static MainActivity mainActivity;
	private SkinEngine skinEngine;
	private Activity contextToBindTo;
	private TabWidget tabWidget;
	private View headerView;
	private ViewGroup headerViewGroup;
	/**
	 * Values for Message.what on creditHandler: DID_SUCCEED carries the first reply line,
	 * DID_ERROR an exception or nothing.
	 */
	protected static final int DID_SUCCEED = 0;
	protected static final int DID_ERROR = 1;

	private static final int CHARGE_DIALOG = 1;

	/**
	 * Selects tab index 1, the dialer, which is the second tab added in onCreate.
	 */
	private class TabRunnable implements Runnable {

		private MainActivity activity;
		private TabHost tabhost;

		public TabRunnable(MainActivity activity, TabHost tabHost) {
			this.activity = activity;
			this.tabhost = tabHost;
		}

		@Override
		public void run() {
			tabhost.setCurrentTab(1);
		}
	}

	/**
	 * Set by onTabChanged whenever the dialer tab is shown and kept after switching away;
	 * onServiceConnected hands the account chooser to it only when it is non-null.
	 */
	private Dialer dialerActivity = null;

	/**
	 * Static, so getMessageHandler returns the handler of the most recently created instance.
	 */
	private static PelleVanMessageHandler messageHandler;

	/**
	 * Assigned only in onServiceConnected; read when opening the charge screen and when filling
	 * the charge dialog, so it is null until the service first connects.
	 */
	private SipProfile currentAccount = null;

	/**
	 * Get the PelleVanMessageHandler set up by the main activity.
	 * 
	 * @return the message handler, or null before the main activity is created
	 */
	public static PelleVanMessageHandler getMessageHandler() {
		return messageHandler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MobclickAgent.update(this);
		contextToBindTo = this;

		// Window features must be requested before setContentView, otherwise the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		SkinEngine.WeakSkinListener skinListener = new SkinEngine.WeakSkinListener(
				this);
		skinEngine = new SkinEngine(skinListener);
		// The skin has to be loaded before the tab icons below are fetched from getSkinResources.
		skinEngine.loadSkin();
		// Set up only once messageHandler
		mainActivity = this;
		messageHandler = new MainPelleVanMessageHandler(mainActivity);

		ResProvider.initInstance(getResources());

		UICore.getInstance().setContext(this);

		setContentView(R.layout.qq_main);

		customedTabWidget = (CustomedTabWidget) findViewById(R.id.tabwidget);
		headerView = findViewById(R.id.header);
		// The header container's child at index 0 is what setHeaderView swaps; headerView itself
		// occupies that slot at start.
		headerViewGroup = (ViewGroup) headerView.getParent();

		// Tab activity
		tabWidget = getTabWidget();

		accountChooserButton = (AccountChooserButton) findViewById(R.id.accountChooserButton);

		TabHost tabHost = getTabHost();

		// Recents\sumup call logs
		Intent intent = new Intent(this, CallLogsList.class);
		// Tab ids "0", "1" and "2" are parsed as integers in onTabChanged to index imageViews, so
		// each id must equal the tab's position.
		tabHost.addTab(tabHost.newTabSpec("0").setIndicator("")
				.setContent(intent));

		// Dialpad
		intent = new Intent(this, Dialer.class);
		tabHost.addTab(tabHost.newTabSpec("1").setIndicator("")
				.setContent(intent));

		// Quick\History text message tab
		intent = new Intent(this, ConversationList.class);
		tabHost.addTab(tabHost.newTabSpec("2").setIndicator("")
				.setContent(intent));

		tabWidget.setFocusable(false);
		// Removing the default indicators leaves the ImageViews added below as the only children,
		// so child i matches tab i.
		tabWidget.removeAllViews();

		setTabWidgetFieldsDrawable(tabWidget);

		// Must match the number of tabs added above and the length of imageViews.
		int count = 3;

		for (int i = 0; i < count; i++) {
			imageViews[i] = new ImageView(this);
		}

		imageViews[0].setImageDrawable(this.skinEngine.getSkinResources()
				.getDrawable(R.drawable.ic_tab_recent));
		imageViews[1].setImageDrawable(this.skinEngine.getSkinResources()
				.getDrawable(R.drawable.ic_tab_dialer));
		imageViews[2].setImageDrawable(this.skinEngine.getSkinResources()
				.getDrawable(R.drawable.ic_tab_sms));

		for (int i = 0; i < count; i++) {
			tabWidget.addView(imageViews[i]);
			imageViews[i].setFocusable(false);
		}

		// Takes the dialer icon's layout params and padding, but it is never added to tabWidget
		// here; its clicks go to onClick.
		selectedView = new ImageView(this);
		ViewGroup.LayoutParams layoutParams = imageViews[1].getLayoutParams();
		selectedView.setLayoutParams(layoutParams);
		selectedView.setPadding(5, 5, 5, 5);
		selectedView.setFocusable(false);
		selectedView.setOnClickListener(this);

		tabHost.setOnTabChangedListener(this);
		// TabHost makes the first added tab current, so switching to 1 after the listener is
		// registered makes onTabChanged run for the dialer and disable its icon.
		tabHost.setCurrentTab(1);

		// Pan mode applies only until the first tab change, since onTabChanged switches to resize
		// mode.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		// Hidden until onTabChanged shows a child activity that implements ISwitchTabItemCB.
		customedTabWidget.setVisibility(View.GONE);

		// the top status icons
		queryCreditView = (ImageView) findViewById(R.id.statuicons1);
		queryCreditView.setImageResource(R.drawable.icon_finance);
		queryCreditView.setOnClickListener(this);
		setHeadTitle("余额");

		TextView tv = (TextView) findViewById(R.id.statuicons3);
		tv.setText("热闻");
		View layout = findViewById(R.id.to_news_area);
		// Opens the news page in an external viewer through an ACTION_VIEW intent in a new task.
		layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(Intent.ACTION_VIEW);
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				it.setData(Uri
						.parse("http://news.example/top/"));
				startActivity(it);
				
			}
		});

		View refresh_layout = findViewById(R.id.to_change_status);
		// Tapping this area starts a new balance query; the result arrives later as a toast.
		refresh_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				updateAccountCredit();
			}
		});

		chargeView = (ImageView) findViewById(R.id.statuicons2);
		chargeView.setImageResource(R.drawable.money);
		View layout2 = findViewById(R.id.to_sys_option_area);
		layout2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The username extra is added only when onServiceConnected has already stored an
				// account.
				Intent chargeActivity = new Intent(contextToBindTo, ChargeActivity.class);
				if(currentAccount != null){
					chargeActivity.putExtra("account", currentAccount.username);
				}
				startActivity(chargeActivity);

			}
		});

	}

	private void setHeadTitle(String putForthString) {
		TextView text = (TextView) findViewById(R.id.title);
		text.setText(putForthString);

	}

	/**
	 * Replaces the tab strip drawables of the TabWidget by empty ones, through
	 * reflection on its private fields.
	 */
	private void setTabWidgetFieldsDrawable(TabWidget tabwidget) {
		String fieldName;

		// Each of the four strip fields is handled in its own try block, so a missing field only
		// skips that field. A no-argument ColorDrawable has color 0, which is fully transparent,
		// so the strips draw nothing.
		try {
			fieldName = "mBottomLeftStrip";
			Field stripField = tabwidget.getClass()
					.getDeclaredField(fieldName);

			if (!stripField.isAccessible()) {
				stripField.setAccessible(true);
			}
			ColorDrawable colorDrawable = new ColorDrawable();
			try {
				stripField.set(tabwidget, colorDrawable);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}

		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}

		try {
			fieldName = "mBottomRightStrip";

			Field stripField = tabwidget.getClass()
					.getDeclaredField(fieldName);
			if (!stripField.isAccessible()) {
				stripField.setAccessible(true);
			}
			ColorDrawable colorDrawable = new ColorDrawable();
			try {
				stripField.set(tabwidget, colorDrawable);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}

		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}

		try {
			fieldName = "mLeftStrip";

			Field stripField = tabwidget.getClass()
					.getDeclaredField(fieldName);
			if (!stripField.isAccessible()) {
				stripField.setAccessible(true);
			}
			ColorDrawable colorDrawable = new ColorDrawable();
			try {
				stripField.set(tabwidget, colorDrawable);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}

		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}

		try {
			fieldName = "mRightStrip";

			Field stripField = tabwidget.getClass()
					.getDeclaredField(fieldName);
			if (!stripField.isAccessible()) {
				stripField.setAccessible(true);
			}
			ColorDrawable colorDrawable = new ColorDrawable();
			try {
				stripField.set(tabwidget, colorDrawable);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}

		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean moveTaskToBack(boolean nonRoot) {
		// Behave as if the user left the application
		onUserLeaveHint();
		return super.moveTaskToBack(nonRoot);
	}

	@Override
	public Activity getSkinActivity() {
		return this;
	}

	@Override
	public boolean hasBackground() {
		return true;
	}

	@Override
	public void registerBroadcastReceiver(BroadcastReceiver receiver,
			IntentFilter filter) {
		registerReceiver(receiver, filter);
	}

	@Override
	public void setBackground(Drawable drawable) {
		getWindow().setBackgroundDrawable(drawable);
	}

	@Override
	public void setLayoutInflaterFactory(LayoutInflater.Factory factory) {
		getLayoutInflater().setFactory(factory);
	}

	@Override
	public void startNewActivity() {
		// Restarts this screen: the state saved by onSaveInstanceState travels as intent extras
		// rather than as savedInstanceState, and finish runs before the new instance starts.
		Intent intent = new Intent(getBaseContext(), getClass());
		Bundle bundle = new Bundle();
		this.onSaveInstanceState(bundle);
		intent.putExtras(bundle);
		finish();
		startActivity(intent);
	}

	@Override
	public void unRegisterBroadcastReceiver(BroadcastReceiver receiver) {
		this.unregisterReceiver(receiver);
	}

	/**
	 * Index i holds the icon of the tab whose id is i.
	 */
	private final ImageView[] imageViews = new ImageView[3];
	private ImageView selectedView;

	private CustomedTabWidget customedTabWidget;

	private ImageView chargeView;

	private ImageView queryCreditView;

	@Override
	public void onClick(View v) {
		if (selectedView != v) {
			UICore.setCurrentView(selectedView);
		}
	}

	@Override
	public void onTabChanged(String tabId) {
		// Hides the keyboard on every tab switch so it does not carry over into the next tab.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		IBinder windowToken = getWindow().peekDecorView().getWindowToken();
		imm.hideSoftInputFromWindow(windowToken, 0);
		this.setHeaderView(headerView);

		// All icons are re-enabled first, so exactly one, the current tab's, ends up disabled.
		for (int i = 0, length = imageViews.length; length > i; i++) {
			imageViews[i].setEnabled(true);
		}

		// Throws NumberFormatException if a tab id is not numeric.
		int currentTab = Integer.parseInt(tabId);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// Returns the child activity the embedded activity manager started for this tab id.
		Activity current = getLocalActivityManager().getActivity(tabId);
		imageViews[currentTab].setEnabled(false);

		// Only the call log tab (id "0") receives the tab change forwarded to its child activity.
		if ((currentTab == 0) && (current instanceof TabHost.OnTabChangeListener)) {
			((TabHost.OnTabChangeListener) current).onTabChanged(tabId);
		}

		// The strip is visible only while the shown child implements the callback, and then
		// forwards its item switches to that child.
		if (!(current instanceof CustomedTabWidget.ISwitchTabItemCB)) {
			customedTabWidget.setVisibility(View.GONE);
		} else {
			customedTabWidget
					.setTabItemCB((CustomedTabWidget.ISwitchTabItemCB) current);
			customedTabWidget.setVisibility(View.VISIBLE);
		}

		if (current instanceof Dialer) {
			dialerActivity = (Dialer) current;
		}
	}

	private ISipService service;
	private AccountChooserButton accountChooserButton;

	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
			// Wraps the binder in the ISipService proxy; the account chooser receives it on every
			// reconnection.
			service = ISipService.Stub.asInterface(arg1);
			accountChooserButton.updateService(service);

			// If the dialer tab has never been shown, the dialer does not receive the chooser
			// here.
			if (dialerActivity != null) {
				dialerActivity.setAccountChooserButton(accountChooserButton);
				dialerActivity.updateRegistrations(accountChooserButton);
			}

			if (accountChooserButton.getSelectedAccount() != null) {
				Log.d(THIS_FILE,
						"Selected account:"
								+ accountChooserButton.getSelectedAccount().wizard);
				Log.d(THIS_FILE,
						"Selected account accid:"
								+ accountChooserButton.getSelectedAccount().acc_id);
				// A selected account without acc_id clears currentAccount; when no account is
				// selected at all, currentAccount keeps its previous value.
				if (accountChooserButton.getSelectedAccount().acc_id != null) {
					currentAccount = accountChooserButton.getSelectedAccount();
					// Any wizard other than "PELLEVAN" hides the balance and charge icons and
					// blanks the title; this code never shows them again.
					if (!(accountChooserButton.getSelectedAccount().wizard.equals("PELLEVAN"))) {
						queryCreditView.setVisibility(View.GONE);
						chargeView.setVisibility(View.GONE);
						setHeadTitle("");
					}
				} else {
					currentAccount = null;
				}
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			service = null;
		}

	};

	/**
	 * Created with the no-argument constructor while the activity is built on the main thread, so
	 * it runs messages there and can show toasts.
	 */
	private Handler creditHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DID_SUCCEED:
				String result = (String) msg.obj;
				// the status sits between the first quote and "';"; a reply without them shows nothing
				if (result == null || result.indexOf("';") <= result.indexOf('\'')) {
					break;
				}

				// For example, the reply var s='a|b|c|d|e|3.456'; yields a|b|c|d|e|3.456, which
				// splits into six fields with infos[5] equal to 3.456.
				result = result.substring(result.indexOf('\'') + 1,
						result.indexOf("';"));
				Log.e(THIS_FILE, result);

				String[] infos = result.split("\\|");
				float balance = -1;
				// Replies with fewer than six fields show nothing.
				if (infos.length > 5) {
					Log.e(THIS_FILE, infos[0]);
					Log.e(THIS_FILE, infos[5]);

					try {
						balance = Float.parseFloat(infos[5].trim());
						// Rounds to two decimals: 3.456 becomes round(345.6) = 346, then 346 /
						// 100.0 = 3.46. A negative balance shows no toast.
						if (balance >= 0) {
							Toast.makeText(
									getBaseContext(),
									"余额："
											+ (Math.round(balance * 100.0) / 100.0),
									Toast.LENGTH_LONG).show();
						}

					} catch (NumberFormatException e) {
						Log.e(THIS_FILE, "Impossible to parse result", e);
					} catch (NullPointerException e) {
						Log.e(THIS_FILE, "Null result");
					}
				}

				break;
			case DID_ERROR:
				Exception e = (Exception) msg.obj;
				Log.e(THIS_FILE, "Error here", e);
				break;
			default:
				break;
			}

		}
	};
	/**
	 * onPrepareDialog fills the charge dialog only while this is true, and then sets it to false
	 * for good.
	 */
	private boolean recreateDialog = true;

	@Override
	protected void onResume() {
		OffLineModeController.getInstance();

		// setPackage limits resolution of the action to this app's own package, and
		// BIND_AUTO_CREATE creates the service if needed. Binding here and unbinding in onPause
		// makes onServiceConnected run again on every resume.
		Intent sipService = new Intent("com.normetix.service.SipService").setPackage(getPackageName());
		bindService(sipService, connection, Context.BIND_AUTO_CREATE);

		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Unbinding may fail when the service is not bound
		try {
			unbindService(connection);
		} catch (Exception e) {
			Log.w(THIS_FILE, "Unable to un bind", e);
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	@Override
	protected void onUserLeaveHint() {
		UICore.getInstance().showNotificationIcon(this, false);
		super.onUserLeaveHint();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onNewIntent(Intent intent) {

		if (intent != null) {
			String action = intent.getAction();
			Log.d(THIS_FILE, "onNewIntent action:" + action);
		}
		Log.d(THIS_FILE, "onNewIntent");
		super.onNewIntent(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Passing null hides the whole container. Otherwise child 0 is replaced only when it differs,
	 * so the repeated calls with headerView from onTabChanged do nothing. The container must
	 * already have a child at index 0.
	 */
	private void setHeaderView(View view) {
		headerViewGroup.setVisibility(View.VISIBLE);
		if (view == null) {
			headerViewGroup.setVisibility(View.GONE);
		} else {
			if (headerViewGroup.getChildAt(0) != view) {
				headerViewGroup.removeViewAt(0);
				headerViewGroup.addView(view, 0);
			}
		}
	}

	private void disconnectAndQuit() {
		finish();
	}

	/**
	 * Ignores every message it receives; its only use is as the static handler returned by
	 * getMessageHandler.
	 */
	private final class MainPelleVanMessageHandler extends PelleVanMessageHandler {
		private Context context;

		public MainPelleVanMessageHandler(Context appContext) {
			this.context = appContext;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			default:
				break;
			}
		}
	}

	/**
	 * Queries the balance of the selected account, but only when both its username and its data
	 * field are non-empty. The post runs on a new thread, and only the first reply line is
	 * forwarded to creditHandler.
	 */
	private void updateAccountCredit() {
		if (accountChooserButton != null) {

			SipProfile account = accountChooserButton.getSelectedAccount();
			if (account != null) {
				if (!account.username.equals("") && !account.data.equals("")) {

					Thread t = new Thread() {

						public void run() {
							try {
								HttpClient httpClient = new DefaultHttpClient();
								String requestURL = "http://sip.provider.example:8080/chs/directloginc.jsp";
								// the password goes in the posted form, not in the address
								StringEntity form = new StringEntity("name="
										+ URLEncoder.encode(account.username, "UTF-8")
										+ "&password="
										+ URLEncoder.encode(account.data, "UTF-8") + "&loginType=0");
								form.setContentType("application/x-www-form-urlencoded");
								HttpPost httpPost = new HttpPost(
										requestURL);
								httpPost.setEntity(form);

								HttpResponse httpResponse = httpClient
										.execute(httpPost);

								// A non-200 status sends DID_ERROR without an exception, so the
								// error log gets no stack trace.
								if (httpResponse.getStatusLine()
										.getStatusCode() == 200) {
									InputStreamReader isr = new InputStreamReader(
											httpResponse.getEntity()
													.getContent());

									BufferedReader br = new BufferedReader(isr);

									// Only the first line is read; creditHandler expects the
									// status to be found within it.
									String line = br.readLine();
									br.close();

									creditHandler
											.sendMessage(creditHandler
													.obtainMessage(DID_SUCCEED,
															line));
								} else {
									creditHandler
											.sendMessage(creditHandler
													.obtainMessage(DID_ERROR));
								}
							} catch (Exception e) {
								// Any failure, including encoding or network errors, reaches
								// creditHandler as DID_ERROR with the exception attached.
								creditHandler
										.sendMessage(creditHandler
												.obtainMessage(DID_ERROR, e));
							}
						}

					};
					t.start();
				}
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		if (id == CHARGE_DIALOG) {
			if (recreateDialog == true) {
				EditText chargeAccount = (EditText) dialog
						.findViewById(R.id.chargeaccount_edit);
				EditText chargeCardnum = (EditText) dialog
						.findViewById(R.id.chargecardnum_edit);
				EditText chargeCardpwd = (EditText) dialog
						.findViewById(R.id.chargecardpwd_edit);
				Button buy_btn=(Button) dialog.findViewById(R.id.buy_btn);
				buy_btn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent it = new Intent(Intent.ACTION_VIEW);
						it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						it.setData(Uri
								.parse("http://s.m.taobao.com/search.htm?q=pellevan"));
						startActivity(it);
						
					}
				});

				chargeCardnum.setText("");
				chargeCardpwd.setText("");
				if (currentAccount != null) {
					chargeAccount.setText(currentAccount.username);
				}
				recreateDialog = false;
			}
		}
		super.onPrepareDialog(id, dialog);

	}

	/**
	 * what 1 signals success and 0 failure; both simply toast the text carried in obj.
	 */
	private Handler chargeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String result = (String) msg.obj;
			switch (msg.what) {
			case 0: // error

				Toast.makeText(getBaseContext(), result, Toast.LENGTH_LONG)
						.show();

				break;
			case 1: // success

				Toast.makeText(getBaseContext(), result, Toast.LENGTH_LONG)
						.show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Sends a GET with caching disabled and reads the first reply line split on '|'. A first field
	 * of "0" counts as success, and the second field becomes the toast text; for example, "0|done"
	 * shows "done".
	 */
	private void charge(final String serverURL) {
		Thread t = new Thread() {

			public void run() {
				try {

					HttpClient httpClient = new DefaultHttpClient();

					HttpUriRequest httpGet = new HttpGet(serverURL);
					httpGet.addHeader("Cache-Control", "no-cache");
					HttpResponse httpResponse = httpClient.execute(httpGet);

					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						InputStreamReader isr = new InputStreamReader(
								httpResponse.getEntity().getContent());

						BufferedReader br = new BufferedReader(isr);

						String result = br.readLine();
						String[] resultArr = result.split("\\|");
						Log.d(THIS_FILE, "Charge result" + result);
						if (resultArr.length > 0) {
							if (resultArr[0].trim().equals("0")) {
								// success
								chargeHandler.sendMessage(chargeHandler
										.obtainMessage(1, resultArr[1]));

							} else {
								// fail
								chargeHandler.sendMessage(chargeHandler
										.obtainMessage(0, resultArr[1]));

							}
						} else {
							chargeHandler.sendMessage(chargeHandler
									.obtainMessage(0, result));
						}
					} else { // fail

						// A non-200 status shows a fixed message instead of server text.
						chargeHandler.sendMessage(chargeHandler.obtainMessage(0,
								"网络错误"));
					}
				} catch (Exception e) {

					// On any exception its toString text is shown as the toast.
					chargeHandler.sendMessage(chargeHandler.obtainMessage(0,
							e.toString()));
				}
			}

		};
		t.start();
	}
}
