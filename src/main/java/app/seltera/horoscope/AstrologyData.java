/*
 * Copies one cursor row into final fields when it is constructed, so the object stays usable after
 * the cursor moves on or closes. The constructor reads whatever row the cursor is on, so the
 * caller must position it first, and every column is looked up by name. Apart from the constructor
 * there are only getters, and several of them expose a column under a name taken from the screen
 * that reads it.
 */
package app.seltera.horoscope;

import android.database.Cursor;

/**
 * A profile's row of astrology_data, read by ZodiacFeedTask.loadAstrology: the sign with its
 * picture, the day's readings, the numerology, and the personality texts. getSequence is the
 * profile (user_data) id; getTitle and getSignName are the sun sign; the "favourite stone" the
 * screen shows is the favMetal column.
 */
public class AstrologyData {
    private final int uId;
    private final String sunSign;
    private final String imageUrl;
    private final String imagePath;
    private final String health;
    private final String emotional;
    private final String personal;
    private final String professional;
    private final String travel;
    private final String luck;
    private final String radicalNumber;
    private final String friendlyNumber;
    private final String favColor;
    private final String favDay;
    private final String favGod;
    private final String favMetal;
    private final String personality;
    private final String likes;
    private final String disLikes;
    private final String loverProfile;
    private final String careerProfile;
    private final String updatedOn;

    /**
     * Package-private, so only code in this package builds these objects. The query must select
     * all 22 named columns, since each one is read here.
     */
    AstrologyData(Cursor cursor) {
        // uId is the only integer column; every other column is read as a string, so values such
        // as radicalNumber come back as text.
        uId = cursor.getInt(cursor.getColumnIndex("uId"));
        sunSign = cursor.getString(cursor.getColumnIndex("sunSign"));
        imageUrl = cursor.getString(cursor.getColumnIndex("imageUrl"));
        imagePath = cursor.getString(cursor.getColumnIndex("imagePath"));
        health = cursor.getString(cursor.getColumnIndex("health"));
        emotional = cursor.getString(cursor.getColumnIndex("emotional"));
        personal = cursor.getString(cursor.getColumnIndex("personal"));
        professional = cursor.getString(cursor.getColumnIndex("professional"));
        travel = cursor.getString(cursor.getColumnIndex("travel"));
        luck = cursor.getString(cursor.getColumnIndex("luck"));
        radicalNumber = cursor.getString(cursor.getColumnIndex("radicalNumber"));
        friendlyNumber = cursor.getString(cursor.getColumnIndex("friendlyNumber"));
        favColor = cursor.getString(cursor.getColumnIndex("favColor"));
        favDay = cursor.getString(cursor.getColumnIndex("favDay"));
        favGod = cursor.getString(cursor.getColumnIndex("favGod"));
        favMetal = cursor.getString(cursor.getColumnIndex("favMetal"));
        personality = cursor.getString(cursor.getColumnIndex("personality"));
        likes = cursor.getString(cursor.getColumnIndex("likes"));
        disLikes = cursor.getString(cursor.getColumnIndex("disLikes"));
        loverProfile = cursor.getString(cursor.getColumnIndex("loverProfile"));
        careerProfile = cursor.getString(cursor.getColumnIndex("careerProfile"));
        updatedOn = cursor.getString(cursor.getColumnIndex("updatedOn"));
    }

    public int getSequence() {
        return uId;
    }

    public String getTitle() {
        return sunSign;
    }

    public String getSignName() {
        return sunSign;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getImagePath() {
        return imagePath;
    }

    /**
     * The day's readings as stored; AstroTask saves an empty string for any reading the server's
     * reply lacked.
     */
    public String getHealth() {
        return health;
    }

    public String getEmotional() {
        return emotional;
    }

    public String getPersonal() {
        return personal;
    }

    public String getProfessional() {
        return professional;
    }

    public String getTravel() {
        return travel;
    }

    public String getLuck() {
        return luck;
    }

    public String getRadicalNumber() {
        return radicalNumber;
    }

    /**
     * Plural name, single column: it returns the friendlyNumber text as it is.
     */
    public String getFriendlyNumbers() {
        return friendlyNumber;
    }

    public String getFavouriteColor() {
        return favColor;
    }

    public String getFavouriteDay() {
        return favDay;
    }

    public String getFavouriteGod() {
        return favGod;
    }

    public String getFavouriteStone() {
        return favMetal;
    }

    public String getPersonality() {
        return personality;
    }

    public String getLikes() {
        return likes;
    }

    public String getDislikes() {
        return disLikes;
    }

    public String getLoveLife() {
        return loverProfile;
    }

    public String getCareer() {
        return careerProfile;
    }

    /**
     * The stamp that the update check compares against, returned as stored text without parsing.
     */
    public String getUpdatedOn() {
        return updatedOn;
    }
}
