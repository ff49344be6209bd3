/*
 * Creates an indeterminate horizontal bar, hidden, and adds it to the root view in the
 * constructor. showLoadingBar and hideLoadingBar toggle it while a page loads, and destroy
 * detaches it.
 */
package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A thin progress bar along the top of the root view while a page loads. It starts hidden.
 */
final class EOSOverlayLoadingBar extends ProgressBar
{
	/**
	 * Raw pixels, not dp, so the bar looks thinner on denser screens.
	 */
	private static final int HEIGHT_PX = 6;

	EOSOverlayLoadingBar(Activity activity, ViewGroup rootView)
	{
		// The horizontal style attribute is passed because a ProgressBar's default style is a
		// spinner.
		super(activity, null, android.R.attr.progressBarStyleHorizontal);
		setIndeterminate(true);
		setIndeterminateTintList(ColorStateList.valueOf(Color.rgb(0x21, 0x96, 0xF3)));
		setVisibility(View.GONE);
		rootView.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, HEIGHT_PX, Gravity.TOP));
	}

	void showLoadingBar()
	{
		setVisibility(View.VISIBLE);
		// Brought to the front on each show, so a view added later does not cover it.
		bringToFront();
	}

	void hideLoadingBar()
	{
		setVisibility(View.GONE);
	}

	void destroy()
	{
		((ViewGroup) getParent()).removeView(this);
	}
}
