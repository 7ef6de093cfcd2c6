package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import java.util.ArrayList;

/**
 * The background eraser's editing view. It fills its parent and draws its picture centred in it,
 * unscaled. Touches are mapped to picture pixels by mapToBitmap: the centring offset is
 * subtracted, and the point worked on lies offset pixels above the finger.
 *
 * Modes: 0 zoom (only draws), 1 manual erase, 2 auto erase, 4 restore, 5 mask. A mask view is
 * never given a bitmap; it draws, faintly, the original most recently passed to any EraseView.
 */
public class EraseView extends View {

    public static final int MODE_ZOOM = 0;
    public static final int MODE_MANUAL = 1;
    public static final int MODE_AUTO = 2;
    public static final int MODE_RESTORE = 4;
    public static final int MODE_MASK = 5;

    /** Most undo or redo steps kept; the oldest is dropped beyond this. */
    private static final int MAX_HISTORY = 10;
    /** Alpha, out of 255, the mask view draws the original with. */
    private static final int MASK_ALPHA = 80;

    /** The untouched original of the last setImageBitmap call, drawn by the mask view. */
    private static Bitmap lastOriginal;

    private Bitmap workingBitmap;
    private Bitmap originalBitmap;
    private final ArrayList<Bitmap> undoStack = new ArrayList<Bitmap>();
    private final ArrayList<Bitmap> redoStack = new ArrayList<Bitmap>();

    private int mode = MODE_ZOOM;
    private boolean touchEnabled = true;
    private int offset = 200;
    private int radius = 28;
    private int threshold = 30;

    // Finger position in view coordinates, and the last worked point in bitmap coordinates.
    private boolean fingerDown;
    private float fingerX;
    private float fingerY;
    private float lastX;
    private float lastY;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint maskPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint erasePaint = new Paint();
    private Paint restorePaint;
    private final Paint cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public EraseView(Context context) {
        super(context);
        maskPaint.setAlpha(MASK_ALPHA);
        // Anti-aliasing stays off so pixels beyond the radius are never touched.
        erasePaint.setAntiAlias(false);
        erasePaint.setColor(Color.TRANSPARENT);
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        erasePaint.setStrokeCap(Paint.Cap.ROUND);
        erasePaint.setStrokeJoin(Paint.Join.ROUND);
        cursorPaint.setStyle(Paint.Style.STROKE);
        cursorPaint.setStrokeWidth(3f);
        cursorPaint.setColor(Color.RED);
    }

    /**
     * Keeps a mutable ARGB_8888 working copy of bitmap and an untouched copy of the original (also
     * stored for mask views), and clears undo and redo. null clears the picture.
     */
    public void setImageBitmap(Bitmap bitmap) {
        undoStack.clear();
        redoStack.clear();
        fingerDown = false;
        if (bitmap == null) {
            workingBitmap = null;
            originalBitmap = null;
            restorePaint = null;
            invalidate();
            return;
        }
        workingBitmap = copyOf(bitmap);
        originalBitmap = copyOf(bitmap);
        lastOriginal = originalBitmap;
        // The shader is in the working bitmap's coordinates, which match the original's.
        restorePaint = new Paint();
        restorePaint.setAntiAlias(false);
        restorePaint.setShader(new BitmapShader(originalBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        restorePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        restorePaint.setStrokeCap(Paint.Cap.ROUND);
        restorePaint.setStrokeJoin(Paint.Join.ROUND);
        invalidate();
    }

    /**
     * Selects the tool: 0 zoom, 1 manual, 2 auto, 4 restore, 5 mask. Any cursor is dropped.
     */
    public void setMode(int mode) {
        this.mode = mode;
        fingerDown = false;
        invalidate();
    }

    /**
     * false makes onTouchEvent return false, so touches go to the parent's own listener.
     */
    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
        if (!enabled) {
            fingerDown = false;
        }
        invalidate();
    }

    /** Pixels the worked point lies above the finger. Starts at 200. */
    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
        invalidate();
    }

