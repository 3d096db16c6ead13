/*
 * One shared instance manages the overlays over the live picture. An activity calls attach and
 * then create with the video's parent, and bind once a channel's EPG-bar logo address is known.
 * The show methods then add views into that parent, or open pop-ups anchored to it. Views are
 * built lazily and rebuilt when the Context differs, so the instance can outlive an activity;
 * release detaches them all and drops every Context. The buffering part records a switch time and
 * a stall count, which resumeChannel turns into a timing log when the picture returns.
 */
package com.brivelia.live.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivelia.dev.common.util.LogUtil;
import com.brivelia.dev.common.util.ScreenParameter;
import com.brivelia.dev.common.widget.LoadingPop;
import com.brivelia.dev.common.widget.NoticePop;
import com.brivelia.live.db.EpgProgram;
import com.brivelia.live.db.LiveChannel;
import com.brivelia.live.widget.ProgramPop;
import com.brivelia.player.Media.VideoView;
import com.bumptech.glide.Glide;
import com.xw.app.main.R;

/**
 * The overlays of the live picture, drawn over the video's parent (the anchor, a RelativeLayout):
 * the buffering pop, the channel-number box, the EPG window (the {@link ProgramPop} with the
 * channel's EPG-bar logo and the content-ad slot), the catch-up / time-shift / live banners and
 * the notice pop. One for the app; {@link #release()} lets go of the activity.
 */
public class LiveController {
    private static final String TAG = "LiveController";
    /** design units between a box or banner and the edge of the picture */
    private static final int EDGE = 40;

    /**
     * Made by the first getInstance and never cleared, so it outlives release, which only empties
     * its fields.
     */
    private static LiveController sInstance;

    /**
     * Replaced by attach, create and bind; setNumText and loadEpgAD build with it.
     */
    private Context mContext;
    private LoadingPop.ILoadingControl mLoadingControl;
    /**
     * Set by create, or by bind from the video's parent only while still null.
     */
    private ViewGroup mAnchor;
    private final Buffering mBuffering = new Buffering();
    private NumView mNumView;
    private ProgramPop mProgramPop;
    /**
     * The channel whose number and name setEpg writes; set by showEpgWindow.
     */
    private LiveChannel mEpgChannel;
    /**
     * Kept outside the pop so that a rebuilt ProgramPop gets the same ad-slot visibility through
     * ensureProgramPop and setEpg.
     */
    private boolean mAdFinished;
    private String mEpgAdUrl;
    private NoticePop mNoticePop;
    private TextView mPlaybackBanner;
    private TextView mTimeShiftBanner;
    private TextView mLiveBanner;

    public static synchronized LiveController getInstance() {
        if (sInstance == null) {
            sInstance = new LiveController();
        }
        return sInstance;
    }

    /** The buffering part (getController(0)): its pop and the channel switch it waits for. */
    public static class Buffering {
        /**
         * Made by create or by the first showBuffering; release sets it to null.
         */
        private LoadingPop mPop;
        /** elapsedRealtime of the switch whose picture is awaited, 0 = none */
        private long mChangeTime;
        /** times the pop came up since the play (or the retry count) started */
        private int mStalls;

        /** Hides the pop and forgets the awaited switch and the stalls. */
        public void reset() {
            if (mPop != null) {
                mPop.dismiss();
            }
            mChangeTime = 0;
            mStalls = 0;
        }
    }

    /** The box showing the channel number being typed, at the top right of the picture. */
    public static class NumView {
        private final TextView mText;

        NumView(Context context) {
            // Inflated without a parent, so it has no layout params until showOn adds its own.
            mText = (TextView) LayoutInflater.from(context).inflate(R.layout.ly_live_num, null);
        }

        /** Puts the box over the anchor and shows it. */
        public void showAt(ViewGroup anchor) {
            showOn(mText, anchor, RelativeLayout.ALIGN_PARENT_RIGHT);
        }
    }

    /** The loading texts come from the control. */
    public LiveController attach(Context context, LoadingPop.ILoadingControl control) {
        // Must come before create, because create and showBuffering pass mLoadingControl into the
        // new LoadingPop.
        mContext = context;
        mLoadingControl = control;
        return this;
    }

