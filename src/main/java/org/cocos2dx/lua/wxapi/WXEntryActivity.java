/*
 * Receives WeChat SDK callbacks for login and share results and hands them to static AppActivity
 * hooks. onCreate passes the launching intent to the API object that AppActivity holds, and the
 * SDK then calls onReq or onResp on this activity. Each callback ends in finish. So does an intent
 * that has no API or that the API cannot handle.
 */
package org.cocos2dx.lua.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.cocos2dx.lua.AppActivity;

// 微信登录、分享的结果由微信送到这里
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    private void handleIntent(Intent intent) {
        IWXAPI api = AppActivity.getWxApi();
        if (api == null || !api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // A failed or cancelled login sends nothing, while a share reports either success or
        // failure. Any other response type is simply closed.
        if (resp instanceof SendAuth.Resp) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                AppActivity.notifyWxLoginSuccess(((SendAuth.Resp) resp).code);
            }
        } else if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                AppActivity.notifyShareSuccess();
            } else {
                AppActivity.notifyShareFailed();
            }
        }
        finish();
    }
}
