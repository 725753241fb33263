/*
 * Hosts the Cocos2d-x Lua game and supplies the native services the Lua side calls: WX login and
 * sharing, clipboard, device id, channel ids, orientation, saving pictures, checks for installed
 * apps, and self-update of the APK. onCreate fills the cached flags and ids that the getters later
 * return. Results go back to Lua through global functions posted with runOnGLThread. The update
 * runs on a background thread: startDownload sets updateState to 1 and starts UpdateLoop, which
 * probes the size (state 2), checks the partial file against the saved size (state 3), and resumes
 * until the file length equals the probed total; installApk then sets state 4 and stops the loop.
 * Progress goes to a status-bar notification through progressHandler, or to Lua for forced
 * updates, throttled by reportProgress.
 */
package org.cocos2dx.lua;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.message.PushAgent;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lib.Cocos2dxRenderer;
import org.cocos2dx.utils.NetworkReceiver;
import org.cocos2dx.utils.PSNative;
import org.cocos2dx.utils.UpdateDownloader;
import org.cocos2dx.utils.SdkBridge;
import org.cocos2dx.utils.NetworkUtils;
import org.cocos2dx.utils.RootUtils;
import org.cocos2dx.utils.AppUtils;

@SuppressLint("NewApi")
public class AppActivity extends Cocos2dxActivity {
	/**
	 * Null until registerWxApi runs, so sendWxLogin and shareWebpage need that call first;
	 * isWechatInstalled falls back to the scanned flag while this is null.
	 */
	private static IWXAPI wxApi;
    /**
     * Set in onCreate; the static notify helpers, progressHandler and getAppVersion reach the
     * activity through it, so they require onCreate to have run.
     */
    public static AppActivity instance = null;

//    临时存储剪切板文字
    private static String clipText="";

    /**
     * Created in onCreate, acquired in onResume and released in onPause.
     */
    PowerManager powerManager = null;
    PowerManager.WakeLock wakeLock = null;

    /**
     * Non-null only after registerNetworkReceiver; onDestroy unregisters it only in that case.
     */
    NetworkReceiver networkReceiver = null;

//   uri 启动信息记录
    private static String launchUri = "";
//  更新状态  1: 请求中  2: 已请求有资源  3: 下载中  4：下载完成
    private int updateState;

    /**
     * These install flags are set by scanInstalledApps in onCreate and never reset to false
     * afterwards.
     */
    private boolean aliPayInstalled = false;
    private boolean wechatInstalled = false;
    private boolean qqInstalled = false;
    private boolean paymentAppInstalled=false;
    private boolean rooted=false;

    /**
     * Result of readChannelId in onCreate; 1 when the APK carries no channel entry.
     */
    private int channelId = 1;

    /**
     * Overwritten by readResResChannel in onCreate, whose own default is 201, so this initial 1 is
     * only seen before onCreate.
     */
    private int resChannel = 1;

    /**
     * Used as the FileProvider authority prefix in installApk and passed to saveImageToGallery;
     * stays empty if the package lookup fails.
     */
    private String appPackageName = "";

    /**
     * Kept across the permission prompt so saveImageToAlbum can still use it after a grant;
     * cleared after every save attempt.
     */
    private String imageSavePath = "";

    /**
     * Filled from preferences, the telephony id, ANDROID_ID or a random fallback; once saved, the
     * stored value wins on later launches.
     */
    private String deviceId = "";
    
    /**
     * -1 means not probed yet; probeFileLength sets it, and checkDownloadProgress and
     * resumeDownload compare the file length against it to decide when to install.
     */
    long totalLength = -1;
	/**
	 * Bytes already on disk and the resume offset; -1 until checkDownloadProgress first reads
	 * apkFile.length().
	 */
	long downloadedLength = -1;
	File apkFile = null;

    /**
     * App-specific external directory; stays null without mounted external storage, which stops
     * the update.
     */
    private File downloadDir=null;

	/**
	 * Loop guard for UpdateLoop and downloadFrom; installApk and prepareDownloadFile clear it, and
	 * startDownload sets it again.
	 */
	protected boolean downloading = true;
	
	String updateUrl;
	/**
	 * A new instance is created on every probe and then reused for the download stream.
	 */
	UpdateDownloader downloader;

	/**
	 * Taken from the last path segment of the update URL in startDownload.
	 */
	String apkFileName;
	/**
	 * Selects the progress channel: a Lua callback for forced updates, a status-bar notification
	 * otherwise; it also doubles the progress throttle interval.
	 */
	public static boolean forceUpdate = false;


    //更新通知
    private NotificationManager notificationManager;
    /**
     * Built only for non-forced updates, which is the only case in which progressHandler and
     * installApk touch it.
     */
    private Notification.Builder  notificationBuilder;
    private Notification notification;
    
