package app.seltera.channels;

/**
 * A channel tile (id, parent, name) in the channel screens, and an entry of a channel's photo grid
 * (a Campaign_Info row of that channel) in PhotoGridFragment.
 */
public class ChannelItem {
    private int id;
    private int channelId;
    private int parentId;
    private String channelName;
    private String title;
    private String description;
    private String imageUrl;
    private String thumbnailUrl;
    private String url;
    private String owner;
    private String content;
    private int category;
    private int trackingId = -1;
    private int openType;
    private int viewState;

    /** A channel of funlocker_channels. */
    public ChannelItem(int channelId, int parentId, String channelName, String description, String imageUrl) {
        this.id = channelId;
        this.channelId = channelId;
        this.parentId = parentId;
        this.channelName = channelName;
        this.title = channelName;
        this.description = description;
        this.imageUrl = imageUrl;
        this.thumbnailUrl = imageUrl;
    }

    /** An entry of a channel's grid. */
    public ChannelItem(int id, int channelId, int parentId, String title, String description, String imageUrl,
                       String thumbnailUrl, String url, String owner, String content, int category,
                       int trackingId, int openType, int viewState) {
        this(channelId, parentId, null, description, imageUrl);
        this.id = id;
        this.title = title;
        this.thumbnailUrl = thumbnailUrl;
        this.url = url;
        this.owner = owner;
        this.content = content;
        this.category = category;
        this.trackingId = trackingId;
        this.openType = openType;
        this.viewState = viewState;
    }

    public int getId() { return id; }
    public int getChannelId() { return channelId; }
    public int getParentId() { return parentId; }
    public String getChannelName() { return channelName; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getImageUrl() { return imageUrl; }
    public String getThumbnailUrl() { return thumbnailUrl; }
    public String getUrl() { return url; }
    public String getOwner() { return owner; }
    public String getContent() { return content; }
    public int getCategory() { return category; }
    public int getTrackingId() { return trackingId; }
    public int getOpenType() { return openType; }
    public int getViewState() { return viewState; }
    public void setViewState(int viewState) { this.viewState = viewState; }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChannelItem && ((ChannelItem) o).id == id && ((ChannelItem) o).channelId == channelId;
    }

    @Override
    public int hashCode() {
        return 31 * id + channelId;
    }
}
