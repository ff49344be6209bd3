package com.evrivel.mobile.eossdk;

/**
 * Overlay log categories on android.util.Log.
 */
public enum EOSLog
{
	Overlay,
	OverlayInternal;

	private static final String TAG_PREFIX = "EOS";

	/**
	 * Stands for a value that must stay out of the log, such as a URL, cookies or a script.
	 */
	public static String Redact(String value)
	{
		return value == null ? "<null>" : "<redacted " + value.length() + " chars>";
	}

	public void Log(String message)
	{
		android.util.Log.i(TAG_PREFIX + name(), message);
	}

	public void VeryVerbose(String message)
	{
		android.util.Log.v(TAG_PREFIX + name(), message);
	}

	public void Warning(String message)
	{
		android.util.Log.w(TAG_PREFIX + name(), message);
	}

	public void Error(String message)
	{
		android.util.Log.e(TAG_PREFIX + name(), message);
	}
}
