package com.brivelia.live;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.tvblack.tv.ad.iface.Ad;
import com.umeng.analytics.MobclickAgent;
import com.brivelia.AppConfig;
import com.brivelia.dev.common.base.ComponentContext;
import com.brivelia.dev.common.prefs.PreferenceUtil;
import com.brivelia.dev.common.time.TimeUtil;
import com.brivelia.dev.common.util.LogUtil;
import com.brivelia.dev.common.util.Utils;
import com.brivelia.dev.common.widget.LoadingPop;
import com.brivelia.dev.common.widget.NoticePop;
import com.brivelia.live.controller.BaseLiveController;
import com.brivelia.live.controller.LiveController;
import com.brivelia.live.controller.LiveMainController;
import com.brivelia.live.controller.TimeShiftCMController;
import com.brivelia.live.controller.TimeShiftController;
import com.brivelia.live.controller.WheelEpgController;
import com.brivelia.live.db.ChannelType;
import com.brivelia.live.db.EpgProgram;
import com.brivelia.live.db.LiveChannel;
import com.brivelia.live.epg.EpgManager;
import com.brivelia.live.pop.EditChannelPop;
import com.brivelia.live.pop.EditCustomPop;
import com.brivelia.live.popupad.PopupAdManager;
import com.brivelia.player.Media.VideoView;
import com.brivelia.player.controller.SettingController;
import com.brivelia.player.parse.ChannelParser;
import com.zxplayer.base.listener.PlayerListener;
import com.zxplayer.common.media.ZxVideoView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LiveControllerManager extends BaseLiveController implements LoadingPop.ILoadingControl,
		NoticePop.INoticeControl, LiveMainController.LiveControlListener, TimeShiftController.ShiftControl,
		WheelEpgController.WheelEpgListener, PlayerListener {
	
	private static final String TAG;
	
	private static boolean ENABLE_AUTO_TEST_SOURCE;

	public static final ChannelType ALL_TYPE;
	
	private Context mContext = null;
	
	private LiveMainController mMainController = null;
	
	private TimeShiftController mTsController = null;
	private TimeShiftCMController mTsCMController = null;
	
	// 频道列表
	private ArrayList<ChannelType> mAllTypes = new ArrayList<ChannelType>();
	/**
	 * 当前使用的类型
	 */
	private ChannelType mType = ALL_TYPE;
	/**
	 * 输入的数字键内容
	 */
	private String mKeyNumString = "";
	
	private EditChannelPop mEditChannelPop = null;
	private EditCustomPop mEditCustomPop = null;
	
	private boolean isReverseLeftRight = false;
	
	private GestureDetector mGestureDetector = null;
	
	private String mPushUrl = null;

	private boolean isInitPlayer = false;
	private boolean isInitData = false;
	
	private int mShowLiveTipsCount = 0;
	private int mShowLiveEpgTipsCount = 0;
	
	private boolean hasGetPcCustom = false;
	private boolean hasShowTip = false;
	
	private boolean mIsFristShowOkNotice = true;

	private boolean mIsFromThird = false;
	
	private static Handler mTaskHandler;

	private SettingController mSettingController;
	private EpgProgram mCurrentLiveEpg;
	private Ad mPlayAd;
	private ViewGroup mAnchorView = null;
	/**
	 * 19 is KEYCODE_DPAD_UP, so the last change direction defaults to up.
	 */
	private int mLastChangeKey = 19;
	private boolean isLoadAdFinish = false;
	
	private VstLiveActivity mVstLivePlayer;
	
	private static final SimpleDateFormat DAY_FORMAT;

	@Override
	public void setVideoPlayer(ZxVideoView videoPlayer) {
		super.setVideoPlayer(videoPlayer);
		getVideoPlayer().setVideoEventListener(this);
		// The parent of the player is the anchor for the number popup, so it must be set before
		// any digit is entered.
		mAnchorView = (ViewGroup) videoPlayer.getParent();
		initProgramAd();
	}
	
	@Override
	public VideoView getVideoPlayer() {
		// The cast fails with ClassCastException if the player set is not a VideoView.
		return (VideoView)super.getVideoPlayer();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		LogUtil.i(TAG, "xwkey-->LiveControllerManager-->dispatchKeyEvent");
		int keyCode = event.getKeyCode();
		int action = event.getAction();
		LogUtil.i(TAG, "action-->"+action);
		boolean firstDown = event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN;
		boolean numKeyDown = isNumKey(keyCode);
		
		// 旋转输入的左右键翻转
		if (isReverseLeftRight && event.getAction() == KeyEvent.ACTION_DOWN) {
			if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
				((VstLiveActivity) mContext).handleLeftRight(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? true : false);

				return true;
			}
		}
		if (event.isLongPress() && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
			show("MenuController");
			MobclickAgent.onEvent(mContext, "30param_live_count", "直播设置菜单");
			return true;
		}
		// OK is handled on the first ACTION_UP, not on down. A long press is caught above first,
		// so holding OK opens the menu and does not also open the channel list.
		if (event.getRepeatCount() == 0 && isConfirmKey(event.getKeyCode()) && event.getAction() == KeyEvent.ACTION_UP) {
			mIsFristShowOkNotice = false;
			removeWelcome();
			PopupWindow popupWindow = PopupAdManager.getInstance(mContext).getPopupWindow();
			// 小弹出广告显示时，OK键交给广告处理
			if (popupWindow != null && popupWindow.isShowing()) {
				PopupAdManager.getInstance(mContext).handleAdClick();
				return true;
			} else {
				mHandler.sendEmptyMessage(60);
				mMainController.setAutoHideTime(10000);
				if (mShowLiveEpgTipsCount < 2) {
					mHandler.sendEmptyMessageDelayed(71, 1000);
				}
				LogUtil.i(TAG, "hasGetPcCustom = " + hasGetPcCustom);
				if (hasGetPcCustom) {
					mMainController.loadPushRootsFromAssets();
				} else {
					mMainController.loadRootsFromAssets();
				}
				
				show("liveMainController", -1);
				MobclickAgent.onEvent(mContext, "30param_live_count", "直播频道列表");
				return true;
			}
		} else if (firstDown && isInitPlayer) {
			// Direct number entry works only for channels whose root is "频道".
			if (mChannel != null && "频道".equals(mChannel.root) && numKeyDown) {

				handlerNumKey(keyCode);
				return true;
			} else if (!isReverseLeftRight && AppConfig.timeShiftEnabled && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
				if (mPlayerFlag == 1) {
					show("seekController");
				} else if (!"live_singleskyworth".equals(mUmengChannel)) {
					show("timeShiftController", -1);
					MobclickAgent.onEvent(mContext, "30param_live_count", "直播时移");
				}
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
				if (mPlayerFlag == 1) {
					show("seekController");
				} else {
					mLastChangeKey = keyCode;
					changeChannelUpOrDown(keyCode);
				}
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
				if (mPlayerFlag == 0) {
					mLastChangeKey = keyCode;
					changeChannelUpOrDown(keyCode);
				} else if (mPlayerFlag == 2 && AppConfig.timeShiftEnabled && !"live_singleskyworth".equals(mUmengChannel)) {
					show("timeShiftController", -1);
				}
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_MENU) {
				if (ComponentContext.isCM) {
					show("MenuCMController");
				} else {
					show("MenuController");
				}
				MobclickAgent.onEvent(mContext, "30param_live_count", "直播设置菜单");
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_BACK) {
				// Back is consumed in this order: close a playing ad, let an open inner setting
				// view handle it, hide a shown controller, and finally return to normal live (flag
				// 0) by replaying the current channel.
				if (mPlayAd != null) {
						mPlayAd.close();
						mPlayAd = null;
						return true;
				}
				if (isShowing("settingController") && mSettingController != null && mSettingController.isInnerViewShowing()) {
					return mSettingController.dispatchKeyEvent(event);
				}
				if (isShowing()) {
					hide();
					LogUtil.i(TAG, "hide---------------->");
					return true;
				} else if (mPlayerFlag != 0) {// 如果当前不在正常直播状态 返回键切换到直播
					changeChannel(mChannel, false);
					return true;
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (mGestureDetector != null) {
			mGestureDetector.onTouchEvent(event);
		}
		// Every touch is consumed, even when no gesture detector exists.
		return true;
	}

	/**
	 * 处理数字键输入
	 */
	private void handlerNumKey(int keyCode) {
		if (LiveController.getInstance().getNumView(mContext) == null) return;

		// Message 14 is rescheduled on every digit, so it fires only 1000 ms after the last key
		// press.
		mHandler.removeMessages(14);
		mHandler.sendMessageDelayed(mHandler.obtainMessage(14), 1000L);
		if (mKeyNumString.length() < 4) {
			// Android numbers KEYCODE_0 to KEYCODE_9 as 7 to 16, so subtracting 7 gives the digit;
			// KEYCODE_5 (12) appends "5". Input stops growing at four digits, and further presses
			// only refresh the display.
			mKeyNumString = mKeyNumString + String.valueOf(keyCode - 7);
		}
		LiveController.getInstance().setNumText(mKeyNumString).showAt(mAnchorView);
	}

	public void clearTask() {
		// This drops every pending task on the shared static handler, including queued EPG
		// requests.
		mTaskHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * 重置提示显隐时间
	 */
	public void resendTsTip() {
		if (mHandler.hasMessages(62)) {
			removeAndSendMessagesDelayed(62, 10 * 1000);
		}
	}

	private boolean isEditPopShowing() {
		return (mEditChannelPop != null && mEditChannelPop.isShowing()) ||
				(mEditCustomPop != null && mEditCustomPop.isShowing());
	}
	
	/**
	 * 显示时移提示
	 */
	private void showTsTip() {
		boolean isShowing = isShowing();
		LogUtil.i(TAG, "big--showTsTip = " + isShowing);
		if (!isShowing && !isEditPopShowing()) {
			if (!isShowing("timeShiftController")) {
				if (mChannel.timeShiftSources != null && mChannel.timeShiftSources.length > 0 && !"live_singleskyworth".equals(Utils.getUmengChannel(mContext))) {
					int count = PreferenceUtil.getInt("liveNewTsTip");// 记录使用次数
					LogUtil.i(TAG, "big--showTsTip count-->" + count);
					// The tip is shown at most three times across launches, by the stored counter,
					// and at most once per instance, by hasShowTip.
					if (count < 3 && !hasShowTip) {
						show("timeShiftController", -1);
						PreferenceUtil.putInt("liveNewTsTip", count + 1);

						if (ComponentContext.isCM) {
							mTsCMController.showTip();
						} else {
							mTsController.showTip();
						}
						hasShowTip = true;
					} else if (AppConfig.showTsTipInActivity) {
						((VstLiveActivity) mContext).showTsTip();
					}
					
					mHandler.sendEmptyMessageDelayed(63, 10 * 1000);
				}
			}
		} else {
			// 如果有其它UI显示，10s后重新计数显示
			mHandler.sendEmptyMessageDelayed(62, 10 * 1000);
		}

	}

	/**
	 * 是否初始化基础信息完成
	 */
	public boolean isDataInit() {
		return isInitData;
	}

	/**
	 * 判断两个频道信息是否相同
	 */
	private boolean liveChanelEquals(LiveChannel channel1, LiveChannel channel2) {
		// Channels are compared by vid alone. A null on either side, even both null, gives false.
		if (channel1 != null && channel2 != null) {
			if (channel1.vid.equals(channel2.vid)) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	public void requestEpgInfo(LiveChannel channel, String datestr) {
		if (AppConfig.isEpgDisabled())
			return;
		ArrayList<EpgProgram> epgsByDate = getEpgsByDate(channel, datestr);
		// Only a null result triggers a fetch. An empty list counts as already loaded for that
		// date.
		if (epgsByDate == null) {
			LogUtil.i(TAG, "name" + channel.name + ",epgsByDate = null");
			// It is posted at the front of the queue, so the newest request runs before older
			// queued EPG tasks.
			mTaskHandler.postAtFrontOfQueue(EpgManager.getInstance(mContext, mHandler).newRequestTask(channel, datestr));
		}
	}

	@SuppressWarnings("unused")
	private void setEpgWindowText() {

		if (mChannel != null && LiveController.getInstance().isEpgWindowShowing()) {
			EpgProgram curProgram = peekCurrentEpg(mChannel);
			EpgProgram nextProgram = peekNextEpg(mChannel);
			LiveController.getInstance().setAdLoadFinished(isLoadAdFinish);
			LiveController.getInstance().setEpg(curProgram, nextProgram);
		}
	}

	private void getEpgInfo(LiveChannel channel, String datestr, long curTime) {
		EpgProgram program = peekCurrentEpg(channel, datestr, curTime);
		if (program == null) {
			requestEpgInfo(mChannel, datestr);
		}
	}

	/**
	 * 获得当前节目信息 没有则拉取
	 */
	@SuppressWarnings("unused")
	public void getCurrentEpg() {
		
		mCurrentLiveEpg = peekCurrentEpg(mChannel);
		if (mCurrentLiveEpg == null) {
			LogUtil.i(TAG, "getCurrentEpg-->mCurrentLiveEpg ==null");
			// If no program is known, an EPG fetch for today is queued and message 72 re-checks
			// this channel 5 s later.
			requestEpgInfo(mChannel, DAY_FORMAT.format(new Date(TimeUtil.getCurrentTime(mContext))));
			Message msg = mHandler.obtainMessage(72);
			msg.obj = mChannel;
			mHandler.sendMessageDelayed(msg, 5 * 1000);
		}

	}

	// ========================== EPG相关操作 ======================
	public ArrayList<EpgProgram> getEpgsByDate(LiveChannel channel, String date) {
		return EpgManager.getInstance(mContext, mHandler).getEpgsByDate(channel, date);
	}

	public EpgProgram peekCurrentEpg(LiveChannel channel) {
		return EpgManager.getInstance(mContext, mHandler).getCurrentEpg(channel);
	}

	public EpgProgram peekCurrentEpg(LiveChannel channel, String datestr, long curTime) {
		return EpgManager.getInstance(mContext, mHandler).getCurrentEpg(channel, datestr, curTime);
	}

	public EpgProgram peekNextEpg(LiveChannel channel) {
		return EpgManager.getInstance(mContext, mHandler).getNextEpg(channel);
	}

	public EpgProgram getEpgByTime(long curTime, LiveChannel channel) {
		return EpgManager.getInstance(mContext, mHandler).getEpgByTime(curTime, channel);
	}

	public EpgProgram getLiveEpg(){
		return mCurrentLiveEpg;
	}
	
	private int getStartChannelVid() {
		if (PreferenceUtil.getBoolean("enable_start_channel", true)) {
			return ChannelParser.getStartChannelVid();
		} else {
			return -1;
		}
	}
	
	private String getLastPlayVid() {
		int lastVid = getStartChannelVid();
		LogUtil.i(TAG, "lastVid = " + lastVid);
		// A configured start channel wins over the last play record, but only when it is positive
		// and auto test is off. -1 means the option is disabled.
		if (!ENABLE_AUTO_TEST_SOURCE && lastVid > 0) {
			return lastVid+"";
		}
		if (mRecodeHelper != null) {
			Cursor cursor = null;
			try {
				cursor = mRecodeHelper.queryLastPlayRecord();
				if (cursor != null && cursor.moveToNext()) {
					return cursor.getString(cursor.getColumnIndex("vid"));
				}
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		// This is the fallback when there is no record helper, no row, or the query throws. The
		// cursor is always closed in finally.
		return "10001";
	}

	@SuppressWarnings("unused")
	private void initArgs() {
		try {
			checkLastPlayTimeRecord();
			
			String vid = null;
			int typeId = -1;
			boolean isEnterFav = PreferenceUtil.getBoolean("enter_live_fav", false);
			if (isEnterFav) {  /** 首次进入显示收藏频道 **/
				// -101 selects the favourites type. An explicit typeId argument below overrides
				// it.
				typeId = -101;
			} else {
				PreferenceUtil.getInt("last_channel_type_id", -1);
			}

			Bundle args = getMArguments();
			if (args != null) {
				vid = args.getString("vid");
				LogUtil.i(TAG, "vid = " + vid);
				mIsFromThird = args.getBoolean("isFromThird", false);
				typeId = args.getInt("typeId", typeId);
				mPushUrl = args.getString("pushUrl");
			}
			
			if (ENABLE_AUTO_TEST_SOURCE) {
				printTestLog("------------开始测试----系统时间:"+new Date(TimeUtil.getCurrentTime(mContext)).toLocaleString()+"-------model:"+Build.MODEL+"------------");
				typeId = -1;
			}
			
			// A configured start channel forces the "no type" path, so the start vid is resolved
			// against all channels.
			if (!ENABLE_AUTO_TEST_SOURCE && getStartChannelVid() > 0) {
				typeId = -1;
			}
			
			LogUtil.i(TAG, "result = vid = " + vid);
			// Priority order: an explicit vid argument, then a type id, then the last played vid.
			// Each path falls back to the first channel of mType.
			if (vid != null) {
				mChannel = getChannelByVidOrNum(vid);
				if (mChannel == null) {
					ArrayList<LiveChannel> channels = getChannelsByType(mType);
					if (channels != null && channels.size() > 0) {
						mChannel = channels.get(0);
					}
				}
			} else if (typeId != -1) {
				ArrayList<ChannelType> newTypes = new ArrayList<ChannelType>();
				// 根据类型中的字段判断分类获取状态
				String typeRoot = PreferenceUtil.getString("type_root_from", "频道");
				// Type ids are matched only among types whose root equals the stored
				// "type_root_from" value. If no id matches, mType keeps its previous value.
				for (ChannelType channelType : mAllTypes) {
					if (channelType.root.equals(typeRoot))
						newTypes.add(channelType);
				}
				
				int size = newTypes.size();
				if (size > 0) {
					for (int i = 0; i < size; i++) {
						if (newTypes.get(i).id == typeId) {
							mType = newTypes.get(i);
							break;
						}
					}
				}
				LogUtil.i(TAG, "initArgs mytype-->" + mType.name);
				ArrayList<LiveChannel> channels = getChannelsByType(mType);
				if (channels != null&& channels.size() > 0) {
					String lastPlayVid = getLastPlayVid();
					LogUtil.i(TAG, "vid = " + lastPlayVid);
					if (lastPlayVid != null) {
						mChannel = getChannelByVidOrNum(lastPlayVid, typeRoot);
						/* 找不到频道或频道不在该分类中时，取该分类的第一个 */
						if (mChannel == null || (mChannel !=null && !channels.contains(mChannel))) {
							mChannel = channels.get(0);
						}
					}
				} else {
					// If a type has no channels, the code falls back to all channels rather than
					// leaving an empty list.
					mType = ALL_TYPE;
					String lastPlayVid = getLastPlayVid();
					LogUtil.i(TAG, "vid = " + lastPlayVid);
					mChannel = getChannelByVidOrNum(lastPlayVid);
					
					if (mChannel == null) {
						channels = getChannelsByType(mType);
						if (channels != null && channels.size() > 0) {
							mChannel = channels.get(0);
						}
					}
				}
			} else {
				String lastPlayVid = getLastPlayVid();
				LogUtil.i(TAG, "vid = " + lastPlayVid);
				if (lastPlayVid != null) {
					mChannel = getChannelByVidOrNum(lastPlayVid);
					if (mChannel == null) {
						ArrayList<LiveChannel> channels = getChannelsByType(mType);
						if (channels != null && channels.size() > 0) {
							mChannel = channels.get(0);
						}
					}
				}
			}
			
			if (mChannel == null) {
				//找不到频道就显示第一个
				setChannelToFirst(ALL_TYPE);
			}
			//显示引导页的时候不播放视频
			if (!PreferenceUtil.getBoolean("is_show_bootpage", true)) {
				startToPlay();
			}
		} catch (Throwable e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	private void setChannelToFirst(ChannelType type) {
		ArrayList<LiveChannel> channels = getChannelsByType(type);
		if (channels != null && channels.size() > 0) {
			LogUtil.i(TAG, "setChannelToFirst " + type);
			mChannel = channels.get(0);
			mType = type;
		}
	}
	
	public boolean isFromThird() {
		return mIsFromThird;
	}

	public void startToPlay() {
		
		boolean isRender = mVstLivePlayer.isPlayerReady();
		
		// It does nothing until a channel is chosen and the player reports ready, so callers may
		// invoke it repeatedly.
		if (mChannel != null && isRender) {
			hasGetPcCustom = initPcCustom();
			initCustomChannel();
			changeChannel(mChannel, false);
			// The isInitPlayer guard makes message 79 fire only once, 2 s after the first
			// successful start.
			if(!isInitPlayer) {
				isInitPlayer = true;
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mHandler.sendEmptyMessage(79);
					}
				}, 2 * 1000);
				
			}
			if (mShowLiveTipsCount < 2) {
				mHandler.sendEmptyMessageDelayed(70, 2000);
			}
		}
	}

	public void refreshMyFav() {
		if (mType != null && mChannel != null && mRecodeHelper != null) {
			if ("频道".equals(mType.root)) {
				 ArrayList<Integer> typeIds = getHideTypes();
				 // A current type that is hidden, or whose stored vid list contains the current
				 // channel, resets the selection to all channels.
				 if(typeIds != null && typeIds.contains(mType.id)){
					 mType = ALL_TYPE;
					 return;
				 }
				ArrayList<String> lids = mRecodeHelper.getChannelVidsByType(mType.id);
				if (lids != null && lids.contains(mChannel.vid)) {
					mType = ALL_TYPE;
				}
			}
		}
	}

	private boolean initData() {
		boolean dataInit = false;
		dataInit = initLocalChannel();
		LogUtil.i(TAG, "initData-->result = " + dataInit);
		if (!dataInit)
			return dataInit;
		
		return dataInit;
	}

	class ShowAdReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent data) {
			// Each receiver acts only on its exact action string and ignores all others.
			if("com.brivelia.live.reserve.ShowADReceiver".equals(data.getAction())){
				updateAdData(data.getExtras());
			}			
		}
	}
	
	class HideAdReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent data) {
			if("com.brivelia.live.reserve.HideADReceiver".equals(data.getAction())){
				isShowAds = false;
				if (mDynamicAdsManager != null && mDynamicAdsInfo != null) {
					mDynamicAdsManager.setAdVisible(mDynamicAdsInfo, false);
				}
			}			
		}
	}

}
