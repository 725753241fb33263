/*
 * A process-wide singleton holding the Activity given to init, which must come before any share
 * because shareImage reads that activity's resources. Both share methods send the launcher icon as
 * an image message, titled with the app name, through AppActivity's WeChat API. They differ only
 * in the target scene.
 */
package org.cocos2dx.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.R;

public class SdkBridge {
    private static final SdkBridge instance = new SdkBridge();

    private Activity activity;

    public static SdkBridge getInstance() {
        return instance;
    }

    public void init(Activity activity) {
        this.activity = activity;
    }

    // 分享到微信好友
    public void shareWeixin() {
        shareImage(SendMessageToWX.Req.WXSceneSession);
    }

    // 分享到朋友圈
    public void shareWeixinCircle() {
        shareImage(SendMessageToWX.Req.WXSceneTimeline);
    }

    private void shareImage(int scene) {
        Bitmap icon = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_launcher);
        WXMediaMessage msg = new WXMediaMessage(new WXImageObject(icon));
        msg.title = activity.getString(R.string.app_name);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Putting the current time in the transaction keeps repeated share requests distinct from
        // one another.
        req.transaction = "image" + System.currentTimeMillis();
        req.message = msg;
        req.scene = scene;
        AppActivity.getWxApi().sendReq(req);
    }

    // 微信的结果经 WXEntryActivity 返回, 这里无需转交
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
