package com.dev.shoppr;

/**
 * An entry of the drawer menu: icon, title and whether it shows a counter.
 */
public class MenuItem {

	private int icon;
	private String title;
	private boolean showCounter;

	public MenuItem(int icon, String title, boolean showCounter) {
		this.icon = icon;
		this.title = title;
		this.showCounter = showCounter;
	}

	public int getIcon() {
		return icon;
	}

	public String getTitle() {
		return title;
	}

	public boolean isShowCounter() {
		return showCounter;
	}
}
