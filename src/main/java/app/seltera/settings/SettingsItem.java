package app.seltera.settings;

/**
 * A row of the country picker: the title holds the country code, the subtitle the country name.
 */
public class SettingsItem {
    /**
     * AppSettings matches title against countryCode with equals, so case matters.
     */
    private String title;
    private String subtitle;

    public SettingsItem(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }
}
