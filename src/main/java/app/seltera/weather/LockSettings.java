/*
 * A mutable holder of settings values: private int and String fields grouped by prefix, such as
 * wallpaper, shortcut, launcher, dialog, grid, ad, theme, help, pinned, tab and menu. One-line
 * accessors store and return the values as given. There is only the default constructor, so every
 * String starts as null and every int as 0. Every field has a setter, many also have a getter, and
 * no accessor validates, parses or range-checks anything.
 */
package app.seltera.weather;

public class LockSettings {
	/**
	 * Stays 0 until setLockType is called; any int is accepted.
	 */
	private int lockType;
	private String wallpaperPath;
	private String wallpaperName;
	/**
	 * Colors and fonts are kept as free text, and nothing here checks their format.
	 */
	private String clockColor, clockFont;
	private String dateColor, dateFont;
	private String infoText;
	/**
	 * No clamping happens here, so negative or very large values are stored as they are.
	 */
	private int brightness;
	/**
	 * Four fixed shortcut slots, each with its own accessor pair; a fifth slot would need a new
	 * field and new accessors.
	 */
	private String shortcutOne, shortcutTwo, shortcutThree, shortcutFour;
	/**
	 * backgroundAlpha is kept as text, so any numeric use must parse it first.
	 */
	private String passcode, soundPath, backgroundAlpha;
	private String passcodeHint, soundName, vibrateMode, unlockMessage;
	private String overlayPath, overlayName, fontName;
	private String textColor, accentColor;
	private String logoPath;
	private String shortcutLabel;
	/**
	 * A plain int count with no lower bound; 0 is also the value before any set.
	 */
	private int timeoutSeconds;
	private String language;
	private String launcherLabel;
	private String launcherIcon, launcherPackage, homeScreenId;
	/**
	 * Any int is stored; nothing ties it to a defined set of orientation constants.
	 */
	private int orientation;
	private String statusBarText;

	private String gridLabel, gridIcon, gridPath, gridName;
	/**
	 * Stays 0 until set, so a reader must not assume a positive column count.
	 */
	private int columnCount;

	private String dialogTitle, dialogMessage, dialogButton, dialogColor;
	/**
	 * adOrder is a String, so ordering by it compares text: "10" sorts before "9" unless the
	 * values are parsed.
	 */
	private String adPlacement, adTitle, adImage, adLink, adTag, adColor, adOrder, adText, adLabel;

	private String adUnit, adKey;

	/**
	 * themeVersion is also text, so "1.10" compares below "1.9" as a string.
	 */
	private String themeTitle, themeAuthor, themeVersion, themeUrl, themePreview, themeStatus;

	private String helpUrl, helpTitle, helpText;

	private String pinnedTitle, pinnedPath, pinnedName, pinnedIcon, pinnedColor, pinnedBadge, pinnedTag;
	/**
	 * pinnedCount is set on its own and is not derived from the other pinned fields.
	 */
	private int pinnedCount;

	private String tabTitle, tabPath, tabName, tabIcon, tabColor;
	/**
	 * tabOrder is text while tabCount is an int, so the two need different handling when compared.
	 */
	private String tabOrder, tabBadge;
	private int tabCount;

	private String menuTitle, menuPath, menuName, menuIcon, menuColor;
	/**
	 * menuOrder is an int, unlike tabOrder and adOrder, so menu ordering compares numerically.
	 */
	private int menuOrder;

	/**
	 * Returns 0 when setLockType was never called.
	 */
	public int getLockType() {
		return lockType;
	}

	public void setLockType(int lockType) {
		this.lockType = lockType;
	}

	public String getWallpaperPath() {
		return wallpaperPath;
	}

	public void setWallpaperPath(String wallpaperPath) {
		this.wallpaperPath = wallpaperPath;
	}

	public String getWallpaperName() {
		return wallpaperName;
	}

	public void setWallpaperName(String wallpaperName) {
		this.wallpaperName = wallpaperName;
	}

	public void setClockColor(String clockColor) {
		this.clockColor = clockColor;
	}

