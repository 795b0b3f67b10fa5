package se.brabevan.ex.plugin.bluetooth.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

/**
 * A receiver that carries the filter of the actions it handles, so it can be registered as it is.
 */
public abstract class FilteredBroadcastReceiver extends BroadcastReceiver
{
    private final IntentFilter intentFilter = new IntentFilter();

    protected FilteredBroadcastReceiver(String... actions)
    {
        for (String action : actions)
        {
            intentFilter.addAction(action);
        }
    }

    public IntentFilter getIntentFilter()
    {
        return intentFilter;
    }
}
