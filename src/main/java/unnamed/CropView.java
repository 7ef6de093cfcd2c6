package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The free-hand crop surface: draws the photo at (0,0) and the line being traced on it. Touching
 * and moving adds the finger's points, which are the photo's coordinates, to the shared list.
 */
public class CropView extends View {

    /**
     * The traced points; each new CropView starts an empty list.
     */
    public static List<Point> points = new ArrayList<>();

    /**
     * How near its start a trace must end to count as a closed shape, in pixels.
     */
    public static float closeDistance;

    public final Bitmap bitmap;
    public final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** A wider dark line under the white one, so that the trace shows on light pictures too. */
    public final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CropView(Context context, Bitmap bitmap) {
        super(context);
        this.bitmap = bitmap;
        points = new ArrayList<>();
        closeDistance = 30 * context.getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
        linePaint.setColor(Color.WHITE);
        outlinePaint.set(linePaint);
        outlinePaint.setStrokeWidth(5 * context.getResources().getDisplayMetrics().density);
        outlinePaint.setColor(Color.BLACK);
    }

    /**
     * True when the trace ended back near where it began, so it outlines a closed shape.
     */
    public static boolean isInside() {
        if (points.size() < 3) {
            return false;
        }
        Point first = points.get(0);
        Point last = points.get(points.size() - 1);
        return Math.hypot(last.x - first.x, last.y - first.y) <= closeDistance;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(bitmap, 0, 0, null);
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            if (i == 0) {
                path.moveTo(points.get(i).x, points.get(i).y);
            } else {
                path.lineTo(points.get(i).x, points.get(i).y);
            }
        }
        canvas.drawPath(path, outlinePaint);
        canvas.drawPath(path, linePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            points.add(new Point((int) event.getX(), (int) event.getY()));
            invalidate();
        }
        return true;
    }
}
