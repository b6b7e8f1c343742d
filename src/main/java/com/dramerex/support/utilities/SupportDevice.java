/*
 * Reaches device services through the SupportApplication instance, offering a vibration pulse and
 * the width and height of the default display.
 */
package com.dramerex.support.utilities;

import android.content.Context;
import android.os.Vibrator;
import android.view.WindowManager;

import com.dramerex.support.SupportApplication;

public class SupportDevice
{
    public static void vibrate(long milliseconds)
    {
        // Any exception, including a missing vibrator service, is caught and dropped, so callers
        // get no sign that nothing vibrated.
        try
        {
            Vibrator vibrator =
                    (Vibrator) SupportApplication
                        .getInstance()
                        .getSystemService(SupportApplication.VIBRATOR_SERVICE);

            vibrator.vibrate(milliseconds);
        }
        catch(Exception e) { }
    }

    public static int screenWidth()
    {
        return ((WindowManager)SupportApplication.getInstance().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
    }

    public static int screenHeight()
    {
        return ((WindowManager)SupportApplication.getInstance().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
    }
}
