/*
 * Runs HuiboParseTask on replay links served by the rule's service and checks the HuiboInfo it
 * posts and caches. The n1 programme splits into three segments totalling 240 s. The info steps
 * through their URLs, maps a programme-wide seek to a segment and an offset within it, and reports
 * positions across segment boundaries. An unknown link posts a null result and caches nothing.
 */
package com.brivelia.live.playback.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.ArrayMap;

import com.brivelia.live.LiveServiceRule;
import com.brivelia.live.db.EpgProgram;
import com.brivelia.live.huibo.model.HuiboInfo;
import com.brivelia.player.Media.VideoView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HuiboParseTaskTest {
    @Rule
    public LiveServiceRule live = new LiveServiceRule();

    private final List<Message> messages = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            messages.add(Message.obtain(msg));
        }
    };

    /**
     * Runs the task on this thread, drains the main looper and expects exactly one message with
     * code 23. It removes that message so the list is empty for the next check.
     */
    private Message parse(EpgProgram program, ArrayMap<EpgProgram, HuiboInfo> map) {
        new HuiboParseTask(program, map, handler).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, messages.size());
        assertEquals(23, messages.get(0).what);
        return messages.remove(0);
    }

    private EpgProgram program(String path) {
        EpgProgram program = new EpgProgram();
        // Only id and huiboUrl are set; the same object is the key the task caches its result
        // under.
        program.id = "2";
        program.huiboUrl = live.service.getBaseUrl() + path;
        return program;
    }

    @Test
    public void segmentsAreSteppedAndSoughtAcrossAsOneProgramme() {
        ArrayMap<EpgProgram, HuiboInfo> map = new ArrayMap<>();
        EpgProgram program = program("/huibo/n1");
        HuiboInfo info = (HuiboInfo) parse(program, map).obj;
        assertSame(info, map.get(program));
        String stream = live.service.getBaseUrl() + "/stream/";

        assertEquals(stream + "n1-1.ts", info.getPlayUrl());
        assertEquals(stream + "n1-2.ts", info.nextUrl());
        assertEquals(stream + "n1-3.ts", info.nextUrl());
        assertNull(info.nextUrl());
        // nextUrl gives null after the last segment, and reset goes back to the first.
        info.reset();
        assertEquals(stream + "n1-1.ts", info.getPlayUrl());

        VideoView video = new VideoView(live.app);
        // 240000 ms is the whole programme, summed over its segments.
        assertEquals(240000, info.getDuration(video));
        // 150 s is 90 s into the second segment: it is played from there
        assertTrue(info.seekTo(150000, video, handler));
        shadowOf(Looper.getMainLooper()).idle();
        Message play = messages.remove(0);
        // A seek into a segment other than the current one does not move the player. It posts code
        // 26 with that segment's URL, and the offset within the segment goes in arg1.
        assertEquals(26, play.what);
        assertEquals(stream + "n1-2.ts", play.obj);
        assertEquals(90000, play.arg1);
        // seekPosition keeps the 90 s offset, and getPosition adds the 60 s of segment one to give
        // 150000.
        assertEquals(90000, info.seekPosition);
        assertEquals(150000, info.getPosition(video));

        // within the segment playing, the player seeks
        info.onPlayStarted();
        // 100 s is 40 s into segment two, the one now playing, so the player itself seeks to 40000
        // and no message is posted.
        assertTrue(info.seekTo(100000, video, handler));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(messages.isEmpty());
        assertEquals(40000, video.getPosition());
        assertEquals(100000, info.getPosition(video));
        // The current segment is still the second, so the next URL is the third.
        assertEquals(stream + "n1-3.ts", info.nextUrl());
    }

    @Test
    public void anUnknownProgrammeGivesNull() {
        ArrayMap<EpgProgram, HuiboInfo> map = new ArrayMap<>();
        // An unknown link yields null, and nothing is added to the cache.
        assertNull(parse(program("/huibo/missing"), map).obj);
        assertTrue(map.isEmpty());
    }
}
