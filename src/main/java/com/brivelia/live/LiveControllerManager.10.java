package com.brivelia.live;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.analytics.DailyTask;
import com.umeng.analytics.MobclickAgent;
import com.brivelia.dev.common.analytic.AlwayAnalytic;
import com.brivelia.dev.common.base.ComponentContext;
import com.brivelia.dev.common.http.HttpExecutor;
import com.brivelia.dev.common.preference.PreferenceUtil;
import com.brivelia.dev.common.time.TimeUtil;
import com.brivelia.dev.common.util.LogUtil;
import com.brivelia.dev.common.util.TimeSync;
import com.brivelia.dev.common.widget.LoadingPop;
import com.brivelia.dev.common.widget.NoticePop;
import com.brivelia.live.bean.Recommend;
import com.brivelia.live.controller.BaseLiveController;
import com.brivelia.live.controller.LiveController;
import com.brivelia.live.controller.LiveMainController;
import com.brivelia.live.controller.TimeShiftController;
import com.brivelia.live.controller.WheelEpgController;
import com.brivelia.live.db.ChannelType;
import com.brivelia.live.db.EpgProgram;
import com.brivelia.live.db.LiveChannel;
import com.brivelia.live.playback.core.Huibo;
import com.brivelia.live.popupad.PopupAdManager;
import com.brivelia.player.ad.DynamicAdsInfo;
import com.brivelia.player.parse.ChannelParser;
import com.brivelia.player.setting.ChannelAction;
import com.zxplayer.base.control.PlayerListener;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

