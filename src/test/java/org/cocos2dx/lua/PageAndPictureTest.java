/*
 * Robolectric checks that openWebPage starts WebViewActivity with the URL it then loads. They also
 * check that savePicture waits for storage permission before copying a file into the gallery. The
 * picture flow is followed through the shadow ContentResolver, which records MediaStore inserts
 * and collects the written bytes in a ByteArrayOutputStream. The toasts for success, a missing
 * file and denial are checked as well.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

// The in-app web page, and saving a picture to the album
@RunWith(RobolectricTestRunner.class)
public class PageAndPictureTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void openWebPageShowsTheUrlInWebViewActivity() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        activity.openWebPage("https://example.org/help");

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        // The started intent is replayed into a new WebViewActivity, whose only content child is
        // the WebView.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://example.org/help", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void pictureIsSavedOnceStorageIsGrantedElseTheUserIsToldWhy() throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        File picture = folder.newFile("share.png");
        // These bytes are arbitrary but known; the check is that the gallery receives exactly
        // them.
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        Files.write(picture.toPath(), bytes);
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), gallery); // the first insert's id

        activity.savePicture(picture.getPath());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Without the permission, savePicture asks with request code 2904 and inserts nothing yet.
        assertEquals(2904, request.requestCode);
        assertEquals(0, resolver.getInsertStatements().size());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant result makes the pending save go ahead with the path given before the request.
        activity.onRequestPermissionsResult(2904, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        // The display name is digits followed by .png, for example 123.png.
        assertTrue(values.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches("\\d+\\.png"));
        assertArrayEquals(bytes, gallery.toByteArray());
        assertEquals("请在相册中查看保存的图片", ShadowToast.getTextOfLatestToast());

        activity.savePicture(new File(folder.getRoot(), "gone.png").getPath());
        // A missing file adds no insert and tells the user to check the photo storage setting.
        assertEquals(1, resolver.getInsertStatements().size());
        assertEquals("请查看照片设置是否被允许存储", ShadowToast.getTextOfLatestToast());

        // A denial shows a toast and opens this app's details page in system settings so the
        // permission can be granted there.
        activity.onRequestPermissionsResult(2904, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("请您允许app保存图片到相册", ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:org.cocos2dx.lua", settings.getDataString());
    }
}
