package com.brivelia.live;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.nagasoft.player.VJPlayer;
import com.brivelia.AppConfig;
import com.brivelia.SoManager.SoManagerUtil;
import com.brivelia.common.status.InitStatusHolder;
import com.brivelia.dev.common.base.ComponentContext;
import com.brivelia.dev.common.time.TimeUtil;
import com.brivelia.dev.common.util.LogUtil;
import com.brivelia.dev.common.util.NumberParser;
import com.brivelia.dev.common.widget.LoadingPop;
import com.brivelia.dev.common.widget.NoticePop;
import com.brivelia.live.controller.BaseLiveController;
import com.brivelia.live.controller.LiveMainController;
import com.brivelia.live.controller.TimeShiftController;
import com.brivelia.live.controller.WheelEpgController;
import com.brivelia.live.db.ChannelType;
import com.brivelia.live.db.EpgProgram;
import com.brivelia.live.db.LiveChannel;
import com.brivelia.live.db.MainLiveDBHelper;
import com.brivelia.live.dtv.DtvHelper;
import com.brivelia.live.helper.LiveUtil;
import com.brivelia.live.net.api.ApiConfig;
import com.brivelia.net.HttpRequester;
import com.brivelia.player.parse.ChannelParser;
import com.zxplayer.base.listener.PlayerListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveControllerManager extends BaseLiveController implements LoadingPop.ILoadingControl, NoticePop.INoticeControl,
        LiveMainController.LiveControlListener, TimeShiftController.ShiftControl,
        WheelEpgController.WheelEpgListener, PlayerListener {
    private static final String TAG;
    public static final ChannelType CUSTOM_TYPE;
    public static final ChannelType ADD_SHARE_TYPE;
    public static final ChannelType FAV_TYPE;
    public static final ChannelType HOT_TYPE;
    public static final ChannelType CITY_TYPE;
    public static final ChannelType ALL_TYPE;
    public static final ChannelType DTV_TYPE;
    public static final ChannelType LOCAL_TYPE;
    private static final SimpleDateFormat DAY_FORMAT;
    private Context mContext = null;
    //所有频道
    private ArrayList<LiveChannel> mAllChannels = new ArrayList<>();
    //隐藏的频道
    private ArrayList<LiveChannel> mHideChannels = new ArrayList<>();
    //所有的分类，用于给播放器用的
    private ArrayList<ChannelType> mAllTypes = new ArrayList<>();
    //热门频道
    private ArrayList<String> mHotChannelVid = new ArrayList<>();
    //数据库帮助类
    private MainLiveDBHelper mLiveDBHelper = null;
    private VJPlayer mVJPlayer = null;
    private DtvHelper mDTVHelper;

    /**
     * This is cleared on the first initCustomChannel call, after which later calls strip the
     * previous share channels.
     */
    private boolean mIsFirstInitCustom = true; // 是否是第一次初始化分享频道（第一次初始化前台播放中的频道不会是分享频道)
    /**
     * This is -1 until initCustomChannel first runs.
     */
    private int mCustomChannelCount = -1;//分享频道的个数

    class ShowAdReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked because a receiver instance may be registered for more than
            // this broadcast.
            if ("com.brivelia.live.reserve.ShowADReceiver".equals(intent.getAction())) {
                updateAdData(intent.getExtras());
            }
        }
    }

    class HideAdReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.brivelia.live.reserve.HideADReceiver".equals(intent.getAction())) {

                // The flag is cleared even when no dynamic ad is currently shown.
                isShowAds = false;
                if (mDynamicAdsManager != null && mDynamicAdsInfo != null) {
                    mDynamicAdsManager.setAdVisible(mDynamicAdsInfo, false);
                }
            }
        }
    }

    private boolean initLocalChannel() {
        InitStatusHolder.INIT_CHANNEL.start();
        CUSTOM_TYPE.mIsShow = true;//是否显示自定义
        LogUtil.i(TAG, "plugin-->initLocalChannel-->");
        int count = 0;
        boolean init = false;
        // Up to three attempts. A failed DB init or a thrown error retries, but an empty channel
        // or type list returns false at once without retrying. The helper is closed after every
        // attempt, including the returning one, because the close sits in finally.
        do {
            try {
                init = mLiveDBHelper.init();
                LogUtil.i(TAG, "plugin-->mLiveDBHelper.init()-->" + init);
                if (init) {
                    InitStatusHolder.INIT_CHANNEL.progress("初始化DB完成,准备加载数据");
                    ArrayList<LiveChannel> localChannels = mLiveDBHelper.getLocalChannels();
                    LogUtil.i(TAG, "plugin-->localChannels == null-->" + (null == localChannels));
                    if (localChannels != null && localChannels.size() > 0) {
                        // 根据条件筛选频道
                        for (LiveChannel live : localChannels) {
                            // The area check only decides membership in mHideChannels. Every local
                            // channel, hidden or not, is still added to mAllChannels below.
                            if (checkChannelArea(live)) {
                                // This rebuilds mTypes so ALL_TYPE comes first, unless the channel
                                // is flagged mNotInAll, and keeps the rest in their stored order.
                                ArrayList<ChannelType> tempTypes = new ArrayList<>();
                                tempTypes.addAll(live.mTypes);
                                live.mTypes.clear();
                                if (!live.mNotInAll) {
                                    live.mTypes.add(ALL_TYPE);
                                }
                                live.mTypes.addAll(tempTypes);
                            } else {
                                mHideChannels.add(live);
                            }
                        }
                        ArrayList<ChannelType> localTypes = mLiveDBHelper.getChannelTypes();
                        LogUtil.i(TAG, "plugin-->localTypes-->" + localTypes);
                        if (localTypes != null && localTypes.size() > 0) {
                            initRecode(localChannels);
                            mAllChannels.addAll(localChannels);
                            // DTV_TYPE is added before any sorting, so when the DTV helper exists
                            // it always stays the first type.
                            if (mDTVHelper != null) {
                                mAllTypes.add(DTV_TYPE);
                            }
                            ArrayList<ChannelType> tempTypes = new ArrayList<>();
                            addIfNotHide(FAV_TYPE, tempTypes);
                            addIfNotHide(HOT_TYPE, tempTypes);
                            addIfNotHide(ALL_TYPE, tempTypes);
                            addIfNotHide(CITY_TYPE, tempTypes);
                            //加上本地的。
                            tempTypes.addAll(localTypes);
                            // 自定义频道
                            if (AppConfig.customChannelEnabled) {
                                addIfNotHide(CUSTOM_TYPE, tempTypes);
                            }
                            // 按类别排序后的分类列表
                            ArrayList<Integer> typesID = ChannelParser.getTypeOrder();
                            if (null != typesID && typesID.size() > 0) {
                                //添加分享频道
                                if (ComponentContext.isCM) {
                                    addIfNotHide(ADD_SHARE_TYPE, tempTypes);
                                    // Inserting -99 and then -100 at index 0 puts -100 first and
                                    // -99 second, ahead of every configured id.
                                    typesID.add(0, Integer.valueOf(-99));
                                    typesID.add(0, Integer.valueOf(-100));
                                }
                                ArrayList<ChannelType> disType = new ArrayList<>();
                                HashMap<Integer, ChannelType> typeMap = new HashMap<>();
                                // Types whose id is in the configured order go into typeMap. If
                                // two types share an id, only the later one survives. All other
                                // types keep their tempTypes order and are appended after the
                                // ordered ones.
                                for (int i = 0; i < tempTypes.size(); i++) {
                                    ChannelType type = tempTypes.get(i);
                                    if (typesID.contains(type.mId)) {
                                        typeMap.put(type.mId, type);
                                    } else {
                                        disType.add(type);
                                    }
                                }
                                for (int i = 0; i < typesID.size(); i++) {
                                    ChannelType type = typeMap.get(typesID.get(i));
                                    if (type != null) {
                                        mAllTypes.add(type);
                                    }
                                }
                                //没有配置的分类放到后面
                                mAllTypes.addAll(disType);
                            } else {
                                mAllTypes.addAll(tempTypes);
                            }
                            // This blocking network call runs inside the init attempt, so a slow
                            // reply delays the success status.
                            getHotVidFromNet();
                            InitStatusHolder.INIT_CHANNEL.success();
                            LogUtil.i(TAG, "plugin-->initLocalChannel-->true");
                            return true;
                        }
                    }
                    InitStatusHolder.INIT_CHANNEL.fail("数据为空");
                    return false;
                } else {
                    InitStatusHolder.INIT_CHANNEL.fail("初始化DB失败");
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                mLiveDBHelper.close();
            }
            count++;
        } while (count < 3);
        return false;
    }

    private void addIfNotHide(ChannelType type, ArrayList<ChannelType> channelTypes) {
        // Null type or list is ignored. Types hidden by ChannelParser are never added.
        if (type != null && channelTypes != null && !ChannelParser.isTypeHidden(type.mId))
            channelTypes.add(type);
    }

    // 读取本地指定分区的节目单信息
    private HashMap<String, HashMap<String, ArrayList<EpgProgram>>> readLocalEpgFile(
            String fileName) {
        HashMap<String, HashMap<String, ArrayList<EpgProgram>>> epgMap = null;
        try {
            // Any read or cast failure leaves epgMap null, and null is what the caller gets.
            epgMap = (HashMap<String, HashMap<String, ArrayList<EpgProgram>>>) LiveUtil
                    .readObjectFromFile(fileName);
        } catch (Exception e) {

        }

        // 清除一周前的数据
        if (null != epgMap) {
            try {
                // Formatting and then parsing with DAY_FORMAT truncates the current time to the
                // start of its day, so the age test compares whole days.
                long currentTime = DAY_FORMAT.parse(DAY_FORMAT.format(new Date(TimeUtil.getCurrentTime(mContext))))
                        .getTime();
                Set<String> channelKey = epgMap.keySet();
                for (String key : channelKey) {
                    HashMap<String, ArrayList<EpgProgram>> epgList = epgMap.get(key);
                    if (null == epgList) {
                        continue;
                    }
                    Set<String> dateKey = epgList.keySet();

                    // Dates are collected first and removed after the loop, because removing from
                    // the key set while iterating it would throw ConcurrentModificationException.
                    ArrayList<String> toRemoveList = new ArrayList<>();
                    for (String date : dateKey) {
                        // A date key that does not parse throws to the outer catch. That ends
                        // pruning for all remaining channels, and the map is still returned partly
                        // pruned.
                        long nodeTime = DAY_FORMAT.parse(date).getTime();
                        // 604800000 ms is 7 × 24 × 3600 × 1000, so only dates more than seven days
                        // before today are dropped.
                        if ((currentTime - nodeTime) > 604800000L) {//保存时间为7天
                            toRemoveList.add(date);
                        }
                    }
                    if (!toRemoveList.isEmpty()) {
                        for (String date : toRemoveList) {
                            if (epgList.containsKey(date)) {
                                epgList.remove(date);
                            }
                        }
                    }

                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return epgMap;
    }

    private void initRecode(ArrayList<LiveChannel> channels) {
        HashMap<String, Boolean> funcRes = new HashMap<String, Boolean>();
        // This builds a vid-to-favorite map from the record table. Only a stored value of 1 counts
        // as favorite.
        Cursor cursor = mRecodeHelper.queryAll();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String vid = cursor.getString(cursor.getColumnIndex("vid"));
                int isFav = cursor.getInt(cursor.getColumnIndex("favorite"));
                funcRes.put(vid, (isFav == 1));
            }
            cursor.close();
        }

        for (int i = 0, size = channels.size(); i < size; i++) {
            LiveChannel channel = channels.get(i);
            LogUtil.i("Zack", channel.mName + "  /  " + Arrays.toString(channel.mLiveSources));
            if (funcRes.containsKey(channel.mVid)) {
                // Each entry is removed once applied, so the loop can stop early when every
                // recorded vid has been matched. If vids are duplicated, only the first channel
                // with that vid gets the flag.
                channel.mIsFavorite = funcRes.remove(channel.mVid);
            }
            // With no cursor or no rows the map is empty, and the loop stops on the first channel.
            if (funcRes.isEmpty()) {
                break;
            }
        }
    }

    private boolean initPcCustom() {
        String jsonStr = SoManagerUtil.getLivePcCustom();
        LogUtil.i(TAG, "wifi-->pccustom=" + jsonStr);
        if (TextUtils.isEmpty(jsonStr)) {
            return false;
        }

        try {
            JSONObject pcObj = new JSONObject(jsonStr);
            int tvNum = 0;
            if (pcObj != null) {
                tvNum = pcObj.optInt("tvnum", 0);
            }
            // false is returned only for an empty config or a zero tvnum. Past this point the
            // method returns true even if the JSON below fails partway, after the old PC entries
            // are already removed.
            if (tvNum == 0) {
                return false;
            }
            //如果当前在播放pc分类的节目，把分类切为全部
            if (mChannel != null && mChannel.mIsPc) {
                setChannelToFirst(ALL_TYPE);
                changeChannel(mChannel);
            }

            // Old PC types and channels are removed through the iterator, so a re-run replaces the
            // earlier set instead of adding duplicates.
            Iterator<ChannelType> iterator = mAllTypes.iterator();
            if (null != iterator) {
                while (iterator.hasNext()) {
                    ChannelType channel = iterator.next();
                    if (channel.mIsPc) {
                        iterator.remove();
                    }
                }
            }

            Iterator<LiveChannel> iterator2 = mAllChannels.iterator();

            if (null != iterator2) {
                while (iterator2.hasNext()) {
                    LiveChannel live = iterator2.next();
                    if (live.mIsPc) {
                        iterator2.remove();
                    }
                }
            }

            JSONArray pctypes = pcObj.getJSONArray("type");
            ArrayList<ChannelType> pcTypes = new ArrayList<>();
            Map<String, ChannelType> pcTypeMap = new ArrayMap<>();
            int size = pctypes.length();
            for (int i = 0; i < size; i++) {
                JSONObject typeObj = pctypes.getJSONObject(i);
                String id = typeObj.getString("id");//分类id
                String name = typeObj.getString("name");//调用pc传过来的
                String shortName = typeObj.optString("short_name");//短名称
                if ("默认分类".equals(name)) {//修改pc默认分类为WIFI传源
                    name = "WIFI传源";
                }
                if (TextUtils.isEmpty(shortName)) {//如果短名字为空，则和名称一样
                    shortName = name;
                }
                LogUtil.i(TAG, "wifi-->id = " + id + ",name = " + name);
                int typeId;
                try {
                    typeId = Integer.parseInt(id);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    // A non-numeric category id becomes -1. The map below is still keyed by the
                    // raw id string, so channels can still find it.
                    typeId = -1;
                }
                LogUtil.i(TAG, "wifi-->liveId = " + typeId);
                ChannelType chType = new ChannelType("频道", typeId, name, shortName);
                chType.mIsPc = true;//pc channel
                pcTypes.add(chType);
                pcTypeMap.put(id, chType);
            }

            JSONArray channels = pcObj.getJSONArray("live");
            ArrayList<LiveChannel> arrayList = new ArrayList<>();
            size = channels.length();
            for (int i = 0; i < size; i++) {
                JSONObject channel = channels.getJSONObject(i);
                String vid = channel.getString("id");//频道id
                String num = channel.optString("num");
                String name = channel.getString("name");//名字
                String urllist = channel.optString("urllist");//多源
                String typeIds = channel.optString("itemid");//本频道属于哪些分类
                String shows = channel.optString("show");
                boolean collection = channel.has("collection") ? channel.optBoolean("collection") : false;
                LogUtil.i(TAG, "wifi-->show =" + shows + ",num = " + num + ",name = " + name + ",urllist = " + urllist + ",itemid = " + typeIds + ",vid = " + vid);
                if (urllist != null && typeIds != null) {
                    String[] tSubType = typeIds.split(","); // 频道所属分类
                    LiveChannel live = new LiveChannel();
                    live.mVid = vid;
                    live.mGName = "频道";
                    try {
                        live.mNum = NumberParser.parseInt(num);
                    } catch (Exception e) {
                        e.printStackTrace();
                        live.mNum = -1;
                    }
                    live.mName = name;
                    live.mIsFavorite = collection;
                    // Sources are separated by '#', so "a#b" gives two sources.
                    live.mLiveSources = urllist.split("#"); // 频道源
                    live.mTypes = new ArrayList<>();
                    live.mShow = shows;
                    live.mIsPc = true;
                    // PC channels are kept out of the ALL category.
                    live.mNotInAll = true;
                    LogUtil.i(TAG, "channel.mName = " + name + ",channel.mLiveSources = " + live.mLiveSources + ",channel.mTypes = " + live.mTypes + ",channel.show = " + live.mShow);
                    // 获取当前频道分类
                    for (int index = 0, size2 = tSubType.length; index < size2; index++) {
                        ((ArrayList<ChannelType>) live.mTypes).add(pcTypeMap.get(tSubType[index]));
                    }
                    arrayList.add(live);
                }
            }
            mAllChannels.addAll(arrayList);
            mAllTypes.addAll(pcTypes);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    private void initLocalTest() {
        String jsonStr = ChannelParser.getLocalTestConfig();
        LogUtil.i(TAG, "init local test= " + jsonStr);
        if (TextUtils.isEmpty(jsonStr)) {
            return;
        }
        try {
            JSONObject object = new JSONObject(jsonStr);
            ArrayList<String> vids = new ArrayList<>();
            JSONArray dataArray = object.getJSONArray("data");
            for (int i = 0, size = dataArray.length(); i < size; i++) {
                JSONObject app = dataArray.getJSONObject(i);
                String vid = app.getString("id");
                vids.add(vid);
                LogUtil.i(TAG, "local-->test vid = " + vid);
            }

            //如果没有配置频道的话不显示本地。
            boolean isSet = false;
            if (vids != null && vids.size() > 0) {
                //先删除本地频道分类
                Iterator<ChannelType> iterator = mAllTypes.iterator();
                if (null != iterator) {
                    while (iterator.hasNext()) {
                        ChannelType type = iterator.next();
                        if (type == LOCAL_TYPE) {
                            iterator.remove();
                        }
                    }
                }
                // 再删除频道上的本地分类
                Iterator<LiveChannel> iterator1 = mAllChannels.iterator();
                if (null != iterator1) {
                    while (iterator1.hasNext()) {
                        LiveChannel channel = iterator1.next();
                        if (channel.mTypes != null && channel.mTypes.contains(LOCAL_TYPE)) {
                            channel.mTypes.remove(LOCAL_TYPE);
                        }
                    }
                }

                Iterator<LiveChannel> iterator2 = mAllChannels.iterator();
                if (null != iterator2) {
                    while (iterator2.hasNext()) {
                        LiveChannel channel = iterator2.next();
                        if (vids.contains(channel.mVid)) {
                            if (null != channel.mTypes) {
                                LogUtil.i(TAG, "local-->test vid = " + channel.mVid + " name = " + channel.mName);
                                channel.mTypes.add(LOCAL_TYPE);
                                isSet = true;
                            }
                        }
                    }
                }
            }
            // The LOCAL category is shown only when at least one configured vid matched a loaded
            // channel.
            if (isSet) {
                mAllTypes.add(LOCAL_TYPE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 本机分享的频道信息
     */
    private boolean initCustomChannel() {
        //不显示自定义直接过滤掉
        if (!AppConfig.customChannelEnabled) {
            // This is 0 on the disabled and empty-config paths. It stays -1 until this method
            // first runs.
            mCustomChannelCount = 0;
            return false;
        }
        // On later calls, the share channels added earlier (recognised by CUSTOM_TYPE) are removed
        // first, so the list is rebuilt rather than appended to. The first call has none to
        // remove.
        if (mIsFirstInitCustom == false) {
            Iterator<LiveChannel> iterator2 = mAllChannels.iterator();
            List<LiveChannel> temp = new ArrayList<>();
            if (null != iterator2) {
                while (iterator2.hasNext()) {
                    LiveChannel live = iterator2.next();
                    if (live.mTypes.contains(CUSTOM_TYPE)) {
                        live.mTypes.remove(CUSTOM_TYPE);
                        temp.add(live);
                    }
                }
            }
            mAllChannels.removeAll(temp);
        }
        mIsFirstInitCustom = false;
        String shareChannelJsStr = ChannelParser.getShareChannelConfig();
        LogUtil.i(TAG, "custom share =" + shareChannelJsStr);
        LogUtil.i("sean", "custom share =" + shareChannelJsStr);
        if (TextUtils.isEmpty(shareChannelJsStr)) {
            mCustomChannelCount = 0;
            return false;
        }
        try {
            JSONObject mModulesObj = new JSONObject(shareChannelJsStr);
            JSONArray channels = mModulesObj.getJSONArray("live");//获取频道信息
            ArrayList<LiveChannel> arrayList = new ArrayList<>();
            for (int i = 0, size = channels.length(); i < size; i++) {
                JSONObject channel = channels.getJSONObject(i);
                String vid = channel.getString("id");
                String num = channel.optString("num");
                String name = channel.getString("name");    //返回频道名，例如CCTV-2
                String urllist = channel.optString("urllist");      //返回播放地址，播放地址可以有多组
                String shows = channel.optString("show");
                boolean collection = channel.has("collection") ? channel.getBoolean("collection") : false;
                LogUtil.i(TAG, "share-->show =" + shows + ",num = " + num + ",name = " + name + ",urllist = " + urllist + ",vid = " + vid);
                if (urllist != null) {
                    LiveChannel live = new LiveChannel();
                    live.mVid = vid;
                    live.mGName = "频道";
                    live.mIsFavorite = collection;
                    try {
                        live.mNum = NumberParser.parseInt(num);
                    } catch (Exception e) {
                        e.printStackTrace();
                        live.mNum = -1;
                    }
                    // Share channels are numbered from 8000 upward. For example "12" becomes 8012,
                    // and an unparseable number becomes -1 + 8000 = 7999.
                    live.mNum += 8000; // 自定义频道 序号为8000+
                    live.mName = name;
                    live.mLiveSources = urllist.split("#"); // 频道源
                    live.mTypes = new ArrayList<>();
                    live.mShow = shows;
                    live.mIsShare = true; //分享频道
                    // Share channels are kept out of the ALL category and reachable only through
                    // CUSTOM_TYPE.
                    live.mNotInAll = true;
                    LogUtil.i(TAG, "channel.mName = " + name + ",channel.mLiveSources = " + live.mLiveSources + ",channel.mTypes = " + live.mTypes + ",channel.show = " + live.mShow);
                    // 添加频道分类
                    live.mTypes.add(CUSTOM_TYPE); // 频道类型
                    arrayList.add(live);
                }
            }
            mAllChannels.addAll(arrayList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        getCustomChannelCount(true);
        return true;
    }

    private void clearNetChannel() {
        if (null != mAllChannels) {
            // Matches are collected first and removed with removeAll, so neither list is changed
            // while it is being iterated.
            ArrayList<LiveChannel> list = new ArrayList<LiveChannel>();
            for (LiveChannel live : mAllChannels) {
                if (live.mGName.equals("网络")) {
                    list.add(live);
                }
            }
            mAllChannels.removeAll(list);
        }
        if (null != mAllTypes) {
            ArrayList<ChannelType> list = new ArrayList<ChannelType>();
            for (ChannelType type : mAllTypes) {
                if (type.mGName.equals("网络")) {
                    list.add(type);
                }
            }
            mAllTypes.removeAll(list);
        }
    }

    /**
     * 根据数字返回频道或vid返回频道
     */
    public LiveChannel getChannelByVidOrNum(Object vidOrNum) {
        // "频道" is the group name that the PC and share channels above are given, so this overload
        // finds them too.
        return getChannelByVidOrNum(vidOrNum, "频道");
    }

    /**
     * An Integer matches mNum and a String matches mVid. Any other type always returns null.
     * mGName must also equal gName, and the first match wins.
     */
    public LiveChannel getChannelByVidOrNum(Object vidOrNum, String gName) {
        int i = 0, size = mAllChannels.size();
        for (ArrayList<LiveChannel> list = mAllChannels; i < size; i++) {
            LiveChannel live = list.get(i);
            if (vidOrNum instanceof Integer) {
                if (((Integer) vidOrNum).intValue() == live.mNum && gName.equals(live.mGName))
                    return live;
            } else if (vidOrNum instanceof String) {
                if (((String) vidOrNum).equals(live.mVid) && gName.equals(live.mGName))
                    return live;
            }
        }
        return null;
    }

    private void getHotVidFromNet() {
        String url = ApiConfig.getInstance().getBaseUrl() + "/top";
        String msg = HttpRequester.getInstance(mContext).doGet(url);
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        try {
            JSONObject topObject = new JSONObject(msg);
            JSONArray listArray = topObject.getJSONArray("list");

            // The old list is cleared only after "list" parses. A reply without it keeps the
            // previous hot vids, but an error partway through the loop leaves a partial list.
            mHotChannelVid.clear();
            for (int i = 0, size = listArray.length(); i < size; i++) {
                JSONObject topObj = listArray.getJSONObject(i);
                String vid = topObj.getString("vid");
                mHotChannelVid.add(vid);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    private void stopVJP2P() {
        if (mVJPlayer != null) {
            mVJPlayer.stopAndRelease();
            // The reference is cleared, so a second call does nothing.
            mVJPlayer = null;
        }
    }

}
