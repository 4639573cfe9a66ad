/*
 * Replaces the platform options menu with a full-width dialog anchored to the bottom of the
 * screen, which lists the menu items in a four-column grid. onCreateOptionsMenu creates the dialog
 * only while useDefaultMenu is set. onPrepareOptionsMenu then inflates the default menu resource
 * once and clears the flag. On each opening, onMenuOpened copies the titled items into menuVector,
 * shows the dialog and attaches the adapter, and returns false so the platform panel stays closed.
 * menuVector, menuAdapter, gridViewMenu and context are shared by the activity, the dialog and the
 * adapter, and the dialog's onCreate must run before the adapter can be attached.
 */
package net.pellevan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

public class MenuActivity extends SkinActivity {

	/**
	 * Holds one MenuItemWrapper per visible item, and is cleared and refilled on every opening.
	 * The adapter and the click listener both index into it by grid position.
	 */
	private Vector menuVector;
	private MenuAdapter menuAdapter;
	private MenuDialog optionsDialog;
	private GridView gridViewMenu;
	private boolean useDefaultMenu;
	private boolean menuCreated;
	/**
	 * Set by the MenuDialog constructor. createOptionsDialog passes the activity itself, which is
	 * why the click listener can cast it back to MenuActivity.
	 */
	private Context context;

	public boolean onPrepareOptionsMenu(Menu menu) {
		// Inflating only while the flag is set, then clearing it, keeps later preparations from
		// adding the default items a second time.
		if (useDefaultMenu) {
			inflateDefaultMenu(menu);
			useDefaultMenu = false;
		}
		return super.onPrepareOptionsMenu(menu);
	}

	public void setUseDefaultMenu(boolean usedefaultmenu) {
		this.useDefaultMenu = usedefaultmenu;
	}

	public boolean getUseDefaultMenu() {
		return this.useDefaultMenu;
	}

	public boolean getMenuCreated() {
		return this.menuCreated;
	}

	public void setMenuCreated(boolean menucreated) {
		this.menuCreated = menucreated;
	}

	public void onConfigurationChanged(Configuration newconfig) {
		super.onConfigurationChanged(newconfig);
		// Dismissing and showing again keeps the dialog open while its window is attached anew
		// under the new configuration.
		if ((optionsDialog != null) && (optionsDialog.isShowing())) {
			optionsDialog.dismiss();
			optionsDialog.show();
		}
	}

	/**
	 * Returns false when the custom dialog takes over the opening, and true otherwise so the
	 * platform menu shows. When menuCreated is true, or no dialog exists, nothing is intercepted.
	 */
	public boolean onMenuOpened(int featureid, Menu menu) {
		boolean returnflag = true;
		if (!menuCreated && (optionsDialog != null)) {
			menuVector.clear();
			if (menu == null) {
				returnflag = false;
			} else {
				int len = menu.size();
				for (int i = 0; i < len; i++) {
					MenuItem item = menu.getItem(i);
					// Items without a title are left out of the grid.
					if (item.getTitle() == null) {
						continue;
					}
					menuVector.add(new MenuItemWrapper(this, item));
				}
				// With no titled items the dialog reference is dropped, so nothing is shown. Later
				// openings also fall through to the platform menu until a new dialog is created.
				if (menuVector.size() == 0) {
					optionsDialog = null;
				}
				showOptionsDialog();
				// The adapter is attached only after show, because gridViewMenu and menuAdapter
				// are created in MenuDialog.onCreate, which first runs during show.
				if (optionsDialog != null) {
					optionsDialog.setMenuAdapter();
				}
				returnflag = false;
			}
		}
		return returnflag;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		if ((optionsDialog == null) && (useDefaultMenu)) {
			createOptionsDialog();
		}
		return true;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		menuVector = new Vector();
		this.useDefaultMenu = false;
		menuCreated = false;
	}

	private void showOptionsDialog() {
		if (optionsDialog != null) {
			optionsDialog.show();
		}
	}

