/*
 * Builds log tags by adding a fixed prefix that includes VERSION_NAME to a name, cutting long
 * names so the tag stays under 50 characters.
 */
package com.evribex.commons.utils;

public class LogUtils {
    private static final String LOG_PREFIX = "evribex_log" + "_" + LogUtils.VERSION_NAME + "_";

    private static final int LOG_PREFIX_LENGTH = LOG_PREFIX.length();

    private static final int MAX_LOG_TAG_LENGTH = 50;

    public static final String VERSION_NAME = "1.53";

    public static String makeLogTag(String str) {
        // The prefix is 17 characters, so a 40-character name keeps its first 32 characters,
        // giving a 49-character tag.
        if (str.length() > MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH) {
            return LOG_PREFIX + str.substring(0, MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH - 1);
        }

        return LOG_PREFIX + str;
    }

    public static String makeLogTag(Class cls) {
        return makeLogTag(cls.getSimpleName());
    }
}
