/*
 * Robolectric tests for the background-erase screen, each run against a PNG written to the cut-out
 * file by start. Touches are given in bitmap pixels and turned into view points by at. Results are
 * read back from the view's final bitmap. assertErased checks strokes against round-capped
 * capsules with a one-pixel tolerance, and assertArea checks solid rectangles. Save and undo work
 * is driven by idling or polling the main looper, so the checks run only once that work has
 * finished.
 */
package com.alberio.editor.independenceday.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;

import com.alberio.editor.independenceday.R;
import com.alberio.editor.independenceday.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import unnamed.EraseView;

/**
 * The background-erase screen, started as the crop screen starts it on the cut-out PNG. Pictures
 * are scaled to fit the view and drawn centred; touches are computed from that by {@link #at}.
 */
@RunWith(RobolectricTestRunner.class)
public class EraseActivityTest {

    /**
     * Opaque, with only the red channel set; manual-stroke tests compare untouched pixels against
     * it exactly.
     */
    private static final int RED = 0xFFC80000;
    /** Differs from RED by 40 in blue only: beyond the starting threshold 30. */
    private static final int BLUISH_RED = 0xFFC80028;

    private EraseActivity activity;

    @Test
    public void manualStrokeClearsOnlyThePixelsUnderTheBrushOfTheChosenRadius() throws Exception {
        start(TestSupport.solid(100, 100, RED), false);
        click(R.id.llManual);
        TestSupport.drag(activity.editView, at(60, 60, 200), at(200, 60, 200));
        // With the starting brush, a stroke from bitmap (60,60) to (200,60) is expected to clear a
        // capsule of radius 28 around that segment and nothing else.
        assertErased(RED, new float[] {60, 60, 200, 60, 28});

        // The test expects progress 2 to give a 12 px brush; the first stroke is listed again so
        // that it must be left exactly as it was.
        activity.radiusSeekBar.setProgress(2);
        TestSupport.drag(activity.editView, at(100, 200, 200));
        assertErased(RED, new float[] {60, 60, 200, 60, 28}, new float[] {100, 200, 100, 200, 12});
    }

    @Test
    public void offsetMovesTheErasedPointAboveTheFingerUntilTheSeekBarSetsItToZero() throws Exception {
        // A tall picture: scaled to fit, it is narrower than the view and centred across it.
        start(TestSupport.solid(100, 200, RED), false);
        // At least 50 px of margin on each side means the centring in at really shifts x, and
        // points 50 and 130 both fall on the bitmap.
        assertTrue(activity.editView.getFinalBitmap().getWidth() < activity.editView.getWidth() - 100);
        click(R.id.llManual);
        // The finger is over bitmap row 260; with the starting offset 200 row 60 is erased.
        TestSupport.drag(activity.editView, at(50, 260, 0));
        assertErased(RED, new float[] {50, 60, 50, 60, 28});

        // The test takes progress 300 as offset zero: the same finger row 260 now clears row 260
        // itself.
        activity.offsetSeekBar.setProgress(300);
        TestSupport.drag(activity.editView, at(130, 260, 0));
        assertErased(RED, new float[] {50, 60, 50, 60, 28}, new float[] {130, 260, 130, 260, 28});
    }

    @Test
    public void autoClearsTheConnectedRegionOfTheTouchedColourWithinTheThreshold() throws Exception {
        // Left half RED, right half BLUISH_RED, split into top and bottom by a white band.
        Bitmap picture = TestSupport.solid(100, 100, RED);
        Canvas canvas = new Canvas(picture);
        Paint paint = new Paint();
        paint.setColor(BLUISH_RED);
        canvas.drawRect(50, 0, 100, 100, paint);
        paint.setColor(Color.WHITE);
        canvas.drawRect(0, 45, 100, 55, paint);
        start(picture, false);
        // Scale of the fitted picture relative to the 100 px source; region edges are mapped
        // through it and rounded, e.g. s = 10 gives mid 500 and bandTop 450.
        float s = activity.editView.getFinalBitmap().getWidth() / 100f;
        int mid = Math.round(50 * s), bandTop = Math.round(45 * s), bandBottom = Math.round(55 * s), end = Math.round(100 * s);

        click(R.id.llAuto);
        // A touch in the top-left RED quadrant; auto mode also works offset px above the finger,
        // hence 200.
        TestSupport.drag(activity.editView, at(25 * s, 20 * s, 200));
        Bitmap result = activity.editView.getFinalBitmap();
        // Checks keep 3 px away from every region edge, so rounded or smoothed edges are not
        // tested. Only the touched RED quadrant clears; BLUISH_RED is 40 away and beyond threshold
        // 30, and the white band cuts the RED below off from the fill.
        assertArea(result, 0, 0, mid - 3, bandTop - 3, 0);
        assertArea(result, mid + 3, 0, end, bandTop - 3, BLUISH_RED);
        assertArea(result, 0, bandTop + 3, end, bandBottom - 3, Color.WHITE);
        assertArea(result, 0, bandBottom + 3, mid - 3, end, RED);

        // Progress 30 is threshold 40, exactly how far BLUISH_RED is from RED.
        activity.thresholdSeekBar.setProgress(30);
        TestSupport.drag(activity.editView, at(25 * s, 80 * s, 200));
        result = activity.editView.getFinalBitmap();
        // Both lower quadrants clear in one touch, because BLUISH_RED now lies within the
        // threshold; the top-right stays, since the band separates it from the touched region.
        assertArea(result, 0, bandBottom + 3, end, end, 0);
        assertArea(result, mid + 3, 0, end, bandTop - 3, BLUISH_RED);
        assertArea(result, 0, bandTop + 3, end, bandBottom - 3, Color.WHITE);
    }

