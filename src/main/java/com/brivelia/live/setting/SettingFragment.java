/*
 * Shows a key-driven, multi-level settings menu in one ListView. Items are parsed from a JSON
 * asset, filtered by parent key into the shared adapter, and the list is refilled when a row with
 * a child key is clicked or when BACK is pressed inside a child level. Each row's value comes from
 * preferences and decides how it behaves: a Boolean is a toggle, a String shows as text, and a
 * null value makes the row a single choice marked by a check icon. The province level is built
 * from CityProvider instead of JSON. A floating border follows the selected row, placed relative
 * to the fragment root's screen position, then animated between rows.
 */
package com.brivelia.live.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivelia.common.module.ListBaseAdapter;
import com.brivelia.dev.common.preference.PreferenceUtil;
import com.brivelia.dev.common.util.LogUtil;
import com.brivelia.dev.common.util.Utils;
import com.brivelia.dev.common.weather.CityProvider;
import com.brivelia.live.widget.ToggleButton;
import com.xw.app.main.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All menu levels reuse one list and one adapter, so the navigation state lives in the fields
 * below and is shared by the listeners, showList and onKey.
 */
@SuppressLint("NewApi")
public class SettingFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener, View.OnKeyListener {

    /**
     * The inflated root; its screen position is the origin subtracted from row coordinates when
     * placing the border.
     */
    private View rootView;
    private ListView listView;
    /**
     * Container whose first child is the border sized to a row; the container is what moves, so
     * that child's offset is subtracted from every target.
     */
    private RelativeLayout flyBorder;
    private SettingAdapter adapter;
    /**
     * Last row selected or clicked; onKey reads its parent key to decide whether BACK leaves the
     * top list.
     */
    private SettingItem selectedItem;
    private String selectedKey;
    private FragmentManager fragmentManager;
    /**
     * Every parsed item across all levels; each loadItems call rebuilds it so values stored since
     * are read again.
     */
    private ArrayList<SettingItem> items = new ArrayList<SettingItem>();
    private String jsonText;// 初始json数据
    private int parentPosition = 0;// 自下而上返回时，父列表中的选中位置。
    private int focusPosition = 0;// 当前选中位置
    private int checkedPosition = 0;// 单选列表的对勾选择图标位置（省份列表）
    private int originX;
    private int originY;
    /**
     * Set once the border has been sized and placed; after that, row changes animate it instead of
     * resizing it.
     */
    private boolean flyShown = false;

