/*
 * A focus-driven list of recommended apps that can be downloaded and installed from each row. The
 * constructor builds the views, then loadData fetches a JSON list on a worker thread, gives each
 * item a status from the installed packages and any matching downloaded APK, and posts the list to
 * the handler, which swaps it in. The adapter draws each row from that status, and clicks change
 * it by starting a DownloadTask or an install. Download callbacks and the package broadcast
 * receiver (registered only while the view is attached) write the same status field and refresh
 * affected rows. Each focused row moves one shared focus frame through animateFocus.
 */
package com.brivelia.live.recommendApp;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brivelia.SoManager.SoManagerUtil;
import com.brivelia.autofitviews.ProgressBar;
import com.brivelia.autofitviews.RatingBar;
import com.brivelia.dev.common.util.LogUtil;
import com.brivelia.dev.common.util.ScreenParameter;
import com.brivelia.dev.common.util.ThreadUtil;
import com.brivelia.dev.common.util.Utils;
import com.brivelia.dev.common.widget.Toast;
import com.brivelia.dev.common.widget.ViewWrapper;
import com.brivelia.live.helper.DownloadTask;
import com.brivelia.dev.common.widget.RecyclerView;
import com.xw.app.main.R;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the focus listener of the background view, which forwards focus into the list.
 */
public class RecommendAppView extends FrameLayout implements View.OnFocusChangeListener {

    private Context context;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private AppAdapter adapter;
    /**
     * Replaced as a whole by the handler, never added to in place; the adapter, the receiver and
     * the download callbacks all read it. It starts empty, so the list shows no rows until message
     * 1 arrives.
     */
    private ArrayList<AppItem> items = new ArrayList<>();
    private View focusView;
    private View backgroundView;
    private View loadingView;
    private TextView currentIndexText;
    private TextView totalIndexText;
    /**
     * Last row that gained focus, used to send focus back to the same row when the background is
     * focused again; cleared on detach.
     */
    private View focusedItemView;
    /**
     * Filled lazily by needsUpdate and reused for the later items of the same load.
     */
    private ArrayList<String> installedPackages;

    /**
     * Built with no Looper argument, so it runs on the looper of the thread that constructs this
     * view; that thread is where the list may be touched.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 1 is the only one sent. It marks the end of loadData and brings its items.
            if (msg.what == 1) {
                // Unchecked cast; the only sender passes the ArrayList of AppItem built in
                // loadData.
                items = (ArrayList<AppItem>) msg.obj;
                loadingView.setVisibility(GONE);
                adapter.notifyDataSetChanged();
                // Shows 0 when the JSON was empty or failed before any item was read.
                totalIndexText.setText(String.valueOf(items.size()));
            }
        }
    };

    /**
     * initViews runs before loadData so the adapter and views that the handler touches exist
     * before any data can arrive.
     */
    public RecommendAppView(Context context) {
        super(context);
        this.context = context;

        initViews();
        loadData();
    }

    private void initViews() {
        // With attachToRoot true the returned view is this FrameLayout, so the lookups below
        // search the inflated children.
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_app, this, true);
        recyclerView = view.findViewById(R.id.app_recycleView);
        focusView = view.findViewById(R.id.app_focus);
        backgroundView = view.findViewById(R.id.app_bg);
        loadingView = view.findViewById(R.id.app_progressbar);
        currentIndexText = view.findViewById(R.id.app_index_current);
        totalIndexText = view.findViewById(R.id.app_index_total);

        // The cast requires the recycler's parent in fragment_app to be a RelativeLayout. Vertical
        // margins from the layout are passed through getFitHeight and horizontal ones through
        // getFitWidth.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
        layoutParams.topMargin = ScreenParameter.getFitHeight(context, layoutParams.topMargin);
        layoutParams.bottomMargin = ScreenParameter.getFitHeight(context, layoutParams.bottomMargin);
        layoutParams.leftMargin = ScreenParameter.getFitWidth(context, layoutParams.leftMargin);
        layoutParams.rightMargin = ScreenParameter.getFitWidth(context, layoutParams.rightMargin);
        recyclerView.setLayoutParams(layoutParams);
        recyclerView.setPadding(0,0,0, ScreenParameter.getFitHeight(context,20));
        // Default orientation, so rows stack vertically.
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new AppAdapter();
        recyclerView.setAdapter(adapter);

