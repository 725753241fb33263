// Stand-in for the cocos2d-x engine's activity: the engine is a host and is not rebuilt here.
// It puts a plain view where the engine's GL view would be and runs GL-thread work at once.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
    private Cocos2dxGLSurfaceView glSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        glSurfaceView = new Cocos2dxGLSurfaceView(this);
        setContentView(glSurfaceView);
    }

    public Cocos2dxGLSurfaceView getGLSurfaceView() {
        return glSurfaceView;
    }

    // The engine would queue the runnable on its GL thread.
    public void runOnGLThread(Runnable runnable) {
        // Runs on the calling thread before returning, unlike the engine, which queues the
        // runnable.
        runnable.run();
    }
}
