package unnamed;

import android.graphics.Matrix;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

/**
 * Moves, scales and turns the view it is set on. One finger drags the view, two fingers scale it
 * by the ratio of the finger distances and turn it by the change of the angle between the
 * fingers. Finger positions are taken in screen coordinates, which do not change when the view
 * itself moves, scales or turns, so the view does not jitter under the finger. ZoomTouchListener
 * is the same without the turn.
 */
public class MultiTouchListener implements View.OnTouchListener {

    private static final float MIN_SCALE = 0.1f;

    // Drag state: the finger followed and where the finger and the view were when it began
    private int dragPointerId = -1;
    private float dragStartX;
    private float dragStartY;
    private float startTranslationX;
    private float startTranslationY;

    // Pinch state: the distance and angle between the two fingers when it began
    private boolean pinching;
    private float pinchStartDistance;
    private float pinchStartAngle;
    private float startScale;
    private float startRotation;

    private final float[] point = new float[2];
    private final float[] otherPoint = new float[2];

    // Whether two fingers also turn the view
    private final boolean turns;

    public MultiTouchListener() {
        this(true);
    }

    protected MultiTouchListener(boolean turns) {
        this.turns = turns;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pinching = false;
                startDrag(view, event, 0);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() >= 2) {
                    dragPointerId = -1;
                    startPinch(view, event);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (pinching && event.getPointerCount() >= 2) {
                    continuePinch(view, event);
                } else {
                    continueDrag(view, event);
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                onPointerUp(view, event);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pinching = false;
                dragPointerId = -1;
                break;

            default:
                break;
        }

        return true;
    }

    private void startDrag(View view, MotionEvent event, int index) {
        screenPoint(view, event, index, point);
        dragPointerId = event.getPointerId(index);
        dragStartX = point[0];
        dragStartY = point[1];
        startTranslationX = view.getTranslationX();
        startTranslationY = view.getTranslationY();
    }

    private void continueDrag(View view, MotionEvent event) {
        int index = event.findPointerIndex(dragPointerId);
        if (index < 0) {
            return;
        }

        screenPoint(view, event, index, point);
        view.setTranslationX(startTranslationX + point[0] - dragStartX);
        view.setTranslationY(startTranslationY + point[1] - dragStartY);
    }

    /**
     * Uses the first two fingers on the view.
     */
    private void startPinch(View view, MotionEvent event) {
        screenPoint(view, event, 0, point);
        screenPoint(view, event, 1, otherPoint);

        pinchStartDistance = distance(point, otherPoint);
        pinchStartAngle = angle(point, otherPoint);
        startScale = view.getScaleX();
        startRotation = view.getRotation();
        pinching = true;
    }

    private void continuePinch(View view, MotionEvent event) {
        screenPoint(view, event, 0, point);
        screenPoint(view, event, 1, otherPoint);

        if (pinchStartDistance > 0f) {
            float scale = startScale * distance(point, otherPoint) / pinchStartDistance;
            scale = Math.max(MIN_SCALE, scale);
            view.setScaleX(scale);
            view.setScaleY(scale);
        }

        if (turns) {
            view.setRotation(startRotation + angle(point, otherPoint) - pinchStartAngle);
        }
    }

    /**
     * When a finger lifts and two or more stay, the pinch starts again with the remaining first
     * two fingers. When one stays, it carries on as a drag from where it is.
     */
    private void onPointerUp(View view, MotionEvent event) {
        int liftedIndex = event.getActionIndex();
        int remaining = event.getPointerCount() - 1;

        if (remaining >= 2) {
            int first = -1;
            int second = -1;
            for (int i = 0; i < event.getPointerCount(); i++) {
                if (i == liftedIndex) {
                    continue;
                }
                if (first < 0) {
                    first = i;
                } else if (second < 0) {
                    second = i;
                }
            }

            screenPoint(view, event, first, point);
            screenPoint(view, event, second, otherPoint);
            pinchStartDistance = distance(point, otherPoint);
            pinchStartAngle = angle(point, otherPoint);
            startScale = view.getScaleX();
            startRotation = view.getRotation();
            pinching = true;
        } else if (remaining == 1) {
            pinching = false;
            startDrag(view, event, liftedIndex == 0 ? 1 : 0);
        } else {
            pinching = false;
            dragPointerId = -1;
        }
    }

    /**
     * Screen position of one finger. getRawX(int) exists from API 29. Before that, the finger's
     * view position is mapped through the view's matrix into its parent and shifted by the
     * offset between the first finger's raw and mapped positions.
     */
    private void screenPoint(View view, MotionEvent event, int index, float[] out) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            out[0] = event.getRawX(index);
            out[1] = event.getRawY(index);
            return;
        }

        if (index == 0) {
            out[0] = event.getRawX();
            out[1] = event.getRawY();
            return;
        }

        float[] first = {event.getX(0), event.getY(0)};
        float[] finger = {event.getX(index), event.getY(index)};
        Matrix matrix = view.getMatrix();
        matrix.mapPoints(first);
        matrix.mapPoints(finger);

        out[0] = finger[0] - first[0] + event.getRawX();
        out[1] = finger[1] - first[1] + event.getRawY();
    }

    private static float distance(float[] a, float[] b) {
        return (float) Math.hypot(b[0] - a[0], b[1] - a[1]);
    }

    private static float angle(float[] a, float[] b) {
        return (float) Math.toDegrees(Math.atan2(b[1] - a[1], b[0] - a[0]));
    }
}
