/*
 * Drives an ImageView's image matrix from touch: the scale detector multiplies the matrix about
 * the pinch focus, and one-finger moves translate it. The field scale tracks zoom relative to the
 * fitted state, which update() resets along with the matrix. The last touch position is saved on
 * every event, so each move adds only the change since the previous event.
 */
package com.pelrelio.widget.img.zoom;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Pinch-zoom and drag for an ImageView. update() fits the current picture into the view; zoom then
 * goes from that fitted size up to maxScale times it.
 */
public class ImageZoomHelper implements View.OnTouchListener {
    private final ImageView imageView;
    private final ScaleGestureDetector scaleDetector;
    private final Matrix matrix = new Matrix();
    private float maxScale = 3f;
    private float scale = 1f;
    private float lastX;
    private float lastY;

    public ImageZoomHelper(ImageView imageView) {
        this.imageView = imageView;
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setOnTouchListener(this);
        scaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the step so scale stays within 1..maxScale: at scale 2 with maxScale 3, a
                // factor of 1.8 becomes 1.5 and lands on 3.
                float factor = Math.max(1f / scale, Math.min(detector.getScaleFactor(), maxScale / scale));
                scale *= factor;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                ImageZoomHelper.this.imageView.setImageMatrix(matrix);
                return true;
            }
        });
    }

    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    /**
     * Fits the picture (again) into the view, centred; waits for the next layout if the view has
     * no size yet.
     */
    public void update() {
        Drawable drawable = imageView.getDrawable();
        // A zero width means layout has not happened yet; the one-shot listener removes itself and
        // retries once the view has been laid out.
        if (imageView.getWidth() == 0) {
            imageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    v.removeOnLayoutChangeListener(this);
                    update();
                }
            });
            return;
        }
        scale = 1f;
        matrix.reset();
        if (drawable != null) {
            // CENTER fits the intrinsic size inside the view and keeps the aspect ratio, so a 200
            // x 100 image in a 400 x 400 view scales by 2 and shifts down by 100.
            matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, imageView.getWidth(), imageView.getHeight()), Matrix.ScaleToFit.CENTER);
        }
        imageView.setImageMatrix(matrix);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && scale > 1f) {
            matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            imageView.setImageMatrix(matrix);
        }
        // When the first pointer lifts, the position is read from pointer 1, the finger that
        // remains, so the next move does not jump.
        int index = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
        lastX = event.getX(index);
        lastY = event.getY(index);
        return true;
    }
}
