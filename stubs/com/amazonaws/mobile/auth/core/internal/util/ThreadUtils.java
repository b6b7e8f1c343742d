// Stand-in for the AWS SDK's com.amazonaws.mobile.auth.core.internal.util.ThreadUtils: runs a
// Runnable on the main thread (at once when already on it).
package com.amazonaws.mobile.auth.core.internal.util;

import android.os.Handler;
import android.os.Looper;

public final class ThreadUtils
{
    private ThreadUtils() {}

    public static void runOnUiThread(Runnable runnable)
    {
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            runnable.run();
        }
        else
        {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
