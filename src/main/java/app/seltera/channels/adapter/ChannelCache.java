/*
 * Holds static channel data shared by the adapters: channel lists keyed by category name, and the
 * category display order.
 */
package app.seltera.channels.adapter;

import app.seltera.channels.ChannelItem;

import java.util.ArrayList;
import java.util.WeakHashMap;

public class ChannelCache {
    public static WeakHashMap<String, ArrayList<ChannelItem>> channelsByCategory
            = new WeakHashMap<>();
    public static ArrayList<String> categoryOrder = new ArrayList<>();
}
