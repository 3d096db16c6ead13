/*
 * Builds one dialog layout and fills it from an ExitInfo, which setExitInfo can replace later
 * without rebuilding the dialog. Clicks on the poster and on the item rows first go through
 * report. They then hand a channel vid to the subclass's playChannel, or go to launchApp, which
 * starts an installed app or begins a download. The host context is kept for launching, toasts and
 * the casts to VstLiveActivity, and BACK never closes the dialog itself.
 */
package com.brivelia.live.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivelia.dev.common.util.HintUtil;
import com.brivelia.dev.common.util.LogUtil;
import com.brivelia.dev.common.util.ThreadUtil;
import com.brivelia.dev.common.widget.Toast;
import com.brivelia.live.VstLiveActivity;
import com.brivelia.live.bean.ExitInfo;
import com.brivelia.live.helper.DownloadTask;
import com.bumptech.glide.Glide;
import com.xw.app.main.R;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * The body of the exit and shop dialogs: an ExitInfo's recommendation (its picture, or the ad slot
 * when app = 11) with its items, "继续观看", and BACK as the way out. A click plays the
 * recommendation's channel, or launches its app (action + pkname, with the extras), or downloads
 * and installs it from apkurl when it is not installed. How the live screen plays a channel is
 * the subclass's (playChannel); BACK leaves through VstLiveActivity.handleBackPress.
 */
public abstract class RecommendDialog extends Dialog {
    private static final String TAG = "RecommendDialog";
    /** the context the dialog was made with: the live screen */
    protected final Context mHost;
    private final TextView mTitle;
    private final TextView mSubTitle;
    private final TextView mScore;
    private final ImageView mPoster;
    private final ViewGroup mAdContainer;
    private final LinearLayout mItems;
    private final View mRecommend;
    private ExitInfo mExitInfo;
    /**
     * Prefix for click reports; when null or empty, the title is reported alone.
     */
    private String mEntry;

