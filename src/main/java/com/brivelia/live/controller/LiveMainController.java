/*
 * Drives a D-pad and touch live-TV panel with columns of roots, channel types, channels, EPG
 * programs and dates, filled from a LiveControlListener and a LiveControllerManager. show2
 * rebuilds the panel from the channel now playing. The notify methods (types, channels, EPGs, EPGs
 * by date, dates) fill a column's adapter, then use two chained global layout passes: the first
 * scrolls the chosen row into place and the second marks or focuses it. One LiveFocusListener
 * shared by all adapters turns clicks, focus changes and keys into those loads, while listViewType
 * records which column has focus and handleHorizontalKey opens, hides and slides columns. Row
 * focus in the type, channel and date columns is debounced at 500 ms through Handler messages and
 * a posted task, and the busy flag, set while a load runs, makes dispatchKeyEvent drop left and
 * right presses; setControl must come before createView, and createView before show2.
 */
package com.brivelia.live.controller;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.stats.DailyTask;
import com.umeng.analytics.MobclickAgent;
import com.brivelia.AppConfig;
import com.brivelia.SoManager.SoManagerUtil;
import com.brivelia.autofitviews.ImageView;
import com.brivelia.autofitviews.TextView;
import com.brivelia.dev.common.base.ComponentContext;
import com.brivelia.dev.common.http.HttpExecutor;
import com.brivelia.dev.common.preference.PreferenceUtil;
import com.brivelia.dev.common.time.TimeUtil;
import com.brivelia.dev.common.util.DeviceInfo;
import com.brivelia.dev.common.util.ListUtil;
import com.brivelia.dev.common.util.LogUtil;
import com.brivelia.dev.common.util.ScreenParameter;
import com.brivelia.dev.common.util.ThreadUtil;
import com.brivelia.dev.common.util.Utils;
import com.brivelia.dev.common.widget.RecyclerView;
import com.brivelia.dev.common.widget.Toast;
import com.brivelia.live.LiveControllerManager;
import com.brivelia.live.adapter.ChannelAdapter;
import com.brivelia.live.adapter.DateAdapter;
import com.brivelia.live.adapter.EpgAdapter;
import com.brivelia.live.adapter.RootAdapter;
import com.brivelia.live.adapter.TypeAdapter;
import com.brivelia.live.base.BaseInitializer;
import com.brivelia.live.bean.ChannelInfo;
import com.brivelia.live.db.ChannelType;
import com.brivelia.live.db.CustomChannelStore;
import com.brivelia.live.db.EpgProgram;
import com.brivelia.live.db.LiveChannel;
import com.brivelia.live.helper.LiveFocusListener;
import com.brivelia.live.pop.EditCustomPop;
import com.brivelia.live.recommendApp.RecommendAppView;
import com.brivelia.live.share.CustomNumLayout;
import com.brivelia.live.view.ChooseCustomDialog;
import com.brivelia.live.view.MyGridLayout;
import com.brivelia.player.parse.ChannelParser;
import com.brivelia.player.view.SelfBuildHelpDialog;
import com.xw.app.main.R;
import com.zxplayer.base.controller.Controller;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Controller whose view createView inflates; its manager shows it, calls show2 and hide2, and
 * its tag "liveMainController" is what MSG_HIDE checks with isShowing. The two-argument
 * constructor is the one that stores the context and the manager that the later steps read.
 */
public class LiveMainController extends Controller {

    private final static String TAG = "LiveMainController";

    /**
     * Static, so it is shared by every instance and spent once per process by showFavHintIfNeeded.
     */
    private static boolean sForceHintFlag = true;

    /**
     * Day key in the form yyyyMMdd, in the default time zone. Every day comparison here and every
     * EPG lookup by date goes through this one format, so two timestamps on the same local day
     * give equal strings.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
    /**
     * Read only by formatEpgTime, which compares its raw offset with the device default to pick a
     * time format.
     */
    private static final TimeZone SHANGHAI_ZONE = TimeZone.getTimeZone("Asia/Shanghai");

    private TextView dateTitleView;

    private static final ChannelType FAV_TYPE = LiveControllerManager.FAV_TYPE;
    /**
     * Public alias of the manager's custom type; equals checks against it decide the
     * custom-channel button and the right arrow.
     */
    public static final ChannelType CUSTOM_TYPE = LiveControllerManager.CUSTOM_TYPE;

    private View typeLayout;
    private View channelLayout;
    private View programLayout;

    private RecyclerView typeListView;
    private RecyclerView channelListView;
    private RecyclerView programListView;

    private TextView emptyTypeView;
    private TextView emptyChannelView;
    private TextView emptyProgramView;
    private TextView emptyDateView;


    /**
     * Label of the operate button under the channel column; notifyLiveChannels sets it per type,
     * and the click handler in bindListeners acts on the selected type.
     */
    private TextView operateText;

    private LiveControllerManager controllerManager;

    private LiveControlListener controlListener;
    private TypeAdapter typeAdapter;
    private ChannelAdapter channelAdapter;
    private EpgAdapter epgAdapter;
    /**
     * Created by initHandler in both constructors and bound to the looper of the thread that
     * builds the controller. It carries the auto-hide, hint-hide and debounced-load messages and
     * the DelayedNotifyTask.
     */
    Handler handler;
    private View leftArrowView;
    private View rightArrowView;
    /**
     * Root entries from the asset JSON, replaced by loadRootsFromAssets or loadPushRootsFromAssets
     * and left as they were when the asset is empty. show2 matches a type's group against these
     * names, and the root column shows this list.
     */
    private ArrayList<ChannelInfo> rootItems;
    private Context context;
    /**
     * Root whose types the type column shows; set in show2 from the playing type's group and when
     * a root row gains focus.
     */
    private ChannelInfo selectedRoot;
    private View rootLayout;
    private RecyclerView rootListView;
    private RootAdapter rootAdapter;
    private View appLayout;
    private RecommendAppView recommendAppView;
    private ChannelType selectedType;
    private LiveChannel selectedChannel;
    private View favHintView;
    /**
     * Tag of the column holding focus: "type", "channel", "epg", "date" or "root", as set in
     * initViews. handleHorizontalKey switches on it, so a new column needs both a tag and a branch
     * there.
     */
    private String listViewType;

    private ImageView operateIcon;
    private View operateView;

    LiveFocusListener focusListener;
    private EpgProgram selectedProgram;

    /**
     * Type whose channels were last loaded or played. onItemFocusChanged compares it by reference
     * with the focused type, so refocusing the loaded type schedules no reload.
     */
    public ChannelType lastType;
    /**
     * Last posted DelayedNotifyTask, kept so the next channel focus can remove it before posting a
     * new one.
     */
    private DelayedNotifyTask pendingNotifyTask;

    private RecyclerView dateListView;
    private DateAdapter dateAdapter;

    private View addShareLayout;
    private View dateLayout;

    private CustomNumLayout customNumLayout;
    private MyGridLayout addGridLayout;
    private FrameLayout frameGroup;

    private ChooseCustomDialog chooseDialog = null;
    private String shareCodeChannel; // the latest share code's channels, for the dialog built once
    private EditCustomPop.CustomNumAdapter customAdapter;
    private SelfBuildHelpDialog helpDialog = null;

    /**
     * dispatchKeyEvent consumes a left or right press that comes sooner than this after the last
     * accepted one.
     */
    private final int KEY_INTERVAL_MS = 300;
    private long lastKeyTime = 0;
    /**
     * Date picked by click. getSelectedDate returns it only when the date adapter has no Long at
     * its selected position, and 0 means none.
     */
    private long selectedDateMillis = 0;

    /**
     * Delay before MSG_HIDE hides the panel; every key down and every touch restarts the timer
     * with this value.
     */
    private int autoHideMillis = 10000;
    private Map<String, WeakReference<View>> viewCache = new HashMap<>();

    /**
     * Set before a column is opened by key. When set, the next EPG load moves focus onto the
     * selected program after layout and then clears it; the empty and hidden paths of the EPG
     * loads also clear it.
     */
    private boolean needScrollEpg = false;
    /**
     * True while a column load runs. dispatchKeyEvent drops left and right presses until the
     * load's last layout pass or an early exit clears it.
     */
    private boolean busy = false;
    /**
     * Day key of the EPG last shown; show2 sets it to today and refreshEpgsByDate uses it to skip
     * reloading the same day.
     */
    private String lastEpgDate;

    /**
     * Kept apart from the codes 0 to 4 below, so removeMessages for the hint never touches the
     * load or hide messages.
     */
    private static final int MSG_HIDE_HINT = 256;
    private int hideState = 0;
    
    /**
     * Allows one fav hint per show: show2 sets it and showFavHintIfNeeded clears it once a hint is
     * shown.
     */
    private boolean showFavHint=true;

    /**
     * Copy of AppConfig.isSimpleVersion() taken by getVersionState in show2; it is false before
     * the first show.
     */
    private boolean simpleVersion = false;

    /**
     * Returns the tag the two-argument constructor sets, which MSG_HIDE passes to isShowing to
     * recognise this panel.
     */
    @Override
    @NotNull
    public Object getTag() {
        return super.getControllerTag();
    }

    private String umengChannel;

    /**
     * Offset passed to scrollToPositionWithOffset, so the chosen row lands this far below the
     * list's top instead of at its edge; it is 52 + 10 * 22, which is 272, scaled by
     * ScreenParameter.getFitHeight.
     */
    private int fitHeightOffset;

    /**
     * Row height, 90 scaled by getFitHeight, which the focus manager uses to keep the focused row
     * within the first five rows.
     */
    private int itemHeight;

    /**
     * Replaces the auto-hide delay and restarts the timer at once. Zero, negative values and
     * Integer.MAX_VALUE fall back to 10000 ms, so setAutoHideTime(0) hides after 10 s and
     * setAutoHideTime(5000) after 5 s. The pending MSG_HIDE is removed first so only one hide is
     * queued, and every later key and touch restart reuses the stored value.
     */
    public void setAutoHideTime(int t) {
        LogUtil.i(TAG, "setAutoHideTime=" + t);
        hideState = 0;
        autoHideMillis = t;
        handler.removeMessages(MSG_HIDE);
        if (autoHideMillis == Integer.MAX_VALUE || autoHideMillis <= 0) {
            autoHideMillis = 10 * 1000;
        }
        handler.sendEmptyMessageDelayed(MSG_HIDE, autoHideMillis);
    }


    /**
     * Translation that animateLayouts last gave the columns, negative when they slid left;
     * resetLayoutTranslation snaps them back only when it is not 0.
     */
    private int slideOffset = 0;

    /**
     * Message codes for handler: MSG_HIDE hides the panel, and the NOTIFY codes run debounced or
     * posted loads.
     */
    private static final int MSG_HIDE = 0;
    private static final int MSG_NOTIFY_LIVE_BY_TYPE = 1;
    private static final int MSG_NOTIFY_EPG_BY_DATE = 2;
    private static final int MSG_NOTIFY_EPG_WITH_DATE = 4;
    /**
     * Row-to-row focus search shared by all five lists; on CM builds initViews replaces it with a
     * LinearVerticalFocuseManager before handing it to the lists.
     */
    private RecyclerView.FocuseManager focusManager;

