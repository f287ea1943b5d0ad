/*
 * Lists saved locations in rows and filters them by name. Each row shows the city and its country.
 * The row whose key equals WeatherFragment.currentLocationKey gets a tag after its name and no
 * remove icon. On other rows, the remove icon asks WeatherManager to delete the location and, if
 * that succeeds, drops it from both lists and tells the owning fragment. The Filter matches name
 * prefixes over allCities, and publishResults rebuilds cities, the list that rows are drawn from.
 */
package app.seltera.weather;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.seltera.com.R;

import app.utils.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class LocationListAdapter extends ArrayAdapter {
    private final List<City> cities;
    private final int itemLayoutRes;
    private final List<City> allCities;
    private Context context;
    /**
     * The fragment that hears about removals through selectLocation; if it is null, removals are
     * not reported.
     */
    private WeatherFragment listener = null;

    public LocationListAdapter(Context context, int resource, List<City> objects,
                            WeatherFragment fragement) {
        // getCount and getItem read cities, so rows come from this adapter's copies and not from
        // the list given to the superclass.
        super(context, resource, objects);
        this.context = context;
        this.listener = fragement;
        itemLayoutRes = resource;
        // Two copies of the list: cities is what is shown, allCities is the full set filtering
        // starts from.
        cities = new ArrayList<>(objects);
        allCities = new ArrayList<>(objects);
    }

    @Override
    public int getCount() {
        return cities == null ? 0 : cities.size();
    }

    public City getCityAt(int index){
        // index must be below getCount, because get throws otherwise.
        return cities == null ? null : cities.get(index);
    }

    @Override
    public Object getItem(int position) {
        return getCityAt(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes when filtering shrinks or reorders the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        try {
            if (view == null) {
                Activity activity = (Activity) context;
                LayoutInflater inflate = activity.getLayoutInflater();
                view = inflate.inflate(itemLayoutRes, parent, false);
            }

            final City city = getCityAt(position);

            if (city != null) {
                TextView cityName = view.findViewById(R.id.city_name);
                TextView country = view.findViewById(R.id.country_name);
                ImageView removeLocale = view.findViewById(R.id.remove_locale);

                // Matching is by key, and the matching row shows its name followed by the
                // currentlocaletag string.
                if (WeatherFragment.currentLocationKey == city.getKey()) {
                    cityName.setText(city.getName() + AppConfig.appContext.getString(R.string.currentlocaletag));
                    removeLocale.setVisibility(View.GONE);
                } else {
                    cityName.setText(city.getName());
                    removeLocale.setVisibility(View.VISIBLE);
                }

                country.setText(city.getCountry());

                removeLocale.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The key is checked again when the icon is clicked, not only when the row
                        // was bound.
                        if (WeatherFragment.currentLocationKey != city.getKey()) {
                            boolean deleted = false;

                            // The lists change only when the manager reports the delete succeeded;
                            // the notify below runs either way.
                            deleted = WeatherManager.getInstance().deleteLocation(city.getKey());

                            if (deleted) {
                                removeCity(city);
                                Toast.makeText(AppConfig.appContext,
                                        AppConfig.appContext.getString(R.string.locationremoved),
                                        Toast.LENGTH_SHORT).show();
                            }

                            notifyDataSetChanged();
                        }
                    }
                });
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // A null constraint returns empty results, and publishResults answers those by
                // restoring the full list.
                if (constraint != null) {
                    List<City> matches = new ArrayList<>();
                    List<City> snapshot;
                    synchronized (allCities) {
                        // The copy is taken under the same lock that removeCity uses, so a removal
                        // cannot change allCities during the loop.
                        snapshot = new ArrayList<>(allCities);
                    }

                    for (City city : snapshot) {
                        // Case-insensitive prefix match on the name only: "lon" matches "London"
                        // but not "New London".
                        if (city.getName().toLowerCase().startsWith(constraint.toString().toLowerCase())) {
                            matches.add(city);
                        }
                    }

                    FilterResults filterResults = new FilterResults();
                    // A new list is handed over as the result, so publishResults never reads
                    // a list that another filtering run is changing.
                    filterResults.values = matches;
                    filterResults.count = matches.size();

                    return filterResults;
                } else {
                    return new FilterResults();
                }
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Cleared first, so a non-null constraint with no matches leaves the list empty.
                cities.clear();

                if (results != null && results.count > 0) {
                    List<?> result = (List<?>) results.values;

                    for (Object object : result) {
                        if (object instanceof City) {
                            cities.add((City) object);
                        }
                    }
                } else if (constraint == null) {
                    // no filter, add all elements
                    cities.addAll(allCities);
                }

                notifyDataSetChanged();
            }
        };
    }

    /**
     * City has no equals override, so remove finds the entry by identity; this works because both
     * lists hold the same City objects taken from the constructor argument. The fragment then gets
     * the removed key and true, and any exception along the way is swallowed.
     */
    private void removeCity(City city) {
        try {
            if (null != cities) {
                if (cities.size() > 0) cities.remove(city);
            }
            if (null != allCities) {
                synchronized (allCities) {
                    if (allCities.size() > 0) allCities.remove(city);
                }
            }
            if (null != listener) {
                listener.selectLocation(city.getKey(), true);
            }
        } catch(Exception ex) {

        }
    }
}
