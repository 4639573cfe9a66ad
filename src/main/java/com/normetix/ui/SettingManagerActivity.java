/*
 * Shows the settings manager screen: it inflates the setting_manager layout and places it between
 * a text title and the base activity's back panel.
 */
package com.normetix.ui;

import android.app.Service;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import net.pellevan.R;
import net.pellevan.PelleVanActivity;

public class SettingManagerActivity extends PelleVanActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
			LayoutInflater layoutInflater = 
				(LayoutInflater) getSystemService(Service.LAYOUT_INFLATER_SERVICE);
		// Inflating with a null root drops the layout parameters declared on the XML root, so the
		// content's size comes from how makeView adds it.
		View contentView = layoutInflater.inflate(R.layout.setting_manager, null);
		
			View titleView = makeSimpleTopTextTitleView(getString(R.string.setting_manager));
			
			View backPanel = createBackPanel();
			
			View panel = makeView(-1, 
					titleView, 
					-1,
					contentView,
					-1,
					backPanel);
			
			setContentView(panel);
	}

}
