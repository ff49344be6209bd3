/*
 * Adds a full-size view to the root view in the constructor; showBackground reveals it and destroy
 * removes it through its parent.
 */
package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Darkens the whole root view behind an overlay. It starts hidden.
 */
final class EOSOverlayBackground extends View
{
	/**
	 * Used as an ARGB color: partly transparent black, so the app stays visible behind the dim.
	 */
	private static final int DARKENED = 0x99000000;

	EOSOverlayBackground(Activity activity, ViewGroup rootView)
	{
		super(activity);
		setBackgroundColor(DARKENED);
		setVisibility(View.GONE);
		rootView.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	void showBackground()
	{
		setVisibility(View.VISIBLE);
	}

	/**
	 * Must run while the view is still attached, since it removes itself through getParent.
	 */
	void destroy()
	{
		((ViewGroup) getParent()).removeView(this);
	}
}
