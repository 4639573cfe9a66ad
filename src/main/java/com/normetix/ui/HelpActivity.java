/*
 * Shows a help screen that lists the strings of a string-array resource, placed between a text
 * title bar and a back panel built by the base activity, with list item clicks routed back to this
 * activity.
 */
package com.normetix.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import net.pellevan.R;
import net.pellevan.PelleVanActivity;

public class HelpActivity extends PelleVanActivity implements
		OnItemClickListener {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

			ListView listView = new ListView(this);
			// A cache color hint of zero lets the list's own background show while scrolling,
			// instead of a solid fill color.
			listView.setCacheColorHint(0x0);
			String[] helpList=getResources().getStringArray(R.array.LoginHelpList);
			// Each row inflates the item layout, and the adapter writes one help string into the
			// TextView with id text_id, so that id must exist in the layout.
			ArrayAdapter adapter = new ArrayAdapter(this,
					R.layout.qq_option_list_item_2, R.id.text_id, helpList);
			listView.setAdapter(adapter);
			// Taps on a row are delivered to onItemClick of this activity.
			listView.setOnItemClickListener(this);
			View titleView = makeSimpleTopTextTitleView(getResources().getString(R.string.help));
			
			View backPanel = createBackPanel();
			
			// The title, the list and the back panel are handed over in that order, each with
			// -1 for no layout to inflate.
			View panel = makeView(-1, 
					titleView, 
					-1,
					listView,
					-1,
					backPanel);
			
			// The combined panel becomes the whole content, so the title and back panel stay fixed
			// around the list.
			setContentView(panel);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
	}

}