    /**
     * Must be called before createView, which passes the listener to the channel and EPG adapters;
     * show2 does nothing while it is null.
     */
    public void setControl(LiveControlListener listener) {
        this.controlListener = listener;
    }

    /**
     * Builds only the handler and the focus manager; the other constructor also sets the manager,
     * the context field, the sizes and the root list.
     */
    public LiveMainController(Context context) {
        super(context);
        initHandler();
        // Keeps focus on the current row when moving up from the first row, down from the last
        // row, or toward a row outside the list; otherwise it scrolls so the focused row stays in
        // the first five rows. With itemHeight 90 px, a next row whose bottom is at 500 px gives
        // 500 >= 450 and a 50 px scroll down. Going up, a next row whose top is at 60 px is within
        // one row height, so the list scrolls up 90 px.
        focusManager = new RecyclerView.FocuseManager() {
            @Override
            public View focusSearch(android.support.v7.widget.RecyclerView parent, View focused, View focusedChild, int direction) {
                if (direction == View.FOCUS_UP && parent.getChildAdapterPosition(focused) == 0) {
                    return focused;
                }
                if (focusedChild == null) {
                    return focused;
                }
                if (direction == View.FOCUS_DOWN) {
                    if (parent.getChildAdapterPosition(focused) == parent.getAdapter().getItemCount() - 1) {
                        return focused;
                    }
                    if (focusedChild.getBottom() > parent.getHeight()) {
                        return focused;
                    } else {
                        if (focusedChild.getBottom() >= itemHeight * 5) {
                            parent.smoothScrollBy(0, focusedChild.getBottom() - itemHeight * 5);
                        }
                    }
                } else if (direction == View.FOCUS_UP) {
                    if (focusedChild.getTop() < 0) {
                        return focused;
                    } else {
                        if (focusedChild.getTop() < itemHeight) {
                            parent.smoothScrollBy(0, -itemHeight);
                        }
                    }
                }
                return focusedChild;
            }
        };
    }

    /**
     * Main constructor. The order matters: umengChannel and the context must be set before
     * loadRootsFromAssets picks and reads its asset, and the sizes are set before any list can be
     * laid out.
     */
    public LiveMainController(Context context, LiveControllerManager manager) {
        super(context);
        // Same focus rule as the one-argument constructor; itemHeight is assigned below, before
        // any view exists to search.
        focusManager = new RecyclerView.FocuseManager() {
            @Override
            public View focusSearch(android.support.v7.widget.RecyclerView parent, View focused, View focusedChild, int direction) {
                if (direction == View.FOCUS_UP && parent.getChildAdapterPosition(focused) == 0) {
                    return focused;
                }
                if (focusedChild == null) {
                    return focused;
                }
                if (direction == View.FOCUS_DOWN) {
                    if (parent.getChildAdapterPosition(focused) == parent.getAdapter().getItemCount() - 1) {
                        return focused;
                    }
                    if (focusedChild.getBottom() > parent.getHeight()) {
                        return focused;
                    } else {
                        if (focusedChild.getBottom() >= itemHeight * 5) {
                            parent.smoothScrollBy(0, focusedChild.getBottom() - itemHeight * 5);
                        }
                    }
                } else if (direction == View.FOCUS_UP) {
                    if (focusedChild.getTop() < 0) {
                        return focused;
                    } else {
                        if (focusedChild.getTop() < itemHeight) {
                            parent.smoothScrollBy(0, -itemHeight);
                        }
                    }
                }
                return focusedChild;
            }
        };
        this.context = context;
        this.controllerManager = manager;
        setTag("liveMainController");
        umengChannel = Utils.getUmengChannel(context);
        fitHeightOffset = ScreenParameter.getFitHeight(context, 52 + 10 * 22);
        itemHeight = ScreenParameter.getFitHeight(context, 90);
        Log.d(TAG, "mUmengChannel2222=" + umengChannel);
        loadRootsFromAssets();
        initHandler();
    }