        // The background is made focusable so that focus can land on it, and onFocusChange then
        // moves focus on to a row.
        backgroundView.setFocusable(true);
        backgroundView.setOnFocusChangeListener(this);
    }

    private void loadData() {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread; the reply is parsed as a JSON object holding a "data"
                // array.
                String appList = SoManagerUtil.getTopAppList();
                LogUtil.i("big", "initData-->" + appList);
                // Built apart from the shown list, which the adapter reads on the view's thread.
                final ArrayList<AppItem> loaded = new ArrayList<>();
                if (!TextUtils.isEmpty(appList)) {
                    try {
                        JSONObject jsonObject = new JSONObject(appList);
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        // Items are rebuilt from the "data" array. A parse error is only logged;
                        // the items read before it are shown.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            AppItem item = new AppItem(jsonArray.getJSONObject(i));
                            // When the app is missing or older, the item is marked downloaded only
                            // if a matching APK is already on disk; otherwise its status stays as
                            // AppItem set it, and the adapter shows any value other than 1, 2 or 3
                            // as downloadable.
                            if (needsUpdate(context, item.getPackageName(), item.getVersionCode())) {
                                File file = new File(item.getApkPath(context));
                                // The file must exist and pass DownloadTask.isFileMatch against
                                // the item's checksum, so a partial or different file leaves the
                                // row offering a fresh download.
                                if (file.exists() && DownloadTask.isFileMatch(file.getAbsolutePath(), item.getChecksum())) {
                                    // downloaded
                                    item.setStatus(2);
                                }
                            } else {
                                // installed
                                item.setStatus(3);
                            }
                            loaded.add(item);
                        }
                    } catch (JSONException e) {
                        LogUtil.e("big", "initData exception-->" + e);
                        e.printStackTrace();
                    }
                }
                // Message 1, handled on the thread that built the view, swaps the list in, hides the
                // loading view and refreshes the rows and the total, after a parse error too.
                handler.obtainMessage(1, loaded).sendToTarget();
            }
        });
    }

    /**
     * Called when the background view gains or loses focus. With rows laid out, focus goes to the
     * last focused row or else the first child; with no rows (still loading or empty) it is pushed
     * to the left so it does not stay on the background.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        LogUtil.i("big", "app onFocusChange-->" + hasFocus);
        if (hasFocus) {
            if (recyclerView.getChildCount() > 0) {
                if (focusedItemView != null) {
                    focusedItemView.requestFocus();
                }else {
                    // getChildAt(0) is the first laid-out child, which is adapter position 0 after
                    // the scroll reset done on detach.
                    recyclerView.getChildAt(0).requestFocus();
                }
            } else {
                View view = v.focusSearch(View.FOCUS_LEFT);
                if (view != null) {
                    view.requestFocus();
                }
            }
        }
    }

    /**
     * 焦点动画
     *
     * @param focus
     *            焦点，动画主要执行主体
     * @param param
     *            参照对象
     * @param refView
     *            参照物
     * @param padding
     *            padding
     * @param scale
     *            缩放因子
     * @param duration
     *            动画时间
     * @param xOffset
     *            x偏移
     * @param yOffset
     *            y偏移
     */
    public static void animateFocus(final View focus, final View param, View refView, int padding, float scale,
                                    long duration, int xOffset, int yOffset) {
        // The target is the ref view's left and top plus its parent's, i.e. its position in the
        // grandparent's coordinates. Example: parent left 100, ref left 0, width 300, scale 1.0,
        // padding 20, xOffset 0 gives x = 100 - 0 - 20 = 80 and width 300 + 40 = 340, a frame 20
        // px wider on each side.
        final int location[] = new int[2];
        location[0] = ((View) refView.getParent()).getLeft() + refView.getLeft();
        location[1] = ((View) refView.getParent()).getTop() + refView.getTop();

        // Subtracting half the growth keeps a scaled frame centred: width 300 at scale 1.1 grows
        // by 30, so x moves left by 15.
        float x = (location[0] - param.getWidth() * (scale - 1) / 2 - padding - xOffset);

        float y = (location[1] - param.getHeight() * (scale - 1) / 2 - padding - yOffset);

        ObjectAnimator animatorX = ObjectAnimator.ofFloat(focus, "x", x);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(focus, "y", y);
        // ObjectAnimator sets the int "width" and "height" properties through setters on the
        // wrapper, since it works by reflection on the target object.
        ViewWrapper viewWrapper = new ViewWrapper(focus);
        ObjectAnimator animatorWidth = ObjectAnimator.ofInt(viewWrapper, "width",
                (int) (param.getWidth() * scale + 2 * padding));
        ObjectAnimator animatorHeight = ObjectAnimator.ofInt(viewWrapper, "height",
                (int) (param.getHeight() * scale + 2 * padding));
        AnimatorSet set = new AnimatorSet();
        set.setDuration(duration);
        // The three play(animatorX).with calls make y, width and height start together with x, and
        // the set's duration applies to all four.
        set.play(animatorX).with(animatorY);
        set.play(animatorX).with(animatorWidth);
        set.play(animatorX).with(animatorHeight);
        set.start();

    }

    /**
     * True when the package is not installed or its installed versionCode is lower than the given
     * one; false for a null context, a null or empty name, a failed lookup, or an equal or newer
     * install. Example: item 12 against installed 10 gives true, against 12 gives false.
     */
    public boolean needsUpdate(Context ctx, String packageName, int versionCode) {
        if((ctx == null) || (packageName == null) || packageName.isEmpty()) {
            return false;
        }

        // cache the list of installed packages
        if((this.installedPackages == null) || this.installedPackages.isEmpty()) {
            // Only loadData calls this, so the list is built during the single load; later
            // installs are tracked by the broadcast receiver, not by refreshing this cache.
            this.installedPackages = Utils.getAppList(ctx);
        }

        // not installed yet
        if(!this.installedPackages.contains(packageName)) {

            return true;

        } else {

            int installedVersion = 0;

            PackageManager pMgr = ctx.getPackageManager();

            try {
                installedVersion = pMgr.getPackageInfo(packageName, 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // A package that is in the list but cannot be looked up is treated as needing no
                // update.
                return false;
            }

            if(versionCode > installedVersion) {

                return true;

            } else {

                return false;

            }
        }
    }

    /**
     * Each attach registers with a new filter; the receiver object is created once and reused.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (packageReceiver == null) {
            packageReceiver = new PackageChangeReceiver();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry "package:" URIs, so the filter needs this scheme to match them.
        intentFilter.addDataScheme("package");
        context.registerReceiver(packageReceiver, intentFilter);
    }

    /**
     * Created lazily on the first attach and unregistered on every detach.
     */
    private PackageChangeReceiver packageReceiver;
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pairs with the registration in onAttachedToWindow. The scroll position, index text and
        // remembered row are then reset so the next attach starts at the top.
        context.unregisterReceiver(packageReceiver);
        if (items.size() > 0) {
            recyclerView.scrollToPosition(0);
        }
        currentIndexText.setText("0");
        focusedItemView = null;
    }

    public class PackageChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                // The scheme-specific part of the "package:" URI is the package name.
                String packageName = intent.getData().getSchemeSpecificPart();
                // Every item with that package name is updated, not just the first.
                for (int i = 0; i < items.size(); i++) {
                    AppItem item = items.get(i);
                    if (TextUtils.equals(packageName,item.getPackageName())) {
                        // installed
                        item.setStatus(3);
                        // Returns null for positions that are not currently laid out.
                        AppViewHolder holder = (AppViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
                        // the item may not be laid out; it is refreshed on its next bind
                        if (holder != null) {
                            holder.finishTag.setVisibility(INVISIBLE);
                            holder.downloadView.setVisibility(INVISIBLE);
                            holder.installedTag.setVisibility(VISIBLE);
                            holder.progressBar.setVisibility(INVISIBLE);
                        }
                    }
                }
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                // The status is set to 0 whatever APK is on disk. An update also delivers REMOVED
                // before ADDED and REPLACED, so a replaced package passes through 0 and ends at 3.
                String packageName = intent.getData().getSchemeSpecificPart();
                for (int i = 0; i < items.size(); i++) {
                    AppItem item = items.get(i);
                    if (TextUtils.equals(packageName,item.getPackageName())) {
                        // not downloaded
                        item.setStatus(0);
                        AppViewHolder holder = (AppViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
                        if (holder != null) {
                            holder.finishTag.setVisibility(INVISIBLE);
                            holder.downloadView.setVisibility(VISIBLE);
                            holder.progressBar.setVisibility(INVISIBLE);
                            holder.installedTag.setVisibility(INVISIBLE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the outer items field at each call, so swapping the list and calling
     * notifyDataSetChanged is enough to show new data.
     */
    class AppAdapter extends android.support.v7.widget.RecyclerView.Adapter {

        @Override
        public android.support.v7.widget.RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        public AppViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            return new AppViewHolder(LayoutInflater.from(context).inflate(R.layout.ly_app_item, parent, false));
        }

        @Override
        public void onBindViewHolder(android.support.v7.widget.RecyclerView.ViewHolder holder, int position) {
            bindItem((AppViewHolder) holder, position);
        }

        /**
         * Fills text, rating and icon, installs focus and click listeners that capture this
         * holder, position and item, sets the four indicators from the status, and finally hands
         * any running download this holder's progress bar.
         */
        public void bindItem(final AppViewHolder holder, final int position) {
            final AppItem item = items.get(position);
            holder.nameText.setText(item.getName());
            holder.starsText.setText(item.getScore());
            holder.ratingBar.setRating(item.getRating());
            Glide.with(holder.icon.getContext()).load(item.getIconUrl()).into(holder.icon);
            holder.itemView.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        focusView.setVisibility(VISIBLE);
                        // Padding 20 and scale 1.0 make the frame the row's size plus 20 on each
                        // side. The offset from recyclerView.getDy() is reset to 0 right after, so
                        // it is applied to one animation only.
                        animateFocus(focusView, v, v, 20, 1.0f, 150, 0, recyclerView.getDy());
                        recyclerView.setDy(0);
                        holder.nameText.setSelected(true);
                        holder.downloadView.setSelected(true);
                        // The index shown is 1-based: position 0 shows "1".
                        currentIndexText.setText(String.valueOf(position + 1));
                        focusedItemView = v;
                    } else {
                        focusView.setVisibility(INVISIBLE);
                        holder.nameText.setSelected(false);
                        holder.downloadView.setSelected(false);
                    }
                }
            });
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // status: 0 not downloaded, 1 downloading, 2 downloaded, 3 installed
                    if (item.getStatus() == 1) {
                        // Status 1 only shows a long toast and starts nothing.
                        Toast.makeText(context, "您的应用正在拼命下载中，请稍等...", android.widget.Toast.LENGTH_LONG).show();
                    } else if (item.getStatus() == 2) {
                        ThreadUtil.execute(new Runnable() {
                            @Override
                            public void run() {
                                // Installed from the path given by getApkPath, the same path
                                // loadData checks; the install call runs off the main thread.
                                Utils.installApk(context, new File(item.getApkPath(context)));
                            }
                        });

                    } else if (item.getStatus() == 3) {
                        // already installed, nothing to do
                    } else {
                        // The status becomes 1 before the worker starts, so a second click during
                        // start-up shows the toast instead of starting another download.
                        holder.progressBar.setVisibility(VISIBLE);
                        item.setStatus(1);
                        holder.downloadView.setVisibility(INVISIBLE);
                        ThreadUtil.execute(new Runnable() {
                            @Override
                            public void run() {
                                // The task gets the CDN form of the download URL, this holder's
                                // progress bar, and the package name and checksum used to check
                                // the file.
                                DownloadTask task = new DownloadTask(context, SoManagerUtil.getCdnUrl(item.getDownloadUrl()),
                                        holder.progressBar, item.getPackageName(), item.getChecksum());
                                task.setListener(new DownloadTask.DownloadListener() {
                                    @Override
                                    public void onComplete() {
                                        ((Activity) context).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                item.setStatus(2);
                                                // the clicked holder may show another app by now
                                                notifyItemChanged(items.indexOf(item));
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailed() {
                                        ((Activity) context).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Failure resets the item to 0, so its row offers
                                                // the download again.
                                                item.setStatus(0);
                                                notifyItemChanged(items.indexOf(item));
                                            }
                                        });
                                    }
                                });
                                // The task runs on another pool thread; storing it on the item
                                // lets later binds move its progress bar to whichever holder shows
                                // the item.
                                ThreadUtil.execute(task);
                                item.setDownloadTask(task);
                            }
                        });
                    }
                }
            });
            // Once downloaded, the stored task is dropped, so later binds no longer hand it a
            // progress bar.
            if (item.getStatus() == 2) {
                holder.finishTag.setVisibility(VISIBLE);
                holder.downloadView.setVisibility(INVISIBLE);
                holder.progressBar.setVisibility(INVISIBLE);
                holder.installedTag.setVisibility(INVISIBLE);
                item.setDownloadTask(null);
            } else if (item.getStatus() == 1) {
                holder.finishTag.setVisibility(INVISIBLE);
                holder.downloadView.setVisibility(INVISIBLE);
                holder.installedTag.setVisibility(INVISIBLE);
                holder.progressBar.setVisibility(VISIBLE);
            } else if (item.getStatus() == 3) {
                holder.finishTag.setVisibility(INVISIBLE);
                holder.downloadView.setVisibility(INVISIBLE);
                holder.installedTag.setVisibility(VISIBLE);
                holder.progressBar.setVisibility(INVISIBLE);
            } else {
                holder.finishTag.setVisibility(INVISIBLE);
                holder.downloadView.setVisibility(VISIBLE);
                holder.progressBar.setVisibility(INVISIBLE);
                holder.installedTag.setVisibility(INVISIBLE);
            }

            // Recycled holders can move between rows, so the running task is pointed at the bar of
            // the holder now showing this item.
            if (item.getDownloadTask() != null) {
                item.getDownloadTask().setProgressBar(holder.progressBar);
            }

        }

        @Override
        public int getItemCount() {
            // Stays 0 until message 1 delivers the loaded list.
            return items.size();
        }
    }

    /**
     * Caches the child views of ly_app_item; its private fields are read by the adapter and
     * receiver because all are nested in the same top-level class.
     */
    class AppViewHolder extends android.support.v7.widget.RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView nameText;
        private TextView starsText;
        private View downloadView;
        private ProgressBar progressBar;
        private RatingBar ratingBar;
        private View finishTag;
        private View installedTag;

        public AppViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.app_ic);
            nameText = itemView.findViewById(R.id.app_name);
            starsText = itemView.findViewById(R.id.app_stars_point);
            progressBar = itemView.findViewById(R.id.home_item_apps_progress);
            downloadView = itemView.findViewById(R.id.app_download);
            ratingBar = itemView.findViewById(R.id.app_stars);
            finishTag = itemView.findViewById(R.id.app_finish_tag);
            installedTag = itemView.findViewById(R.id.app_installed_tag);
        }
    }

}
