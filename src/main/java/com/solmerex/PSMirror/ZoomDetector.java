/*
 * Turns the MotionEvents fed to onTouchEvent into two-finger zoom callbacks on an OnZoomListener.
 * ACTION_DOWN keeps a copy of the first finger's event. A second finger's pointer-down keeps its
 * own copy, records the finger spacing and the midpoint, and starts the zoom. Each move during a
 * zoom divides the current spacing by that starting spacing to get the scale. The caller must pass
 * every event of a gesture in order, starting with ACTION_DOWN, because the stored first-finger
 * event goes to every callback.
 */
package com.solmerex.PSMirror;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class ZoomDetector {
    interface OnZoomListener {
        /**
         * evDown and evDownPointer are the stored copies of the first and second fingers' down
         * events.
         */
        boolean onZoom(MotionEvent evDown, MotionEvent evDownPointer, MotionEvent evMove, PointF midPpt, float scale);
        boolean onZoomStart(MotionEvent ev, MotionEvent evDownPointer);
        boolean onZoomEnd(MotionEvent ev, MotionEvent evDownPointer, MotionEvent evUp);
    }

    private OnZoomListener mZoomListener;
    private MotionEvent mEvDown;
    private MotionEvent mEvDownPointer;
    private int mTouchSlop;
    private boolean  mIsZoomDetected = false;
    /**
     * Spacing measured at the latest second-finger down, used as the scale divisor; it is 1 until
     * then.
     */
    private float mOldDist = 1f;
    /**
     * Reused across gestures and updated only when the fingers start more than 10 px apart;
     * otherwise the earlier midpoint is passed on.
     */
    private PointF mMidPoint = new PointF();

    public ZoomDetector(Context context, OnZoomListener listener) {
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mZoomListener =  listener;
    }

    public boolean onTouchEvent(MotionEvent ev) {
        switch(ev.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                mIsZoomDetected = true;
                // A copy is kept because the framework reuses event objects after dispatch.
                mEvDownPointer = MotionEvent.obtain(ev);
                mOldDist = spacing(ev);
                if (mOldDist > 10f) {
                    midPoint(mMidPoint, ev);
                }
                if (mZoomListener != null)
                    mZoomListener.onZoomStart(mEvDown, mEvDownPointer);
                return true;

            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                // Lifting any finger ends the zoom, even if two others stay down.
                mIsZoomDetected = false;
                if (mZoomListener != null)
                    mZoomListener.onZoomEnd(mEvDown, mEvDownPointer, ev);
                break;

            case MotionEvent.ACTION_DOWN:
                mEvDown = MotionEvent.obtain(ev);
                break;

            case MotionEvent.ACTION_MOVE:
                if (mIsZoomDetected) {
                    final float newDist = spacing(ev);
                    // Scale is reported only once the fingers are more than the touch slop apart.
                    // A spacing of 200 at the start and 300 now gives 1.5, and the listener's
                    // answer becomes the return value.
                    if (newDist > mTouchSlop) {
                        final float scale = newDist / mOldDist;
                        if (mZoomListener != null)
                            return mZoomListener.onZoom(mEvDown, mEvDownPointer, ev, mMidPoint, scale);
                    }
                }
                break;
        }
        return false;
    }

    protected static float spacing(MotionEvent event) {
        float x = 0;
        float y = 0;
        try {
            x = Math.abs(event.getX(0) - event.getX(1));
            y = Math.abs(event.getY(0) - event.getY(1));
        } catch (IllegalArgumentException e) {
            // ignore
        }
        // Gives the distance between pointers 0 and 1, so (0,0) and (30,40) give 50. With a single
        // pointer, getX(1) throws and the result is 0.
        return (float) Math.sqrt(x * x + y * y);

    }

    protected static void midPoint(PointF point, MotionEvent event) {
        float x = 0;
        float y = 0;
        try {
            x = event.getX(0) + event.getX(1);
            y = event.getY(0) + event.getY(1);
        } catch (IllegalArgumentException e) {
            // ignore
        }
        // Averages pointers 0 and 1, so (0,0) and (30,40) give (15,20). With a single pointer the
        // point becomes (0,0).
        point.set(x / 2, y / 2);
    }

    public boolean isZooming() {
        // True from a second finger going down until any finger lifts.
        return mIsZoomDetected;
    }
}
