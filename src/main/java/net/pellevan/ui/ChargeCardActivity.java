/*
 * Lets the user pay with a prepaid card. The form shows the account from the launching Intent and
 * takes a card number and a password; the charge button sends them as query parameters of a single
 * HTTP GET. The request runs on a background thread and the activity finishes right after starting
 * it, so the result arrives as a Message on chargeHandler, which shows it as a long Toast. A
 * second button opens a search page in a browser.
 */
package net.pellevan.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.normetix.utils.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import net.pellevan.R;
import net.pellevan.PelleVanActivity;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class ChargeCardActivity extends PelleVanActivity implements
		DialogInterface.OnCancelListener, View.OnClickListener {

	private static final String THIS_FILE = "ChargeCardActivity";

	private TextView charge_edit_account;
	private TextView charge_edit_cardnum;
	private TextView charge_edit_pwd;
	private Button charge_btn;
	private Button buycard_btn;

	/**
	 * Created on the UI thread, so handleMessage runs there. Both codes end in the same long Toast
	 * of msg.obj; charge sends 1 for success and 0 for failure.
	 */
	private Handler chargeHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			String str = (String) msg.obj;
			switch (msg.what) {
			case 0:
				Toast.makeText(getBaseContext(), str, Toast.LENGTH_LONG).show();
				break;
			case 1:
				Toast.makeText(getBaseContext(), str, Toast.LENGTH_LONG)
						.show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle b = getIntent().getExtras();

		// Falls back to an empty account when the extra is missing, and the charge button then
		// refuses the empty field.
		String account = "";

		if (null != b.getString("account")) {
			account = b.getString("account");
		}

		View mainView = LayoutInflater.from(this).inflate(
				R.layout.chargecardpage, null);

		mainView.invalidate();

		charge_edit_account = (TextView) mainView
				.findViewById(R.id.charge_edit_account);
		charge_edit_account.setText(account);

		charge_edit_cardnum = (TextView) mainView
				.findViewById(R.id.charge_edit_cardnum);

		charge_edit_pwd = (TextView) mainView.findViewById(R.id.charge_edit_pwd);

		buycard_btn = (Button) mainView.findViewById(R.id.buycard_btn);
		
		buycard_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(Intent.ACTION_VIEW);
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				it.setData(Uri.parse("http://s.m.taobao.com/search.htm?q=pellevan"));
				startActivity(it);
			}

		});
		
		

		charge_btn = (Button) mainView.findViewById(R.id.charge_btn);
		charge_btn.setOnClickListener(this);

		View gobackPanel = createBackPanel();

		// No title view is passed here, only the form and the back panel.
		View v = makeView(-1, null,
				-1, mainView, -1,
				gobackPanel);
		setContentView(v);

	}

	@Override
	public void onCancel(DialogInterface dialog) {

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.charge_btn) {
			// The account and the card number must be non-empty. The password may be empty, in
			// which case it is sent as an empty parameter.
			if (charge_edit_account.getText().toString() == null
					|| charge_edit_account.getText().toString().length() == 0) {

				Toast.makeText(getBaseContext(),
						getResources().getString(R.string.charge_account_empty),
						Toast.LENGTH_SHORT).show();
				return;
			}

			if (charge_edit_cardnum.getText().toString() == null
					|| charge_edit_cardnum.getText().toString().length() == 0) {

				Toast.makeText(getBaseContext(),
						getResources().getString(R.string.charge_cardnum_empty),
						Toast.LENGTH_SHORT).show();
				return;
			}

			String serverUrl = "http://sip.voipco.example:8080/thirdparty/paybyphonecard.jsp";
			// Each value is trimmed and then URI-encoded; for example, " 12 34 " becomes
			// "12%2034".
			serverUrl += "?name=" + Uri.encode(charge_edit_account.getText().toString().trim());
			serverUrl += "&pin=" + Uri.encode(charge_edit_cardnum.getText().toString().trim());
			serverUrl += "&password=" + Uri.encode(charge_edit_pwd.getText().toString().trim());

			charge(serverUrl);
			// finish runs right after charge starts the thread, so the result shows up only as the
			// Toast, not on this screen.
			finish();
		}
	}

	private void charge(final String serverURL) {

		Thread t = new Thread() {

			public void run() {

				try {

					HttpClient httpClient = new DefaultHttpClient();
					HttpUriRequest httpGet = new HttpGet(serverURL);
					// Asks any cache along the way not to answer from a stored copy.
					httpGet.addHeader("Cache-Control", "no-cache");
					HttpResponse httpResponse = httpClient.execute(httpGet);
					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						InputStreamReader isr = new InputStreamReader(
								httpResponse.getEntity().getContent());
						BufferedReader br = new BufferedReader(isr);
						// Only the first line of the body is used. For example, "0|ok" sends what
						// 1 with "ok", "5|bad pin" sends what 0 with "bad pin", and a line without
						// a bar is shown whole as a failure.
						String line = br.readLine();
						// Response line is "code|message"; code 0 means success
						String str[] = line.split("\\|");
						Log.d(THIS_FILE, "Charge result" + line);
						if (str.length > 1) {
							if (str[0].trim().equals("0")) {
								chargeHandler.sendMessage(chargeHandler
										.obtainMessage(1, str[1]));
							} else {
								chargeHandler.sendMessage(chargeHandler
										.obtainMessage(0, str[1]));
							}
						} else {
							chargeHandler.sendMessage(chargeHandler
									.obtainMessage(0, line));
						}
					} else {
						// Any status other than 200 becomes a fixed network-error text.
						chargeHandler.sendMessage(chargeHandler.obtainMessage(
								0, "网络错误"));
					}
				} catch (Exception e) {
					// Any exception, including one from a null line on an empty body, is shown as
					// its toString text.
					chargeHandler.sendMessage(chargeHandler.obtainMessage(0,
							e.toString()));
				}
			}
		};
		t.start();

	}

}
