/*
 * Plain data holder for one row: an int icon, its text and a key, with no behaviour.
 */
package com.brivelia.live.upgrad;

/**
 * One row of the about/upgrade page.
 */
public class UpgradeItem {
    public int icon;
    public String text;
    public String key;
}
