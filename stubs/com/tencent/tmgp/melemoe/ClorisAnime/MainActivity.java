package com.tencent.tmgp.melemoe.ClorisAnime;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the game engine's main activity (the engine is not part of this project). The
 * manifest's MAIN_ACTIVITY meta-data names it; the SDK finds it through its lifecycle callbacks.
 */
public class MainActivity extends Activity {
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }
}
