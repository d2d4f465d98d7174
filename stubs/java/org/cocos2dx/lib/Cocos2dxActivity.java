/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxActivity: only the members this project calls. There
 * is no GL view and no script engine here; runOnGLThread runs the task on the calling thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
    private static Context sContext = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
    }

    public static Context getContext() {
        return sContext;
    }

    public void runOnGLThread(Runnable runnable) {
        runnable.run();
    }
}
