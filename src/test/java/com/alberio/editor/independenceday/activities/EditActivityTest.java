/*
 * Drives the photo editor under Robolectric to check how it loads the photo, how its adjustment
 * sliders build a GPUImage filter group, how one- and two-finger gestures move the photo, how it
 * closes, and how its frame and effect lists behave. GPUImage's off-screen render is shadowed by a
 * copy of its input, so pixels survive the render unchanged. Each test starts the editor on a
 * solid-colour photo written as the cut-out file, then acts through clicks, seek bar stops, window
 * taps or menu calls. Helpers read state back: the bitmap in an ImageView, the first filter of a
 * type in the view's group, and a private float field by reflection.
 */
package com.alberio.editor.independenceday.activities;

import static com.alberio.editor.independenceday.TestSupport.draw;
import static com.alberio.editor.independenceday.TestSupport.idle;
import static com.alberio.editor.independenceday.TestSupport.startEditor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.alberio.editor.independenceday.R;
import com.alberio.editor.independenceday.ShadowGPUImage;
import com.alberio.editor.independenceday.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHighlightShadowFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageWhiteBalanceFilter;
import unnamed.AssetAdapter;
import unnamed.BitmapUtils;

/** Issue 6: the editor loads the photo, adjusts it, applies effects and frames. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGPUImage.class, instrumentedPackages = "jp.co.cyberagent.android.gpuimage")
public class EditActivityTest {

    @Test
    public void photoLoadsFullAndNarrowedToTheScreenForThePreview() throws Exception {
        EditActivity a = startEditor(TestSupport.solid(640, 480, Color.BLUE));
        assertEquals(640, a.originalBitmap.getWidth());
        assertEquals(480, a.originalBitmap.getHeight());
        // 640x480 becomes 320x240: both sides are halved, so the preview keeps the 4:3 ratio and
        // (160, 120) is its centre.
        assertEquals(320, a.previewBitmap.getWidth());
        assertEquals(240, a.previewBitmap.getHeight());
        assertEquals(Color.BLUE, a.previewBitmap.getPixel(160, 120));
        // assertSame shows the photo view holds the preview bitmap itself, not the full photo or a
        // copy.
        assertSame(a.previewBitmap, shown(a, R.id.ivPhoto1));
    }

    /**
     * Eight bytes that form no image are written as the cut-out, so decoding fails and the editor
     * must toast and finish.
     */
    @Test
    public void photoThatCannotBeDecodedIsRefused() throws Exception {
        // The same setup as startEditor, done by hand because startEditor would write a valid PNG.
        TestSupport.reportGles2();
        TestSupport.runAsyncTasksInline();
        try (FileOutputStream out = new FileOutputStream(TestSupport.cutOutFile())) {
            out.write(new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        }
        Intent intent = new Intent().setData(Uri.fromFile(TestSupport.cutOutFile()));
        EditActivity a = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        // Lets the load's result, delivered through the main looper, arrive before the toast is
        // read.
        idle();
        assertEquals("Couldn't handle this image, It has large size!", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    /**
     * The asserted pairs fit gamma = 1 − 0.1·(p − 6) for exposure (p 9 gives 0.7, p 0 gives 1.6)
     * and temperature = 3800 + 300·p (p 12 gives 7400).
     */
    @Test
    public void slidersBuildTheirFiltersAndDoneKeepsWhatCancelAndBackRestore() throws Exception {
        EditActivity a = startEditor(TestSupport.solid(320, 320, Color.GRAY));
        a.icAdjust.performClick();
        slide(a, R.id.ivChangeExposure, 9);
        assertEquals(0.7f, value(filter(a, GPUImageGammaFilter.class), "gamma"), 1e-4f);
        slide(a, R.id.ivChangeExposure, 6);
        // At exposure 6 with nothing else moved, the view holds a plain GPUImageFilter rather than
        // a group, so 6 is the neutral position.
        assertSame(GPUImageFilter.class, a.gpuView.getFilter().getClass());

        // With several sliders set the view holds a group; highlights and shadows share one
        // GPUImageHighlightShadowFilter.
        slide(a, R.id.ivChangeExposure, 9);
        slide(a, R.id.ivChangeContrast, 5);
        slide(a, R.id.ivChangeSharpen, 3);
        slide(a, R.id.ivChangeHighlight, 5);
        slide(a, R.id.ivChangeShadow, 5);
        slide(a, R.id.ivChangeTemperature, 0);
        slide(a, R.id.ivChangeVignette, 10);
        assertEquals(0.7f, value(filter(a, GPUImageGammaFilter.class), "gamma"), 1e-4f);
        assertEquals(1.5f, value(filter(a, GPUImageContrastFilter.class), "contrast"), 1e-4f);
        assertEquals(0.3f, value(filter(a, GPUImageSharpenFilter.class), "sharpness"), 1e-4f);
        assertEquals(0.6f, value(filter(a, GPUImageHighlightShadowFilter.class), "highlights"), 1e-4f);
        assertEquals(0.4f, value(filter(a, GPUImageHighlightShadowFilter.class), "shadows"), 1e-4f);
        assertEquals(3800f, value(filter(a, GPUImageWhiteBalanceFilter.class), "temperature"), 1e-2f);
        assertEquals(0.9f, value(filter(a, GPUImageVignetteFilter.class), "vignetteEnd"), 1e-4f);
        // Tapping the toolbar item's action view through the window, as a finger would, keeps the
        // adjustments.
        TestSupport.tapInWindow(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_save).getActionView());

        a.icAdjust.performClick();
        slide(a, R.id.ivChangeExposure, 0);
        assertEquals(1.6f, value(filter(a, GPUImageGammaFilter.class), "gamma"), 1e-4f);
        // Home acts as cancel here: the gamma returns to the kept 0.7, not the 1.6 just slid.
        a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(0.7f, value(filter(a, GPUImageGammaFilter.class), "gamma"), 1e-4f);

        a.icAdjust.performClick();
        slide(a, R.id.ivChangeContrast, 0);
        slide(a, R.id.ivChangeTemperature, 12);
        assertEquals(7400f, value(filter(a, GPUImageWhiteBalanceFilter.class), "temperature"), 1e-2f);
        // Back returns false while the panel is open, restores the kept contrast and temperature,
        // and does not finish the activity.
        assertFalse(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1.5f, value(filter(a, GPUImageContrastFilter.class), "contrast"), 1e-4f);
        assertEquals(3800f, value(filter(a, GPUImageWhiteBalanceFilter.class), "temperature"), 1e-2f);
        assertFalse(a.isFinishing());
    }

    /**
     * One finger dragged from (10, 10) to (40, 30) moves the photo by (30, 20). Two fingers 100 px
     * apart on a horizontal line, then 200 px apart on a vertical one, give scale 2 and a 90°
     * turn.
     */
    @Test
    public void photoMovesUnderOneFingerAndScalesAndTurnsUnderTwo() throws Exception {
        EditActivity a = startEditor(TestSupport.solid(200, 200, Color.BLUE));
        ImageView photo = a.findViewById(R.id.ivPhoto1);
        TestSupport.drag(photo, new float[]{10, 10}, new float[]{40, 30});
        assertEquals(30f, photo.getTranslationX(), 0.01f);
        assertEquals(20f, photo.getTranslationY(), 0.01f);

        photo.dispatchTouchEvent(TestSupport.fingers(MotionEvent.ACTION_DOWN, 100, 100));
        // ACTION_POINTER_DOWN with index 1 shifted into the action marks the second finger going
        // down.
        photo.dispatchTouchEvent(TestSupport.fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
        photo.dispatchTouchEvent(TestSupport.fingers(MotionEvent.ACTION_MOVE, 100, 100, 100, 300));
        assertEquals(2f, photo.getScaleX(), 0.01f);
        assertEquals(2f, photo.getScaleY(), 0.01f);
        assertEquals(90f, photo.getRotation(), 0.01f);
    }

    /**
     * Two editors, since the first is already finishing after home.
     */
    @Test
    public void cancelOrBackInTheMainViewClosesTheEditor() throws Exception {
        EditActivity a = startEditor(TestSupport.solid(200, 200, Color.BLUE));
        a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(a.isFinishing());
        EditActivity b = startEditor(TestSupport.solid(200, 200, Color.BLUE));
        b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(b.isFinishing());
    }

    @Test
    public void frameAndEffectTapsChangeTheFrameAndRenderThePhotoOrTheFrame() throws Exception {
        EditActivity a = startEditor(TestSupport.solid(640, 640, Color.RED));
        // The second frame decoded at 1440x1440 is what the frame view must hold after the tap;
        // the check before it shows the starting frame differs.
        Bitmap frame2 = BitmapUtils.decodeAsset(a, new int[]{1440, 1440}, "backgrounds/independence_bg_0002.jpg");
        assertFalse(shown(a, R.id.ivFrame).sameAs(frame2));
        a.icFrame.performClick();
        tap(a, "backgrounds/independence_bg_0002.jpg");
        assertTrue(shown(a, R.id.ivFrame).sameAs(frame2));

        a.icEffect.performClick();
        // Choosing an effect sets a lookup filter whose table is the 512x512 effect PNG, and
        // renders the full original, not the preview, through GPUImage, whose shadow records that
        // source.
        tap(a, "effects/thumb_effect_00002.jpg");
        GPUImageLookupFilter lookup = filter(a, GPUImageLookupFilter.class);
        Bitmap table = BitmapUtils.decodeAsset(a, new int[]{512, 512}, "effects/effect_00002.png");
        assertEquals(512, lookup.getBitmap().getWidth());
        assertEquals(512, lookup.getBitmap().getHeight());
        assertTrue(lookup.getBitmap().sameAs(table));
        assertSame(a.originalBitmap, ShadowGPUImage.lastSource);
        // The photo view shows the 640-wide rendered copy, equal to the original because the
        // shadow applies no filter.
        assertEquals(640, shown(a, R.id.ivPhoto1).getWidth());
        assertTrue(shown(a, R.id.ivPhoto1).sameAs(a.originalBitmap));

        Bitmap frameShown = shown(a, R.id.ivFrame);
        // After a tap on the second effect card, the next effect renders the frame bitmap instead
        // of the photo.
        TestSupport.tapInWindow(a.effectImage2);
        // The chosen card's picture stays in view: its mark is a strip at the card's foot.
        assertEquals(View.VISIBLE, a.overlay2.getVisibility());
        // The card's pixel at (10, 10) equals its container's at (13, 13), so the picture is drawn
        // 3 px inside the container and is still visible.
        assertEquals(draw(a.effectImage2).getPixel(10, 10), draw(a.findViewById(R.id.rlPhotoEffect2)).getPixel(13, 13));
        tap(a, "effects/thumb_effect_00002.jpg");
        assertSame(a.frameBitmap, ShadowGPUImage.lastSource);
        // The frame view holds a new bitmap, yet it still matches frame2 because the shadow's copy
        // keeps the pixels.
        assertNotSame(frameShown, shown(a, R.id.ivFrame));
        assertTrue(shown(a, R.id.ivFrame).sameAs(frame2));
    }

    /**
     * Clicks the tool button so the shared slider drives that property, then calls
     * onStopTrackingTouch directly, because setProgress alone does not fire it; idle lets posted
     * work finish.
     */
    private static void slide(EditActivity a, int button, int progress) {
        a.findViewById(button).performClick();
        SeekBar bar = a.findViewById(R.id.sbSlider);
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle();
    }

    /** Taps the list item for the asset as a finger does, once the list is laid out. */
    private static void tap(EditActivity a, String asset) {
        idle();
        RecyclerView list = a.findViewById(R.id.rvSelect);
        // A missing asset gives index -1, for which no view holder exists, so the tap fails with
        // an exception.
        int position = Arrays.asList(((AssetAdapter) list.getAdapter()).items).indexOf(asset);
        TestSupport.tapInWindow(list.findViewHolderForAdapterPosition(position).itemView);
    }

    private static Bitmap shown(EditActivity a, int id) {
        // Fails with ClassCastException if the drawable is not a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap();
    }

    @SuppressWarnings("unchecked")
    private static <T extends GPUImageFilter> T filter(EditActivity a, Class<T> type) {
        // Searches only the group's top level; if the view's filter is not a group the cast fails
        // instead.
        for (GPUImageFilter f : ((GPUImageFilterGroup) a.gpuView.getFilter()).getFilters()) {
            if (type.isInstance(f)) {
                return (T) f;
            }
        }
        // Fails the test with the missing filter's class name.
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static float value(Object filter, String name) throws Exception {
        // getDeclaredField sees only the filter's own class, so a field inherited from a
        // superclass is not found.
        Field field = filter.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.getFloat(filter);
    }
}
