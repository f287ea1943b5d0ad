package app.seltera.horoscope;

/**
 * One famous person of a sign, as HoroscopeParser reads it from the feed and personality_data
 * keeps it. The fields carry other values than their names say: sign holds the date of birth text,
 * birthDate the remote image URL, birthTime the local cache path and birthPlace the wiki link.
 */
public class ProfileData {
    private String name;
    /**
     * Filled from the dob column of personality_data.
     */
    private String sign;
    /**
     * Filled from the imageUrl column.
     */
    private String birthDate;
    /**
     * Filled from the imagePath column.
     */
    private String birthTime;
    /**
     * Filled from the clickUrl column.
     */
    private String birthPlace;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public String getBirthTime() {
        return birthTime;
    }

    public void setBirthTime(String birthTime) {
        this.birthTime = birthTime;
    }

    public String getBirthPlace() {
        return birthPlace;
    }

    public void setBirthPlace(String birthPlace) {
        this.birthPlace = birthPlace;
    }
}
