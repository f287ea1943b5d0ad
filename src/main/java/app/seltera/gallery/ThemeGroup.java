/*
 * Holds one theme image's ids, resource id and file path, all fixed at construction, plus a
 * selection value that setSelected can change later.
 */
package app.seltera.gallery;

/**
 * One theme image (a bgtheme_images row) in the customise grid.
 */
public class ThemeGroup {
    /**
     * selected is an int copied from the row, not a boolean, and only setSelected changes it after
     * construction.
     */
    private int id, themeId, imageId, resId, selected;
    private String imagePath;

    public ThemeGroup(int id, int themeId, int imageId, int resId, String imagePath, int selected) {
        this.id = id;
        this.themeId = themeId;
        this.imageId = imageId;
        this.resId = resId;
        this.imagePath = imagePath;
        this.selected = selected;
    }

    public int getId() { return id; }
    public int getThemeId() { return themeId; }
    public int getImageId() { return imageId; }
    public int getResId() { return resId; }
    public String getImagePath() { return imagePath; }
    public int getSelected() { return selected; }
    public void setSelected(int selected) { this.selected = selected; }
}
