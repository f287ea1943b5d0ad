/*
 * Feeds a list of countries to an Android list, drawing each SettingsItem as a flag image plus a
 * name. The constructor keeps the caller's list as the visible rows and copies it into a full
 * backup. filter() rebuilds the visible rows from that backup by name prefix and asks the view to
 * redraw. getView reads only the visible rows, and release() drops every reference the adapter
 * holds.
 */
package app.seltera.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.seltera.com.R;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CountryAdapter extends ArrayAdapter {
	/**
	 * This is the caller's own list, not a copy, and the base ArrayAdapter holds the same object.
	 * filter() clears and refills it in place.
	 */
	private List<SettingsItem> visibleItems;
	/**
	 * Snapshot of every item taken at construction; each filter starts from it, so a shorter or
	 * empty query brings removed rows back.
	 */
	private ArrayList<SettingsItem> allItems;
	private String prompt;
	private Context context;
	private int itemLayout;
	private String countryName = null;
	private String countryCode = null;

	public CountryAdapter(Context context, int layoutResId, List<SettingsItem> items, String promptMessage) {
		super(context, layoutResId, items);
		this.context = context;
		this.visibleItems = items;
		this.prompt = promptMessage;
		this.itemLayout = layoutResId;
		this.allItems = new ArrayList<SettingsItem>();
		this.allItems.addAll(visibleItems);
	}

	@Override
	public int getCount() {
		return visibleItems.size();
	}

	public SettingsItem getCountryAt(int pos) {
		return visibleItems.get(pos);
	}

	@Override
	public Object getItem(int i) {
		return getCountryAt(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// Only a fresh row is inflated and searched for its views; a recycled row gets them back
		// from the ViewHolder in its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(itemLayout, null);
			holder.flagView = (ImageView) convertView.findViewById(R.id.image_country);
			holder.nameView = (TextView) convertView.findViewById(R.id.text_country);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		SettingsItem item = visibleItems.get(position);

		countryCode = null;
		countryName = null;
		// The title carries the country code and the subtitle the shown name; the code is also
		// stored as the text view's tag.
		countryCode = item.getTitle();
		countryName = item.getSubtitle();

		holder.nameView.setTextSize(12f);
		holder.nameView.setTextColor(AppConfig.appContext.getResources().getColor(android.R.color.black));

		holder.nameView.setText("" + countryName);
		holder.nameView.setTag(countryCode);
		AnalyticsLogger.getInstance().applyFont(holder.nameView, "MyriadPro-Regular.otf");

		// Codes shorter than two characters skip the lookup. Code "IN" becomes flag_in, which is
		// looked up as a drawable in the app package; a result of 0 leaves the image untouched.
		if ((countryCode != null) && (countryCode.length() > 1)) {
			int countryIconID = getFlagResourceId("flag_" + countryCode.toLowerCase(Locale.getDefault()), "drawable", AppConfig.appContext.getPackageName());
			if (countryIconID > 0) {
				holder.flagView.setImageResource(countryIconID);
			}
		}

		convertView.setId(position);
		return convertView;
	}

	public void filter(String charText) {
		// Matching is a case-insensitive prefix test on the shown name, not the code. With query
		// "ge", Germany and Georgia stay while Algeria goes; an empty query restores every item.
		charText = charText.toLowerCase(Locale.getDefault());
		visibleItems.clear();
		if (charText.length() == 0) {
			visibleItems.addAll(allItems);
		} else {
			for (SettingsItem item : allItems) {
				if (item.getSubtitle().toLowerCase(Locale.getDefault()).startsWith(charText)) {
					visibleItems.add(item);
				}
			}
		}
		notifyDataSetChanged();
	}

	private int getFlagResourceId(String code, String type, String packageName) {
		int result = 0;
		try {
			// every name beginning with "flag_in" uses the flag_in drawable
			if (code.startsWith("flag_in")) {
				code = "flag_in";
			}
			result = AppConfig.appContext.getResources().getIdentifier(code, type, packageName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Because visibleItems is the caller's list, clearing it here empties that list too.
	 */
	public void release() {
		context = null;
		if (visibleItems != null) {
			visibleItems.clear();
			visibleItems = null;
		}
		if (allItems != null) {
			allItems.clear();
			allItems = null;
		}
		prompt = null;
		countryCode = countryName = null;
	}

	private static class ViewHolder {
		ImageView flagView;
		TextView nameView;
	}
}
