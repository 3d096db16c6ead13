/*
 * Loads the province list from the asset once, in the constructor and on the caller's thread, and
 * hands out copies of it.
 */
package com.brivelia.dev.common.weather;

import android.content.Context;
import android.text.TextUtils;

import com.brivelia.dev.common.util.LogUtil;
import com.brivelia.dev.common.util.Utils;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * The provinces the user can pick, named as the {@code province} preference keeps them; shipped
 * with the app as the asset {@code provinces.json}.
 */
public class CityProvider {
    private ArrayList<String> mProvinces = new ArrayList<>();

    public CityProvider(Context context) {
        String json = Utils.getFromAssets(context, "provinces.json");
        if (TextUtils.isEmpty(json)) {
            // A missing or empty asset leaves the list empty.
            return;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                mProvinces.add(array.getString(i));
            }
        } catch (Exception e) {
            // Names read before a parse error stay in the list.
            LogUtil.e("CityProvider", "bad provinces.json: " + e);
        }
    }

    public ArrayList<String> getProvinces() {
        // Returns a copy, so callers can't change the kept list.
        return new ArrayList<>(mProvinces);
    }

    public void close() {
        // After close, getProvinces gives an empty list.
        mProvinces.clear();
    }
}
