/*
 * Shows the day's horoscope for the selected profile by copying the fields of
 * ZodiacFeedTask.currentFeed into the text and image views of its layout. The newest fragment is
 * kept in a static field, so the static refresh, updateScrollButton and scrollToTop calls act on
 * the tab created last and do nothing when there is none. Binding runs once in onCreateView and
 * again on every refresh, and it leaves the layout as inflated until a feed exists. onDestroy
 * drops the views and clears the static field only if it still points at this fragment.
 */
package app.seltera.horoscope;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;

import app.seltera.com.R;
import app.seltera.com.lockscreen.LockScreenActivity;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;

/**
 * First tab of the astrology hub: the selected profile's sign with its picture and the day's
 * health, emotional, personal, professional, travel and luck readings from ZodiacFeedTask.currentFeed.
 * The static instance lets the hub refresh it, scroll it and update its go-to-top button.
 */
public class TodayHoroscopeFragment extends Fragment {

    /**
     * Replaced by every newInstance call and cleared in onDestroy; each static method checks it
     * for null first.
     */
    public static TodayHoroscopeFragment instance = null;
    private View rootView = null;
    private ScrollView scrollView = null;

    public TodayHoroscopeFragment() {
    }

    /**
     * The tab reads everything it shows from ZodiacFeedTask, so it keeps no reference to the host.
     */
    public static TodayHoroscopeFragment newInstance(LockScreenActivity activity) {
        instance = new TodayHoroscopeFragment();
        return instance;
    }

    public static void refresh() {
        // Exceptions from binding are swallowed, so a refresh that reaches a half-built tab
        // changes nothing and does not crash the hub.
        try {
            if (instance != null)
                instance.bindViews();
        } catch (Exception e) {
        }
    }

    /**
     * Acts only while page 0 is showing: the button shows past a sixth of AppConfig.screenHeight of
     * scroll, as on the love-compatibility tab.
     */
    public static void updateScrollButton() {
        try {
            if (instance != null && AstroMainFragment.pageIndex == 0 && instance.scrollView != null) {
                // Integer division: with a screen height of 1920 the threshold is 320, so the
                // button appears once the content has scrolled more than 320 pixels; a
                // screenHeight of 0 makes any scroll past the top show it.
                if (instance.scrollView.getScrollY() > AppConfig.screenHeight / 6)
                    AstroMainFragment.gotoTopButton.setVisibility(View.VISIBLE);
                else
                    AstroMainFragment.gotoTopButton.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    public static void scrollToTop() {
        try {
            if (instance != null && instance.scrollView != null)
                instance.scrollView.smoothScrollTo(0, 0);
        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            rootView = inflater.inflate(R.layout.fragment_todayhoroscope, container, false);
            scrollView = (ScrollView) rootView.findViewById(R.id.scroll);
            // Every scroll position change re-runs updateScrollButton, which only touches the
            // shared button while page 0 is current.
            scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    updateScrollButton();
                }
            });
            // Covers a feed that was loaded before this view existed; later loads arrive through
            // refresh.
            bindViews();
        } catch (Exception e) {
        }
        return rootView;
    }

    private void bindViews() {
        AstrologyData feed = ZodiacFeedTask.currentFeed;
        // Returns quietly before the views exist or before the first feed arrives; refresh binds
        // again later.
        if (rootView == null || feed == null)
            return;
        setText(R.id.tv_title, String.format(AppConfig.appContext.getString(R.string.text_you_are), feed.getSignName()));
        setText(R.id.tv_details, feed.getUpdatedOn());
        setText(R.id.today_health, feed.getHealth());
        setText(R.id.today_emotional, feed.getEmotional());
        setText(R.id.today_personal, feed.getPersonal());
        setText(R.id.today_professional, feed.getProfessional());
        setText(R.id.today_travel, feed.getTravel());
        setText(R.id.today_luck, feed.getLuck());

        // The sign's picture: the cached file when it is there, else the image server's copy.
        SimpleDraweeView signImage = (SimpleDraweeView) rootView.findViewById(R.id.img_sunsign);
        // The existence check keeps a path recorded for a deleted or unwritten file from blanking
        // the picture; with neither a file nor a URL the view keeps its current image.
        if (feed.getImagePath() != null && new File(feed.getImagePath()).exists())
            signImage.setImageURI(Uri.fromFile(new File(feed.getImagePath())));
        else if (feed.getImageUrl() != null)
            signImage.setImageURI(Uri.parse(feed.getImageUrl()));
    }

    private void setText(int id, String text) {
        // Every id passed must be in the inflated layout; a null view throws, and the callers'
        // catch blocks end the remaining binding.
        TextView view = (TextView) rootView.findViewById(id);
        view.setText(text);
        AnalyticsLogger.getInstance().applyRobotoFont(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the in-memory flag is turned off while the tab is in front; the stored
        // isNotification preference is left as it was.
        AppConfig.notificationsEnabled = false;
        AnalyticsLogger.getInstance().collectMemory();
    }

    /**
     * Nothing is saved; the readings are reloaded from ZodiacFeedTask.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Strips drawables and child views so the sign picture's bitmap is no longer held after
        // the tab goes away.
        if (rootView != null)
            AnalyticsLogger.getInstance().releaseViews(rootView);
        rootView = null;
        scrollView = null;
        // A newer fragment from newInstance may already own the static field; clearing it only for
        // this one keeps that newer tab reachable.
        if (instance == this)
            instance = null;
    }
}