	public void setClockFont(String clockFont) {
		this.clockFont = clockFont;
	}

	public void setDateColor(String dateColor) {
		this.dateColor = dateColor;
	}

	public void setDateFont(String dateFont) {
		this.dateFont = dateFont;
	}

	public String getInfoText() {
		return infoText;
	}

	public void setInfoText(String infoText) {
		this.infoText = infoText;
	}

	public int getBrightness() {
		return brightness;
	}

	public void setBrightness(int brightness) {
		this.brightness = brightness;
	}

	public void setShortcutLabel(String shortcutLabel) {
		this.shortcutLabel = shortcutLabel;
	}

	public String getShortcutOne() {
		return shortcutOne;
	}

	public void setShortcutOne(String shortcutOne) {
		this.shortcutOne = shortcutOne;
	}

	public String getShortcutTwo() {
		return shortcutTwo;
	}

	public void setShortcutTwo(String shortcutTwo) {
		this.shortcutTwo = shortcutTwo;
	}

	public String getShortcutThree() {
		return shortcutThree;
	}

	public void setShortcutThree(String shortcutThree) {
		this.shortcutThree = shortcutThree;
	}

	public String getShortcutFour() {
		return shortcutFour;
	}

	public void setShortcutFour(String shortcutFour) {
		this.shortcutFour = shortcutFour;
	}

	public String getUnlockMessage() {
		return unlockMessage;
	}

	public void setUnlockMessage(String unlockMessage) {
		this.unlockMessage = unlockMessage;
	}

	/**
	 * Returns exactly what was last set, or null before any set.
	 */
	public String getPasscode() {
		return passcode;
	}

	public void setPasscode(String passcode) {
		this.passcode = passcode;
	}

	public String getPasscodeHint() {
		return passcodeHint;
	}

	public void setPasscodeHint(String passcodeHint) {
		this.passcodeHint = passcodeHint;
	}

	public String getSoundPath() {
		return soundPath;
	}

	public void setSoundPath(String soundPath) {
		this.soundPath = soundPath;
	}

	public String getSoundName() {
		return soundName;
	}

	public void setSoundName(String soundName) {
		this.soundName = soundName;
	}

	public String getVibrateMode() {
		return vibrateMode;
	}

	public void setVibrateMode(String vibrateMode) {
		this.vibrateMode = vibrateMode;
	}

	public String getBackgroundAlpha() {
		return backgroundAlpha;
	}

	public void setBackgroundAlpha(String backgroundAlpha) {
		this.backgroundAlpha = backgroundAlpha;
	}

	public String getOverlayPath() {
		return overlayPath;
	}

	public void setOverlayPath(String overlayPath) {
		this.overlayPath = overlayPath;
	}

	public String getOverlayName() {
		return overlayName;
	}

	public void setOverlayName(String overlayName) {
		this.overlayName = overlayName;
	}

