/*
 * Subclasses ZxVideoView only to give the live player its own type. The three constructors pass
 * straight through, so inflating it from XML, with or without a style, works as it does for the
 * parent.
 */
package com.brivelia.player.Media;

import android.content.Context;
import android.util.AttributeSet;

import com.zxplayer.common.media.ZxVideoView;

/**
 * The live player view (videoView_live of activity_live); all of its work is ZxVideoView's.
 */
public class VideoView extends ZxVideoView {

    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
