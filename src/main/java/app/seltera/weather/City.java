/*
 * Plain holder for one location: a display name, a country label, a region that only the
 * four-argument constructor can set, and an integer key that stays 0 unless set. It has no equals
 * override, so lists compare City objects by identity.
 */
package app.seltera.weather;

public class City {

    private String name;
    private String country;
    private String region;
    private int key = 0;

    public City() {
    }

    public City(int key, String name, String country, String region) {
        super();
        this.key = key;
        this.name = name;
        this.country = country;
        this.region = region;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public String getRegion() {
        return region;
    }

}
