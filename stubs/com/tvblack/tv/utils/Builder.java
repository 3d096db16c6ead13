// Stand-in for the TVBlack ad SDK's Builder (com.tvblack.tv.utils.Builder), which no registry
// serves. No ad service is behind it: every Ad it builds tells its listener prepare(false) and
// failure(), so the app's own fall-backs (plain exit dialog, no interaction or content ad) run.
package com.tvblack.tv.utils;

import android.view.ViewGroup;

import com.tvblack.tv.ad.iface.Ad;
import com.tvblack.tv.ad.iface.AdCloseListener;
import com.tvblack.tv.ad.iface.AdListener;

public class Builder {

    public enum Type {APP_QUIT, INTERACTION, CONTENT}

    private ViewGroup viewGroup;
    private int width;
    private int height;
    private String adId;
    private AdListener listener;
    private AdCloseListener closeListener;

    Builder() {
    }

    public Builder viewGroup(ViewGroup viewGroup) {
        this.viewGroup = viewGroup;
        return this;
    }

    public Builder width(int width) {
        this.width = width;
        return this;
    }

    public Builder heigth(int height) {
        this.height = height;
        return this;
    }

    public Builder adId(String adId) {
        this.adId = adId;
        return this;
    }

    public Builder listen(AdListener listener) {
        this.listener = listener;
        return this;
    }

    public Builder closeListen(AdCloseListener closeListener) {
        this.closeListener = closeListener;
        return this;
    }

    /** An Ad with nothing to show: its listener hears at once that none is ready. */
    public Ad build(Type type) {
        if (TvBlackDebug.isDebug()) {
            android.util.Log.d("TVBlack", "no ad " + type + " " + adId + " " + width + "x" + height + " in " + viewGroup);
        }
        if (listener != null) {
            listener.prepare(false);
            listener.failure();
        }
        final AdCloseListener onClose = closeListener;
        return new Ad() {
            @Override
            public void show() {
            }

            @Override
            public void close() {
                if (onClose != null) {
                    onClose.close();
                }
            }
        };
    }
}
