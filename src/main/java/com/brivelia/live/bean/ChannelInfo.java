/*
 * Plain data holder for one root-column entry, filled field by field.
 */
package com.brivelia.live.bean;

/**
 * One entry of the root column (rootBean*.json): its name and the drawable names of its icon.
 */
public class ChannelInfo {
    public String name;
    public String img;
    public String focusImg;
}
