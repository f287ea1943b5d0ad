/*
 * A mutable holder for one location's weather snapshot, with no behaviour beyond plain field
 * access. It holds current conditions, three hourly forecast slots and three daily forecast slots
 * as numbered field groups, one alert, and time-zone and timestamp text. Nothing is validated,
 * converted or derived: each setter stores its argument as given, nulls included, and each getter
 * returns the stored value. Temperatures stay as strings in both Celsius and Fahrenheit, so the
 * caller picks the unit by picking the getter, and any numeric work happens outside this class.
 */
package app.seltera.weather;

/**
 * One stored weather_data row. WeatherManager.loadWeatherRecord fills it with setters named after
 * the columns; WeatherFragment reads it with getters named after what it shows.
 */
public class WeatherRecord {
    /**
     * An int, so it reads 0 until set; every String field below reads null until its setter is
     * called.
     */
    private int locationKey;
    /**
     * Location, administrative area and country each have a local-language name and an English
     * name, kept apart with no fallback from one to the other.
     */
    private String locationLocalName;
    private String locationEngName;
    private String adminAreaLocalName;
    private String adminAreaEngName;
    private String countryLocalName;
    private String countryEngName;
    /**
     * weatherText and weatherDetails are independent fields; neither is built from the other.
     */
    private String weatherText;
    /**
     * The current icon is kept twice, as a numeric id and as a path string, and the two are set
     * independently, so they can disagree.
     */
    private int iconId;
    private String iconPath;
    /**
     * Each temperature is a Celsius/Fahrenheit pair of strings set separately; nothing here
     * converts or parses them, so the pair can disagree.
     */
    private String currentTempC;
    private String currentTempF;
    private String realFeelTempC;
    private String realFeelTempF;
    private String minTempC;
    private String minTempF;
    private String maxTempC;
    private String maxTempF;
    private String weatherDetails;
    /**
     * Humidity, UV index, wind and visibility are held as text, so any units or formatting arrive
     * inside the value itself.
     */
    private String humidity;
    private String uvIndex;
    private String windSpeed;
    private String sunRise;
    private String sunSet;
    private String visibility;
    private String clickUrl;
    /**
     * The first of three hourly slots. Slots 1 to 3 share one layout of time, icon id, icon path,
     * condition, Celsius, Fahrenheit and link, told apart only by the suffix digit.
     */
    private String forecastHour1;
    private int forecastIcon1;
    private String forecastIconPath1;
    private String forecastCondition1;
    private String forecastTempC1;
    private String forecastTempF1;
    private String clickUrlHour1;
    private String forecastHour2;
    private int forecastIcon2;
    private String forecastIconPath2;
    private String forecastCondition2;
    private String forecastTempC2;
    private String forecastTempF2;
    private String clickUrlHour2;
    private String forecastHour3;
    private int forecastIcon3;
    private String forecastIconPath3;
    private String forecastCondition3;
    private String forecastTempC3;
    private String forecastTempF3;
    private String clickUrlHour3;
    /**
     * The first of three daily slots. Each has a date, min and max in both units, an icon id and
     * path, a condition and a link; the suffix digit is the only difference.
     */
    private String date1;
    private String minTempC1;
    private String minTempF1;
    private String maxTempC1;
    private String maxTempF1;
    private int iconId1;
    private String iconPath1;
    private String condition1;
    private String clickUrlDay1;
    private String date2;
    private String minTempC2;
    private String minTempF2;
    private String maxTempC2;
    private String maxTempF2;
    private int iconId2;
    private String iconPath2;
    private String condition2;
    private String clickUrlDay2;
    private String date3;
    private String minTempC3;
    private String minTempF3;
    private String maxTempC3;
    private String maxTempF3;
    private int iconId3;
    private String iconPath3;
    private String condition3;
    private String clickUrlDay3;
    /**
     * The record holds a single alert, not a list. Each alert field is set on its own, so any of
     * them may be null while others are filled.
     */
    private String alertDesc;
    private String alertArea;
    private String alertSource;
    private String alertStart;
    private String alertEnd;
    private String alertSummary;
    private String alertText;
    private String alertClickUrl;
    /**
     * Both time-zone values are plain text; the getters further down return them under different
     * names.
     */
    private String timeZoneCode;
    private String gmtOffset;
    /**
     * lastUpdatedTime and fetchResponseAt are two separate stamps with separate setters.
     */
    private String lastUpdatedTime;
    private String fetchResponseAt;

