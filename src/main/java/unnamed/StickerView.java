package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A sticker laid over the whole photo area. The picture is placed by its centre, a scale factor,
 * a turn in degrees and a horizontal mirror flag, all applied about the picture's centre. Its
 * coordinates equal the photo area's coordinates, because the view fills that area.
 *
 * "Selected" is isFocusable(): a selected sticker draws a frame and four handles on the corners
 * of the transformed picture (delete top-left, flip top-right, edit bottom-left, scale
 * bottom-right). Handle corners come from the un-mirrored picture, so mirroring never moves a
 * handle to another corner.
 */
public class StickerView extends View {

    private static final float HANDLE_TOUCH_RADIUS_DP = 24f;
    private static final float HANDLE_DRAW_RADIUS_DP = 12f;
    private static final float FRAME_WIDTH_DP = 1.5f;
    private static final float MIN_SCALE = 0.1f;

    private static final int HANDLE_DELETE_COLOR = Color.RED;
    private static final int HANDLE_FLIP_COLOR = Color.BLUE;
    private static final int HANDLE_EDIT_COLOR = Color.GREEN;
    private static final int HANDLE_SCALE_COLOR = 0xFFFF8000;

    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_TAP = 1;
    private static final int TOUCH_MOVE = 2;
    private static final int TOUCH_SCALE = 3;

    // Corner indexes into the point array filled by mapCorners
    private static final int TOP_LEFT = 0;
    private static final int TOP_RIGHT = 2;
    private static final int BOTTOM_LEFT = 4;
    private static final int BOTTOM_RIGHT = 6;

    private final boolean tintable;

    private Bitmap bitmap;
    private float centerX;
    private float centerY;
    private float scale = 1f;
    private float rotation;
    private boolean flipped;
    private boolean centerPending;

    private final Matrix matrix = new Matrix();
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path framePath = new Path();
    private final float[] corners = new float[8];

    private String text = "";
    private String color = "#ffffff";
    private String font = "";
    private int align = 1;
    private int circle = 0;
    private boolean edit = false;

    // Touch gesture state
    private int touchMode = TOUCH_NONE;
    private int touchPointerId = -1;
    private float downX;
    private float downY;
    private float downCenterX;
    private float downCenterY;
    private float downScale;
    private float downRotation;
    private float downDistance;
    private float downAngle;

    /**
     * A new sticker starts selected. A tintable sticker takes the colour given to setTintColor.
     */
    public StickerView(Context context, boolean tintable) {
        super(context);
        this.tintable = tintable;

        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(FRAME_WIDTH_DP * getDensity());
        handlePaint.setStyle(Paint.Style.FILL);

        setFocusable(true);
    }

