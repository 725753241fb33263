/*
 * Robolectric checks of what a plain launch sets up: the engine's GL view as the content, the
 * screen kept on by a wake lock held until pause, default channel values, and the delayed
 * phone-state permission request. readChannelId is run against small zip files that apk builds and
 * that are set as the sourceDir.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

// The phone starts AppActivity
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void launchShowsEngineViewKeepsScreenOnAndReadsChannel() throws Exception {
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity activity = controller.get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(activity.getGLSurfaceView(), content.getChildAt(0));
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // With no channel entry and no meta-data, the channel id defaults to 1 and the resource
        // channel to 201.
        assertEquals(1, activity.getChannelId());
        assertEquals(201, activity.getResChannel());

        activity.getApplicationInfo().sourceDir = apk("META-INF/channel_27").getPath();
        // An entry named META-INF/channel_27 yields 27, and a package without such an entry falls
        // back to 1.
        assertEquals(27, activity.readChannelId(activity));
        activity.getApplicationInfo().sourceDir = apk("META-INF/MANIFEST.MF").getPath();
        assertEquals(1, activity.readChannelId(activity));

        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(2905, shadowOf(activity).getLastRequestedPermission().requestCode);

        controller.pause();
        // Pausing releases the wake lock taken at launch.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    private File apk(String entry) throws Exception {
        File file = folder.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // Each zip holds an empty classes.dex plus one empty named entry, so only the entry
            // name can affect readChannelId.
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.putNextEntry(new ZipEntry(entry));
        }
        return file;
    }
}
