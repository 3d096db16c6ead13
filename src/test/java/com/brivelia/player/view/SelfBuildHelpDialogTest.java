package com.brivelia.player.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.TextView;

import com.brivelia.SoManager.SoManagerUtil;
import com.brivelia.dev.common.util.Utils;
import com.brivelia.live.LiveServiceRule;
import com.xw.app.main.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class SelfBuildHelpDialogTest {
    @Rule
    public LiveServiceRule live = new LiveServiceRule();

    @After
    public void tearDown() {
        SoManagerUtil.exit();
    }

    @Test
    public void showsTheAddressOfTheUploadPage() throws Exception {
        SoManagerUtil.startSoServer(live.app, null);
        long end = System.currentTimeMillis() + 10000;
        while (SoManagerUtil.getVstPort() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        int port = SoManagerUtil.getVstPort();
        assertTrue(port > 0);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SelfBuildHelpDialog dialog = new SelfBuildHelpDialog(activity);
        dialog.show();
        TextView address = (TextView) dialog.findViewById(R.id.self_b_h_2);
        String text = address.getText().toString();
        String url = "http://" + Utils.getIP() + ":" + port;
        assertEquals("电脑端输入IP地址: " + url, text);
        StyleSpan[] bold = ((Spanned) address.getText()).getSpans(0, text.length(), StyleSpan.class);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        assertEquals(11, ((Spanned) address.getText()).getSpanStart(bold[0]));

        // the address shown reaches the upload page of this device
        if (!Utils.getIP().isEmpty()) {
            try (InputStream in = new URL(url + "/").openStream()) {
                assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("上传频道列表"));
            }
        }
    }
}
