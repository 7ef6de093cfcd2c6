/*
 * Starts the app under Robolectric and checks the launch path in one test. The application object
 * must be MyApplication and must be the one stored in MyApplication.context. The package's launch
 * intent must name SelectImage. Once that screen is running, its gallery and camera entries must
 * be shown and its ad placeholder must hold a child view.
 */
package com.alberio.editor.independenceday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.alberio.editor.independenceday.activities.SelectImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherActivityStartsThroughMyApplicationOnThePickScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplication);
        assertSame(app, MyApplication.context);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SelectImage.class.getName(), launch.getComponent().getClassName());
        // setup() drives the activity through create, start, postCreate, resume and visible, so
        // isShown can be true for its views.
        Activity activity = Robolectric.buildActivity(SelectImage.class, launch).setup().get();
        assertTrue(activity.findViewById(R.id.llGallery).isShown());
        assertTrue(activity.findViewById(R.id.llCamera).isShown());
        // getChildAt(0) is null when nothing was added to the placeholder.
        assertNotNull(((android.widget.FrameLayout) activity.findViewById(R.id.fl_adplaceholder)).getChildAt(0));
    }
}