    /** Builds the buffering pop for the anchor (the video's parent) the overlays go on. */
    public void create(Context context, ViewGroup anchor) {
        mContext = context;
        mAnchor = anchor;
        // Reset first, so the previous pop is dismissed before it is replaced.
        mBuffering.reset();
        mBuffering.mPop = new LoadingPop(context, mLoadingControl);
    }

    /** Closes every overlay and lets go of the activity. */
    public void release() {
        // Every pop is dismissed and every view is removed from its parent, so no overlay stays in
        // the old activity's layout.
        mBuffering.reset();
        mBuffering.mPop = null;
        hideEpgWindow();
        if (mNoticePop != null) {
            mNoticePop.dismiss();
        }
        // Views never built are null in the array, and the loop skips them.
        View[] views = {mNumView == null ? null : mNumView.mText, mPlaybackBanner, mTimeShiftBanner, mLiveBanner};
        for (View view : views) {
            if (view != null && view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
        mNumView = null;
        mProgramPop = null;
        mNoticePop = null;
        mPlaybackBanner = mTimeShiftBanner = mLiveBanner = null;
        mEpgChannel = null;
        mAnchor = null;
        mContext = null;
        mLoadingControl = null;
    }

    // ---- buffering

    /** Shows the buffering pop; changeTime > 0 is the switch whose first picture is awaited. */
    public void showBuffering(Context context, ViewGroup anchor, long changeTime) {
        // Makes the pop here if create never ran.
        if (mBuffering.mPop == null) {
            mBuffering.mPop = new LoadingPop(context, mLoadingControl);
        }
        // A zero or negative time keeps the awaited switch, so stalls during one switch do not
        // overwrite its start time.
        if (changeTime > 0) {
            mBuffering.mChangeTime = changeTime;
        }
        // Every call counts, including the first one made for the switch itself.
        mBuffering.mStalls++;
        // Without a window token, the pop is not shown, but the time and the count are still
        // recorded.
        if (isAttached(anchor)) {
            mBuffering.mPop.show(anchor);
        }
    }

    /**
     * The picture is back: hides the buffering pop. Returns 0 when this ends an awaited channel
     * switch (the caller's switch time is used up), -1 to keep the caller's value.
     */
    public long resumeChannel(long changeTime, Handler handler) {
        if (mBuffering.mPop != null) {
            mBuffering.mPop.dismiss();
        }
        // The caller's time wins over the stored one. Example: caller 0, stored 5000, now 5800
        // logs "picture 800 ms after the switch" and returns 0; if both are 0, it returns -1.
        long switchTime = changeTime > 0 ? changeTime : mBuffering.mChangeTime;
        // Cleared in every case, so a later resume without a new switch returns -1.
        mBuffering.mChangeTime = 0;
        if (switchTime <= 0) {
            return -1;
        }
        LogUtil.i(TAG, "picture " + (SystemClock.elapsedRealtime() - switchTime) + " ms after the switch, "
                + mBuffering.mStalls + " loading");
        return 0;
    }

    /** A new play of the channel starts: the stall count starts again. */
    public void resetRetry() {
        // Only the count restarts; an awaited switch time stays.
        mBuffering.mStalls = 0;
    }

    /** The overlay part at an index; 0 = the buffering part, the only indexed one. */
    public Buffering getController(int index) {
        return index == 0 ? mBuffering : null;
    }

    // ---- number box

    /** The number box, made on first use. */
    public NumView getNumView(Context context) {
        // With no box yet and a null context, this returns null.
        if (mNumView == null && context != null) {
            mNumView = new NumView(context);
        }
        return mNumView;
    }

    public NumView setNumText(String text) {
        // The box is built with the last context given to attach, create or bind.
        NumView view = getNumView(mContext);
        view.mText.setText(text);
        return view;
    }

    /** Shows a number in the box, where it was last shown (else on the anchor). */
    public void showNumKey(int num) {
        // The box stays in the parent it already has; otherwise it goes on the anchor. showOn does
        // nothing when both are null.
        ViewGroup parent = mNumView != null && mNumView.mText.getParent() instanceof ViewGroup
                ? (ViewGroup) mNumView.mText.getParent() : mAnchor;
        setNumText(String.valueOf(num)).showAt(parent);
    }

    public void hideNumKey() {
        if (mNumView != null) {
            // Only hidden: the box stays in its parent, so the next showNumKey reuses it in place.
            mNumView.mText.setVisibility(View.GONE);
        }
    }

    // ---- EPG window

    /** The EPG-bar logo and content-ad slot belong to this channel's window from now on. */
    public LiveController bind(Context context, VideoView videoView, String epgAdUrl, Handler handler) {
        mContext = context;
        // bind takes the video's parent only when create has not set an anchor.
        if (mAnchor == null && videoView != null && videoView.getParent() instanceof ViewGroup) {
            mAnchor = (ViewGroup) videoView.getParent();
        }
        ensureProgramPop(context);
        // Only stored here; loadEpgAD shows it.
        mEpgAdUrl = epgAdUrl;
        return this;
    }

    /** Loads the channel's EPG-bar logo (given to bind) into the EPG window; none hides it. */
    public void loadEpgAD() {
        if (mProgramPop == null) {
            return;
        }
        ImageView logo = (ImageView) mProgramPop.getContentView().findViewById(R.id.program_logo);
        // A null or empty address clears and hides the logo, so the old channel's image does not
        // remain.
        if (TextUtils.isEmpty(mEpgAdUrl)) {
            logo.setImageDrawable(null);
            logo.setVisibility(View.GONE);
            return;
        }
        logo.setVisibility(View.VISIBLE);
        try {
            // A failure here is only logged; there is no retry.
            Glide.with(mContext).load(mEpgAdUrl).into(logo);
        } catch (Exception e) {
            LogUtil.e(TAG, "logo " + mEpgAdUrl + ": " + e);
        }
    }

    /** The content-ad slot (260x100) of the EPG window; there once bind has run. */
    public ViewGroup getContainer() {
        return mProgramPop == null ? null : mProgramPop.getContainer();
    }

    /** The content ad has loaded: the EPG window shows its slot. */
    public void setAdFinished(boolean finished) {
        mAdFinished = finished;
        if (mProgramPop != null) {
            // The content-ad slot's visibility follows the flag directly: VISIBLE when finished,
            // GONE otherwise.
            mProgramPop.getContainer().setVisibility(finished ? View.VISIBLE : View.GONE);
        }
    }

    public void showEpgWindow(Context context, ViewGroup anchor, LiveChannel channel, EpgProgram current, EpgProgram next) {
        // The pop is rebuilt if the context has changed.
        ensureProgramPop(context);
        mEpgChannel = channel;
        // The programmes are set even when the anchor is not attached, so the next show already
        // has them.
        setEpg(current, next);
        if (isAttached(anchor)) {
            mProgramPop.show(anchor);
        }
    }

    /** New programmes for the channel the window shows. */
    public void setEpg(EpgProgram current, EpgProgram next) {
        if (mProgramPop == null) {
            return;
        }
        String label = "";
        if (mEpgChannel != null) {
            // Example: mNum 12 and name "News" give "12  News"; a negative mNum gives only the
            // name.
            label = (mEpgChannel.mNum >= 0 ? mEpgChannel.mNum + "  " : "") + mEpgChannel.name;
        }
        mProgramPop.setProgram(label, current == null ? null : current.title, next == null ? null : next.title);
        // Reapplies the slot visibility after the new programmes are set.
        setAdFinished(mAdFinished);
    }

    public void hideEpgWindow() {
        if (mProgramPop != null) {
            mProgramPop.dismiss();
        }
    }

    public boolean isEpgWindowShowing() {
        return mProgramPop != null && mProgramPop.isShowing();
    }

    public ProgramPop getProgramPop() {
        return mProgramPop;
    }

    private void ensureProgramPop(Context context) {
        // Compares context identity; another context gets a new pop after the old one is
        // dismissed.
        if (mProgramPop != null && mProgramPop.getContentView().getContext() == context) {
            return;
        }
        hideEpgWindow();
        mProgramPop = new ProgramPop(context);
        // The new pop starts with the remembered ad state.
        setAdFinished(mAdFinished);
    }

    // ---- banners

    public LiveController prepare(Context context) {
        // The banner is reused unless the context differs.
        mPlaybackBanner = banner(context, mPlaybackBanner, R.string.banner_playback);
        return this;
    }

    /** Catch-up plays: its banner replaces the time-shift one. */
    public void showPlayback(Context context, ViewGroup anchor) {
        // The catch-up and time-shift banners take the same top-left spot, so the other one is
        // hidden first.
        clearTimeShift();
        showOn(prepare(context).mPlaybackBanner, anchor, RelativeLayout.ALIGN_PARENT_LEFT);
    }

    public LiveController prepareTimeShift(Context context) {
        mTimeShiftBanner = banner(context, mTimeShiftBanner, R.string.banner_time_shift);
        return this;
    }

    /** Time shift plays: its banner replaces the catch-up one. */
    public void showTimeShift(Context context, ViewGroup anchor) {
        clearHuibo();
        showOn(prepareTimeShift(context).mTimeShiftBanner, anchor, RelativeLayout.ALIGN_PARENT_LEFT);
    }

    public LiveController prepareLiveMain(Context context) {
        mLiveBanner = banner(context, mLiveBanner, R.string.banner_live);
        return this;
    }

    /** The channel list opened on live: the live banner, at the top right. */
    public void showLiveMain(Context context, ViewGroup anchor) {
        showOn(prepareLiveMain(context).mLiveBanner, anchor, RelativeLayout.ALIGN_PARENT_RIGHT);
    }

    public void hideLiveMain() {
        hide(mLiveBanner);
    }

    public void clearHuibo() {
        hide(mPlaybackBanner);
    }

    public void clearTimeShift() {
        hide(mTimeShiftBanner);
    }

    private static TextView banner(Context context, TextView banner, int text) {
        // A new banner is inflated for a new context; showOn later gives it layout params when
        // adding it.
        if (banner == null || banner.getContext() != context) {
            banner = (TextView) LayoutInflater.from(context).inflate(R.layout.ly_live_banner, null);
            banner.setText(text);
        }
        return banner;
    }

    private static void hide(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /** Puts a view at the top of the anchor, on the side of the rule, and shows it in front. */
    private static void showOn(View view, ViewGroup anchor, int sideRule) {
        // With no anchor, the view is neither added nor shown.
        if (anchor == null) {
            return;
        }
        // The view is added only when its parent differs: a repeated show does not add it twice,
        // and a view under another parent is moved.
        if (view.getParent() != anchor) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(sideRule);
            // EDGE is used as raw pixels here, while showNotice scales it with
            // ScreenParameter.getFitSize.
            params.setMargins(EDGE, EDGE, EDGE, EDGE);
            anchor.addView(view, params);
        }
        view.setVisibility(View.VISIBLE);
        // Raised above the video and any overlays added earlier.
        view.bringToFront();
    }

    // ---- notice

    /** The notice pop (it needs an activity; null without one), acting through the control. */
    public NoticePop getNoticePop(Context context, NoticePop.INoticeControl control) {
        // Made once, and only from an Activity; the control is replaced on every call.
        if (mNoticePop == null && context instanceof Activity) {
            mNoticePop = new NoticePop((Activity) context);
        }
        if (mNoticePop != null) {
            mNoticePop.setNoticeControl(control);
        }
        return mNoticePop;
    }

    /** Shows the notice at the bottom right of the picture. */
    public void showNotice(Context context, ViewGroup anchor) {
        if (mNoticePop != null && isAttached(anchor)) {
            // EDGE is converted for this screen before it is used as the offset from the bottom
            // right.
            int edge = ScreenParameter.getFitSize(context, EDGE);
            // Shows nothing if getNoticePop never made the pop.
            mNoticePop.showAtLocation(anchor, Gravity.RIGHT | Gravity.BOTTOM, edge, edge);
        }
    }

    // ---- resets

    /** Another channel: the window and the notice of the old one close. */
    public void onChannelSwitch() {
        // The number box and the banners are left as they are.
        hideEpgWindow();
        if (mNoticePop != null) {
            mNoticePop.dismiss();
        }
    }

    /** Another source of the channel: the EPG window closes and the stall count starts again. */
    public void onChangeSource() {
        hideEpgWindow();
        resetRetry();
    }

    /** The EPG-bar logo and content ad of the old channel go until the new ones load. */
    public void resetAds() {
        // The address is cleared first, so the following loadEpgAD hides the logo; the ad slot is
        // hidden as well.
        mEpgAdUrl = null;
        setAdFinished(false);
        loadEpgAD();
    }

    private static boolean isAttached(View anchor) {
        // A view has a window token only while attached to a window, and the pop-ups are shown
        // only then.
        return anchor != null && anchor.getWindowToken() != null;
    }
}
