/*
 * Robolectric tests that launch AppActivity and check the services it gives the Lua game, from
 * device id and launch queries to dialogs and change reports. Lua calls are seen as log lines
 * under the bridge's TAG and matched by luaCalled against whole texts such as
 * NativeNetworkChanged(2). The phone-state permission request only shows up after the main looper
 * has run about 600 ms, so tests that read it advance the clock first.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lib.Cocos2dxRenderer;
import org.cocos2dx.utils.AppUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

// What the game asks of the started AppActivity
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @After
    public void resetExitFlag() {
        // ShowingExit is static and outlives each launched activity, so it is cleared after every
        // test.
        Cocos2dxRenderer.ShowingExit = false;
    }

    private static AppActivity launch() {
        // setup drives create, start, resume and visible, so each call yields a new, fully started
        // activity.
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    private static ClipboardManager clipboard() {
        return (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    private static boolean luaCalled(String call) {
        // Matches whole messages only, so the argument must be written exactly, as in
        // OnOrientationChanged(2).
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxLuaJavaBridge.TAG)) {
            if (item.msg.equals(call)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void deviceIdIsAskedForOnceThenMadeSavedAndReused() {
        AppActivity first = launch();
        // The permission request appears only after the main looper has run about 600 ms, so the
        // clock is advanced before reading it.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        ShadowActivity.PermissionsRequest request = shadowOf(first).getLastRequestedPermission();
        // 2905 is the request code AppActivity uses for READ_PHONE_STATE. The toast tells the
        // player why the device code is wanted.
        assertEquals(2905, request.requestCode);
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("设备码"));

        // Even when the permission is denied, an id is produced, and it is saved under the
        // DeviceID preference.
        first.onRequestPermissionsResult(2905, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        String id = first.getDeviceId2();
        assertFalse(id.isEmpty());
        assertEquals(id, AppUtils.getSharePreference(first, "DeviceID", ""));

        AppActivity second = launch();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // Because an id is already saved, the second launch requests no permission and returns the
        // same value.
        assertNull(shadowOf(second).getLastRequestedPermission());
        assertEquals(id, second.getDeviceId2());
    }

    @Test
    public void queriesAnswerWhatTheLaunchFound() throws Exception {
        // Only two of the queried packages are installed, so isQqInstalled and
        // isPaymentAppInstalled report false.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        for (String name : new String[]{"com.eg.android.AlipayGphone", "com.tencent.mm"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(pm).installPackage(info);
        }
        Bundle metaData = new Bundle();
        // RES_CHANNEL meta-data sets the resource channel, which LaunchTest shows defaulting to
        // 201 without it.
        metaData.putInt("RES_CHANNEL", 305);
        shadowOf(pm).getInternalMutablePackageInfo("org.cocos2dx.lua").applicationInfo.metaData = metaData;
        // Clipboard text and the VIEW intent's data are read at launch and returned later by
        // getClipText and getLaunchUri.
        clipboard().setPrimaryClip(ClipData.newPlainText("Label", "invite 42"));
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("game://room/7"));

        AppActivity activity = Robolectric.buildActivity(AppActivity.class, view).setup().get();

        assertTrue(activity.isAliPayInstalled());
        assertTrue(activity.isWechatInstalled());
        assertFalse(activity.isQqInstalled());
        assertFalse(activity.isPaymentAppInstalled());
        assertEquals(305, activity.getResChannel());
        assertEquals("1.0", activity.getAppVersion());
        assertEquals("game://room/7", activity.getLaunchUri());
        assertEquals("invite 42", activity.getClipText());

        clipboard().setPrimaryClip(ClipData.newPlainText("Label", "invite 43"));
        // Regaining window focus reads the clipboard again, so the newer text replaces the one
        // read at launch.
        activity.onWindowFocusChanged(true);
        assertEquals("invite 43", activity.getClipText());
    }

    @Test
    public void openUrlStartsABrowsableViewUnlessTheAppIsMissing() {
        AppActivity activity = launch();

        // An ordinary web address opens as a browsable VIEW intent.
        activity.openUrl("https://example.org/pay?id=1");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/pay?id=1", intent.getDataString());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));

        // With no app installed for these schemes, openUrl starts nothing and throws nothing.
        activity.openUrl("alipays://platformapi/startapp?appId=1");
        activity.openUrl("weixin://dl/business");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void copyToClipboardPutsTheTrimmedText() {
        // Leading and trailing whitespace, including the newline, is removed before copying.
        launch().copyToClipboard("  code 123 \n");
        assertEquals("code 123", clipboard().getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void exitDialogShowsOnceNoOrBackClosesItYesGoesHomeAndEnds() {
        AppActivity activity = launch();

        // A second call while the dialog is up shows no new dialog.
        activity.showExitDialog();
        activity.showExitDialog();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button only dismisses the dialog, and a later call shows a fresh one.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());

        activity.showExitDialog();
        AlertDialog cancelled = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(cancelled != dialog && cancelled.isShowing());
        cancelled.cancel(); // the back key
        ShadowLooper.idleMainLooper();

        activity.showExitDialog();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != cancelled && again.isShowing());
        // The positive button sends the user to the home screen and kills this process.
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void orientationIsRequestedAndATurnReachesLuaWithoutRestart() {
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity activity = controller.get();

        // 1 requests portrait and 2 requests sensor landscape, which lets the device pick either
        // landscape side.
        activity.setOrientation(1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        activity.setOrientation(2);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Getting the same instance back shows the activity handles the change itself instead of
        // being recreated. ORIENTATION_LANDSCAPE is 2, so Lua must get OnOrientationChanged(2).
        controller.configurationChange(turned);
        assertSame(activity, controller.get());
        assertTrue(luaCalled("OnOrientationChanged(" + Configuration.ORIENTATION_LANDSCAPE + ")"));
    }

    @Test
    public void networkChangesReachLuaUntilTheActivityIsDestroyed() {
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity activity = controller.get();
        activity.registerNetworkReceiver();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        // -1 stands for no active network. Index i expects the Lua value 2 - i, so Wi-Fi gives 2,
        // mobile 1 and none 0, matching NetworkUtils.getNetworkType.
        int[] types = {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE, -1};
        for (int i = 0; i < types.length; i++) {
            shadowOf(cm).setActiveNetworkInfo(types[i] < 0 ? null : ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, types[i], 0, true, NetworkInfo.State.CONNECTED));
            activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            ShadowLooper.idleMainLooper();
            assertTrue(luaCalled("NativeNetworkChanged(" + (2 - i) + ")"));
        }

        // After destroy the log is cleared, and a further broadcast must produce no Lua call at
        // all.
        controller.pause().stop().destroy();
        ShadowLog.clear();
        activity.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowLog.getLogsForTag(Cocos2dxLuaJavaBridge.TAG).isEmpty());
    }
}
