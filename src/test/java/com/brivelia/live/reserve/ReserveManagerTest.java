package com.brivelia.live.reserve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;

import com.xw.app.main.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReserveManagerTest {
    private Application app;
    private ShadowAlarmManager alarms;
    private long start;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        start = System.currentTimeMillis() / 1000 + 3600;
    }

    @Test
    public void aScheduledReservationIsFoundAgainAndRemindsAtTheStart() {
        new ReserveItem(7, start, "CCTV-1", "新闻联播").schedule(app);

        assertTrue(ReserveManager.isReserved(app, new ReserveItem(7, start, "CCTV-1", "新闻联播")));
        assertFalse(ReserveManager.isReserved(app, new ReserveItem(8, start + 1800, "CCTV-1", "焦点访谈")));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(start * 1000, alarm.getTriggerAtMs());

        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("新闻联播"));
        assertFalse(ReserveManager.isReserved(app, new ReserveItem(7, start, "CCTV-1", "新闻联播")));
    }

    @Test
    public void aConflictIsReportedAndReplacedThroughTheDialog() {
        final ReserveItem news = new ReserveItem(7, start, "CCTV-1", "新闻联播");
        news.schedule(app);
        ReserveItem other = new ReserveItem(9, start, "CCTV-2", "经济半小时");
        assertNull(ReserveManager.findConflict(app, new ReserveItem(10, start + 1800, "CCTV-2", "对话")));
        ReserveItem conflict = ReserveManager.findConflict(app, other);
        assertTrue(news.isSame(conflict));

        // the choice as LiveControllerManager makes it
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReserveManager.showReserveDialog(activity, false, other, conflict, new ReserveCallback() {
            @Override
            public void onCancel(ReserveItem reserve) {
                reserve.cancel(app);
            }

            @Override
            public void onReserve(ReserveItem reserve, ReserveItem conflict) {
                ReserveManager.delete(app, conflict);
                conflict.cancel(app);
                reserve.schedule(app);
            }

            @Override
            public void onDismiss() {
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.reserve_confirm).performClick();

        assertFalse(dialog.isShowing());
        assertTrue(ReserveManager.isReserved(app, other));
        assertFalse(ReserveManager.isReserved(app, news));
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void aCancelledReservationIsGone() {
        ReserveItem news = new ReserveItem(7, start, "CCTV-1", "新闻联播");
        news.schedule(app);
        new ReserveItem(7, start, "CCTV-1", "新闻联播").cancel(app);

        assertFalse(ReserveManager.isReserved(app, news));
        assertNull(ReserveManager.findConflict(app, new ReserveItem(9, start, "CCTV-2", "经济半小时")));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