    @Test
    public void restoreBringsBackErasedPixelsWhereItIsApplied() throws Exception {
        start(TestSupport.solid(100, 100, RED), false);
        click(R.id.llManual);
        TestSupport.drag(activity.editView, at(80, 60, 200));
        // Two separate dots, so restore can be shown to act on one without touching the other.
        TestSupport.drag(activity.editView, at(240, 60, 200));
        assertErased(RED, new float[] {80, 60, 80, 60, 28}, new float[] {240, 60, 240, 60, 28});

        click(R.id.llRestore);
        // Restore at the first dot returns it to RED, and the second dot stays cleared.
        TestSupport.drag(activity.editView, at(80, 60, 200));
        assertErased(RED, new float[] {240, 60, 240, 60, 28});
    }

    @Test
    public void undoBringsBackAStrokeAndRedoErasesItAgain() throws Exception {
        start(TestSupport.solid(100, 100, RED), false);
        Bitmap before = activity.editView.getFinalBitmap();
        click(R.id.llManual);
        TestSupport.drag(activity.editView, at(60, 100, 200), at(260, 100, 200));
        Bitmap erased = activity.editView.getFinalBitmap();
        // The middle of the stroke, at x 160, must be cleared before undo is tried.
        assertEquals(0, erased.getPixel(160, 100));

        click(R.id.ivUndo);
        // Polls instead of asserting at once, so undo and redo may finish after posted work rather
        // than inside the click.
        waitFor(() -> activity.editView.getFinalBitmap().sameAs(before));
        click(R.id.ivRedo);
        waitFor(() -> activity.editView.getFinalBitmap().sameAs(erased));
    }

