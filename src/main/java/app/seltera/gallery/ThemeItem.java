package app.seltera.gallery;

/**
 * One theme poster (a bgtheme_posters row) in the gallery lists. type 1 is a theme that can be
 * applied from local data (so is every downloaded one); status is its download state (0 none, 2 downloading, 1 done);
 * appliedState 1 marks the applied theme; flag 1 keeps it only in the offline category.
 */
public class ThemeItem implements java.io.Serializable {
    private int id, resourceId, type, status, appliedState, flag;
    private String name, categoryName, imageUrl, localPath;

    public ThemeItem(int id, String name, String categoryName, String imageUrl, int resourceId, String localPath,
                     int type, int status, int appliedState, int flag) {
        this.id = id;
        this.name = name;
        this.categoryName = categoryName;
        this.imageUrl = imageUrl;
        this.resourceId = resourceId;
        this.localPath = localPath;
        this.type = type;
        this.status = status;
        this.appliedState = appliedState;
        this.flag = flag;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public String getCategoryName() { return categoryName; }
    public String getImageUrl() { return imageUrl; }
    public int getResourceId() { return resourceId; }
    public String getLocalPath() { return localPath; }
    public int getType() { return status == 1 ? 1 : type; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public int getAppliedState() { return appliedState; }
    public void setAppliedState(int appliedState) { this.appliedState = appliedState; }
    public int getFlag() { return flag; }
}