    /**
     * State 1 step. It asks the server for the file size; a positive size moves the loop to state
     * 2, otherwise it sleeps 3 seconds and UpdateLoop calls it again, so a URL that never answers
     * keeps retrying while downloading stays true.
     */
    private void probeFileLength()
	{
		downloader = new UpdateDownloader();
		// Reset before the request so an exception leaves -1 and takes the retry branch.
		totalLength = -1;
		try {
            Log.d("update", "---------------updateURL:"+updateUrl);

			totalLength = downloader.getFileLength(updateUrl);
			Log.d("update", "---------------mDLFileLength:"+totalLength);

		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// A size of 0 is also treated as failure and retried.
		if (totalLength > 0) {
			updateState = 2;
		} else {
			waitBeforeRetry();
		}
	}

	// 失败后等 3 秒再重试
	private void waitBeforeRetry() {
		// An interrupt is only logged, so the caller goes on retrying at once.
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

    /**
     * Static access for other classes; returns null before registerWxApi.
     */
    public static IWXAPI getWxApi() {
        return wxApi;
    }

//    打开设置
    private void openAppSettings() {
        // Opens this app's system details page so the user can grant a refused permission;
        // onRequestPermissionsResult calls it when storage access is denied.
        Intent localIntent = new Intent();
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            localIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            localIntent.setData(Uri.fromParts("package", getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            localIntent.setAction(Intent.ACTION_VIEW);
            localIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            localIntent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
        }
        startActivity(localIntent);
    }

	@SuppressLint("HandlerLeak")
	private Handler progressHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// msg.what carries the percent; 0 is skipped, so the 0% text set by initNotification
			// stays until real progress arrives.
			if(msg.what!=0){
				// 显示当前进度
				notificationBuilder.setProgress(100, msg.what, false);
				String notificationStr = AppActivity.instance.getResources().getString(R.string.notification_downloading);
				notificationBuilder.setContentText(notificationStr+msg.what+"%");
				notification = notificationBuilder.build();
				// Id 1 is the same id installApk cancels once the download ends.
				notificationManager.notify(1, notification);
			}

		}
	};

    /**
     * Prepares the progress notification at 0% but does not post it; the first notify happens on
     * the first non-zero progress message.
     */
    private void initNotification(){
        notificationManager = (NotificationManager) AppActivity.this.getSystemService(NOTIFICATION_SERVICE);
        notificationBuilder = new Notification.Builder(AppActivity.this);

		String notificationTitle =  getResources().getString(R.string.notificationTitle);
		String notificationStr = getResources().getString(R.string.notification_downloading);

		//
		// 设置通知内容
		//
		notificationBuilder.setContentTitle(notificationTitle)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setLargeIcon(BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher))
				.setDefaults(Notification.DEFAULT_LIGHTS)
				.setPriority(Notification.PRIORITY_MAX)
				.setAutoCancel(false)
				.setContentText(notificationStr + "0%")
				.setProgress(100, 0, false);//第2个参数是当前进度 ,第3个参数是false
		notification = notificationBuilder.build();
    }

//    通过各种方式尝试获取设备码
		private void saveDeviceId() {
			// The telephony id is tried only below Android 10; any exception, for example a
			// refused permission, leaves deviceId unchanged so ensureDeviceId can fill it.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				Log.e("cocos2d-x", "android版本10以下可以进来");
				TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				try {
					deviceId = tm.getDeviceId();
				} catch (Exception e) {
					Log.e("cocos2d-x", "---------getDeviceId 异常--------");
					e.printStackTrace();
				}
			}


