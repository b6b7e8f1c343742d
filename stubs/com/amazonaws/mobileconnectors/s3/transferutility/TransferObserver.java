// Stand-in for the AWS SDK's com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver:
// passes one upload's events to its listener on the main thread, holding back those that come
// before a listener is set.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Events raised before a listener is set wait in a queue, then each is posted to the main thread;
 * unlike the AWS SDK class, this one has no getId or getState.
 */
public class TransferObserver
{
    private final int id;
    private final Handler main_handler = new Handler(Looper.getMainLooper());
    private final List<Runnable> held = new ArrayList<>();
    private TransferListener listener;

    TransferObserver(int id)
    {
        this.id = id;
    }

    public void setTransferListener(TransferListener listener)
    {
        List<Runnable> due;
        synchronized (this)
        {
            this.listener = listener;
            due = new ArrayList<>(held);
            held.clear();
        }
        for (Runnable event : due) { main_handler.post(event); }
    }

    void stateChanged(final TransferState state)
    {
        tell(new Runnable() { @Override public void run() { listener.onStateChanged(id, state); } });
    }

    void progressChanged(final long bytes_current, final long bytes_total)
    {
        tell(new Runnable() { @Override public void run() { listener.onProgressChanged(id, bytes_current, bytes_total); } });
    }

    void error(final Exception ex)
    {
        tell(new Runnable() { @Override public void run() { listener.onError(id, ex); } });
    }

    private void tell(Runnable event)
    {
        synchronized (this)
        {
            if (listener == null)
            {
                held.add(event);
                return;
            }
        }
        main_handler.post(event);
    }
}