    @Test
    public void saveWritesTheTrimmedPictureAndOpensTheEditorOnIt() throws Exception {
        Bitmap expected = eraseInBlockAndSave(false);
        File file = TestSupport.cutOutFile();
        // The file holds only the 200x160 block: the transparent margin around it is trimmed away.
        assertTrue(BitmapFactory.decodeFile(file.getPath()).sameAs(expected));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(EditActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(Uri.fromFile(file), started.intent.getData());
        // The editor is started for a result with request code 1025.
        assertEquals(1025, started.requestCode);
    }

    @Test
    public void saveFromTheEditorAnswersOkWithTheTrimmedPictureAndStartsNothing() throws Exception {
        Bitmap expected = eraseInBlockAndSave(true);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // From the editor, the trimmed picture is left in the static originalBitmap instead of
        // being passed through a file and a new screen.
        assertTrue(EraseActivity.originalBitmap.sameAs(expected));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void zoomDragsAndPinchesTheContainerWithoutErasingAndBackCloses() throws Exception {
        start(TestSupport.solid(100, 100, RED), false);
        click(R.id.llZoom);
        Bitmap before = activity.editView.getFinalBitmap();
        // In zoom mode the finger's move of (30, 50) becomes the container's translation, and the
        // picture itself stays unchanged.
        TestSupport.drag(activity.mainRelLayout, new float[] {100, 100}, new float[] {130, 150});
        assertEquals(30f, activity.mainRelLayout.getTranslationX(), 0.01f);
        assertEquals(50f, activity.mainRelLayout.getTranslationY(), 0.01f);
        assertTrue(activity.editView.getFinalBitmap().sameAs(before));

        activity.mainRelLayout.dispatchTouchEvent(TestSupport.fingers(MotionEvent.ACTION_DOWN, 100, 100));
        // The second finger goes down at pointer index 1, encoded into the action's pointer-index
        // bits, 100 px from the first.
        activity.mainRelLayout.dispatchTouchEvent(TestSupport.fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
        activity.mainRelLayout.dispatchTouchEvent(TestSupport.fingers(MotionEvent.ACTION_MOVE, 100, 100, 300, 100));
        // Spreading the fingers from 100 px to 200 px apart doubles the scale.
        assertEquals(2f, activity.mainRelLayout.getScaleX(), 0.01f);

        click(R.id.ivBack);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutACutOutTheScreenSaysNoImageFoundAndCloses() {
        // With no cut-out file, startup must show the toast and finish.
        TestSupport.cutOutFile().delete();
        activity = Robolectric.buildActivity(EraseActivity.class, new Intent(RuntimeEnvironment.getApplication(), EraseActivity.class)).setup().get();
        TestSupport.idle();
        assertEquals("No Image Found", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    /**
     * An opaque 200x160 block at (20, 20) in a transparent picture as wide as the view, so it is
     * not scaled; a dot is erased inside the block and Save is clicked and run. Returns the
     * expected trimmed picture: the block with the dot cleared.
     */
    private Bitmap eraseInBlockAndSave(boolean fromEdit) throws Exception {
        int width = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
        Bitmap picture = Bitmap.createBitmap(width, 200, Bitmap.Config.ARGB_8888);
        new Canvas(picture).drawBitmap(TestSupport.solid(200, 160, RED), 20, 20, null);
        start(picture, fromEdit);
        assertEquals(width, activity.editView.getFinalBitmap().getWidth());
        click(R.id.llManual);
        // Bitmap (120,100) is block point (100,80), well inside the block, so the dot does not
        // reach the trimmed edges.
        TestSupport.drag(activity.editView, at(120, 100, 200));
        Bitmap expected = Bitmap.createBitmap(activity.editView.getFinalBitmap(), 20, 20, 200, 160);
        assertEquals(0, expected.getPixel(100, 80));
        // Opaque corners at (0,0) and (199,159) pin the trimmed bounds to exactly the block.
        assertEquals(RED, expected.getPixel(0, 0));
        assertEquals(RED, expected.getPixel(199, 159));

        click(R.id.ivSave);
        // Runs the main looper over 7 s of simulated time, so delayed work posted by Save within
        // that span runs before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        return expected;
    }

    private void start(Bitmap picture, boolean fromEdit) throws Exception {
        TestSupport.writePng(TestSupport.cutOutFile(), picture);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EraseActivity.class);
        if (fromEdit) {
            // The extra makes the screen answer its caller instead of opening the editor.
            intent.putExtra("fromEdit", true);
        }
        activity = Robolectric.buildActivity(EraseActivity.class, intent).setup().get();
        TestSupport.idle();
        assertNotNull(activity.editView);
        // The erase view must exist and belong to this activity before any test touches it.
        assertSame(activity, activity.editView.getContext());
    }

    private void click(int id) {
        TestSupport.tapInWindow(activity.findViewById(id));
    }

    /**
     * The view point at which a finger works on bitmap point (x, y) with the given offset: the
     * scaled picture is centred in the view, and the point worked on is offset px above the finger.
     */
    private float[] at(float x, float y, int offset) {
        EraseView view = activity.editView;
        Bitmap bitmap = view.getFinalBitmap();
        // Adds half the spare width and height, by integer division, plus the offset below; e.g.
        // view 1080 wide and bitmap 1000 wide put bitmap x 50 at view x 90.
        return new float[] {(view.getWidth() - bitmap.getWidth()) / 2 + x,
                (view.getHeight() - bitmap.getHeight()) / 2 + y + offset};
    }

    /**
     * Every pixel well inside one of the capsules {x0, y0, x1, y1, radius} is cleared, every pixel
     * well outside all of them still has the picture's colour, and the pixels on the rims are
     * either.
     */
    private void assertErased(int color, float[]... capsules) {
        Bitmap bitmap = activity.editView.getFinalBitmap();
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // Signed distance to the nearest capsule edge: negative inside a capsule, positive
                // outside.
                double inside = Double.MAX_VALUE;
                for (float[] c : capsules) {
                    // Measured from pixel centres, hence +0.5.
                    inside = Math.min(inside, distance(x + 0.5f, y + 0.5f, c) - c[4]);
                }
                int pixel = bitmap.getPixel(x, y);
                // && binds before ||, so each side is one case; pixels within 1 px of a rim may be
                // either.
                if (inside < -1 && pixel != 0 || inside > 1 && pixel != color) {
                    throw new AssertionError("pixel " + x + "," + y + " is " + Integer.toHexString(pixel));
                }
            }
        }
    }

    private static double distance(float px, float py, float[] c) {
        // Nearest point on the segment: t is the projection clamped to 0..1, and a zero-length
        // segment (a dot) uses t 0. E.g. (60,60)-(200,60) with point (100.5,70.5) gives t about
        // 0.29 and distance 10.5.
        float dx = c[2] - c[0], dy = c[3] - c[1];
        float length = dx * dx + dy * dy;
        float t = length == 0 ? 0 : Math.max(0, Math.min(1, ((px - c[0]) * dx + (py - c[1]) * dy) / length));
        return Math.hypot(px - c[0] - t * dx, py - c[1] - t * dy);
    }

    private static void assertArea(Bitmap bitmap, int left, int top, int right, int bottom, int color) {
        // Right and bottom are exclusive.
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                if (bitmap.getPixel(x, y) != color) {
                    throw new AssertionError("pixel " + x + "," + y + " is " + Integer.toHexString(bitmap.getPixel(x, y)));
                }
            }
        }
    }

    /** Idles the main looper until the condition holds, for at most 5 s. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The 5 s limit is wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            TestSupport.idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep lets work on other threads move on between idles.
            Thread.sleep(20);
        }
    }
}
