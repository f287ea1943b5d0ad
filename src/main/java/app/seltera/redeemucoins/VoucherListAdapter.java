/*
 * Shows redeemed vouchers as an expandable list: each group is one key of AppConfig.redeemHistory,
 * read by position through keyAt and valueAt, and each child one Voucher2 of that key's list. A
 * group's title and logo come from the partner whose own partner id equals the key. Every logo
 * decoded while drawing is kept so that releaseResources can recycle them all when the screen is
 * done with the adapter.
 */
package app.seltera.redeemucoins;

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

import java.util.ArrayList;

/**
 * Redeemed vouchers: one group per partner of AppConfig.redeemHistory, in its key order (the
 * child click in RedeemCoinsActivity reads the same order), one child per voucher. The partner's
 * name and logo come from the cash-out partners given.
 */
public class VoucherListAdapter extends BaseExpandableListAdapter {

    private Context context;
    private SparseArray<Voucher> partners;
    /**
     * Every bitmap drawn into a group row; Voucher.getLogo decodes a fresh bitmap per call, so
     * each redraw of a group adds one entry here.
     */
    private ArrayList<Bitmap> logos = new ArrayList<Bitmap>();

    public VoucherListAdapter(Context context, SparseArray<Voucher> partners) {
        this.context = context;
        this.partners = partners;
    }

    /**
     * Scans the values and compares each Voucher's own partner id, so a match does not depend on
     * the SparseArray key it is stored under; null entries are skipped and null is returned when
     * nothing matches or the partners were released.
     */
    private Voucher findPartner(int partnerId) {
        for (int i = 0; partners != null && i < partners.size(); i++) {
            Voucher partner = partners.valueAt(i);
            if (partner != null && partner.getPartnerId() == partnerId) {
                return partner;
            }
        }
        return null;
    }

    @Override
    public int getGroupCount() {
        // A null history means an empty list; the other methods index redeemHistory directly and
        // only run once this reports groups.
        return AppConfig.redeemHistory == null ? 0 : AppConfig.redeemHistory.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        ArrayList<Voucher2> vouchers = AppConfig.redeemHistory.valueAt(groupPosition);
        return vouchers == null ? 0 : vouchers.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // The partner id key, boxed as an Integer; getGroupView casts it back to find the partner.
        return AppConfig.redeemHistory.keyAt(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return AppConfig.redeemHistory.valueAt(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which hasStableIds reports as not stable.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_group, null);
        }
        ImageView logoView = (ImageView) convertView.findViewById(R.id.partner_logo);
        ImageView indicator = (ImageView) convertView.findViewById(R.id.indicator);
        TextView titleView = (TextView) convertView.findViewById(R.id.listTitle);

        Voucher partner = findPartner((Integer) getGroup(groupPosition));
        // With no matching partner the title stays empty rather than null.
        String title = "";
        if (partner != null) {
            title = partner.getType();
            Bitmap logo = partner.getLogo();
            if (logo != null) {
                logos.add(logo);
                logoView.setImageBitmap(logo);
            }
        }
        indicator.setBackgroundResource(isExpanded ? R.drawable.menuexpand : R.drawable.menucollapse);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setText(title);
        AnalyticsLogger.getInstance().applyFont(titleView, "MyriadPro-Regular.otf");
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item, null);
        }
        TextView textView = (TextView) convertView.findViewById(R.id.expandedListItem);
        Voucher2 voucher = (Voucher2) getChild(groupPosition, childPosition);
        // For example, a denomination of 500 renders as "₹ 500 voucher, valid till " followed by
        // the validity text as stored.
        textView.setText("₹ " + voucher.getAmount() + " voucher, valid till " + voucher.getExpiryDate());
        AnalyticsLogger.getInstance().applyFont(textView, "MyriadPro-Regular.otf");
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /** Recycles the logos drawn; the adapter is not used afterwards. */
    public void releaseResources() {
        for (Bitmap logo : logos) {
            if (logo != null && !logo.isRecycled()) {
                logo.recycle();
            }
        }
        logos.clear();
        // Dropping the partners and context makes findPartner return null from now on.
        partners = null;
        context = null;
    }
}
