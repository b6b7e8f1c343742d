// Stand-in for CameraKit's CameraKitView (CameraKit is not served and there is no camera). It
// follows the lifecycle calls, asks for the CAMERA permission, and while resumed with that
// permission captureImage hands back, on the main thread, the bytes of a real JPEG of a plain grey
// frame of about the megapixels asked for (4:3, upright when the view is). Without the camera
// open, the error listener is told instead.
package com.camerakit;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;

public class CameraKitView extends FrameLayout
{
    private static final int PERMISSION_REQUEST_CODE = 99107;
    /** Grey level of the captured frame. */
    private static final int FRAME_GREY = 160;

    public interface ImageCallback
    {
        void onImage(CameraKitView view, byte[] jpeg);
    }

    public interface ErrorListener
    {
        void onError(CameraKitView view, CameraException error);
    }

    public static class CameraException extends RuntimeException
    {
        public CameraException(String message)
        {
            super(message);
        }
    }

    private final Handler main_handler = new Handler(Looper.getMainLooper());
    private ErrorListener error_listener;
    private int camera_api_version;
    private float image_mega_pixels = 2f;
    private boolean started;
    private boolean resumed;

    public CameraKitView(Context context)
    {
        this(context, null);
    }

    public CameraKitView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CameraKitView(Context context, AttributeSet attrs, int default_style)
    {
        super(context, attrs, default_style);
        setBackgroundColor(Color.BLACK);
    }

    /** 0 auto, 1 Camera1, 2 Camera2 (the order of com.camerakit.type.CameraApiVersion). */
    public void setCameraApiVersion(int version)
    {
        camera_api_version = version;
    }

    public void setImageMegaPixels(float mega_pixels)
    {
        image_mega_pixels = mega_pixels;
    }

    public void setErrorListener(ErrorListener listener)
    {
        error_listener = listener;
    }

    public void requestPermissions(Activity activity)
    {
        if (activity != null && !hasCameraPermission())
        {
            activity.requestPermissions(new String[] { Manifest.permission.CAMERA }, PERMISSION_REQUEST_CODE);
        }
    }

    public void onRequestPermissionsResult(int request_code, String[] permissions, int[] grant_results)
    {
        if (request_code != PERMISSION_REQUEST_CODE) { return; }
        for (int i = 0; i < permissions.length && i < grant_results.length; i++)
        {
            if (Manifest.permission.CAMERA.equals(permissions[i]) && grant_results[i] != PackageManager.PERMISSION_GRANTED)
            {
                reportError("camera permission denied");
            }
        }
    }

    public void onStart() { started = true; }
    public void onResume() { resumed = true; }
    public void onPause() { resumed = false; }
    public void onStop() { started = false; }

    public void captureImage(final ImageCallback callback)
    {
        if (!started || !resumed || !hasCameraPermission())
        {
            reportError("camera is not open");
            return;
        }

        boolean upright = getWidth() == 0 || getHeight() >= getWidth();
        int long_side = Math.max(8, (int) Math.round(Math.sqrt(image_mega_pixels * 1e6 * 4d / 3d)));
        int short_side = Math.max(8, Math.round(long_side * 3f / 4f));
        final byte[] jpeg = plainJpeg(upright ? short_side : long_side, upright ? long_side : short_side);

        main_handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onImage(CameraKitView.this, jpeg);
            }
        });
    }

    private boolean hasCameraPermission()
    {
        return getContext().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void reportError(final String message)
    {
        final ErrorListener listener = error_listener;
        if (listener == null) { return; }
        main_handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onError(CameraKitView.this, new CameraException(message));
            }
        });
    }

    /**
     * A baseline greyscale JPEG of one grey level: each 8x8 block has only its DC coefficient, so
     * one two-code Huffman table for DC and an end-of-block-only table for AC encode it.
     */
    static byte[] plainJpeg(int width, int height)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        int[] start_and_jfif = {
            0xFF, 0xD8,
            0xFF, 0xE0, 0x00, 0x10, 'J', 'F', 'I', 'F', 0x00, 0x01, 0x01, 0x00, 0x00, 0x01, 0x00, 0x01, 0x00, 0x00 };
        for (int b : start_and_jfif) { out.write(b); }

        // Quantization table 0: all ones.
        out.write(0xFF); out.write(0xDB); out.write(0x00); out.write(0x43); out.write(0x00);
        for (int i = 0; i < 64; i++) { out.write(1); }

        // Baseline frame: 8-bit, height, width, one component (id 1, 1x1 sampling, table 0).
        int[] frame = { 0xFF, 0xC0, 0x00, 0x0B, 0x08, height >> 8, height & 0xFF, width >> 8, width & 0xFF, 0x01, 0x01, 0x11, 0x00 };
        for (int b : frame) { out.write(b); }

        // DC value of a block of grey g is 8 * (g - 128) with the all-ones table.
        int dc = 8 * (FRAME_GREY - 128);
        int category = 32 - Integer.numberOfLeadingZeros(dc);

        // DC table 0: category 0 -> "0", the frame's category -> "10".
        int[] dc_table = { 0xFF, 0xC4, 0x00, 0x15, 0x00, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x00, category };
        for (int b : dc_table) { out.write(b); }
        // AC table 0: end-of-block only -> "0".
        int[] ac_table = { 0xFF, 0xC4, 0x00, 0x14, 0x10, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x00 };
        for (int b : ac_table) { out.write(b); }

        int[] scan = { 0xFF, 0xDA, 0x00, 0x08, 0x01, 0x01, 0x00, 0x00, 0x3F, 0x00 };
        for (int b : scan) { out.write(b); }

        BitWriter bits = new BitWriter(out);
        long blocks = (long) ((width + 7) / 8) * ((height + 7) / 8);
        // First block: DC difference dc, then end of block; every later block: no change, end of block.
        bits.write(0b10, 2);
        bits.write(dc, category);
        bits.write(0, 1);
        for (long i = 1; i < blocks; i++) { bits.write(0, 2); }
        bits.flush();

        out.write(0xFF); out.write(0xD9);
        return out.toByteArray();
    }

    /** Entropy-coded bits, most significant first, with 0xFF bytes stuffed and 1-bit padding. */
    private static final class BitWriter
    {
        private final ByteArrayOutputStream out;
        private int current;
        private int used;

        BitWriter(ByteArrayOutputStream out) { this.out = out; }

        void write(int value, int count)
        {
            for (int i = count - 1; i >= 0; i--)
            {
                current = (current << 1) | ((value >> i) & 1);
                if (++used == 8) { emit(); }
            }
        }

        void flush()
        {
            while (used != 0) { current = (current << 1) | 1; if (++used == 8) { emit(); } }
        }

        private void emit()
        {
            out.write(current);
            if (current == 0xFF) { out.write(0x00); }
            current = 0;
            used = 0;
        }
    }
}