    /**
     * Builds the message handler, stores it in handler and also returns it; messages run on the
     * looper of the thread that creates the controller.
     */
    private Handler initHandler() {
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_HIDE:
                        // Hides only while this panel is the one showing, so a late message does
                        // not hide the manager's other content.
                        if (getControllerManager() != null && getControllerManager().isShowing("liveMainController")) {
                            LogUtil.i(TAG, "hide====");
                            hideState = 0;
                            getControllerManager().hide();
                        }
                        break;

                    // Posted 3 s after a hint appears, by scheduleFavHintHide(true).
                    case MSG_HIDE_HINT:
                        favHintView.setVisibility(View.GONE);
                        break;
                    // Fires 500 ms after the last type focus. The type is read from the adapter
                    // when the message runs, so during fast scrolling only the last focused type
                    // loads; clearTask on the manager runs first.
                    case MSG_NOTIFY_LIVE_BY_TYPE:
                        LogUtil.i(TAG, "NOTIFY_CHANNEL_BY_TYPE--------------");
                        controllerManager.clearTask();
                        ChannelType type = getSelectedType();
                        if (type != null) {
                            LogUtil.i(TAG, "notifyLiveChannels-->");
                            notifyLiveChannels(type, false);
                        }
                        break;

                    // Fires 500 ms after the last date focus; refreshEpgsByDate reloads only when
                    // the day has changed.
                    case MSG_NOTIFY_EPG_BY_DATE:
                        LogUtil.i(TAG, "NOTIFY_EPG_BY_DATE--------------");
                        refreshEpgsByDate();
                        break;

                    // Sent by notifyEpgsIfSelected when EPG for a channel is available. While the
                    // channel column is shown, the visible TextView tagged with the channel's vid
                    // in the channel list gets the title of the manager's current program for that
                    // channel; rows that are not laid out are skipped.
                    case MSG_NOTIFY_EPG_WITH_DATE:
                        if (channelListView != null && channelLayout.getVisibility() == View.VISIBLE) {
                            LiveChannel liveChannel = (LiveChannel) msg.obj;
                            LogUtil.i(TAG, "liveChannel = " + liveChannel.name);
                            if (liveChannel != null) {
                                TextView view = channelListView.findViewWithTag(liveChannel.vid);
                                if (view != null && view.getVisibility() == View.VISIBLE) {
                                    EpgProgram epgProgram = controllerManager.peekCurrentEpg(liveChannel);
                                    if (epgProgram != null && !TextUtils.isEmpty(epgProgram.title)) {
                                        view.setText(epgProgram.title);
                                    }
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        return handler;
    }

    /**
     * Inflates the CM or the regular layout, then wires it in a fixed order. initViews finds the
     * views, the CM number pad needs addGridLayout and customNumLayout found there, the adapters
     * must exist before bindListeners attaches listeners to them, and setAdapter comes last.
     */
    @Override
    protected View createView(ViewGroup parent) {
        View view = LayoutInflater.from(this.context)
                .inflate(ComponentContext.isCM ? (R.layout.ly_live_epg_cm) : (R.layout.ly_live_epg), null);
        initViews(view);
        if (ComponentContext.isCM) {
            initCustomNumPad();
        }
        typeAdapter = new TypeAdapter(this.context);
        channelAdapter = new ChannelAdapter(this.context);
        channelAdapter.setup(controllerManager, controlListener);
        epgAdapter = new EpgAdapter(this.context);
        epgAdapter.setup(controllerManager, controlListener);
        dateAdapter = new DateAdapter(this.context);
        rootAdapter = new RootAdapter(this.context);
        bindListeners();
        typeListView.setAdapter(typeAdapter);
        channelListView.setAdapter(channelAdapter);
        programListView.setAdapter(epgAdapter);
        dateListView.setAdapter(dateAdapter);
        rootListView.setAdapter(rootAdapter);
        return view;
    }

    /**
     * Picks the root asset and parses it into rootItems. umengChannel "live_diyomate" selects
     * rootBean_dymt.json and any other value rootBean.json, but a device that is not
     * isExcellentDevice uses rootBeanSimple.json whatever the channel. Each object becomes a
     * ChannelInfo with name, focusImg and img. Empty content returns before rootItems is touched,
     * and a JSON error keeps the entries parsed before it.
     */
    public void loadRootsFromAssets() {
        String fileName = "rootBean.json";

        if ("live_diyomate".equals(umengChannel)) {
            fileName = "rootBean_dymt.json";
        } else {
            fileName = "rootBean.json";
        }
        if (!BaseInitializer.isExcellentDevice) {
            fileName = "rootBeanSimple.json";
        }
        String content = Utils.getFromAssets(this.context, fileName);
        if (TextUtils.isEmpty(content))
            return;
        rootItems = new ArrayList<>();
        try {
            JSONArray root = new JSONArray(content);
            int length = root.length();
            for (int i = 0; i < length; ++i) {
                JSONObject obj = root.getJSONObject(i);
                // A non-object entry makes getJSONObject throw, which ends parsing in the catch
                // with the entries read so far.
                if (obj == null) {
                    continue;
                }
                ChannelInfo info = new ChannelInfo();
                info.name = obj.optString("name");

                info.focusImg = obj.optString("focusImg");
                info.img = obj.optString("img");

                // The 应用推荐 root is kept only when SoManagerUtil.isTopAppList() is true; every
                // other root is kept.
                if (!"应用推荐".equals(info.name) || SoManagerUtil.isTopAppList())
                    rootItems.add(info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil.i(TAG, e.toString());
        }
    }

    /**
     * Same parse as loadRootsFromAssets over the _tuisong assets: rootBean_dymt_tuisong.json for
     * "live_diyomate", rootBean_tuisong.json otherwise, and rootBeanSimple.json on a device that
     * is not isExcellentDevice. It replaces rootItems, so a later show2 matches roots against this
     * list.
     */
    public void loadPushRootsFromAssets() {
        String fileName = "rootBean_tuisong.json";

        if ("live_diyomate".equals(umengChannel)) {
            fileName = "rootBean_dymt_tuisong.json";
        } else {
            fileName = "rootBean_tuisong.json";
        }
        if (!BaseInitializer.isExcellentDevice) {
            fileName = "rootBeanSimple.json";
        }
        String content = Utils.getFromAssets(this.context, fileName);
        if (TextUtils.isEmpty(content))
            return;
        rootItems = new ArrayList<>();
        try {
            JSONArray root = new JSONArray(content);
            int length = root.length();
            for (int i = 0; i < length; ++i) {
                JSONObject obj = root.getJSONObject(i);
                if (obj == null) {
                    continue;
                }
                ChannelInfo info = new ChannelInfo();
                info.name = obj.optString("name");

                info.focusImg = obj.optString("focusImg");
                info.img = obj.optString("img");

                if (!"应用推荐".equals(info.name) || SoManagerUtil.isTopAppList())
                    rootItems.add(info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil.i(TAG, e.toString());
        }
    }


    /**
     * Rebuilds the panel on each show from the channel now playing, and does nothing without a
     * control listener. Each list first blocks focus on its rows so no stale row takes focus while
     * data is rebound; notifyLiveChannels unblocks them after its second layout pass. The type and
     * channel columns show, the program and date columns start invisible, and focus counts as
     * "channel". When the listener has both a type and a channel, the root is found by the type's
     * group, the channels load in background mode, and the types of that root follow.
     */
    @Override
    public void show2() {
        LogUtil.i(TAG, "isExcellentDevice=" + BaseInitializer.isExcellentDevice);
        if (this.controlListener != null) {
            // The hint is hidden and re-armed, so one hint may show during this show.
            this.favHintView.setVisibility(View.GONE);
            showFavHint = true;

            if (this.typeListView != null && this.channelListView != null) {
                this.typeListView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                this.channelListView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                this.programListView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                this.dateListView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                resetLayoutTranslation();
            }
            getVersionState();

            this.controlListener.onShow();
            this.typeLayout.setVisibility(View.VISIBLE);
            this.channelLayout.setVisibility(View.VISIBLE);
            this.programLayout.setVisibility(View.INVISIBLE);
            this.dateLayout.setVisibility(View.INVISIBLE);

            leftArrowView.setVisibility(View.GONE);
            // The right arrow is hidden in simple version, because there the channel list consumes
            // the right key and the program and date columns are not reached.
            rightArrowView.setVisibility(isSimpleVersion() ? View.GONE : View.VISIBLE);
            operateView.setFocusable(false);
            this.listViewType = "channel";
            // CM builds show today's date in the header. java.time needs API 26 (O), so older
            // devices use SimpleDateFormat with the same pattern and locale.
            if (ComponentContext.isCM) {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    LocalDateTime currentDateTime = LocalDateTime.now();
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MM月dd日 E", Locale.CHINA);

                    String formattedDate = currentDateTime.format(formatter);
                    dateTitleView.setText(formattedDate);
                }else {
                    long now = System.currentTimeMillis();
                    Date date = new Date(now);
                    SimpleDateFormat fmt = new SimpleDateFormat("MM月dd日 E",Locale.CHINA);
                    dateTitleView.setText(fmt.format(date));
                }

            }
            // get7Days lists six earlier days and then now, so index 6 gives today's key, and
            // refreshEpgsByDate later skips a reload for today.
            this.lastEpgDate = DATE_FORMAT.format(new Date(get7Days().get(6)));
            ChannelType type = this.controlListener.getLiveType();
            LiveChannel channel = this.controlListener.getLiveChannel();
            if (channel != null && type != null) {
                LogUtil.i(TAG, "type-->" + type.toString());
                LogUtil.i(TAG, "channel-->" + channel.toString());
                selectedType = type;
                selectedChannel = channel;
                String root = type.group;
                // If no root name equals the group, selectedRoot keeps its earlier value.
                for (int i = 0, len = rootItems.size(); i < len; ++i) {
                    ChannelInfo info = rootItems.get(i);
                    if (info.name.equals(root)) {
                        selectedRoot = info;
                        break;
                    }
                }
                // Channels load first with inBackground true, which skips the DailyTask report and
                // allows the fav hint; notifyLiveTypes then selects the playing type in the type
                // column.
                notifyLiveChannels(this.selectedType, true);
                notifyLiveTypes(root);
            }
            // In simple version the operate button becomes focusable, since the channel column
            // then takes no right key.
            if (AppConfig.isSimpleVersion()) {
                rightArrowView.setVisibility(View.GONE);
                operateView.setFocusable(true);
            }

        }
    }

    /**
     * Tells the listener first, then clears every pending message and posted task: MSG_HIDE, the
     * debounced loads, the DelayedNotifyTask and the hint hide. Nothing reloads or re-hides after
     * the panel is gone. programLayout goes INVISIBLE while the other columns go GONE.
     */
    @Override
    public void hide2() {
        if (this.controlListener != null) {
            this.controlListener.onDismiss();
        }
        this.handler.removeCallbacksAndMessages(null);
        programLayout.setVisibility(View.INVISIBLE);
        dateLayout.setVisibility(View.GONE);
        typeLayout.setVisibility(View.GONE);
        channelLayout.setVisibility(View.GONE);
        rightArrowView.setVisibility(View.GONE);
        rootLayout.setVisibility(View.GONE);
        appLayout.setVisibility(View.GONE);
    }

    /**
     * Any touch hides a visible hint and restarts the auto-hide timer before normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        LogUtil.i(TAG, "dispatchTouchEvent=" + ev);
        scheduleFavHintHide(false);
        this.handler.removeMessages(MSG_HIDE);
        this.handler.sendEmptyMessageDelayed(MSG_HIDE, autoHideMillis);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Handles key downs only. Each one hides the hint, asks the manager to resend its ts tip and
     * restarts the auto-hide timer. Left and right are consumed while busy or within
     * KEY_INTERVAL_MS of the last accepted press: with lastKeyTime 1000, a press at 1200 is
     * dropped without moving lastKeyTime, and one at 1300 passes. Back hides the panel and is
     * consumed, and every other key, like every key up, goes to normal dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            LogUtil.i(TAG, "dispatchKeyEvent=" + event);
            scheduleFavHintHide(false);
            if (getControllerManager() instanceof LiveControllerManager) {
                ((LiveControllerManager) getControllerManager()).resendTsTip();
            }
            this.handler.removeMessages(MSG_HIDE);
            this.handler.sendEmptyMessageDelayed(MSG_HIDE, autoHideMillis);
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                long currentTime = System.currentTimeMillis();
                if (busy || currentTime - lastKeyTime < KEY_INTERVAL_MS) {
                    return true;
                }
                lastKeyTime = currentTime;
            } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                getControllerManager().hide();
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    private ChannelInfo getSelectedRoot() {
        return selectedRoot;
    }

    /**
     * Prefers the type at the adapter's selected position and falls back to selectedType when the
     * adapter is absent or holds no ChannelType there; the channel, program and date getters below
     * follow the same rule.
     */
    private ChannelType getSelectedType() {
        if (this.typeAdapter != null) {
            Object type = this.typeAdapter.getItem(this.typeAdapter.getSelectedPosition());
            if (type != null && type instanceof ChannelType) {
                return (ChannelType) type;
            }
        }
        return selectedType;
    }

    private LiveChannel getSelectedChannel() {
        if (this.channelAdapter != null) {
            Object obj = this.channelAdapter.getItem(channelAdapter.getSelectedPosition());
            if (obj != null && obj instanceof LiveChannel) {
                return (LiveChannel) obj;
            }
        }
        return selectedChannel;
    }

    private EpgProgram getSelectedProgram() {
        if (this.epgAdapter != null) {
            Object t = this.epgAdapter.getItem(this.epgAdapter.getSelectedPosition());
            if (t != null && t instanceof EpgProgram) {
                return (EpgProgram) t;
            }
        }
        return selectedProgram;
    }

    /**
     * Returns 0 when nothing is selected; callers treat 0 as no date.
     */
    private long getSelectedDate() {
        if (this.dateAdapter != null) {
            Object date = this.dateAdapter.getItem(dateAdapter.getSelectedPosition());
            if (date != null && date instanceof Long) {
                return (Long) date;
            }
        }
        return selectedDateMillis;
    }

    /**
     * Opens, hides and slides columns for a left or right press in the column named by
     * listViewType; it never moves focus and always returns false, so callers do the focus step.
     * From channel, left brings the type column back and right opens programs (and dates on CM).
     * From epg, left goes to dates on CM and right on other builds slides on to the date column.
     * From type, left opens the root column and right makes the operate button focusable; from
     * root, right closes the roots.
     */
    private boolean handleHorizontalKey(boolean isLeftKey) {
        LogUtil.i(TAG, "," + "listViewType=" + listViewType + ",isLeftKey=" + isLeftKey);
        if ("channel".equals(listViewType)) {
            if (isLeftKey) {
                // Acts only when the type column is hidden, so a left press with types already
                // showing changes nothing; the slide resets at once.
                if (typeLayout.getVisibility() != View.VISIBLE) {
                    resetLayoutTranslation();
                    leftArrowView.setVisibility(View.GONE);

                    typeLayout.setVisibility(View.VISIBLE);

                    if (ComponentContext.isCM) {
                        dateLayout.setVisibility(View.GONE);
                        programLayout.setVisibility(View.GONE);
                    }else{
                        programLayout.setVisibility(View.INVISIBLE);
                    }

                }
            } else {
                // On CM, right from the channels opens the date and program columns together.
                // programLayout is made VISIBLE before notifyLiveEpgs, which loads nothing while
                // the column is hidden. notifyEpgsByDate sets selectedProgram synchronously, so
                // notifyDates below reads the program just picked.
                if (ComponentContext.isCM) {
                    if (dateLayout.getVisibility() != View.VISIBLE) {
                        rightArrowView.setVisibility(View.INVISIBLE);
                        dateLayout.setVisibility(View.VISIBLE);
                        programLayout.setVisibility(View.VISIBLE);
                        typeLayout.setVisibility(View.INVISIBLE);
                        LiveChannel liveChannel = getSelectedChannel();
                        if (channelAdapter.getItemCount() > 0) {
                            if (liveChannel != null) {
                                notifyLiveEpgs(liveChannel);
                                notifyDates(selectedProgram);
                            }
                            MobclickAgent.onEvent(context, "30param_live_count", "直播EPG");
                        }
                        // Slides the columns left by 69 * 3 (207) scaled by getFitWidth and moves
                        // the arrow by the same amount; the left arrow appears once the slide
                        // ends.
                        animateLayouts(false, 69 * 3, 69 * 3, new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                leftArrowView.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });
                    }

                } else {
                    // On other builds only the program column opens, through showProgramLayout.
                    showProgramLayout();
                }

            }
        } else if ("epg".equals(listViewType)) {
            if (isLeftKey) {
                if (ComponentContext.isCM) {
                    focusDateList();
                }
            } else {
                // On other builds, while the channel column still shows, the columns slide further
                // to 131 * 3 and the channel column gives way to the date column. Translations are
                // absolute targets, so the columns move from -67 (set by showProgramLayout) to
                // -393 before scaling, not by a further 393.
                if (!ComponentContext.isCM && channelLayout.getVisibility() == View.VISIBLE) {
                    animateLayouts(false, 131 * 3, 0, new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                    rightArrowView.setVisibility(View.INVISIBLE);
                    channelLayout.setVisibility(View.INVISIBLE);
                    dateLayout.setVisibility(View.VISIBLE);
                }
            }
        } else if ("type".equals(listViewType)) {
            if (isLeftKey) {
                channelLayout.setVisibility(View.INVISIBLE);
                // The roots column opens left of the types, in the channel column's stead.
                rootAdapter.setData(rootItems);
                rootLayout.setVisibility(View.VISIBLE);
            } else {
                // Makes the operate button reachable by focus search from the type column.
                operateView.setFocusable(true);
            }
        } else if ("root".equals(listViewType)) {
            if (!isLeftKey) {
                rootLayout.setVisibility(View.GONE);
                channelLayout.setVisibility(View.VISIBLE);
            }
        }
        return false;
    }

    /**
     * Runs only while the program column is not visible, so programVisible is false and the EPG
     * load after layout happens whenever there are channels. The columns change visibility at the
     * start of the animation. The EPG load waits for the end of the slide and the next layout,
     * because notifyLiveEpgs needs the column visible and its scroll needs measured rows.
     */
    private void showProgramLayout() {
        if (programLayout.getVisibility() != View.VISIBLE) {
            final boolean programVisible = programLayout.getVisibility() == View.VISIBLE;
            animateLayouts(false, 67, 69 * 3, new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    typeLayout.setVisibility(View.INVISIBLE);
                    programLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    leftArrowView.setVisibility(View.VISIBLE);
                    programLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            programLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            LiveChannel liveChannel = getSelectedChannel();
                            if (!programVisible && channelAdapter.getItemCount() > 0) {
                                if (liveChannel != null) {
                                    notifyLiveEpgs(liveChannel);
                                }
                                MobclickAgent.onEvent(context, "30param_live_count", "直播EPG");
                            }
                        }
                    });
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
    }

    /**
     * Shows the types of one root. Hidden types are dropped, and the row of the type now playing
     * is selected, or row 0 when that type is absent. When there are no visible types or the
     * listener has no live type, the column empties and selectedType becomes null. Selection is
     * applied in two layout passes: the first scrolls the row to fitHeightOffset, and the second
     * finds the laid-out row and marks it selected.
     */
    private void notifyLiveTypes(String root) {
        LogUtil.i(TAG, "notifyLiveTypes-->" + "root=" + root);
        if (this.controlListener != null && root != null) {
            ArrayList<ChannelType> items = this.controlListener.getTypesByRoot(root);
            int oldPos = 0;
            int originSize = items == null ? 0 : items.size();
            ArrayList<ChannelType> visibleTypes = null;
            if (originSize > 0) {
                visibleTypes = new ArrayList<ChannelType>();
                for (int i = 0; i < originSize; ++i) {
                    ChannelType t = items.get(i);
                    if (!t.hidden) {
                        visibleTypes.add(t);
                    }
                }
            }
            ChannelType liveType = this.controlListener.getLiveType();
            if (visibleTypes != null && liveType != null && visibleTypes.size() > 0) {
                if (visibleTypes.contains(liveType)) {
                    oldPos = visibleTypes.indexOf(liveType);
                }

                typeListView.removeAllViews();
                if (ComponentContext.isCM) {
                    // The local channel type is labelled with the province name
                    for (ChannelType t : visibleTypes) {
                        if (t.id == LiveControllerManager.TYPE_CITY_ID) {
                            // The province comes from the "province" preference, else from
                            // DeviceInfo. The type's name is rewritten in place, so the new label
                            // stays on that shared object.
                            String province = PreferenceUtil.getString("province");
                            if (TextUtils.isEmpty(province)) {
                                province = DeviceInfo.getProvince(context);
                            }
                            t.name = province + "频道";
                            break;
                        }
                    }
                }
                this.typeAdapter.setData(visibleTypes);
                this.typeAdapter.setSelectedPosition(oldPos);
                final int position = oldPos;
                typeListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        typeListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        final LinearLayoutManager layoutManager = (LinearLayoutManager) typeListView.getLayoutManager();
                        if (position != -1) {
                            layoutManager.scrollToPositionWithOffset(position, fitHeightOffset);
                            typeListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    typeListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                    View view = layoutManager.findViewByPosition(position);
                                    typeAdapter.setSelectedView(view);
                                }
                            });

                        }
                    }
                });
                // oldPos indexes visibleTypes, so this matches the adapter's selection.
                selectedType = visibleTypes.get(oldPos);
                this.emptyTypeView.setVisibility(View.GONE);
            } else {
                typeListView.removeAllViews();
                typeAdapter.setData((ArrayList<ChannelType>) null);
                this.emptyTypeView.setVisibility(View.VISIBLE);
                selectedType = null;
            }
        }
    }

    ;

    /**
     * Shows the channels of a type and keeps busy set until done. A null type empties both the
     * channel and the program columns. Otherwise hidden channels are dropped and the row of the
     * channel now playing is selected, or row 0 when it is absent. After two layout passes the
     * channel list takes focus again, a background load may show the fav hint on the selected row,
     * the other lists are unblocked and busy clears; an empty result clears busy at once. The
     * empty text and the operate button are then set per type.
     */
    public void notifyLiveChannels(ChannelType type, final boolean inBackground) {
        LogUtil.i(TAG, "notifyLiveChannels-->" + "type=" + type + "   " + inBackground);
        busy = true;

        if (type == null) {
            channelAdapter.setData((ArrayList<LiveChannel>) null);
            channelListView.setVisibility(View.GONE);
            emptyChannelView.setVisibility(View.VISIBLE);
            selectedChannel = null;
            programListView.removeAllViews();
            programListView.setVisibility(View.GONE);
            emptyProgramView.setVisibility(View.VISIBLE);
            epgAdapter.setData((ArrayList<EpgProgram>) null);
            selectedProgram = null;
            busy = false;
        } else {
            if (this.controlListener != null) {
                if (!inBackground) {
                    // Only user-chosen types are reported, as key and name and then as key and id,
                    // each joined by "|&": a type with key k, name N and id 5 reports "k|&N" and
                    // "k|&5".
                    DailyTask.report(getContext(), String.format("%s%s%s", type.key, "|&", type.name), String.format("%s%s%d",
                            type.key, "|&", type.id), null);
                }
                lastType = type;

                if (ComponentContext.isCM) {
                    // On CM the add-share type replaces the channel list with the share-code pad,
                    // clears the typed code and the channel selection, and returns before any
                    // channel lookup.
                    if (LiveControllerManager.ADD_SHARE_TYPE.equals(type)) {
                        channelLayout.setVisibility(View.GONE);
                        rightArrowView.setVisibility(View.GONE);
                        addShareLayout.setVisibility(View.VISIBLE);
                        frameGroup.setVisibility(View.GONE);
                        customNumLayout.clear();
                        channelAdapter.setData((ArrayList<LiveChannel>) null);
                        selectedChannel = null;

                        busy = false;
                        return;
                    }else {
                        // The right arrow shows for every CM type except the custom type, whose
                        // arrow keeps its earlier state.
                        if (!CUSTOM_TYPE.equals(type)) {
                            rightArrowView.setVisibility(View.VISIBLE);
                        }
                        channelLayout.setVisibility(View.VISIBLE);
                        addShareLayout.setVisibility(View.GONE);
                        frameGroup.setVisibility(View.GONE);
                    }

                }

                LiveChannel liveChannel = this.controlListener.getLiveChannel();
                ArrayList<LiveChannel> items = this.controlListener.getChannelsByType(type);
                int originSize = items == null ? 0 : items.size();
                ArrayList<LiveChannel> filterChannels = null;
                if (originSize > 0) {
                    filterChannels = new ArrayList<LiveChannel>();
                    for (int i = 0; i < originSize; ++i) {
                        LiveChannel channel = items.get(i);
                        if (!channel.hidden) {
                            filterChannels.add(channel);
                        } else {
                            LogUtil.i(TAG, "," + "notifyLiveChannels hide=" + channel);
                        }
                    }
                }
                final ArrayList<LiveChannel> channels = filterChannels;
                if (channelListView != null) {
                    if (channelListView.getChildCount() > 0) {
                        channelListView.removeAllViews();
                    }
                    if (channels != null && channels.size() > 0) {
                        int oldPos = 0;
                        // Lookup uses equals. When the playing channel belongs to another type,
                        // oldPos stays 0 and the first channel is selected.
                        if (channels.contains(liveChannel)) {
                            oldPos = channels.indexOf(liveChannel);
                        }

                        channelAdapter.setData(channels);
                        channelAdapter.setSelectedPosition(oldPos);
                        final int position = oldPos;
                        channelListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                channelListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                LinearLayoutManager layoutManager = (LinearLayoutManager) channelListView.getLayoutManager();
                                layoutManager.scrollToPositionWithOffset(position, fitHeightOffset);

                                // The second pass runs after the scroll from the first pass is
                                // laid out, so the selected row exists for focusItemAt. A row that
                                // is not laid out gives null, and showFavHintIfNeeded then does
                                // nothing.
                                channelListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        channelListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                        // Undoes the FOCUS_BLOCK_DESCENDANTS that show2 set.
                                        channelListView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                                        if (inBackground) {
                                            int focusPosition = channelAdapter.getSelectedPosition();
                                            View focusItemView = focusItemAt(channelListView, focusPosition);
                                            LiveChannel focusChannel = channelAdapter.getItem(focusPosition);
                                            showFavHintIfNeeded(focusItemView, focusChannel);
                                        }
                                        if (typeListView != null && channelListView != null) {
                                            typeListView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                                            programListView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                                            dateListView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                                            busy = false;
                                        }
                                    }
                                });
                            }
                        });
                        selectedChannel = channels.get(oldPos);
                        emptyChannelView.setVisibility(View.INVISIBLE);
                    } else {
                        channelAdapter.setData((ArrayList<LiveChannel>) null);
                        selectedChannel = null;
                        emptyChannelView.setVisibility(View.VISIBLE);

                        busy = false;
                    }
                    // The DTV type offers 频道搜索 with its icon, the fav type 频道设置 with the fav empty
                    // text, and the custom type 添加自建频道 with the custom empty text. Other types
                    // hide the button and show the generic empty text only when the filtered list
                    // is empty. For the three special types the empty view keeps the visibility
                    // set above.
                    if (emptyChannelView != null && emptyChannelView instanceof TextView) {
                        TextView emptyView = emptyChannelView;
                        if (emptyView != null) {
                            if (LiveControllerManager.DTV_TYPE.equals(type)) {
                                operateText.setText("频道搜索");
                                operateIcon.setVisibility(View.VISIBLE);
                                operateView.setVisibility(View.VISIBLE);
                            } else if (FAV_TYPE.equals(type)) {
                                operateText.setText("频道设置");
                                emptyView.setText(R.string.edit_fav_msg);
                                operateIcon.setVisibility(View.GONE);
                                operateView.setVisibility(View.VISIBLE);
                            } else if (CUSTOM_TYPE.equals(type)) {
                                operateText.setText("添加自建频道");
                                emptyView.setText(R.string.edit_custom_msg);
                                operateIcon.setVisibility(View.GONE);
                                operateView.setVisibility(View.VISIBLE);
                            } else {
                                emptyView.setVisibility(ListUtil.isEmpty(channels) ? View.VISIBLE : View.GONE);
                                emptyView.setText(R.string.empty_txt);
                                operateView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        }
    }

    ;


    /**
     * Loads the programs of a channel only while the program column is visible; otherwise it just
     * clears busy and needScrollEpg. A channel with hasEpg or hasHuibo loads the programs of
     * today, taken from TimeUtil.getCurrentTime. A null channel, or one with neither flag, empties
     * the column.
     */
    private void notifyLiveEpgs(LiveChannel channel) {
        LogUtil.i(TAG, "notifyLiveEpgs channel=" + channel + ","
                + "epgViewVisiable=" + (programLayout.getVisibility() == View.VISIBLE));
        if (programLayout.getVisibility() == View.VISIBLE) {
            busy = true;
            if (channel == null) {
                programListView.removeAllViews();
                epgAdapter.setData((ArrayList<EpgProgram>) null);
                programListView.setVisibility(View.GONE);
                emptyProgramView.setVisibility(View.VISIBLE);
                needScrollEpg = false;
                selectedProgram = null;
                busy = false;
            } else {
                if (channel.hasEpg || channel.hasHuibo) {
                    notifyEpgsByDate(channel, DATE_FORMAT.format(new Date(TimeUtil.getCurrentTime(this.context))));
                } else {
                    programListView.removeAllViews();
                    epgAdapter.setData((ArrayList<EpgProgram>) null);
                    programListView.setVisibility(View.GONE);
                    emptyProgramView.setVisibility(View.VISIBLE);
                    selectedProgram = null;
                    busy = false;
                    needScrollEpg = false;
                }
            }
        } else {
            busy = false;
            this.needScrollEpg = false;
        }
    }

    ;

    /**
     * Loads one day's programs for a channel from the manager. When there are some, the selected
     * row is the first program that is the same object as the manager's live EPG or whose
     * getPlayState for now is 0, else row 0. The list is rebound only when it is not scrolling;
     * the chosen row is scrolled to fitHeightOffset and, when needScrollEpg is set, focused after
     * the next layout. With no programs the column empties and the manager is asked for that day,
     * and its arrival comes back through notifyEpgsIfSelected.
     */
    private void notifyEpgsByDate(LiveChannel channel, String date) {
        LogUtil.i(TAG, "notifyLiveEpgs--------------->" + "channel=" + channel + "->date=" + date);

        busy = true;
        if (channel != null && date != null) {
            ArrayList<EpgProgram> programs = this.controllerManager.getEpgsByDate(channel, date);

            if (programs != null && programs.size() != 0) {
                emptyProgramView.setVisibility(View.INVISIBLE);
                programListView.setVisibility(View.VISIBLE);
                int oldPos = 0;
                int length = programs.size();
                final long t = TimeUtil.getCurrentTime(this.context);
                for (int i = 0; i < length; ++i) {
                    EpgProgram p = programs.get(i);
                    // Identity comparison: a program with equal content taken from another list
                    // does not match here.
                    if (p == ((LiveControllerManager) getControllerManager()).getLiveEpg()) {
                        oldPos = i;
                        break;
                    } else if (p.getPlayState(t) == 0) {
                        oldPos = i;
                        break;
                    }
                }
                if (programListView.getChildCount() > 0)
                    programListView.removeAllViews();
                // A list still scrolling keeps its old adapter data; busy is cleared so left and
                // right keys work again.
                if (programListView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                    epgAdapter.setData(programs);
                    epgAdapter.setSelectedPosition(oldPos);
                    final int position = oldPos;
                    programListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            programListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            LinearLayoutManager layoutManager = (LinearLayoutManager) programListView.getLayoutManager();
                            layoutManager.scrollToPositionWithOffset(position, fitHeightOffset);
                            programListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    programListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                    if (needScrollEpg) {
                                        focusItemAt(programListView, epgAdapter.getSelectedPosition());
                                        needScrollEpg = false;
                                    }
                                    busy = false;
                                }
                            });
                        }
                    });
                    selectedProgram = programs.get(oldPos);
                } else {
                    busy = false;
                }
            } else {
                programListView.removeAllViews();
                epgAdapter.setData((ArrayList<EpgProgram>) null);
                programListView.setVisibility(View.GONE);
                emptyProgramView.setVisibility(View.VISIBLE);
                // Asynchronous request; selectedProgram keeps its old value on this path.
                controllerManager.requestEpgInfo(channel, date);
                needScrollEpg = false;
                busy = false;
            }
        } else {
            busy = false;
        }
    }

    ;

    /**
     * Fills the date column for the program's day. A null program empties the column. Otherwise
     * the seven days from get7Days are listed, and the row whose day key equals the program's
     * start day is selected, or the last row (today) when none match. A program that started
     * yesterday selects index 5, and one eight days old selects index 6. After layout, a
     * main-thread post marks that row selected and clears busy.
     */
    private void notifyDates(EpgProgram p) {
        LogUtil.e(TAG, "notifyDates-->epg=" + p);
        busy = true;

        if (p == null) {
            dateListView.setVisibility(View.GONE);
            emptyDateView.setVisibility(View.VISIBLE);
            dateListView.removeAllViews();
            dateAdapter.setSelectedPosition(-1);
            dateAdapter.setData((ArrayList<Long>) null);
            busy = false;
            return;
        }
        dateListView.setVisibility(View.VISIBLE);
        emptyDateView.setVisibility(View.GONE);
        int oldPos = 0;
        final long t = TimeUtil.getCurrentTime(this.context);
        long startMillis = p != null ? p.startTime : t;
        String startDate = DATE_FORMAT.format(new Date(startMillis));
        final ArrayList<Long> dates = get7Days();
        int length = dates.size();
        oldPos = length - 1;
        for (int i = 0; i < length; ++i) {
            Long date = dates.get(i);
            if (TextUtils.equals(startDate, DATE_FORMAT.format(new Date(date)))) {
                oldPos = i;
                break;
            }
        }
        dateListView.removeAllViews();
        dateAdapter.setData(dates);
        dateAdapter.setSelectedPosition(oldPos);
        final int position = oldPos;
        dateListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                dateListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                HttpExecutor.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (position != -1) {
                            View view = dateListView.getLayoutManager().findViewByPosition(position);
                            dateAdapter.setSelectedView(view);
                        }
                        busy = false;
                    }
                });

            }
        });
    }

    ;

    /**
     * Public entry for fresh EPG of a channel and day; null arguments are ignored. The channel
     * row's current-program text is always refreshed through MSG_NOTIFY_EPG_WITH_DATE. The program
     * list reloads only when the date column is visible and both the selected channel (by equals)
     * and the selected day key match.
     */
    public void notifyEpgsIfSelected(LiveChannel channel, String date) {
        if (channel == null || date == null) {
            return;
        }
        handler.sendMessage(handler.obtainMessage(MSG_NOTIFY_EPG_WITH_DATE, channel));

        LiveChannel c = getSelectedChannel();
        if (dateLayout.getVisibility() == View.VISIBLE) {
            long dateMillis = getSelectedDate();
            if (dateMillis != 0) {
                String selectedDate = DATE_FORMAT.format(new Date(dateMillis));
                if (c != null && c.equals(channel) && TextUtils.equals(selectedDate, date)) {
                    LogUtil.i(TAG, "notifyLiveEpgs-->asycNotifyLiveEpgs");
                    notifyEpgsByDate(channel, selectedDate);
                }
            }
        }
    }

    ;

    /**
     * Wires the type adapter's custom-channel count and the operate button. Left from the button
     * returns focus to the selected type row, gaining focus sets listViewType from its tag, and a
     * click acts on the selected type. bindFocusListener comes last, after the adapters exist.
     */
    private void bindListeners() {
        typeAdapter.setCountProvider(new TypeAdapter.CountProvider() {
            @Override
            public int getCustomCount() {
                return controllerManager.getCustomChannelCount(false);
            }
        });
        operateView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        focusItemAt(typeListView, typeAdapter.getSelectedPosition());
                        Log.d("sean", "makeItemFocus mTypeRecyclerView pos = " + typeAdapter.getSelectedPosition());
                        return true;
                    default:
                        break;
                }
                return false;
            }
        });
        operateView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    listViewType = (String) v.getTag();
                }
                LogUtil.i(TAG, "mOperateView" + " hasFocus=" + hasFocus + ",mListViewType=" + listViewType);
            }
        });
        operateView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (controlListener != null) {
                    // DTV starts a search. Custom on CM hides the panel and shows the help dialog,
                    // built once and reused, while custom on other builds opens the custom editor.
                    // Fav and any other type open the fav editor.
                    if (LiveControllerManager.DTV_TYPE.equals(getSelectedType())) {
                        controlListener.onSearchDtv();
                    } else if (LiveControllerManager.CUSTOM_TYPE.equals(getSelectedType())) {
                        if (ComponentContext.isCM) {
                            if (helpDialog == null) {
                                helpDialog = new SelfBuildHelpDialog(getContext());
                            }
                            getControllerManager().hide();
                            helpDialog.show();
                        } else {
                            controlListener.onEditLiveCustom();
                        }
                    } else {
                        controlListener.onEditLiveFav();
                    }
                }
            }
        });
        bindFocusListener();
    }


    /**
     * Handles MSG_NOTIFY_EPG_BY_DATE and does nothing when no date or channel is selected.
     * Otherwise it reloads the programs only when the selected day key differs from lastEpgDate,
     * so refocusing the day already shown just clears busy; lastEpgDate takes the new day either
     * way.
     */
    private void refreshEpgsByDate() {
        long date = getSelectedDate();
        LiveChannel channel = getSelectedChannel();
        if (date == 0 || channel == null) {
            return;
        }
        String selectedDate = DATE_FORMAT.format(new Date(date));
        if (!selectedDate.equals(lastEpgDate)) {
            LogUtil.i(TAG, "notifyLiveEpgs-->refreshEpgsByDate");
            notifyEpgsByDate(channel, selectedDate);
        } else {
            busy = false;
        }
        lastEpgDate = selectedDate;
    }

    /**
     * Finds every view and sets up the five vertical lists. A touch down anywhere on the panel
     * root hides the panel without consuming the event. CM-only views are looked up only on CM
     * builds and stay null otherwise. Each list's tag is the name listViewType takes when that
     * list gets focus, and the operate button shares the "channel" tag, so it counts as part of
     * the channel column.
     */
    private void initViews(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    getControllerManager().hide();
                }
                return false;
            }
        });
        leftArrowView = view.findViewById(R.id.leftArrow);
        rightArrowView = view.findViewById(R.id.rightArrow);

        operateView = view.findViewById(R.id.rlayout_operate);
        operateIcon = view.findViewById(R.id.img_operate);
        operateText = view.findViewById(R.id.txt_operate);

        typeLayout = view.findViewById(R.id.typeLayout);
        channelLayout = view.findViewById(R.id.channelLayout);
        programLayout = view.findViewById(R.id.programLayout);
        dateLayout = view.findViewById(R.id.dateLayout);

        emptyTypeView = view.findViewById(R.id.emptyType);
        emptyChannelView = view.findViewById(R.id.emptyChannel);
        emptyProgramView = view.findViewById(R.id.emptyProgram);
        emptyDateView = view.findViewById(R.id.emptyDate);

        if (ComponentContext.isCM) {
            dateTitleView = view.findViewById(R.id.type_date);
            addShareLayout = view.findViewById(R.id.r_add_share);
            customNumLayout = view.findViewById(R.id.customNumLayout);
            addGridLayout = view.findViewById(R.id.add_grid_layout);
            frameGroup = view.findViewById(R.id.frame_group);
        }

        typeListView = view.findViewById(R.id.typeListView);
        focusHolderView = view.findViewById(R.id.temp_focus);
        typeListView.setLayoutManager(new LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL, false));
        channelListView = view.findViewById(R.id.channelListView);
        channelListView.setLayoutManager(new LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL, false));

        programListView = view.findViewById(R.id.programListView);
        programListView.setLayoutManager(new LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL, false));
        dateListView = view.findViewById(R.id.dateListView);
        dateListView.setLayoutManager(new LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL, false));
        rootLayout = view.findViewById(R.id.rootLayout);
        rootListView = view.findViewById(R.id.rootListView);
        rootListView.setLayoutManager(new LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL, false));
        appLayout = view.findViewById(R.id.appLayout);

        // CM swaps the custom focus search for the generic vertical one before the lists receive
        // it.
        if (ComponentContext.isCM) {
            focusManager = new RecyclerView.LinearVerticalFocuseManager();
        }
        typeListView.setFocuseManager(focusManager);
        channelListView.setFocuseManager(focusManager);
        programListView.setFocuseManager(focusManager);
        dateListView.setFocuseManager(focusManager);
        rootListView.setFocuseManager(focusManager);

        typeListView.setMargin(0);
        channelListView.setMargin(0);
        programListView.setMargin(0);
        dateListView.setMargin(0);

        typeListView.setTag("type");
        channelListView.setTag("channel");
        operateView.setTag("channel");
        programListView.setTag("epg");
        dateListView.setTag("date");
        rootListView.setTag("root");

        favHintView = view.findViewById(R.id.view_add_fav_hint);

    }


    /**
     * Shows the add-to-favourites hint beside a channel row at most once per show, and never for a
     * channel that is favourite, custom or local or has a customUrl. When shown, the stored count
     * rises by one and the hint is placed right of the row and 25 scaled units below its top. The
     * screen coordinates are used as FrameLayout margins, and a 3 s auto-hide is armed.
     */
    private void showFavHintIfNeeded(View itemView, LiveChannel liveChannel) {
        Log.d("sean", "mNeedShowFavHint = " + showFavHint + " view = " + itemView + " channel = " + liveChannel);
        if (showFavHint && itemView != null && liveChannel != null) {
            if (liveChannel.mIsFavorite || liveChannel.isCustom || liveChannel.isLocal || !TextUtils.isEmpty(liveChannel.customUrl)) {
                return;
            }
            // With the existing rule, a count below 2 always shows the hint. A count of 2 shows it
            // on an odd millisecond, and a count of 3 or more only when the millisecond ends in 6.
            // The count goes up by one each time the hint is shown.
            int count = PreferenceUtil.getInt("add_fav_count", 0);

            // The more often the hint was already shown, the less likely it is shown again
            boolean needShow = count >= 3 ? (6 == System.currentTimeMillis() % 10) : ((count < 2) || 1 == System.currentTimeMillis() % 2);
            // Once per process, a call whose rule said no gets one more even-odd chance. The flag
            // is spent by the first call that gets this far, whether or not the hint shows.
            if (sForceHintFlag && !needShow) {
                needShow = 1 == System.currentTimeMillis() % 2 ? true : false;
            }
            sForceHintFlag = false;
            Log.d("sean", "needShow = " + needShow + " count = " + count);
            if (needShow) {
                showFavHint = false;
                PreferenceUtil.putInt("add_fav_count", count + 1);
                int[] location = new int[2];
                itemView.getLocationOnScreen(location);
                ViewGroup.LayoutParams params = favHintView.getLayoutParams();
                if (params != null && params instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) params;
                    layoutParams.leftMargin = location[0] + itemView.getWidth();
                    layoutParams.topMargin = location[1] + ScreenParameter.getFitHeight(this.context, 25);
                    favHintView.setLayoutParams(layoutParams);
                    favHintView.setVisibility(View.VISIBLE);
                    scheduleFavHintHide(true);
                }
                Log.d("sean", "location x = " + location[0] + " y = " + location[1]);
            }
        }

    }

    private void scheduleFavHintHide(boolean delayed) {
        // A key or touch (delayed=false) hides a visible hint at once. showFavHintIfNeeded
        // (delayed=true) instead arms a 3 s auto-hide.
        if (favHintView.getVisibility() == View.VISIBLE) {
            handler.removeMessages(MSG_HIDE_HINT);
            if (delayed) {
                handler.sendEmptyMessageDelayed(MSG_HIDE_HINT, 3000);
            } else {
                favHintView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns seven timestamps, oldest first: now minus i days for i from 6 down to 0, each
     * keeping the current time of day. The largest step, 3600 * 24 * 1000 * 6 = 518,400,000 ms,
     * fits in an int before it is widened. Index 6 is now, which show2 and notifyDates rely on.
     */
    private ArrayList<Long> get7Days() {
        ArrayList<Long> dates = new ArrayList<Long>();

        long t = TimeUtil.getCurrentTime(this.context);
        for (int i = 6; i > -1; --i) {
            long day = t - 3600 * 24 * 1000 * i;
            dates.add(day);
        }

        return dates;
    }

    /**
     * Formats a program's start or end time and gives an empty string for null. When the device's
     * raw offset equals Shanghai's (+8 h, without daylight saving), only HH:mm is shown; elsewhere
     * month and day are added, since the local time may fall on another day. A program starting at
     * 20:00 Shanghai time shows 20:00 there, and 12:00 followed by MM-dd on a device at UTC.
     */
    public static String formatEpgTime(EpgProgram program, boolean start) {
        String time = "";
        if (program != null) {
            if (TimeZone.getDefault().getRawOffset() == SHANGHAI_ZONE.getRawOffset()) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
                time = start ? dateFormat.format(new Date(program.startTime)) :
                        dateFormat.format(new Date(program.endTime));
            } else {
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm/MM-dd");
                time = start ? dateFormat.format(new Date(program.startTime)) :
                        dateFormat.format(new Date(program.endTime));
            }
        }
        return time;
    }

    private void getVersionState() {
        simpleVersion = AppConfig.isSimpleVersion();
    }

    /**
     * Value cached at the last show2; false before the first show.
     */
    public boolean isSimpleVersion() {
        return simpleVersion;
    }

    /**
     * Builds the single LiveFocusListener given to all five adapters; each callback picks its
     * branch by comparing the parent with the list fields.
     */
    private void bindFocusListener() {

        this.focusListener = new LiveFocusListener() {

            // Any click hides the hint. Type: a pending debounced load is cancelled, and the
            // channels load at once if the type changed. Channel: the clicked channel plays
            // through onChangeLiveChannel. Program: onChangeLiveEpg plays it, and a true result
            // rebinds the rows with focus parked. Date: the programs of the clicked day load if
            // the day differs.
            @Override
            public void onItemClick(View parent, View item, int position) {
                scheduleFavHintHide(false);
                if (parent != null) {
                    if (parent == typeListView) {
                        handler.removeMessages(MSG_NOTIFY_LIVE_BY_TYPE);
                        listViewType = (String) parent.getTag();
                        final ChannelType t = typeAdapter.getItem(position);
                        if (t != null) {
                            final ChannelType oldType = getSelectedType();
                            selectedType = t;
                            if (!selectedType.equals(oldType)) {
                                notifyLiveChannels(selectedType, false);
                            }
                            // In touch mode a click does not move focus, so the selection is set
                            // here instead of in onItemFocusChanged.
                            if (typeListView.isInTouchMode()) {
                                typeAdapter.setSelectedView(item);
                                typeAdapter.setSelectedPosition(position);
                            }
                        }
                    } else if (parent == channelListView) {
                        if (channelListView.isInTouchMode()) {
                            channelAdapter.setSelectedPosition(position);
                        }
                        listViewType = (String) parent.getTag();
                        LiveChannel clickedChannel = channelAdapter.getItem(position);
                        if (clickedChannel != null) {
                            selectedChannel = clickedChannel;
                        }

                        // The adapter selection is read first, so in key mode the focused row
                        // plays even when clickedChannel is null.
                        LiveChannel liveChannel = getSelectedChannel();
                        ChannelType liveType = getSelectedType();

                        if (controlListener != null && liveChannel != null && liveType != null) {
                            controlListener.onChangeLiveChannel(liveChannel, liveType);
                            lastType = liveType;
                            channelAdapter.setSelectedView(item);
                        }
                    } else if (parent == programListView) {
                        if (programListView.isInTouchMode()) {
                            epgAdapter.setSelectedPosition(position);
                        }
                        listViewType = (String) parent.getTag();
                        if (epgAdapter.getItem(position) != null) {
                            channelAdapter.notifyDataSetChanged();
                            final LiveChannel channel = getSelectedChannel();
                            ChannelType type = getSelectedType();
                            final EpgProgram program = getSelectedProgram();
                            if (controlListener != null && channel != null && type != null && program != null) {
                                if (controlListener.onChangeLiveEpg(channel, type, program, item)) {
                                    // Focus is parked on focusHolderView while notifyDataSetChanged
                                    // rebinds the program rows. This keeps focus from dropping out
                                    // of the panel. It returns to the selected row after layout.
                                    focusHolderView.setVisibility(View.VISIBLE);
                                    focusHolderView.requestFocus();
                                    epgAdapter.notifyDataSetChanged();

                                    programListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                        @Override
                                        public void onGlobalLayout() {
                                            programListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                            focusItemAt(programListView, epgAdapter.getSelectedPosition());

                                            focusHolderView.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            }
                        }
                    } else if (parent == dateListView) {
                        handler.removeMessages(MSG_NOTIFY_EPG_BY_DATE);
                        listViewType = (String) parent.getTag();
                        Long date = dateAdapter.getItem(position);
                        if (date != null) {
                            // Read before selectedDateMillis changes, so the comparison uses the
                            // day shown before the click.
                            long oldDateMillis = getSelectedDate();
                            selectedDateMillis = date;
                            LiveChannel c = getSelectedChannel();
                            if (c != null) {
                                if (selectedDateMillis != oldDateMillis) {
                                    String selectedDate = DATE_FORMAT.format(new Date(selectedDateMillis));
                                    LogUtil.i(TAG, "notifyLiveEpgs-->" + "mDateListView.setOnItemClickListener");
                                    notifyEpgsByDate(c, selectedDate);
                                }
                            }
                        }
                    }
                }

            }

            // Handles focus gains only. Type and date focus start a 500 ms debounced load, channel
            // focus a 500 ms DelayedNotifyTask for its EPG, program focus on builds other than CM
            // updates the date column, and a new root row swaps the type column or the app view.
            @Override
            public void onItemFocusChanged(View parent, final View item, boolean focus, final int position) {
                if (focus) {
                    if (item == null) {
                        return;
                    }
                    if (parent != null) {
                        if (parent.getTag() != null) {
                            listViewType = (String) parent.getTag();
                        }
                    }
                    if (parent == typeListView) {
                        typeAdapter.setSelectedPosition(position);
                        final ChannelType t = getSelectedType();
                        // Reference comparison with lastType. Three types passed within 500 ms
                        // each reset the message, so only the last of them loads.
                        if (lastType != t) {
                            busy = true;
                            handler.removeMessages(MSG_NOTIFY_LIVE_BY_TYPE);
                            handler.sendEmptyMessageDelayed(MSG_NOTIFY_LIVE_BY_TYPE, 500);
                        }
                        if (focus) {
                            // Scrolls so the focused row sits in the middle of the visible list:
                            // dy = itemTop - (visibleHeight - rowHeight) / 2. With a 600 px list
                            // and a 60 px row, rH is 540; a row at top 400 scrolls 130 down and
                            // ends at top 270, centred at 300.
                            int viewHeight = item.getHeight();
                            final Rect r = new Rect();
                            typeListView.getGlobalVisibleRect(r);
                            int rH = r.bottom - r.top - viewHeight;
                            final LinearLayoutManager layoutManager = (LinearLayoutManager) typeListView.getLayoutManager();
                            int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                            View itemView = typeListView.getChildAt(position - firstVisibleItemPosition);
                            int itemTop = itemView.getTop();
                            int dy = 0;
                            dy = itemTop - rH / 2;
                            typeListView.smoothScrollBy(0, dy);
                        }
                    } else if (parent == channelListView) {
                        // In simple version no program column shows, so focus only moves the
                        // selection.
                        if (position != channelAdapter.getSelectedPosition() && !isSimpleVersion()) {
                            channelAdapter.setSelectedPosition(position);
                            LiveChannel c = getSelectedChannel();
                            // Only an earlier DelayedNotifyTask is cancelled.
                            handler.removeCallbacks(pendingNotifyTask);
                            pendingNotifyTask = new DelayedNotifyTask(c, null);
                            handler.postDelayed(pendingNotifyTask, 500);
                        } else {
                            channelAdapter.setSelectedPosition(position);
                        }
                        if (focus) {
                            int viewHeight = item.getHeight();
                            final Rect r = new Rect();
                            channelListView.getGlobalVisibleRect(r);
                            int rH = r.bottom - r.top - viewHeight;
                            final LinearLayoutManager layoutManager = (LinearLayoutManager) channelListView.getLayoutManager();
                            int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                            View itemView = channelListView.getChildAt(position - firstVisibleItemPosition);
                            int itemTop = itemView.getTop();
                            int dy = 0;
                            dy = itemTop - rH / 2;
                            channelListView.smoothScrollBy(0, dy);
                        }
                    } else if (parent == programListView) {
                        // Program focus moves the selection; on builds other than CM the date
                        // column follows the focused program's day.
                        epgAdapter.setSelectedPosition(position);

                        if (!ComponentContext.isCM) {
                            EpgProgram program = getSelectedProgram();
                            notifyDates(program);
                        }

                    } else if (parent == dateListView) {
                        dateAdapter.setSelectedPosition(position);
                        LogUtil.i(TAG, "notifyDates-->" + "NOTIFY_EPG_BY_DATE");
                        // busy stays set until refreshEpgsByDate runs.
                        busy = true;
                        handler.removeMessages(MSG_NOTIFY_EPG_BY_DATE);
                        handler.sendMessageDelayed(handler.obtainMessage(MSG_NOTIFY_EPG_BY_DATE), 500);
                    } else if (parent == rootListView && position >= 0 && position < rootItems.size()
                            && rootItems.get(position) != selectedRoot) {
                        // A focused root is picked: its categories show, or for 应用推荐 the
                        // recommended apps in the place of the categories and channels.
                        selectedRoot = rootItems.get(position);
                        boolean apps = "应用推荐".equals(selectedRoot.name);
                        if (apps && recommendAppView == null) {
                            recommendAppView = new RecommendAppView(context);
                            ((ViewGroup) appLayout).addView(recommendAppView);
                        }
                        appLayout.setVisibility(apps ? View.VISIBLE : View.GONE);
                        typeLayout.setVisibility(apps ? View.GONE : View.VISIBLE);
                        if (!apps) {
                            notifyLiveTypes(selectedRoot.name);
                        }
                    }
                }
            }

            // Handles key downs only, each hiding the hint. It returns true when it moved focus
            // itself; false lets the list's own focus search run.
            @Override
            public boolean onItemKey(int keyCode, KeyEvent event, View view, int position) {
                if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                scheduleFavHintHide(false);
                if (view != null) {
                    if (view.getParent() == typeListView) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_DPAD_RIGHT:
                                ChannelType channelType = typeAdapter.getItem(position);
                                LogUtil.i(" --------ADD_SHARE_TYPE------");
                                if (channelType != null) {
                                    String typeName = channelType.name;

                                    // Fixed types are custom, fav and add-share, compared by name.
                                    // Add-share focuses the number pad. A fixed type with channels
                                    // focuses the selected channel and makes the operate button
                                    // unfocusable. One without channels focuses the operate button
                                    // and points its next-down focus at itself, so down stays on
                                    // it.
                                    if (isFixedType(typeName)) {
                                        if (LiveControllerManager.ADD_SHARE_TYPE.name.equals(typeName)) {
                                            addGridLayout.requestFocus();
                                        } else if (channelListView != null && channelListView.getChildCount() > 0) {
                                            operateView.setFocusable(false);
                                            operateView.setNextFocusDownId(View.NO_ID);
                                            focusItemAt(channelListView, channelAdapter.getSelectedPosition());

                                        } else {
                                            operateView.setFocusable(true);
                                            operateView.setNextFocusDownId(operateView.getId());
                                            operateView.requestFocus();
                                        }
                                    } else {
                                        focusItemAt(channelListView, channelAdapter.getSelectedPosition());
                                    }
                                    return true;
                                }
                                break;
                            case KeyEvent.KEYCODE_DPAD_LEFT:
                                if (rootItems != null && rootItems.size() > 0) {
                                    // The roots column opens and, once laid out, the picked root
                                    // takes focus.
                                    handleHorizontalKey(true);
                                    final int rootPosition = Math.max(0, rootItems.indexOf(selectedRoot));
                                    rootListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                        @Override
                                        public void onGlobalLayout() {
                                            rootListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                            focusItemAt(rootListView, rootPosition);
                                        }
                                    });
                                    return true;
                                }
                                break;
                            default:
                                break;
                        }
                    } else if (view.getParent() == rootListView) {
                        // Right goes into the recommended apps (the roots stay), else back to the
                        // categories, closing the roots.
                        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                            if (appLayout.getVisibility() == View.VISIBLE) {
                                recommendAppView.requestFocus();
                            } else {
                                handleHorizontalKey(false);
                                focusItemAt(typeListView, typeAdapter.getSelectedPosition());
                            }
                            return true;
                        }
                    } else if (view.getParent() == channelListView) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_DPAD_LEFT:
                                // Here needScrollEpg records whether the type column was hidden;
                                // if so, focus waits for the layout after handleHorizontalKey
                                // shows the column.
                                needScrollEpg = typeLayout.getVisibility() != View.VISIBLE;
                                handleHorizontalKey(true);
                                if (needScrollEpg) {
                                    typeListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                        @Override
                                        public void onGlobalLayout() {
                                            typeListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                            focusItemAt(typeListView, typeAdapter.getSelectedPosition());
                                        }
                                    });
                                } else {
                                    focusItemAt(typeListView, typeAdapter.getSelectedPosition());
                                }
                                return true;
                            case KeyEvent.KEYCODE_DPAD_UP:
                                // At the top channel of a fixed type, up goes to the operate
                                // button above the list.
                                if (position == 0) {
                                    ChannelType channelType = typeAdapter.getItem(typeAdapter.getSelectedPosition());
                                    if (channelType != null) {
                                        String typeName = channelType.name;
                                        if (isFixedType(typeName)) {
                                            operateView.setFocusable(true);
                                            operateView.requestFocus();
                                            return true;
                                        }
                                    }
                                }
                                break;
                            case KeyEvent.KEYCODE_DPAD_RIGHT:
                                // Consumed in simple version, so focus cannot leave the channel
                                // column to the right.
                                if (isSimpleVersion()) {
                                    return true;
                                }
                                if (ComponentContext.isCM) {
                                    return focusDateList();
                                } else {
                                    return focusProgramList();
                                }
                            default:
                                break;
                        }
                    } else if (view.getParent() == programListView) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_DPAD_LEFT:
                                // Left from programs goes to dates on CM; on other builds
                                // handleHorizontalKey runs with listViewType "epg" and focus
                                // returns to the selected channel.
                                if (ComponentContext.isCM) {
                                    focusItemAt(dateListView, dateAdapter.getSelectedPosition());
                                }else{
                                    handleHorizontalKey(true);
                                    focusItemAt(channelListView, channelAdapter.getSelectedPosition());
                                }
                                return true;
                            case KeyEvent.KEYCODE_DPAD_RIGHT:
                                if (ComponentContext.isCM) {
                                    return true;
                                } else {
                                    return focusDateList();
                                }
                            default:
                                break;
                        }
                    } else if (view.getParent() == dateListView) {
                        // Left from dates goes to channels on CM (column order channel, date,
                        // program) and to programs elsewhere (channel, program, date). Right goes
                        // to programs on CM and is consumed elsewhere.
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_DPAD_LEFT:
                                if (ComponentContext.isCM) {
                                    if (channelListView != null && channelListView.getChildCount() > 0) {
                                        focusItemAt(channelListView, channelAdapter.getSelectedPosition());
                                    }
                                } else {
                                    if (programListView != null && programListView.getChildCount() > 0) {
                                        focusItemAt(programListView, epgAdapter.getSelectedPosition());
                                    }
                                }

                                return true;
                            case KeyEvent.KEYCODE_DPAD_RIGHT:
                                if (ComponentContext.isCM) {
                                    focusProgramList();
                                }
                                return true;
                            default:
                                break;
                        }
                    }
                }
                return false;
            }
        };
        typeAdapter.setFocusListener(focusListener);
        channelAdapter.setFocusListener(focusListener);
        epgAdapter.setFocusListener(focusListener);
        dateAdapter.setFocusListener(focusListener);
        rootAdapter.setFocusListener(focusListener);
    }

    /**
     * Opens a hidden date column through handleHorizontalKey(false) and leaves needScrollEpg set,
     * so the EPG load that follows focuses the selected program. When the column already shows,
     * focus goes straight to the selected date row. Returns true whenever the column exists.
     */
    private boolean focusDateList() {
        if (dateLayout != null) {
            needScrollEpg = dateLayout.getVisibility() != View.VISIBLE;
            if (needScrollEpg) {
                handleHorizontalKey(false);
            }
            if (!needScrollEpg) {
                focusItemAt(dateListView, dateAdapter.getSelectedPosition());
            }
            return true;
        }
        return false;
    }

    /**
     * Same pattern for the program column: a hidden column is opened and focused by the EPG load
     * after layout, and a shown one gets focus on its selected row now.
     */
    private boolean focusProgramList() {
        if (programLayout != null) {
            needScrollEpg = programLayout.getVisibility() != View.VISIBLE;
            if (needScrollEpg) {
                handleHorizontalKey(false);
            }
            if (!needScrollEpg) {
                focusItemAt(programListView, epgAdapter.getSelectedPosition());
            }
            return true;
        }
        return false;
    }

    /**
     * Compares names, so any type sharing a fixed type's name counts as fixed.
     */
    private boolean isFixedType(String typeName) {
        return !TextUtils.isEmpty(typeName) &&
                (typeName.equals(CUSTOM_TYPE.name) || typeName.equals(FAV_TYPE.name) || typeName.equals(
                        LiveControllerManager.ADD_SHARE_TYPE.name));
    }

    /**
     * Focuses the row at a position only when it is laid out. It returns that row, or null for an
     * empty list or a row off screen.
     */
    private View focusItemAt(RecyclerView recyclerView, int position) {
        if (recyclerView != null) {
            if (recyclerView.getChildCount() > 0) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                View view = layoutManager.findViewByPosition(position);
                if (view != null) {
                    view.requestFocus();
                   return view;
                }
            }
        }
        return null;
    }

    /**
     * Zero-duration set, so the columns and the arrow jump back to translation 0 at once.
     */
    private void resetLayoutTranslation() {
        if (slideOffset != 0) {
            ObjectAnimator translateX0 = ObjectAnimator.ofFloat(typeLayout, "TranslationX", 0);
            ObjectAnimator translateX1 = ObjectAnimator.ofFloat(channelLayout, "TranslationX", 0);
            ObjectAnimator translateX2 = ObjectAnimator.ofFloat(programLayout, "TranslationX", 0);
            ObjectAnimator translateX3 = ObjectAnimator.ofFloat(dateLayout, "TranslationX", 0);

            ObjectAnimator translateX4 = ObjectAnimator.ofFloat(rightArrowView, "TranslationX", 0);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.play(translateX0).with(translateX1).with(translateX2).with(translateX3).with(translateX4);
            animatorSet.setDuration(0).start();
            slideOffset = 0;
        }
    }


    /**
     * Moves the four columns to one absolute translation and the right arrow to its own, over 250
     * ms. Both offsets are scaled by getFitWidth. With leftOut false the column offset is negated
     * so the columns slide left, but the arrow offset is not. A second call with the same offsets
     * moves nothing further, and slideOffset records the column target for resetLayoutTranslation.
     */
    private void animateLayouts(boolean leftOut, int typeLayoutOffset, int arrowOffset, Animator.AnimatorListener listener) {
        typeLayoutOffset = ScreenParameter.getFitWidth(this.context, typeLayoutOffset);
        arrowOffset = ScreenParameter.getFitWidth(this.context, arrowOffset);
        if (!leftOut)
            typeLayoutOffset = -typeLayoutOffset;
        slideOffset = typeLayoutOffset;
        ObjectAnimator translateX0 = ObjectAnimator.ofFloat(typeLayout, "TranslationX", typeLayoutOffset);
        ObjectAnimator translateX1 = ObjectAnimator.ofFloat(channelLayout, "TranslationX", typeLayoutOffset);
        ObjectAnimator translateX2 = ObjectAnimator.ofFloat(programLayout, "TranslationX", typeLayoutOffset);
        ObjectAnimator translateX3 = ObjectAnimator.ofFloat(dateLayout, "TranslationX", typeLayoutOffset);

        ObjectAnimator translateX4 = ObjectAnimator.ofFloat(rightArrowView, "TranslationX", arrowOffset);


        AnimatorSet animatorSet = new AnimatorSet();
        if (listener != null) {
            animatorSet.addListener(listener);
        }
        animatorSet.play(translateX0).with(translateX1).with(translateX2).with(translateX3).with(translateX4);

        animatorSet.setDuration(250).start();
    }


    @Override
    public void release() {

    }

    /**
     * Invisible focus target used while the program rows rebind; refreshEpgList and the program
     * click hide it again after layout.
     */
    private View focusHolderView;

    /**
     * Public rebind of the program rows; after layout, focus returns to the selected program and
     * the focus holder hides. Does nothing without a program selection.
     */
    public void refreshEpgList() {
        if (programListView != null && epgAdapter.getSelectedPosition() >= 0) {
            epgAdapter.notifyDataSetChanged();
            programListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    programListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    focusItemAt(programListView, epgAdapter.getSelectedPosition());
                    focusHolderView.setVisibility(View.GONE);
                }
            });

        }
    }

    /**
     * Data source and callbacks for the panel. The get methods supply the types of a root, the
     * channels of a type and the type and channel now playing. The on methods report show,
     * dismiss, channel and program choices and the button actions. onChangeLiveEpg returns true
     * when the program was taken, which makes the panel rebind and refocus the program rows.
     */
    public interface LiveControlListener {
        ArrayList<ChannelType> getTypesByRoot(String root);

        ArrayList<LiveChannel> getChannelsByType(ChannelType type);

        boolean onChangeLiveEpg(LiveChannel channel, ChannelType liveType, EpgProgram program, View itemView);

        void onChangeLiveChannel(LiveChannel channel, ChannelType type);

        ChannelType getLiveType();

        LiveChannel getLiveChannel();

        void onEditLiveFav();

        void onEditLiveCustom();

        void onDismiss();

        void onShow();

        void onSearchDtv();

        boolean isShowChannelNo();

        boolean isSimpleVersion();
    }

    /**
     * Debounced load posted from channel focus. When it runs it posts again through
     * HttpExecutor.runOnMainThread: with a program it loads the dates, else with a channel it
     * loads the EPG, else it clears busy. Channel focus builds it with a null program.
     */
    private class DelayedNotifyTask implements Runnable {
        private LiveChannel channel;
        private EpgProgram program;

        public DelayedNotifyTask(LiveChannel channel, EpgProgram program) {
            this.channel = channel;
            this.program = program;
        }

        @Override
        public void run() {
            HttpExecutor.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (program != null) {
                        notifyDates(program);
                    } else if (channel != null) {
                        notifyLiveEpgs(channel);
                    }else {
                        busy=false;
                    }
                }
            });
        }
    }

    /**
     * Wires the CM share-code number pad, where each key's tag holds its index in a grid four keys
     * wide. Index 8 with left gives 8 % 4 == 0 and returns to the type list, while index 5 with up
     * is not below 4, so the grid handles it. On click, DELETE_POSITION removes the last digit,
     * position 11 submits, and a position within NUMBER_KEYS appends a digit and submits when
     * append returns true; the checks run in that order.
     */
    private void initCustomNumPad() {
        customAdapter = new EditCustomPop.CustomNumAdapter(context);
        customAdapter.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                int index = (Integer) v.getTag();
                LogUtil.i("===================g");
                // Leaving the number pad from its left column or top row returns focus to the type list
                if ((KeyEvent.KEYCODE_DPAD_LEFT == keyCode && index % 4 == 0)
                        || (KeyEvent.KEYCODE_DPAD_UP == keyCode && index < 4)) {
                    focusItemAt(typeListView, typeAdapter.getSelectedPosition());
                    return true;
                }

                return false;
            }
        });
        addGridLayout.setAdapter(customAdapter);
        addGridLayout.setOnItemClickListener(new MyGridLayout.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                Log.d("sean", "v = " + v + " index = " + position);
                if (position == EditCustomPop.DELETE_POSITION) {
                    customNumLayout.deleteLast();
                } else if (position == 11) {
                    addCustomChannelByShareCode();
                } else if (position < EditCustomPop.NUMBER_KEYS.length) {
                    if (customNumLayout.append(EditCustomPop.NUMBER_KEYS[position])) {
                        addCustomChannelByShareCode();
                    }
                }
            }
        });
    }

    /**
     * Parses the typed code off the main thread, and with no match a toast asks for a valid code.
     * With a match and custom channels already saved, the choose dialog, built once, asks whether
     * to keep the old ones; its callback clears the pad and, off the main thread, deletes every
     * custom channel by vid and name when not keeping, then saves. With no custom channels the
     * code's channels are saved directly.
     */
    private void addCustomChannelByShareCode() {
        final String number = customNumLayout.getNumber();
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                final String channel = ChannelParser.parseShareCode(number);
                if (!TextUtils.isEmpty(channel)) {
                    HttpExecutor.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (controllerManager.getCustomChannelCount(false) > 0) {
                                shareCodeChannel = channel;
                                if (chooseDialog == null) {
                                    chooseDialog = new ChooseCustomDialog(context);
                                    chooseDialog.setCallBack(new ChooseCustomDialog.CallBack() {
                                        @Override
                                        public void onclick(final boolean keepOld) {
                                            customNumLayout.clear();
                                            ThreadUtil.execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!keepOld && controllerManager != null) {
                                                        List<LiveChannel> list = controllerManager.getChannelsByType(LiveControllerManager.CUSTOM_TYPE);
                                                        if (list != null && list.size() > 0) {
                                                            CustomChannelStore store = new CustomChannelStore(context);
                                                            for (LiveChannel liveChannel : list) {
                                                                store.delete(liveChannel.vid, liveChannel.name);
                                                            }
                                                        }
                                                    }
                                                    applyCustomChannels(shareCodeChannel, keepOld);
                                                }
                                            });
                                        }
                                    });
                                }
                                chooseDialog.show();
                            } else {
                                applyCustomChannels(channel, true);
                            }
                        }
                    });

                } else {
                    HttpExecutor.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "无法匹配分享码，请输入有效分享码！").show();
                        }
                    });
                }
            }
        });

    }

    /**
     * Saves the channels through ChannelParser, then posts a toast to the main thread. It is
     * called from the main thread (no custom channels yet) and from a worker thread (after the
     * dialog), so the toast goes through runOnMainThread in both cases.
     */
    private void applyCustomChannels(String channel, boolean keepOld) {
        ChannelParser.saveCustomChannels(channel, keepOld);
        HttpExecutor.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "自建频道已更新，请打开频道列表查看！").show();
            }
        });

    }
}
