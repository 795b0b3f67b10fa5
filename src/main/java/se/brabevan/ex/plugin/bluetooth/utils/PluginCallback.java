package se.brabevan.ex.plugin.bluetooth.utils;

/**
 * Receives the plug-in's status messages.
 */
public interface PluginCallback {

    void call(String message);
}
