/*
 * Drives the live activity with remote-control key events against the data in the live-data folder
 * and checks how the panel's roots, categories, channels and recommended-apps lists swap
 * visibility and focus. The press helper sends each key down then up and imitates the window's
 * focus search for a down arrow that no view takes. It then steps the main looper so that posted
 * work finishes before the next assertion. The test presses nothing until the controller manager
 * reports its data loaded, and tearDown calls SoManagerUtil.exit after every test.
 */
package com.brivelia.live.controller;

import static com.brivelia.live.LiveServiceRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.brivelia.SoManager.SoManagerUtil;
import com.brivelia.dev.common.preference.PreferenceUtil;
import com.brivelia.dev.common.widget.RecyclerView;
import com.brivelia.live.LiveServiceRule;
import com.brivelia.live.VstLiveActivity;
import com.brivelia.live.adapter.TypeAdapter;
import com.xw.app.main.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LiveMainControllerTest {
    @Rule
    public LiveServiceRule live = new LiveServiceRule(new File("stubs/live-data"));

    private VstLiveActivity activity;

    @After
    public void tearDown() {
        SoManagerUtil.exit();
    }

    /** A remote key; an arrow key nobody takes moves the focus, as the window does. */
    private void press(int keyCode) throws Exception {
        Thread.sleep(350); // the panel takes one left/right key in 300 ms
        // The focus is read before dispatch, so the fallback search starts from the view that held
        // it when the key arrived.
        View focused = activity.getWindow().getCurrentFocus();
        boolean taken = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        // Only a down arrow falls back to a focus search; any other key that nobody takes simply
        // does nothing here.
        if (!taken && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            focused.focusSearch(View.FOCUS_DOWN).requestFocus();
        }
        // Ten rounds of 100 ms of looper time, with short real sleeps between them, advance the
        // clock by one second per key and give background threads time to post their results.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    private String focusedText() {
        // Reads the label inside the focused row; it throws if nothing has focus or the focused
        // view has no txt_textview.
        return ((TextView) activity.getWindow().getCurrentFocus().findViewById(R.id.txt_textview)).getText().toString();
    }

    @Test
    public void leftInTheCategoriesOpensTheRootsWhoseCategoriesOrRecommendedAppsShow() throws Exception {
        // Stored before buildActivity, so the value is already in place while the activity sets
        // itself up.
        PreferenceUtil.putBoolean("is_show_bootpage", false);
        activity = Robolectric.buildActivity(VstLiveActivity.class).setup().get();
        // No key is pressed until the controller manager exists and reports its data loaded.
        assertTrue(waitFor(() -> activity.liveControllerManager != null && activity.liveControllerManager.isDataInit()));
        final View roots = activity.findViewById(R.id.rootLayout);
        final View types = activity.findViewById(R.id.typeLayout);
        final View apps = activity.findViewById(R.id.appLayout);
        TypeAdapter categories = (TypeAdapter) ((RecyclerView) activity.findViewById(R.id.typeListView)).getAdapter();

        // Center opens the panel. The first left keeps the roots hidden, and only the second opens
        // them, with the channel list turned invisible and focus on 频道.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(View.GONE, roots.getVisibility());
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(View.VISIBLE, roots.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.channelLayout).getVisibility());
        assertEquals("频道", focusedText());

        // Moving down to 索引 fills the category list with 26 letter categories, starting at A.
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("索引", focusedText());
        assertEquals(26, categories.getItemCount());
        assertEquals("A", categories.getItem(0).name);
        // Right from the roots closes them and brings the channel list back.
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(View.GONE, roots.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.channelLayout).getVisibility());

        // Left returns to the root focused last, 索引, not to the first root.
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("索引", focusedText());
        // Two more downs reach 应用推荐, which shows the apps list in place of the categories.
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("应用推荐", focusedText());
        assertEquals(View.VISIBLE, apps.getVisibility());
        assertEquals(View.GONE, types.getVisibility());
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        TextView app = (TextView) activity.getWindow().getCurrentFocus().findViewById(R.id.app_name);
        assertEquals("电视游戏", app.getText().toString());

        // Eleven seconds with no key pressed is past the panel's hide delay, and both the roots
        // and the apps list end up gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11)); // the panel hides itself
        assertEquals(View.GONE, roots.getVisibility());
        assertEquals(View.GONE, apps.getVisibility());
    }
}
