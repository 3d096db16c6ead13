package com.brivelia.live.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.brivelia.dev.common.base.ComponentContext;
import com.brivelia.dev.common.preference.PreferenceUtil;
import com.xw.app.main.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

    private FragmentActivity activity;
    private ListView list;

    @Before
    public void openSettings() {
        ComponentContext.setApplication(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SettingFragment fragment = new SettingFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        list = (ListView) fragment.getView().findViewById(R.id.lv_setting);
    }

    private SettingItem row(int position) {
        return (SettingItem) list.getAdapter().getItem(position);
    }

    private int rowTitled(String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(row(i).title)) {
                return i;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private void click(String title) {
        int position = rowTitled(title);
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        View view = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(view, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theTopListOpensTheProvincesAndSavesTheChosenOne() {
        assertEquals(9, list.getAdapter().getCount());
        assertEquals("上下键换台", row(0).title);
        assertEquals("音量", row(8).title);

        click("所在地区");
        assertEquals(34, list.getAdapter().getCount());
        assertEquals("province", row(0).parentKey);
        click("上海");
        assertEquals("上海", PreferenceUtil.getString("province"));
    }

    @Test
    public void aToggleRowSavesItsFlippedValue() {
        assertEquals(Boolean.TRUE, row(rowTitled("自动换源")).value);
        click("自动换源");
        assertFalse(PreferenceUtil.getBoolean("auto_change_source", true));
        assertEquals(Boolean.FALSE, row(rowTitled("自动换源")).value);
    }

    @Test
    public void backFromASubListReturnsToTheRowThatOpenedIt() {
        int timeoutRow = rowTitled("换源超时");
        click("换源超时");
        assertEquals(3, list.getAdapter().getCount());
        click("30秒");
        assertEquals("30秒", PreferenceUtil.getString("connect_timeout"));

        list.requestFocus();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertEquals(9, list.getAdapter().getCount());
        assertEquals(timeoutRow, list.getSelectedItemPosition());
        assertEquals("30秒", row(timeoutRow).value);
    }
}
