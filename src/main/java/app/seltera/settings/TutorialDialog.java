/*
 * Shows a closable dialog that holds a five-page tutorial carousel. show inflates the tutorial
 * layout and calls setupViews. setupViews hides the layout's footer, bottom bar and sign-in
 * button, sizes an AutoScrollViewPager from the screen size and fills it through an inner adapter
 * that builds each page in code. A page-change listener swaps a separate indicator image to match
 * the selected page. One instance is kept in a static field, and close dismisses the dialog,
 * detaches the adapter and clears that field.
 */
package app.seltera.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.seltera.com.R;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;
import app.utils.AutoScrollViewPager;

import com.dd.processbutton.iml.ActionProcessButton;

public class TutorialDialog {
    /**
     * Reused by getInstance and cleared only in close, so the first Context passed stays in use
     * until then.
     */
    public static TutorialDialog instance;

    private AutoScrollViewPager pager;
    private ActionProcessButton signInButton;
    private AlertDialog dialog;
    /**
     * Height of both the pager and each page layout. It is set in setupViews before the adapter
     * builds any page.
     */
    private int pagerHeight;
    private Context ctx;
    // navigation image
    private ImageView indicator;
    /**
     * Indicator images, one per page. They are indexed by the selected page, so the array needs at
     * least as many entries as pageCount.
     */
    private int[] rewardImages = new int[] {
            R.drawable.reward_1,
            R.drawable.reward_2,
            R.drawable.reward_3,
            R.drawable.reward_4,
            R.drawable.reward_5
    };

    private TutorialDialog(Context context) {
        this.ctx = context;
    }

    public static TutorialDialog getInstance(Context context) {
        if(instance == null)
            instance = new TutorialDialog(context);

        return instance;
    }

