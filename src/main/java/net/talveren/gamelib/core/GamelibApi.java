/*
 * Static entry points that switch development logging on or off, optionally keeping the choice in
 * LocalStorage, and read or write arbitrary string pairs in that same storage.
 */
package net.talveren.gamelib.core;

import android.content.Context;

import net.talveren.gamelib.core.internal.LocalStorage;

public class GamelibApi {
	public static final String GLDEV_SUPPORT = "devSupport";
	public static final String GLDEV_SUPPORT_ON = "on";
	public static final String GLDEV_SUPPORT_OFF = "off";

	public static void setDevSupport(Context context, boolean flag)
	{
		setDevSupport(context, flag, false);
	}

	public static void setDevSupport(Context context, boolean flag, boolean isSave)
	{
		// The flag is stored as the text on or off, which getDevSupportFlagFormStorage reads back.
		if (isSave) {
			if (flag) {
				LocalStorage.put(context, GLDEV_SUPPORT, GLDEV_SUPPORT_ON);
			} else {
				LocalStorage.put(context, GLDEV_SUPPORT, GLDEV_SUPPORT_OFF);
			}
		}
		GLDev.enableLog(flag);
	}

	public static boolean getDevSupportFlagFormStorage(Context context, boolean flag)
	{
		String value = LocalStorage.get(context, GLDEV_SUPPORT);
		// A stored on or off takes precedence; any other stored text falls back to the caller's
		// default flag.
		if (value.equals(GLDEV_SUPPORT_ON) || value.equals(GLDEV_SUPPORT_OFF)) {
			return value.equals(GLDEV_SUPPORT_ON);
		}
		return flag;
	}

	public static boolean isDevSupport()
	{
		return GLDev.isEnabled();
	}

	public static void setExtraData(Context context, String key, String value)
	{
		LocalStorage.put(context, key, value);
	}

	public static String getExtraData(Context context, String key)
	{
		return LocalStorage.get(context, key);
	}
}
