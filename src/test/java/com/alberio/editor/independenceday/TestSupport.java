package com.alberio.editor.independenceday;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.alberio.editor.independenceday.activities.EditActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import unnamed.AppState;

/**
 * What the screen tests share: pictures written to files, touches, and the editor started as
 * the erase screen starts it.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Runs each AsyncTask's background work on the calling thread; results still arrive through
     * the main looper.
     */
    public static void runAsyncTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** The view as it draws itself. */
    public static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static File writePng(File file, Bitmap bitmap) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * The cache file through which the crop and erase screens pass the cut-out on.
     */
    public static File cutOutFile() {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), AppState.imageFileName);
    }

    /**
     * A finger put down at the first point, moved through the others and lifted at the last.
     */
    public static void drag(View view, float[]... points) {
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            send(view, MotionEvent.obtain(time, time + i, action, points[i][0], points[i][1], 0));
        }
        float[] last = points[points.length - 1];
        send(view, MotionEvent.obtain(time, time + points.length, MotionEvent.ACTION_UP, last[0], last[1], 0));
    }

    /**
     * As {@link #drag}, at the view's points as they lie on the screen, but sent through the
     * activity's window in window coordinates, so whatever is on top there takes the touch.
     */
    public static void dragInWindow(View view, float[]... points) {
        idle();
        int[] origin = new int[2];
        view.getLocationInWindow(origin);
        float[][] inWindow = new float[points.length][];
        for (int i = 0; i < points.length; i++) {
            inWindow[i] = new float[]{origin[0] + points[i][0], origin[1] + points[i][1]};
        }
        drag(view.getRootView(), inWindow);
        idle();
    }

    /** A finger tap on the middle of the view, through the activity's window. */
    public static void tapInWindow(View view) {
        idle();
        dragInWindow(view, new float[]{view.getWidth() / 2f, view.getHeight() / 2f});
    }

    /** A touch event with a finger at each (x, y) pair. */
    public static MotionEvent fingers(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static void send(View view, MotionEvent event) {
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * GPUImageView only inflates on a host that reports OpenGL ES 2.
     */
    public static void reportGles2() {
        ActivityManager activityManager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = 0x20000;
        shadowOf(activityManager).setDeviceConfigurationInfo(info);
    }

    /**
     * Opens the editor on the photo, written as the erase screen writes its PNG, and waits until
     * the photo has loaded.
     */
    public static EditActivity startEditor(Bitmap photo) throws IOException {
        reportGles2();
        runAsyncTasksInline();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class)
                .setData(Uri.fromFile(writePng(cutOutFile(), photo)));
        EditActivity activity = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        idle();
        return activity;
    }
}