    /**
     * Selection is the focusable flag, so changing it redraws the frame and handles.
     */
    @Override
    public void setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        invalidate();
    }

    /**
     * With reset true the picture is shown at its own size, unturned and unmirrored, centred in
     * the view (once the view has a size, if it has none yet). With reset false only the picture
     * is swapped and the centre, scale, turn and mirroring stay. When no picture was set before,
     * false acts like true.
     */
    public void setBitmap(Bitmap bitmap, boolean reset) {
        boolean hadBitmap = this.bitmap != null;
        this.bitmap = bitmap;

        if (reset || !hadBitmap) {
            this.scale = 1f;
            this.rotation = 0f;
            this.flipped = false;

            if (getWidth() == 0 || getHeight() == 0) {
                this.centerPending = true;
            } else {
                this.centerPending = false;
                this.centerX = getWidth() / 2f;
                this.centerY = getHeight() / 2f;
            }
        }

        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // A picture set before layout is centred once the view knows its size
        if (this.centerPending && w > 0 && h > 0) {
            this.centerPending = false;
            this.centerX = w / 2f;
            this.centerY = h / 2f;
            invalidate();
        }
    }

    /**
     * Axis-aligned bounds of the transformed picture in view coordinates, rounded outwards. Empty
     * when there is no picture.
     */
    public Rect getContentRect() {
        Rect result = new Rect();
        if (bitmap == null) {
            return result;
        }

        RectF bounds = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        buildMatrix(matrix, flipped);
        matrix.mapRect(bounds);
        bounds.roundOut(result);
        return result;
    }

    public boolean isOnDeleteHandle(int x, int y) {
        return isOnHandle(TOP_LEFT, x, y);
    }

    public boolean isOnFlipHandle(int x, int y) {
        return isOnHandle(TOP_RIGHT, x, y);
    }

    public boolean isOnEditHandle(int x, int y) {
        return isOnHandle(BOTTOM_LEFT, x, y);
    }

    public boolean isOnScaleHandle(int x, int y) {
        return isOnHandle(BOTTOM_RIGHT, x, y);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getFont() {
        return font;
    }

    public void setFont(String font) {
        this.font = font;
    }

    /**
     * 1 centre, 2 left, 3 right.
     */
    public int getAlign() {
        return align;
    }

    public void setAlign(int align) {
        this.align = align;
    }

    /**
     * 0 without the circle (shadow) effect, 1 with it.
     */
    public int getCircle() {
        return circle;
    }

    public void setCircle(int circle) {
        this.circle = circle;
    }

    /**
     * True while the text panel is editing this sticker.
     */
    public boolean isEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }

    public boolean isTintable() {
        return tintable;
    }

    /**
     * Draws the picture in the given colour, keeping its alpha. Does nothing on a sticker that is
     * not tintable.
     */
    public void setTintColor(int color) {
        if (!tintable) {
            return;
        }

        bitmapPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }

        buildMatrix(matrix, flipped);
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);

        if (!isFocusable()) {
            return;
        }

        mapCorners(corners);

        framePath.reset();
        framePath.moveTo(corners[TOP_LEFT], corners[TOP_LEFT + 1]);
        framePath.lineTo(corners[TOP_RIGHT], corners[TOP_RIGHT + 1]);
        framePath.lineTo(corners[BOTTOM_RIGHT], corners[BOTTOM_RIGHT + 1]);
        framePath.lineTo(corners[BOTTOM_LEFT], corners[BOTTOM_LEFT + 1]);
        framePath.close();
        canvas.drawPath(framePath, framePaint);

        float radius = HANDLE_DRAW_RADIUS_DP * getDensity();
        drawHandle(canvas, TOP_LEFT, radius, HANDLE_DELETE_COLOR);
        drawHandle(canvas, TOP_RIGHT, radius, HANDLE_FLIP_COLOR);
        drawHandle(canvas, BOTTOM_LEFT, radius, HANDLE_EDIT_COLOR);
        drawHandle(canvas, BOTTOM_RIGHT, radius, HANDLE_SCALE_COLOR);
    }

    /**
     * Takes a gesture only when it starts on a handle of the selected sticker (tested in the
     * order delete, flip, edit, scale) or on the picture's bounds; otherwise returns false so the
     * event falls to the views below. Once taken, the whole gesture returns true.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return startGesture(event);

            case MotionEvent.ACTION_MOVE:
                if (touchMode == TOUCH_NONE) {
                    return false;
                }
                continueGesture(event);
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touchMode == TOUCH_NONE) {
                    return false;
                }
                touchMode = TOUCH_NONE;
                touchPointerId = -1;
                return true;

            default:
                return touchMode != TOUCH_NONE;
        }
    }

    private boolean startGesture(MotionEvent event) {
        touchMode = TOUCH_NONE;
        touchPointerId = -1;

        if (bitmap == null) {
            return false;
        }

        float x = event.getX();
        float y = event.getY();
        int ix = (int) x;
        int iy = (int) y;

        if (isFocusable() && isOnDeleteHandle(ix, iy)) {
            touchMode = TOUCH_TAP;
            if (getParent() instanceof ViewGroup) {
                ((ViewGroup) getParent()).removeView(this);
            }
            return true;
        }

        if (isFocusable() && isOnFlipHandle(ix, iy)) {
            touchMode = TOUCH_TAP;
            flipped = !flipped;
            invalidate();
            return true;
        }

        if (isFocusable() && isOnEditHandle(ix, iy)) {
            // The activity opens the editor or the colour list itself
            touchMode = TOUCH_TAP;
            return true;
        }

        touchPointerId = event.getPointerId(0);
        downX = x;
        downY = y;
        downCenterX = centerX;
        downCenterY = centerY;
        downScale = scale;
        downRotation = rotation;

        if (isFocusable() && isOnScaleHandle(ix, iy)) {
            mapCorners(corners);
            downDistance = distance(centerX, centerY, corners[BOTTOM_RIGHT], corners[BOTTOM_RIGHT + 1]);
            downAngle = angle(centerX, centerY, x, y);
            touchMode = TOUCH_SCALE;
            return true;
        }

        if (getContentRect().contains(ix, iy)) {
            touchMode = TOUCH_MOVE;
            return true;
        }

        touchPointerId = -1;
        return false;
    }

    private void continueGesture(MotionEvent event) {
        if (touchMode != TOUCH_MOVE && touchMode != TOUCH_SCALE) {
            return;
        }

        int index = event.findPointerIndex(touchPointerId);
        if (index < 0) {
            return;
        }

        float x = event.getX(index);
        float y = event.getY(index);

        if (touchMode == TOUCH_MOVE) {
            centerX = downCenterX + (x - downX);
            centerY = downCenterY + (y - downY);
        } else {
            if (downDistance > 0f) {
                float newScale = downScale * distance(centerX, centerY, x, y) / downDistance;
                scale = Math.max(MIN_SCALE, newScale);
            }
            rotation = downRotation + (angle(centerX, centerY, x, y) - downAngle);
        }

        invalidate();
    }

    /**
     * Picture coordinates to view coordinates: centre the picture on the origin, mirror it if
     * asked, scale, turn, then move it to its centre.
     */
    private void buildMatrix(Matrix m, boolean mirror) {
        m.reset();
        if (bitmap == null) {
            return;
        }

        m.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
        if (mirror) {
            m.postScale(-1f, 1f);
        }
        m.postScale(scale, scale);
        m.postRotate(rotation);
        m.postTranslate(centerX, centerY);
    }

    /**
     * Fills points with the top-left, top-right, bottom-left and bottom-right corners of the
     * un-mirrored transformed picture, as x, y pairs.
     */
    private void mapCorners(float[] points) {
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();

        points[TOP_LEFT] = 0f;
        points[TOP_LEFT + 1] = 0f;
        points[TOP_RIGHT] = w;
        points[TOP_RIGHT + 1] = 0f;
        points[BOTTOM_LEFT] = 0f;
        points[BOTTOM_LEFT + 1] = h;
        points[BOTTOM_RIGHT] = w;
        points[BOTTOM_RIGHT + 1] = h;

        Matrix m = new Matrix();
        buildMatrix(m, false);
        m.mapPoints(points);
    }

    private boolean isOnHandle(int corner, int x, int y) {
        if (bitmap == null) {
            return false;
        }

        float[] points = new float[8];
        mapCorners(points);
        return distance(points[corner], points[corner + 1], x, y) <= HANDLE_TOUCH_RADIUS_DP * getDensity();
    }

    private void drawHandle(Canvas canvas, int corner, float radius, int handleColor) {
        handlePaint.setColor(handleColor);
        canvas.drawCircle(corners[corner], corners[corner + 1], radius, handlePaint);
    }

    private float getDensity() {
        return getResources().getDisplayMetrics().density;
    }

    private static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    /**
     * Angle in degrees of the line from (x1, y1) to (x2, y2), measured the same way as
     * Matrix.postRotate (clockwise on screen, since y grows downwards).
     */
    private static float angle(float x1, float y1, float x2, float y2) {
        return (float) Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
    }
}
