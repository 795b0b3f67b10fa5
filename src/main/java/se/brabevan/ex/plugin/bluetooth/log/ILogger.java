/*
 * Logging calls at three levels, each taking a tag and a message.
 */
package se.brabevan.ex.plugin.bluetooth.log;

public interface ILogger
{
    void debug(String tag, String message);

    void warn(String tag, String message);

    void error(String tag, String message);
}
