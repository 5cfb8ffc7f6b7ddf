package com.radaee.quickaction;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction: id, title, icon; a sticky item keeps the popup open when clicked.
 */
public class ActionItem {
	/**
	 * Id, title and icon are final, so an item always reports what it was built with.
	 */
	private final int actionId;
	private final String title;
	private final Drawable icon;
	private boolean sticky;

	public ActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}

	public int getActionId() {
		return actionId;
	}

	public String getTitle() {
		return title;
	}

	public Drawable getIcon() {
		return icon;
	}

	public boolean isSticky() {
		return sticky;
	}
}