	private void inflateDefaultMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.defaultmenu,menu);
	}

	private void createOptionsDialog() {
		optionsDialog = new MenuDialog(this);
		CustomKeyListener keylistener = new CustomKeyListener(this);
		optionsDialog.setOnKeyListener(keylistener);
	}

	/**
	 * Reads menuVector directly. getItem and getItemId return fixed placeholders, because the
	 * click listener looks items up by position instead.
	 */
	private class MenuAdapter extends BaseAdapter {
		public int getCount() {
			return menuVector.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * A new row is inflated on every call and convertView is ignored. The title gets the
		 * "menuTextStyle" style, looked up by name in this package.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = getLayoutInflater().inflate(
					R.layout.item_menu,
					null);
			ImageView icon = (ImageView) view.findViewById(R.id.item_image);
			Drawable image = ((MenuItemWrapper) menuVector.get(position))
					.GetIcon();
			icon.setImageDrawable(image);

			String packagename = getPackageName();
			int id = MenuActivity.this.getResources().getIdentifier(
					"menuTextStyle", "style", packagename);
			String str = ((MenuItemWrapper) menuVector.get(position))
					.GetTitleString();
			SpannableString sp = new SpannableString(str);
			TextAppearanceSpan styleSpan = new TextAppearanceSpan(
					MenuActivity.this.context, id);
			sp.setSpan(styleSpan, 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			((TextView) view.findViewById(R.id.item_text))
					.setText(sp);
			// A disabled item keeps its title but its icon is drawn at alpha 77 of 255, which is
			// about 30% opacity.
			if (!((MenuItemWrapper) menuVector.get(position)).GetItem()
					.isEnabled())
				icon.setAlpha(77);
			return view;
		}
	}

	public class MenuDialog extends AlertDialog {
		protected MenuDialog(Context context) {
			super(context);
			MenuActivity.this.context = context;
		}

		public void setMenuAdapter() {
			MenuActivity.this.gridViewMenu
					.setAdapter(MenuActivity.this.menuAdapter);
		}

		/**
		 * Runs on the first show. It builds the grid and the adapter, which onMenuOpened then
		 * connects through setMenuAdapter.
		 */
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			gridViewMenu = (GridView) LayoutInflater
					.from(
							MenuActivity.this.context)
					.inflate(
							R.layout.gridview_menu,
							null);
			Window window = getWindow();
			window.setContentView(gridViewMenu);
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Full width, wrapped height, translucent pixel format, and anchored bottom-center, so
			// the grid sits along the bottom edge.
			WindowManager.LayoutParams wl = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, WindowManager.LayoutParams.TYPE_APPLICATION, 0, PixelFormat.TRANSLUCENT);
			wl.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			window.setAttributes(wl);
			window.getAttributes().windowAnimations = R.style.qqmenudialog;
			// A touch outside the grid cancels the dialog without selecting anything.
			setCanceledOnTouchOutside(true);
			menuAdapter = new MenuAdapter();
			gridViewMenu.setFocusable(true);
			gridViewMenu
					.setOnItemClickListener(new MenuItemClickListener(this));
			gridViewMenu.setNumColumns(4);
			gridViewMenu.setSelector(R.drawable.menu_selectitem);
		}

		private void handleItem(MenuItem item) {
			item.getItemId();
		}

		public boolean onTouchEvent(MotionEvent event) {
			return super.onTouchEvent(event);
		}

		private class MenuItemClickListener implements
				AdapterView.OnItemClickListener {

			MenuActivity.MenuDialog menuDialog;

			public MenuItemClickListener(MenuActivity.MenuDialog parentDialog) {
				this.menuDialog = parentDialog;
			}

			public void onItemClick(AdapterView<?> parent,
					View view, int position,
					long id) {
				// The dialog closes before dispatch, so tapping a disabled item only closes the
				// menu.
				menuDialog.cancel();
				MenuItem item = ((MenuItemWrapper) menuVector.get(position))
						.GetItem();
				MenuActivity.MenuDialog.this.handleItem(item);
				// Enabled items are forwarded to the activity's onOptionsItemSelected, exactly as
				// a platform menu selection would be.
				if (item.isEnabled())
					((MenuActivity) MenuActivity.this.context)
							.onOptionsItemSelected(item);
			}
		}
	}
}
