/*
 * Exercises WheelEpgController through a ControllerManager with three numbered channels. The
 * listener's answers are controlled by the test: openKey tells the wheel which key opened it, the
 * playing channel is always b, and every channel the wheel switches to is appended to chosen. The
 * test shows that opening already makes one step in the opening key's direction, that arrow keys
 * step and wrap around, that the show timeout only closes the wheel, and that center hands over to
 * the main controller.
 */
package com.brivelia.live.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivelia.live.db.LiveChannel;
import com.xw.app.main.R;
import com.zxplayer.base.controller.ControllerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WheelEpgControllerTest {
    /**
     * show and isShowing find the wheel by this name, so it has to equal the name the wheel is
     * registered under by putController.
     */
    private static final String TAG = "wheelEpgController";

    private final ArrayList<LiveChannel> channels = new ArrayList<>();
    private final ArrayList<LiveChannel> chosen = new ArrayList<>();
    /**
     * Read through getKeyCode each time the wheel is shown, so changing it between shows changes
     * the direction of the first step.
     */
    private int openKey;
    private boolean listOpened;

    /**
     * The name is built from the vid, so channel c's row reads 频道c, with mNum as the number shown
     * before it.
     */
    private static LiveChannel channel(String vid, int num) {
        LiveChannel c = new LiveChannel();
        c.vid = vid;
        c.name = "频道" + vid;
        c.mNum = num;
        return c;
    }

    /**
     * Sends a down and an up through the manager's player key path rather than through a view.
     */
    private static void press(ControllerManager manager, int key) {
        manager.dispatchPlayerKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        manager.dispatchPlayerKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }

    @Test
    public void stepsInTheKeysDirectionAndPlaysEachChoice() {
        Context context = RuntimeEnvironment.getApplication();
        final LiveChannel a = channel("a", 1), b = channel("b", 2), c = channel("c", 3);
        channels.addAll(Arrays.asList(a, b, c));
        ControllerManager manager = new ControllerManager(context);
        WheelEpgController wheel = new WheelEpgController(context, manager);
        wheel.setControl(new WheelEpgController.WheelEpgListener() {
            @Override
            public int getKeyCode() {
                return openKey;
            }

            @Override
            public LiveChannel getLiveChannel() {
                return b;
            }

            @Override
            public ArrayList<LiveChannel> getLiveChannels() {
                return channels;
            }

            @Override
            public void onChangeLiveChannel(LiveChannel channel) {
                chosen.add(channel);
            }

            @Override
            public void showMainController() {
                listOpened = true;
            }
        });
        manager.putController(wheel);

        // opened by Down: one step down at once; Down wraps to the first, Up goes back
        openKey = KeyEvent.KEYCODE_DPAD_DOWN;
        // With b playing, opening by Down chooses c. Down past the last channel wraps to a, and Up
        // returns to c, so chosen reads c, a, c.
        manager.show(TAG, 2500);
        press(manager, KeyEvent.KEYCODE_DPAD_DOWN);
        press(manager, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(Arrays.asList(c, a, c), chosen);
        ViewGroup rows = (ViewGroup) wheel.findViewById(R.id.wheel_rows);
        // A row shows the number, two spaces and the name; the third row belongs to c, number 3.
        assertEquals("3  频道c", ((TextView) rows.getChildAt(2).findViewById(R.id.wheel_channel)).getText().toString());

        // the timeout only closes it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        // 2600 ms is past the 2500 ms given to show. The wheel closes, and chosen stays at three
        // entries because the timeout switches nothing.
        assertFalse(manager.isShowing(TAG));
        assertEquals(3, chosen.size());

        // opened by Up from the playing channel: one step up; OK opens the channel list
        openKey = KeyEvent.KEYCODE_DPAD_UP;
        // getLiveChannel still answers b, not the last chosen c, so the step up on opening lands
        // on a at once.
        manager.show(TAG, 2500);
        assertEquals(a, chosen.get(3));
        // Center calls showMainController and closes the wheel without switching, so chosen stays
        // at four.
        press(manager, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(listOpened);
        assertFalse(manager.isShowing(TAG));
        assertEquals(4, chosen.size());
    }
}
