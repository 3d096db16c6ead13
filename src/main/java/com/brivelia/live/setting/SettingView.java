/*
 * Builds a two-level settings menu as a FrameLayout around a ListView, driven by focus and D-pad
 * keys. Row definitions come from a JSON asset chosen by the app channel. Rows whose parentKey is
 * "setting_top" form the top list, and a row's childKey opens the rows that name it as parent; the
 * "province" list comes from CityProvider instead. Clicks and left/right keys flip Boolean
 * switches, store a chosen title, or step the music-stream volume, saving choices to
 * PreferenceUtil. The atTop and parentPosition fields record the menu level and which row to
 * reselect when the view returns to the top list.
 */
package com.brivelia.live.setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.brivelia.autofitviews.SeekBar;
import com.brivelia.common.module.ListBaseAdapter;
import com.brivelia.dev.common.preference.PreferenceUtil;
import com.brivelia.dev.common.util.DeviceInfo;
import com.brivelia.dev.common.util.LogUtil;
import com.brivelia.dev.common.util.Utils;
import com.brivelia.dev.common.weather.CityProvider;
import com.brivelia.live.LiveControllerManager;
import com.brivelia.live.widget.ToggleButton;
import com.xw.app.main.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置view
 * 
 */
@SuppressLint("NewApi")
public class SettingView extends FrameLayout implements View.OnClickListener, View.OnFocusChangeListener,
		View.OnKeyListener {
	/** 标签 */
	public static final String TAG = SettingView.class.getSimpleName();
	/** 上下文 */
	private Context context;
	/** 直播控制器管理类 */
	private LiveControllerManager controller;
	/** 设置列表项 */
	private ArrayList<SettingItem> items = new ArrayList<SettingItem>();
	/** ListView */
	private ListView listView;
	/** 适配器 */
	private SettingAdapter adapter;

	/**
	 * Parent key whose children are currently listed; each call to showItems sets it.
	 */
	private String typeKey;
	/**
	 * Raw JSON text of the row definitions; read from assets only while still null, then reused.
	 */
	private String settingJson;

	/**
	 * Channel name that picks which settings asset loadSettings reads.
	 */
	private String channel;

	// 省份数据
	private ArrayList<SettingItem> provinces = new ArrayList<SettingItem>();

	private boolean initialized = false;
	// 是否显示在窗口上
	private boolean attached = false;
	// 是否在顶部
	private boolean atTop = false;

	// 当前的Item
	private SettingItem selectedItem;

	// 焦点图片
	private RelativeLayout moveLayout;
	/**
	 * Row view last reported to onItemSelected; onKey looks up the volume seek bar inside it.
	 */
	private View selectedView;

	private int selectedPosition = 0;

	/**
	 * The audio fields are set only by the controller constructor. With the other constructors
	 * audioManager stays null and maxVolume and currentVolume stay 0.
	 */
	private AudioManager audioManager;
	private int maxVolume;// 最大音量
	private int currentVolume;
	private Drawable thumbDrawable; // 拖动的滑块图片

	public SettingView(Context context) {
		super(context);
		init(context);
	}

	public SettingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SettingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * init, and with it loadSettings, runs inside this(context) before controller and the volume
	 * fields are assigned. Volume is read from the system only once, here.
	 */
	public SettingView(Context context, LiveControllerManager controller) {
		this(context);
		this.controller = controller;
		thumbDrawable = getContext().getResources().getDrawable(R.mipmap.ic_vol_vernier); // 定位图片
		audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);// 获取系统最大音量
		currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);// 获取当前值
	}

	/**
	 * channel must be set before loadSettings because it selects the asset file. bindViews must
	 * run before setListeners because the listeners attach to listView.
	 */
	private void init(Context context) {
		this.context = context;
		channel = Utils.getUmengChannel(this.context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View contentView = inflater.inflate(R.layout.fragment_setting, this);
		bindViews(contentView);
		setListeners();
		loadSettings();

	}

	/**
	 * 根据配置文件,加载设置项
	 */
	private void loadSettings() {
		if (settingJson == null) {
			String jsonFileName = "setting.json";
			if ("live_diyomate".equals(channel)) {
				jsonFileName = "setting_dymt.json";
			} else if ("live_singleskyworth".equals(channel)) {
				jsonFileName = "setting_skyworth.json";
			}
			settingJson = Utils.getFromAssets(context, jsonFileName);
		}

		// Each call rebuilds items from the JSON, so values held in memory are replaced by the
		// stored preferences or the JSON defaults.
		if (!TextUtils.isEmpty(settingJson)) {
			items = new ArrayList<SettingItem>();
			JSONArray array = null;
			try {
				array = new JSONArray(settingJson);
				int length = array.length();
				for (int i = 0; i < length; i++) {
					JSONObject jsonObject = array.getJSONObject(i);
					if (jsonObject != null) {
						SettingItem settingItem = new SettingItem();
						settingItem.key = jsonObject.optString("key");
						settingItem.img = jsonObject.optString("img");
						settingItem.title = jsonObject.optString("title");
						settingItem.subtitle = jsonObject.optString("subtitle");
						settingItem.parentKey = jsonObject.optString("parentkey");
						settingItem.childKey = jsonObject.optString("childkey");
						settingItem.type = jsonObject.optString("type");

						// optString returns an empty string for a missing field, so this
						// comparison and the later field checks never see null from JSON rows.
						if (settingItem.type.equals("boolean")) {
							// 是否切换
							settingItem.value = PreferenceUtil.getBoolean(settingItem.key, jsonObject.optBoolean("value", false));
						} else if (jsonObject.has("value")) {
							// A stored preference string wins over the JSON "value". Rows with no
							// "value" field keep a null value, which makes them render as choice
							// rows with a marker.
							String stringVal = PreferenceUtil.getString(settingItem.key);
							settingItem.value = stringVal != null ? stringVal : jsonObject.optString("value");
						}

						items.add(settingItem);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				LogUtil.i(TAG, e.toString());
			}

			// Province rows are rebuilt together with the settings so the province list stays
			// current.
			provinces = getProvincesData();
		}
	}

	/**
	 * 根据key获取子项<br/>
	 */
	private ArrayList<SettingItem> getItemsByKey(String key) {

		// An empty key yields null, and showItems treats that as nothing to show.
		if (TextUtils.isEmpty(key)) {
			return null;
		}

		ArrayList<SettingItem> childItems = new ArrayList<SettingItem>();
		if (items != null) {
			for (SettingItem item : items) {
				// Children keep their order in the JSON array.
				if (key.equals(item.parentKey)) {
					childItems.add(item);
				}
			}
		}

		// 判断是不是省份
		if (key.equals("province")) {
			// If an earlier load found no provinces, the lookup is tried again. Any JSON rows
			// under "province" are replaced by the provider's list.
			if (provinces == null) {
				provinces = getProvincesData();
			}
			childItems.clear();
			if (provinces != null) {
				childItems.addAll(provinces);
			}
		}

		return childItems;

	}

	/**
	 * 获取省份数据 <br/>
	 */
	private ArrayList<SettingItem> getProvincesData() {

		// The provider is closed right after reading, before the names are turned into rows.
		CityProvider cityProvider = new CityProvider(context.getApplicationContext());
		ArrayList<String> provinceNames = cityProvider.getProvinces(); // 省份列表
		cityProvider.close();
		if (provinceNames != null && !provinceNames.isEmpty()) {

			ArrayList<SettingItem> provinceItems = new ArrayList<SettingItem>();

			int size = provinceNames.size();
			for (int i = 0; i < size; i++) {
				SettingItem bean = new SettingItem();
				bean.title = provinceNames.get(i); // 省份名称
				// Province rows use key and parentKey "province" and a null value. Clicking one
				// stores its title under "province", which showItems later reads back as lastCity.
				bean.key = "province"; // 省份的key
				bean.parentKey = "province";
				bean.value = null;

				provinceItems.add(bean);
			}

			return provinceItems;
		}

		// No provider names gives null rather than an empty list.
		return null;
	}

	/**
	 * 绑定View
	 */
	private void bindViews(View contentView) {
		listView = contentView.findViewById(R.id.lv_setting);
		moveLayout = contentView.findViewById(R.id.rlayout_move);
		adapter = new SettingAdapter(context);
		listView.setAdapter(adapter);

	}

	/**
	 * 设置监听器
	 */
	private void setListeners() {
		// onFocusChange fires the selection callbacks by hand, because the ListView alone does not
		// report selection on focus gain.
		listView.setOnFocusChangeListener(this);

		listView.setOnKeyListener(this);

		listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// Calls made while the list lacks focus are ignored, so selectedItem tracks only
				// rows the user has focused.
				if (parent == null || !parent.hasFocus() || view == null) {
					return;
				}
				selectedPosition = position;

				if (selectedPosition < 0) {
					return;
				}

				selectedView = view;

				selectedItem = adapter.getItem(selectedPosition);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				moveLayout.setVisibility(View.INVISIBLE);
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The branches are checked in order: volume rows ignore clicks, then a childKey
				// opens a submenu, then a key with a null value records a choice, then a Boolean
				// value is flipped.
				selectedPosition = position;
				final SettingItem bean = adapter.getItem(selectedPosition);

				selectedItem = bean;

				LogUtil.i(TAG, "childKey=" + bean.childKey + ",bean.key=" + bean.key + ",bean.value=" + bean.value
						+ "->type=" + bean.type);

				if (!TextUtils.isEmpty(bean.type)) {
					// 选择音量
					if (TextUtils.equals(bean.type, "volume")) {
						return;
					}
				}

				if (!TextUtils.isEmpty(bean.childKey)) {

					// Remembered so that back, or backToTop, reselects the row that opened this
					// submenu.
					parentPosition = selectedPosition;
					// 显示子项
					Bundle extras = new Bundle();
					extras.putString("key", bean.childKey);
					atTop = false;
					// -1 makes showItems fall back to row 0, unless a province name match picks
					// another row.
					showItems(extras, true, -1);
				} else if (!TextUtils.isEmpty(bean.key) && bean.value == null) {
					// 保存选择的省份
					PreferenceUtil.putString(bean.key, bean.title);
					LogUtil.i(TAG, bean.key + "," + bean.title);
					// checkedPosition moves the filled marker to this row when the adapter
					// redraws.
					checkedPosition = position;
					adapter.notifyDataSetChanged();
				} else if (bean.value != null && bean.value instanceof Boolean) {
					// 某些开关设置
					boolean value = !(Boolean) bean.value;

					// 保存设置
					PreferenceUtil.putBoolean(bean.key, value);

					// The preference is saved and the controller told before the row's toggle is
					// looked up. bean.value changes only if the row has a toggle button.
					if (controller != null) {
						controller.setSomeVariate(value, bean.key);
					}

					// 切换状态
					ToggleButton toggleButton = view.findViewById(R.id.toggle_button);
					if (toggleButton != null) {
						bean.value = value;
						if (value) {
							toggleButton.setToggleOn();
						} else {
							toggleButton.setToggleOff();
						}

						checkedPosition = position;
						adapter.notifyDataSetChanged();
					}

				}
			}
		});
	}


	/**
	 * 显示列表
	 */
	private void showItems(Bundle bundle, boolean requestFocus, int selectedPosition) {

		if (bundle != null) {
			// A "requestFocus" boolean in the bundle overrides the parameter; a null bundle means
			// the top list.
			typeKey = bundle.getString("key", "setting_top");
			requestFocus = bundle.getBoolean("requestFocus", requestFocus);
		} else {
			typeKey = "setting_top";
		}

		ArrayList<SettingItem> listData = getItemsByKey(typeKey);

		// With no rows, the adapter keeps showing the previous list.
		if (listData == null || listData.isEmpty()) {
			return;
		}

		// The range is checked against the list about to be shown; any out-of-range or negative
		// position falls back to the first row.
		int maxCount = listData.size() - 1;

		if (selectedPosition > maxCount || selectedPosition < 0) {
			selectedPosition = 0;
		}

		// lastCity falls back from the stored province, to the device's province, to a fixed
		// default, so it is never empty past this point.
		String lastCity = PreferenceUtil.getString("province");

		if (TextUtils.isEmpty(lastCity)) {
			lastCity = DeviceInfo.getProvince(context);
		}

		if (TextUtils.isEmpty(lastCity)) {
			lastCity = "北京";
		}

		if (!TextUtils.isEmpty(lastCity)) {
			int size = listData.size();
			for (int i = 0; i < size; i++) {
				SettingItem bean = listData.get(i);

				// In the top list, the row keyed "province" displays lastCity as its value text.
				if ("setting_top".equals(typeKey)) {
					// 这些选项是更新上一级设置项用的
					if (bean.key.equals("province")) {
						bean.value = lastCity;
					}
				} else if ("province".equals(typeKey)) {
					// 省份
					if (bean.title != null) {
						// The match works either way round, so a stored name with a suffix still
						// matches the shorter title. The first match sets both the marker and the
						// selection, overriding the position passed in.
						if (lastCity.contains(bean.title) || bean.title.contains(lastCity)) {
							checkedPosition = i;
							selectedPosition = i;
							break;
						}
					}
				}
			}
		}

		LogUtil.i(TAG, "selectedPositioin=" + selectedPosition + ",typeKey=" + typeKey);

		// The list is swapped before setSelection so the index refers to the new rows.
		adapter.clear();
		adapter.addAll(listData);

		listView.setSelection(selectedPosition);

		if (requestFocus) {
			listView.requestFocus();
		}

	}

	/**
	 * parentPosition is set when a submenu opens. checkedPosition is set by clicks and by the
	 * province match, and the adapter compares it with each row's position.
	 */
	private int parentPosition = 0;
	private int checkedPosition = 0;

	// 只有当ListView真正获得焦点才触发选中
	private void dispatchItemSelected() {

		int position = listView.getSelectedItemPosition();
		// An invalid position such as -1, when nothing is selected, is clamped to row 0.
		position = position < listView.getAdapter().getCount() && position >= 0 ? position : 0;

		// Calls the shared listener directly. Its focus check passes only when the list has focus,
		// and a null selected view makes it return early.
		listView.getOnItemSelectedListener().onItemSelected(listView, listView.getSelectedView(), position, 0);

	}

	private void dispatchNothingSelected() {

		listView.getOnItemSelectedListener().onNothingSelected(listView);

	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		LogUtil.i(TAG, "v=" + v + ",keyCode=" + keyCode);
		// Left/right presses are consumed whenever an item is selected, even for rows that are
		// neither volume nor boolean.
		if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) && selectedItem != null) {
			if (TextUtils.equals(selectedItem.type, "volume")) {
				// 音量改变
				int level = maxVolume / 10;
				if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				} else {
					level = -level;
				}
				// currentVolume is read from the system at construction and follows touch drags;
				// each press works from this cached value.
				currentVolume = currentVolume + level;
				// Clamped to 0..maxVolume; for example, 15 + 1 with a maximum of 15 stays 15.
				if (currentVolume < 0) {
					currentVolume = 0;
				} else if (currentVolume > maxVolume) {
					currentVolume = maxVolume;
				}

				if (audioManager != null) {
					// Flags 0 change the volume without showing the system volume panel.
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
				}

				if (selectedView != null) {
					SeekBar seekBar = selectedView.findViewById(R.id.volume_seek);
					if (seekBar != null) {
						seekBar.setProgress(currentVolume);
					}
				}
				
				MobclickAgent.onEvent(getContext(), "30param_vod_menu_count", "变更音量");
				
			} else if (TextUtils.equals(selectedItem.type, "boolean")) {
				// 开关
				listView.getOnItemClickListener().onItemClick(listView, listView.getSelectedView(),
						listView.getSelectedItemPosition(), 0);
			}

			return true;
		} else if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && listView == v) {

			// 点击返回键
			if (selectedItem != null && selectedItem.parentKey != null) {

				// At the top level the event is not consumed, so the host handles back. In a
				// submenu the top list is reloaded at parentPosition.
				if (selectedItem.parentKey.equals("setting_top")) {
					return false; // 不消费这个事件
				} else {
					atTop = true;
					// 返回上一级
					Bundle extras = new Bundle();
					extras.putString("key", "setting_top");
					showItems(extras, true, parentPosition);
					return true;
				}
			}

		}

		return false;
	}

	/**
	 * 
	 * ListView的适配器
	 * 
	 */
	private class SettingAdapter extends ListBaseAdapter<SettingItem> {

		private LayoutInflater inflater;

		public SettingAdapter(Context context) {
			super(context, 0);
			inflater = LayoutInflater.from(context);

		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// 重用Convertview
			final ViewHolder holder;
			// Rows are inflated once and reused through the ViewHolder stored as the view's tag.
			if (convertView == null) {

				convertView = inflater.inflate(R.layout.ly_setting_item, parent, false);
				holder = new ViewHolder();

				holder.volumeSeekBar = convertView.findViewById(R.id.volume_seek);
				holder.leftIcon = convertView.findViewById(R.id.img_left_setting);
				holder.titleView = convertView.findViewById(R.id.txt_title);
				holder.subtitleView = convertView.findViewById(R.id.txt_sub_title);
				holder.toggleButton = convertView.findViewById(R.id.toggle_button);
				holder.rightIcon = convertView.findViewById(R.id.img_right_setting);
				holder.keyView = convertView.findViewById(R.id.tex_key);
				holder.selectedIcon = convertView.findViewById(R.id.img_selected);
				// The listener is attached once per inflated row and reads the item from the
				// toggle's tag, so a recycled row acts on the item it currently shows.
				holder.toggleButton.setOnToggleListener(new ToggleButton.OnToggleListener() {

					@Override
					public void onToggleSatteChanged(ToggleButton toggleButton, boolean on) {
						if (toggleButton.getTag() != null && toggleButton.getTag() instanceof SettingItem) {
							SettingItem bean = (SettingItem) toggleButton.getTag();

							bean.value = on;
							PreferenceUtil.putBoolean(bean.key, on);
							if (controller != null) {
								controller.setSomeVariate(on, bean.key);
							}

							// Copies the new value to the first row whose subtitle equals the
							// toggled row's title, keeping that linked row in step without a
							// reload.
							int count = adapter.getCount();
							for (int i = 0; i < count; i++) {
								SettingItem temp = adapter.getItem(i);
								if (temp.subtitle.equals(bean.title)) {
									temp.value = bean.value;
									break;
								}
							}

						}
					}
				});

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			SettingItem bean = getItem(position);

			holder.titleView.setText(bean.title);

			// A subtitle of "default" is treated as no subtitle.
			if (TextUtils.isEmpty(bean.subtitle) || bean.subtitle.equals("default")) {
				holder.subtitleView.setVisibility(View.GONE);
			} else {
				holder.subtitleView.setVisibility(View.VISIBLE);
				holder.subtitleView.setText(bean.subtitle);
			}

			if (TextUtils.isEmpty(bean.img)) {
				holder.leftIcon.setVisibility(View.GONE);
			} else {
				holder.leftIcon.setVisibility(View.VISIBLE);

				// img names a drawable resource, looked up by name at bind time.
				holder.leftIcon.setImageResource(Utils.getResouceByName("drawable", bean.img));
			}

			if (!TextUtils.isEmpty(bean.type)) {
				// 选择音量
				if (TextUtils.equals(bean.type, "volume")) {
					// The seek bar runs 0..maxVolume and starts at the cached volume. Its listener
					// is set again on every bind of a volume row.
					holder.volumeSeekBar.setVisibility(View.VISIBLE);
					holder.volumeSeekBar.setThumb(thumbDrawable);
					holder.volumeSeekBar.setMax(maxVolume);
					holder.volumeSeekBar.setProgress(currentVolume);
					holder.volumeSeekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onStopTrackingTouch(android.widget.SeekBar seekBar) {

						}

						@Override
						public void onStartTrackingTouch(android.widget.SeekBar seekBar) {

						}

						@Override
						public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
							// Only touch-mode changes reach the audio stream; key presses set the
							// volume themselves in onKey.
							if (seekBar.isInTouchMode() && audioManager != null) {
								currentVolume = progress;
								audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
							}
						}
					});

				} else {
					holder.volumeSeekBar.setVisibility(View.GONE);
				}
			} else {
				holder.volumeSeekBar.setVisibility(View.GONE);
			}

			// Rows with a null value show the choice marker, filled only at checkedPosition.
			if (bean.value == null) {
				holder.selectedIcon.setVisibility(View.VISIBLE);
				if (checkedPosition == position) {
					holder.selectedIcon.setBackgroundResource(R.drawable.ic_set_xuan);
				} else {
					holder.selectedIcon.setBackgroundResource(R.drawable.ic_set_xuan_nor);
				}

				holder.toggleButton.setVisibility(View.GONE);
				holder.keyView.setVisibility(View.GONE);
				holder.rightIcon.setVisibility(View.GONE);
			} else {

				holder.selectedIcon.setVisibility(View.GONE);

				if (bean.value instanceof Boolean) {
					// 是否
					boolean toggle = (Boolean) bean.value;

					holder.toggleButton.setVisibility(View.VISIBLE);
					if (toggle) {
						holder.toggleButton.setToggleOn();
					} else {
						holder.toggleButton.setToggleOff();
					}

					holder.toggleButton.setTag(bean);

					holder.keyView.setVisibility(View.GONE);
					holder.rightIcon.setVisibility(View.GONE);

				} else if (bean.value instanceof String && !(!TextUtils.isEmpty(bean.type) && TextUtils.equals(bean.type, "volume"))) {
					holder.toggleButton.setVisibility(View.GONE);
					holder.keyView.setVisibility(View.VISIBLE);
					holder.rightIcon.setVisibility(View.VISIBLE);
					holder.keyView.setText(bean.value.toString());
				} else {
					holder.toggleButton.setVisibility(View.GONE);
					holder.keyView.setVisibility(View.GONE);
					holder.rightIcon.setVisibility(View.GONE);
				}

			}

			return convertView;
		}

		private class ViewHolder {
			private ImageView rightIcon, leftIcon, selectedIcon;
			private TextView titleView, subtitleView, keyView;
			private ToggleButton toggleButton;
			private com.brivelia.autofitviews.SeekBar volumeSeekBar;

		}
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;

		showItems(null, false, listView.getSelectedItemPosition());
		atTop = true;
	}

	@Override
	protected void onDetachedFromWindow() {
		// Detaching also resets to the top list, so the next attach starts there.
		attached = false;

		showItems(null, false, listView.getSelectedItemPosition());
		atTop = true;

		super.onDetachedFromWindow();
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);

		// Hiding the view while a submenu is open returns to the top list. The attached check
		// skips this before the view is in a window.
		if (attached && (visibility == View.GONE || visibility == View.INVISIBLE) && !atTop) {
			atTop = true;

			showItems(null, false, listView.getSelectedItemPosition());
		}

	}

	/**
	 * 返回到顶层
	 */
	public void backToTop() {

		atTop = true;

		Bundle extras = new Bundle();
		extras.putString("key", "setting_top");
		showItems(extras, true, parentPosition);

	}

	public boolean isInSubMenu() {
		// True once a row with a childKey has opened a submenu, until back, backToTop, attach,
		// detach or hiding resets it.
		return !atTop;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Gaining focus reports the current row as selected; losing focus hides moveLayout through
		// onNothingSelected.
		if (hasFocus) {

			// 获得焦点
			dispatchItemSelected();
		} else {
			dispatchNothingSelected();
		}
	}

}