public class LiveControllerManager extends BaseLiveController implements LoadingPop.ILoadingControl,
        NoticePop.INoticeControl, LiveMainController.LiveControlListener, TimeShiftController.ShiftControl,
        WheelEpgController.WheelEpgListener, PlayerListener {
    
    private static final String TAG;
    public static final ChannelType FAV_TYPE;
    public static final ChannelType ALL_TYPE;
    
    private Context mContext = null;
    //当前频道列表的类型
    private ChannelType mType = LiveControllerManager.ALL_TYPE;
    public Huibo mHuibo = null;
    private int mSpeed = 0;
    //频道名称是否需要反向上下键
    private boolean isReverseUpDown = false;
    private SpeedChangedReceiver mSpeedReceiver;
    private ChannelActionReceiver mTvListPushReceiver;
    private PushPlayReceiver mPushRecevier;
    private HideAdReceiver mADHideBroadCastReceiver;
    private ShowAdReceiver mADShowBroadCastReceiver;
    private long mReserveChangeTime = 0;
    //回看节目名称
    private String mHuiKanEpgName = null;
    private int mSeekPosition = 0;
    //点击换台次数
    private int mChangeCount = 0;
    //从购物中心进入到直播界面
    public boolean mIsFromShopActivity = false;
    //是否已离开购物频道
    public boolean mIsLeaveShopChannel = true;
    private LiveChannel mLastLiveChannel = null;
    private EpgProgram mLastLiveEpg = null;
    private EpgProgram mChannelCurrentEpg = null;
    private ChannelType mLastLiveType = null;
    private ChannelType mCurrentLiveType = null;
    private EpgProgram mLastPlayBackEpg = null;
    private EpgProgram mCurrentLiveEpg;
    private String mLastPlayBackProgram;
    private DynamicAdsInfo mDynamicAdsInfo;
    private boolean mIsPreparedShowAd;
    private int mLastPlayerflag;
    private long mPauseTime;
    private long mStartTime;
    private boolean isShowAds = false;
    private long nextTime = 0L;
    private boolean isRetry = true;
    private VstLiveActivity mVstLivePlayer;
    class PushPlayReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.brivelia.live.ACTION.PUSH.PLAY".equals(action)) {
                mPushUrl = intent.getStringExtra("url");
                changeChannel(mChannel);
            }
        }
    }
    
    class SpeedChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("live.intent.action.Speed_Changed_BROADCAST".equals(action)) {
                mSpeed = intent.getIntExtra("SPEED", 0);
            }
        }
    }
    
    class HideAdReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brivelia.live.reserve.HideADReceiver".equals(action)) {
                //隐藏动态广告
                isShowAds = false;
                if(mDynamicAdsManager != null && mDynamicAdsInfo != null) {
                    mDynamicAdsManager.setAdVisible(mDynamicAdsInfo, false);
                }
            }
        }
    }
    
    class ShowAdReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.brivelia.live.reserve.ShowADReceiver".equals(action)) {
                updateAdData(intent.getExtras());
            }
        }
    }
    @Override
    public String getLoadingSource() {
        if (isReverseUpDown && mChannel != null && (mPlayerFlag == 1 || mPlayerFlag == 0)) {
            return mChannel.num + "  " + mChannel.name;
        }
        
        return "";
    }

    @Override
    public String getNetSpeed() {
        if (mSpeed > 1024) {
            return mSpeed / 1024 + "M/S";
        }
        return mSpeed + "KB/S";
    }

    @Override
    public void onNoticeClick() {
        Object o = LiveController.getInstance().getNoticePop(mContext, this).getNoticeObject();
        Recommend recommend = null;
        if (o != null && o instanceof Recommend) {
            recommend = (Recommend) o;
        }
        if (recommend == null) {
            return;
        }
        LiveChannel c = getChannelByVidOrNum(recommend.getVid());
        if (c != null) {
            mChannel = c;
            if (!mChannel.types.contains(mType)) {
                if (c.types.size() > 0) {
                    mType = c.types.get(0);
                } else {
                    mType = ALL_TYPE;
                }
            }
            if (mChannel != null)
            changeChannel(mChannel, false);
        }
    }
    
    /**
     * 切换源
     */
    public void changeSource() {
        if (mChannel != null) {
            if (mPlayerFlag == 2) {
                if (mChannel.tsUrls != null && mChannel.tsUrls.length > 0) {
                    int i = (mChannel.tsUrlIndex+1) % mChannel.tsUrls.length;
                    //需要取消超时
                    mIsCancelTimer = true;
                    changeTsSource(i);
                }
            } else if (mPlayerFlag == 0){
                if (mChannel.liveUrls != null && mChannel.liveUrls.length > 0) {
                    int i = (mChannel.liveUrlIndex+1) % mChannel.liveUrls.length;
                    //需要取消超时
                    mIsCancelTimer = true;
                    changeLiveSource(i, true);
                }
            }
        }
    }
    
    /**
     * 恢复播放内核
     */
    private void resetPlayerDecoder() {
        mPlayerDecoder = mDecodeType;
    }
    
    /**
     * 切换直播源
     */
    @Override
    public String changeLiveSource(int i, boolean b) {
        if(!ChannelParser.isInitialized()) {
            return "";
        }
        if (mChannel == null) {
            return "";
        }
        if (mChannel != null && mChannel.liveUrls != null && mChannel.liveUrls.length > 0) {
            if (b) {
                mChangeCount++;
            }
            resetPlayerDecoder();
            PopupAdManager.getInstance(mContext).dismissPopup();
            mIsPreparedShowAd = false;
            LogUtil.i(TAG, "popupadmsg--remove_SHOW_POPUPAD");
            mHandler.sendMessage(mHandler.obtainMessage(75, false));
            mHandler.sendMessage(mHandler.obtainMessage(76, false));

            ChannelAction cTs = mSettings.get(3);
            ChannelAction cLive = mSettings.get(4);
            
            if (cTs != null) {
                cTs.setValue(i);
            }
            if (cLive != null) {
                cLive.setValue(i);
            }
            mHandler.removeCallbacksAndMessages(null);
            mHandler.sendEmptyMessage(13);
            mHandler.sendEmptyMessage(61);
            LiveController.getInstance().onChangeSource();
            isRetry = true;
            mP2pRetryCount = mP2pRetryDefaultCount;
            mReserveChangeTime = 0;
            LiveController.getInstance().getController(0).reset();
            
            while (i < 0) {
                i += mChannel.liveUrls.length;
            }
            i = i % mChannel.liveUrls.length;
            mChannel.liveUrlIndex = i;
            String url = mChannel.liveUrls[i];
            mHandler.sendMessageDelayed(mHandler.obtainMessage(20, getDecodeUrl(url)), 50);
            return url;
        }
        return "";
    }
    
    /**
     * 回看源
     */
    @Override
    public void changeTsSource(int i) {
        resetPlayerDecoder();
        PopupAdManager.getInstance(mContext).dismissPopup();
        mIsPreparedShowAd = false;
        LogUtil.i(TAG, "popupadmsg--remove_SHOW_POPUPAD");
        mHandler.sendMessage(mHandler.obtainMessage(75, false));
        mHandler.sendMessage(mHandler.obtainMessage(76, false));
        
        if (mChannel != null && mChannel.tsUrls != null && mChannel.tsUrls.length > 0) {
            ChannelAction c = mSettings.get(5);
            if (c != null) {
                c.setValue(i);
            }
            mPlayerFlag = 2;
            mHandler.removeCallbacksAndMessages(null);
            mHandler.sendEmptyMessage(13);
            LogUtil.i(TAG, "showPopupAd--HIDE_EPG_WINDOW");
            mHandler.sendEmptyMessage(31);
            mHandler.sendEmptyMessage(61);
            isRetry = true;
            mReserveChangeTime = 0;
            LiveController.getInstance().getController(0).reset();
            mChannel.tsUrlIndex = i;
            String url = mChannel.tsUrls[mChannel.tsUrlIndex];
            Message msg1 = mHandler.obtainMessage(24, getShiftPosition(), 0, url);
            mHandler.sendMessage(msg1);
        } 
    }

    private int mP2pRetryCount = 0;
    private int mP2pRetryDefaultCount = 0;

    @Override
    public boolean seekTo(int ms) {
        if(mPlayerFlag == 1 && mHuibo != null && getVideoPlayer() != null) {
            MobclickAgent.onEvent(mContext, "30param_live_count", "快进快退");
            return mHuibo.seekTo(ms, getVideoPlayer(), mHandler);
        }
        return false;
    }

    @Override
    public void executePlay() {
        //需要处理seekTo
        LogUtil.i(TAG, "executePlay");
        if(getVideoPlayer() != null) {
            getVideoPlayer().start();
            if (mSeekPosition > 0) {
                getVideoPlayer().seekTo(mSeekPosition);
                mSeekPosition = 0;
            }
            mHandler.removeMessages(73);
        }
    }

    @Override
    public void executePause() {
        LogUtil.i(TAG, "executePause");
        if(getVideoPlayer() != null) {
            getVideoPlayer().pause();
            mHandler.removeMessages(15);
            LogUtil.i(TAG, "executePause-->HIDE_LOADING");
            mHandler.sendEmptyMessage(16);
            mHandler.sendEmptyMessageDelayed(73, 500);
        }
    }

    @Override
    public long getDuration() {
        if (mPlayerFlag == 1 && mHuibo != null) {
            return mHuibo.getDuration(getVideoPlayer());
        }
        return 0;
    }

    @Override
    public long getPosition() {
        if (mPlayerFlag == 1 && mHuibo != null) {
            return mHuibo.getPosition(getVideoPlayer());
        }
        return 0;
    }

    @Override
    public CharSequence getFilmTitle() {
        return mHuiKanEpgName;
    }

    @Override
    public int getRate() {
        return mSpeed;
    }
    
    private void updateAdData(Bundle bundle) {
        
        isShowAds = true;
        if(bundle != null) {
            int top = bundle.getInt("top");
            int left = bundle.getInt("left");
            int width = bundle.getInt("width");
            int height = bundle.getInt("height");
            String src = bundle.getString("src");
            mDynamicAdsInfo = new DynamicAdsInfo(top, left, width, height, src);
        }
    }
    
    boolean isShareChannel(LiveChannel c) {
        LogUtil.i("isShareChannel = " + c);
        if (c != null && c.isShare) {
            return true;
        }
        return false;
    }
    
    private void initAndRegisterReceiver() {
        // 注册广播接收
        mSpeedReceiver = new SpeedChangedReceiver();
        mContext.registerReceiver(mSpeedReceiver, new IntentFilter("live.intent.action.Speed_Changed_BROADCAST"));
        
        mTvListPushReceiver = new ChannelActionReceiver();
        IntentFilter inf = new IntentFilter("com.brivelia.live.ACTION.PUSH.TVLIST");
        inf.addAction("com.brivelia.live.ACTION.PUSH.LOCALTEST");
        inf.addAction("com.brivelia.live.ACTION.CUSTOM.TVLIST");
        mContext.registerReceiver(mTvListPushReceiver, inf);

        mPushRecevier = new PushPlayReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.brivelia.live.ACTION.PUSH.PLAY");
        mContext.registerReceiver(mPushRecevier, filter);
        //动态广播注册隐藏广告的广播
        mADHideBroadCastReceiver = new HideAdReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("com.brivelia.live.reserve.HideADReceiver");
        mContext.registerReceiver(mADHideBroadCastReceiver, mFilter);
        //动态注册显示广告的广播
        mADShowBroadCastReceiver = new ShowAdReceiver();
        IntentFilter mShowFilter = new IntentFilter();
        mShowFilter.addAction("com.brivelia.live.reserve.ShowADReceiver");
        mContext.registerReceiver(mADShowBroadCastReceiver, mShowFilter);
    }
    
    private void unregisterBroadcastReceiver(BroadcastReceiver... recivers) {
        if ((recivers != null ? recivers.length : 0) > 0) {
            for (BroadcastReceiver receiver : recivers) {
                if (receiver != null) {
                    mContext.unregisterReceiver(receiver);
                }
            }
        }
    }
    
    /**
     * 注销广播
     */
    private void unregisterReceiver() {
        unregisterBroadcastReceiver(mSpeedReceiver, mTvListPushReceiver, mPushRecevier, mADHideBroadCastReceiver, mADShowBroadCastReceiver);
    }
    
    @SuppressWarnings("unused")
    private void playAnalytic(LiveChannel d, long duration) {
        ChannelType dt = mType;
        if (d == null && dt != null) {
            return;
        }
		if(duration == 0)return;

        DailyTask.reportPlayDuration(mVstLivePlayer, d, dt, duration);
		try{

			long seconds = duration/1000;
			if(seconds > 0){

				Bundle param = new Bundle();
				param.putString("name", d.name);// 名字
				param.putLong("duration", seconds);// 时间
				param.putLong("endTime", TimeSync.getInstance().getTime());// 时间戳
				ChannelParser.reportPlayTime(param);
			}
		}catch (Throwable e) {
			e.printStackTrace();
		}
    }
    private String getFrom(LiveChannel d) {
        String from = "频道";
        if (d != null) {
            switch (d.category) {
            case "WiFi传源":
                from = "WiFi传源";
                break;
            default:
                break;
            }
        }

        return from;
    }
    
    private void analyticClick(LiveChannel c) {
        DailyTask.reportClick(mVstLivePlayer, getFrom(c) + "|&" + mType.name + "|&" + c.name, getFrom(c) + "|&" + mType.name + "|&" + c.name, c, mType,
                true);
    }
    
    private void analyticLive(String url) {
        mChannelCurrentEpg = peekCurrentEpg(mChannel);
        mCurrentLiveType = getLiveType();
        EpgProgram programNow = peekCurrentEpg(mChannel);
        String channelName = null;

        if (mChannel != null) {
            MobclickAgent.onEvent(mContext, "live_xiaowei_play_count", mChannel.name);
            if (mType != null && !TextUtils.isEmpty(mType.name)) {
                MobclickAgent.onEvent(mContext, "live_xiaowei_category_play_count", mType.name);
            }
            
            Log.d(TAG, "播放成功");
            nextTime = 0;
            analyticClick(mChannel);
        }

        if (mChannel != null && (mChannel != mLastLiveChannel || mLastLiveChannel == null || mPlayerFlag != mLastPlayerflag)) {
            LogUtil.i(TAG, "analy6.23--channelCurrentEpg = " + mChannelCurrentEpg);
            if (mChannelCurrentEpg == null) {
                channelName = mChannel.name;
            } else {
                if (mPlayerFlag == 1) {
                    if (mCurrentLiveEpg != null) {
                        channelName = mCurrentLiveEpg.name;
                        if (TextUtils.equals(channelName, mLastPlayBackProgram)) {
                            return;
                        }
                        LogUtil.i(TAG, "analy6.23--name = " + channelName);
                    }
                } else {
                    channelName = mChannelCurrentEpg.name;
                }
                mHandler.sendEmptyMessageDelayed(77, ((mChannelCurrentEpg.endTime - System.currentTimeMillis()) - 30 * 1000));
            }
        }

        if(mLastLiveChannel != null && mLastLiveChannel != null && (mChannel != mLastLiveChannel || mPlayerFlag != mLastPlayerflag)) {
            if (mPlayerFlag == 1) {
                if (mLastPlayBackEpg != null) {
                    LogUtil.i(TAG, "analy6.23--mCurrentLiveEpg = " + mCurrentLiveEpg);
                    analyProgramPlay(mLastPlayBackEpg, mLastLiveType, mLastLiveChannel);
                }
            } else {
                analyProgramPlay(mLastLiveEpg, mLastLiveType, mLastLiveChannel);
            }
        }

        if (mPlayerFlag == 1) {
            if (mCurrentLiveEpg != null) {
                mLastPlayBackEpg = mCurrentLiveEpg;
                mLastPlayBackProgram = mCurrentLiveEpg.name;
                LogUtil.i(TAG, "analy6.23--lastFlagPlayBackProgram = " + mLastPlayBackProgram);
            }
        }
        if(mLastLiveChannel == null || mChannel != mLastLiveChannel || mPlayerFlag == 1) {
            mStartTime = System.currentTimeMillis();
            LogUtil.i(TAG, "analy6.23--channelClickJsonObject --- mStartTime --- = " + mStartTime);
            mPauseTime = 0;
            postSaveLastPlayChannel(0);
        }
        if (mLastLiveChannel != null) {
            AlwayAnalytic.sendLastLiveData(ComponentContext.getContext(), mLastLiveChannel.id, mLastLiveChannel.name, mStartTime / 1000);
        }
        mLastLiveChannel = mChannel;
        mLastLiveEpg = programNow;
        mLastLiveType = getLiveType();
        mLastPlayerflag = mPlayerFlag;
    }
    
    private void postSaveLastPlayChannel(int delayMillis) {
        HttpExecutor.cancel(mSavePlayRunnable);
        HttpExecutor.post(mSavePlayRunnable, delayMillis);
    }
    
    private void savePlayTime(String name, String category, long playTime) {
        try {
            JSONObject object = new JSONObject();
            object.put("name", name);
            object.put("category", category);
            object.put("playTime", playTime);
            object.put("timeStamp", TimeUtil.getCurrentTime(mContext));
            
            PreferenceUtil.putString("last_play_time_record", object.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void checkLastPlayTimeRecord() {
        try {
            String recordStr = PreferenceUtil.getString("last_play_time_record");
            if(!TextUtils.isEmpty(recordStr)) {
                JSONObject object = new JSONObject(recordStr);
                String lastName = object.getString("name");
                String lastCategory = object.getString("category");
                long playTime = object.getLong("playTime");
                long timeStamp = object.getLong("timeStamp");
                
                analyticPlayTime(lastName, lastCategory, playTime, timeStamp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void analyProgramPlay(EpgProgram epg, ChannelType type, LiveChannel c) {
        long currentTime = System.currentTimeMillis();
        long playTime = (currentTime - mStartTime - mPauseTime);

        String programPlayEventLabel = null;
        String categoryId = null;
        String categoryName = null;
        String channelName = null;
        String duration = null;
        String url= null;
        long epgTime = 0;

        if (epg == null) {
            channelName = c.name;
            categoryName = c.name;
            programPlayEventLabel = c.name;
        } else {
            channelName = epg.name;
            categoryName = epg.name;
            programPlayEventLabel = epg.name;
            epgTime = epg.endTime - epg.startTime;
        }

        if(type != null) {
            categoryName = type.name;
            categoryId = "" + type.id;
        }
        
        long percent = 0;
        if (epgTime > 0) {
            percent = Math.round((float)(playTime * 100) / epgTime);
            duration = ""+percent;
        }
        url = c.liveUrls[c.liveUrlIndex];
        if(url.contains("banFragment")){
            final String[] dyTmps = url.split("\\?");
            if (dyTmps.length > 0) {
                url = dyTmps[0];
            }
        }
    }
    
    private void analyticPlayTime(String name, String category, long playTime, long lastTime) {
        Map<String, String> params = new HashMap<String, String>();
        if(TextUtils.isEmpty(name) || TextUtils.isEmpty(category) || playTime <= 0 || lastTime <= 0) {
            return;
        }
        
        PreferenceUtil.putString("last_play_time_record", "");
    }
    
    public void exitAnalyProgramPlay() {
        if (mChannel != null) {
            analyProgramPlay(mCurrentLiveEpg, mType, mChannel);
        }
    }
    
    public void leaveWatchShopChannel () {
        if (this.mIsFromShopActivity) {  // 从购物中心进入时不处理
            return;
        }
        
        if (!this.mIsLeaveShopChannel) {
            this.mIsLeaveShopChannel = true;
        }
    }
    
    /**
     * 获取当前播放频道的入口信息
     * @return
     */
    public String getEntry() {
        String entry = "";
        
        if (mType != null && mChannel != null) {
            String category = mType.name;
            String title = mChannel.name;
            if ("网络".equals(mChannel.category)) {
                category = "用户自定义";
                title = "自定义频道";
            }
            
            if (FAV_TYPE.equals(mType)) {
                category = "我的收藏";
            }
            
            entry = getFrom(mChannel) + "|&" + category + "|&" + title;
        }
        
        return entry;
    }
    
    public String getFullEntry(String pos) {
        String fullEntry = getEntry();
        
        if (!TextUtils.isEmpty(fullEntry)) {
            fullEntry += "|&" + pos;
        } else {
            fullEntry = pos;
        }
        
        return fullEntry;
    }
    
}
