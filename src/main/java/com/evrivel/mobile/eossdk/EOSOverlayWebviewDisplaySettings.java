package com.evrivel.mobile.eossdk;

/**
 * How an overlay shows: visible or not, inside the safe area or not, with a close button and a
 * darkened background or not, and its z order.
 */
public final class EOSOverlayWebviewDisplaySettings
{
	public boolean bIsVisible;
	public boolean bUseSafeArea;
	public boolean bHasCloseButton;
	public boolean bHasDarkenedBackground;
	public int ZIndex;

	@Override
	public String toString()
	{
		return "{bIsVisible: " + bIsVisible + ", bUseSafeArea: " + bUseSafeArea + ", bHasCloseButton: " + bHasCloseButton
				+ ", bHasDarkenedBackground: " + bHasDarkenedBackground + ", ZIndex: " + ZIndex + "}";
	}
}
