/*
 * Checks under Robolectric that AppActivity hands WeChat login and share requests to the SDK, and
 * that WXEntryActivity passes WeChat's responses back to Lua. recordWxApi replaces AppActivity's
 * static wxApi with a proxy that records each sendReq request in sent and each handleIntent intent
 * in handled. It must run after anything that registers wxApi, because registering overwrites the
 * field. Lua calls are seen through the stub bridge's log, and dropWxApi clears the static after
 * each test so it cannot leak into the next.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.wxapi.WXEntryActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

// Login and share requests go to the WeChat SDK, WeChat's answers come back to Lua
@RunWith(RobolectricTestRunner.class)
public class WeChatTest {
    /**
     * Requests in call order; the tests read them by index, so the order of calls into AppActivity
     * matters.
     */
    private final List<BaseReq> sent = new ArrayList<>();
    private final List<Intent> handled = new ArrayList<>();

    @After
    public void dropWxApi() throws Exception {
        // The receiver is null because the field is static.
        wxApiField().set(null, null);
    }

    private static Field wxApiField() throws Exception {
        // The field is found by name at run time, so renaming wxApi breaks these tests only when
        // they run, not when they compile.
        Field field = AppActivity.class.getDeclaredField("wxApi");
        field.setAccessible(true);
        return field;
    }

    // what WeChat is handed, in place of the SDK's own IWXAPI
    private void recordWxApi() throws Exception {
        wxApiField().set(null, Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                (proxy, method, args) -> {
                    // Methods are matched by name alone, so every overload of sendReq or
                    // handleIntent is recorded through args[0].
                    if (method.getName().equals("sendReq")) {
                        sent.add((BaseReq) args[0]);
                    } else if (method.getName().equals("handleIntent")) {
                        handled.add((Intent) args[0]);
                    }
                    // Methods returning boolean answer true, so the app sees each call as
                    // accepted; all other methods get null.
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                }));
    }

    private static WXEntryActivity answer(BaseResp resp) {
        // The empty intent built here is the one the entry activity must pass to handleIntent,
        // which the login test checks by identity.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, new Intent()).setup().get();
        // Calls onResp directly, as the SDK would once it has handled the intent.
        entry.onResp(resp);
        // The entry activity must finish itself after every response, whatever its error code.
        assertTrue(entry.isFinishing());
        return entry;
    }

    private static String lastLuaCall() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(Cocos2dxLuaJavaBridge.TAG);
        // The newest entry is the latest bridge call, in the stub's "name(value)" form; if nothing
        // was logged, this throws.
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void loginRequestIsHandedOnAndItsCodeReachesLua() throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // The unset placeholder values are expected as they stand.
        assertEquals("YOUR_WECHAT_APP_ID", activity.getWxAppId());
        assertEquals("YOUR_WECHAT_APP_SECRET", activity.getWxAppSecret());
        activity.registerWxApi(activity.getWxAppId());
        assertNotNull(AppActivity.getWxApi());

        recordWxApi();
        activity.sendWxLogin();
        // The first request sent must be a SendAuth.Req, or this cast fails.
        assertEquals("snsapi_userinfo", ((SendAuth.Req) sent.get(0)).scope);

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "0a1b2c";
        WXEntryActivity entry = answer(resp);
        assertSame(entry.getIntent(), handled.get(0));
        assertEquals("NativeWXLoginSuccess(0a1b2c)", lastLuaCall());
    }

    @Test
    public void shareMessagesGoToTheirSceneAndTheAnswerReachesLua() throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        recordWxApi();

        activity.shareWebpage(1, "join me", "https://example.org/room/7");
        activity.shareWebpage(2, "join me", "https://example.org/room/7");
        activity.shareWxAction(1);
        activity.shareWxAction(2);

        // Expected order: the two webpage shares, then the two image shares. Argument 1 maps to
        // the session scene and 2 to the timeline.
        int[] scenes = {SendMessageToWX.Req.WXSceneSession, SendMessageToWX.Req.WXSceneTimeline,
                SendMessageToWX.Req.WXSceneSession, SendMessageToWX.Req.WXSceneTimeline};
        for (int i = 0; i < scenes.length; i++) {
            SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(i);
            assertEquals(scenes[i], req.scene);
            assertEquals("游戏", req.message.title);
            // checkArgs is the SDK's own check that the request is complete.
            assertTrue(req.checkArgs());
        }
        WXWebpageObject webpage = (WXWebpageObject) ((SendMessageToWX.Req) sent.get(0)).message.mediaObject;
        assertEquals("https://example.org/room/7", webpage.webpageUrl);
        // Index 3 is shareWxAction(2), which must carry an image.
        assertTrue(((SendMessageToWX.Req) sent.get(3)).message.mediaObject instanceof WXImageObject);

        SendMessageToWX.Resp ok = new SendMessageToWX.Resp();
        ok.errCode = BaseResp.ErrCode.ERR_OK;
        answer(ok);
        assertEquals("NativeShareSuccess()", lastLuaCall());

        SendMessageToWX.Resp cancelled = new SendMessageToWX.Resp();
        cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        // Each answer builds a new entry activity, but the log keeps growing, so lastLuaCall still
        // returns this response's call.
        answer(cancelled);
        assertEquals("NativeShareFailed()", lastLuaCall());
    }
}
