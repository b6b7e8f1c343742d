// Stand-in for PinchToZoom's com.bogdwellers.pinchtozoom.ImageMatrixTouchHandler (PinchToZoom is
// not served): as an ImageView's touch listener it switches the view to a matrix scale type and
// scales its image matrix about the fingers' midpoint on a pinch, and moves it on a drag.
package com.bogdwellers.pinchtozoom;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ImageMatrixTouchHandler implements View.OnTouchListener
{
    /** Closest zoom allowed, as a factor of the matrix at the start of the first touch. */
    private static final float MAX_SCALE = 8f;

    private final Matrix start_matrix = new Matrix();
    private float base_scale;

    private float last_x;
    private float last_y;
    private float start_distance;
    private float mid_x;
    private float mid_y;
    private boolean pinching;

    public ImageMatrixTouchHandler(Context context)
    {
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        if (!(view instanceof ImageView)) { return false; }
        ImageView image_view = (ImageView) view;

        if (image_view.getScaleType() != ImageView.ScaleType.MATRIX)
        {
            // Keep what the current scale type shows as the starting matrix.
            Matrix shown = new Matrix(image_view.getImageMatrix());
            image_view.setScaleType(ImageView.ScaleType.MATRIX);
            image_view.setImageMatrix(shown);
            base_scale = scaleOf(shown);
        }

        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                last_x = event.getX();
                last_y = event.getY();
                pinching = false;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() >= 2)
                {
                    start_distance = distance(event);
                    mid_x = (event.getX(0) + event.getX(1)) / 2f;
                    mid_y = (event.getY(0) + event.getY(1)) / 2f;
                    start_matrix.set(image_view.getImageMatrix());
                    pinching = start_distance > 10f;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                Matrix matrix = new Matrix(image_view.getImageMatrix());
                if (pinching && event.getPointerCount() >= 2)
                {
                    matrix.set(start_matrix);
                    float factor = distance(event) / start_distance;
                    float start_scale = scaleOf(start_matrix);
                    // Not smaller than the starting fit, nor closer than MAX_SCALE times it.
                    float target = Math.max(base_scale, Math.min(base_scale * MAX_SCALE, start_scale * factor));
                    factor = target / start_scale;
                    matrix.postScale(factor, factor, mid_x, mid_y);
                }
                else if (!pinching)
                {
                    matrix.postTranslate(event.getX() - last_x, event.getY() - last_y);
                    last_x = event.getX();
                    last_y = event.getY();
                }
                image_view.setImageMatrix(matrix);
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // The finger left down carries on as a drag from where it is.
                int staying = event.getActionIndex() == 0 ? 1 : 0;
                last_x = event.getX(staying);
                last_y = event.getY(staying);
                pinching = false;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pinching = false;
                break;
        }
        return true;
    }

    private static float distance(MotionEvent event)
    {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private static float scaleOf(Matrix matrix)
    {
        float[] values = new float[9];
        matrix.getValues(values);
        return (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
    }
}