    /**
     * These lifecycle callbacks only call super and log with the fragment tag, except onCreateView
     * and onActivityCreated.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        LogUtil.i("onAttach  " + this.getTag());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.i("onCreate  " + this.getTag());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.i("onCreateView  " + this.getTag());
        rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        bindViews(rootView);
        bindListeners();
        fragmentManager = getFragmentManager();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogUtil.i("onActivityCreated");
        // The fragment root's screen position is the origin for all border coordinates. It is
        // taken when the activity is created and again, after layout, when the border first shows.
        int[] location = new int[2];
        rootView.getLocationOnScreen(location);
        originX = location[0];
        originY = location[1];
        // Arguments may name the first level under "key" and ask for focus under "requestFocus";
        // without focus the border stays hidden until the list gains focus and onFocusChange
        // replays the selection.
        showList(getArguments(), false, 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        LogUtil.i("onStart  " + this.getTag());
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.i("onResume  " + this.getTag());
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtil.i("onPause  " + this.getTag());
    }

    @Override
    public void onStop() {
        super.onStop();
        LogUtil.i("onStop  " + this.getTag());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LogUtil.i("onDestroyView  " + this.getTag());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.i("onDestroy  " + this.getTag());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LogUtil.i("onDetach  " + this.getTag());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.i("onActivityResult  " + this.getTag());
    }

    /**
     * 根据json 加载项目设置
     */
    private void loadItems() {
        // The asset text is read once and cached, but it is parsed again on every call so
        // preference values stay current.
        if (jsonText == null) {
            jsonText = Utils.getFromAssets(getActivity(), "setting.json");
        }
        // A missing or empty asset leaves items as it was.
        if (!TextUtils.isEmpty(jsonText)) {
            items = new ArrayList<SettingItem>();
            JSONArray array;
            try {
                array = new JSONArray(jsonText);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    if (obj != null) {
                        SettingItem item = new SettingItem();
                        // optString yields an empty string for absent keys, so parentKey and
                        // childKey of JSON rows are never null.
                        item.key = obj.optString("key");
                        item.img = obj.optString("img");
                        item.title = obj.optString("title");
                        item.subtitle = obj.optString("subtitle");
                        item.parentKey = obj.optString("parentkey");
                        item.childKey = obj.optString("childkey");
                        item.type = obj.optString("type");
                        // Type "boolean" reads the stored boolean with the JSON value as default,
                        // giving a Boolean value and a toggle row.
                        if (item.type.equals("boolean")) {
                            item.value = PreferenceUtil.getBoolean(item.key, obj.optBoolean("value", false));
                        } else if (obj.has("value")) {
                            String value = PreferenceUtil.getString(item.key);
                            if (value != null) {
                                item.value = value;
                            } else {
                                item.value = obj.optString("value");
                            }
                        }
                        items.add(item);

                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                LogUtil.i(e.toString());
            }
        }
    }

    /**
     * Returns the rows whose parentKey equals the key, in JSON order; an empty key gives null, and
     * showList then returns without changing the list.
     */
    private ArrayList<SettingItem> getItemsByParent(String parentKey) {
        if (TextUtils.isEmpty(parentKey)) {
            return null;
        }
        ArrayList<SettingItem> selectedList = new ArrayList<SettingItem>();
        if (items != null) {
            for (SettingItem item : items) {
                if (parentKey.equals(item.parentKey)) {
                    selectedList.add(item);
                }
            }
        }
        // The "province" level ignores any JSON children and uses the province list; if
        // CityProvider returns none, the empty result makes showList keep the current list.
        if (parentKey.equals("province")) {
            selectedList.clear();
            ArrayList<SettingItem> provinces = loadProvinces();
            if (provinces != null) {
                selectedList.addAll(provinces);
            }
        }

        return selectedList;
    }

    /**
     * 加载并返回省份列表
     */
    private ArrayList<SettingItem> loadProvinces() {
        // Needs getActivity to be non-null, so this works only while the fragment is attached.
        ArrayList<String> provinces = new CityProvider(getActivity().getApplicationContext()).getProvinces();
        if (provinces != null && !provinces.isEmpty()) {
            ArrayList<SettingItem> selectedList = new ArrayList<SettingItem>();
            String p = PreferenceUtil.getString("province");
            if (TextUtils.isEmpty(p)) {
                p = "北京";
            }
            for (int i = 0; i < provinces.size(); i++) {
                SettingItem item = new SettingItem();
                item.title = provinces.get(i);
                // Key "province" makes a click store the row title under that preference through
                // the null-value branch of the click handler.
                item.key = "province";
                item.parentKey = "province";
                item.value = null;// 借用null来标示是否被选中
                // Side effect: checkedPosition becomes the index of the stored province, e.g. 2
                // when the stored name matches the third entry; with no match it keeps its old
                // value.
                if (item.title.equals(p)) {
                    checkedPosition = i;
                }
                selectedList.add(item);
            }

            return selectedList;
        }
        return null;
    }

    private void bindViews(View v) {
        listView = v.findViewById(R.id.lv_setting);
        flyBorder = v.findViewById(R.id.rlayout_move);
        // One adapter for the fragment's life; showList clears and refills it for each level.
        adapter = new SettingAdapter(getActivity());
        listView.setAdapter(adapter);
    }

    private void bindListeners() {
        listView.setOnFocusChangeListener(this);
        listView.setOnKeyListener(this);
        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Called by the list and by onItemFocused. It is ignored unless the list holds focus
            // and the row view exists, so setSelection while unfocused never moves the border.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (parent == null || !parent.hasFocus() || view == null)
                    return;

                // A negative position is still stored in focusPosition before returning.
                focusPosition = position;
                if (focusPosition < 0) {
                    return;
                }
                SettingItem item = adapter.getItem(focusPosition);
                selectedItem = item;
                int[] location = new int[2];
                view.getLocationOnScreen(location);

                // refresh the province value shown in the top list
                if (item.key.equals("province") && item.parentKey.equals("setting_top")) {
                    // This changes only the item; the row's text changes when the adapter next
                    // binds it.
                    item.value = PreferenceUtil.getString("province", "北京");
                }

                // The first placement sizes the border; later ones animate it. isShown also covers
                // a border already visible from the layout.
                if (flyShown || flyBorder.isShown()) {
                    moveFlyBorder(location[0], location[1]);
                } else {
                    showFlyBorder(view.getMeasuredWidth(), view.getMeasuredHeight(), location[0], location[1]);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // flyShown stays true, so the next selection animates from the old place and
                // moveFlyBorder makes it visible again.
                flyBorder.setVisibility(View.INVISIBLE);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                focusPosition = position;
                SettingItem item = adapter.getItem(focusPosition);
                selectedItem = item;
                LogUtil.i("childKey=" + item.childKey + ",bean.key=" + item.key + ",bean.value=" + item.value);
                // A row with a child key opens that level; parentPosition records this row for
                // BACK, and -1 lets showList choose row 0 or the stored province.
                if (!TextUtils.isEmpty(item.childKey)) {
                    parentPosition = focusPosition;
                    Bundle b = new Bundle();
                    b.putString("key", item.childKey);
                    showList(b, true, -1);
                } else if (!TextUtils.isEmpty(item.key) && item.value == null) {
                    PreferenceUtil.putString(item.key, item.title);
                    LogUtil.i(item.key + "," + item.title);
                    checkedPosition = position;
                    adapter.notifyDataSetChanged();
                } else if (item.value != null && item.value instanceof Boolean) {
                    boolean newValue = !((Boolean) item.value);
                    PreferenceUtil.putBoolean(item.key, newValue);
                    ToggleButton toggleButton = view.findViewWithTag(item);
                    if (toggleButton != null) {
                        item.value = newValue;
                        if (newValue) {
                            toggleButton.setToggleOn();
                        } else {
                            toggleButton.setToggleOff();
                        }
                    }
                }
            }
        });
    }

    /**
     * Reloads items, picks the level, fills the adapter and selects a row; a "requestFocus" entry
     * in args overrides the parameter.
     */
    private void showList(Bundle args, boolean requestFocus, int selectedPosition) {
        loadItems();
        if (items != null) {
            LogUtil.i("" + items.size());
        }

        if (args != null) {
            selectedKey = args.getString("key", "setting_top");
            requestFocus = args.getBoolean("requestFocus", requestFocus);
        } else {
            selectedKey = "setting_top";
        }
        ArrayList<SettingItem> selectedList = getItemsByParent(selectedKey);
        if (selectedList == null || selectedList.isEmpty()) {
            return;
        }

        LogUtil.i("selectedPositioin=" + selectedPosition);
        // A position outside the new list falls back to row 0.
        if (selectedPosition > (selectedList.size() - 1) || selectedPosition < 0) {
            selectedPosition = 0;
        }
        // For the province level the stored name overrides the passed position, e.g. a stored name
        // at index 5 selects row 5 even when -1 was passed.
        if ("province".equals(selectedKey)) {// for province table
            String p = PreferenceUtil.getString("province", "北京");
            for (int i = 0; i < selectedList.size(); i++) {
                if (p.equals(selectedList.get(i).title)) {
                    selectedPosition = i;
                    break;
                }
            }
        }
        LogUtil.i("selectedPositioin=" + selectedPosition + ",typeKey=" + selectedKey);
        adapter.clear();
        adapter.addAll(selectedList);
        listView.setSelection(selectedPosition);

        // The border is placed after the next layout, because the refilled list's selected view
        // and its screen position exist only then.
        if (requestFocus) {
            listView.requestFocus();

            listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // Removed first so the listener runs once per showList call.
                    listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    View selectedView = listView.getSelectedView();
                    if (selectedView != null) {
                        int[] location = new int[2];
                        selectedView.getLocationOnScreen(location);
                        if (flyShown || flyBorder.isShown()) {
                            moveFlyBorder(location[0], location[1]);
                        } else {
                            showFlyBorder(selectedView.getMeasuredWidth(), selectedView.getMeasuredHeight(), location[0], location[1]);
                        }
                    }
                }
            });

        }
    }

    /**
     * Sizes the inner border to the row, then sets margins to row screen position minus child
     * offset minus root origin; e.g. row x 300, child x 10, root x 40 gives leftMargin 250.
     */
    private void showFlyBorder(int width, int height, float toX, float toY) {
        LogUtil.i("initFlyView width=" + width + ",height=" + height + ",x=" + toX + ",y=" + toY);

        View flyWhiteBorder = flyBorder.getChildAt(0);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) flyBorder.getLayoutParams();
        RelativeLayout.LayoutParams borderParam = (RelativeLayout.LayoutParams) flyWhiteBorder.getLayoutParams();
        borderParam.height = height;
        borderParam.width = width;
        flyWhiteBorder.setLayoutParams(borderParam);

        int[] location = new int[2];
        // The origin is read again here because onActivityCreated can run before the root is laid
        // out.
        rootView.getLocationOnScreen(location);
        originX = location[0];
        originY = location[1];
        layoutParams.leftMargin = (int) (toX - flyWhiteBorder.getX() - originX);
        layoutParams.topMargin = (int) (toY - flyWhiteBorder.getY() - originY);
        flyBorder.setLayoutParams(layoutParams);
        flyBorder.setVisibility(View.VISIBLE);
        flyShown = true;
    }

    /**
     * Animates over 200 ms toward the same coordinate formula as showFlyBorder, using the origin
     * stored last; it does not read the origin again.
     */
    private void moveFlyBorder(float toX, float toY) {
        LogUtil.i("flyWhiteBorder toX=" + toX + ",toY=" + toY);
        if (flyBorder != null) {
            flyBorder.setVisibility(View.VISIBLE);
            ViewPropertyAnimator flyAnim = flyBorder.animate();
            flyAnim.setDuration(200);
            View flyWhiteBorder = flyBorder.getChildAt(0);
            flyAnim.x(toX - flyWhiteBorder.getX() - originX).y(toY - flyWhiteBorder.getY() - originY);
            flyAnim.start();
        }
    }

    /**
     * Replays the current selection when the list gains focus, since onItemSelected ignored it
     * while unfocused; an out-of-range position becomes 0, e.g. -1 gives 0, and a null selected
     * view makes the listener return early.
     */
    private void onItemFocused() {
        int selectedPosition = listView.getSelectedItemPosition() < listView.getAdapter().getCount() && listView.getSelectedItemPosition() >= 0 ? listView
                .getSelectedItemPosition() : 0;
        listView.getOnItemSelectedListener().onItemSelected(listView, listView.getSelectedView(), selectedPosition, 0);
    }

    /**
     * Hides the border through the same listener's onNothingSelected.
     */
    private void onNothingFocused() {
        listView.getOnItemSelectedListener().onNothingSelected(listView);
    }

    @Override
    public void onClick(View v) {

    }

    private class SettingAdapter extends ListBaseAdapter<SettingItem> {
        private LayoutInflater inflater;

        public SettingAdapter(Context context) {
            super(context, 0);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.ly_setting_item, parent, false);
                holder = new ViewHolder();
                holder.leftImage = convertView.findViewById(R.id.img_left_setting);
                holder.titleView = convertView.findViewById(R.id.txt_title);
                holder.subTitleView = convertView.findViewById(R.id.txt_sub_title);
                holder.toggleButton = convertView.findViewById(R.id.toggle_button);
                holder.rightImage = convertView.findViewById(R.id.img_right_setting);
                holder.keyView = convertView.findViewById(R.id.tex_key);
                holder.selectedIcon = convertView.findViewById(R.id.img_selected);
                // Attached once per inflated row; it finds its item through the toggle's tag,
                // which each bind of a Boolean row replaces.
                holder.toggleButton.setOnToggleListener(new ToggleButton.OnToggleListener() {

                    @Override
                    public void onToggleSatteChanged(ToggleButton toggleButton, boolean toggleOnOff) {

                        if (toggleButton.getTag() == null || !(toggleButton.getTag() instanceof SettingItem)) {
                            return;
                        }
                        SettingItem item = (SettingItem) toggleButton.getTag();
                        // Copies the new state into the item and into the first row whose subtitle
                        // equals this item's title.
                        item.value = toggleOnOff;
                        for (int i = 0; i < adapter.getCount(); i++) {
                            SettingItem tempItem = adapter.getItem(i);
                            if (tempItem.subtitle.equals(item.title)) {
                                tempItem.value = item.value;
                                break;
                            }
                        }
                    }
                });
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            SettingItem item = getItem(position);
            holder.titleView.setText(item.title);
            // A subtitle of "default" is treated like an empty one and hidden.
            if (TextUtils.isEmpty(item.subtitle) || item.subtitle.equals("default")) {
                holder.subTitleView.setVisibility(View.GONE);
            } else {
                holder.subTitleView.setVisibility(View.VISIBLE);
                holder.subTitleView.setText(item.subtitle);
            }

            if (TextUtils.isEmpty(item.img)) {
                holder.leftImage.setVisibility(View.GONE);
            } else {
                holder.leftImage.setVisibility(View.VISIBLE);
                // The drawable is looked up by the name given in the JSON "img" field.
                holder.leftImage.setImageResource(Utils.getResouceByName("drawable", item.img));
            }

            // Any row with a null value, at any level, shows a check icon that is filled only at
            // checkedPosition, a single fragment-wide index.
            if (item.value == null) {
                holder.selectedIcon.setVisibility(View.VISIBLE);
                if (checkedPosition == position) {
                    holder.selectedIcon.setBackgroundResource(R.drawable.ic_set_xuan);
                } else {
                    holder.selectedIcon.setBackgroundResource(R.drawable.ic_set_xuan_nor);
                }
                holder.toggleButton.setVisibility(View.GONE);
                holder.keyView.setVisibility(View.GONE);
                holder.rightImage.setVisibility(View.GONE);
            } else {
                holder.selectedIcon.setVisibility(View.GONE);
                // Boolean shows the toggle and sets its tag; String shows the value text and the
                // right image; any other type hides all three.
                if (item.value instanceof Boolean) {
                    holder.toggleButton.setVisibility(View.VISIBLE);
                    if ((Boolean) item.value) {
                        holder.toggleButton.setToggleOn();
                    } else {
                        holder.toggleButton.setToggleOff();
                    }
                    holder.toggleButton.setTag(item);
                    holder.keyView.setVisibility(View.GONE);
                    holder.rightImage.setVisibility(View.GONE);
                } else if (item.value instanceof String) {
                    holder.toggleButton.setVisibility(View.GONE);
                    holder.keyView.setVisibility(View.VISIBLE);
                    holder.rightImage.setVisibility(View.VISIBLE);
                    holder.keyView.setText(item.value.toString());

                } else {
                    holder.toggleButton.setVisibility(View.GONE);
                    holder.keyView.setVisibility(View.GONE);
                    holder.rightImage.setVisibility(View.GONE);
                }
            }

            return convertView;
        }

        /**
         * Cached child views, stored in the row's tag so recycled rows skip findViewById.
         */
        private class ViewHolder {
            private ImageView selectedIcon;
            private ImageView leftImage;
            private ImageView rightImage;
            private TextView titleView;
            private TextView subTitleView;
            private TextView keyView;
            private ToggleButton toggleButton;
        }

    }

    /**
     * Handles only BACK on key-down from the list. Inside a child level it refills the top list
     * and consumes the key; on the top level, or with nothing selected, it falls through and
     * returns false so BACK is handled elsewhere.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        int action = event.getAction();
        if (action == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (listView == v && selectedItem != null && selectedItem.parentKey != null) {
                    if (selectedItem.parentKey.equals("setting_top")) {
                        return false;
                    } else {
                        Bundle b = new Bundle();
                        b.putString("key", "setting_top");
                        // E.g. opening the child of top row 3 stored parentPosition 3, so BACK
                        // selects row 3 again.
                        showList(b, true, parentPosition);
                        return true;
                    }
                }

            default:
                break;
            }
        }
        return false;
    }

    /**
     * Focus entering the list shows the border on the current row; leaving it hides the border.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            onItemFocused();
        } else {
            onNothingFocused();
        }
    }
}
