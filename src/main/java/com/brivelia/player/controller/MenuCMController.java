/*
 * Reuses MenuController unchanged except for its tag and the key used to look up the live source.
 * SETTING_CM_LIVE_SOURCE goes through the package-private constructor.
 */
package com.brivelia.player.controller;

import android.content.Context;

import com.brivelia.live.controller.BaseLiveController;

/**
 * The live menu of CM builds: the same rows, with the live source under the CM key (3) that
 * initCMLiveSetting builds.
 */
public class MenuCMController extends MenuController {

    public MenuCMController(Context context, BaseLiveController manager) {
        super(context, manager, "MenuCMController", BaseLiveController.SETTING_CM_LIVE_SOURCE);
    }
}
