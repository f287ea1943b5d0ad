/*
 * Supplies city suggestions for an autocomplete field from a web lookup. For each typed
 * constraint, the Filter's performFiltering runs a CityLookupTask and blocks until it returns. The
 * task sends an HTTP GET with the encoded term and turns the JSON array reply into City objects.
 * publishResults then replaces the results list on the UI thread and notifies observers, and
 * getView reads that list to fill each row's name and country. results is the only state shared
 * between these steps.
 */
package app.seltera.weather;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import app.seltera.com.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CityAutoCompleteAdapter extends ArrayAdapter implements Filterable {
    /**
     * Can become null: a lookup that returns null leaves FilterResults.values unset, and
     * publishResults copies that null here, so every reader checks for it.
     */
    private ArrayList<City> results;
    private Context context;

    public CityAutoCompleteAdapter(Context context, int resource) {
        super(context, resource);
        this.context = context;
        results = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return results == null ? 0 : results.size();
    }

    @Override
    public Object getItem(int position) {
        return getCityAt(position);
    }

    public City getCityAt(int index) {
        // index must be within the list, because get throws otherwise.
        return results == null ? null : results.get(index);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();

                if (constraint != null) {
                    // Starts as the current list, so if execute or get throws, the previous
                    // suggestions are published again.
                    ArrayList<City> found = results;

                    try {
                        String searchTerm = constraint.toString();
                        CityLookupTask task = new CityLookupTask();
                        // get blocks this filtering thread until doInBackground returns; the
                        // search term travels as the task's whole varargs array.
                        found = (ArrayList) task.execute(new String[]{searchTerm}).get();
                    }
                    catch (Exception ex) {

                    }

                    // Assign the data to the FilterResults
                    if (found != null) {
                        // The results field is replaced in publishResults on the UI thread, where
                        // getCount and getView read it.
                        filterResults.values = found;
                        filterResults.count = found.size();
                    }
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A null constraint keeps the old list, but still leads to one of the notify calls
                // below.
                if (constraint != null) {
                    CityAutoCompleteAdapter.this.results = (ArrayList<City>) results.values;
                }

                // Zero or missing results invalidate the data set instead of reporting a change.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                }
                else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        try {
            // Inflating a row needs context to be an Activity. Any exception here or while binding
            // is swallowed, and the view is returned in whatever state it reached.
            if (view == null) {
                Activity activity = (Activity) context;
                LayoutInflater inflate = activity.getLayoutInflater();
                view = inflate.inflate(R.layout.auto_complete_weather, parent, false);
            }

            if (null != results) {
                // Positions beyond the list size are returned unbound.
                if (results.size() > position) {
                    City city = results.get(position);

                    if (city != null) {
                        TextView cityName = view.findViewById(R.id.city_name);
                        TextView country = view.findViewById(R.id.country_name);
                        ImageView removeLocale = view.findViewById(R.id.remove_locale);
                        // The shared row layout has a remove icon, which is hidden for
                        // suggestions.
                        removeLocale.setVisibility(View.GONE);

                        cityName.setText(city.getName());
                        country.setText(city.getCountry());
                    }
                }
            }
        }
        catch (Exception ex) {

        }

        return view;
    }

    private class CityLookupTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            // The cast holds because execute was given a String[], which arrives unchanged as the
            // varargs array.
            String[] vals = (String[]) objects;
            return fetchCities(vals);
        }

        /**
         * Returns null when the request, reading or top-level parsing fails, and an empty list
         * when the reply is an empty array. Otherwise it returns one City per object entry; an
         * error inside the loop stops the loop but keeps the cities added so far.
         */
        protected ArrayList fetchCities(String... values) {
            HttpURLConnection connection = null;
            InputStream inputStream = null;
            BufferedReader reader = null;
            ArrayList<City> searchedCities = null;

            try {
                // URL-encodes the term, so for example "New York" becomes "New+York".
                String searchTerm = URLEncoder.encode(values[0], "UTF-8");
                String urlString = "http://api.accuweather.com/locations/v1/cities/autocomplete.json?apikey=YOUR_API_KEY&q="
                        + searchTerm;
                URL url = new URL(app.utils.AppConfig.rewriteUrl(urlString));
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // getInputStream throws for HTTP error statuses, which leads to the null return
                // below.
                inputStream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(inputStream));

                StringBuilder buffer = new StringBuilder();
                String line = "";

                while ((line = reader.readLine()) != null) {
                    buffer.append(line).append("\n");
                }

                String json = buffer.toString();
                searchedCities = new ArrayList<>();
                // Throws unless the body is a top-level JSON array, which also leads to the null
                // return.
                JSONArray arrayData = new JSONArray(json);

                // Cleanup happens here, after the whole body is parsed and before the entries are
                // turned into cities.
                if (null != connection) {
                    connection.disconnect();
                }

                if (null != inputStream) {
                    inputStream.close();
                }

                if (null != reader) {
                    reader.close();
                }

                if (null != arrayData) {
                    if (arrayData.length() > 0) {
                        try {
                            for (int index = 0; index < arrayData.length(); index++) {
                                JSONObject objCity = arrayData.optJSONObject(index);

                                if (null != objCity) {
                                    City city = new City();
                                    String country = null;
                                    // optString gives an empty string for a missing name instead
                                    // of throwing.
                                    city.setName(objCity.optString("LocalizedName"));
                                    JSONObject objRegion = objCity.optJSONObject("AdministrativeArea");

                                    if (null != objRegion) {
                                        country = objRegion.optString("LocalizedName");
                                        city.setCountry(country);
                                    }

                                    JSONObject objCountry = objCity.optJSONObject("Country");

                                    if (null != objCountry) {
                                        // Country is "region, country", e.g. "Ontario, Canada",
                                        // or the country alone when the entry has no region.
                                        country = (country == null ? "" : country + ", ") + objCountry.optString("LocalizedName");
                                        city.setCountry(country);
                                    }

                                    // A missing or non-numeric Key leaves the City's default key
                                    // of 0.
                                    String key = objCity.optString("Key");

                                    if (null != key && key.length() > 0) {
                                        try {
                                            city.setKey(Integer.parseInt(key));
                                        } catch (Exception e) {
                                            // do nothing
                                        }
                                    }

                                    if (null != city) {
                                        searchedCities.add(city);
                                    }
                                }
                            }
                        }
                        catch (Exception e) {
                            // dont do anything
                        }
                    }
                }
            }
            catch (Exception e) {
                // Any failure above yields null, which performFiltering passes on as empty
                // results.
                return null;
            }

            return searchedCities;
        }
    }
}