	public String getFontName() {
		return fontName;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public String getTextColor() {
		return textColor;
	}

	public void setTextColor(String textColor) {
		this.textColor = textColor;
	}

	public String getAccentColor() {
		return accentColor;
	}

	public void setAccentColor(String accentColor) {
		this.accentColor = accentColor;
	}

	public String getLogoPath() {
		return logoPath;
	}

	public void setLogoPath(String logoPath) {
		this.logoPath = logoPath;
	}

	/**
	 * Returns 0 when no timeout was ever set.
	 */
	public int getTimeoutSeconds() {
		return timeoutSeconds;
	}

	public void setTimeoutSeconds(int timeoutSeconds) {
		this.timeoutSeconds = timeoutSeconds;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getLauncherLabel() {
		return launcherLabel;
	}

	public void setLauncherLabel(String launcherLabel) {
		this.launcherLabel = launcherLabel;
	}

	public String getLauncherIcon() {
		return launcherIcon;
	}

	public void setLauncherIcon(String launcherIcon) {
		this.launcherIcon = launcherIcon;
	}

	public String getLauncherPackage() {
		return launcherPackage;
	}

	public void setLauncherPackage(String launcherPackage) {
		this.launcherPackage = launcherPackage;
	}

	public String getHomeScreenId() {
		return homeScreenId;
	}

	public void setHomeScreenId(String homeScreenId) {
		this.homeScreenId = homeScreenId;
	}

	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public void setStatusBarText(String statusBarText) {
		this.statusBarText = statusBarText;
	}

	public String getDialogTitle() {
		return dialogTitle;
	}

	public void setDialogTitle(String dialogTitle) {
		this.dialogTitle = dialogTitle;
	}

	public String getDialogMessage() {
		return dialogMessage;
	}

	public void setDialogMessage(String dialogMessage) {
		this.dialogMessage = dialogMessage;
	}

	public String getDialogButton() {
		return dialogButton;
	}

	public void setDialogButton(String dialogButton) {
		this.dialogButton = dialogButton;
	}

	public String getDialogColor() {
		return dialogColor;
	}

	public void setDialogColor(String dialogColor) {
		this.dialogColor = dialogColor;
	}

	/**
	 * Returns 0 before any set.
	 */
	public int getColumnCount() {
		return columnCount;
	}

	public void setColumnCount(int columnCount) {
		this.columnCount = columnCount;
	}

	public void setGridLabel(String gridLabel) {
		this.gridLabel = gridLabel;
	}

	public String getGridIcon() {
		return gridIcon;
	}

	public void setGridIcon(String gridIcon) {
		this.gridIcon = gridIcon;
	}

	public String getGridPath() {
		return gridPath;
	}

	public void setGridPath(String gridPath) {
		this.gridPath = gridPath;
	}

	public String getGridName() {
		return gridName;
	}

	public void setGridName(String gridName) {
		this.gridName = gridName;
	}

	public String getMenuTitle() {
		return menuTitle;
	}

	public void setMenuTitle(String menuTitle) {
		this.menuTitle = menuTitle;
	}

	public String getMenuIcon() {
		return menuIcon;
	}

	public void setMenuIcon(String menuIcon) {
		this.menuIcon = menuIcon;
	}

	public String getMenuPath() {
		return menuPath;
	}

	public void setMenuPath(String menuPath) {
		this.menuPath = menuPath;
	}

	public String getMenuName() {
		return menuName;
	}

	public void setMenuName(String menuName) {
		this.menuName = menuName;
	}

	public String getMenuColor() {
		return menuColor;
	}

	public void setMenuColor(String menuColor) {
		this.menuColor = menuColor;
	}

	public int getMenuOrder() {
		return menuOrder;
	}

	public void setMenuOrder(int menuOrder) {
		this.menuOrder = menuOrder;
	}

	public void setTabTitle(String tabTitle) {
		this.tabTitle = tabTitle;
	}

	public String getTabIcon() {
		return tabIcon;
	}

	public void setTabIcon(String tabIcon) {
		this.tabIcon = tabIcon;
	}

	public String getTabPath() {
		return tabPath;
	}

	public void setTabPath(String tabPath) {
		this.tabPath = tabPath;
	}

	public String getTabName() {
		return tabName;
	}

	public void setTabName(String tabName) {
		this.tabName = tabName;
	}

	public String getTabColor() {
		return tabColor;
	}

	public void setTabColor(String tabColor) {
		this.tabColor = tabColor;
	}

	public String getTabBadge() {
		return tabBadge;
	}

	public void setTabBadge(String tabBadge) {
		this.tabBadge = tabBadge;
	}

	public String getTabOrder() {
		return tabOrder;
	}

	public void setTabOrder(String tabOrder) {
		this.tabOrder = tabOrder;
	}

	public int getTabCount() {
		return tabCount;
	}

	public void setTabCount(int tabCount) {
		this.tabCount = tabCount;
	}

	public void setPinnedTitle(String pinnedTitle) {
		this.pinnedTitle = pinnedTitle;
	}

	public String getPinnedPath() {
		return pinnedPath;
	}

	public void setPinnedPath(String pinnedPath) {
		this.pinnedPath = pinnedPath;
	}

	public String getPinnedName() {
		return pinnedName;
	}

	public void setPinnedName(String pinnedName) {
		this.pinnedName = pinnedName;
	}

	public String getPinnedColor() {
		return pinnedColor;
	}

	public void setPinnedColor(String pinnedColor) {
		this.pinnedColor = pinnedColor;
	}

	public String getPinnedIcon() {
		return pinnedIcon;
	}

	public void setPinnedIcon(String pinnedIcon) {
		this.pinnedIcon = pinnedIcon;
	}

	public String getPinnedBadge() {
		return pinnedBadge;
	}

	public void setPinnedBadge(String pinnedBadge) {
		this.pinnedBadge = pinnedBadge;
	}

	public String getPinnedTag() {
		return pinnedTag;
	}

	public void setPinnedTag(String pinnedTag) {
		this.pinnedTag = pinnedTag;
	}

	/**
	 * Returns the last stored count, which is not kept in step with any list.
	 */
	public int getPinnedCount() {
		return pinnedCount;
	}

	public void setPinnedCount(int pinnedCount) {
		this.pinnedCount = pinnedCount;
	}

	public void setHelpUrl(String helpUrl) {
		this.helpUrl = helpUrl;
	}

	public String getHelpTitle() {
		return helpTitle;
	}

	public void setHelpTitle(String helpTitle) {
		this.helpTitle = helpTitle;
	}

	public String getHelpText() {
		return helpText;
	}

	public void setHelpText(String helpText) {
		this.helpText = helpText;
	}

	public void setAdUnit(String adUnit) {
		this.adUnit = adUnit;
	}

	public void setAdKey(String adKey) {
		this.adKey = adKey;
	}

	public String getAdPlacement() {
		return adPlacement;
	}

	public void setAdPlacement(String adPlacement) {
		this.adPlacement = adPlacement;
	}

	public String getAdTitle() {
		return adTitle;
	}

	public void setAdTitle(String adTitle) {
		this.adTitle = adTitle;
	}

	public String getAdImage() {
		return adImage;
	}

	public void setAdImage(String adImage) {
		this.adImage = adImage;
	}

	public String getAdLink() {
		return adLink;
	}

	public void setAdLink(String adLink) {
		this.adLink = adLink;
	}

	public String getAdTag() {
		return adTag;
	}

	public void setAdTag(String adTag) {
		this.adTag = adTag;
	}

	public String getAdColor() {
		return adColor;
	}

	public void setAdColor(String adColor) {
		this.adColor = adColor;
	}

	public String getAdOrder() {
		return adOrder;
	}

	public void setAdOrder(String adOrder) {
		this.adOrder = adOrder;
	}

	public String getAdText() {
		return adText;
	}

	public void setAdText(String adText) {
		this.adText = adText;
	}

	public void setAdLabel(String adLabel) {
		this.adLabel = adLabel;
	}

	public String getThemeTitle() {
		return themeTitle;
	}

	public void setThemeTitle(String themeTitle) {
		this.themeTitle = themeTitle;
	}

	public String getThemeAuthor() {
		return themeAuthor;
	}

	public void setThemeAuthor(String themeAuthor) {
		this.themeAuthor = themeAuthor;
	}

	public String getThemeVersion() {
		return themeVersion;
	}

	public void setThemeVersion(String themeVersion) {
		this.themeVersion = themeVersion;
	}

	public String getThemeUrl() {
		return themeUrl;
	}

	public void setThemeUrl(String themeUrl) {
		this.themeUrl = themeUrl;
	}

	public String getThemePreview() {
		return themePreview;
	}

	public void setThemePreview(String themePreview) {
		this.themePreview = themePreview;
	}

	/**
	 * Returns null until setThemeStatus is called.
	 */
	public String getThemeStatus() {
		return themeStatus;
	}

	public void setThemeStatus(String themeStatus) {
		this.themeStatus = themeStatus;
	}
}