			Log.e("cocos2d-x", "使用 getDeviceId():" + deviceId);
			ensureDeviceId(); // 尝试使用其他方法生成唯一ID
			// Persisted so requestDeviceId returns early on later launches and the id stays stable
			// even when it came from the random fallback.
			AppUtils.saveSharePreferences(this, "DeviceID", deviceId);
			Log.e("cocos2d-x", "devicesID=" + deviceId);
		}

		/**
		 * Fills deviceId in two steps when it is null or empty: first ANDROID_ID, then current
		 * millis plus '_' plus a random long, in the form '<millis>_<long>'. After this call
		 * deviceId is never empty.
		 */
		private void ensureDeviceId() {
			if (deviceId == null || deviceId.isEmpty()) {
				deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
				Log.e("cocos2d-x", "使用 Secure.ANDROID_ID1: " + deviceId);
			}
			if (deviceId == null || deviceId.isEmpty()) {
				Random random = new Random();
				deviceId = System.currentTimeMillis() + "_" + random.nextLong();
				Log.e("cocos2d-x", "使用时间戳+随机数: " + deviceId);
			}
		}


	/**
	 * Each notify helper posts to the GL thread so the Lua global function runs on the thread that
	 * drives the Lua engine; it fails if instance is still null.
	 */
	public static void notifyShareFailed() {
        instance.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("NativeShareFailed", "");

            }
        });
    }

    public static void notifyShareSuccess() {
        instance.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("NativeShareSuccess", "");
            }
        });
    }

    /**
     * The auth code is passed to Lua unchanged as the string argument.
     */
    public static void notifyWxLoginSuccess(final String code) {
        instance.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("NativeWXLoginSuccess", code);

            }
        });
    }

    /**
     * Scans the installed APK as a zip for the first entry starting with META-INF/channel_ and
     * parses the text after the first underscore as an int. With no such entry, or when the APK
     * can't be opened, it returns 1.
     */
    public int readChannelId(Context context) {
        long startTime = System.currentTimeMillis();
        String channelPrefix = "META-INF/channel_";
        String apkPath = context.getApplicationInfo().sourceDir;
        ZipFile apkFile = null;
        String channelName = "";
        try {
            apkFile = new ZipFile(apkPath);
            Enumeration<?> entries = apkFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = ((ZipEntry) entries.nextElement());
                String entryName = entry.getName();
                if (entryName.startsWith(channelPrefix)) {
                    channelName = entryName;
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closed in finally so the zip handle is released even when listing the entries fails.
            if (apkFile != null) {
                try {
                    apkFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (TextUtils.isEmpty(channelName)) {
            System.out.println("未解析到相应的渠道号，使用默认内部渠道号");
            return 1;
        }
        String[] split = channelName.split("_");
        int cid = 1;
        if (split != null && split.length >= 2) {
            // For 'META-INF/channel_12', split[0] is 'META-INF/channel' (16 characters), so
            // substring(17) yields '12'.
            cid = Integer.parseInt(channelName.substring(split[0].length() + 1));
        }
        System.out.println("-----------------------------");
        System.out.println("渠道号：" + cid + "，解压获取渠道号耗时:" + (System.currentTimeMillis() - startTime) + "ms");
        System.out.println("-----------------------------");
        return cid;
    }

    /**
     * Requests an auth code with the userinfo scope; wxApi must be registered first.
     */
    public void sendWxLogin()
    {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "325";
        wxApi.sendReq(req);
    }
    /**
     * 1 shares to a WX chat, 2 to the timeline, both through SdkBridge; any other value does
     * nothing.
     */
    public void shareWxAction(int target){
    	 if (target == 1) {
             SdkBridge.getInstance().shareWeixin();
         } else if (target == 2) {
             SdkBridge.getInstance().shareWeixinCircle();
         }
    }
    
    
    /**
     * Builds a webpage share titled with the app name; target 1 goes to a chat session and any
     * other value to the timeline. The thumbnail is the launcher icon scaled to 120x120 and
     * JPEG-encoded.
     */
    public void shareWebpage(int target, String content, String webpageUrl) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = webpageUrl;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = getResources().getString(R.string.app_name);
        msg.description = content;
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        bitmap = Bitmap.createScaledBitmap(bitmap, 120, 120, true);
        // The scaled bitmap is recycled inside compressBitmap, so it must not be used after this
        // line.
        msg.thumbData = compressBitmap(bitmap, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The millis suffix gives each request its own transaction id, for example 'webpage'
        // followed by the current millis.
        req.transaction = appendTimestamp("webpage");
        req.message = msg;

        req.scene = target == 1 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;

        wxApi.sendReq(req);
    }
    /**
     * Appends the current millis to str, or returns the millis alone when str is null.
     */
    private String appendTimestamp(String str) {
        if (str == null) {
            return String.valueOf(System.currentTimeMillis());
        } else {
            return str + System.currentTimeMillis();
        }
    }
    /**
     * Encodes as JPEG at quality 100 into memory; with recycle true the bitmap's pixels are freed
     * before returning, so callers must not reuse it.
     */
    private byte[] compressBitmap(Bitmap bitmap, boolean recycle) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        if (recycle) {
            bitmap.recycle();
        }

        byte[] bytes = baos.toByteArray();
        try {
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bytes;
    }

    /**
     * Starts WebViewActivity, which receives the URL in the 'urlString' extra.
     */
    public void openWebPage(String param)
    {
        Intent intent = new Intent();
        intent.setClass(this, WebViewActivity.class);
        intent.putExtra("urlString", param);
        startActivity(intent);
    }
    
    /**
     * State 3 step. It appends from downloadedLength and then reads the file size again; when it
     * equals totalLength the APK is installed, otherwise it waits 3 seconds and UpdateLoop repeats
     * state 3 from the new offset. IO errors are only logged, so a dropped connection just leads
     * to another resume.
     */
    private void resumeDownload() {
		try {
			downloadFrom(downloadedLength);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}  
		
		downloadedLength = apkFile.length();
        Log.d("coco2d-x", "updateDownload mDLFilePos:" + totalLength);
        Log.d("coco2d-x", "updateDownload mDLFile.length():" + apkFile.length());

        if (apkFile.length() == totalLength) {
			installApk();
		} else {
			waitBeforeRetry();
		}
	}
	private void updateProgress(long length, long totalLength) {

		// Example: 512000 of 2048000 bytes gives 0.25 and a progress of 25; the clamp keeps it at
		// 100 if the file grows past the probed size.
		double currProgress = 1.0d * length / totalLength;
		int progress = (int)(currProgress * 100);
		if (progress >= 100) {
			progress = 100;
		}

		reportProgress(progress);
	}
	
	/**
	 * The stream is opened at downloadedLength and the file is seeked to startPosition;
	 * resumeDownload passes downloadedLength for both, so they match. Data is copied 1 KB at a
	 * time until end of stream or until downloading is cleared, and progress is reported after
	 * each write, with reportProgress doing the throttling.
	 */
	private void downloadFrom(long startPosition) throws IOException {
			
		DataInputStream ins = new DataInputStream(downloader.openStream(updateUrl, downloadedLength));
		RandomAccessFile rndFile = new RandomAccessFile(apkFile, "rw");
		try {
			rndFile.seek(startPosition);

			byte[] buff = new byte[1024];
			int readCount;

			while (downloading) {
				readCount = ins.read(buff);
				if (-1 == readCount) {
					break;
				}

				rndFile.write(buff, 0, readCount);
				this.updateProgress(apkFile.length() , totalLength);
			}
		} finally {
			// Both streams are closed in finally, so a read failure releases the file and the
			// connection before the caller retries.
			rndFile.close();
			ins.close();
		}
	}

    /**
     * Background state machine that dispatches on updateState until downloading is cleared, which
     * happens in installApk or when prepareDownloadFile finds no storage.
     */
    class UpdateLoop implements Runnable {

		@Override
        public void run() {
            while (downloading) {
                switch (updateState) {
                    case 1:  // 探测有无资源
                        probeFileLength();
                        break;
                    case 2:  // 检查下载进度
                        checkDownloadProgress();
                        break;
                    case 3:  // 下载中
                        resumeDownload();
                        break;
                }
            }
        }
    }
    
    /**
     * Returns the total size recorded when the current partial download began, or 0 when none was
     * recorded or installApk reset it; used to notice that the server file changed between
     * sessions.
     */
    public long getSavedLength() {
		SharedPreferences updateInfo = getSharedPreferences("updateInfo", MODE_PRIVATE);
		long savedLength = updateInfo.getLong("length", 0);
        Log.d("update", "---------------get saveFileLength:"+savedLength);
		return savedLength;
	}
    
    /**
     * commit writes synchronously, so the size is stored before the download loop goes on.
     */
    public void saveDownloadLength(long length)
    {
    	SharedPreferences updateInfo = getSharedPreferences("updateInfo",MODE_PRIVATE);
		SharedPreferences.Editor editor = updateInfo.edit();
		editor.putLong("length", length);
		editor.commit();
        Log.d("update", "---------------save length:"+length);
    }
    


    // Progress is reported at most once per interval (longer for forced updates).
    private long lastProgressTime = 0;
    /**
     * In forced mode Lua is called only when the percent differs from this value.
     */
    private int  lastPercent      = 0;
    
    /**
     * Drops calls that come within the interval since the last report: with forceUpdate a call
     * 2000 ms after the last is ignored, one at 3001 ms passes. It is called from the download
     * thread; forced updates go to Lua on the GL thread, others go to progressHandler on the main
     * thread.
     */
    public void reportProgress(final int progress) {
        long interval = forceUpdate ? 3000 : 1500;

    	if (System.currentTimeMillis() - lastProgressTime <= interval)
        {
            return;
        }

    	Log.d("ttgame", "--------------- update app percent: " + progress);

        if(forceUpdate)
        {
            if(progress != lastPercent)
            {
                lastPercent = progress;
                final String percentStr = String.valueOf(progress);
                runOnGLThread(new Runnable() {
					@Override
					public void run() {
						int backId = Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("NativeForceUpdateProgress", percentStr);
						Cocos2dxLuaJavaBridge.releaseLuaFunction(backId);
					}
				});
            }
        }
        else
        {
			Message msg = new Message();
			msg.what=progress;
			progressHandler.sendMessage(msg);
        }

		// The timestamp advances even when a forced update skipped an unchanged percent, so the
		// throttle always counts from the last accepted call.
		lastProgressTime = System.currentTimeMillis();
	}

    /**
     * Must run before any login, share or SDK install check, since those go through the static
     * wxApi.
     */
    public void registerWxApi(String appId) {
        wxApi = WXAPIFactory.createWXAPI(this, appId, true);
        wxApi.registerApp(appId);
    }

    /**
     * Creates the download directory and an empty apkFile named after the URL. An existing file is
     * kept so its bytes can be resumed; without mounted external storage it ends the update by
     * clearing downloading.
     */
    public void prepareDownloadFile() {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            downloadDir = this.getExternalFilesDir("app/download/");
        }
        if (downloadDir == null) {
            // 没有可用的外部存储, 无法下载, 停止更新
            downloading = false;
            return;
        }
        apkFile = new File(downloadDir.getPath(), apkFileName);
        try {
            if (!downloadDir.exists()) {
                downloadDir.mkdirs();
            }
            if (!apkFile.exists()) {
                apkFile.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Deletes children before their directory because a non-empty directory can't be removed; a
     * null listFiles result is treated like an empty directory.
     */
    public void deleteRecursive(File fileOrDirectory) {

        if (fileOrDirectory.isFile()) {
            fileOrDirectory.delete();
        } else if (fileOrDirectory.isDirectory()){
            File[] files = fileOrDirectory.listFiles();
            if(files == null || files.length == 0)
            {
                fileOrDirectory.delete();
            }
            else {
                for (File child : files)
                    deleteRecursive(child);
                fileOrDirectory.delete();
            }
        }
    }

    /**
     * Moves to the home screen and then kills this process, so nothing after this call runs.
     */
    public void exitApp() {

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Resets the saved length to 0 so the next download starts a fresh comparison, removes the
     * notification or sends 100% to Lua, stops the loop, and then hands the APK to the package
     * installer.
     */
    public void installApk() {

        saveDownloadLength(0);
        if(!forceUpdate && notificationManager != null) {
            notificationManager.cancel(1);
        }
        if(forceUpdate)
        {
            runOnGLThread(new Runnable() {
				@Override
				public void run() {
					int backId = Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("NativeForceUpdateProgress", "100");
					Cocos2dxLuaJavaBridge.releaseLuaFunction(backId);
				}
			});
        }
        downloading = false;
        updateState = 4;
        Log.d("cocos2d-x", "apk 下载成功了");
        Intent intent;
        Uri apkUri;
		// 判断版本大于等于7.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From Android 7 a file URI can't be shared with another app, so a FileProvider
            // content URI with a read grant is used; the authority is the package name plus
            // '.provider', which has to match the provider declared for the app.
            apkUri = FileProvider.getUriForFile(
                            this,
                            appPackageName + ".provider",
                            apkFile);
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            AppActivity.this.startActivity(intent);
        } else {
			apkUri = Uri.fromFile(apkFile);
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
			AppActivity.this.startActivity(intent);
		}
    }

    /**
     * forceUpdate is set before the user chooses, so it applies to any later download. Off that
     * network type the user is asked first, and 'No' just closes the dialog without downloading;
     * because it shows a dialog, this must run on the main thread.
     */
    public void promptUpdate(final String url, boolean force) {

        AppActivity.forceUpdate = force;

        // 2: wifi
        if(NetworkUtils.getNetworkType(this) == 2)
        {
            startDownload(url);
        }
        else
        {
            new AlertDialog.Builder(AppActivity.this)
            	    .setTitle(R.string.dlgUpdateMessage)
            	    .setPositiveButton(R.string.dlgYes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
                            startDownload(url);
						}
					})
					.setNegativeButton(R.string.dlgNo, null)
					.show();
        }
    }

    /**
     * 1 selects portrait; any other value selects landscape that follows the sensor.
     */
    public void setOrientation(int orientation) {

        if(orientation == 1)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    public void setLaunchUri(String launchUri) {
		AppActivity.launchUri = launchUri;
	}

    /**
     * Calls ensureDeviceId so a non-empty id comes back even before the delayed requestDeviceId
     * has run; this fallback isn't saved here, so requestDeviceId may later replace it.
     */
    public String getDeviceId2()
    {
        Log.e("cocos2d-x", "getDeviceID()=" + deviceId);
        ensureDeviceId();
        return deviceId;
    }

    public String getLaunchUri() {
		return launchUri;
	}
	
	public int getChannelId() {
		return channelId;
	}


	public int getResChannel(){
        return resChannel;
    }


    /**
     * Reads the RES_CHANNEL manifest meta-data as an int through toString, which accepts values
     * stored as numbers or strings; returns 201 when it is missing or the lookup fails.
     */
    public int readResResChannel(){

        int res_channel = 201;

        PackageManager pm = getApplicationContext().getPackageManager();
        if (pm != null) {
            try {
                ApplicationInfo info = pm.getApplicationInfo(getApplicationContext().getPackageName(),
                        PackageManager.GET_META_DATA);
                if (info != null && info.metaData != null) {
                    Object object = info.metaData.get("RES_CHANNEL");

                    if(object != null) {
                        res_channel = Integer.parseInt(object.toString());
                    }
                }

            } catch (PackageManager.NameNotFoundException  e) {
                e.printStackTrace();
            }
        }

        Log.e("325", "RES_CHANNLE:" + res_channel);
        return res_channel;
    }

    /**
     * Reads the 'wx1' meta-data and drops its first 8 characters; the value needs at least 8
     * characters for substring to succeed, and an empty string is returned when it is missing.
     */
    public String getWxAppId(){

        String appId = "";

        PackageManager pm = getApplicationContext().getPackageManager();
        if (pm != null) {
            try {
                ApplicationInfo info = pm.getApplicationInfo(getApplicationContext().getPackageName(),
                        PackageManager.GET_META_DATA);
                if (info != null && info.metaData != null) {
                    Object object = info.metaData.get("wx1");

                    if(object != null) {
                        appId = object.toString();
                        appId = appId.substring(8);
                    }
                }

            } catch (PackageManager.NameNotFoundException  e) {
                e.printStackTrace();
            }
        }

        Log.d("cocos2d-x debug info", "getWxAppID:" + appId);
        return appId;
    }

    /**
     * Same lookup for 'wx2' with the first 12 characters dropped; only the length is logged.
     */
    public String getWxAppSecret(){

        String appSecret = "";

        PackageManager pm = getApplicationContext().getPackageManager();
        if (pm != null) {
            try {
                ApplicationInfo info = pm.getApplicationInfo(getApplicationContext().getPackageName(),
                        PackageManager.GET_META_DATA);
                if (info != null && info.metaData != null) {
                    Object object = info.metaData.get("wx2");

                    if(object != null) {
                        appSecret = object.toString();
                        appSecret = appSecret.substring(12);
                    }
                }

            } catch (PackageManager.NameNotFoundException  e) {
                e.printStackTrace();
            }
        }

        Log.d("cocos2d-x debug info", "getWxAppSecret: length=" + appSecret.length());
        return appSecret;
    }
	
	public boolean isRooted()
	{
		return rooted;
	}

    public boolean isPaymentAppInstalled(){
        return paymentAppInstalled;
    }
	
	public boolean isAliPayInstalled()
	{
		return aliPayInstalled;
	}
	
	/**
	 * Prefers the SDK's live check once wxApi is registered, otherwise the scan done in onCreate.
	 */
	public boolean isWechatInstalled()
	{
        if(wxApi != null)
        {
            return wxApi.isWXAppInstalled();
        }

		return wechatInstalled;
	}

	public String getClipText() {
		return clipText;
	}

	public boolean isQqInstalled()
	{
		return qqInstalled;
	}

    /**
     * Returns the version name, or an empty string when it is missing or any lookup step throws.
     */
    public String getAppVersion() {

        String version = "";
        try {
            String pkgName = instance.getPackageName();
            PackageInfo pkginfo = instance.getPackageManager().getPackageInfo(pkgName, 0);
            if (pkginfo != null) {
                version = pkginfo.versionName;
                if(TextUtils.isEmpty(version))
                    version = "";
            }
        } catch (Exception e) {
        }
        return version;
    }

    /**
     * URLs containing 'alipay' (which also covers 'alipays') are ignored when that app wasn't
     * found at startup, and 'weixin' URLs likewise for WX; the match is a plain substring anywhere
     * in the URL.
     */
    public void openUrl(String url) {
    	Log.e("LUA", "---------openWeb  url:"+url);
    	if(!aliPayInstalled)
    	{
    		if(url.contains("alipays") || url.contains("alipay"))
    		{
    			return;
    		}
    	}
    	
    	if(!wechatInstalled)
    	{
    		if(url.contains("weixin"))
    		{
    			return;
    		}
    	}
        try {
            // Parsing with the intent scheme accepts both intent: and plain URLs; BROWSABLE plus a
            // cleared component and selector limits the result to activities that accept browsable
            // links.
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            startActivity(intent);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * The path is stored first because when permission is missing, saving continues in
     * onRequestPermissionsResult under request code 2904.
     */
    public void savePicture(String path) {
        imageSavePath = path;
        Log.e("325","imagesavepath" + imageSavePath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
            int res = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (res != PackageManager.PERMISSION_GRANTED) {
                // shouldShowRequestPermissionRationale is true only after a previous refusal, so
                // the hint toast appears just then.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission
                        .WRITE_EXTERNAL_STORAGE)) {// 用户已经拒绝过一次
                    Toast.makeText(this, "请允许app访问您设备上的谋体", Toast.LENGTH_SHORT).show();// 提示语
                }
                ActivityCompat.requestPermissions(this, permission, 2904);// 申请
                return;
            } else {
                Log.e("cocos2d-x", "---------onSavePic获取权限1--------");
            }
        } else {
            Log.e("cocos2d-x", "---------onSavePic获取权限2--------");
        }
        saveImageToAlbum();
    }

    /**
     * The trimmed text goes to the framework clipboard above API 11 and to the older text
     * clipboard otherwise.
     */
    public void copyToClipboard(String text) {

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("Label", text.trim());
            clip.setPrimaryClip(clipData);
        } else {
            android.text.ClipboardManager clip = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clip.setText(text.trim());
        }
    }

    public void showExitDialog() {

        // Cocos2dxRenderer.ShowingExit stops a second dialog from stacking; No or cancel reset it,
        // while Yes kills the process.
        if(Cocos2dxRenderer.ShowingExit)
        	return;

        Cocos2dxRenderer.ShowingExit = true;
        instance.runOnUiThread(new Runnable() {

			@Override
			public void run() {
		        new AlertDialog.Builder(instance)
                .setTitle(R.string.dlgExitMessage)
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(R.string.dlgYes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
		                exitApp();
					}

				})
                .setNegativeButton(R.string.dlgNo, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Cocos2dxRenderer.ShowingExit = false;
					}
				})
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						Cocos2dxRenderer.ShowingExit = false;
					}
				})
                .show();
			}
		});
    }

    /**
     * Example: '.../game_v2.apk' gives 'game_v2.apk'. The fixed name is used only when split
     * yields no parts, as for '/'. Each call starts a new UpdateLoop thread at state 1.
     */
    public void startDownload(final String url) {
        updateUrl = url;
        Log.d("app", "---------------updateurl:" + updateUrl);
    	
		//请求下载
        String[] parts = updateUrl.split("/");
        apkFileName = parts.length>0 ? parts[parts.length - 1] : "sk_temp.apk";
        
        if(!forceUpdate) {
            initNotification();
        }
      
		this.updateState = 1;
		this.downloading = true;
		new Thread(new UpdateLoop()).start();
    }

    /**
     * State 2 step. Example: total 1000, saved 1000 and 400 bytes on disk moves to state 3 and
     * reports 40%. If the saved size is 900 while the total is 1000, the partial file belongs to a
     * different build, so it is deleted and recreated and the download restarts from 0. An empty
     * file records the new total.
     */
    public void checkDownloadProgress() {

    	// Prepares the file on first entry, when downloadedLength is still -1; if storage is
    	// missing, downloading is now false and UpdateLoop exits.
    	if(apkFile == null || downloadedLength<=0) {
            prepareDownloadFile();
            if (!downloading) {
                return;
            }
        }

        downloadedLength = apkFile.length();
        
        long saveFileLength = getSavedLength();
        
        if(apkFile.length()==0) {
        	saveDownloadLength(totalLength);
        } else if(saveFileLength != 0 && totalLength != saveFileLength ) {
			deleteRecursive(apkFile);
			prepareDownloadFile();
			downloadedLength = 0;
		}

        Log.d("gotoCheckDownload update", "---------------mDLFilePos:"+downloadedLength);


        if (downloadedLength == totalLength)
        {
            installApk();
        }
        else
        {
            updateState = 3;
            // The product is computed in long before the cast: 400 * 100 / 1000 = 40.
            reportProgress((int)(downloadedLength * 100 / totalLength));
        }
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded after the framework call so SdkBridge sees every result.
		SdkBridge.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
    public void onConfigurationChanged(final Configuration config) {

        Log.e("cocos2dx activity", "---------onConfigurationChanged--------" + config.orientation);

        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                int backId = Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("OnOrientationChanged", config.orientation+"");
                Cocos2dxLuaJavaBridge.releaseLuaFunction(backId);
            }
        });
        
        super.onConfigurationChanged(config);
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
        instance = this;

        PSNative.init(this);

        scanInstalledApps();
        readClipboard();
        checkRoot();
        
        SdkBridge.getInstance().init(this);
        channelId = readChannelId(this);

        resChannel = readResResChannel();

        powerManager = ((PowerManager) getSystemService(POWER_SERVICE));
        // The screen-bright wake lock and FLAG_KEEP_SCREEN_ON both keep the display on while the
        // game is visible.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Lock");

        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        this.getGLSurfaceView().setMultipleTouchEnabled(false);

        PushAgent.getInstance(this).onAppStart();

        Intent intent = getIntent();
        // Only a VIEW intent supplies a launch URI; otherwise the previous value is kept.
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            launchUri = intent.getDataString();
            Log.e("325", "initIntentDataString: " + launchUri);
        }

        try {
            appPackageName = getPackageManager().getPackageInfo(getPackageName(), 0).packageName;
            Log.d("cocos2d-x debug info", "AppPackageName:" + appPackageName);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                requestDeviceId();
            }
        }, 500);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (null != wakeLock) {
            try{
                wakeLock.release();
            }catch (Exception e){
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (null != wakeLock) {
            // Not reference-counted, so one release in onPause balances any number of acquires in
            // onResume.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();
        }
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if(networkReceiver != null)
		{
			try{
				unregisterReceiver(networkReceiver);
			}catch(Exception e) {
			}
		}
	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SdkBridge.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch(requestCode) {
            case 2904:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "用户授权存储权限", Toast.LENGTH_SHORT).show();
                    saveImageToAlbum();

                } else {
                    Toast.makeText(this, "请您允许app保存图片到相册", Toast.LENGTH_LONG).show();
                    openAppSettings();
                }
                break;
            case 2905:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //用户同意，执行操作
                    Toast.makeText(this, "用户授权获取设备码权限", Toast.LENGTH_SHORT).show();
                }
                saveDeviceId();
                break;
        }
    }

    /**
     * A saved id wins, so the id stays stable across launches. On M and later without
     * READ_PHONE_STATE it asks with code 2905 and leaves saveDeviceId to the permission result.
     */
    public void requestDeviceId() {
        deviceId = AppUtils.getSharePreference(this,"DeviceID","");
        Log.e("cocos2d-x", "---------Utils.getSharePreference--------:"+deviceId);
    	if(deviceId != null && !deviceId.isEmpty()){
            Log.e("cocos2d-x", "已经有机器码了，不需要获取了");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String REQUEST_PHONE_STATE = Manifest.permission.READ_PHONE_STATE;
            String[] permission = {REQUEST_PHONE_STATE};
            int res = ContextCompat.checkSelfPermission(this, REQUEST_PHONE_STATE);
            if (res != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this,"请允许app获取您的设备码,拒绝可能会造成游客数据丢失",
                        Toast.LENGTH_LONG).show();// 提示语
                ActivityCompat.shouldShowRequestPermissionRationale(this,REQUEST_PHONE_STATE);
                ActivityCompat.requestPermissions(this, permission, 2905);// 申请

            }else{
                Log.e("cocos2d-x", "---------getDeviceID 获取权限1--------");
                saveDeviceId();
            }
        }else{
            Log.e("cocos2d-x", "---------getDeviceID 获取权限2--------");
            saveDeviceId();
        }
    }

    public void checkRoot() {
        if (Build.TAGS.contains("test-keys")) {
            rooted=true;

        }
        String[] paths = { "/system/app/Superuser.apk", "/sbin/su",
                "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su" };
        for (String path : paths) {
            if (new File(path).exists()) {
                rooted=true;
            }
        }
        if (RootUtils.isDeviceRooted()) {
            rooted=true;
        }
        rooted = false;
    }

