/*
 * Binds a list of VoucherDetails to rows that show a partner logo and title, and makes a tap on a
 * row open that partner's offer screen. getView reuses rows through a ViewHolder kept in each
 * row's tag. It derives a lookup key from the item's image name or display name, resolves the key
 * to a drawable through getResourceId, and stores the key as the title view's tag. The click
 * listener reads that tag back, reloads the user session if the global config looks incomplete,
 * and dispatches on the key.
 */
package app.seltera.redeemucoins;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.seltera.com.R;
import app.seltera.db.AppDatabase;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import java.util.ArrayList;

public class PartnerListAdapter   extends ArrayAdapter<VoucherDetails> {

    private Context context;

    private ArrayList<VoucherDetails> items;
    private int layoutResId;

    /**
     * Shared across calls; each getView call overwrites it before use, so it only ever refers to
     * the row being bound.
     */
    private ViewHolder holder = null;
    private String lastTag = null;

    public PartnerListAdapter(Context context,
                               int layoutResourceId,
                               ArrayList<VoucherDetails> items) {
        super(context, layoutResourceId, items);
        this.layoutResId = layoutResourceId;
        this.context = context;
        this.items = items;
    }


    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // These defaults stay when position is past the end of items: the row gets id 0 and no
        // title, tag or logo is set.
        int partnerId = 0;
        String partnerName = null;
        String tag = null;

        View row = convertView;
        if (row == null) {
            // Inflating through the layout inflater requires context to be an Activity; any other
            // Context makes this cast throw.
            row = ((Activity) context).getLayoutInflater().inflate(layoutResId, parent, false);

            holder = new ViewHolder();
            row.setTag(holder);

            holder.logoView = (ImageView) row.findViewById(R.id.partner_logo);
            holder.titleView = (TextView) row.findViewById(R.id.listTitle);

        } else {
            holder = (ViewHolder) row.getTag();
        }

        if(items.size() > position) {
            VoucherDetails item = items.get(position);
            // A null entry yields a fresh empty View instead of a bound row.
            if(item == null)
                return new View(context);

            partnerId = item.getDisplayId();
            partnerName = item.getNetworkName();
            tag = item.getNetworkImage();
        }

        row.setId(partnerId);

        try {

            if (tag == null || tag.length() <= 0) {
                if(partnerName != null && partnerName.length() > 0) {
                    // Fallback key built from the name, e.g. "My Partner" becomes "mypartner",
                    // which is then used as a drawable name and a click key.
                    tag = partnerName.replace(" ", "").toLowerCase();
                }
            }

            if(tag != null && tag.length() > 0) {
                // Kept on the title view so the click handler can recover the key from the clicked
                // row through R.id.listTitle.
                holder.titleView.setTag(tag);
                int resId = getResourceId(tag, "drawable", context.getPackageName());
                // getIdentifier gives 0 when no drawable has this name; the logo is then left as
                // it was.
                if(resId > 0) {
                    holder.logoView.setImageResource(resId);
                }
            }
        } catch(Exception e1) { }

        if(partnerName != null && partnerName.length() > 0) {
            holder.titleView.setText(partnerName);
            AnalyticsLogger.getInstance().applyRobotoFont(holder.titleView);
        }

        row.setOnClickListener(new View.OnClickListener()  {
            public void onClick(View v) {

                try {
                    AnalyticsLogger.getInstance().isNetworkAvailable();

                    TextView tagView = (TextView)v.findViewById(R.id.listTitle);
                    if(tagView == null)
                        return;

                    String tag = (String)tagView.getTag();
                    if(tag == null || tag.length() <= 0)
                        return;


                    // Reloads the session before dispatching when the API version or user id is
                    // missing or the user id is shorter than 6 characters.
                    if(AppConfig.apiVersion == null || AppConfig.userId == null || AppConfig.userId.length() < 6) {
                        AppDatabase.getInstance().loadUserSession();
                    }

                    switch(tag) {
                        case "galvatia":

                            AnalyticsLogger.getInstance().initGalvaTia(context);

                            break;
                        // Recognised key with no action on tap.
                        case "adscendmedia":

                            break;
                        case "ironsource":

                            AnalyticsLogger.getInstance().showOfferwall();

                            break;
                        case "superrewards":
                            AnalyticsLogger.getInstance().showSuperRewards(context);
                            break;
                        case "nativex":
                            // Only an enclosing RedeemCoinsActivity can show the ready ad; other
                            // contexts do nothing here.
                            if(context != null && context instanceof RedeemCoinsActivity ) {
                                RedeemCoinsActivity activity = (RedeemCoinsActivity) context;

                                activity.showReadyAd();
                            }

                        default:
                            break;
                    }
                } catch(Exception e) {}

            }
        });

        return row;
    }

    /**
     * Returns 0 when the lookup throws, the same value used for a missing resource.
     */
    private int getResourceId(String pVariableName, String pResourcename, String pPackageName)
    {
        try {
            return context.getResources().getIdentifier(pVariableName, pResourcename, pPackageName);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Caches the two child views, looked up once per inflated row.
     */
    private class ViewHolder {

        ImageView logoView;
        TextView titleView;

    }
}
