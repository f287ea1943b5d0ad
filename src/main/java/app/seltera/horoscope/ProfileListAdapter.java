package app.seltera.horoscope;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.seltera.com.R;
import app.utils.AnalyticsLogger;

import java.io.File;
import java.util.ArrayList;

/**
 * Dropdown of birth profiles for the hub's profile picker and the love-compatibility pickers:
 * each row of the given layout shows the person's name (listitem_name), the sign (listitem_title)
 * and the photo (img). The partner list starts with a blank profile, shown as an empty row.
 */
public class ProfileListAdapter extends ArrayAdapter<HoroscopeData> {
    private final int resource;

    public ProfileListAdapter(Context context, int resource, ArrayList<HoroscopeData> profiles) {
        super(context, resource, profiles);
        this.resource = resource;
    }

    /**
     * The hub's form; the fragment and the flag it passes are not needed to draw the list.
     */
    public ProfileListAdapter(Context context, Fragment fragment, int resource, ArrayList<HoroscopeData> profiles, boolean flag) {
        this(context, resource, profiles);
    }

    public HoroscopeData getProfile(int position) {
        // An out-of-range position gives null, which getView draws as a blank row rather than
        // throwing.
        return position >= 0 && position < getCount() ? getItem(position) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are reused, so every view below is set on each call, including null text and a null
        // drawable, to clear what an earlier position left.
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        HoroscopeData profile = getProfile(position);
        TextView name = (TextView) view.findViewById(R.id.listitem_name);
        TextView sign = (TextView) view.findViewById(R.id.listitem_title);
        ImageView photo = (ImageView) view.findViewById(R.id.img);
        // HoroscopeData's title holds the person's name and its name holds the sign, as
        // ZodiacSignInfo also reads them.
        name.setText(profile != null ? profile.getTitle() : null);
        sign.setText(profile != null ? profile.getName() : null);
        AnalyticsLogger.getInstance().applyRobotoBoldFont(name);
        AnalyticsLogger.getInstance().applyRobotoFont(sign);

        // The profile's photo when it has one, else the gender icon, as the profile tab shows it.
        if (profile == null || profile.getGender() == null)
            photo.setImageDrawable(null);
        else if (profile.getIconPath() != null && new File(profile.getIconPath()).exists())
            photo.setImageURI(Uri.fromFile(new File(profile.getIconPath())));
        else if (profile.getGender().equalsIgnoreCase(getContext().getString(R.string.string_male)))
            photo.setImageResource(R.drawable.male_icon);
        else
            photo.setImageResource(R.drawable.female_icon);
        return view;
    }
}