//    手动发现手机内应用
    public void scanInstalledApps() {

    	// Walks every installed package once; either of the two payment package names sets
    	// paymentAppInstalled.
    	PackageManager pm = getPackageManager();
        List<PackageInfo> packList = pm.getInstalledPackages(0);
        for (int i = 0; i < packList.size(); i++) {
            PackageInfo packInfo = packList.get(i);
            Log.e("packagInfo.packageName", packInfo.packageName);
            if (packInfo.packageName.equals("com.eg.android.AlipayGphone")) {
                aliPayInstalled=true;
            }

            if (packInfo.packageName.equals("com.tencent.mm")) {
                wechatInstalled=true;
            }

            if (packInfo.packageName.equals("com.tencent.mobileqq")) {
                qqInstalled=true;
            }
            if (packInfo.packageName.equals("com.jingdong.app.mall")) {
                paymentAppInstalled=true;
            }
            if (packInfo.packageName.equals("com.wangyin.payment")) {
                paymentAppInstalled=true;
            }

        }
        Log.e("readPackages", "mIsAliPayInstall=" + aliPayInstalled + "  mIsWechatInstall:" + wechatInstalled + "  mIsQQInstall:" + qqInstalled);
    }

    //    读取剪切板信息
    public void readClipboard(){

        // Reads only the first clip item; a non-text item leaves the previous clipText in place.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData primaryClip = clipboard.getPrimaryClip();
        if(primaryClip != null)
        {
            ClipData.Item  item = primaryClip.getItemAt(0);
            if(item != null && item.getText() != null)
            {
                clipText = item.getText().toString();
            }
        }
        Log.e("richman", " m_ClipText:" + clipText);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-reads on every focus gain so clipText follows clipboard changes made while the app
        // was in the background.
        if (hasFocus) {

            Log.e("cocos2d-x", "获取焦点获取剪切板信息");
            readClipboard();
        }
    }

	/**
	 * Names the file from the current millis plus '.png' and lets AppUtils write it; imageSavePath
	 * is cleared in both outcomes.
	 */
	public void saveImageToAlbum() {
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String displayName = timeStamp + ".png";
        String appName = getString(R.string.app_name);

        boolean is_saved = AppUtils.saveImageToGallery(this, imageSavePath, displayName, appPackageName, appName);
        if(is_saved) {
            String savetext = "请在相册中查看保存的图片";
            Toast.makeText(this, savetext, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "请查看照片设置是否被允许存储", Toast.LENGTH_SHORT).show();
        }
        imageSavePath = "";
    }

    private NetworkReceiver initNetworkReceiver(){
        NetworkReceiver receiver = new NetworkReceiver();
        receiver.init(this);
        return receiver;
    }

    /**
     * Listens for connectivity changes and for Wi-Fi state and network changes with a receiver
     * initialised with this activity.
     */
    public void registerNetworkReceiver(){
        networkReceiver = initNetworkReceiver();
        IntentFilter networkFilter = new IntentFilter();
        networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        networkFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(networkReceiver,networkFilter);
    }
}
