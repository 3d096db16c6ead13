/*
 * Builds a title-less help dialog that shows the address a computer should open, made from the
 * device IP and the port from SoManagerUtil, with the address in bold. Each time the dialog is
 * shown, its window is resized from the design values 750 and 354.
 */
package com.brivelia.player.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.Window;
import android.widget.TextView;

import com.brivelia.SoManager.SoManagerUtil;
import com.brivelia.dev.common.util.ScreenParameter;
import com.brivelia.dev.common.util.Utils;
import com.xw.app.main.R;

public class SelfBuildHelpDialog extends Dialog
{
    public SelfBuildHelpDialog(@NonNull Context context) {
        super(context, R.style.wifi_build_dialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_self_build_help);

        TextView addressText = findViewById(R.id.self_b_h_2);
        // The text is built once, at construction, so the address stays as it was then. The bold
        // offset below depends on this prompt's length.
        String urlTip = "电脑端输入IP地址: " + "http://"+ Utils.getIP() + ":"+ SoManagerUtil.getVstPort();
        SpannableString ss = new SpannableString(urlTip);
        // Bold everything after the 11-character prompt, i.e. the address itself
        ss.setSpan(new StyleSpan(Typeface.BOLD), 11, urlTip.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        addressText.setText(ss);

        // A tap outside the dialog dismisses it.
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void show() {
        super.show();
        // Both the width and the height are scaled with getFitWidth.
        getWindow().setLayout(ScreenParameter.getFitWidth(getContext(), 750), ScreenParameter.getFitWidth(getContext(), 354));
    }
}
