/*
 * Launches VstLiveActivity over stubs/live-data and prints what it shows instead of asserting it,
 * so it never fails on content. The advanceUntil results are ignored. It prints three things: the
 * channel and source after start, the categories and channels of the list after OK with the
 * selected ones marked, and the channel after the list closes and DOWN is pressed. The
 * printPlaying helper builds the source line from the service's base URL and the rule's last
 * opened path.
 */
package com.brivelia.live;

import static com.brivelia.live.LiveServiceRule.advanceUntil;

import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;

import com.brivelia.live.adapter.LiveListAdapter;
import com.brivelia.live.db.ChannelType;
import com.brivelia.live.db.LiveChannel;
import com.xw.app.main.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * The app's start, the host's part only: the live service stand-in over the sample data
 * stubs/live-data, VstLiveActivity run by Robolectric, and what the screen shows printed: the
 * channel playing and the source the player opened, the channel list after OK, the channel after
 * DOWN. Not a test (no *Test name): mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class Start {
    @Rule
    public LiveServiceRule live = new LiveServiceRule(new File("stubs/live-data"));

    private VstLiveActivity activity;

    @Test
    public void run() throws Exception {
        activity = live.startLive();
        LiveControllerManager manager = activity.liveControllerManager;
        // Waits until a stream has been opened and the player's state is at least 2 before
        // printing.
        advanceUntil(() -> live.opened() != null && manager.getVideoPlayer().getCurrentState() >= 2);
        printPlaying("start");

        live.press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        LiveListAdapter<?> types = adapter(R.id.typeListView), channels = adapter(R.id.channelListView);
        // Waits until the list controller shows and the channel adapter has a selection, so that
        // both printed lists carry a marker.
        advanceUntil(() -> manager.isShowing("liveMainController") && channels.getSelectedPosition() >= 0);
        StringBuilder categories = new StringBuilder();
        for (int i = 0; i < types.getItemCount(); i++) {
            String name = ((ChannelType) types.getItem(i)).name;
            // Wraps the selected category in brackets and separates the names with commas.
            categories.append(i == 0 ? "" : ", ").append(i == types.getSelectedPosition() ? "[" + name + "]" : name);
        }
        System.out.println("[OK] channel list, category " + ((ChannelType) types.getItem(types.getSelectedPosition())).name
                + " (categories: " + categories + "), channels:");
        for (int i = 0; i < channels.getItemCount(); i++) {
            LiveChannel channel = (LiveChannel) channels.getItem(i);
            System.out.println((i == channels.getSelectedPosition() ? "  > " : "    ") + channel.mNum + " " + channel.name);
        }

        // DOWN is sent only after the list has closed, so that it reaches playback and not the
        // list.
        advanceUntil(() -> !manager.isShowing());// the list closes by itself
        live.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        advanceUntil(() -> live.opened() != null && manager.getVideoPlayer().getCurrentState() >= 2);
        printPlaying("DOWN");
    }

    private LiveListAdapter<?> adapter(int list) {
        return (LiveListAdapter<?>) ((RecyclerView) activity.findViewById(list)).getAdapter();
    }

    private void printPlaying(String after) {
        LiveControllerManager manager = activity.liveControllerManager;
        LiveChannel channel = manager.getLiveChannel();
        System.out.println("[" + after + "] playing " + manager.getLiveType().name + " / " + channel.mNum + " "
                + channel.name + " (" + channel.vid + "), source " + live.service.getBaseUrl() + "/stream/" + live.opened());
    }
}
