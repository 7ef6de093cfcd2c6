/*
 * Robolectric tests of SelectImage, the screen that picks an image from the gallery or camera and
 * hands it to FreeCropActivity. Each test builds the activity, clicks a source button, answers the
 * pending request through the shadow activity, and checks which activity was started next and what
 * happened to the image files. Permission to write external storage is granted or withheld before
 * the activity is built.
 */
package com.alberio.editor.independenceday.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;

import com.alberio.editor.independenceday.R;
import com.alberio.editor.independenceday.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import unnamed.ImagePicker;

@RunWith(RobolectricTestRunner.class)
public class SelectImageTest {

    /**
     * The grant has to come before setup, since the activity's button handlers check the
     * permission when clicked.
     */
    private static SelectImage start(boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return Robolectric.buildActivity(SelectImage.class).setup().get();
    }

    /**
     * Delivers a result to the oldest pending start-for-result request, then returns the request
     * that the activity started in reply, or null if it started none.
     */
    private static ShadowActivity.IntentForResult answer(SelectImage activity, int resultCode, Intent data) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Checks that the request opens FreeCropActivity with request code 1032, and reads the image
     * path from its "uri_img" extra.
     */
    private static File cropFile(ShadowActivity.IntentForResult crop) {
        assertEquals(FreeCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(1032, crop.requestCode);
        return new File(Uri.parse(crop.intent.getStringExtra("uri_img")).getPath());
    }

    @Test
    public void galleryPickOpensCropOnACopyAndCropOkClosesTheScreen() throws Exception {
        SelectImage activity = start(true);
        File picked = TestSupport.writePng(new File(activity.getCacheDir(), "picked.png"), TestSupport.solid(40, 30, Color.RED));

        activity.findViewById(R.id.llGallery).performClick();
        ShadowActivity.IntentForResult crop = answer(activity, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // The crop screen gets a file with the same bytes as the picked image.
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(cropFile(crop).toPath()));

        // A successful crop result makes SelectImage finish with RESULT_OK.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void cancelledCaptureDeletesTheCameraFileAndCaptureOpensCropOnIt() throws Exception {
        SelectImage activity = start(true);

        activity.findViewById(R.id.llCamera).performClick();
        // The camera file already exists right after the click, before any capture result arrives.
        File cancelled = ImagePicker.getCameraFile(activity);
        assertTrue(cancelled.exists());
        // A cancelled capture starts no crop and deletes the waiting camera file.
        assertNull(answer(activity, Activity.RESULT_CANCELED, null));
        assertFalse(cancelled.exists());

        activity.findViewById(R.id.llCamera).performClick();
        // Writing the PNG stands in for the camera filling the file, so the OK result can carry
        // null data.
        File camera = TestSupport.writePng(ImagePicker.getCameraFile(activity), TestSupport.solid(40, 30, Color.BLUE));
        ShadowActivity.IntentForResult crop = answer(activity, Activity.RESULT_OK, null);
        assertEquals(camera.getAbsolutePath(), cropFile(crop).getAbsolutePath());
    }

    @Test
    public void deniedPermissionOpensNothing() {
        SelectImage activity = start(false);
        for (int id : new int[]{R.id.llGallery, R.id.llCamera}) {
            activity.findViewById(id).performClick();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
            // The denial is built with the platform's permission-result extras and answers the
            // pending permission request like any other result.
            Intent denial = new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED});
            // After a denial, neither button starts a further activity.
            assertNull(answer(activity, Activity.RESULT_OK, denial));
        }
    }
}
