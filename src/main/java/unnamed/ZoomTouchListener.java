package unnamed;

import android.view.MotionEvent;
import android.view.View;

/**
 * Set on a container to move it with one finger and scale it with two. The drag uses raw screen
 * coordinates, so the view's own translation and scale do not feed back into the movement. The
 * pinch measures the finger distance in the parent's units (local distance times the view's
 * scale), so the ratio is not distorted by the scale changing under the fingers.
 */
public class ZoomTouchListener implements View.OnTouchListener {

    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    private int mode = NONE;
    private float lastRawX;
    private float lastRawY;
    private float lastDistance;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mode = DRAG;
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() >= 2) {
                    lastDistance = distance(view, event);
                    mode = ZOOM;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == ZOOM && event.getPointerCount() >= 2) {
                    float newDistance = distance(view, event);
                    if (lastDistance > 0f && newDistance > 0f) {
                        float ratio = newDistance / lastDistance;
                        view.setScaleX(view.getScaleX() * ratio);
                        view.setScaleY(view.getScaleY() * ratio);
                    }
                    // The fingers have not moved since this event, so in parent units the
                    // distance after scaling is still newDistance.
                    lastDistance = newDistance;
                } else if (mode == DRAG) {
                    float rawX = event.getRawX();
                    float rawY = event.getRawY();
                    view.setTranslationX(view.getTranslationX() + rawX - lastRawX);
                    view.setTranslationY(view.getTranslationY() + rawY - lastRawY);
                    lastRawX = rawX;
                    lastRawY = rawY;
                } else {
                    // After a pinch ends with one finger left, the first move only picks up
                    // that finger's position, so the view does not jump.
                    mode = DRAG;
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                mode = event.getPointerCount() > 2 ? ZOOM : NONE;
                if (mode == ZOOM) {
                    lastDistance = 0f;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mode = NONE;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Distance between the first two pointers in the parent's units.
     */
    private static float distance(View view, MotionEvent event) {
        float dx = (event.getX(0) - event.getX(1)) * view.getScaleX();
        float dy = (event.getY(0) - event.getY(1)) * view.getScaleY();
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
