/*
 * Forwards connectivity broadcasts to the Lua global NativeNetworkChanged, posted on the GL thread
 * as the string 0, 1 or 2 from NetworkUtils.getNetworkType. init must receive the Cocos2dxActivity
 * before the first broadcast, because onReceive uses it for both the lookup and the thread hop.
 */
package org.cocos2dx.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class NetworkReceiver extends BroadcastReceiver {
    private Cocos2dxActivity activity;

    public void init(Context context) {
        activity = (Cocos2dxActivity) context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final int networkType = NetworkUtils.getNetworkType(activity);
        activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("NativeNetworkChanged", String.valueOf(networkType));
            }
        });
    }
}
