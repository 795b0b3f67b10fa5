package se.brabevan.ex.plugin.bluetooth.utils;

import com.unity3d.player.UnityPlayer;

/**
 * Relays messages to a method in a GameObject in Unity.
 */
public final class UnityCallback implements PluginCallback {

    private final String object;
    private final String method;

    public UnityCallback(String object, String method) {
        this.object = object;
        this.method = method;
    }

    /**
     * Sends a string message to a method on a game object.
     */
    @Override
    public void call(String message) {
        // Any null field or message drops the call silently, since UnitySendMessage needs a target
        // object, method and payload.
        if (object != null && method != null && message != null) {
            UnityPlayer.UnitySendMessage(object, method, message);
        }
    }
}
