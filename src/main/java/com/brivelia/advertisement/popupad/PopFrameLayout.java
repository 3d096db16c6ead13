/*
 * Shows a channel's popup ad in a PopupWindow at the bottom right of a container, while this layer
 * holds no children and only takes focus. One inflated layout serves every ad kind: setData
 * rebinds the picture, title, hint and rating, and the window is created once and then reused. The
 * download helpers and getters expose the same hint and progress ring whatever the kind, and
 * dismissing the window hides this layer.
 */
package com.brivelia.advertisement.popupad;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RatingBar;

import com.bumptech.glide.Glide;
import com.brivelia.advertisement.popupad.View.RoundProgressBar;
import com.brivelia.advertisement.popupad.bean.PopupAdInfo;
import com.brivelia.autofitviews.TextView;
import com.brivelia.dev.common.util.ScreenParameter;
import com.xw.app.main.R;

/**
 * Holds the popup ad of a channel: this full-screen layer takes the focus in the container while
 * the ad itself shows in a PopupWindow at the bottom right. One picture, title and hint for every
 * kind; the app kinds (1 launch, 2 download) show the download progress in the same place, the
 * download kind also the app's rating.
 */
public class PopFrameLayout extends FrameLayout {
    private final View content;
    private final ImageView image;
    private final TextView title;
    private final TextView hint;
    private final RoundProgressBar progressBar;
    private final View ratingSlot;
    private final RatingBar ratingBar;
    private ViewGroup container;
    private PopupWindow pop;

    public PopFrameLayout(Context context, ViewGroup container, PopupAdInfo info, RatingBar ratingBar) {
        super(context);
        this.container = container;
        this.ratingBar = ratingBar;
        // The layout is inflated without a parent because it becomes the PopupWindow's content in
        // setData, not a child of this layout.
        content = LayoutInflater.from(context).inflate(R.layout.ly_popup_ad, null);
        image = (ImageView) content.findViewById(R.id.popup_ad_img);
        title = (TextView) content.findViewById(R.id.popup_ad_title);
        hint = (TextView) content.findViewById(R.id.popup_ad_hint);
        progressBar = (RoundProgressBar) content.findViewById(R.id.popup_ad_progress);
        ViewGroup slot = (ViewGroup) content.findViewById(R.id.popup_ad_rating);
        // A view can have only one parent, so the shared RatingBar is taken out of any earlier ad
        // before it is added here; without that, addView would throw.
        if (ratingBar.getParent() != null) {
            ((ViewGroup) ratingBar.getParent()).removeView(ratingBar);
        }
        slot.addView(ratingBar);
        ratingSlot = slot;
        setFocusable(true);
    }

    /**
     * Binds the ad and shows it over the container.
     */
    public void setData(PopupAdInfo info, ViewGroup container) {
        this.container = container;
        title.setText(info.title);
        // PopupAdInfo turns an empty picture URL into null, so an ad without a picture hides the
        // image instead of loading nothing.
        if (info.url != null) {
            image.setVisibility(View.VISIBLE);
            Glide.with(getContext()).load(info.url).into(image);
        } else {
            image.setVisibility(View.GONE);
        }
        // The rating shows only for the download kind, 2, though the score is still set on the
        // hidden bar.
        ratingSlot.setVisibility(info.type == 2 ? View.VISIBLE : View.GONE);
        ratingBar.setRating(info.score);
        progressBar.setVisibility(View.GONE);
        hint.setText(hintOf(info.type));

        // The window is built once and kept, so later calls only rebind the content views. It is
        // not focusable, so key events stay with the window behind it.
        if (pop == null) {
            pop = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
            pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    setVisibility(View.GONE);
                }
            });
        }
        // The window is shown only when it is not already showing, so rebinding a visible ad does
        // not open it twice; the margin of 40 design pixels is fitted to the screen.
        if (!pop.isShowing()) {
            int margin = ScreenParameter.getFitSize(getContext(), 40);
            pop.showAtLocation(this.container, Gravity.RIGHT | Gravity.BOTTOM, margin, margin);
        }
    }

    private int hintOf(int type) {
        switch (type) {
            case 1:
                return R.string.popup_ad_hint_app;
            case 2:
                return R.string.popup_ad_hint_download;
            case 3:
                return R.string.popup_ad_hint_shop;
            // Kind 0 and any unknown kind get the channel-list hint.
            default:
                return R.string.popup_ad_hint_list;
        }
    }

    public PopupWindow getPop() {
        return pop;
    }

    /**
     * Resets the ring to 0 of 100 and shows it in the hint's place; setData hides it again.
     */
    public void onDownloadStart() {
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
    }

    public TextView getAppDownloadTextView() {
        return hint;
    }

    public TextView getMovieAppDownloadTextView() {
        return hint;
    }

    public RoundProgressBar getDownloadPb() {
        return progressBar;
    }

    public RoundProgressBar getMovieAppDownloadPb() {
        return progressBar;
    }
}
