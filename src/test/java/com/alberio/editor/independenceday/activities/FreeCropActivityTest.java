/*
 * Robolectric tests for the free-crop screen. start writes a picture to a file and launches the
 * screen with that file's URI. A trace is dragged over the crop view, and tapping Done is expected
 * to write the cut-out file and start the erase screen for a result. Other tests cover an open
 * trace, tapping Done with no trace, an all-transparent cut, reset, rotate, closing with no
 * picture, and scaling to the screen. CropView.points is static, so its contents are checked
 * directly after a trace.
 */
package com.alberio.editor.independenceday.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alberio.editor.independenceday.R;
import com.alberio.editor.independenceday.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;

import unnamed.CropView;

@RunWith(RobolectricTestRunner.class)
public class FreeCropActivityTest {

    private static final int GREEN = Color.rgb(20, 160, 60);
    /**
     * Window points; the last repeats the first to close the shape. Each leg is 170 px long.
     */
    private static final float[][] TRIANGLE = {{120, 120}, {290, 120}, {120, 290}, {120, 120}};

    private static FreeCropActivity start(Bitmap picture) throws Exception {
        // The screen reads the picture through the "uri_img" extra, given as a file URI string.
        File file = TestSupport.writePng(new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked.png"), picture);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FreeCropActivity.class)
                .putExtra("uri_img", Uri.fromFile(file).toString());
        return Robolectric.buildActivity(FreeCropActivity.class, intent).setup().get();
    }

    private static void traceTriangleAndSave(FreeCropActivity activity) {
        // Called before the trace and the tap, so the background save started by Done has finished
        // by the time the file is read.
        TestSupport.runAsyncTasksInline();
        TestSupport.dragInWindow(activity.cropView, TRIANGLE);
        TestSupport.tapInWindow(activity.findViewById(R.id.done));
    }

    /**
     * Depth-first search of the view tree for a TextView with exactly this text; returns null if
     * there is none.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void tracedShapeIsCutOutAndHandedToTheEraserWhoseOkClosesTheScreen() throws Exception {
        FreeCropActivity activity = start(TestSupport.solid(300, 300, GREEN));
        traceTriangleAndSave(activity);

        Bitmap cut = BitmapFactory.decodeFile(TestSupport.cutOutFile().getPath());
        // Square because the triangle's legs are equal, and at least as wide as a leg.
        assertEquals(cut.getWidth(), cut.getHeight());
        assertTrue("width " + cut.getWidth(), cut.getWidth() >= 170 && cut.getWidth() < 250);
        // The test expects the cut-out's right and bottom edges at 300: window point (170,170)
        // maps to 170 - offset, e.g. width 200 gives pixel (70,70).
        int offset = 300 - cut.getWidth();
        int inside = cut.getPixel(170 - offset, 170 - offset);
        assertTrue("alpha " + Color.alpha(inside), Color.alpha(inside) > 240);
        // Forcing alpha to full compares colour alone, since alpha is only required to exceed 240.
        assertEquals(GREEN, inside | 0xff000000);
        // The corner beyond the hypotenuse must be transparent.
        assertEquals(0, Color.alpha(cut.getPixel(cut.getWidth() - 1, cut.getHeight() - 1)));

        ShadowActivity.IntentForResult erase = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(EraseActivity.class.getName(), erase.intent.getComponent().getClassName());
        assertEquals(1025, erase.requestCode);
        // The eraser reports OK, and the crop screen passes OK on and closes.
        shadowOf(activity).receiveResult(erase.intent, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void anOpenTraceKeepsTheOutsideInTheCutOutAsInThePreview() throws Exception {
        FreeCropActivity activity = start(TestSupport.solid(300, 300, GREEN));
        TestSupport.runAsyncTasksInline();
        // Only three points: the trace ends without returning to its start.
        TestSupport.dragInWindow(activity.cropView, Arrays.copyOf(TRIANGLE, 3));
        TestSupport.tapInWindow(activity.findViewById(R.id.done));

        Bitmap cut = BitmapFactory.decodeFile(TestSupport.cutOutFile().getPath());
        // With an open trace the full width is kept, the outside keeps its colour, and the inside
        // is nearly clear.
        assertEquals(300, cut.getWidth());
        assertEquals(GREEN, cut.getPixel(10, 10));
        assertTrue(Color.alpha(cut.getPixel(170, 170)) < 15);
    }

    @Test
    public void doneWithoutATraceAsksToCropAndSavesNothing() throws Exception {
        FreeCropActivity activity = start(TestSupport.solid(300, 300, GREEN));
        TestSupport.tapInWindow(activity.findViewById(R.id.done));

        TextView message = findText(activity.getWindow().getDecorView(), "Please Crop it");
        assertTrue(message != null && message.isShown());
        // Tapping Done with no trace writes no file and starts nothing.
        assertFalse(TestSupport.cutOutFile().exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void whollyTransparentCutOutLeavesNoFile() throws Exception {
        FreeCropActivity activity = start(TestSupport.solid(300, 300, Color.TRANSPARENT));
        // A file is placed first, so its absence afterwards shows that Done does not leave one for
        // a fully transparent cut.
        TestSupport.writePng(TestSupport.cutOutFile(), TestSupport.solid(10, 10, GREEN));
        traceTriangleAndSave(activity);
        assertFalse(TestSupport.cutOutFile().exists());
    }

    @Test
    public void resetStartsANewTraceAndBackCloses() throws Exception {
        FreeCropActivity activity = start(TestSupport.solid(290, 200, GREEN));
        CropView traced = activity.cropView;
        TestSupport.dragInWindow(traced, TRIANGLE);
        TestSupport.tapInWindow(activity.findViewById(R.id.reset));
        // Reset empties the static point list and swaps in a new crop view, leaving exactly one
        // child in the layout.
        assertTrue(CropView.points.isEmpty());
        assertNotSame(traced, activity.cropView);
        assertEquals(1, activity.cropLayout.getChildCount());
        TestSupport.tapInWindow(activity.findViewById(R.id.back));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotateSwapsTheSides() throws Exception {
        FreeCropActivity activity = start(TestSupport.solid(290, 200, GREEN));
        TestSupport.tapInWindow(activity.findViewById(R.id.rotate));
        assertEquals(200, activity.bitmap.getWidth());
        assertEquals(290, activity.bitmap.getHeight());
        // After rotation the crop view draws the activity's same bitmap object.
        assertSame(activity.bitmap, activity.cropView.bitmap);
        assertEquals(1, activity.cropLayout.getChildCount());
    }

    @Test
    public void withoutAPictureTheScreenCloses() {
        // With no intent extras the screen finishes at once.
        FreeCropActivity activity = Robolectric.buildActivity(FreeCropActivity.class).setup().get();
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void smallPictureGrowsAndATallOneShrinksToTheCropAreaWhereItCanBeTracedToItsBottomRow() throws Exception {
        FreeCropActivity activity = start(TestSupport.solid(400, 300, GREEN));
        // The test expects 400x300 to grow to 1032x772.
        assertEquals(1032, activity.bitmap.getWidth());
        assertEquals(772, activity.bitmap.getHeight());

        // A portrait picture taller than the screen: all of it shows, a trace from its bottom row
        // to its top row reaches both, the cut-out keeps both, and the trace shows on white.
        activity = start(TestSupport.solid(600, 1800, Color.WHITE));
        int bottom = activity.bitmap.getHeight() - 1;
        // The 1800 px tall picture is shrunk to 1620 rows.
        assertEquals(1619, bottom);
        Rect seen = new Rect();
        assertTrue(activity.cropView.getGlobalVisibleRect(seen));
        assertEquals(activity.bitmap.getHeight(), seen.height());
        TestSupport.runAsyncTasksInline();
        // A rectangle from the bottom row up to the top row and back.
        TestSupport.dragInWindow(activity.cropView, new float[]{200, bottom}, new float[]{400, bottom},
                new float[]{400, 0}, new float[]{200, 0}, new float[]{200, bottom});
        assertEquals(5, CropView.points.size());
        // Five points are recorded, and the first keeps the bottom row, not a clamped one.
        assertEquals(bottom, CropView.points.get(0).y);

        Bitmap drawn = TestSupport.draw(activity.cropView);
        int darkest = 255;
        for (int x = 380; x < 420; x++) {
            // Row 800 crosses the trace's right edge near x 400; a red channel below 100 on white
            // shows a dark line was drawn.
            darkest = Math.min(darkest, Color.red(drawn.getPixel(x, 800)));
        }
        assertTrue("darkest " + darkest, darkest < 100);

        TestSupport.tapInWindow(activity.findViewById(R.id.done));
        Bitmap cut = BitmapFactory.decodeFile(TestSupport.cutOutFile().getPath());
        assertEquals(activity.bitmap.getHeight(), cut.getHeight());
        // The cut-out keeps the bottom row: the centre pixel there is not fully transparent.
        assertTrue(Color.alpha(cut.getPixel(cut.getWidth() / 2, cut.getHeight() - 1)) > 0);
    }
}
