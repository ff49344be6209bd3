/*
 * Builds a hidden button, adds it to the root view and wires each click to end the given browser's
 * webview with false. showCloseButton reveals it above later views, and destroy detaches it.
 */
package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * A "Close" button at the top right of the root view that closes its overlay. It starts hidden.
 */
final class EOSOverlayClosedButton extends Button
{
	EOSOverlayClosedButton(Activity activity, ViewGroup rootView, EOSOverlayBrowser browser)
	{
		super(activity);
		setText("Close");
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.rgb(0x42, 0x42, 0x42));
		setVisibility(View.GONE);
		setOnClickListener((view) -> browser.EndWebview(false));
		// TOP | END pins the button to the top corner on the layout's end side, which is the right
		// in left-to-right layouts.
		rootView.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
	}

	void showCloseButton()
	{
		setVisibility(View.VISIBLE);
		// Views added to the root view after this button would draw over it; bringToFront moves it
		// last in drawing order.
		bringToFront();
	}

	void destroy()
	{
		((ViewGroup) getParent()).removeView(this);
	}
}
