/*
 * Settings screen, built as a custom view, showing three rows: a version row that can offer an
 * upgrade, a persisted monthly on/off toggle, and a row with a right-arrow indicator. When the
 * view is attached it rebuilds the rows, reads the "month" preference, registers an
 * UpgradeReceiverBiz for the upgrade broadcast and asks BackupService to run its upgrade task. The
 * receiver calls back into onAboutBundle, which stores the update bundle, sets the new-version
 * flag and reformats the version text, then redraws the list. The adapter's getView reads those
 * shared fields on every redraw, and clicking the version row opens UpgradeDialog with the stored
 * bundle. The receiver is unregistered when the view is detached.
 */
package com.brivelia.live.upgrad;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.brivelia.autofitviews.TextView;
import com.brivelia.common.module.ListBaseAdapter;
import com.brivelia.dev.common.base.ComponentContext;
import com.brivelia.dev.common.bgtask.BackupService;
import com.brivelia.dev.common.preference.PreferenceUtil;
import com.brivelia.dev.common.update.UpgradeDialog;
import com.brivelia.dev.common.update.UpgradeReceiverBiz;
import com.brivelia.dev.common.util.LogUtil;
import com.brivelia.dev.common.util.ScreenParameter;
import com.brivelia.dev.common.util.Utils;
import com.brivelia.dev.common.widget.Toast;
import com.xw.app.main.R;

import java.util.ArrayList;
import java.util.List;

