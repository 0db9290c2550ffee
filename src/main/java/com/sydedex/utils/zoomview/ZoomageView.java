/*
 * Pinch zoom works by switching the view from FIT_CENTER to a MATRIX scale type the first time a
 * pinch enlarges the image, seeding the matrix with the fitted placement. Each scale event
 * multiplies the running scale, clamps it to 1..4, and post-scales the matrix by the ratio around
 * the fingers' focus. Reaching 1 or setting a new drawable drops back to FIT_CENTER.
 */
package com.sydedex.utils.zoomview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view the user can pinch to zoom in (up to 4x) around the fingers and back out to
 * the fitted image. A new image starts fitted.
 */
public class ZoomageView extends AppCompatImageView {

    private static final float MAX_SCALE = 4f;
    private final Matrix zoom = new Matrix();
    private final ScaleGestureDetector detector;
    private float scale = 1f;

    public ZoomageView(Context context) {
        this(context, null);
    }

    public ZoomageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // Example: at scale 3 a factor of 1.5 gives 4.5, clamped to 4, so the matrix grows
                // by 4/3.
                float next = Math.max(1f, Math.min(MAX_SCALE, scale * d.getScaleFactor()));
                if (next == 1f) {
                    fit();
                    return true;
                }
                if (getScaleType() != ScaleType.MATRIX) {
                    // start from the fitted placement
                    zoom.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                // Scales by next/scale rather than next because the matrix already holds the
                // earlier zoom.
                zoom.postScale(next / scale, next / scale, d.getFocusX(), d.getFocusY());
                scale = next;
                setImageMatrix(zoom);
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fit();
    }

    private void fit() {
        scale = 1f;
        setScaleType(ScaleType.FIT_CENTER);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        return true;
    }
}
