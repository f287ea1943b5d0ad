/*
 * Holds one content entry's fields, fixed at construction, plus per-item state (viewed, pinned,
 * download flag and state, indexed, tracked) that callers change through setters. Many getters and
 * setters are aliases over the same few fields, so writing through one alias, such as setViewed,
 * changes what every other alias of that field returns. Items compare and hash by id alone. The
 * link type and the video id are worked out from the stored links on each call rather than stored.
 */
package app.seltera.category;

/**
 * One content entry of a channel (a Campaign_Info row or a content-reader item). The screens read
 * the same fields under the names of their own layouts: title as headline/name/caption, the
 * description as subtitle, the saved image file as file/local/image path, the link as url.
 */
public class ContentItem {
    /**
     * Every id-style getter (getCampaignId, getIndex, getContentKey and the rest) returns this
     * value, and it is the only input to equals and hashCode.
     */
    private int id;
    private int categoryId;
    private int subCategoryId;
    private String title;
    private String imageUrl;
    private String galleryUrls;
    private String link;
    private String pageLink;
    private String filePath;
    private String source;
    private String description;
    private int resId;
    private String updatedDate;
    private String deepLink;

    private int viewed;
    private int pinned;
    private int downloadFlag;
    private int downloadState;
    private boolean indexed;
    private boolean tracked;

    /**
     * The per-item state is not set here: viewed, pinned and the download flag and state start at
     * 0, and indexed and tracked start false, so a new item reads as not saved until
     * setDownloadState runs.
     */
    public ContentItem(int id, int categoryId, int subCategoryId, String title, int adId, String imageUrl,
                       String galleryUrls, String link, String pageLink, String filePath, String source,
                       String startDate, String endDate, int channelId, String description, int resId,
                       String updatedDate, String deepLink) {
        this.id = id;
        this.categoryId = categoryId;
        this.subCategoryId = subCategoryId;
        this.title = title;
        this.imageUrl = imageUrl;
        this.galleryUrls = galleryUrls;
        this.link = link;
        this.pageLink = pageLink;
        this.filePath = filePath;
        this.source = source;
        this.description = description;
        this.resId = resId;
        this.updatedDate = updatedDate;
        this.deepLink = deepLink;
    }

    public int getId() { return id; }
    public int getCampaignId() { return id; }
    public int getItemNumber() { return id; }
    public int getIndex() { return id; }
    public int getIndexId() { return id; }
    public int getContentKey() { return id; }
    public int getCategory() { return categoryId; }
    public int getFilter() { return categoryId; }
    public int getFilterId() { return categoryId; }
    public int getKind() { return subCategoryId; }
    public String getTitle() { return title; }
    public String getHeadline() { return title; }
    public String getName() { return title; }
    public String getCaption() { return title; }
    public String getDescription() { return description; }
    public String getSubtitle() { return description; }
    public String getImageUrl() { return imageUrl; }
    public String getThumbnailUrl() { return imageUrl; }
    public String getThumbnail() { return imageUrl; }
    public String getGalleryUrls() { return galleryUrls; }
    public String getFilePath() { return filePath; }
    public String getLocalPath() { return filePath; }
    public String getImagePath() { return filePath; }
    public String getUrl() { return link; }
    public String getLink() { return link; }
    public String getLinkUrl() { return link; }
    public String getShareUrl() { return pageLink; }
    public String getSource() { return source; }
    public String getDate() { return updatedDate; }
    public String getTimestamp() { return updatedDate; }
    public int getImageResId() { return resId; }
    public int getResourceId() { return resId; }

    /** 1 when the item opens through its deep link, 0 when through its web link. */
    public int getLinkType() { return deepLink != null && deepLink.length() > 4 ? 1 : 0; }

    /** The YouTube video id of the link, or the link itself when it holds none. */
    public String getVideoId() {
        // A null link gives null, not an empty id.
        if (link == null) return null;
        // With a v= parameter the id runs from just after it up to the next &, so
        // ...watch?v=abc12&t=30 gives abc12 and ...watch?v=abc12 gives abc12.
        int v = link.indexOf("v=");
        if (v >= 0) {
            String vid = link.substring(v + 2);
            int amp = vid.indexOf('&');
            return amp >= 0 ? vid.substring(0, amp) : vid;
        }
        return link.substring(link.lastIndexOf('/') + 1);
    }

    /** Length in seconds; the feeds carry none. */
    public int getDuration() { return 0; }

    /**
     * The read and write aliases here all share the viewed field, so after setWatched(1),
     * getReadFlag and getVisited also return 1.
     */
    public int getReadFlag() { return viewed; }
    public int getReadState() { return viewed; }
    public int getReadStatus() { return viewed; }
    public int getVisited() { return viewed; }
    public void setReadFlag(int viewed) { this.viewed = viewed; }
    public void setReadState(int viewed) { this.viewed = viewed; }
    public void setReadStatus(int viewed) { this.viewed = viewed; }
    public void setVisited(int viewed) { this.viewed = viewed; }
    public void setOpened(int viewed) { this.viewed = viewed; }
    public void setViewed(int viewed) { this.viewed = viewed; }
    public void setWatched(int viewed) { this.viewed = viewed; }

    public int getPinned() { return pinned; }
    public void setPinned(int pinned) { this.pinned = pinned; }

    /** 1 when the image may be fetched on a slow network. */
    public int getImageFlag() { return downloadFlag; }
    /**
     * These return the same flag as getImageFlag.
     */
    public int getAutoDownload() { return downloadFlag; }
    public int getForceDownload() { return downloadFlag; }
    public int getFetchMode() { return downloadFlag; }
    public void setDownloadFlag(int downloadFlag) { this.downloadFlag = downloadFlag; }

    /** 0 while the image file is not saved yet, 1 once it is. */
    public int getImageStatus() { return downloadState; }
    /**
     * These return the same value as getImageStatus. getDownloadCount is that state, not a
     * separate tally.
     */
    public int getDownloadState() { return downloadState; }
    public int getDownloadCount() { return downloadState; }
    public int getFetchState() { return downloadState; }
    public void setDownloadState(int downloadState) { this.downloadState = downloadState; }

    public boolean isIndexed() { return indexed; }
    /**
     * Indexed and tracked start false and change only through these setters.
     */
    public void setIndexed(boolean indexed) { this.indexed = indexed; }
    public boolean isTracked() { return tracked; }
    public void setTracked(boolean tracked) { this.tracked = tracked; }

    @Override
    public boolean equals(Object o) {
        // Only the ids are compared, so a reloaded copy of a row with the same id equals the old
        // one. A null or non-ContentItem argument fails the instanceof check and gives false.
        return o instanceof ContentItem && ((ContentItem) o).id == id;
    }

    @Override
    public int hashCode() {
        // Returning the id keeps the hash in line with the id-only equals, so item 42 hashes to 42
        // whatever its title.
        return id;
    }
}
