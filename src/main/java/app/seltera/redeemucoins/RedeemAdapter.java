/*
 * Feeds an expandable list of redeem partners. Each group is a Voucher from a SparseArray, shown
 * by title and logo. Its children are the price options stored for it in AppConfig.redeemGifts,
 * formatted as text lines. getGroup both returns the title and stores the group's logo and logo
 * URL in fields that getGroupView reads right after, so group views depend on that call order.
 * release() frees the last stored bitmap and drops all references.
 */
package app.seltera.redeemucoins;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.seltera.com.R;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class RedeemAdapter extends BaseExpandableListAdapter {

    private Context context;
    /**
     * Positions go through valueAt, so groups appear in ascending key order of the SparseArray,
     * not in insertion order.
     */
    private SparseArray<Voucher> groups;
    /**
     * Set by getGroup for the group being drawn and shared across groups, so it holds only the
     * last group's value.
     */
    private Bitmap logo=null;
    private String logoUrl=null;
    public RedeemAdapter(Context context, SparseArray<Voucher> groups) {
        this.context = context;
        this.groups = groups;
    }
    @Override
    @SuppressLint("DefaultLocale")
    public Object getChild(int groupPosition, int childPosition) {
        // Default text returned when the group, its option list or the option at childPosition is
        // missing, or when a number is negative.
        String child = "AKS";

        Voucher group = groups.valueAt(groupPosition);
        if(group!=null){
            // The group's getAmount() value is the key into AppConfig.redeemGifts.
            int partnerId = group.getAmount();
            ArrayList<PartnerOption> partnerAmts = AppConfig.redeemGifts.get(partnerId);
            // The size check keeps childPosition in range; an out-of-range child gets the default
            // text.
            if(partnerAmts!=null && partnerAmts.size()>childPosition) {
                PartnerOption partnerOption = partnerAmts.get(childPosition);
                if(partnerOption!=null){
                    int value = partnerOption.getRupees();
                    int amount = partnerOption.getUcoins();
                    int type = partnerOption.getType();
                    // Same format as the confirmation dialog: value 50 and amount 500 give "₹ 50
                    // for 500 uCoins", and type 2 prefixes "Donate".
                    if (value >= 0 && amount >= 0) {
                        if(type==2) {
                            child = String.format("Donate ₹ %d for %d uCoins", value, amount);
                        } else {
                            child = String.format("₹ %d for %d uCoins", value, amount);
                        }
                    }
                }
            }
        }

        return child;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        String expandedListText = (String) getChild(groupPosition, childPosition);

        // Reuses a recycled row when one is given; only a null convertView inflates a new one.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item, null);
        }
        TextView expandedListTextView = (TextView) convertView
                .findViewById(R.id.expandedListItem);
        AnalyticsLogger.getInstance().applyFont(expandedListTextView,"MyriadPro-Regular.otf");
        expandedListTextView.setText(expandedListText);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        Voucher group = groups.valueAt(groupPosition);
        if(group!=null){
            int partnerId = group.getAmount();
            // Uses the same lookup as getChild, so a group without an option list has no children.
            ArrayList<PartnerOption> partnerAmts = AppConfig.redeemGifts.get(partnerId);
            if(partnerAmts!=null) {
                return partnerAmts.size();
            }
        }
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Default title for a null group; the logo fields then keep the previous call's values.
        String title="AKS111";
        Voucher group = groups.valueAt(groupPosition);
        if(group!=null){
            title = group.getType();
            logoUrl=group.getLogoUrl();
            logo= group.getLogo();
        }
        return title;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        // Called first so the logo and logoUrl fields refer to this group.
        String listTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_group,null);
        }

        ImageView logoView = (ImageView) convertView.findViewById(R.id.partner_logo);
        ImageView view = (ImageView) convertView.findViewById(R.id.indicator);

         // A stored bitmap wins. Otherwise the URL is loaded with Glide only when the device is
         // online and the URL is longer than five characters. If neither applies, the view is
         // cleared so a recycled row does not keep another partner's image, and the activity is
         // asked for storage permission.
         if(logo!=null){
             logoView.setImageBitmap(logo);
         }else {
             if (AnalyticsLogger.getInstance().isNetworkAvailable() && logoUrl != null && logoUrl.length() > 5) {
                 Glide.with(context).load(logoUrl).into(logoView);
             } else {
                 Glide.with(context).clear(logoView);
                 logoView.setImageDrawable(null);
                 if (context instanceof RedeemCoinsActivity) {
                     ((RedeemCoinsActivity) context).requestStoragePermission(true);
                 }
             }
         }

        // The indicator drawable is set from the expand state on every bind.
        if(isExpanded){
            view.setBackgroundResource(R.drawable.menuexpand);
        } else {
            view.setBackgroundResource(R.drawable.menucollapse);
        }

        TextView listTitleTextView = (TextView) convertView.findViewById(R.id.listTitle);
        listTitleTextView.setTypeface(null, Typeface.BOLD);
        listTitleTextView.setText(listTitle);
        AnalyticsLogger.getInstance().applyFont(listTitleTextView,"MyriadPro-Regular.otf");
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they are not stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Recycles only the bitmap last stored by getGroup, then nulls every reference; the adapter
     * cannot bind views afterwards.
     */
    public void release() {

        try {
            if(logo!=null && !logo.isRecycled()){
                logo.recycle();
            }
            logo=null;
        }catch (Exception ex){}
        finally {
            groups=null;
            logo=null;
            logoUrl=null;
            context=null;
        }
    }
}
