/*
 * Shows a charge menu as a list of three entries, each with an icon, a title and a summary, and
 * each opening a charge screen. One entry opens the card-charge activity in this app, and the
 * other two open web pages in a browser. The account string from the launching Intent's extras
 * reaches every entry, either as an extra or as an encoded query parameter. onCreate builds the
 * entries and the adapter, and an item click looks up the entry by position and starts its Intent.
 */
package net.pellevan.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.normetix.utils.Log;

import java.util.ArrayList;
import java.util.List;

import net.pellevan.R;
import net.pellevan.PelleVanActivity;

public class ChargeActivity extends PelleVanActivity implements
	AdapterView.OnItemClickListener{
	private static final String THIS_FILE = "ChargeActivity";
	
	// Data
	private PrefGroupAdapter adapter;
	
	/**
	 * The position maps straight to the order of prefs_list, because the adapter is built over
	 * that list.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Log.w(THIS_FILE, "Click at index "+position+" id "+id);
		
		PrefGroup pref_gp=adapter.getItem(position);
		startActivity(pref_gp.intent);
	
	}

	/**
	 * One list entry: its display texts, an icon drawable resource, and the Intent started when it
	 * is clicked.
	 */
	class PrefGroup{
		public String title;
		public String summary;
		public int icon;
		public Intent intent;
		
		public PrefGroup(String title,String summary,int icon,Intent intent){
			this.title=title;
			this.summary=summary;
			this.icon=icon;
			this.intent=intent;
		}
		/**
		 * Reads both texts from string resources through the enclosing activity's getString.
		 */
		public PrefGroup(int title_res,int summary_res,int icon,Intent intent){
			this.title=getString(title_res);
			this.summary=getString(summary_res);
			this.icon=icon;
			this.intent=intent;
		}
	}
	
	
	class PrefGroupAdapter extends ArrayAdapter<PrefGroup> {

		public PrefGroupAdapter(Context ctx, List<PrefGroup> objects) {
			super(ctx, R.layout.icon_preference_screen, objects);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when the list passes one and inflates a new row otherwise.
			// Both kinds are filled in fresh below, so no old text stays behind.
			View v=convertView;
			if( v==null ){
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v=vi.inflate(R.layout.icon_preference_screen,parent,false);
			}
			PrefGroup pref_gp=ChargeActivity.this.adapter.getItem(position);
			
			ImageView icon_view=(ImageView)v.findViewById(R.id.icon);
			TextView title_view=(TextView)v.findViewById(android.R.id.title);
			TextView summary_view=(TextView)v.findViewById(android.R.id.summary);
			
			icon_view.setImageResource(pref_gp.icon);
			title_view.setText(pref_gp.title);
			summary_view.setText(pref_gp.summary);	
			return v;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle b=getIntent().getExtras();
		// finish closes the activity when it was launched without any extras.
		if(b==null){
			finish();
		}else{
			
			// Defaults to an empty string, so when the extra is missing the card screen gets an
			// empty account and the web pages get an empty parameter.
			String account="";
			if(null!=b.getString("account")){
				account=b.getString("account");
			}
			
			View title_view=makeSimpleTopTextTitleView("充值");
			View back_panel=createBackPanel();

			List<PrefGroup> prefs_list=new ArrayList<PrefGroup>();

			Intent it_chargeCard=new Intent(this,ChargeCardActivity.class);
			it_chargeCard.putExtra("account", account);
			
			prefs_list.add(new PrefGroup(
					R.string.charge_fillcard,
					R.string.charge_fillcard_desc,
					R.drawable.ic_prefs_ui,
					it_chargeCard));
			
			Intent it_bank=new Intent(Intent.ACTION_VIEW);
			// NEW_TASK makes the browser page open as a task of its own.
			it_bank.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			it_bank.setData(Uri.parse("http://webservice.payhub.example/aliWapBankPay.jsp?username="+Uri.encode(account)));
			prefs_list.add(new PrefGroup(
					R.string.charge_wapbank,
					R.string.charge_wapbank_desc,
					R.drawable.ic_prefs_ui,
					it_bank));
			
			Intent it_mobile=new Intent(Intent.ACTION_VIEW);
			it_mobile.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			it_mobile.setData(Uri.parse("http://www.voipco.example/card/MobileCardsPaywap.html?&account="+Uri.encode(account)));
			prefs_list.add(new PrefGroup(
					R.string.charge_mobilecharge,
					R.string.charge_mobilecharge_desc,
					R.drawable.ic_prefs_ui,
					it_mobile));
			
			adapter=new PrefGroupAdapter(this, prefs_list);
			ListView list_view=new ListView(this);
			// A cache color hint of 0 (transparent) keeps the list from painting a solid
			// background while it scrolls.
			list_view.setCacheColorHint(0);
			list_view.setAdapter(adapter);
			list_view.setOnItemClickListener(this);
			
			// Places the title, the list and the back panel as the three parts of the screen built
			// by the base activity's makeView.
			View v=makeView(
					-1, title_view, 
					-1, list_view,
					-1, back_panel);
			setContentView(v);	
		}
		
	}
	

}
