package com.talsaza.femas.common.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.talsaza.femas.common.manager.FmStorageManager;

/**
 * Base of the native pages: applies full screen and keep-screen-on, then sets the layout named by
 * getLayoutId(). sharedPreferences is the app's femas storage.
 */
public abstract class FmBaseActivity extends AppCompatActivity {

    protected SharedPreferences sharedPreferences;

    /**
     * @return the layout resource of this page
     */
    protected abstract int getLayoutId();

    protected boolean isFullScreen() {
        return false;
    }

    protected boolean isKeepScreenOn() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = FmStorageManager.getFmSharedPreferences(this);
        if (isFullScreen()) {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (isKeepScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        setContentView(getLayoutId());
    }
}
