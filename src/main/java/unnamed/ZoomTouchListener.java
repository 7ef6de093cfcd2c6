package unnamed;

/**
 * Set on a container to move it with one finger and scale it with two, without turning it.
 */
public class ZoomTouchListener extends MultiTouchListener {

    public ZoomTouchListener() {
        super(false);
    }
}
