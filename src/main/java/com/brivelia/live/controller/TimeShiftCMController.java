/*
 * Adds nothing to TimeShiftController: it only passes the context and manager to that constructor,
 * so all its behaviour is inherited.
 */
package com.brivelia.live.controller;

import android.content.Context;

import com.zxplayer.base.controller.ControllerManager;

/**
 * The time-shift overlay of CM builds (LiveControllerManager puts this one when
 * ComponentContext.isCM): TimeShiftController's overlay, layout and keys, under the same tag
 * "timeShiftController", so the manager's show, hide and isShowing of that tag reach it.
 */
public class TimeShiftCMController extends TimeShiftController {

    public TimeShiftCMController(Context context, ControllerManager controllerManager) {
        super(context, controllerManager);
    }
}
