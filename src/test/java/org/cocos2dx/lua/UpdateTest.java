/*
 * Robolectric tests of AppActivity.promptUpdate against a loopback HttpServer serving 4096 seeded
 * random bytes. The game.apk handler logs each request's Range header and answers a ranged request
 * with 206 from its offset. After the first kilobyte of a ranged reply, it waits for one
 * nextKilobyte permit per further kilobyte, so a test can hold a download at a known size. Tests
 * then poll for the file, notifications, Lua log lines or the install intent.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.utils.UpdateDownloader;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

// The app update, downloaded from a server on loopback
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final byte[] apk = new byte[4096];
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<>());
    private final Semaphore nextKilobyte = new Semaphore(0);
    private volatile boolean dropAfterFirstKilobyte;
    private HttpServer server;
    private String url;
    private AppActivity activity;

    @Before
    public void serveApk() throws Exception {
        // A fixed seed makes the served bytes the same in every run.
        new Random(7).nextBytes(apk);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/game.apk", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // A request without Range is logged as "null", which marks the unranged length probe
            // in the expected lists.
            ranges.add(String.valueOf(range));
            // Keeps only the digits, so bytes=1000- becomes 1000.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // For from = 1000 the body is 3096 bytes, written from offsets 1000, 2024, 3048 and
            // 4072, the last chunk being 24 bytes.
            exchange.sendResponseHeaders(range == null ? 200 : 206, apk.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int at = from; at < apk.length; at += 1024) {
                    // The unranged probe is never held back. A ranged reply either ends after its
                    // first kilobyte or waits for a permit before each later one.
                    if (range != null && at > from) {
                        if (dropAfterFirstKilobyte) {
                            // Returning closes the body early through try-with-resources, so the
                            // client receives a short download.
                            return;
                        }
                        nextKilobyte.acquireUninterruptibly();
                    }
                    out.write(apk, at, Math.min(1024, apk.length - at));
                    out.flush();
                }
            }
        });
        server.createContext("/unsized.apk", exchange -> {
            ranges.add("unsized");
            // A length of 0 makes HttpServer use chunked encoding, so the client finds no
            // Content-Length.
            exchange.sendResponseHeaders(200, 0);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/game.apk";
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        network(ConnectivityManager.TYPE_WIFI);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileProvider keeps the roots it found first; each test has other folders
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void stop() {
        // Releasing many permits frees any handler still blocked mid-reply before the server
        // stops. downloading is cleared as well.
        activity.downloading = false;
        nextKilobyte.release(100);
        server.stop(0);
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private File apkFile() {
        // The update lands in app/download/ under the app's external files folder, which the
        // provider exposes as download/game.apk.
        return new File(activity.getExternalFilesDir("app/download/"), "game.apk");
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 25 ms for at most 400 tries, about 10 seconds, then asserts the condition.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    private Intent awaitInstall() throws Exception {
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://org.cocos2dx.lua.provider/download/game.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(apk, Files.readAllBytes(apkFile().toPath()));
        // The short pause lets a second install intent show up if one were started.
        Thread.sleep(100);
        assertNull("installed once", shadowOf(activity).getNextStartedActivity());
        return install;
    }

    @Test
    public void updateOnWifiShowsProgressThenInstalls() throws Exception {
        ShadowNotificationManager notifications = shadowOf(
                (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        activity.promptUpdate(url, false);

        // The first kilobyte is on disk, and the handler is now blocked.
        await(() -> apkFile().length() == 1024);
        Thread.sleep(1600); // past the interval between progress reports
        // One more kilobyte makes 2048 of 4096 bytes, which the next report shows as 50%.
        nextKilobyte.release();
        await(() -> {
            ShadowLooper.idleMainLooper();
            return notifications.getNotification(1) != null;
        });
        Notification progress = notifications.getNotification(1);
        assertEquals("正在下载：50%", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(50, progress.extras.getInt(Notification.EXTRA_PROGRESS));

        nextKilobyte.release(2);
        awaitInstall();
        // After install starts, the progress notification with id 1 is gone.
        assertNull(notifications.getNotification(1));
        // The run makes one unranged length probe, then a download from byte 0.
        assertEquals(Arrays.asList("null", "bytes=0-"), ranges);
    }

    @Test
    public void forcedUpdateReportsToLuaEndingWith100() throws Exception {
        // Three permits released up front let all four kilobytes flow without pausing.
        nextKilobyte.release(3);
        activity.promptUpdate(url, true);

        awaitInstall();
        List<ShadowLog.LogItem> calls = ShadowLog.getLogsForTag(Cocos2dxLuaJavaBridge.TAG);
        String last = null;
        for (ShadowLog.LogItem call : calls) {
            last = call.msg.startsWith("NativeForceUpdateProgress") ? call.msg : last;
        }
        assertEquals("NativeForceUpdateProgress(100)", last);
    }

    @Test
    public void partFileIsResumedAndMobileNetworkAsksFirst() throws Exception {
        // 1000 bytes already on disk make the download resume with bytes=1000-.
        Files.write(apkFile().toPath(), Arrays.copyOf(apk, 1000));
        // From offset 1000 the reply has four chunks, so three permits suffice.
        nextKilobyte.release(3);
        network(ConnectivityManager.TYPE_MOBILE);

        activity.promptUpdate(url, false);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Declining the mobile-data prompt sends no request at all.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        Thread.sleep(100);
        assertFalse(ask.isShowing());
        assertTrue(ranges.isEmpty());

        activity.promptUpdate(url, false);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        awaitInstall();
        assertEquals(Arrays.asList("null", "bytes=1000-"), ranges);

        server.stop(0);
        // With the server gone, the probe fails with an IOException instead of returning a length.
        assertThrows(IOException.class, () -> new UpdateDownloader().getFileLength(url));
    }

    @Test
    public void failuresWaitBeforeTheNextTry() throws Exception {
        // The unsized URL gives no length. Within half a second only one request is made, so the
        // failed try is not repeated at once.
        activity.promptUpdate(url.replace("game", "unsized"), false);
        Thread.sleep(500);
        assertEquals(Collections.singletonList("unsized"), new ArrayList<>(ranges));
        // The flag is cleared by hand, and the wait lets the first attempt settle before ranges is
        // reset.
        activity.downloading = false;
        Thread.sleep(3000);
        ranges.clear();

        // Now the ranged reply stops after 1024 bytes. Half a second later, still only the probe
        // and one ranged request have been made.
        dropAfterFirstKilobyte = true;
        activity.promptUpdate(url, false);
        await(() -> ranges.size() >= 2);
        Thread.sleep(500);
        assertEquals(Arrays.asList("null", "bytes=0-"), new ArrayList<>(ranges));
    }

    @Test
    public void withoutExternalStorageTheUpdateStopsWithoutCrashing() throws Exception {
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions from background threads are collected instead of ending the run, and
        // the old handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // With external storage reported removed, the update must stop with downloading false
            // and no uncaught exception on any thread.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            activity.promptUpdate(url, false);
            // A logged request shows the attempt reached the network before stopping.
            await(() -> !ranges.isEmpty());
            Thread.sleep(300);
            assertEquals(Collections.emptyList(), new ArrayList<>(crashes));
            assertFalse(activity.downloading);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
