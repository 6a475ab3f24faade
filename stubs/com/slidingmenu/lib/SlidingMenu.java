// Small working replacement for the SlidingMenu library, which no registry serves: only the members
// that the app calls, plus isMenuShowing/isSecondaryMenuShowing to read back what is shown.
// attachToActivity takes the activity's content into this view; the left (menu) and right
// (secondary) menus are inflated beside it and one of the three is shown at a time.
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int LEFT_RIGHT = 2;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int SLIDING_CONTENT = 1;

	private static final int CONTENT = 0, MENU = 1, SECONDARY = 2;
	private int mode = LEFT, behindOffset, shown = CONTENT;
	private View content, menu, secondaryMenu;

	public SlidingMenu(Context context) {
		super(context);
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setTouchModeBehind(int touchMode) {
		// no touch gestures here: the menus open only through toggle and showSecondaryMenu
	}

	/**
	 * slideStyle is ignored and the content always comes from android.R.id.content; the library
	 * with SLIDING_WINDOW moves the decor view's child instead.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
		content = parent.getChildAt(0);
		parent.removeView(content);
		addView(content, 0);
		parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		show(shown);
	}

	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
	}

	public void setMenu(int resId) {
		menu = inflateBehind(resId, 0, behindOffset);
	}

	public void setSecondaryMenu(int resId) {
		secondaryMenu = inflateBehind(resId, behindOffset, 0);
	}

	private View inflateBehind(int resId, int left, int right) {
		View view = LayoutInflater.from(getContext()).inflate(resId, this, false);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.setMargins(left, 0, right, 0);
		addView(view, params);
		show(shown);
		return view;
	}

	public void showContent() {
		show(CONTENT);
	}

	public void showSecondaryMenu() {
		if (mode != LEFT) show(SECONDARY);
	}

	public void toggle() {
		show(shown == CONTENT ? MENU : CONTENT);
	}

	public boolean isMenuShowing() {
		return shown != CONTENT;
	}

	public boolean isSecondaryMenuShowing() {
		return shown == SECONDARY;
	}

	private void show(int which) {
		shown = which;
		// Switching is instant and hides the content outright, where the library animates and
		// leaves a strip of the content in view.
		if (content != null) content.setVisibility(which == CONTENT ? VISIBLE : INVISIBLE);
		if (menu != null) menu.setVisibility(which == MENU ? VISIBLE : GONE);
		if (secondaryMenu != null) secondaryMenu.setVisibility(which == SECONDARY ? VISIBLE : GONE);
	}
}
