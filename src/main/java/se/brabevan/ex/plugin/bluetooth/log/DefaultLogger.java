/*
 * Implements ILogger by passing each tag and message unchanged to android.util.Log at debug, warn
 * or error level.
 */
package se.brabevan.ex.plugin.bluetooth.log;

import android.util.Log;

/**
 * Writes to logcat.
 */
public final class DefaultLogger implements ILogger
{
    @Override public void debug(String tag, String message)
    {
        Log.d(tag, message);
    }

    @Override public void warn(String tag, String message)
    {
        Log.w(tag, message);
    }

    @Override public void error(String tag, String message)
    {
        Log.e(tag, message);
    }
}