    /**
     * Builds a new dialog on each call. The layout is set up before create, so the pager is in
     * place when the dialog shows.
     */
    public void show() {
        try {
            if (AppConfig.preferences == null) {
                AppConfig.preferences = PreferenceManager
                        .getDefaultSharedPreferences(ctx);
            }

            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View myLayout = inflater.inflate(R.layout.activity_tuts, null);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ctx, R.style.AppCompatAlertDialogStyle);

            setupViews(myLayout);

            dialogBuilder.setView(myLayout);
            // With a null listener the onShow handler supplies the click behavior. That handler
            // dismisses the dialog and clears the field, so close does not dismiss it again.
            dialogBuilder.setNegativeButton("Close", null);

            dialog = dialogBuilder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialogInterface) {
                    TextView tv = (TextView)dialog.findViewById(android.R.id.message);
                    if(tv != null) {
                        AnalyticsLogger.getInstance().applyFont(tv, "MyriadPro-Regular.otf");
                    }
                    Button button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    AnalyticsLogger.getInstance().applyBoldFont(button);
                    button.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            try {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                    dialog = null;
                                }
                            } catch (Exception ex) {}
                        }
                    });
                }
            });

            // Display the custom alert dialog on interface
            dialog.show();
        } catch (Exception ex) {}
    }

    /**
     * Any missing view throws, and the exception is swallowed, so the remaining setup is skipped
     * without notice.
     */
    private void setupViews(View v) {
        try {
            indicator = (ImageView) v.findViewById(R.id.page_indicator);
            // Shows the first page's indicator before any page change is reported.
            indicator.setImageResource(rewardImages[0]);
            // The pager takes 56 percent of AppConfig.screenHeight as its height, and each page image
            // 32 percent; for example 1000 gives 560 and 320.
            pagerHeight = AppConfig.screenHeight * 56 / 100;
            pager = (AutoScrollViewPager) v.findViewById(R.id.view_pager);
            TutorialPagerAdapter adapter = new TutorialPagerAdapter();

            pager.setAdapter(adapter);
            pager.startAutoScroll(5000);
            pager.setInterval(10000);
            pager.addOnPageChangeListener(pageListener);

            // Copies the pager's current params and overrides the size to the full screen width by
            // pagerHeight.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(pager.getLayoutParams());
            params.width = AppConfig.screenWidth;
            params.height = pagerHeight;

            pager.setLayoutParams(params);
            TextView footerText = (TextView) v.findViewById(R.id.footer_text);
            // The footer, the bottom bar and the sign-in button of the inflated layout are hidden
            // for this dialog.
            footerText.setVisibility(View.GONE);

            LinearLayout bottomLayout = (LinearLayout)v.findViewById(R.id.layout_bottom);
            bottomLayout.setVisibility(View.GONE);

            signInButton = (ActionProcessButton) v.findViewById(R.id.btnSignIn);
            signInButton.setVisibility(View.GONE);
        } catch(Exception ex) {}
    }

    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int arg0) {
            // arg0 is the new page index, 0 to 4 here, and it indexes rewardImages directly.
            indicator.setImageResource(rewardImages[arg0]);
        }
    };

    private class TutorialPagerAdapter extends PagerAdapter {
        /**
         * Must not exceed the length of tutorialImages or rewardImages, five each, since both are
         * indexed by position.
         */
        int pageCount = 5;
        private int[] tutorialImages = new int[] {
                R.drawable.tut1,
                R.drawable.tut2,
                R.drawable.tut3,
                R.drawable.tut4,
                R.drawable.tut5
        };

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // instantiateItem returns the page view itself as its key, so an identity comparison
            // is enough.
            return view == obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast matches the LinearLayout that instantiateItem builds.
            container.removeView((LinearLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LinearLayout.LayoutParams textLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textLayoutParam.gravity = Gravity.CENTER_HORIZONTAL;
            TextView text = new TextView(ctx);
            text.setTextColor(Color.BLACK);
            text.setTextSize(18);
            text.setPadding(16, 24, 16, 36);
            text.setGravity(Gravity.CENTER);
            text.setLayoutParams(textLayoutParam);
            AnalyticsLogger.getInstance().applyFont(text, "MyriadPro-Regular.otf");

            // Each header enlarges its leading part by 1.4x, from index 0 up to where a fixed
            // phrase begins. The string resource must contain that phrase for the span bounds to
            // be valid.
            if(position == 0) {
                String strReward = AppConfig.appContext.getString(R.string.tuts_1_header);
                Spannable span = new SpannableString(strReward);

                span.setSpan(new RelativeSizeSpan(1.4f), 0 , strReward.indexOf("on your"), 0);
                text.setText(span);
            } else if(position == 1) {
                String strReward = AppConfig.appContext.getString(R.string.tuts_2_header);
                Spannable span = new SpannableString(strReward);

                span.setSpan(new RelativeSizeSpan(1.4f), 0 , strReward.indexOf("to redeem"), 0);
                text.setText(span);
            } else if(position == 2) {
                String strReward = AppConfig.appContext.getString(R.string.tuts_3_header);
                Spannable span = new SpannableString(strReward);

                span.setSpan(new RelativeSizeSpan(1.4f), 0 , strReward.indexOf("to open"), 0);
                text.setText(span);
            } else if(position == 3) {
                String strReward = AppConfig.appContext.getString(R.string.tuts_4_header);
                Spannable span = new SpannableString(strReward);

                span.setSpan(new RelativeSizeSpan(1.4f), 0 , strReward.indexOf("to interact"), 0);
                text.setText(span);
            } else if(position == 4) {
                String strReward = AppConfig.appContext.getString(R.string.tuts_5_header);
                Spannable span = new SpannableString(strReward);

                span.setSpan(new RelativeSizeSpan(1.4f), 0 , strReward.indexOf("to go"), 0);
                text.setText(span);
            }

            ImageView image = new ImageView(ctx);
            image.setImageResource(tutorialImages[position]);
            LinearLayout.LayoutParams imageLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppConfig.screenHeight * 32 / 100);
            imageLayoutParam.gravity = Gravity.CENTER_HORIZONTAL;
            image.setPadding(8, 36, 8, 0);
            image.setLayoutParams(imageLayoutParam);

            LinearLayout viewLayout = new LinearLayout(ctx);
            viewLayout.setOrientation(LinearLayout.VERTICAL);
            // Page height equals pagerHeight, matching the pager size set in setupViews.
            viewLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pagerHeight));
            viewLayout.setOrientation(LinearLayout.VERTICAL);
            viewLayout.setBackgroundColor(ctx.getResources().getColor(android.R.color.white));

            // The header text is stacked above the image in the vertical layout.
            viewLayout.addView(text);
            viewLayout.addView(image);
            // The page must be added to the container here; destroyItem removes it when the pager
            // drops it.
            container.addView(viewLayout);
            return viewLayout;
        }
    }

    /**
     * setAdapter(null) makes the pager destroy its current pages. The finally block clears the
     * singleton even when either step throws.
     */
    public void close() {
        try {
            if(dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }

            if(pager != null) {
                pager.setAdapter(null);
                pager = null;
            }
        } catch(Exception ex) {

        } finally {
            instance = null;
        }
    }
}
