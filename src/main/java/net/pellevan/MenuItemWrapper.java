/*
 * Wraps one MenuItem for the menu grid and exposes its icon, the item itself, and its title as
 * text, giving an empty string when the title is null.
 */
package net.pellevan;

import android.graphics.drawable.Drawable;
import android.view.MenuItem;

public class MenuItemWrapper {
	private MenuItem item;

	public MenuItemWrapper(MenuActivity parent, MenuItem aItem) {
		this.item = aItem;
	}

	public String GetTitleString() {
		return this.item.getTitle() == null ? "" : this.item.getTitle()
				.toString();
	}

	public Drawable GetIcon() {
		return this.item.getIcon();
	}

	public MenuItem GetItem() {
		return this.item;
	}
}
