// Stand-in for the cocos2d-x engine's GL view: a plain view, the engine renders nothing here.
package org.cocos2dx.lib;

import android.content.Context;
import android.view.View;

public class Cocos2dxGLSurfaceView extends View {

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }

    // The engine's touch handling would take this; with no engine here nothing reads it.
    public void setMultipleTouchEnabled(boolean enabled) {
    }
}
