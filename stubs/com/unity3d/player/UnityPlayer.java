/*
 * Plain stand-in for Unity's com.unity3d.player.UnityPlayer (Unity is an engine and is not rebuilt
 * here). It holds only the two members the plug-in calls. UnitySendMessage hands each message to
 * android.util.Log under the tag "Unity", so a run or a test reads what Unity would have received.
 * The plug-in's jar leaves this class out; the Unity app brings the real one.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
