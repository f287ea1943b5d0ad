/*
 * Holds one channel's id, parent category id and display name, all fixed at construction, with
 * equality and hashing based on the id.
 */
package app.seltera.channels;

/**
 * A channel tile (id, parent, name) in the channel screens.
 */
public class ChannelItem {
    private int id;
    private int channelId;
    private int parentId;
    private String channelName;

    /** A channel of funlocker_channels. */
    public ChannelItem(int channelId, int parentId, String channelName) {
        // id is copied from channelId, and no setter exists, so the two fields always hold the
        // same value.
        this.id = channelId;
        this.channelId = channelId;
        this.parentId = parentId;
        this.channelName = channelName;
    }

    public int getChannelId() { return channelId; }
    public int getParentId() { return parentId; }
    public String getChannelName() { return channelName; }

    @Override
    public boolean equals(Object o) {
        // Because id always equals channelId, both equality and the hash 31*id+channelId depend
        // only on the channel id. For example, channel 7 hashes to 31*7+7 = 224.
        return o instanceof ChannelItem && ((ChannelItem) o).id == id && ((ChannelItem) o).channelId == channelId;
    }

    @Override
    public int hashCode() {
        return 31 * id + channelId;
    }
}
