/*
 * Pager adapter over parallel lists of fragments and titles, where position i indexes both lists,
 * plus a separate list of page ids. addFragment appends entries and refreshes the pager;
 * clearFragments empties and nulls all three lists.
 */
package app.seltera.com.lockscreen;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentStatePagerAdapter{
    private List<Fragment> fragments = new ArrayList<Fragment>();
    private List<String> titles = new ArrayList<>();
    private List<Integer> pageIds = new ArrayList<>();

    public TabPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }


    @Override
    public Fragment getItem(int position) {
        // After clearFragments the lists are null, so the count is 0 and getItem returns null; an
        // out-of-range position throws.
        return fragments == null ? null : fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments == null ? 0 : fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A missing or null title becomes an empty string.
        if (titles != null && titles.size() > position)
            return (titles.get(position) != null ? titles.get(position) : "");

        return "";
    }

    public void addFragment(Fragment fragment, int pageId, String pageTitle) {
        try {
            // Recreates any list that clearFragments set to null.
            if (fragments == null)
                fragments = new ArrayList<Fragment>();
            if (titles == null)
                titles = new ArrayList<>();
            if (pageIds == null)
                pageIds = new ArrayList<>();

            // Page ids are deduplicated and kept even when the fragment below is rejected, so this
            // list can grow out of step with the fragments.
            if (pageIds != null && pageIds.contains(pageId) == false)
                pageIds.add(pageId);

            // A fragment is skipped if it is already present or its title is already used; e.g. a
            // second tab titled "News" is dropped. Adding fragment and title together keeps their
            // indices aligned.
            if (fragments != null && !fragments.contains(fragment) && !titles.contains(pageTitle)) {
                fragments.add(fragment);
                titles.add(pageTitle);

                notifyDataSetChanged();
            }
        } catch (Exception ex) {

        }
    }

    public void clearFragments() {
        try {
            if (fragments != null)
                fragments.clear();
            if (titles != null)
                titles.clear();
            if (pageIds != null)
                pageIds.clear();

            // Nulling the lists makes the null checks in the other methods necessary.
            fragments = null;
            titles = null;
            pageIds = null;

            notifyDataSetChanged();
        } catch (Exception ex) {

        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    /**
     * Returning null instead of the superclass result means no fragment states are saved by this
     * adapter.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }
}
