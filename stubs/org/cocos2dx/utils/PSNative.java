// Stand-in for the cocos2d-x engine's native helpers: it keeps the activity they would work on.
package org.cocos2dx.utils;

import android.app.Activity;

public class PSNative {
    static Activity activity;

    public static void init(Activity activity) {
        PSNative.activity = activity;
    }
}
