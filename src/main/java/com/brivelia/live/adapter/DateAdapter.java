/*
 * Labels each date row by comparing calendar days, formatted as yyyyMMdd in the Chinese locale,
 * with the current time from TimeUtil.
 */
package com.brivelia.live.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.brivelia.dev.common.time.TimeUtil;
import com.xw.app.main.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The seven days of the programme guide (epoch ms, the oldest first): 今天, 昨天, else the date
 * and weekday.
 */
public class DateAdapter extends LiveListAdapter<Long> {
    private static final long DAY = 24 * 60 * 60 * 1000L;

    public DateAdapter(Context context) {
        super(context);
    }

    @Override
    protected int rowLayout() {
        return R.layout.ly_live_date_item;
    }

    @Override
    protected void bind(View row, Long date, int position) {
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        long now = TimeUtil.getCurrentTime(context);
        String text;
        // Comparing formatted days rather than millisecond differences makes any time on the same
        // calendar day match. Yesterday is the day that contains now minus 24 hours.
        if (day.format(new Date(date)).equals(day.format(new Date(now)))) {
            text = context.getString(R.string.date_today);
        } else if (day.format(new Date(date)).equals(day.format(new Date(now - DAY)))) {
            text = context.getString(R.string.date_yesterday);
        } else {
            // Other days show month-day and the weekday name as formatted for the Chinese locale.
            text = new SimpleDateFormat("MM-dd E", Locale.CHINA).format(new Date(date));
        }
        ((TextView) row.findViewById(R.id.date_text)).setText(text);
    }
}
