package app.seltera.horoscope;

import android.database.Cursor;

/**
 * One birth profile: a row of user_data, read by ZodiacFeedTask.loadUsers. The names follow the
 * screens that read it: getName is the profile's sun sign (the loveCompatibility column suffix and
 * the <Sign>.png image name), getTitle and getFullName the person's name, getId and getSignId the
 * row id, getIconPath and getImagePath the stored profile photo. A new HoroscopeData() is the blank
 * row of the partner picker.
 */
public class HoroscopeData {
    private int id;
    private String sunSign;
    private String name;
    private String gender;
    private String dob;
    private String tob;
    private int day;
    private int month;
    private int year;
    private int hour;
    private int minute;
    private String latitude;
    private String longitude;
    private String location;
    private String profilePath;

    /**
     * The blank row has id 0 and all strings null, so getName and getTitle return null.
     */
    public HoroscopeData() {
    }

    /**
     * The cursor must sit on a row, and the query must select every column read here.
     */
    HoroscopeData(Cursor cursor) {
        id = cursor.getInt(cursor.getColumnIndex("id"));
        sunSign = cursor.getString(cursor.getColumnIndex("sunSign"));
        name = cursor.getString(cursor.getColumnIndex("name"));
        gender = cursor.getString(cursor.getColumnIndex("gender"));
        dob = cursor.getString(cursor.getColumnIndex("dob"));
        tob = cursor.getString(cursor.getColumnIndex("tob"));
        day = cursor.getInt(cursor.getColumnIndex("day"));
        // month runs from 1 to 12, as DateTimePickerFragment stores it before AstroTask submits
        // it.
        month = cursor.getInt(cursor.getColumnIndex("month"));
        year = cursor.getInt(cursor.getColumnIndex("year"));
        hour = cursor.getInt(cursor.getColumnIndex("hour"));
        minute = cursor.getInt(cursor.getColumnIndex("minute"));
        latitude = cursor.getString(cursor.getColumnIndex("latitude"));
        longitude = cursor.getString(cursor.getColumnIndex("longitude"));
        location = cursor.getString(cursor.getColumnIndex("location"));
        profilePath = cursor.getString(cursor.getColumnIndex("profilePath"));
    }

    public int getId() {
        return id;
    }

    /**
     * This returns the row id, not a sign number.
     */
    public int getSignId() {
        return id;
    }

    /**
     * This returns the sun sign, not the person's name; use getTitle or getFullName for the name.
     */
    public String getName() {
        return sunSign;
    }

    public String getTitle() {
        return name;
    }

    public String getFullName() {
        return name;
    }

    /**
     * The label the astrology hub shows for the selected profile: the person's name.
     */
    public String getExtra1() {
        return name;
    }

    public String getGender() {
        return gender;
    }

    public String getBirthDate() {
        return dob;
    }

    public String getBirthTime() {
        return tob;
    }

    public String getBirthPlace() {
        return location;
    }

    public int getDay() {
        return day;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getIconPath() {
        return profilePath;
    }

    /**
     * Only this object changes, and getImagePath returns the same path.
     */
    public void setIconPath(String iconPath) {
        profilePath = iconPath;
    }

    public String getImagePath() {
        return profilePath;
    }
}
