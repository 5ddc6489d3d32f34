/*
 * Mutable holder for one app entry, with every field a string. Getters exist for the id, icon URL,
 * title and store link, while content and dp_order are only set.
 */
package com.valnelin.forest.model;

/**
 * One recommended app as the apps server lists it.
 */
public class AppsDTO {
	private String app_id;
	private String app_icon;
	private String title;
	private String content;
	private String store_link;
	private String dp_order;

	public String getApp_id() {
		return app_id;
	}

	public void setApp_id(String app_id) {
		this.app_id = app_id;
	}

	/**
	 * An empty value makes AppGridAdapter skip the icon download.
	 */
	public String getApp_icon() {
		return app_icon;
	}

	public void setApp_icon(String app_icon) {
		this.app_icon = app_icon;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getStore_link() {
		return store_link;
	}

	public void setStore_link(String store_link) {
		this.store_link = store_link;
	}

	public void setDp_order(String dp_order) {
		this.dp_order = dp_order;
	}
}
