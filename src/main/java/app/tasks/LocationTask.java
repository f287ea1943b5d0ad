/*
 * Resolves the device's coordinates on a background thread, stores them through AnalyticsLogger,
 * and can then start a weather fetch for a fragment. resolveLocation first tries a
 * latitude/longitude pair passed as task parameters. If those give no usable values,
 * tryAllServices queries up to three IP-geolocation JSON endpoints in order until coordinates are
 * filled. Either path ends in reverseGeocode, which saves the coordinates, looks up one address
 * with the platform Geocoder, saves an upper-cased country code and records a timestamp through
 * saveLocationTime. Coordinates live in static fields shared by every instance, while the other
 * fields are cleared when each run ends.
 */
package app.tasks;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import app.seltera.weather.WeatherManager;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class LocationTask extends AsyncTask<String, Integer, String> {

    // Geo Location
    public static float latitude, longitude;
    /**
     * fetchFromService chooses which JSON field names to read by matching its argument against
     * these entries, so their order decides the parsing: index 0 reads lat/lon, index 1 a
     * comma-joined loc, index 2 latitude/longitude.
     */
    private String[] serviceUrls = {"http://ip-api.com/json", "http://ipinfo.io/json", "https://freegeoip.net/json/"};
    private String ipAddress, countryCode;

    // Weather
    private int requestCode = -1;
    private boolean useFragment = false;

    // Fragment context
    private WeakReference<Fragment> fragmentRef = null;
    /**
     * Filled from fragmentRef at run time and passed unchanged to fetchWeather, so it is null if
     * the fragment was already collected.
     */
    private Fragment fragment = null;


    // without fragment
    public LocationTask() {
        useFragment = false;
    }


    // for Fragment
    public LocationTask(Fragment fragment, int requestCode) {
        useFragment = true;
        this.requestCode = requestCode;
        this.fragmentRef = new WeakReference<Fragment>(fragment);
    }


    /*
     * doInBackground()
     */
    @Override
    protected String doInBackground(String... params) {
        // resolveLocation returns null on every path, so onPostExecute always receives null.
        return resolveLocation(params);
    }


    /*
     * resolveLocation()
     */
    protected String resolveLocation(String... params) {
        try {
            // Without a network it returns at once, but the finally block still clears the fields.
            if (!AnalyticsLogger.getInstance().isNetworkAvailable())
                return null;

            // With a positive requestCode no parameters are read, and the weather fetch uses
            // whatever the static coordinates already hold.
            if (useFragment) {
                fragment = fragmentRef.get();

                if (requestCode <= 0) {
                    // update current location
                    latitude = longitude = 0.0f;
                    if (params != null && params.length >= 2) {
                        // If the second parse throws, a latitude that was already parsed is kept.
                        try {
                            // Only values longer than one character are parsed, so {"12.5","77.6"}
                            // gives 12.5/77.6, while {"0","0"} or single digits stay 0.0f and fall
                            // through to the services.
                            if (params[0] != null && params[0].length() > 1)
                                latitude = Float.parseFloat(params[0]);

                            if (params[1] != null && params[1].length() > 1)
                                longitude = Float.parseFloat(params[1]);

                        } catch (Exception ignore) {
                        } finally {
                        }
                    }

                    // This path queries services only when both values are zero, whereas the
                    // non-fragment path below does so when either one is zero.
                    if (latitude == 0.0f && longitude == 0.0f) {
                        AnalyticsLogger.getInstance().saveBoolean("isoffloc", true);
                        tryAllServices();
                    }
                    else {
                        // store user location
                        AnalyticsLogger.getInstance().saveBoolean("isoffloc", false);
                        reverseGeocode();
                    }
                }

                // get weather
                if (latitude != 0.0f || longitude != 0.0f || requestCode > 0)
                    WeatherManager.getInstance().fetchWeather(fragment, requestCode);
            }
            else {
                // update current location
                latitude = longitude = 0.0f;
                try {
                    if (params != null && params.length >= 2) {
                        if (params[0] != null && params[0].length() > 1)
                            latitude = Float.parseFloat(params[0]);

                        if (params[1] != null && params[1].length() > 1)
                            longitude = Float.parseFloat(params[1]);
                    }
                } catch (Exception ignore) {
                    // A failed parse keeps any value set before it, so the check below decides the
                    // path.
                    ignore.printStackTrace();
                }

                // Both coordinates must be nonzero to skip the services.
                if (latitude != 0.0f && longitude != 0.0f) {
                    // store user location
                    reverseGeocode();
                }
                else {
                    tryAllServices();
                }
            }

        } catch (Exception ignore) {
        } finally {
            // Clears the references and the per-run state, so one instance supports a single run.
            if (fragmentRef != null)
                fragmentRef.clear();
            fragmentRef = null;
            fragment = null;
            countryCode = null;
            ipAddress = null;
            serviceUrls = null;
        }
        return null;
    }


    /**
     * Each later service is tried only while either coordinate is still zero after the one before.
     * reverseGeocode runs in every case and returns early if the coordinates are still incomplete.
     */
    private void tryAllServices() {
        try {
            this.fetchFromService(serviceUrls[0]);

            // service 2
            if (latitude == 0.0f || longitude == 0.0f) {
                this.fetchFromService(serviceUrls[1]);
            }

            // service 3
            if (latitude == 0.0f || longitude == 0.0f) {
                this.fetchFromService(serviceUrls[2]);
            }

            // store user location
            reverseGeocode();
        } catch (Exception ignore) {
        } finally {
        }
    }


    /*
    * fetchFromService(...)
    */
    private void fetchFromService(String requestUrl) {
        HttpURLConnection urlConnection = null;
        InputStreamReader responseStreamReader = null;
        BufferedReader responseReader = null;
        String responseBody;
        try {
            // The connection uses the rewritten URL, but the field mapping below compares the
            // original requestUrl against serviceUrls.
            URL url = new URL(AppConfig.rewriteUrl(requestUrl));
            try {
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();
            } catch (IOException e) {
            }
            responseStreamReader = new InputStreamReader(urlConnection.getInputStream());
            responseReader = new BufferedReader(responseStreamReader);
            StringBuffer buffer = new StringBuffer();
            String line;
            while ((line = responseReader.readLine()) != null) {
                buffer.append(line);
                // Lines are joined with '\r', which the JSON parser skips as whitespace.
                buffer.append('\r');
            }

            // check response
            responseBody = buffer.toString();
            // A body of one character or less is ignored, leaving the coordinates unchanged.
            if (responseBody == null || responseBody.length() <= 1)
                return;

            // create JSON object
            JSONObject obj = new JSONObject(responseBody);
            // Objects with five or fewer keys are rejected before any field is read.
            if (obj == null || obj.length() <= 5)
                return;

            // set values
            String cityName = null, stateName = null;

            if (requestUrl.equalsIgnoreCase(this.serviceUrls[0])) {
                // A missing or non-numeric lat makes parseFloat throw, so the outer catch skips
                // the rest, including sendLocationTags.
                latitude = Float.parseFloat(obj.optString("lat"));
                longitude = Float.parseFloat(obj.optString("lon"));
                countryCode = obj.optString("countryCode");
                cityName = obj.optString("city");
                stateName = obj.optString("regionName");
                ipAddress = obj.optString("query");
            } else if (requestUrl.equalsIgnoreCase(this.serviceUrls[1])) {
                String cl = obj.optString("loc");
                // Expects loc as "lat,lon"; for example, "12.9,77.6" splits into 12.9 and 77.6.
                if (cl != null && cl.length() > 4 && cl.contains(",")) {
                    String[] splits = cl.split(",");
                    if (splits[0] != null)
                        latitude = Float.parseFloat(splits[0]);
                    if (splits[1] != null)
                        longitude = Float.parseFloat(splits[1]);
                }
                countryCode = obj.optString("country");
                cityName = obj.optString("city");
                stateName = obj.optString("region");
                ipAddress = obj.optString("ip");
            } else if (requestUrl.equalsIgnoreCase(this.serviceUrls[2])) {
                // The coordinate parse is caught here, so the country, city and region tags are
                // still read and sent when it fails.
                try {
                    latitude = Float.parseFloat(obj.optString("latitude"));
                    longitude = Float.parseFloat(obj.optString("longitude"));
                } catch (Exception ignore) {
                }
                countryCode = obj.optString("country_code");
                cityName = obj.optString("city");
                stateName = obj.optString("region_name");
                ipAddress = obj.optString("ip");
            }

            // save location as user tag
            try {
                // A failure while sending tags is contained, so the stream cleanup below still
                // runs.
                AnalyticsLogger.getInstance().sendLocationTags(countryCode, cityName, stateName);
            } catch (Exception ignore) {
            } finally {
            }

        } catch (Exception ignore) {
        } finally {
            // The connection is disconnected and both readers are closed; any error while closing
            // is ignored.
            try {
                if (urlConnection != null)
                    urlConnection.disconnect();
                if (responseReader != null)
                    responseReader.close();
                if (responseStreamReader != null)
                    responseStreamReader.close();
            } catch (Exception ignore) {
            }
        }
    }


    /*
     * reverseGeocode()
     */
    private void reverseGeocode() {
        try {
            // check values
            if (latitude == 0.0f || longitude == 0.0f)
                return;

            // save user location
            AnalyticsLogger.getInstance().saveString("userLat", latitude+"");
            // Each value is stored as a string built from the float, for example "12.5".
            AnalyticsLogger.getInstance().saveString("userLong", longitude+"");

            // Reverse Geocode
            List<Address> addresses = new Geocoder(AppConfig.appContext, Locale.getDefault()).getFromLocation(latitude, longitude, 1);

            // Only the first result is used, because at most one was requested.
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                if (address != null) {
                    address.getLocality();
                    address.getAdminArea();
                    address.getCountryName();

                    // check for country code override
                    if (!AnalyticsLogger.getInstance().getBoolean("country_code_updated", false)) {
                        // The service code is replaced by the Geocoder's code when it is null or
                        // not two characters long, as happens when the coordinates came from the
                        // task parameters.
                        if (countryCode == null || countryCode.length() != 2)
                            countryCode = address.getCountryCode();

                        countryCode = countryCode.toUpperCase();
                        AnalyticsLogger.getInstance().saveString("geoCountryCode", countryCode);
                    }

                    // save location time
                    saveLocationTime();
                }
            }

            // Clears the list after use.
            if (addresses != null)
                addresses.clear();

        } catch (Exception ignore) {
        } finally {
        }
    }


    /*
     * saveLocationTime()
     */
    private void saveLocationTime() {
        try {
            // Uses a day/month/year pattern with a 24-hour clock.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy, HH:mm");
            Calendar calendar = Calendar.getInstance();
            // Shifts the current time ahead four hours before formatting, so 22:30 is saved as
            // 02:30 with the next day's date.
            calendar.add(Calendar.HOUR_OF_DAY, 4);
            String geoTime = dateFormatter.format(calendar.getTime());
            AnalyticsLogger.getInstance().saveString("geoLocTime", geoTime);
        } catch (Exception ignore) {
        }
    }

}
