/*
 * Binds two ChannelInfo roots through RootAdapter into a RecyclerView that is measured and laid
 * out by hand at 400 by 800 pixels, then reads each row's label and icon. The first root names a
 * drawable that exists and gets an image; the second names one that does not, and its ImageView is
 * expected to stay empty rather than fail the bind.
 */
package com.brivelia.live.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivelia.dev.common.base.ComponentContext;
import com.brivelia.live.bean.ChannelInfo;
import com.xw.app.main.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class RootAdapterTest {

    /**
     * Builds a root entry whose img is given as a drawable's resource name, not an id, so the
     * adapter has to resolve it by name.
     */
    private static ChannelInfo root(String name, String img) {
        ChannelInfo info = new ChannelInfo();
        info.name = name;
        info.img = img;
        return info;
    }

    @Test
    public void theRootItemsShowWithTheirIcons() {
        Application app = RuntimeEnvironment.getApplication();
        // Set before the adapter is built so that anything reading the Application through
        // ComponentContext during binding finds it.
        ComponentContext.setApplication(app);
        ArrayList<ChannelInfo> roots = new ArrayList<>();
        roots.add(root("频道", "bg_epg_root_item"));
        roots.add(root("索引", "no_such_drawable"));
        RootAdapter adapter = new RootAdapter(app);
        adapter.setData(roots);

        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        list.setAdapter(adapter);
        // With no window to attach to, the RecyclerView makes no children until a measure and
        // layout pass runs, and getChildCount would be 0; 800 pixels is tall enough for both rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 800);

        assertEquals(2, list.getChildCount());
        View first = list.getChildAt(0);
        assertEquals("频道", ((TextView) first.findViewById(R.id.txt_textview)).getText().toString());
        assertNotNull(((ImageView) first.findViewById(R.id.img_drawable)).getDrawable());
        View second = list.getChildAt(1);
        assertEquals("索引", ((TextView) second.findViewById(R.id.txt_textview)).getText().toString());
        // A name with no matching drawable leaves the image empty instead of throwing.
        assertNull(((ImageView) second.findViewById(R.id.img_drawable)).getDrawable());
    }
}
