/*
 * Adds nothing to SeekController. CM builds get their own type, while the tag and all behaviour
 * stay the parent's.
 */
package com.brivelia.player.controller;

import android.content.Context;

import com.brivelia.live.controller.BaseLiveController;

/**
 * The catch-up seek bar of CM builds, registered under the same tag, "seekController".
 */
public class SeekCMController extends SeekController {

    public SeekCMController(Context context, BaseLiveController manager) {
        super(context, manager);
    }
}