    protected RecommendDialog(Context context, ExitInfo exitInfo, int heading) {
        super(context);
        mHost = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_exit);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ((TextView) findViewById(R.id.exit_heading)).setText(heading);
        mRecommend = findViewById(R.id.exit_recommend);
        mTitle = (TextView) findViewById(R.id.exit_title);
        mSubTitle = (TextView) findViewById(R.id.exit_subtitle);
        mScore = (TextView) findViewById(R.id.exit_score);
        mPoster = (ImageView) findViewById(R.id.exit_poster);
        mAdContainer = (ViewGroup) findViewById(R.id.exit_ad_container);
        mItems = (LinearLayout) findViewById(R.id.exit_items);
        mPoster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The info is read at click time, so after setExitInfo the poster acts on the new
                // recommendation.
                ExitInfo info = mExitInfo;
                if (info == null) {
                    return;
                }
                report(info.title);
                // A channel vid wins over any app fields, and the dialog is dismissed before the
                // channel plays.
                if (!TextUtils.isEmpty(info.channelVid)) {
                    dismiss();
                    playChannel(info.channelVid);
                } else {
                    // The name used in toasts falls back to the title.
                    launchApp(info.action, info.pkname, info.extras, info.apkurl,
                            TextUtils.isEmpty(info.appname) ? info.title : info.appname);
                }
            }
        });
        findViewById(R.id.exit_stay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Runs last, after every view field is set, because setExitInfo uses them.
        setExitInfo(exitInfo);
    }

    /** Plays a channel of the live screen. */
    protected abstract void playChannel(String channelVid);

    /** BACK while the dialog shows: the live screen's way out. */
    @Override
    public void onBackPressed() {
        // The dialog does not dismiss on BACK; with any other host, BACK does nothing.
        if (mHost instanceof VstLiveActivity) {
            ((VstLiveActivity) mHost).handleBackPress();
        }
    }

    /** The APP_QUIT ad's slot, 600x400 in design units; shown for the ad entry (app = 11). */
    public ViewGroup getContainer() {
        return mAdContainer;
    }

    /** Where the user came from, for the click report. */
    public void setEntry(String entry) {
        mEntry = entry;
    }

    /** Shows a recommendation; null shows none. */
    public void setExitInfo(ExitInfo exitInfo) {
        mExitInfo = exitInfo;
        // The previous recommendation's rows are removed first, so repeated calls don't stack
        // items.
        mItems.removeAllViews();
        mRecommend.setVisibility(exitInfo == null ? View.GONE : View.VISIBLE);
        // With nothing to show, only 继续观看 remains and it takes focus.
        if (exitInfo == null) {
            findViewById(R.id.exit_stay).requestFocus();
            return;
        }
        // app 11 marks the ad entry: the ad slot replaces the poster and no picture is loaded.
        boolean ad = exitInfo.app == 11;
        mAdContainer.setVisibility(ad ? View.VISIBLE : View.GONE);
        mPoster.setVisibility(ad ? View.GONE : View.VISIBLE);
        // bg is preferred; minLogo is used when bg is empty.
        String picture = TextUtils.isEmpty(exitInfo.bg) ? exitInfo.minLogo : exitInfo.bg;
        // Clearing first stops an earlier, slower load from landing on the poster after this one,
        // and leaves it empty when there is no picture.
        Glide.clear(mPoster);
        if (!ad && !TextUtils.isEmpty(picture)) {
            Glide.with(getContext()).load(picture).into(mPoster);
        }
        mTitle.setText(exitInfo.title);
        mSubTitle.setText(exitInfo.subTitle);
        // The score is put into the exit_score format; an empty score clears the field.
        mScore.setText(TextUtils.isEmpty(exitInfo.score) ? "" : getContext().getString(R.string.exit_score, exitInfo.score));
        if (exitInfo.items != null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            for (final ExitInfo.ExitInfoItem item : exitInfo.items) {
                View row = inflater.inflate(R.layout.item_exit_recommend, mItems, false);
                ((TextView) row.findViewById(R.id.exit_item_title)).setText(item.title);
                ((TextView) row.findViewById(R.id.exit_item_subtitle)).setText(item.subTitle);
                if (!TextUtils.isEmpty(item.icon)) {
                    Glide.with(getContext()).load(item.icon).into((ImageView) row.findViewById(R.id.exit_item_icon));
                }
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        report(item.title);
                        // Item rows pass no apkurl, so an item whose app is not installed only
                        // gets the not-installed toast.
                        launchApp(item.action, item.pkname, item.extras, null, item.title);
                    }
                });
                mItems.addView(row);
            }
        }
        (ad ? findViewById(R.id.exit_stay) : mPoster).requestFocus();
    }

    private void report(String title) {
        // With an entry, the report reads entry|&title; entry "menu" and title "News" give
        // "menu|&News".
        HintUtil.reportClick(mHost, TextUtils.isEmpty(mEntry) ? title : mEntry + "|&" + title);
    }

    /**
     * Starts the app (its action with pkname, or pkname's launcher), else downloads and installs
     * it from apkurl.
     */
    private void launchApp(String action, String pkname, String extras, String apkurl, String name) {
        PackageManager pm = mHost.getPackageManager();
        Intent intent = null;
        // An action intent is limited to pkname when one is given. Without an action, pkname's
        // launcher intent is used, which is null when the package has none.
        if (!TextUtils.isEmpty(action)) {
            intent = new Intent(action);
            if (!TextUtils.isEmpty(pkname)) {
                intent.setPackage(pkname);
            }
        } else if (!TextUtils.isEmpty(pkname)) {
            intent = pm.getLaunchIntentForPackage(pkname);
        }
        // resolveActivity checks that some activity takes the intent before startActivity, so a
        // missing app falls through to the download or the toast.
        if (intent != null && pm.resolveActivity(intent, 0) != null) {
            putExtras(intent, extras);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mHost.startActivity(intent);
            dismiss();
        } else if (!TextUtils.isEmpty(apkurl)) {
            // The download runs through ThreadUtil with no progress bar and is named after pkname,
            // or "recommend"; the dialog closes at once.
            ThreadUtil.execute(new DownloadTask(mHost, apkurl, (ProgressBar) null,
                    TextUtils.isEmpty(pkname) ? "recommend" : pkname, null));
            Toast.makeText(mHost, mHost.getString(R.string.exit_downloading, name)).show();
            dismiss();
        } else {
            Toast.makeText(mHost, mHost.getString(R.string.exit_not_installed, name)).show();
        }
    }

    /**
     * Puts the extras of a recommendation, a JSON object, into the intent: strings, whole numbers
     * (int, or long when too big), decimals and booleans keep their type. Returns the intent.
     */
    public static Intent putExtras(Intent intent, String extras) {
        // A null intent or empty extras returns the intent untouched, so a launcher intent can be
        // passed straight through.
        if (intent == null || TextUtils.isEmpty(extras)) {
            return intent;
        }
        try {
            // Extras that don't parse as a JSON object add nothing, and the intent comes back
            // unchanged.
            JSONObject json = new JSONObject(extras);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = json.get(key);
                // Types follow the JSON parser: a whole number that fits in an int arrives as
                // Integer, a larger one as Long, and any other number is put as a double. Nested
                // objects, arrays and JSON null are put as their text.
                if (value instanceof Integer) {
                    intent.putExtra(key, (Integer) value);
                } else if (value instanceof Long) {
                    intent.putExtra(key, (Long) value);
                } else if (value instanceof Number) {
                    intent.putExtra(key, ((Number) value).doubleValue());
                } else if (value instanceof Boolean) {
                    intent.putExtra(key, (Boolean) value);
                } else {
                    intent.putExtra(key, String.valueOf(value));
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "extras not an object: " + extras);
        }
        return intent;
    }
}