    /** Brush radius in bitmap pixels for erase and restore. Starts at 28. */
    public void setRadius(int radius) {
        this.radius = radius;
        invalidate();
    }

    /** Largest per-channel (R, G, B) difference auto erase accepts. Starts at 30. */
    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    /**
     * Goes back one stroke or fill; the current picture moves to the redo stack. Nothing happens
     * when there is nothing to undo.
     */
    public void undo() {
        if (undoStack.isEmpty() || workingBitmap == null) {
            return;
        }
        push(redoStack, workingBitmap);
        workingBitmap = undoStack.remove(undoStack.size() - 1);
        invalidate();
    }

    /**
     * Reapplies the last undone stroke or fill. Nothing happens when there is nothing to redo.
     */
    public void redo() {
        if (redoStack.isEmpty() || workingBitmap == null) {
            return;
        }
        push(undoStack, workingBitmap);
        workingBitmap = redoStack.remove(redoStack.size() - 1);
        invalidate();
    }

    /**
     * A copy of the working picture at its own size, erased pixels transparent; null if none.
     */
    public Bitmap getFinalBitmap() {
        if (workingBitmap == null) {
            return null;
        }
        return copyOf(workingBitmap);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || (mode != MODE_MANUAL && mode != MODE_AUTO && mode != MODE_RESTORE)) {
            return false;
        }
        fingerX = event.getX();
        fingerY = event.getY();
        float[] p = mapToBitmap(fingerX, fingerY);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                fingerDown = true;
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                if (mode != MODE_AUTO && workingBitmap != null) {
                    saveForUndo();
                    drawDot(p[0], p[1]);
                }
                lastX = p[0];
                lastY = p[1];
                break;
            case MotionEvent.ACTION_MOVE:
                if (fingerDown && mode != MODE_AUTO && workingBitmap != null) {
                    drawSegment(lastX, lastY, p[0], p[1]);
                }
                lastX = p[0];
                lastY = p[1];
                break;
            case MotionEvent.ACTION_UP:
                // Auto erase fills once per tap, where the finger is lifted.
                if (fingerDown && mode == MODE_AUTO) {
                    floodErase(p[0], p[1]);
                }
                fingerDown = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                fingerDown = false;
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mode == MODE_MASK) {
            Bitmap original = lastOriginal;
            if (original != null) {
                canvas.drawBitmap(original, imageLeft(original), imageTop(original), maskPaint);
            }
            return;
        }
        if (workingBitmap != null) {
            canvas.drawBitmap(workingBitmap, imageLeft(workingBitmap), imageTop(workingBitmap), bitmapPaint);
        }
        if (fingerDown && touchEnabled
                && (mode == MODE_MANUAL || mode == MODE_AUTO || mode == MODE_RESTORE)) {
            float cx = fingerX;
            float cy = fingerY - offset;
            if (mode == MODE_AUTO) {
                canvas.drawCircle(cx, cy, 10f, cursorPaint);
                canvas.drawLine(cx - 16f, cy, cx + 16f, cy, cursorPaint);
                canvas.drawLine(cx, cy - 16f, cx, cy + 16f, cursorPaint);
            } else {
                canvas.drawCircle(cx, cy, radius, cursorPaint);
            }
            canvas.drawLine(cx, cy, fingerX, fingerY, cursorPaint);
        }
    }

    /**
     * Maps a touch in view coordinates to the bitmap point worked on: the centring offset is
     * subtracted, and the point lies offset pixels above the finger.
     */
    private float[] mapToBitmap(float x, float y) {
        if (workingBitmap == null) {
            return new float[] {x, y - offset};
        }
        return new float[] {x - imageLeft(workingBitmap), y - offset - imageTop(workingBitmap)};
    }

    /** Left edge of a centred bitmap, in view pixels (integer division). */
    private int imageLeft(Bitmap bitmap) {
        return (getWidth() - bitmap.getWidth()) / 2;
    }

    /** Top edge of a centred bitmap, in view pixels (integer division). */
    private int imageTop(Bitmap bitmap) {
        return (getHeight() - bitmap.getHeight()) / 2;
    }

    /** Clears or restores a filled circle of the brush radius around a bitmap point. */
    private void drawDot(float x, float y) {
        Paint paint = brushPaint();
        if (paint == null) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        new Canvas(workingBitmap).drawCircle(x, y, radius, paint);
    }

    /** Clears or restores a round-capped band of the brush width between two bitmap points. */
    private void drawSegment(float x0, float y0, float x1, float y1) {
        Paint paint = brushPaint();
        if (paint == null) {
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f * radius);
        new Canvas(workingBitmap).drawLine(x0, y0, x1, y1, paint);
    }

    private Paint brushPaint() {
        return mode == MODE_RESTORE ? restorePaint : erasePaint;
    }

    /**
     * Makes transparent the 4-connected area around the bitmap point whose R, G and B each differ
     * from the touched colour by at most threshold. Points outside the bitmap, and touches on an
     * already transparent pixel, change nothing and add no undo step.
     */
    private void floodErase(float fx, float fy) {
        if (workingBitmap == null) {
            return;
        }
        int w = workingBitmap.getWidth();
        int h = workingBitmap.getHeight();
        int sx = (int) Math.floor(fx);
        int sy = (int) Math.floor(fy);
        if (sx < 0 || sy < 0 || sx >= w || sy >= h) {
            return;
        }
        int[] pixels = new int[w * h];
        workingBitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int seed = pixels[sy * w + sx];
        if (Color.alpha(seed) == 0) {
            return;
        }
        saveForUndo();
        int sr = Color.red(seed);
        int sg = Color.green(seed);
        int sb = Color.blue(seed);
        // Pixels are cleared when pushed, so each is pushed at most once and the stack never
        // holds more than w * h entries.
        int[] stack = new int[w * h];
        int top = 0;
        pixels[sy * w + sx] = 0;
        stack[top++] = sy * w + sx;
        while (top > 0) {
            int index = stack[--top];
            int x = index % w;
            int y = index / w;
            if (x > 0 && matches(pixels[index - 1], sr, sg, sb)) {
                pixels[index - 1] = 0;
                stack[top++] = index - 1;
            }
            if (x < w - 1 && matches(pixels[index + 1], sr, sg, sb)) {
                pixels[index + 1] = 0;
                stack[top++] = index + 1;
            }
            if (y > 0 && matches(pixels[index - w], sr, sg, sb)) {
                pixels[index - w] = 0;
                stack[top++] = index - w;
            }
            if (y < h - 1 && matches(pixels[index + w], sr, sg, sb)) {
                pixels[index + w] = 0;
                stack[top++] = index + w;
            }
        }
        workingBitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    private boolean matches(int color, int sr, int sg, int sb) {
        return Color.alpha(color) != 0
                && Math.abs(Color.red(color) - sr) <= threshold
                && Math.abs(Color.green(color) - sg) <= threshold
                && Math.abs(Color.blue(color) - sb) <= threshold;
    }

    /** Pushes a copy of the working picture for undo and clears redo, before a stroke or fill. */
    private void saveForUndo() {
        push(undoStack, copyOf(workingBitmap));
        redoStack.clear();
    }

    private static void push(ArrayList<Bitmap> stack, Bitmap bitmap) {
        stack.add(bitmap);
        while (stack.size() > MAX_HISTORY) {
            stack.remove(0);
        }
    }

    /** A mutable ARGB_8888 copy that keeps alpha, so cleared pixels stay transparent. */
    private static Bitmap copyOf(Bitmap bitmap) {
        Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        copy.setHasAlpha(true);
        return copy;
    }
}
