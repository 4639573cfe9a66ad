/*
 * Holds one account as public fields, which pass between DBAdapter, SipService and the screens.
 * The account can also be sent across a Parcel in a fixed field order. writeToParcel and the
 * Parcel constructor must handle the same fields in the same order, or every field after a change
 * would be read into the wrong one.
 */
package com.normetix.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A SIP account: its provider's wizard, its SIP address (acc_id), its username and password
 * (data), and the login options, each 0 or 1. id is -1 until the account is saved.
 */
public class SipProfile implements Parcelable {

	public long id = -1;
	public String display_name = "";
	public String wizard = "";
	public String acc_id;
	public String username = "";
	public String data = "";
	public int auto_login;
	public int save_pwd;
	public int sip_encrypt;
	public long last_login;

	public SipProfile() {
	}

	private SipProfile(Parcel in) {
		id = in.readLong();
		display_name = in.readString();
		wizard = in.readString();
		acc_id = in.readString();
		username = in.readString();
		data = in.readString();
		auto_login = in.readInt();
		save_pwd = in.readInt();
		sip_encrypt = in.readInt();
		last_login = in.readLong();
	}

	/**
	 * The SIP domain of acc_id (sip:user@domain), or null without one.
	 */
	public String getDomain() {
		if (acc_id == null || acc_id.indexOf('@') < 0) {
			return null;
		}
		return acc_id.substring(acc_id.indexOf('@') + 1);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(display_name);
		dest.writeString(wizard);
		dest.writeString(acc_id);
		dest.writeString(username);
		dest.writeString(data);
		dest.writeInt(auto_login);
		dest.writeInt(save_pwd);
		dest.writeInt(sip_encrypt);
		dest.writeLong(last_login);
	}

	public static final Parcelable.Creator<SipProfile> CREATOR = new Parcelable.Creator<SipProfile>() {
		public SipProfile createFromParcel(Parcel in) {
			return new SipProfile(in);
		}

		public SipProfile[] newArray(int size) {
			return new SipProfile[size];
		}
	};
}
