/*
 * Fetches weather for one location through a fixed chain of five HTTP GET requests and saves the
 * combined result as a row of the local weather_data table. fetchWeather chooses a lookup by
 * location key or by device coordinates and sends the first request. Each Volley reply then
 * reaches parseResponse, which uses requestStage to tell which reply it holds, copies the wanted
 * values into instance fields and sends the next request; the alerts stage writes everything to
 * the database, refreshes an attached WeatherFragment and clears the String fields. The one shared
 * instance holds all this state, so only one chain is tracked at a time. Other methods read saved
 * rows back into the static lastWeather record, list or delete saved locations, and show the
 * stored alert in a dialog.
 */
package app.seltera.weather;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.tasks.LocationTask;
import app.seltera.com.R;
import app.seltera.com.SelteraApplication;
import app.seltera.com.lockscreen.LockScreenActivity;
import app.seltera.com.lockscreen.LockScreenRefresher;
import app.seltera.db.AppDatabase;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.network.api.RawResponseRequest;

public class WeatherManager {

    /**
     * Text of the latest reply. requestUrl clears it before each request, parseResponse fills it
     * from a successful reply and handleError from a failed one, so it only ever belongs to the
     * newest request.
     */
    private String responseBody;

    /**
     * Index of the reply expected next, from STAGE_GEO_LOOKUP to STAGE_ALERTS. Each stage raises
     * it by one just before sending its request, so the next reply lands in the matching branch of
     * parseResponse. After the alerts stage it becomes 5, which no branch handles.
     */
    private int requestStage;
    private final int lastStep = 9;
    /**
     * The stage numbers must stay consecutive and in request order, because stages move on with
     * ++requestStage rather than by naming the next constant.
     */
    private final int STAGE_GEO_LOOKUP = 0; // geolookup api
    private final int STAGE_CURRENT_CONDITIONS = 1; // currentcondition api
    private final int STAGE_FORECAST_12_HOURS = 2; // forecast 12 hours api
    private final int STAGE_FORECAST_5_DAYS = 3; // forecast 5 days api
    private final int STAGE_ALERTS = 4; // alerts api

    /**
     * Markers cut from the links that replies return: "&lang=" is tried first, and "?lang=" only
     * when no "&lang=" is present.
     */
    private final String langAmpParam = "&lang=";
    private final String langQuestionParam = "?lang=";

    /**
     * Key of the location being fetched. A value of zero or below makes fetchWeather search by
     * coordinates; the geo stage then replaces it with the key from the reply, and every later URL
     * and the saved row use that key.
     */
    private int locationKey = -1;

    private WeakReference<Fragment> fragmentRef;
    /**
     * Fragment passed to the latest fetchWeather, held directly until the next fetch. Later stages
     * test it with instanceof: a LockScreenRefresher receives the new temperature, and a
     * WeatherFragment has its views refreshed. Any other fragment receives nothing.
     */
    private Fragment attachedFragment = null;

    /**
     * Created by getInstance on first use and shared afterwards, so every caller sees the fields
     * of whichever chain is running.
     */
    public static WeatherManager instance;
    /**
     * Set by the current-conditions stage and read by the five-day stage to choose the Day or
     * Night icon for days two to four, so current conditions must be parsed first. It starts true
     * and keeps its last value between runs, because the reset at the end of a chain does not
     * touch it.
     */
    private boolean isDayTime = true;

    /**
     * Lazily creates the single instance; later calls return the same object, so its stage and
     * fields carry over between fetches.
     */
    public static WeatherManager getInstance() {
        if (null == instance) {
            instance = new WeatherManager();
        }

        return instance;
    }

    /**
     * Private so that getInstance is the only way to get an instance; the chain always starts at
     * the location lookup.
     */
    private WeatherManager() {
        requestStage = STAGE_GEO_LOOKUP;
        fragmentRef = null;
        attachedFragment = null;
    }

    /**
     * True when the current run searched by coordinates. Only such runs save the temperature
     * prefs, tell a lock-screen fragment and record the resolved key as the current location.
     */
    private boolean useGeoLookup = false;

    /**
     * Starts a new chain for key_loc, or for LocationTask's coordinates when key_loc is zero or
     * below. It returns at once without a network, and exceptions while building the first request
     * are swallowed, so the caller cannot tell that nothing was sent.
     */
    public void fetchWeather(Fragment frag, int key_loc) {
        if (!AnalyticsLogger.getInstance().isNetworkAvailable()) {
            return;
        }

        try {
            locationKey = key_loc;
            // The weak reference is read straight back into attachedFragment, which is the field
            // later stages use.
            fragmentRef = new WeakReference<Fragment>(frag);

            if (fragmentRef != null)
                attachedFragment = fragmentRef.get();

            String url = null;

            // A positive key asks for that location's details directly; anything else needs the
            // coordinate search to find a key first.
            if (locationKey > 0) {
                useGeoLookup = false;
                url = "http://api.accuweather.com/locations/v1/" + locationKey + ".json?apikey=YOUR_ACCUWEATHER_API_KEY";
            } else {
                useGeoLookup = true;
                // The coordinates come from LocationTask's static fields at this moment, joined as
                // "latitude,longitude" in the q parameter.
                url = "http://api.accuweather.com/locations/v1/cities/geoposition/search.json?apikey=YOUR_ACCUWEATHER_API_KEY&q="
                        + LocationTask.latitude + "," + LocationTask.longitude;
            }

            // Reset so the first reply is parsed as a location lookup, even when an earlier chain
            // stopped midway. Because only one stage is tracked, a reply still pending from an
            // earlier chain would also be taken as a lookup.
            requestStage = STAGE_GEO_LOOKUP;

            // Only the first request is sent here; each later one is sent by the stage that parses
            // the reply before it.
            requestUrl(url);
        } catch (Exception ex) {
        }
    }

