/*
 * Plain public fields with no behaviour; readers must check the runtime type of value, which may
 * be a Boolean, a String or null, before casting it.
 */
package com.brivelia.live.setting;

/**
 * One row of setting.json (setting_dymt.json, setting_skyworth.json): its preference key, icon
 * (drawable name), title, subtitle, the key of the list it sits in (parentKey; "setting_top" for
 * the top list), the key of the list it opens (childKey), its type ("boolean", "volume" or none)
 * and its value: a Boolean for a toggle, a String shown at the right, or null for a row of a
 * single-choice list.
 */
public class SettingItem {
    public String key;
    public String img;
    public String title;
    public String subtitle;
    public String parentKey;
    public String childKey;
    public String type;
    public Object value;
}
