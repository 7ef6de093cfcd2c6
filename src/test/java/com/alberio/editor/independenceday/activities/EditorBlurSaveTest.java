/*
 * Checks the editor's blur tool, the trip to the erase screen and back, and saving to JPEG with
 * and without the storage permission, with GPUImage's render replaced by a copying shadow. Test
 * photos are solid colours or one-pixel stripes whose neighbour contrast reveals blur: edge() near
 * 255 means sharp, near 0 blurred. Saving and ending the blur run through the toolbar item's
 * action view, which shows the save icon normally and the done icon in the blur tool. Each test
 * starts a fresh editor through TestSupport.
 */
package com.alberio.editor.independenceday.activities;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.app.Activity.RESULT_OK;
import static com.alberio.editor.independenceday.TestSupport.startEditor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.KeyEvent;
import android.graphics.Matrix;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.alberio.editor.independenceday.R;
import com.alberio.editor.independenceday.ShadowGPUImage;
import com.alberio.editor.independenceday.TestSupport;
import com.alberio.editor.independenceday.splashexit.activity.SaveActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;

import unnamed.AppState;

/** Issue 8: the editor's blur and erase tools replace the photo, and save writes it out. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGPUImage.class, instrumentedPackages = "jp.co.cyberagent.android.gpuimage")
public class EditorBlurSaveTest {

    @Test
    public void blurTouchKeepsThePhotoSharpWhereTheFingerTouchedDoneAppliesItAndBackDropsIt() throws Exception {
        EditActivity a = startEditor(stripes(100));
        ImageView photoView = a.findViewById(R.id.ivPhoto1);
        Bitmap photo = shown(a, R.id.ivPhoto1);
        TestSupport.tapInWindow(a.icBlur);
        assertSame(a.doneIcon, saveView(a).getCompoundDrawables()[0]);
        // The finger on the middle of the photo as the editor shows it, at rows 110-210.
        TestSupport.dragInWindow(photoView, new float[]{160, 160});
        Bitmap blurred = shown(a, R.id.ivBlur);
        // Next to the finger, stripes still differ by over 200; at x 20, far from it, they differ
        // by under 10.
        assertTrue(edge(blurred, 160, 50) > 200);
        assertTrue(edge(blurred, 20, 50) < 10);
        // Back leaves the blur tool, returns false and keeps the original bitmap in the photo view
        // without finishing.
        assertFalse(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertSame(photo, shown(a, R.id.ivPhoto1));
        assertFalse(a.isFinishing());

        TestSupport.tapInWindow(a.icBlur);
        // The finger point is in view coordinates; inverting the image matrix maps it to bitmap
        // pixels before sharpness is checked there.
        float[] finger = {40, 170};
        TestSupport.dragInWindow(photoView, finger);
        TestSupport.tapInWindow(saveView(a));
        Bitmap result = shown(a, R.id.ivPhoto1);
        // Done puts the editor's snapshot bitmap into the photo view.
        assertSame(a.snapshot, result);
        Matrix toBitmap = new Matrix();
        photoView.getImageMatrix().invert(toBitmap);
        toBitmap.mapPoints(finger);
        assertTrue(edge(result, (int) finger[0], (int) finger[1]) > 200);
        // Column 280 is still striped but far from the finger, so it must be blurred.
        assertTrue(edge(result, 280, (int) finger[1]) < 10);
        // The cut-out's blurred edge is as grey as the stripes, not darkened by transparent pixels.
        int edge = result.getPixel(302, (int) finger[1]);
        // Column 302 is in the transparent strip; partial alpha there shows the blur spread the
        // cut-out's edge outward.
        assertTrue(Color.alpha(edge) > 0 && Color.alpha(edge) < 255);
        assertEquals(127, Color.red(edge), 12);
    }

    @Test
    public void eraseOpensTheEraseScreenAndItsAnswerReplacesThePhoto() throws Exception {
        EditActivity a = startEditor(stripes(320));
        a.icErase.performClick();
        IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(EraseActivity.class.getName(), started.intent.getComponent().getClassName());
        // The intent carries fromEdit and request code 1023; the result has no data, and the
        // editor takes the bitmap from EraseActivity's static field.
        assertTrue(started.intent.getBooleanExtra("fromEdit", false));
        assertEquals(1023, started.requestCode);
        EraseActivity.originalBitmap = TestSupport.solid(200, 100, Color.GREEN);
        shadowOf(a).receiveResult(started.intent, RESULT_OK, null);
        assertSame(EraseActivity.originalBitmap, shown(a, R.id.ivPhoto1));
        // Cleared because the static field outlives this test.
        EraseActivity.originalBitmap = null;
    }

    @Test
    public void saveWritesTheJpegAndTheSaveScreenShowsItAndItsDoneClosesTheEditor() throws Exception {
        int red = Color.rgb(200, 30, 40);
        EditActivity a = startEditor(TestSupport.solid(320, 320, red));
        // With write permission granted, save writes straight away instead of asking.
        shadowOf(a.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        TextView save = saveView(a);
        assertTrue(save.isShown());
        assertEquals(a.getString(R.string.save), save.getText().toString());
        assertSame(a.saveIcon, save.getCompoundDrawables()[0]);
        TestSupport.tapInWindow(save);
        IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(SaveActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1025, started.requestCode);
        // The started intent's data names the written file, which must sit in the app's folder
        // under Pictures in external storage.
        File file = new File(started.intent.getData().getPath());
        assertEquals(folder(), file.getParentFile());
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap saved = BitmapFactory.decodeFile(file.getPath(), options);
        assertEquals("image/jpeg", options.outMimeType);
        // The saved image has the photo layout's pixel size.
        assertEquals(a.photoLayout.getWidth(), saved.getWidth());
        assertEquals(a.photoLayout.getHeight(), saved.getHeight());
        int pixel = saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2);
        // JPEG is lossy, so the centre pixel may differ from (200, 30, 40) by a summed channel
        // distance under 12.
        assertTrue(Math.abs(Color.red(pixel) - 200) + Math.abs(Color.green(pixel) - 30) + Math.abs(Color.blue(pixel) - 40) < 12);
        // Back in the editor, the effect cards show their pictures.
        TestSupport.tapInWindow(a.icEffect);
        assertTrue(a.effectImage1.isShown() && a.effectImage2.isShown());

        // Builds the save screen from the intent the editor sent, as the system would start it.
        SaveActivity s = Robolectric.buildActivity(SaveActivity.class, started.intent).setup().get();
        assertTrue(shown(s, R.id.ivSaved).sameAs(saved));
        s.findViewById(R.id.btnDone).performClick();
        assertEquals(RESULT_OK, shadowOf(s).getResultCode());
        assertTrue(s.isFinishing());
        // Passing the save screen's RESULT_OK back makes the editor set RESULT_OK itself and
        // finish.
        shadowOf(a).receiveResult(started.intent, RESULT_OK, null);
        assertEquals(RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void saveWithoutPermissionAsksForItAndWritesNothing() throws Exception {
        EditActivity a = startEditor(stripes(320));
        TestSupport.tapInWindow(saveView(a));
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        // Request code 102; with the permission missing no folder is created.
        assertEquals(102, asked.requestCode);
        assertFalse(folder().exists());
    }

    /**
     * One-pixel black and white stripes: full contrast between neighbours until blurred. As a
     * cut-out, the last 20 columns are transparent.
     */
    private static Bitmap stripes(int height) {
        Bitmap b = TestSupport.solid(320, height, Color.TRANSPARENT);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < height; y++) {
                b.setPixel(x, y, x % 2 == 0 ? Color.BLACK : Color.WHITE);
            }
        }
        return b;
    }

    private static int edge(Bitmap b, int x, int y) {
        // Red-channel gap between a pixel and its right neighbour: 255 for untouched stripes, near
        // 0 once blurred; x must be below the width minus one.
        return Math.abs(Color.red(b.getPixel(x, y)) - Color.red(b.getPixel(x + 1, y)));
    }

    private static File folder() {
        // The folder that save writes into, named by AppState.folderName.
        return new File(Environment.getExternalStorageDirectory(), "Pictures/" + AppState.folderName);
    }

    /** The toolbar's save/done item as it shows: its title beside its icon. */
    private static TextView saveView(EditActivity a) {
        return (TextView) ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_save).getActionView();
    }

    private static Bitmap shown(Activity a, int id) {
        return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap();
    }
}
