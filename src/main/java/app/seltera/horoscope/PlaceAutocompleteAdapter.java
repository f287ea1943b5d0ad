package app.seltera.horoscope;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Birthplace suggestions for the signup form: the typed text is looked up with the Places
 * autocomplete of the connected client, biased to the given bounds. Without a connected client
 * (setApiClient(null) while suspended) there are no suggestions.
 */
public class PlaceAutocompleteAdapter extends ArrayAdapter<PlaceAutocompleteAdapter.PlaceItem> {
    private final LatLngBounds bounds;
    private GoogleApiClient apiClient = null;
    private ArrayList<PlaceItem> predictions = new ArrayList<>();

    /**
     * One suggestion: the place id to look the place up by, and its name as shown.
     */
    public static class PlaceItem {
        public final CharSequence placeId;
        public final CharSequence primaryText;

        PlaceItem(CharSequence placeId, CharSequence primaryText) {
            this.placeId = placeId;
            this.primaryText = primaryText;
        }

        @Override
        public String toString() {
            // ArrayAdapter draws each row from toString, so this is the name shown.
            return String.valueOf(primaryText);
        }
    }

    /**
     * The last argument is the autocomplete filter; the form passes none.
     */
    public PlaceAutocompleteAdapter(Context context, int resource, LatLngBounds bounds, Object filter) {
        super(context, resource);
        this.bounds = bounds;
    }

    public void setApiClient(GoogleApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * Overridden because the items live in predictions. ArrayAdapter's own list stays empty, as
     * the constructor passes it none.
     */
    @Override
    public int getCount() {
        return predictions.size();
    }

    @Override
    public PlaceItem getItem(int position) {
        return predictions.get(position);
    }

    public PlaceItem getPrediction(int position) {
        return getItem(position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null constraint (cleared text) returns a count of 0, so publishResults takes
                // the invalidate branch.
                if (constraint != null) {
                    ArrayList<PlaceItem> found = loadPredictions(constraint);
                    results.values = found;
                    results.count = found.size();
                }
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A zero or missing count leaves predictions as it was and only invalidates the
                // dropdown.
                if (results != null && results.count > 0) {
                    // Replaced whole, not appended. This runs on the main thread, where getCount
                    // and getItem read it.
                    predictions = (ArrayList<PlaceItem>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    /**
     * Runs on the filter's worker thread, so it waits for the answer (up to 60 seconds).
     */
    private ArrayList<PlaceItem> loadPredictions(CharSequence query) {
        ArrayList<PlaceItem> found = new ArrayList<>();
        // Read the field once so a setApiClient(null) from the main thread cannot change the
        // client between the connected check and the call.
        GoogleApiClient client = apiClient;
        if (client == null || !client.isConnected())
            return found;
        AutocompletePredictionBuffer buffer = Places.GeoDataApi
                .getAutocompletePredictions(client, query.toString(), bounds, null)
                .await(60, TimeUnit.SECONDS);
        // When the status is not success, no items are added and the dropdown gets no suggestions.
        if (buffer.getStatus().isSuccess()) {
            for (AutocompletePrediction prediction : buffer)
                found.add(new PlaceItem(prediction.getPlaceId(), prediction.getPrimaryText(null)));
        }
        // Released on both paths. The items are built from the buffer before this point.
        buffer.release();
        return found;
    }
}