    /**
     * Sends one GET whose reply goes to parseResponse and whose failure goes to handleError; these
     * two callbacks are the only ways the chain moves on or stops. A failure while building or
     * queueing the request is swallowed and ends the chain.
     */
    private void requestUrl(String url) {
        responseBody = null;

        // Runs before every one of the five requests, not only the first.
        AnalyticsLogger.getInstance().clearAppCache();

        try {
            RawResponseRequest jsonObjReq = new RawResponseRequest(Request.Method.GET, url,
                    new Response.Listener<NetworkResponse>() {

                        @Override
                        public void onResponse(NetworkResponse response) {
                            parseResponse(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    handleError(error);
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // No headers are added; the key is passed in the query string of each URL
                    // instead.
                    return new HashMap<String, String>();
                }

            };

            // Caching is turned off so each stage gets a fresh reply rather than a stored one.
            jsonObjReq.setShouldCache(false);
            jsonObjReq.setRetryPolicy(AnalyticsLogger.getInstance().getDefaultRetryPolicy());
            // All five requests of a chain are queued under the same tag.
            SelteraApplication.getInstance().addToRequestQueue(jsonObjReq, "geo_loc");
        } catch (Exception ex) {
        }
    }

    // Each stage parses the response of the previous request and issues the next one.
    @SuppressLint({"SimpleDateFormat", "DefaultLocale"})
    private void parseResponse(NetworkResponse response) {
        // A null response leaves the stage unchanged and sends nothing, which ends the chain.
        if (null == response)
            return;

        // Decoded text of the reply; every branch below parses this string.
        responseBody = RawResponseRequest.decodeBody(response);

        try {
            // The location reply is a single JSON object in both lookup modes.
            if (requestStage == STAGE_GEO_LOOKUP) {
                JSONObject jsonObj = new JSONObject(responseBody);

                if (jsonObj != null && jsonObj.length() > 0) {
                    // A missing or non-numeric Key makes parseInt throw, and the outer catch ends
                    // the chain before any other request. If the object is empty, locationKey
                    // keeps the value passed to fetchWeather, which for a coordinate search is
                    // zero or below.
                    locationKey = Integer.parseInt(jsonObj.optString("Key"));

                    localizedName = jsonObj.optString("LocalizedName");
                    englishName = jsonObj.optString("EnglishName");

                    JSONObject objCountry = jsonObj.optJSONObject("Country");
                    if (objCountry != null) {
                        countryLocalName = objCountry.optString("LocalizedName");
                        countryEnglishName = objCountry.optString("EnglishName");
                    }

                    JSONObject objAdminArea = jsonObj.optJSONObject("AdministrativeArea");
                    if (objAdminArea != null) {
                        adminAreaLocalName = objAdminArea.optString("LocalizedName");
                        adminAreaEnglishName = objAdminArea.optString("EnglishName");
                    }

                    // The time zone name stored here is checked later by parseObservationTime,
                    // which replaces it when it is missing or too short.
                    JSONObject objTimeZone = jsonObj.optJSONObject("TimeZone");
                    if (objTimeZone != null) {
                        timeZoneCode = objTimeZone.optString("Code");
                        timeZoneName = objTimeZone.optString("Name");
                    }
                }

                // Raised before sending so the handler treats the next reply as current
                // conditions.
                ++requestStage;

                requestUrl("http://api.accuweather.com/currentconditions/v1/" + locationKey
                        + ".json?apikey=YOUR_ACCUWEATHER_API_KEY&details=true");

            } else if (requestStage == STAGE_CURRENT_CONDITIONS) {
                // The next request is sent inside this try, so any exception in this stage ends
                // the chain without moving on to the forecasts.
                try {
                    // Current conditions arrive as a JSON array; only its first element is read.
                    JSONArray jsonArrObj = new JSONArray(responseBody);

                    if (jsonArrObj != null && jsonArrObj.length() > 0) {
                        JSONObject jsonObj = jsonArrObj.optJSONObject(0);

                        if (jsonObj != null && jsonObj.length() > 0) {
                            observationTime = jsonObj.optString("LocalObservationDateTime");
                            // The raw observation time is stored first; parseObservationTime then
                            // overwrites it with the formatted text when it can.
                            parseObservationTime(observationTime);
                            weatherText = jsonObj.optString("WeatherText");
                            weatherIcon = jsonObj.optInt("WeatherIcon");
                            // The icon number picks an image under AppConfig.weatherPath: icon 7
                            // gives the path followed by "7.png". A missing WeatherIcon gives 0
                            // and so "0.png".
                            weatherIconUrl = AppConfig.weatherPath + weatherIcon + ".png";

                            // optBoolean gives false when the key is missing, which makes the
                            // five-day stage pick night icons.
                            isDayTime = jsonObj.optBoolean("IsDayTime");

                            JSONObject tempObj = jsonObj.optJSONObject("Temperature");

                            if (tempObj != null && tempObj.length() > 0) {
                                JSONObject metricObj = tempObj.optJSONObject("Metric");
                                if (metricObj != null && metricObj.length() > 0) {
                                    // optString keeps the reply's decimal text, and roundToInt
                                    // turns it into a whole number, so "21.6" becomes "22".
                                    currentTempC = metricObj.optString("Value");
                                    currentTempC = roundToInt(currentTempC);
                                }

                                JSONObject imperialObj = tempObj.optJSONObject("Imperial");
                                if (imperialObj != null && imperialObj.length() > 0) {
                                    currentTempF = imperialObj.optString("Value");
                                    currentTempF = roundToInt(currentTempF);
                                }
                            }

                            JSONObject realTempObj = jsonObj.optJSONObject("RealFeelTemperature");

                            if (realTempObj != null && realTempObj.length() > 0) {
                                JSONObject metricObj = realTempObj.optJSONObject("Metric");
                                if (metricObj != null && metricObj.length() > 0) {
                                    realFeelTempC = metricObj.optString("Value");
                                    realFeelTempC = roundToInt(realFeelTempC);
                                }

                                JSONObject imperialObj = realTempObj.optJSONObject("Imperial");
                                if (imperialObj != null && imperialObj.length() > 0) {
                                    realFeelTempF = imperialObj.optString("Value");
                                    realFeelTempF = roundToInt(realFeelTempF);
                                }
                            }

                            // optInt gives 0 when the humidity is missing.
                            relativeHumidity = jsonObj.optInt("RelativeHumidity");
                            uvIndexText = jsonObj.optString("UVIndexText");

                            JSONObject winObj = jsonObj.optJSONObject("Wind");
                            if (winObj != null && winObj.length() > 0) {
                                JSONObject speedObj = winObj.optJSONObject("Speed");
                                if (speedObj != null && speedObj.length() > 0) {
                                    JSONObject mObj = speedObj.optJSONObject("Metric");
                                    if (mObj != null && mObj.length() > 0) {
                                        // The metric speed is kept unrounded with the unit
                                        // appended, for example "14.8 km/h"; the same is done for
                                        // visibility with "km".
                                        windText = mObj.optString("Value") + " km/h";
                                    }
                                }
                            }

                            JSONObject visObj = jsonObj.optJSONObject("Visibility");
                            if (visObj != null && visObj.length() > 0) {
                                JSONObject mObj = visObj.optJSONObject("Metric");
                                if (mObj != null && mObj.length() > 0) {
                                    visibilityText = mObj.optString("Value") + " km";
                                }
                            }

                            currentMobileLink = jsonObj.optString("MobileLink");
                            // The language parameter is removed before the link is stored, as for
                            // the hourly and daily links.
                            currentMobileLink = stripLangParam(currentMobileLink);
                        }
                    }

                    // Only a coordinate-based run saves the temperature for the device location
                    // and may update a lock-screen fragment.
                    if (useGeoLookup)
                        saveTemperaturePrefs();

                    ++requestStage;

                    String url = "http://api.accuweather.com/forecasts/v1/hourly/12hour/" + locationKey
                            + ".json?apikey=YOUR_ACCUWEATHER_API_KEY&details=true";
                    requestUrl(url);
                } catch (Exception ex) {
                }
            } else if (requestStage == STAGE_FORECAST_12_HOURS) {
                try {
                    // The hourly forecast is a JSON array of hour entries.
                    JSONArray jsonArrObj = new JSONArray(responseBody);

                    if (jsonArrObj != null && jsonArrObj.length() > 0) {

                        // Only the first three hours are kept: index 3 leaves the loop. An element
                        // that is null or empty is skipped without ending the loop.
                        for (int i = 0; i < jsonArrObj.length(); ++i) {
                            JSONObject hourObj = jsonArrObj.optJSONObject(i);

                            if (hourObj != null && hourObj.length() > 0) {

                                if (i == 0) {
                                    // DateTime is cut after the seconds, which is the 'T' plus
                                    // eight characters, and the 'T' becomes a comma to match
                                    // formatTime's input pattern; any offset is dropped. A time
                                    // part of 14:00:00+05:30 becomes 14:00:00 and then "02:00 PM".
                                    // If fewer than eight characters follow the 'T', substring
                                    // throws and this stage's catch ends the chain.
                                    hour1Time = hourObj.optString("DateTime");

                                    if (hour1Time != null && hour1Time.length() > 0 && hour1Time.contains("T")) {
                                        hour1Time = hour1Time.substring(0, hour1Time.indexOf("T") + 9);
                                        hour1Time = hour1Time.replace("T", ",");

                                        hour1Time = formatTime(hour1Time);
                                    }

                                    hour1Icon = hourObj.optInt("WeatherIcon");
                                    hour1IconUrl = AppConfig.weatherPath + hour1Icon + ".png";

                                    hour1IconPhrase = hourObj.optString("IconPhrase");

                                    JSONObject tempObj = hourObj.optJSONObject("Temperature");
                                    if (tempObj != null && tempObj.length() > 0) {

                                        try {
                                            // A missing or non-numeric Value makes parseFloat
                                            // throw before hour1TempC is assigned, so hour1TempF
                                            // keeps the raw text and hour1TempC keeps its previous
                                            // value.
                                            hour1TempF = tempObj.optString("Value");
                                            // Celsius is computed from the Fahrenheit value, with
                                            // a dot as the decimal sign so that roundToInt parses
                                            // it. For example, 50.5°F gives 10.28, which rounds to 10.
                                            hour1TempC = String.format(Locale.US, "%.2f", Float.valueOf((Float.parseFloat(hour1TempF) - 32) * 5f / 9));

                                            hour1TempF = roundToInt(hour1TempF);
                                            hour1TempC = roundToInt(hour1TempC);
                                        } catch (Exception ex) {

                                        }
                                    }

                                    // The hour's link is stored without its language parameter.
                                    hour1Link = hourObj.optString("MobileLink");
                                    hour1Link = stripLangParam(hour1Link);
                                } else if (i == 1) {
                                    // Same handling as the first hour, into the hour2 fields.
                                    hour2Time = hourObj.optString("DateTime");

                                    if (hour2Time != null && hour2Time.length() > 0 && hour2Time.contains("T")) {
                                        hour2Time = hour2Time.substring(0, hour2Time.indexOf("T") + 9);
                                        hour2Time = hour2Time.replace("T", ",");

                                        hour2Time = formatTime(hour2Time);
                                    }

                                    hour2Icon = hourObj.optInt("WeatherIcon");
                                    hour2IconUrl = AppConfig.weatherPath + hour2Icon + ".png";
                                    hour2IconPhrase = hourObj.optString("IconPhrase");

                                    JSONObject tempObj = hourObj.optJSONObject("Temperature");
                                    if (tempObj != null && tempObj.length() > 0) {
                                        try {
                                            hour2TempF = tempObj.optString("Value");
                                            hour2TempC = String.format(Locale.US, "%.2f", Float.valueOf((Float.parseFloat(hour2TempF) - 32) * 5f / 9));

                                            hour2TempF = roundToInt(hour2TempF);
                                            hour2TempC = roundToInt(hour2TempC);
                                        } catch (Exception ex) {

                                        }
                                    }

                                    hour2Link = hourObj.optString("MobileLink");
                                    hour2Link = stripLangParam(hour2Link);
                                } else if (i == 2) {
                                    // Same handling again, into the hour3 fields.
                                    hour3Time = hourObj.optString("DateTime");

                                    if (hour3Time != null && hour3Time.length() > 0 && hour3Time.contains("T")) {
                                        hour3Time = hour3Time.substring(0, hour3Time.indexOf("T") + 9);
                                        hour3Time = hour3Time.replace("T", ",");

                                        hour3Time = formatTime(hour3Time);
                                    }

                                    hour3Icon = hourObj.optInt("WeatherIcon");
                                    hour3IconUrl = AppConfig.weatherPath + hour3Icon + ".png";
                                    hour3IconPhrase = hourObj.optString("IconPhrase");

                                    JSONObject tempObj = hourObj.optJSONObject("Temperature");
                                    if (tempObj != null && tempObj.length() > 0) {
                                        try {
                                            hour3TempF = tempObj.optString("Value");
                                            hour3TempC = String.format(Locale.US, "%.2f", Float.valueOf((Float.parseFloat(hour3TempF) - 32) * 5f / 9));

                                            hour3TempF = roundToInt(hour3TempF);
                                            hour3TempC = roundToInt(hour3TempC);
                                        } catch (Exception ex) {

                                        }
                                    }

                                    hour3Link = hourObj.optString("MobileLink");
                                    hour3Link = stripLangParam(hour3Link);
                                } else {
                                    // Reached for the fourth entry onward, since only three hours
                                    // are shown.
                                    break;
                                }
                            }
                        }
                    }

                    // Raised before sending so the next reply is parsed as the five-day forecast.
                    ++requestStage;

                    String url = "http://api.accuweather.com/forecasts/v1/daily/5day/" + locationKey
                            + ".json?apikey=YOUR_ACCUWEATHER_API_KEY&details=true";
                    requestUrl(url);
                } catch (Exception ex) {
                }
            } else if (requestStage == STAGE_FORECAST_5_DAYS) {
                // A parse failure only cuts the forecast short; the alerts are still requested.
                try {
                    // Unlike the other forecast replies, the five-day reply is a JSON object that
                    // wraps a headline and the DailyForecasts array.
                    JSONObject jsonObj = new JSONObject(responseBody);

                    if (jsonObj != null && jsonObj.length() > 0) {
                        JSONObject headlineObj = jsonObj.optJSONObject("Headline");
                        if (headlineObj != null && headlineObj.length() > 0) {
                            headline = headlineObj.optString("Text");
                        }

                        // Entry 0 is today and fills the day1 temperatures and the sun times;
                        // entries 1 to 3 fill day2 to day4 with temperatures, dates, icons and
                        // links. Any later entry passes through every branch without being used.
                        JSONArray dailyForecastArr = jsonObj.optJSONArray("DailyForecasts");
                        if (dailyForecastArr != null && dailyForecastArr.length() > 0) {
                            for (int loop = 0; loop < dailyForecastArr.length(); ++loop) {
                                JSONObject dailyForecastObj = dailyForecastArr.optJSONObject(loop);

                                if (dailyForecastObj != null && dailyForecastObj.length() > 0) {

                                    if (loop == 0) {
                                        JSONObject tempObj = dailyForecastObj.optJSONObject("Temperature");
                                        if (tempObj != null && tempObj.length() > 0) {

                                            JSONObject minObj = tempObj.optJSONObject("Minimum");
                                            if (minObj != null && minObj.length() > 0) {
                                                // Same conversion and fallback as the hourly values:
                                                // if Value is missing or not a number, the
                                                // Fahrenheit field keeps the raw text and the
                                                // Celsius field its old value.
                                                try {
                                                    day1MinTempF = minObj.optString("Value");
                                                    // Converted as the hourly values. For example, a
                                                    // 68°F minimum gives 20.00, stored as "20".
                                                    day1MinTempC = String.format(Locale.US, "%.2f", ((Float.parseFloat(day1MinTempF) - 32) * 5f / 9));

                                                    day1MinTempF = roundToInt(day1MinTempF);
                                                    day1MinTempC = roundToInt(day1MinTempC);
                                                } catch (Exception ex) {
                                                }
                                            }

                                            // The maximum is handled like the minimum, into the
                                            // max fields.
                                            JSONObject maxObj = tempObj.optJSONObject("Maximum");
                                            if (maxObj != null && maxObj.length() > 0) {
                                                try {
                                                    day1MaxTempF = maxObj.optString("Value");
                                                    day1MaxTempC = String.format(Locale.US, "%.2f", ((Float.parseFloat(day1MaxTempF) - 32) * 5f / 9));

                                                    day1MaxTempF = roundToInt(day1MaxTempF);
                                                    day1MaxTempC = roundToInt(day1MaxTempC);
                                                } catch (Exception ex) {

                                                }
                                            }
                                        }
                                    } else if (loop == 1) {
                                        // Second entry, into the day2 minimum and maximum fields.
                                        JSONObject tempObj = dailyForecastObj.optJSONObject("Temperature");
                                        if (tempObj != null && tempObj.length() > 0) {
                                            JSONObject minObj = tempObj.optJSONObject("Minimum");
                                            if (minObj != null && minObj.length() > 0) {
                                                try {
                                                    day2MinTempF = minObj.optString("Value");
                                                    day2MinTempC = String.format(Locale.US, "%.2f", ((Float.parseFloat(day2MinTempF) - 32) * 5f / 9));

                                                    day2MinTempF = roundToInt(day2MinTempF);
                                                    day2MinTempC = roundToInt(day2MinTempC);
                                                } catch (Exception ex) {
                                                }
                                            }

                                            JSONObject maxObj = tempObj.optJSONObject("Maximum");
                                            if (maxObj != null && maxObj.length() > 0) {
                                                try {
                                                    day2MaxTempF = maxObj.optString("Value");
                                                    day2MaxTempC = String.format(Locale.US, "%.2f", ((Float.parseFloat(day2MaxTempF) - 32) * 5f / 9));

                                                    day2MaxTempF = roundToInt(day2MaxTempF);
                                                    day2MaxTempC = roundToInt(day2MaxTempC);
                                                } catch (Exception ex) {

                                                }
                                            }
                                        }
                                    } else if (loop == 2) {
                                        // Third entry, into the day3 fields.
                                        JSONObject tempObj = dailyForecastObj.optJSONObject("Temperature");
                                        if (tempObj != null && tempObj.length() > 0) {
                                            JSONObject minObj = tempObj.optJSONObject("Minimum");
                                            if (minObj != null && minObj.length() > 0) {
                                                try {
                                                    day3MinTempF = minObj.optString("Value");
                                                    day3MinTempC = String.format(Locale.US, "%.2f", ((Float.parseFloat(day3MinTempF) - 32) * 5f / 9));

                                                    day3MinTempF = roundToInt(day3MinTempF);
                                                    day3MinTempC = roundToInt(day3MinTempC);
                                                } catch (Exception ex) {
                                                }
                                            }

                                            JSONObject maxObj = tempObj.optJSONObject("Maximum");
                                            if (maxObj != null && maxObj.length() > 0) {
                                                try {
                                                    day3MaxTempF = maxObj.optString("Value");
                                                    day3MaxTempC = String.format(Locale.US, "%.2f", ((Float.parseFloat(day3MaxTempF) - 32) * 5f / 9));

                                                    day3MaxTempF = roundToInt(day3MaxTempF);
                                                    day3MaxTempC = roundToInt(day3MaxTempC);
                                                } catch (Exception ex) {

                                                }
                                            }
                                        }
                                    } else if (loop == 3) {
                                        // Fourth entry, into the day4 fields.
                                        JSONObject tempObj = dailyForecastObj.optJSONObject("Temperature");
                                        if (tempObj != null && tempObj.length() > 0) {
                                            JSONObject minObj = tempObj.optJSONObject("Minimum");
                                            if (minObj != null && minObj.length() > 0) {
                                                try {
                                                    day4MinTempF = minObj.optString("Value");
                                                    day4MinTempC = String.format(Locale.US, "%.2f", ((Float.parseFloat(day4MinTempF) - 32) * 5f / 9));

                                                    day4MinTempF = roundToInt(day4MinTempF);
                                                    day4MinTempC = roundToInt(day4MinTempC);
                                                } catch (Exception ex) {
                                                }
                                            }

                                            JSONObject maxObj = tempObj.optJSONObject("Maximum");
                                            if (maxObj != null && maxObj.length() > 0) {
                                                try {
                                                    day4MaxTempF = maxObj.optString("Value");
                                                    day4MaxTempC = String.format(Locale.US, "%.2f", ((Float.parseFloat(day4MaxTempF) - 32) * 5f / 9));

                                                    day4MaxTempF = roundToInt(day4MaxTempF);
                                                    day4MaxTempC = roundToInt(day4MaxTempC);
                                                } catch (Exception ex) {

                                                }
                                            }
                                        }
                                    }

                                    // Sunrise and sunset are read only from today's entry and
                                    // shown as times of day, for example "06:12 AM".
                                    if (loop == 0) {
                                        JSONObject sunObj = dailyForecastObj.optJSONObject("Sun");

                                        if (sunObj != null && sunObj.length() > 0) {
                                            // Cut after the seconds and given a comma in place of
                                            // the 'T', as for the hourly times.
                                            sunRise = sunObj.optString("Rise");

                                            if (sunRise != null && sunRise.length() > 0 && sunRise.contains("T")) {
                                                sunRise = sunRise.substring(0, sunRise.indexOf("T") + 9);
                                                sunRise = sunRise.replace("T", ",");

                                                sunRise = formatTime(sunRise);
                                            }

                                            sunSet = sunObj.optString("Set");

                                            if (sunSet != null && sunSet.length() > 0 && sunSet.contains("T")) {
                                                sunSet = sunSet.substring(0, sunSet.indexOf("T") + 9);
                                                sunSet = sunSet.replace("T", ",");

                                                sunSet = formatTime(sunSet);
                                            }
                                        }
                                    }

                                    if (loop == 1) {
                                        // The date is cut and joined like the hourly times, then
                                        // shown through formatDayDate as a short weekday name, a
                                        // two-digit day and a short month name in the default
                                        // locale.
                                        day2Date = dailyForecastObj.optString("Date");

                                        if (day2Date != null && day2Date.length() > 0 && day2Date.contains("T")) {
                                            day2Date = day2Date.substring(0, day2Date.indexOf("T") + 9);
                                            day2Date = day2Date.replace("T", ",");

                                            day2Date = formatDayDate(day2Date);
                                        }

                                        // The current isDayTime picks the Day or Night part of
                                        // every later day, so a fetch made at night shows the
                                        // coming days with their night icons and phrases.
                                        if (isDayTime) {
                                            JSONObject dayObj = dailyForecastObj.optJSONObject("Day");
                                            if (dayObj != null && dayObj.length() > 0) {
                                                day2Icon = dayObj.optInt("Icon");
                                                day2IconUrl = AppConfig.weatherPath + day2Icon + ".png";
                                                day2IconPhrase = dayObj.optString("IconPhrase");
                                            }
                                        } else {
                                            JSONObject nigtObj = dailyForecastObj.optJSONObject("Night");
                                            if (nigtObj != null && nigtObj.length() > 0) {
                                                day2Icon = nigtObj.optInt("Icon");
                                                day2IconUrl = AppConfig.weatherPath + day2Icon + ".png";
                                                day2IconPhrase = nigtObj.optString("IconPhrase");
                                            }
                                        }

                                        // The day's link is stored without its language parameter.
                                        day2Link = dailyForecastObj.optString("MobileLink");
                                        day2Link = stripLangParam(day2Link);
                                    } else if (loop == 2) {
                                        // Same date, icon and link handling for the third entry.
                                        day3Date = dailyForecastObj.optString("Date");

                                        if (day3Date != null && day3Date.length() > 0 && day3Date.contains("T")) {
                                            day3Date = day3Date.substring(0, day3Date.indexOf("T") + 9);
                                            day3Date = day3Date.replace("T", ",");

                                            day3Date = formatDayDate(day3Date);
                                        }

                                        if (isDayTime) {
                                            JSONObject dayObj = dailyForecastObj.optJSONObject("Day");
                                            if (dayObj != null && dayObj.length() > 0) {
                                                day3Icon = dayObj.optInt("Icon");
                                                day3IconUrl = AppConfig.weatherPath + day3Icon + ".png";
                                                day3IconPhrase = dayObj.optString("IconPhrase");
                                            }
                                        } else {
                                            JSONObject nigtObj = dailyForecastObj.optJSONObject("Night");
                                            if (nigtObj != null && nigtObj.length() > 0) {
                                                day3Icon = nigtObj.optInt("Icon");
                                                day3IconUrl = AppConfig.weatherPath + day3Icon + ".png";
                                                day3IconPhrase = nigtObj.optString("IconPhrase");
                                            }
                                        }

                                        day3Link = dailyForecastObj.optString("MobileLink");
                                        day3Link = stripLangParam(day3Link);
                                    } else if (loop == 3) {
                                        // Same handling for the fourth entry.
                                        day4Date = dailyForecastObj.optString("Date");

                                        if (day4Date != null && day4Date.length() > 0 && day4Date.contains("T")) {
                                            day4Date = day4Date.substring(0, day4Date.indexOf("T") + 9);
                                            day4Date = day4Date.replace("T", ",");

                                            day4Date = formatDayDate(day4Date);
                                        }

                                        if (isDayTime) {
                                            JSONObject dayObj = dailyForecastObj.optJSONObject("Day");
                                            if (dayObj != null && dayObj.length() > 0) {
                                                day4Icon = dayObj.optInt("Icon");
                                                day4IconUrl = AppConfig.weatherPath + day4Icon + ".png";
                                                day4IconPhrase = dayObj.optString("IconPhrase");
                                            }
                                        } else {
                                            JSONObject nigtObj = dailyForecastObj.optJSONObject("Night");
                                            if (nigtObj != null && nigtObj.length() > 0) {
                                                day4Icon = nigtObj.optInt("Icon");
                                                day4IconUrl = AppConfig.weatherPath + day4Icon + ".png";
                                                day4IconPhrase = nigtObj.optString("IconPhrase");
                                            }
                                        }

                                        day4Link = dailyForecastObj.optString("MobileLink");
                                        day4Link = stripLangParam(day4Link);
                                    }

                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                }

                ++requestStage;

                // locationKey here is the key resolved by the geo stage, like in every URL after
                // the first.
                String url = "http://api.accuweather.com/alerts/v1/" + locationKey
                        + ".json?apikey=YOUR_ACCUWEATHER_API_KEY&details=true";
                requestUrl(url);
            } else if (requestStage == STAGE_ALERTS) {
                // A body of five characters or fewer, such as the empty array "[]", is taken as no
                // alerts and not parsed; the alert fields then stay null from the previous reset
                // and are saved that way.
                if (responseBody != null && responseBody.length() > 5) {
                    try {
                        JSONArray jsonArrObj = new JSONArray(responseBody);

                        if (jsonArrObj != null && jsonArrObj.length() > 0) {
                            // Only the first alert is read, even when several are returned.
                            JSONObject alertObj = jsonArrObj.optJSONObject(0);

                            if (alertObj != null && alertObj.length() > 0) {
                                JSONObject descObj = alertObj.optJSONObject("Description");
                                if (descObj != null && descObj.length() > 0) {
                                    localizedDescription = descObj.optString("Localized");
                                    englishDescription = descObj.optString("English");
                                }

                                alertSource = alertObj.optString("Source");

                                // Unlike the other links, the alert link keeps any language
                                // parameter.
                                alertLink = alertObj.optString("MobileLink");

                                JSONArray alertArr = alertObj.optJSONArray("Area");
                                if (alertArr != null && alertArr.length() > 0) {
                                    // Only the first area of that alert supplies its name, times
                                    // and texts.
                                    JSONObject areaObj = alertArr.optJSONObject(0);
                                    if (areaObj != null && areaObj.length() > 0) {
                                        alertArea = areaObj.optString("Name");

                                        alertStartTime = areaObj.optString("StartTime");
                                        alertEndTime = areaObj.optString("EndTime");

                                        // Alert times are cut and joined like the others, then
                                        // shown through formatDateTime with the day, the full
                                        // month name and a 12-hour time, so a time part of
                                        // 18:00:00 ends in "06:00 PM".
                                        if (alertStartTime != null && alertStartTime.length() > 0 && alertStartTime.contains("T")) {
                                            alertStartTime = alertStartTime.substring(0, alertStartTime.indexOf("T") + 9);
                                            alertStartTime = alertStartTime.replace("T", ",");

                                            alertStartTime = formatDateTime(alertStartTime);
                                        }

                                        if (alertEndTime != null && alertEndTime.length() > 0 && alertEndTime.contains("T")) {
                                            alertEndTime = alertEndTime.substring(0, alertEndTime.indexOf("T") + 9);
                                            alertEndTime = alertEndTime.replace("T", ",");

                                            alertEndTime = formatDateTime(alertEndTime);
                                        }

                                        alertText = areaObj.optString("Text");
                                        alertSummary = areaObj.optString("Summary");
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {

                    }
                }

                // Moves past STAGE_ALERTS so that no branch above matches any later reply.
                ++requestStage;

                try {
                    // A coordinate search stores the resolved key as the current location, both in
                    // prefs and in WeatherFragment's static field, so that loadWeatherRecord with
                    // a key of zero or below finds this row later.
                    if (useGeoLookup) {
                        AnalyticsLogger.getInstance().saveInt("currentLocKey", locationKey);
                        WeatherFragment.currentLocationKey = locationKey;
                    }

                    // Writes every collected value for locationKey in one call. The argument order
                    // must match saveWeatherData's parameter list; most arguments are Strings, so
                    // a swapped pair would still compile and would land in the wrong columns.
                    AppDatabase.getInstance().saveWeatherData(locationKey, localizedName, englishName,
                            adminAreaLocalName, adminAreaEnglishName,
                            countryLocalName, countryEnglishName, weatherText, weatherIcon,
                            weatherIconUrl, currentTempC, currentTempF, realFeelTempC,
                            realFeelTempF, day1MinTempC, day1MinTempF, day1MaxTempC,
                            day1MaxTempF, headline, relativeHumidity, uvIndexText,
                            windText, sunRise, sunSet, visibilityText, currentMobileLink,
                            hour1Time, hour1Icon, hour1IconUrl, hour1IconPhrase, hour1TempC,
                            hour1TempF, hour1Link, hour2Time, hour2Icon, hour2IconUrl,
                            hour2IconPhrase, hour2TempC, hour2TempF, hour2Link,
                            hour3Time, hour3Icon, hour3IconUrl, hour3IconPhrase,
                            hour3TempC, hour3TempF, hour3Link, day2Date, day2MinTempC,
                            day2MinTempF, day2MaxTempC, day2MaxTempF, day2Icon, day2IconUrl,
                            day2IconPhrase, day2Link, day3Date, day3MinTempC, day3MinTempF,
                            day3MaxTempC, day3MaxTempF, day3Icon, day3IconUrl, day3IconPhrase,
                            day3Link, day4Date, day4MinTempC, day4MinTempF, day4MaxTempC,
                            day4MaxTempF, day4Icon, day4IconUrl, day4IconPhrase, day4Link, englishDescription,
                            localizedDescription, alertArea, alertSource, alertStartTime, alertEndTime,
                            alertSummary, alertText, alertLink, timeZoneCode, timeZoneName, observationTime);

                    // The row just saved is read back into lastWeather before updateWeatherViews
                    // runs, so the fragment is refreshed from the database copy. A failure in the
                    // save or the reload skips the refresh.
                    if (attachedFragment instanceof WeatherFragment) {
                        loadWeatherRecord(locationKey);
                        ((WeatherFragment) attachedFragment).updateWeatherViews();
                    }
                } catch (Exception ex) {

                } finally {
                    // Clears every String field whether or not the save succeeded, so the next run
                    // starts from null. Without this, a location with no alerts or no headline
                    // would be saved with the previous location's text. The int fields (icons,
                    // relativeHumidity), locationKey and isDayTime are not cleared.
                    localizedName = null;
                    englishName = null;

                    countryLocalName = null;
                    countryEnglishName = null;

                    adminAreaLocalName = null;
                    adminAreaEnglishName = null;

                    weatherText = null;
                    weatherIconUrl = null;
                    currentTempC = null;
                    currentTempF = null;

                    realFeelTempC = null;
                    realFeelTempF = null;

                    day1MinTempC = null;
                    day1MinTempF = null;
                    day1MaxTempF = null;
                    day1MaxTempC = null;

                    headline = null;

                    uvIndexText = null;
                    windText = null;

                    sunRise = null;
                    sunSet = null;

                    visibilityText = null;
                    currentMobileLink = null;

                    hour1Time = null;
                    hour1IconUrl = null;
                    hour1IconPhrase = null;
                    hour1TempC = null;
                    hour1TempF = null;
                    hour1Link = null;

                    hour2Time = null;
                    hour2IconUrl = null;
                    hour2IconPhrase = null;
                    hour2TempC = null;
                    hour2TempF = null;
                    hour2Link = null;

                    hour3Time = null;
                    hour3IconUrl = null;
                    hour3IconPhrase = null;
                    hour3TempC = null;
                    hour3TempF = null;
                    hour3Link = null;

                    day2Date = null;
                    day2MinTempC = null;
                    day2MinTempF = null;
                    day2MaxTempC = null;
                    day2MaxTempF = null;
                    day2IconUrl = null;
                    day2IconPhrase = null;
                    day2Link = null;

                    day3Date = null;
                    day3MinTempC = null;
                    day3MinTempF = null;
                    day3MaxTempC = null;
                    day3MaxTempF = null;
                    day3IconUrl = null;
                    day3IconPhrase = null;
                    day3Link = null;

                    day4Date = null;
                    day4MinTempC = null;
                    day4MinTempF = null;
                    day4MaxTempC = null;
                    day4MaxTempF = null;
                    day4IconUrl = null;
                    day4IconPhrase = null;
                    day4Link = null;

                    englishDescription = null;
                    localizedDescription = null;

                    alertArea = null;
                    alertSource = null;
                    alertStartTime = null;
                    alertEndTime = null;
                    alertSummary = null;
                    alertText = null;
                    alertLink = null;

                    timeZoneCode = null;
                    timeZoneName = null;
                    observationTime = null;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Keeps the error body as UTF-8 text when the server sent one. It neither raises requestStage
     * nor sends a request, so a failed step ends the chain, and fields filled so far stay set
     * until a later run reaches the alerts stage.
     */
    private void handleError(VolleyError error) {
        if (null == error)
            return;

        try {
            NetworkResponse response = error.networkResponse;

            if (response != null)
                responseBody = new String(response.data, "utf-8");
        } catch (Exception ex) {

        }
    }

    /**
     * Values collected across the stages. Each run overwrites them stage by stage, and the alerts
     * stage clears the String ones after saving.
     */
    private String adminAreaLocalName, adminAreaEnglishName;
    private String countryLocalName, countryEnglishName;
    private String weatherIconUrl;
    private String currentMobileLink;

    /**
     * Record last read from the database by loadWeatherRecord. showWeatherAlert reads it, so it
     * must be loaded first; it keeps its old value when a later load finds no row.
     */
    public static WeatherRecord lastWeather = null;
    private String localizedName;
    private String englishName;
    private String weatherText;
    private int weatherIcon;
    private String timeZoneCode;
    private String timeZoneName;
    /**
     * Holds the raw LocalObservationDateTime until parseObservationTime replaces it with the
     * formatted text.
     */
    private String observationTime;
    private String currentTempC;
    private String currentTempF;
    private String realFeelTempC;
    private String realFeelTempF;

    private String hour1Time;
    private String hour1TempC;
    private String hour1TempF;
    private String hour2Time;
    private String hour2TempC;
    private String hour2TempF;
    private String hour3Time;
    private String hour3TempC;
    private String hour3TempF;

    private String headline;
    private int relativeHumidity;
    private String uvIndexText;
    private String windText;
    private String sunRise;
    private String sunSet;
    private String visibilityText;

    private String day1MinTempC;
    private String day1MinTempF;
    private String day1MaxTempC;
    private String day1MaxTempF;

    private int hour1Icon;
    private int hour2Icon;
    private int hour3Icon;
    private String hour1IconUrl;
    private String hour2IconUrl;
    private String hour3IconUrl;
    private String hour1IconPhrase;
    private String hour2IconPhrase;
    private String hour3IconPhrase;
    private String hour1Link;
    private String hour2Link;
    private String hour3Link;

    private String day2Date, day3Date, day4Date;
    private String day2MinTempC, day3MinTempC, day4MinTempC;
    private String day2MinTempF, day3MinTempF, day4MinTempF;
    private String day2MaxTempC, day3MaxTempC, day4MaxTempC;
    private String day2MaxTempF, day3MaxTempF, day4MaxTempF;
    private int day2Icon, day3Icon, day4Icon;
    private String day2IconUrl, day3IconUrl, day4IconUrl;
    private String day2IconPhrase, day3IconPhrase, day4IconPhrase;
    private String day2Link, day3Link, day4Link;

    private String localizedDescription;
    private String englishDescription;
    private String alertSource;
    private String alertArea;
    private String alertStartTime;
    private String alertEndTime;
    private String alertText;
    private String alertSummary;
    private String alertLink;

    /**
     * Reads the saved row for forLocation into a new WeatherRecord, stores it in lastWeather and
     * returns it. A key of zero or below stands for the current location saved by a coordinate
     * run, with -1 when none was saved, which matches no row.
     */
    public WeatherRecord loadWeatherRecord(int forLocation) {
        Cursor cursor = null;

        try {
            if (forLocation <= 0) {
                forLocation = AnalyticsLogger.getInstance().getInt("currentLocKey", -1);
            }

            SQLiteDatabase db = AppDatabase.getInstance().ensureReadable(null);

            // Returns null while the table does not exist, leaving lastWeather as it was.
            if (!AnalyticsLogger.getInstance().tableExists(db, "weather_data"))
                return null;

            // forLocation is an int, so concatenation puts a plain number into the WHERE clause.
            String sql = "Select * FROM weather_data where location_key = " + forLocation;
            cursor = db.rawQuery(sql, null);

            // If several rows share the key, only the first is read.
            if (cursor != null && cursor.getCount() >= 1) {
                // The new record replaces lastWeather before any column is read, so an exception
                // midway leaves a partly filled record in lastWeather, and that record is
                // returned.
                lastWeather = new WeatherRecord();

                if (cursor.moveToFirst()) {
                    lastWeather.setLocationKey(cursor.getInt(cursor.getColumnIndex("location_key")));
                    lastWeather.setLocationLocalName(cursor.getString(cursor.getColumnIndex("locationlocal_name")));
                    lastWeather.setLocationEngName(cursor.getString(cursor.getColumnIndex("locationeng_name")));

                    lastWeather.setAdminAreaLocalName(cursor.getString(cursor.getColumnIndex("adminarealocal_name")));
                    lastWeather.setAdminAreaEngName(cursor.getString(cursor.getColumnIndex("adminareaeng_name")));

                    lastWeather.setCountryLocalName(cursor.getString(cursor.getColumnIndex("countrylocal_name")));
                    lastWeather.setCountryEngName(cursor.getString(cursor.getColumnIndex("countryeng_name")));
                    lastWeather.setWeatherText(cursor.getString(cursor.getColumnIndex("weather_text")));
                    lastWeather.setIconId(cursor.getInt(cursor.getColumnIndex("icon_id")));
                    lastWeather.setIconPath(cursor.getString(cursor.getColumnIndex("icon_path")));
                    lastWeather.setCurrentTempC(cursor.getString(cursor.getColumnIndex("current_temp_c")));
                    lastWeather.setCurrentTempF(cursor.getString(cursor.getColumnIndex("current_temp_f")));

                    lastWeather.setRealFeelTempC(cursor.getString(cursor.getColumnIndex("realfeel_temp_c")));
                    lastWeather.setRealFeelTempF(cursor.getString(cursor.getColumnIndex("realfeel_temp_f")));

                    // The min and max columns read here hold today's values, which the five-day
                    // stage took from its first entry.
                    lastWeather.setMinTempC(cursor.getString(cursor.getColumnIndex("current_temp_min_c")));
                    lastWeather.setMinTempF(cursor.getString(cursor.getColumnIndex("current_temp_min_f")));
                    lastWeather.setMaxTempC(cursor.getString(cursor.getColumnIndex("current_temp_max_c")));
                    lastWeather.setMaxTempF(cursor.getString(cursor.getColumnIndex("current_temp_max_f")));

                    lastWeather.setWeatherDetails(cursor.getString(cursor.getColumnIndex("weather_details")));
                    lastWeather.setHumidity(cursor.getString(cursor.getColumnIndex("humidity")));
                    lastWeather.setUvIndex(cursor.getString(cursor.getColumnIndex("uv_index")));
                    lastWeather.setWindSpeed(cursor.getString(cursor.getColumnIndex("wind_speed")));
                    lastWeather.setSunRise(cursor.getString(cursor.getColumnIndex("sun_rise")));
                    lastWeather.setSunSet(cursor.getString(cursor.getColumnIndex("sun_set")));
                    lastWeather.setVisibility(cursor.getString(cursor.getColumnIndex("visibility")));
                    lastWeather.setClickUrl(cursor.getString(cursor.getColumnIndex("current_clickurl")));
                    lastWeather.setForecastHour1(cursor.getString(cursor.getColumnIndex("forecast_hour1")));
                    lastWeather.setForecastIcon1(cursor.getInt(cursor.getColumnIndex("forecasticon_hour1")));
                    lastWeather.setForecastIconPath1(cursor.getString(cursor.getColumnIndex("forecasticonpath_hour1")));
                    lastWeather.setForecastCondition1(cursor.getString(cursor.getColumnIndex("forecastcondition_hour1")));
                    lastWeather.setForecastTempC1(cursor.getString(cursor.getColumnIndex("temperatureincelsius_hour1")));
                    lastWeather.setForecastTempF1(cursor.getString(cursor.getColumnIndex("temperatureinfahrenheit_hour1")));
                    lastWeather.setClickUrlHour1(cursor.getString(cursor.getColumnIndex("clickurl_hour1")));

                    lastWeather.setForecastHour2(cursor.getString(cursor.getColumnIndex("forecast_hour2")));
                    lastWeather.setForecastIcon2(cursor.getInt(cursor.getColumnIndex("forecasticon_hour2")));
                    lastWeather.setForecastIconPath2(cursor.getString(cursor.getColumnIndex("forecasticonpath_hour2")));
                    lastWeather.setForecastCondition2(cursor.getString(cursor.getColumnIndex("forecastcondition_hour2")));
                    lastWeather.setForecastTempC2(cursor.getString(cursor.getColumnIndex("temperatureincelsius_hour2")));
                    lastWeather.setForecastTempF2(cursor.getString(cursor.getColumnIndex("temperatureinfahrenheit_hour2")));
                    lastWeather.setClickUrlHour2(cursor.getString(cursor.getColumnIndex("clickurl_hour2")));

                    lastWeather.setForecastHour3(cursor.getString(cursor.getColumnIndex("forecast_hour3")));
                    lastWeather.setForecastIcon3(cursor.getInt(cursor.getColumnIndex("forecasticon_hour3")));
                    lastWeather.setForecastIconPath3(cursor.getString(cursor.getColumnIndex("forecasticonpath_hour3")));
                    lastWeather.setForecastCondition3(cursor.getString(cursor.getColumnIndex("forecastcondition_hour3")));
                    lastWeather.setForecastTempC3(cursor.getString(cursor.getColumnIndex("temperatureincelsius_hour3")));
                    lastWeather.setForecastTempF3(cursor.getString(cursor.getColumnIndex("temperatureinfahrenheit_hour3")));
                    lastWeather.setClickUrlHour3(cursor.getString(cursor.getColumnIndex("clickurl_hour3")));

                    lastWeather.setDate1(cursor.getString(cursor.getColumnIndex("fcast_date1")));
                    lastWeather.setMinTempC1(cursor.getString(cursor.getColumnIndex("fcast_mintemp1_c")));
                    lastWeather.setMinTempF1(cursor.getString(cursor.getColumnIndex("fcast_mintemp1_f")));
                    lastWeather.setMaxTempC1(cursor.getString(cursor.getColumnIndex("fcast_maxtemp1_c")));
                    lastWeather.setMaxTempF1(cursor.getString(cursor.getColumnIndex("fcast_maxtemp1_f")));
                    lastWeather.setIconId1(cursor.getInt(cursor.getColumnIndex("fcast_iconid1")));
                    lastWeather.setIconPath1(cursor.getString(cursor.getColumnIndex("fcast_iconpath1")));
                    lastWeather.setCondition1(cursor.getString(cursor.getColumnIndex("fcast_conditionday1")));
                    lastWeather.setClickUrlDay1(cursor.getString(cursor.getColumnIndex("clickurl_day1")));

                    lastWeather.setDate2(cursor.getString(cursor.getColumnIndex("fcast_date2")));
                    lastWeather.setMinTempC2(cursor.getString(cursor.getColumnIndex("fcast_mintemp2_c")));
                    lastWeather.setMinTempF2(cursor.getString(cursor.getColumnIndex("fcast_mintemp2_f")));
                    lastWeather.setMaxTempC2(cursor.getString(cursor.getColumnIndex("fcast_maxtemp2_c")));
                    lastWeather.setMaxTempF2(cursor.getString(cursor.getColumnIndex("fcast_maxtemp2_f")));
                    lastWeather.setIconId2(cursor.getInt(cursor.getColumnIndex("fcast_iconid2")));
                    lastWeather.setIconPath2(cursor.getString(cursor.getColumnIndex("fcast_iconpath2")));
                    lastWeather.setCondition2(cursor.getString(cursor.getColumnIndex("fcast_conditionday2")));
                    lastWeather.setClickUrlDay2(cursor.getString(cursor.getColumnIndex("clickurl_day2")));

                    lastWeather.setDate3(cursor.getString(cursor.getColumnIndex("fcast_date3")));
                    lastWeather.setMinTempC3(cursor.getString(cursor.getColumnIndex("fcast_mintemp3_c")));
                    lastWeather.setMinTempF3(cursor.getString(cursor.getColumnIndex("fcast_mintemp3_f")));
                    lastWeather.setMaxTempC3(cursor.getString(cursor.getColumnIndex("fcast_maxtemp3_c")));
                    lastWeather.setMaxTempF3(cursor.getString(cursor.getColumnIndex("fcast_maxtemp3_f")));
                    lastWeather.setIconId3(cursor.getInt(cursor.getColumnIndex("fcast_iconid3")));
                    lastWeather.setIconPath3(cursor.getString(cursor.getColumnIndex("fcast_iconpath3")));
                    lastWeather.setCondition3(cursor.getString(cursor.getColumnIndex("fcast_conditionday3")));
                    lastWeather.setClickUrlDay3(cursor.getString(cursor.getColumnIndex("clickurl_day3")));

                    lastWeather.setAlertDesc(cursor.getString(cursor.getColumnIndex("alert_desc")));
                    lastWeather.setAlertArea(cursor.getString(cursor.getColumnIndex("alert_area")));
                    lastWeather.setAlertSource(cursor.getString(cursor.getColumnIndex("alert_source")));
                    lastWeather.setAlertStart(cursor.getString(cursor.getColumnIndex("alert_start")));
                    lastWeather.setAlertEnd(cursor.getString(cursor.getColumnIndex("alert_end")));
                    lastWeather.setAlertSummary(cursor.getString(cursor.getColumnIndex("alert_summery")));
                    lastWeather.setAlertText(cursor.getString(cursor.getColumnIndex("alert_text")));
                    lastWeather.setAlertClickUrl(cursor.getString(cursor.getColumnIndex("alert_clickurl")));
                    lastWeather.setTimeZoneCode(cursor.getString(cursor.getColumnIndex("timezone_code")));
                    lastWeather.setGmtOffset(cursor.getString(cursor.getColumnIndex("gmt_offset")));
                    lastWeather.setLastUpdatedTime(cursor.getString(cursor.getColumnIndex("lastupdatedtime")));
                    lastWeather.setFetchResponseAt(cursor.getString(cursor.getColumnIndex("fetchresponseat")));
                }

                // Returned from inside the try; the finally block still closes the cursor.
                return lastWeather;
            }

            // No matching row: null is returned, while lastWeather keeps the earlier record.
            return null;
        } catch (Exception ex) {

        } finally {
            // Runs on every path, including the early returns, so the cursor is always closed once
            // opened.
            if (cursor != null)
                cursor.close();
        }

        // On failure the previously loaded record is returned.
        return lastWeather;
    }

    /**
     * Saves the current temperatures and place name for the device location with a session end
     * time one hour ahead, then asks an attached LockScreenRefresher to redraw. Called only by
     * coordinate-based runs during the current-conditions stage, so the five-day and alert values
     * are not yet set.
     */
    private void saveTemperaturePrefs() {
        try {
            // Uses the default locale: the month is written out in full and the hour is on a
            // 12-hour clock with an AM/PM marker.
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MMMM/yyyy, hh:mm:ss a");

            Calendar cal = Calendar.getInstance();
            // Calendar.HOUR adds one hour and rolls over the day when needed, so 11:30 PM gives
            // 12:30 AM of the next day.
            cal.add(Calendar.HOUR, 1);

            String sessEndDateTime = formatter.format(cal.getTime());
            AnalyticsLogger.getInstance().saveString("sessionendtime", sessEndDateTime);

            // The degree-Fahrenheit and degree-Celsius signs are appended to the rounded values,
            // so "22" is stored as "22℃" under temp_c.
            AnalyticsLogger.getInstance().saveString("temp_f", currentTempF + "\u2109");
            AnalyticsLogger.getInstance().saveString("temp_c", currentTempC + "\u2103");
            AnalyticsLogger.getInstance().saveString("temp_locale", localizedName);

            // Only a fragment that implements LockScreenRefresher is told to update its
            // temperature.
            if (attachedFragment instanceof LockScreenRefresher) {
                ((LockScreenRefresher) attachedFragment).updateTemperature();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Turns "yyyy-MM-dd,HH:mm:ss" text into a 12-hour time such as "02:00 PM", with the AM/PM
     * marker in the default locale. Text that does not parse is returned as given, still with its
     * comma.
     */
    @SuppressLint("SimpleDateFormat")
    private String formatTime(String inputTime) {
        try {
            SimpleDateFormat inputFormatter = new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss");
            SimpleDateFormat outFormatter = new SimpleDateFormat("hh:mm a");
            java.util.Date eventDate = inputFormatter.parse(inputTime);

            return outFormatter.format(eventDate);
        } catch (Exception ex) {

        }

        return inputTime;
    }

    @SuppressLint("SimpleDateFormat")
    private String formatDayDate(String inputDate) {
        try {
            SimpleDateFormat inputFormatter = new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss");
            SimpleDateFormat outFormatter = new SimpleDateFormat("EEE, dd-MMM");
            java.util.Date eventDate = inputFormatter.parse(inputDate);

            return outFormatter.format(eventDate);
        } catch (Exception ex) {

        }

        return inputDate;
    }

    @SuppressLint("SimpleDateFormat")
    private String formatDateTime(String inputTime) {
        try {
            SimpleDateFormat inputFormatter = new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss");
            SimpleDateFormat outFormatter = new SimpleDateFormat("dd/MMMM, hh:mm a");
            java.util.Date eventDate = inputFormatter.parse(inputTime);

            return outFormatter.format(eventDate);
        } catch (Exception ex) {

        }

        return inputTime;
    }

    /**
     * Lists one City per saved row, in the order the query returns them. It returns null, not an
     * empty list, when the table is missing or holds no rows.
     */
    public ArrayList<City> getSavedLocations() {
        Cursor cursor = null;
        ArrayList<City> savedLocationArray = new ArrayList<City>();

        try {
            SQLiteDatabase db = AppDatabase.getInstance().ensureReadable(null);

            if (!AnalyticsLogger.getInstance().tableExists(db, "weather_data"))
                return null;

            String sql = "Select * FROM weather_data";
            cursor = db.rawQuery(sql, null);

            if (cursor != null && cursor.getCount() >= 1) {
                // Starting from before the first row, moveToNext visits every row in turn.
                while (cursor.moveToNext()) {
                    String locName = cursor.getString(cursor.getColumnIndex("locationlocal_name"));
                    int locKey = cursor.getInt(cursor.getColumnIndex("location_key"));

                    // A local name that is null or shorter than two characters is replaced by the
                    // English one; admin area and country follow the same rule below.
                    if (null == locName || (locName != null && locName.length() < 2)) {
                        locName = cursor.getString(cursor.getColumnIndex("locationeng_name"));
                    }

                    String adminArea = cursor.getString(cursor.getColumnIndex("adminarealocal_name"));
                    if (null == adminArea || (adminArea != null && adminArea.length() < 2))
                        adminArea = cursor.getString(cursor.getColumnIndex("adminareaeng_name"));

                    String countryName = cursor.getString(cursor.getColumnIndex("countrylocal_name"));
                    if (null == countryName || (countryName != null && countryName.length() < 2))
                        countryName = cursor.getString(cursor.getColumnIndex("countryeng_name"));

                    // The third argument joins admin area and country as "Area, Country"; the last
                    // one is the stored fetchresponseat text.
                    City forLoc = new City(locKey, locName, adminArea + ", " + countryName, cursor.getString(cursor.getColumnIndex("fetchresponseat")));
                    savedLocationArray.add(forLoc);
                }
            } else {
                return null;
            }
        } catch (Exception ex) {
            // Whatever was read before the failure is still returned.
        } finally {
            // Runs on every path, including the early null returns, so the cursor is always closed
            // once opened.
            if (cursor != null)
                cursor.close();
        }

        return savedLocationArray;
    }

    /**
     * Removes every saved row for locKey. It returns true whenever a writable database was
     * obtained, even if no row had that key, and false when the database is null or an exception
     * occurs.
     */
    public boolean deleteLocation(int locKey) {
        try {
            SQLiteDatabase db = AppDatabase.getInstance().ensureWritable(null);

            if (db != null) {
                // locKey is an int, so concatenation puts a plain number into the WHERE clause.
                db.delete("weather_data", "location_key = " + locKey, null);
                return true;
            }
        } catch (Exception ex) {

        }

        return false;
    }

    /**
     * Rounds decimal text to a whole number with Math.round on a float, which rounds halves
     * upward: "21.5" gives "22" and "-3.5" gives "-3". Text that does not parse, such as "" from a
     * missing value, comes back unchanged, and null comes back as null.
     */
    public String roundToInt(String toInt) {
        try {
            return "" + Math.round(Float.valueOf(Float.parseFloat(toInt)));
        } catch (Exception ex) {

        }

        return toInt;
    }

    /**
     * Cuts a link at the first "&lang=", or when there is none at the first "?lang=", dropping
     * that parameter and everything after it: a query "?a=1&lang=en&b=2" ends at "?a=1". null and
     * strings of four characters or fewer come back unchanged.
     */
    private String stripLangParam(String dataUrl) {
        try {
            if (dataUrl != null && dataUrl.length() > 4) {
                if (dataUrl.contains(langAmpParam)) {
                    dataUrl = dataUrl.substring(0, dataUrl.indexOf(langAmpParam));
                } else if (dataUrl.contains(langQuestionParam)) {
                    dataUrl = dataUrl.substring(0, dataUrl.indexOf(langQuestionParam));
                }
            }
        } catch (Exception ex) {

        }

        return dataUrl;
    }

    /**
     * Rewrites observationTime as "dd/MMMM/yyyy, hh:mm:ss a" in the default locale, and when the
     * time zone name from the geo stage is missing or shorter than four characters, builds one
     * from the offset in the same text.
     */
    private void parseObservationTime(String obsTime) {
        // null, very short or 'T'-less input returns at once, and observationTime keeps the raw
        // reply text set by the caller.
        if (obsTime == null || obsTime != null && obsTime.length() < 2 || obsTime != null && !obsTime.contains("T"))
            return;

        try {
            SimpleDateFormat inputFormatter = new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss");
            SimpleDateFormat outFormatter = new SimpleDateFormat("dd/MMMM/yyyy, hh:mm:ss a");

            // Cut after the seconds and joined with a comma, the same form the other format
            // helpers expect.
            observationTime = obsTime.substring(0, obsTime.indexOf("T") + 9).replace("T", ",");

            // Fall back to the UTC offset that follows the seconds in the observation time.
            if (null == timeZoneName || timeZoneName != null && timeZoneName.length() < 4) {
                // A remainder of "+05:30" gives "GMT+05:30", and with no offset the name is just
                // "GMT". This runs before the parse, so the name is kept even when parsing fails.
                String timeZoneOffset = obsTime.substring(obsTime.indexOf("T") + 9, obsTime.length());
                timeZoneName = "GMT" + timeZoneOffset;
            }

            // If parsing fails, observationTime stays in its comma-joined form.
            java.util.Date eventDate = inputFormatter.parse(observationTime);
            observationTime = outFormatter.format(eventDate);
        } catch (Exception ex) {
        }
    }

    /**
     * Shows the alert held in lastWeather in a dialog on the given activity. lastWeather must be
     * loaded first; when it is null the first getter throws, the outer catch swallows it and no
     * dialog appears.
     */
    public void showWeatherAlert(LockScreenActivity appContext) {
        try {
            LayoutInflater layoutInflater = (LayoutInflater) appContext.getSystemService(appContext.LAYOUT_INFLATER_SERVICE);
            // The same inflater service supplies the body here and the custom title below.
            View popupView = layoutInflater.inflate(R.layout.weather_alert, null);

            LayoutInflater l1 = (LayoutInflater) appContext.getSystemService(appContext.LAYOUT_INFLATER_SERVICE);
            View titleView = l1.inflate(R.layout.alertdialog_customtitle, null);

            if (null != popupView) {
                TextView alertDesc = (TextView) popupView.findViewById(R.id.alertDesc);
                TextView alertText = (TextView) popupView.findViewById(R.id.alertFullText);
                TextView alertStartTime = (TextView) popupView.findViewById(R.id.alertStartTime);
                TextView alertEndTime = (TextView) popupView.findViewById(R.id.alertEndTime);

                // Bold font for the description, regular for the text and the two times.
                AnalyticsLogger.getInstance().applyRobotoBoldFont(alertDesc);
                AnalyticsLogger.getInstance().applyRobotoFont(alertText);
                AnalyticsLogger.getInstance().applyRobotoFont(alertStartTime);
                AnalyticsLogger.getInstance().applyRobotoFont(alertEndTime);

                String alrtDesc = WeatherManager.lastWeather.getAlertDesc();
                String alrtText = WeatherManager.lastWeather.getAlertText();

                // Full text that is null or shorter than five characters falls back to the alert
                // summary.
                if (null == alrtText || alrtText != null && alrtText.length() < 5) {
                    alrtText = WeatherManager.lastWeather.getAlertSummary();
                }

                String alrtStartTime = WeatherManager.lastWeather.getAlertStart();
                String alrtEndTime = WeatherManager.lastWeather.getAlertEnd();

                // Each of the four views is hidden rather than shown empty when its value is
                // missing.
                if (alrtDesc != null && alrtDesc.length() > 0) {
                    alertDesc.setText(alrtDesc);
                    alertDesc.setVisibility(View.VISIBLE);
                } else {
                    alertDesc.setVisibility(View.GONE);
                }

                if (alrtText != null && alrtText.length() > 0) {
                    alertText.setText(alrtText);
                    alertText.setVisibility(View.VISIBLE);
                } else {
                    alertText.setVisibility(View.GONE);
                }

                // Only the two time lines carry the stored time zone name, read from lastWeather
                // again for each.
                if (alrtStartTime != null && alrtStartTime.length() > 0) {
                    // The time zone name is shown in parentheses after both the start and the end
                    // time.
                    alertStartTime.setText("Start at " + alrtStartTime + " (" + WeatherManager.lastWeather.getTimeZoneName() + ")");
                    alertStartTime.setVisibility(View.VISIBLE);
                } else {
                    alertStartTime.setVisibility(View.GONE);
                }

                if (alrtEndTime != null && alrtEndTime.length() > 0) {
                    alertEndTime.setText("End at " + alrtEndTime + " (" + WeatherManager.lastWeather.getTimeZoneName() + ")");
                    alertEndTime.setVisibility(View.VISIBLE);
                } else {
                    alertEndTime.setVisibility(View.GONE);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(appContext, R.style.AppCompatAlertDialogStyle_Weather);

                // The null listener leaves closing the dialog to the click listener set in onShow.
                builder.setPositiveButton(AppConfig.appContext.getString(R.string.btn_ok), null);

                builder.setView(popupView);
                builder.setCustomTitle(titleView);
                // Cancelable, so the dialog can also be closed without pressing the button.
                builder.setCancelable(true);

                final AlertDialog dialog = builder.create();

                // Button styling waits for onShow because AlertDialog creates its buttons only
                // when the dialog is built; getButton before then returns null.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

                        AnalyticsLogger.getInstance().applyRobotoBoldFont(b);

                        // The orange color and 18sp size are applied to the positive button only.
                        b.setTextColor(AppConfig.appContext.getResources().getColor(R.color.color_orange));
                        b.setTextSize(18);

                        // This listener replaces the button's own click handling, so it has to
                        // dismiss the dialog itself.
                        b.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                try {
                                    // The isShowing check avoids dismissing a dialog that is
                                    // already closed.
                                    if (dialog != null && dialog.isShowing())
                                        dialog.dismiss();
                                } catch (Exception ex) {

                                }

                            }
                        });
                    }
                });

                // Shown only when popupView inflated; otherwise the method ends without a dialog.
                dialog.show();
            }
        } catch (Exception ex) {

        }

    }
}
