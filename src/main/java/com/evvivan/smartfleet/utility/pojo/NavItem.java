/*
 * A navigation menu entry. The title is resolved from a string resource once, at construction.
 * Each entry opens either a target class or runs an action, depending on the constructor used, and
 * may carry a tag. Badge and pending counts start as null, meaning unset, and are filled through
 * setters later. Whether the subtitle is blank is computed once, when the entry is built.
 */
package com.evvivan.smartfleet.utility.pojo;

import android.content.Context;
import android.view.View;

import app.BaseApplication;

import com.evvivan.smartfleet.utility.AppUtils;

public class NavItem {

	private final String title;
	private final int iconResId;
	private final int menuId;
	/**
	 * Only one of targetClass and action is assigned, depending on the constructor, so the other
	 * stays null.
	 */
	private Class<?> targetClass;
	private Runnable action;
	private final String tag;

	private final String subtitle;

	/**
	 * Kept accurate because subtitle is final and this flag is set only in the constructors.
	 */
	private boolean blankSubtitle;


	/**
	 * A null Integer means no count has been set. The setters box an int into it.
	 */
	private Integer badgeCount = null;

	private Integer pendingCount = null;

	/**
	 * Delegates with a null tag.
	 */
	public NavItem(final int titleResId, final int iconResId, final int menuId, final String subtitle, final Class<?> targetClass) {
		this(titleResId, iconResId, menuId, subtitle, targetClass, null);
	}

	private void updateSubtitleFlag() {
		blankSubtitle = AppUtils.isBlankString(subtitle);
	}

	public Runnable getAction() {
		return action;
	}

	public Integer getBadgeCount(){
		return badgeCount;
	}

	public String getTag() {
		return tag;
	}

	public Integer getPendingCount(){
		return pendingCount;
	}

	public Class<?> getTargetClass() {
		return targetClass;
	}

	/**
	 * Delegates with a null tag.
	 */
	public NavItem(final int titleResId, final int iconResId, final int menuId, final String subtitle, final Runnable action) {
		this(titleResId, iconResId, menuId, subtitle, action, null);
	}

	public int getMenuId() {
		return menuId;
	}

	public int getIconResId() {
		return iconResId;
	}

	public View createView(final Context context) {
		return null;
	}

	public String getTitle() {
		return title;
	}

	public void setBadgeCount(final int badgeCount) {
		this.badgeCount = badgeCount;
	}

	public void setPendingCount(final int pendingCount) {
		this.pendingCount = pendingCount;
	}

	public NavItem(final int titleResId, final int iconResId, final int menuId, final String subtitle, final Runnable action, final String tag) {
		// Needs the application context to be available when the item is built. The title is fixed
		// from then on.
		this.title = BaseApplication.getAppContext().getString(titleResId);
		this.iconResId = iconResId;
		this.menuId = menuId;
		this.subtitle = subtitle;
		this.action = action;
		this.tag = tag;
		updateSubtitleFlag();
	}

	public NavItem(final int titleResId, final int iconResId, final int menuId, final String subtitle, final Class<?> targetClass, final String tag) {
		// The same as the action constructor, except that it stores a target class, so action
		// stays null.
		this.title = BaseApplication.getAppContext().getString(titleResId);
		this.iconResId = iconResId;
		this.menuId = menuId;
		this.subtitle = subtitle;
		this.targetClass = targetClass;
		this.tag = tag;
		updateSubtitleFlag();
	}
}
