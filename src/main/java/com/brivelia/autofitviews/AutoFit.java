/*
 * Helper that the autofit views call once from setLayoutParams: it rescales the params in place,
 * from design sizes to screen sizes, through ScreenParameter.
 */
package com.brivelia.autofitviews;

import android.view.View;
import android.view.ViewGroup;

import com.brivelia.dev.common.util.ScreenParameter;

/**
 * Scales the layout sizes of an autofit view once, when it first gets its layout params.
 */
class AutoFit {

    static void fit(View view, ViewGroup.LayoutParams params) {
        // Only positive sizes are scaled; MATCH_PARENT (-1), WRAP_CONTENT (-2) and 0 are kept as
        // they are.
        if (params.width > 0) {
            params.width = ScreenParameter.getFitWidth(view.getContext(), params.width);
        }
        if (params.height > 0) {
            params.height = ScreenParameter.getFitHeight(view.getContext(), params.height);
        }
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
            // Left and right margins scale with the width, top and bottom margins with the height.
            margins.setMargins(ScreenParameter.getFitWidth(view.getContext(), margins.leftMargin),
                    ScreenParameter.getFitHeight(view.getContext(), margins.topMargin),
                    ScreenParameter.getFitWidth(view.getContext(), margins.rightMargin),
                    ScreenParameter.getFitHeight(view.getContext(), margins.bottomMargin));
        }
    }
}
