package com.dranerel.garudaindonesiaairlines.model;

/**
 * An item of the side menu as read from json/left_navigation.json: title, the index that
 * selects its screen, the indent level (menu) and an optional background colour.
 */
public class NavigationModel {
	private String title;
	private int index;
	private int menu;
	private String background;

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	public int getMenu() {
		return menu;
	}
	public void setMenu(int menu) {
		this.menu = menu;
	}
	public String getBackground() {
		return background;
	}
	public void setBackground(String background) {
		this.background = background;
	}
}
