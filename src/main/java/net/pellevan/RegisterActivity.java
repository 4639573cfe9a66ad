/*
 * A registration screen. onCreate builds the layout, wires the register and dropdown buttons, and
 * starts a worker thread that fetches free account numbers into static vectors. The dropdown
 * button shows a SaveAccountDialog placed under the account field; message 13 copies the chosen
 * number into that field. The register button validates the input, then posts the form on a worker
 * thread. Every result comes back through RegisterHandler as a toast, and a successful
 * registration closes the screen.
 */
package net.pellevan;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.normetix.api.SipProfile;
import com.normetix.ui.SaveAccountDialog;
import com.normetix.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends PelleVanActivity implements
		DialogInterface.OnCancelListener, View.OnClickListener {
	private static final String THIS_FILE = "RegisterActivity";

	private EditText register_edit_account;
	private EditText register_edit_pwd;
	private EditText register_edit_email;
	private Button register_btn;

	private View mainView;
	private LayoutInflater inflater = null;
	/**
	 * Created when the activity is constructed on the main thread, so messages posted from the
	 * worker threads run there and can touch views.
	 */
	private Handler handler = new RegisterHandler(this);
	private Dialog dialog = null;
	/**
	 * These vectors are static and shared by every instance. initData replaces both after each
	 * successful fetch, and they stay null until the first one succeeds.
	 */
	private static Vector userVector;
	private static Vector avatarVector;
	/**
	 * Message codes for RegisterHandler: REGISTER_NOTE shows a toast, and REGISTER_DONE shows a
	 * toast and finishes the activity.
	 */
	private static final int ACCOUNT_LIST_DIALOG = 0;
	private static final int REGISTER_NOTE = 14;
	private static final int REGISTER_DONE = 15;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = LayoutInflater.from(this);
		mainView = inflater.inflate(R.layout.registerpage, null);
		mainView.invalidate();
		View backPanel = createBackPanel();

		View view = makeView(-1, null, -1, mainView, -1, backPanel);
		setContentView(view);

		register_edit_account = (EditText) findViewById(R.id.register_edit_account);
		register_edit_pwd = (EditText) findViewById(R.id.register_edit_pwd);
		register_edit_email = (EditText) findViewById(R.id.register_edit_email);

		register_btn = (Button) findViewById(R.id.register_btn);
		register_btn.setOnClickListener(this);
		ImageButton regImageButton02 = (ImageButton) findViewById(R.id.regImageButton02);
		regImageButton02.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(ACCOUNT_LIST_DIALOG);
			}
		});
		// the free numbers come over the network, away from the UI thread
		new Thread() {
			public void run() {
				initData();
			}
		}.start();

	}

	/**
	 * Places the dropdown just under the arrow button, starting at the account field's left edge.
	 * For example, a field at x=20 and a button at x=200 with width 40 give xpos=16 and
	 * w=200+40-20+6=226.
	 */
	protected Dialog onCreateDialog(int id) {

		switch (id) {
		case ACCOUNT_LIST_DIALOG:
			ImageButton regImageButton02 = (ImageButton) findViewById(R.id.regImageButton02);
			int[] buttonLoc = new int[2];
			regImageButton02.getLocationInWindow(buttonLoc);

			int[] accountEditLoc = new int[2];
			register_edit_account.getLocationInWindow(accountEditLoc);

			int rootTop = findViewById(R.id.registerRoot).getTop();
			int xpos = accountEditLoc[0] - 4;
			int ypos = buttonLoc[1] - rootTop
					+ regImageButton02.getHeight() - 2;
			int w = buttonLoc[0] + regImageButton02.getWidth()
					- accountEditLoc[0] + 6;
			dialog = new SaveAccountDialog(RegisterActivity.this, userVector,
					avatarVector, xpos, ypos, w, handler);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialogInterface) {
					// Removing the dialog on cancel makes the next showDialog build it again, with
					// a fresh position and the current vectors, instead of reusing the cached one.
					removeDialog(ACCOUNT_LIST_DIALOG);
				}
			});
			return dialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Builds the same dropdown as the single-argument version, for callers that go through the
	 * Bundle form of onCreateDialog.
	 */
	protected Dialog onCreateDialog(int id, Bundle args) {

		switch (id) {
		case ACCOUNT_LIST_DIALOG:
			ImageButton regImageButton02 = (ImageButton) findViewById(R.id.regImageButton02);
			int[] buttonLoc = new int[2];
			regImageButton02.getLocationInWindow(buttonLoc);

			int[] accountEditLoc = new int[2];
			register_edit_account.getLocationInWindow(accountEditLoc);

			int rootTop = findViewById(R.id.registerRoot).getTop();
			int xpos = accountEditLoc[0] - 4;
			int ypos = buttonLoc[1] - rootTop
					+ regImageButton02.getHeight() - 2;
			int w = buttonLoc[0] + regImageButton02.getWidth()
					- accountEditLoc[0] + 6;
			dialog = new SaveAccountDialog(RegisterActivity.this, userVector,
					avatarVector, xpos, ypos, w, handler);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialogInterface) {
					removeDialog(ACCOUNT_LIST_DIALOG);
				}
			});

			return dialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	private class RegisterHandler extends Handler {
		private RegisterActivity activity;

		public RegisterHandler(RegisterActivity aActivity) {
			activity = aActivity;
		}

		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Message 13 carries a SipProfile; its display_name, which holds the chosen number,
			// fills the account field.
			case 13:
				SipProfile account = (SipProfile) msg.obj;
				activity.register_edit_account.setText(account.display_name);
				break;
			case REGISTER_NOTE:
				Toast.makeText(activity.getBaseContext(), (String) msg.obj,
						Toast.LENGTH_LONG).show();
				break;
			case REGISTER_DONE:
				Toast.makeText(activity.getBaseContext(), (String) msg.obj,
						Toast.LENGTH_LONG).show();
				activity.finish();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * When the fetch fails, the method returns before touching the vectors, so the previous lists,
	 * or null, remain.
	 */
	private void initData() {
		URI serverURI = URI
				.create("http://service.example/showRegisterNumber.jsp");

		HashMap<String, String> accountList = getNewAccountList(serverURI);
		if (accountList == null) {
			return;
		}

		// each opening lists the numbers free now, not those of earlier ones too
		avatarVector = new Vector();
		userVector = new Vector();
		for (Map.Entry<String, String> account : accountList.entrySet()) {
			SipProfile newaccount = new SipProfile();
			newaccount.display_name = account.getValue();
			userVector.add(newaccount);
			// Every entry gets the same app icon as its avatar, so avatarVector always has as many
			// entries as userVector.
			Bitmap avatar = BitmapFactory.decodeResource(getResources(),
					R.drawable.icon);
			BitmapDrawable avatarDrawable = new BitmapDrawable(avatar);
			avatarVector.add(avatarDrawable);
		}

	}

	/**
	 * Returns null on a non-200 status, a network error or unparsable JSON. Returns an empty map
	 * when the array is empty, and otherwise up to eight numbers.
	 */
	private HashMap<String, String> getNewAccountList(URI serverUri) {
		HashMap<String, String> newAccountHashMap = new HashMap<String, String>();

		HttpClient updateHttpClient = new DefaultHttpClient();
		HttpUriRequest updateReq = new HttpGet(serverUri);
		updateReq.addHeader("Cache-Control", "no-cache");
		Log.d(THIS_FILE, "Get updates from " + serverUri.toString());
		try {
			HttpResponse updateResponse = updateHttpClient.execute(updateReq);

			if (updateResponse.getStatusLine().getStatusCode() != 200) {
				Log.e(THIS_FILE, "can't get updates from site : "
						+ updateResponse.getStatusLine().getReasonPhrase()
						+ " - ");

				return null;
			}
			HttpEntity updateResponseEntity = updateResponse.getEntity();
			BufferedReader upLineReader = new BufferedReader(
					new InputStreamReader(updateResponseEntity.getContent()),
					2048);
			String upLine;
			StringBuffer upBuf = new StringBuffer();

			while ((upLine = upLineReader.readLine()) != null) {
				upBuf.append(upLine);
			}
			upLineReader.close();
			String content = upBuf.toString();

			// A script-style reply is turned into JSON by keeping everything after the first '='
			// and wrapping it. For example, var data = ["a","b"] becomes {accounts: ["a","b"]}.
			if (content.contains("var data =")) {
				int pos = content.indexOf('=');
				content = content.substring(pos + 1, content.length());
				content = "{accounts:" + content + "}";
			}
			Log.d(THIS_FILE, "Content " + content);
			JSONObject mainJSONObject;
			try {
				mainJSONObject = new JSONObject(content);

				JSONArray accountArray = mainJSONObject
						.getJSONArray("accounts");
				if (accountArray.length() <= 0) {
					return newAccountHashMap;
				}

				// at most eight accounts are taken
				for (int i = 0; i < accountArray.length(); i++) {
					// Each number is both key and value, so duplicates collapse into one entry.
					// HashMap iteration in initData need not keep the server's order.
					newAccountHashMap.put(accountArray.getString(i),
							accountArray.getString(i));
					// Breaking after index 7 caps the list at eight entries, or fewer when there
					// are duplicates.
					if (i == 7) {
						break;
					}
				}
				return newAccountHashMap;

			} catch (JSONException e) {
				Log.e(THIS_FILE, "Unable to parse " + content, e);
			}

		} catch (ClientProtocolException e) {

		} catch (IOException e) {

		}
		return null;
	}

	public void onClick(View view) {
		UICore.setCurrentView(view);
		if (view.getId() == R.id.register_btn) {
			String register_edit_account_str = ((EditText) findViewById(R.id.register_edit_account))
					.getText().toString();
			String register_edit_pwd_str = ((EditText) findViewById(R.id.register_edit_pwd))
					.getText().toString();
			String register_edit_email_str = ((EditText) findViewById(R.id.register_edit_email))
					.getText().toString();
			// The checks run in order: an empty account or password, then a password shorter than
			// 6 characters (so "abc12" is rejected), then the email format. Each failure shows one
			// toast and stops.
			if (register_edit_account_str.length() == 0
					|| register_edit_pwd_str.length() == 0) {
				UICore.showToastMessage("帐号或密码不能为空");

			} else if (register_edit_pwd_str.length() < 6) {
				UICore.showToastMessage("密码不能少于6位");

			} else {
				String EMAIL_PATTERN = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

				Pattern pattern = Pattern.compile(EMAIL_PATTERN);
				Matcher matcher = pattern.matcher(register_edit_email_str);
				if (!matcher.matches()) {
					UICore.showToastMessage("Email 错误 "
							+ register_edit_email_str);
				} else {

					String buildAccountUri = "http://service.example/submitRegisterNumber.jsp?actount="
							+ Uri.encode(register_edit_account_str)
							+ "&loginpass="
							+ Uri.encode(register_edit_pwd_str)
							+ "&email="
							+ register_edit_email_str
							+ "&webtype=member.example&return_url=http://member.example/member/active_register_nunber.html";
					final URI sendUri = URI.create(buildAccountUri);
					// the screen closes once the server accepts the number
					new Thread() {
						public void run() {
							sendEmail(sendUri);
						}
					}.start();
				}
			}

		}
	}

	private void sendEmail(URI sendUri) {

		HttpClient updateHttpClient = new DefaultHttpClient();
		// The query is stripped from the URL and sent as the POST body below, so the target is
		// scheme, authority and path only.
		HttpPost updateReq = new HttpPost(sendUri.getScheme() + "://"
				+ sendUri.getRawAuthority() + sendUri.getRawPath());
		updateReq.addHeader("Cache-Control", "no-cache");
		// the query carries the password, so it is posted as the form and only host and path
		// are logged
		Log.d(THIS_FILE, "Get updates from " + sendUri.getHost() + sendUri.getPath());
		try {
			// The raw query keeps the percent-encoding Uri.encode applied to the account and
			// password, which matches the form-urlencoded content type.
			StringEntity form = new StringEntity(sendUri.getRawQuery());
			form.setContentType("application/x-www-form-urlencoded");
			updateReq.setEntity(form);
			HttpResponse updateResponse = updateHttpClient.execute(updateReq);

			if (updateResponse.getStatusLine().getStatusCode() != 200) {
				Log.e(THIS_FILE, "can't get updates from site : "
						+ updateResponse.getStatusLine().getReasonPhrase()
						+ " - ");
				handler.sendMessage(handler.obtainMessage(REGISTER_NOTE, "网络错误"));
				return;
			}
			HttpEntity updateResponseEntity = updateResponse.getEntity();
			BufferedReader upLineReader = new BufferedReader(
					new InputStreamReader(updateResponseEntity.getContent()),
					2048);
			String upLine;
			StringBuffer upBuf = new StringBuffer();

			while ((upLine = upLineReader.readLine()) != null) {
				upBuf.append(upLine);
			}
			upLineReader.close();
			String content = upBuf.toString();

			// Only trimming and cutting at the first '=' are done here, so the text after the '='
			// must itself be a JSON object.
			if (content.contains("var data =")) {
				content = content.trim();
				int pos = content.indexOf('=');
				content = content.substring(pos + 1, content.length());
			}
			JSONObject mainJSONObject;
			try {
				mainJSONObject = new JSONObject(content);
				int code = mainJSONObject.getInt("code");
				// A code of 0 means success and closes the screen with the server's note. Any
				// other code shows the note and leaves the form open for another try.
				if (code != 0) {
					handler.sendMessage(handler.obtainMessage(REGISTER_NOTE,
							mainJSONObject.getString("note")));

					return;
				} else {
					handler.sendMessage(handler.obtainMessage(REGISTER_DONE,
							mainJSONObject.getString("note")));
				}

			} catch (JSONException e) {
				// A reply that cannot be parsed is only logged. No toast is sent and the screen
				// stays as it was.
				Log.e(THIS_FILE, "Unable to parse " + content, e);
			}
			Log.d(THIS_FILE, "Send mail result :" + content);
		} catch (ClientProtocolException e) {
			// Network and protocol failures both show the same network-error toast through the
			// handler.
			handler.sendMessage(handler.obtainMessage(REGISTER_NOTE, "网络错误"));
		} catch (IOException e) {
			handler.sendMessage(handler.obtainMessage(REGISTER_NOTE, "网络错误"));
		}
	}

	@Override
	protected boolean shouldGoBack() {
		return false;
	}

	/**
	 * A cancelled dialog that has this activity as its listener closes the whole screen.
	 */
	public void onCancel(DialogInterface arg0) {
		finish();

	}
}