public class UpgradView extends RelativeLayout implements
		View.OnFocusChangeListener, View.OnKeyListener, UpgradeReceiverBiz.UpgradeListener {

	private static final String TAG = UpgradView.class.getSimpleName();
	/**
	 * These three keys tie each row to its behaviour, and both the click handler and getView
	 * branch on them with equals.
	 */
	private final String KEY_EDITION = "edition";
	private final String KEY_BUTTON = "button";
	private final String KEY_JUMP = "jump";
	/**
	 * Becomes true only in onAboutBundle and never goes back; getView uses it to show the "new"
	 * badge on the version row.
	 */
	private boolean hasNewVersion = false;
	/**
	 * Mirrors the "month" preference: read on attach, flipped and written back on each click of
	 * the toggle row.
	 */
	private boolean monthChecked = true;
	private boolean showMoveLayout = false;
	private boolean receiverRegistered = false;
	private boolean needsRefresh = true;
	private int selectedPosition = 0;
	/**
	 * Stays null until a non-empty update bundle arrives; the version-row click then chooses the
	 * dialog over the "no new software" toast.
	 */
	private Bundle aboutBundle = null;
	private boolean visible = true;

	private View rootView;
	private ListView listView;
	private TextView equipmentText;
	private RelativeLayout moveLayout;
	private RelativeLayout homeLayout;
	private UpgradAdapter adapter;
	private String versionText;
	private UpgradeReceiverBiz receiver;
	private String currentVersion;
	private String newVersionName;
	private Context context;
	private boolean busy = false;
	/**
	 * Created on first use in showUpdateDialog and reused afterwards, so repeated clicks rebind
	 * one dialog instead of stacking new ones.
	 */
	UpgradeDialog updateDialog;

	public UpgradView(Context context) {
		super(context);
		initView(context);
	}

	public UpgradView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public UpgradView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context ctx) {
		this.context = ctx;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as the root attaches the inflated layout to this view, so rootView is this
		// view and the findViewById calls below find the layout's children.
		rootView = inflater.inflate(R.layout.ly_frg_upgrad, this);

		initViews();
		setListeners();
	}

	private void initViews() {
		equipmentText = rootView
				.findViewById(R.id.upgrad_equipment);
		listView = rootView.findViewById(R.id.upgrad_listview);
		adapter = new UpgradAdapter(context);
		listView.setAdapter(adapter);
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		moveLayout = rootView
				.findViewById(R.id.upgrad_relative_move);
		homeLayout = rootView.findViewById(R.id.upgrad_home);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		refreshItems();
		// Read after refreshItems, but getView only runs on the next layout pass, so the toggle
		// row still draws the stored value.
		monthChecked = PreferenceUtil.getBoolean("month", false);
		try {
			needsRefresh = true;
			{
				receiverRegistered = true;
				// The receiver is registered on the application context, and onDetachedFromWindow
				// unregisters it on that same context.
				receiver = new UpgradeReceiverBiz(this);
				context.getApplicationContext().registerReceiver(receiver,
						new IntentFilter("myvst.intent.action.Upgrade_Brocast"));
				LogUtil.i(TAG, "reqestUpgradInfo-->");
				// The receiver is registered before the service starts, so any broadcast the
				// service sends in reply has a listener waiting.
				startBackupTask();
				}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void refreshItems() {
		// Rebuilt on each call, so the model and channel label is refreshed whenever rows are
		// rebuilt.
		equipmentText.setText(getResources().getString(
				R.string.upgrad_equipment_type)
				+ Build.MODEL + "\n渠道号:" + Utils.getUmengChannel(ComponentContext.getContext()));
		currentVersion = Utils.getVesionName(context);
		// Before any update arrives, both format arguments are the installed version, e.g. "1.0"
		// and "1.0".
		String newVersion = (newVersionName != null ? newVersionName : currentVersion);
		versionText = String.format(context.getString(R.string.upgrad_current_version), currentVersion, newVersion);
		String[] titles = context.getResources().getStringArray(
				R.array.settings_about_title);
		if (titles == null)
			return;
		Integer[] img = new Integer[] { R.drawable.ic_set_update,
				R.drawable.ic_set_month, R.drawable.ic_set_aboutvst };
		String[] idKey = new String[] { KEY_EDITION, KEY_BUTTON, KEY_JUMP };
		List<UpgradeItem> list = new ArrayList<UpgradeItem>();
		LogUtil.i(TAG, "uBean = " + null);
		// Icons and keys are fixed arrays of three, so the titles array must hold at most three
		// entries or img[y] throws.
		for (int y = 0; y < titles.length; y++) {
			UpgradeItem upgradeBean = new UpgradeItem();
			upgradeBean.icon = img[y];
			upgradeBean.text = titles[y];
			upgradeBean.key = idKey[y];
			list.add(upgradeBean);
		}
		Log.i("UpgradActivity", "" + list);
		// Clearing before addAll makes each call replace the rows rather than append a second
		// copy.
		adapter.clear();
		adapter.addAll(list);
		if (showMoveLayout) {
			updateMoveLayout(1);
		}
	}

	private void setListeners() {
		listView.setOnKeyListener(this);
		listView.setOnFocusChangeListener(this);
		listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Records the position only for a real row while the list holds focus, so
				// selection changes without focus are ignored.
				if (view != null && parent.hasFocus()) {
					selectedPosition = position;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				moveLayout.setVisibility(View.GONE);
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectedPosition = position;
				UpgradeItem uBean = adapter
						.getItem(selectedPosition);
				LogUtil.i(TAG, "aboutBundl " + aboutBundle + ",uBean.key ="
						+ uBean.key);
				// Rows are matched by key, not by position, so reordering the title array does not
				// change what a click does.
				if (KEY_EDITION.equals(uBean.key)) {
					if (aboutBundle != null) {
						showUpdateDialog(aboutBundle);
					} else {
						Toast.makeText(context, R.string.upgrad_no_new_soft, android.widget.Toast.LENGTH_SHORT).show();
					}
				} else if (KEY_BUTTON.equals(uBean.key)) {
					if (monthChecked) {
						monthChecked = false;
					} else {
						monthChecked = true;
					}
					// Persisted at once and followed by a redraw, so getView swaps the checkbox
					// drawable immediately.
					PreferenceUtil.putBoolean("month", monthChecked);
					adapter.notifyDataSetChanged();
				} else if (KEY_JUMP.equals(uBean.key)) {
					updateMoveLayout(2);
				}
			}
		});

	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Becoming GONE after attach rebuilds the rows, so the version text picks up any
		// newVersionName received meanwhile.
		if (visibility == GONE && receiverRegistered) {
			refreshItems();
			needsRefresh = true;
		}
	}

	/**
	 * Mode 1 shows moveLayout only while the list has focus and always shows homeLayout.
	 */
	private void updateMoveLayout(int mode) {
		if (mode == 1) {
			if (listView.hasFocus()) {
				moveLayout.setVisibility(View.VISIBLE);
			} else {
				moveLayout.setVisibility(View.GONE);
			}
			homeLayout.setVisibility(View.VISIBLE);
			needsRefresh = true;
		}
	}

	private class UpgradAdapter extends ListBaseAdapter<UpgradeItem> {
		private LayoutInflater inflater;

		public UpgradAdapter(Context context) {
			super(context, 0);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// View-holder pattern: child views are looked up once per inflated row and kept in the
			// tag for recycled rows.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_upgrad, parent,
						false);
				holder = new ViewHolder();
				holder.iconLeft = convertView
						.findViewById(R.id.upgrad_item_imgleft);
				holder.title = convertView
						.findViewById(R.id.upgrad_item_title);
				holder.badge = convertView
						.findViewById(R.id.upgrad_item_img);
				holder.rightText = convertView
						.findViewById(R.id.upgrad_item_right);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			UpgradeItem upgradeBean = getItem(position);
			LogUtil.i(TAG, "upgradBean = " + upgradeBean);
			// A title containing a newline gets two text sizes; see buildStyledText mode 1.
			if (upgradeBean.text.contains("\n")) {
				holder.title
						.setText(buildStyledText(upgradeBean.text, 1));
			} else {
				holder.title.setText(upgradeBean.text);
			}
			if (upgradeBean.icon > 0) {
				holder.iconLeft.setBackgroundResource(upgradeBean.icon);
			} else {
				holder.iconLeft.setVisibility(View.GONE);
			}
			if (upgradeBean.key == null) {
				holder.rightText.setVisibility(View.GONE);
			} else {
				LogUtil.i(TAG, "upgradBean.key = " + upgradeBean.key);
				// The version row shows styled version text at wrap-content size, plus the badge
				// once an update has been reported.
				if (KEY_EDITION.equals(upgradeBean.key)) {
					holder.rightText.setText(buildStyledText(versionText, 2));
					holder.rightText.setBackgroundColor(Color.TRANSPARENT);
					setViewSize(holder.rightText, 0, 0);
					if (hasNewVersion) {
						holder.badge.setVisibility(View.VISIBLE);
						holder.badge.setBackgroundResource(R.drawable.ic_set_new);
					} else {
						holder.badge.setVisibility(View.GONE);
					}
				} else if (KEY_BUTTON.equals(upgradeBean.key)) {
					if (monthChecked) {
						holder.rightText.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.ic_set_xuan));
						// Checked and unchecked drawables share the same 34 by 34 size, scaled for
						// the screen, so the row does not shift when toggled.
						setViewSize(holder.rightText, 34, 34);
					} else {
						holder.rightText.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.ic_set_xuan_nor));
						setViewSize(holder.rightText, 34, 34);
					}
				} else if (KEY_JUMP.equals(upgradeBean.key)) {
					holder.rightText.setVisibility(View.VISIBLE);
					holder.rightText
							.setBackgroundResource(R.drawable.bg_right_selector);
					holder.rightText.setText("");
					// Blank text with an arrow background sized 17 by 31.
					setViewSize(holder.rightText, 17, 31);
				}
			}
			return convertView;
		}

		private class ViewHolder {
			private ImageView iconLeft;
			private TextView title;
			private TextView badge;
			private TextView rightText;
		}
	}

	/**
	 * A width and height of 0 and 0 mean wrap-content; any other pair is scaled through
	 * ScreenParameter.getFitSize. The cast needs the row's parent to supply RelativeLayout params.
	 */
	private void setViewSize(View v, int width, int height) {
		LayoutParams params = (LayoutParams) v.getLayoutParams();
		if (width == 0 && height == 0) {
			params.width = LayoutParams.WRAP_CONTENT;
			params.height = LayoutParams.WRAP_CONTENT;
		} else {
			params.width = ScreenParameter.getFitSize(context, width);
			params.height = ScreenParameter.getFitSize(context, height);
		}
		v.setLayoutParams(params);
	}

	// mode 1: two-line item title; mode 2: version text
	private CharSequence buildStyledText(String msg, int mode) {
		SpannableString style = new SpannableString(msg);
		if (mode == 1) {
			// For "Update\nCheck", characters 0 to 6 get size 26 and the newline through the end
			// gets size 22.
			style.setSpan(
					new AbsoluteSizeSpan(ScreenParameter.getFitSize(context,
							26)), 0, msg.indexOf("\n"),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			style.setSpan(
					new AbsoluteSizeSpan(ScreenParameter.getFitSize(context,
							22)), msg.indexOf("\n"), msg.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if (mode == 2) {
			// Mode 2 expects versionText to hold a ":" before a "\n" and at least four characters
			// after the "\n". If either mark is missing, indexOf gives -1 and setSpan throws, so
			// the upgrad_current_version format must keep that shape.
			style.setSpan(
					new AbsoluteSizeSpan(ScreenParameter.getFitSize(context,
							20)), 0, msg.indexOf(":"),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			style.setSpan(
					new AbsoluteSizeSpan(ScreenParameter.getFitSize(context,
							24)), msg.indexOf(":"), msg.indexOf("\n"),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// With the newline at index 10, characters 10 to 14 (the newline and the next four)
			// get size 20 and the remainder gets 24.
			style.setSpan(
					new AbsoluteSizeSpan(ScreenParameter.getFitSize(context,
							20)), msg.indexOf("\n"), msg.indexOf("\n") + 5,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			style.setSpan(
					new AbsoluteSizeSpan(ScreenParameter.getFitSize(context,
							24)), msg.indexOf("\n") + 5, msg.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return style;
	}


	/**
	 * Starts BackupService with the upgrade task, isdev set to true and auto set to false.
	 */
	private void startBackupTask() {
		Intent serviceIntent = new Intent(context,
				BackupService.class);
		serviceIntent.putExtra("task", BackupService.TASK_UPGRADE);
		Bundle bundle = new Bundle();
		bundle.putBoolean("isdev", true);
		bundle.putBoolean("auto", false);
		serviceIntent.putExtras(bundle);
		context.startService(serviceIntent);
	}

	private void showUpdateDialog(Bundle updateInfo) {
		try {
			if (updateDialog == null)
				updateDialog = new UpgradeDialog(context);
			updateDialog.bindUpdateInfo(updateInfo);
			// show is skipped when the dialog is already visible; bindUpdateInfo above still
			// refreshes its content.
			if (!updateDialog.isShowing())
				updateDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onAboutBundle(Bundle updateInfo) {
		try {
			if (updateInfo == null || updateInfo.isEmpty())
				return;
			hasNewVersion = true;
			// Logs the previous bundle, before it is replaced on the next line.
			LogUtil.i(TAG, "aboutBundle = " + aboutBundle);
			aboutBundle = updateInfo;
			newVersionName = updateInfo.getString("vername");
			// If the bundle has no "vername", versionText keeps its earlier value, but
			// hasNewVersion and aboutBundle are still set.
			if (newVersionName != null && !TextUtils.isEmpty(newVersionName))
				versionText = String.format(context.getString(R.string.upgrad_current_version), currentVersion, newVersionName);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void notifySelection() {
		// Clamps the selected position into the adapter's range; when nothing is selected the list
		// reports -1, which becomes 0.
		int selectedPosition = (listView.getSelectedItemPosition() < listView
				.getAdapter().getCount() && listView.getSelectedItemPosition() >= 0) ? listView
				.getSelectedItemPosition() : 0;
		// Calls the item-selected listener directly so that regaining focus records the current
		// row without waiting for a new selection event.
		listView.getOnItemSelectedListener().onItemSelected(listView,
				listView.getSelectedView(), selectedPosition, 0);
	}

	private void notifyNothingSelected() {
		listView.getOnItemSelectedListener().onNothingSelected(listView);
	}

	@Override
	protected void onDetachedFromWindow() {
		try {
			// The broad catch covers a receiver that is null or already unregistered, and any such
			// error is ignored.
			context.getApplicationContext().unregisterReceiver(receiver);
		} catch (Throwable e) {

		}
		super.onDetachedFromWindow();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			notifySelection();
		} else {
			notifyNothingSelected();
		}
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		// Returning false leaves every key event to the ListView's default handling.
		return false;
	}

}
