/*
 * Full-screen guide page that closes on a tap on its root view or on the release of any key. The
 * isFullScreen override makes BaseActivity request the no-title, full-screen window before the
 * layout is set.
 */
package com.brivelia.live;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.brivelia.live.base.BaseActivity;
import com.xw.app.main.R;

/**
 * The guide shown on the first start: how the remote drives the live screen. Any key or click
 * returns to the live screen, which then marks the guide as seen.
 */
public class GuidePageActivity extends BaseActivity {

    @Override
    protected boolean isFullScreen() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        findViewById(R.id.guide_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Returning true consumes the release of every key, Back included, so nothing else handles
        // it.
        finish();
        return true;
    }
}
