/*
 * Account wizard that sets up a SIP profile from only a username and, for an account that is
 * already saved, fetches its credit over HTTP. fillLayout hides the display name and password
 * fields, then calls updateAccountInfos. That method posts a login form on a background thread and
 * passes the first reply line, or the exception, to creditHandler. creditHandler parses the status
 * and shows either the rounded credit or the server's message in a toast.
 */
package com.normetix.wizards.impl;

import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.widget.Toast;

import com.normetix.api.SipProfile;
import com.normetix.utils.Log;
import com.normetix.utils.PreferencesWrapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import net.pellevan.R;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class PelleVan extends SimpleImplementation {

	protected static final String THIS_FILE = "PelleVan";
	protected static final int DID_SUCCEED = 0;
	protected static final int DID_ERROR = 1;

	/**
	 * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
	 * that constructs the wizard; its messages run there, not on the download thread.
	 */
	private Handler creditHandler = new Handler() {

		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			case DID_SUCCEED:
				String response = (String) msg.obj;
				// The '|'-separated status sits between the first quote and "';"; a reply without
				// them shows nothing
				if (response == null || response.indexOf("';") <= response.indexOf('\'')) {
					break;
				}
				int start = response.indexOf('\''), end = response.indexOf("';");
				response = response.substring(start + 1, end);
				Log.e(THIS_FILE, response);
				String responseArr[] = response.split("\\|");
				// The status needs at least six '|' fields. If field 0 is "0", field 5 holds the
				// credit: "0|a|b|c|d|3.14159" shows 3.14. Any other status shows field 1, so a
				// six-field reply starting "2|Bad login" shows "Bad login". Shorter replies show
				// nothing.
				if (responseArr.length > 5) {
					if(responseArr[0].trim().equals("0")){
						try{
							float credit = Float.parseFloat(responseArr[5].trim());
							if(credit>=0){
								// Rounds to two decimals: 3.14159 times 100.0 is 314.159,
								// Math.round gives 314, and dividing by 100.0 gives 3.14. Negative
								// credit is never shown.
								Toast.makeText(parent.getBaseContext(), "余额："+(Math.round(credit*100.0)/100.0), Toast.LENGTH_LONG).show();
							}
						}catch (NumberFormatException ex) { Log.e(THIS_FILE, "Impossible to parse result", ex); }
						catch (NullPointerException ex) { Log.e(THIS_FILE, "Null result"); }
					}else
						Toast.makeText(parent.getBaseContext(), responseArr[1], Toast.LENGTH_LONG).show();
				}
				break;
			case DID_ERROR:
				// A non-OK HTTP status sends this message without an object, so e is null in that
				// case.
				Exception e = (Exception) msg.obj;
				Log.e(THIS_FILE, "Error here", e);
				break;
			}
		}
	};
	
	@Override
	public String getDomain() {
		return "sip.provider.example";
	}

	@Override
	protected String getDefaultName() {
		return "PelleVan";
	}

	@Override
	public void fillLayout(final SipProfile acc) {
		super.fillLayout(acc);

		accountUsername.setTitle(R.string.w_common_username);
		accountUsername.setDialogTitle(R.string.w_common_username);
		accountUsername.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
		hidePreference(null, "display_name");
		hidePreference(null, "password");
		
		updateAccountInfos(acc);
	}

	@Override
	public void setDefaultParams(PreferencesWrapper prefs) {
		
	}

	@Override
	public boolean canSave() {
		boolean isValid = true;
        // The non-short-circuit &= makes both checkField calls run, so each empty field is flagged
        // even when the first check has already failed.
        isValid &= checkField(accountDisplayName, isEmpty(accountDisplayName));
		isValid &= checkField(accountUsername, isEmpty(accountUsername));
		return isValid;
	} 

	@Override
	public SipProfile buildAccount(SipProfile account) {
		
		super.buildAccount(account);
        // Runs after the base class has filled the profile, so the display name always ends up
        // equal to the username.
        account.display_name = account.username;
		return account;
	}

	@Override
	public boolean needRestart() {
		return true;
	}

	// Fetches the account credit in the background and reports it through creditHandler
	private void updateAccountInfos(final SipProfile acc){
		// Only accounts with a stored id are queried; LoginActivity uses id -1 for an account
		// built from the form that was never saved.
		if(acc != null && acc.id != -1){
			Thread t = new Thread() {
				
				@Override
				public void run(){	
						try {
							HttpClient httpClient = new DefaultHttpClient();
							 String requestURL = "http://sip.provider.example:8080/chs/directloginc.jsp";
							 // the password goes in the posted form, not in the address
							 StringEntity form = new StringEntity("name="
									 + URLEncoder.encode(String.valueOf(acc.username), "UTF-8")
									 + "&password=" + URLEncoder.encode(String.valueOf(acc.data), "UTF-8")
									 + "&loginType=0");
							 form.setContentType("application/x-www-form-urlencoded");
						     HttpPost httpPost = new HttpPost(requestURL);
						     httpPost.addHeader("Cache-Control", "no-cache");
						     httpPost.setEntity(form);
						     HttpResponse httpResponse = httpClient.execute(httpPost);
							 if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
								InputStreamReader isr = new InputStreamReader(httpResponse.getEntity().getContent());
								BufferedReader br = new BufferedReader(isr);
								// Only the first line of the body is read; if the body is empty
								// this is null, and creditHandler ignores it.
								String line = br.readLine();
								br.close();
								creditHandler.sendMessage(creditHandler.obtainMessage(DID_SUCCEED, line));
							} 
							else {
								creditHandler.sendMessage(creditHandler.obtainMessage(DID_ERROR));
							}
							
						} catch (Exception e) {
							creditHandler.sendMessage(creditHandler.obtainMessage(DID_ERROR, e));
						}
				}
			};
			t.start();
		}
	}
}