    /**
     * Every accessor from here down is a one-line assignment or return, with no checks and no side
     * effects.
     */
    public void setLocationKey(int locationKey) { this.locationKey = locationKey; }
    public int getLocationKey() { return locationKey; }
    public void setLocationLocalName(String locationLocalName) { this.locationLocalName = locationLocalName; }
    /**
     * The localized-name getter returns the locationLocalName value, and the English-name getter
     * below returns locationEngName.
     */
    public String getLocalizedName() { return locationLocalName; }
    public void setLocationEngName(String locationEngName) { this.locationEngName = locationEngName; }
    public String getEnglishName() { return locationEngName; }
    public void setAdminAreaLocalName(String adminAreaLocalName) { this.adminAreaLocalName = adminAreaLocalName; }
    public void setAdminAreaEngName(String adminAreaEngName) { this.adminAreaEngName = adminAreaEngName; }
    public void setCountryLocalName(String countryLocalName) { this.countryLocalName = countryLocalName; }
    public void setCountryEngName(String countryEngName) { this.countryEngName = countryEngName; }
    public void setWeatherText(String weatherText) { this.weatherText = weatherText; }
    public String getWeatherText() { return weatherText; }
    public void setIconId(int iconId) { this.iconId = iconId; }
    /**
     * The current icon is read as the numeric id, which defaults to 0 when never set, so 0 cannot
     * be told apart from a missing icon here.
     */
    public int getCurrentIcon() { return iconId; }
    public void setIconPath(String iconPath) { this.iconPath = iconPath; }
    public void setCurrentTempC(String currentTempC) { this.currentTempC = currentTempC; }
    public String getCurrentTempC() { return currentTempC; }
    public void setCurrentTempF(String currentTempF) { this.currentTempF = currentTempF; }
    public String getCurrentTempF() { return currentTempF; }
    public void setRealFeelTempC(String realFeelTempC) { this.realFeelTempC = realFeelTempC; }
    public String getRealFeelTempC() { return realFeelTempC; }
    public void setRealFeelTempF(String realFeelTempF) { this.realFeelTempF = realFeelTempF; }
    public String getRealFeelTempF() { return realFeelTempF; }
    public void setMinTempC(String minTempC) { this.minTempC = minTempC; }
    public String getMinTempC() { return minTempC; }
    public void setMinTempF(String minTempF) { this.minTempF = minTempF; }
    public String getMinTempF() { return minTempF; }
    public void setMaxTempC(String maxTempC) { this.maxTempC = maxTempC; }
    public String getMaxTempC() { return maxTempC; }
    public void setMaxTempF(String maxTempF) { this.maxTempF = maxTempF; }
    public String getMaxTempF() { return maxTempF; }
    public void setWeatherDetails(String weatherDetails) { this.weatherDetails = weatherDetails; }
    /**
     * Returns the weatherDetails field, despite the singular getter name.
     */
    public String getWeatherDetail() { return weatherDetails; }
    public void setHumidity(String humidity) { this.humidity = humidity; }
    /**
     * Humidity comes back exactly as stored, with no percent sign added or removed.
     */
    public String getRelativeHumidity() { return humidity; }
    public void setUvIndex(String uvIndex) { this.uvIndex = uvIndex; }
    public String getUvIndexText() { return uvIndex; }
    public void setWindSpeed(String windSpeed) { this.windSpeed = windSpeed; }
    public String getWindText() { return windSpeed; }
    public void setSunRise(String sunRise) { this.sunRise = sunRise; }
    public String getSunRise() { return sunRise; }
    public void setSunSet(String sunSet) { this.sunSet = sunSet; }
    public String getSunSet() { return sunSet; }
    public void setVisibility(String visibility) { this.visibility = visibility; }
    public String getVisibilityText() { return visibility; }
    public void setClickUrl(String clickUrl) { this.clickUrl = clickUrl; }
    /**
     * The link for current conditions; it is separate from the per-slot hour and day links below.
     */
    public String getCurrentWeatherUrl() { return clickUrl; }
    public void setForecastHour1(String forecastHour1) { this.forecastHour1 = forecastHour1; }
    /**
     * Hourly getters follow getHourNTime, getHourNIcon, getHourNIconPhrase (which returns the
     * forecastConditionN field), getHourNTempC/F and getHourNLink (which returns clickUrlHourN).
     */
    public String getHour1Time() { return forecastHour1; }
    public void setForecastIcon1(int forecastIcon1) { this.forecastIcon1 = forecastIcon1; }
    /**
     * Returns 0 for a slot whose icon id was never set.
     */
    public int getHour1Icon() { return forecastIcon1; }
    public void setForecastIconPath1(String forecastIconPath1) { this.forecastIconPath1 = forecastIconPath1; }
    public void setForecastCondition1(String forecastCondition1) { this.forecastCondition1 = forecastCondition1; }
    public String getHour1IconPhrase() { return forecastCondition1; }
    public void setForecastTempC1(String forecastTempC1) { this.forecastTempC1 = forecastTempC1; }
    public String getHour1TempC() { return forecastTempC1; }
    public void setForecastTempF1(String forecastTempF1) { this.forecastTempF1 = forecastTempF1; }
    public String getHour1TempF() { return forecastTempF1; }
    public void setClickUrlHour1(String clickUrlHour1) { this.clickUrlHour1 = clickUrlHour1; }
    public String getHour1Link() { return clickUrlHour1; }
    /**
     * Slot 2 repeats the slot-1 accessor layout with suffix 2.
     */
    public void setForecastHour2(String forecastHour2) { this.forecastHour2 = forecastHour2; }
    public String getHour2Time() { return forecastHour2; }
    public void setForecastIcon2(int forecastIcon2) { this.forecastIcon2 = forecastIcon2; }
    public int getHour2Icon() { return forecastIcon2; }
    public void setForecastIconPath2(String forecastIconPath2) { this.forecastIconPath2 = forecastIconPath2; }
    public void setForecastCondition2(String forecastCondition2) { this.forecastCondition2 = forecastCondition2; }
    public String getHour2IconPhrase() { return forecastCondition2; }
    public void setForecastTempC2(String forecastTempC2) { this.forecastTempC2 = forecastTempC2; }
    public String getHour2TempC() { return forecastTempC2; }
    public void setForecastTempF2(String forecastTempF2) { this.forecastTempF2 = forecastTempF2; }
    public String getHour2TempF() { return forecastTempF2; }
    public void setClickUrlHour2(String clickUrlHour2) { this.clickUrlHour2 = clickUrlHour2; }
    public String getHour2Link() { return clickUrlHour2; }
    /**
     * Slot 3 repeats the same layout with suffix 3.
     */
    public void setForecastHour3(String forecastHour3) { this.forecastHour3 = forecastHour3; }
    public String getHour3Time() { return forecastHour3; }
    public void setForecastIcon3(int forecastIcon3) { this.forecastIcon3 = forecastIcon3; }
    public int getHour3Icon() { return forecastIcon3; }
    public void setForecastIconPath3(String forecastIconPath3) { this.forecastIconPath3 = forecastIconPath3; }
    public void setForecastCondition3(String forecastCondition3) { this.forecastCondition3 = forecastCondition3; }
    public String getHour3IconPhrase() { return forecastCondition3; }
    public void setForecastTempC3(String forecastTempC3) { this.forecastTempC3 = forecastTempC3; }
    public String getHour3TempC() { return forecastTempC3; }
    public void setForecastTempF3(String forecastTempF3) { this.forecastTempF3 = forecastTempF3; }
    public String getHour3TempF() { return forecastTempF3; }
    public void setClickUrlHour3(String clickUrlHour3) { this.clickUrlHour3 = clickUrlHour3; }
    public String getHour3Link() { return clickUrlHour3; }
    public void setDate1(String date1) { this.date1 = date1; }
    /**
     * Daily getters follow getDayNDate, getDayNMinTempC/F, getDayNMaxTempC/F, getDayNIcon (which
     * returns iconIdN) and getDayNIconPhrase (which returns conditionN).
     */
    public String getDay1Date() { return date1; }
    public void setMinTempC1(String minTempC1) { this.minTempC1 = minTempC1; }
    public String getDay1MinTempC() { return minTempC1; }
    public void setMinTempF1(String minTempF1) { this.minTempF1 = minTempF1; }
    public String getDay1MinTempF() { return minTempF1; }
    public void setMaxTempC1(String maxTempC1) { this.maxTempC1 = maxTempC1; }
    public String getDay1MaxTempC() { return maxTempC1; }
    public void setMaxTempF1(String maxTempF1) { this.maxTempF1 = maxTempF1; }
    public String getDay1MaxTempF() { return maxTempF1; }
    public void setIconId1(int iconId1) { this.iconId1 = iconId1; }
    /**
     * Like the hourly icons, this returns 0 when the day's icon id was never set.
     */
    public int getDay1Icon() { return iconId1; }
    public void setIconPath1(String iconPath1) { this.iconPath1 = iconPath1; }
    public void setCondition1(String condition1) { this.condition1 = condition1; }
    public String getDay1IconPhrase() { return condition1; }
    public void setClickUrlDay1(String clickUrlDay1) { this.clickUrlDay1 = clickUrlDay1; }
    /**
     * The day-1 link is read through getDailyForecastUrl, while days 2 and 3 use getDay2Link and
     * getDay3Link; each returns its own clickUrlDayN field.
     */
    public String getDailyForecastUrl() { return clickUrlDay1; }
    /**
     * Day 2 repeats the day-1 accessor layout with suffix 2, apart from the link getter's name.
     */
    public void setDate2(String date2) { this.date2 = date2; }
    public String getDay2Date() { return date2; }
    public void setMinTempC2(String minTempC2) { this.minTempC2 = minTempC2; }
    public String getDay2MinTempC() { return minTempC2; }
    public void setMinTempF2(String minTempF2) { this.minTempF2 = minTempF2; }
    public String getDay2MinTempF() { return minTempF2; }
    public void setMaxTempC2(String maxTempC2) { this.maxTempC2 = maxTempC2; }
    public String getDay2MaxTempC() { return maxTempC2; }
    public void setMaxTempF2(String maxTempF2) { this.maxTempF2 = maxTempF2; }
    public String getDay2MaxTempF() { return maxTempF2; }
    public void setIconId2(int iconId2) { this.iconId2 = iconId2; }
    public int getDay2Icon() { return iconId2; }
    public void setIconPath2(String iconPath2) { this.iconPath2 = iconPath2; }
    public void setCondition2(String condition2) { this.condition2 = condition2; }
    public String getDay2IconPhrase() { return condition2; }
    public void setClickUrlDay2(String clickUrlDay2) { this.clickUrlDay2 = clickUrlDay2; }
    public String getDay2Link() { return clickUrlDay2; }
    /**
     * Day 3 repeats the same layout with suffix 3.
     */
    public void setDate3(String date3) { this.date3 = date3; }
    public String getDay3Date() { return date3; }
    public void setMinTempC3(String minTempC3) { this.minTempC3 = minTempC3; }
    public String getDay3MinTempC() { return minTempC3; }
    public void setMinTempF3(String minTempF3) { this.minTempF3 = minTempF3; }
    public String getDay3MinTempF() { return minTempF3; }
    public void setMaxTempC3(String maxTempC3) { this.maxTempC3 = maxTempC3; }
    public String getDay3MaxTempC() { return maxTempC3; }
    public void setMaxTempF3(String maxTempF3) { this.maxTempF3 = maxTempF3; }
    public String getDay3MaxTempF() { return maxTempF3; }
    public void setIconId3(int iconId3) { this.iconId3 = iconId3; }
    public int getDay3Icon() { return iconId3; }
    public void setIconPath3(String iconPath3) { this.iconPath3 = iconPath3; }
    public void setCondition3(String condition3) { this.condition3 = condition3; }
    public String getDay3IconPhrase() { return condition3; }
    public void setClickUrlDay3(String clickUrlDay3) { this.clickUrlDay3 = clickUrlDay3; }
    public String getDay3Link() { return clickUrlDay3; }
    /**
     * Alert getters return their field as stored; a missing alert shows up as null values, not as
     * an empty object.
     */
    public void setAlertDesc(String alertDesc) { this.alertDesc = alertDesc; }
    public String getAlertDesc() { return alertDesc; }
    public void setAlertArea(String alertArea) { this.alertArea = alertArea; }
    public void setAlertSource(String alertSource) { this.alertSource = alertSource; }
    public void setAlertStart(String alertStart) { this.alertStart = alertStart; }
    public String getAlertStart() { return alertStart; }
    public void setAlertEnd(String alertEnd) { this.alertEnd = alertEnd; }
    public String getAlertEnd() { return alertEnd; }
    public void setAlertSummary(String alertSummary) { this.alertSummary = alertSummary; }
    public String getAlertSummary() { return alertSummary; }
    public void setAlertText(String alertText) { this.alertText = alertText; }
    public String getAlertText() { return alertText; }
    /**
     * The alert link is read through getAlertLink, which returns the alertClickUrl field.
     */
    public void setAlertClickUrl(String alertClickUrl) { this.alertClickUrl = alertClickUrl; }
    public String getAlertLink() { return alertClickUrl; }
    public void setTimeZoneCode(String timeZoneCode) { this.timeZoneCode = timeZoneCode; }
    /**
     * getTimeZoneName returns the stored timeZoneCode text; no separate name is kept.
     */
    public String getTimeZoneName() { return timeZoneCode; }
    public void setGmtOffset(String gmtOffset) { this.gmtOffset = gmtOffset; }
    /**
     * getTimeZoneId returns the gmtOffset field, so a caller asking for the time-zone id receives
     * whatever offset text was stored.
     */
    public String getTimeZoneId() { return gmtOffset; }
    public void setLastUpdatedTime(String lastUpdatedTime) { this.lastUpdatedTime = lastUpdatedTime; }
    /**
     * getUpdatedAt returns lastUpdatedTime, not fetchResponseAt.
     */
    public String getUpdatedAt() { return lastUpdatedTime; }
    public void setFetchResponseAt(String fetchResponseAt) { this.fetchResponseAt = fetchResponseAt; }
}
