/*
 * Holds one live-menu setting: a fixed key and title, plus a changeable chosen index and the
 * option labels that index selects from.
 */
package com.brivelia.player.setting;

/**
 * One entry of the live menu's settings (BaseLiveController.mSettings, keyed by setting number):
 * a title, the labels of its options and the index of the option now chosen, e.g. the live or
 * time-shift source line.
 */
public class ChannelAction {

    private final int key;

    private final String title;

    /**
     * Index of the chosen option within items; setValue stores any int as given.
     */
    private int value;

    /**
     * Starts empty, and setItems turns null into an empty array, so getItems never returns null.
     * The array is stored and returned as passed in, not copied, so later changes to it show
     * through.
     */
    private String[] items = new String[0];

    public ChannelAction(int key, String title, int value) {
        this.key = key;
        this.title = title;
        this.value = value;
    }

    public int getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    /** The labels of the options, in value order. */
    public String[] getItems() {
        return items;
    }

    public void setItems(String[] items) {
        this.items = items == null ? new String[0] : items;
    }
}
