/*
 * Inflates a fixed panel and fills its one text with the contact_info string. The version name and
 * the channel are formatted in once, when the view is created. It has no state or key handling of
 * its own; it only displays.
 */
package com.brivelia.player.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivelia.dev.common.util.Utils;
import com.xw.app.main.R;
import com.zxplayer.base.controller.Controller;

/**
 * The contact panel of the menu's contact entry: how to reach the makers, with the app's version
 * and market channel to quote. BACK hides it (the manager's BACK).
 */
public class QQController extends Controller {

    public QQController(Context context) {
        super(context);
        setTag("QQController");
    }

    @Override
    protected View createView(ViewGroup parent) {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.ly_qq, parent, false);
        ((TextView) root.findViewById(R.id.txt_contact_info)).setText(getContext().getString(R.string.contact_info,
                Utils.getVesionName(getContext()), Utils.getUmengChannel(getContext())));
        return root;
    }
}
