/*
 * Drives the rewards screen, which has three accordion sections: an earn list of ad networks, a
 * redeem list of partners with their cash-out options, and a voucher list. onCreate wires the
 * views and toggles. For each kind of data it either starts a background task on the parallel
 * AsyncTask pool, when the SQLite table is empty and the network is up, or fills the section from
 * the static AppConfig caches and the database. The uCoin counts, the SDK enable flags and the
 * cached partners, options and vouchers are static, so they outlive this instance until onDestroy
 * clears the AppConfig caches. A storage-permission flow runs from onResume, and the Chartboost,
 * IronSource and NativeX lifecycles and reward callbacks report earned coins through
 * AnalyticsLogger.reportReward.
 */
package app.seltera.redeemucoins;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.tasks.AdNetworksTask;
import app.tasks.EarningsTask;
import app.tasks.PartnerOptionLoader;
import app.tasks.PartnerImageLoader;
import app.tasks.PayoutHistoryTask;
import app.tasks.VoucherFetchTask;
import app.seltera.com.BaseActivity;
import app.seltera.com.R;
import app.seltera.campaign.MessageDialog;
import app.seltera.db.AppDatabase;
import app.seltera.settings.VerifyDialog;
import app.utils.AccountVerifier;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;
import app.utils.AutoScrollViewPager;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.ironsource.mediationsdk.IronSource;
import com.nativex.monetization.MonetizationManager;
import com.nativex.monetization.business.reward.Reward;
import com.nativex.monetization.communication.RedeemRewardData;
import com.nativex.monetization.enums.AdEvent;
import com.nativex.monetization.enums.NativeXAdPlacement;
import com.nativex.monetization.listeners.OnAdEventV2;
import com.nativex.monetization.listeners.RewardListener;
import com.nativex.monetization.listeners.SessionListener;
import com.nativex.monetization.mraid.AdInfo;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class RedeemCoinsActivity extends BaseActivity {
	/**
	 * Static handle to the live instance. onCreate sets it and onDestroy sets it back to null, so
	 * it is null whenever no instance is alive.
	 */
	public static Activity activity;
	private ImageView page_indicator;
	private AutoScrollViewPager infoPager;
	/**
	 * The three section headers double as accordion toggles. Each header's right-hand drawable
	 * shows menuexpand while its section is open and menucollapse while it is shut.
	 */
	private TextView earnUcoins,redeemedUcoins,redeemedVoucher;
	private ListView earnAppsList;
	private PartnerListAdapter earnListAdapter = null;

	private ExpandableListView expandableList;
	private ExpandableListView voucherExpList;
	private RedeemAdapter redeemAdapter;

	private VoucherListAdapter voucherListAdapter;
	private TextView availableUcoins, monthlyUcoins, lastTxnStatusValue;

	/**
	 * Partners keyed by id, as loaded by loadCashoutPartners. Child clicks in the redeem list find
	 * a group by its position through valueAt, so the adapter's group order must match this
	 * array's key order.
	 */
	private SparseArray<Voucher> groupItems;
	/**
	 * Passed to startActivityForResult whenever the permission dialog sends the user to the app's
	 * system settings page.
	 */
	private final int settingsRequestCode = 9;
	/**
	 * Index of the group left open in each expandable list. Both start at 0, so expanding group 0
	 * first collapses nothing.
	 */
	private int lastExpandedPosition = 0;
	private int lastExpandedPositionVou = 0;
	/**
	 * The monthly count is refreshed from the "monthlyEarning" preference in updateUcoinTexts. The
	 * available count is shown there as it stands.
	 */
	public static int monthlyUcoinCount = 0,
	availableUcoinCount = 0;
	public static int counter = 0;
	public static int sessionCount = 0;
	// The latest versionCode the server reported (pref "versionCode"); the settings version row
	// reads it as displayMode.
	public static int displayMode = 0, latestVersionCode = 0;
	// Lifetime and monthly uCoins earned, and those redeemed, as EarningsTask last read them.
	public static int totalUCoinEarnings = 0, totalMonthlyEarning = 0, redeemedUCoins = 0;
	public static int tempCount = 1;
	
	/**
	 * SDK switches. Every lifecycle callback forwards to an SDK only while its flag is set.
	 * isNetworkAllowed turns IronSource and NativeX on, and removeUnavailableNetworks turns
	 * Chartboost off.
	 */
	public static boolean chartboostEnabled = false;
	public static boolean ironSourceEnabled = false;
	public static boolean nativeXEnabled = false;
	public static boolean extraFlag = false;
	/**
	 * Must be true for a NativeX FETCHED event to show an ad that showReadyAd left pending.
	 */
	public static boolean isFetchEnabled = false;
	
	/**
	 * Read from the "is_dl" intent extra. It is passed to openLockScreen when the user leaves by
	 * the back key or the home arrow.
	 */
	private boolean fromDeepLink = false;

	/**
	 * Builds the info dialog's pages, one per pageImages entry. Each page is a vertical white
	 * LinearLayout holding an image, visible only on page 0, and a centred 18sp text whose heading
	 * and labels are styled with spans.
	 */
	private class InfoPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			// The page count follows pageImages, so there are six pages with positions 0 to 5.
			// onDestroy sets pageImages to null, and the adapter is detached before that happens.
			return pageImages.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key object, so a plain identity
			// check is enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int viewPagerPosition) {
			int position;
			String infoText;
			View dialogView;
			ImageView dialogImageView;
			TextView dialogTextView;
			position = viewPagerPosition;
			dialogImageView = new ImageView(activityRef.get());
			dialogImageView.setImageResource(R.drawable.ucoin);
			LinearLayout.LayoutParams imgparams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			imgparams.gravity = Gravity.CENTER_HORIZONTAL;
			dialogImageView.setPadding(10, 32, 10, 0);
			dialogImageView.setLayoutParams(imgparams);
			dialogImageView.setVisibility(View.GONE);

			LinearLayout.LayoutParams txtparams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			txtparams.gravity = Gravity.CENTER_HORIZONTAL;

			dialogTextView = new TextView(activityRef.get());
			dialogTextView.setTextColor(Color.BLACK);
			dialogTextView.setTextSize(18);
			dialogTextView.setPadding(10, 32, 10, 8);
			dialogTextView.setGravity(Gravity.CENTER);
			dialogTextView.setLayoutParams(txtparams);
			AnalyticsLogger.getInstance().applyFont(dialogTextView, "MyriadPro-Regular.otf");

			// Each branch enlarges and bolds the heading, from index 0 up to a marker phrase in
			// the string resource. If the marker is missing, indexOf gives -1 and setSpan throws
			// because the end falls before the start, so the resources must keep these exact
			// phrases.
			if (position == 0) {
				dialogImageView.setVisibility(View.VISIBLE);
				infoText = getString(R.string.rewardsinfo_1);
				Spannable wordtoSpan = new SpannableString(
						infoText);
				// The heading runs from 0 to the start of "UCOIN stands for". For example, if that
				// phrase begins at index 30, characters 0 to 29 are drawn at 1.5 times the size.
				wordtoSpan.setSpan(
						new RelativeSizeSpan(1.5f), 0, infoText.indexOf("UCOIN stands for"),
						0); 
				dialogTextView.setText(wordtoSpan);
			} else if (position == 1) {
				dialogImageView.setVisibility(View.GONE);
				infoText = getString(R.string.rewardsinfo_2);
				Spannable wordtoSpan = new SpannableString(
						infoText);
				wordtoSpan.setSpan(
						new RelativeSizeSpan(1.4f), 0, infoText.indexOf("Accumulate One uCoin for every"),
						0); 

				wordtoSpan.setSpan(
						new StyleSpan(android.graphics.Typeface.BOLD), 0, infoText.indexOf("Accumulate One uCoin for every"),
						0); 
				// The bold runs from "Limit:" to the start of "100 uCoins per day", so the label
				// is bold and the figure that follows is not.
				wordtoSpan.setSpan(
						new StyleSpan(android.graphics.Typeface.BOLD), infoText.indexOf("Limit:"), infoText.indexOf("100 uCoins per day"),
						0); 
				dialogTextView.setText(wordtoSpan);
			} else if (position == 2) {
				dialogImageView.setVisibility(View.GONE);
				infoText = getString(R.string.rewardsinfo_3);
				Spannable wordtoSpan = new SpannableString(
						infoText);
				wordtoSpan.setSpan(
						new RelativeSizeSpan(1.4f), 0, infoText.indexOf("Accumulate 10 "),
						0); 


				wordtoSpan.setSpan(
						new StyleSpan(android.graphics.Typeface.BOLD), 0, infoText.indexOf("Accumulate 10 "),
						0); 
				// The end is the index of " text." plus 1, so the bold stops just after that
				// leading space and the word "text." itself stays plain.
				wordtoSpan.setSpan(
						new StyleSpan(android.graphics.Typeface.BOLD), infoText.indexOf("+10 "), infoText.indexOf(" text.")+1,
						0); 



				dialogTextView.setText(wordtoSpan);
			} else if (position == 3) {
				dialogImageView.setVisibility(View.GONE);
				infoText = getString(R.string.rewardsinfo_3_2); 
				Spannable wordtoSpan = new SpannableString(
						infoText);
				wordtoSpan.setSpan(
						new RelativeSizeSpan(1.4f), 0, infoText.indexOf("NOTE"),
						0); 
				wordtoSpan.setSpan(
						new StyleSpan(android.graphics.Typeface.BOLD), 0, infoText.indexOf("NOTE"),
						0); 
				// The end is the first colon anywhere in the string, plus 1. With "NOTE:" at index
				// 120 and no earlier colon, the span is 120 to 125 and covers exactly "NOTE:". Any
				// colon earlier in the text would put the end before the start, and setSpan would
				// throw.
				wordtoSpan.setSpan(
						new StyleSpan(android.graphics.Typeface.BOLD), infoText.indexOf("NOTE:"), infoText.indexOf(":")+1,
						0); 
				wordtoSpan.setSpan(
						new ForegroundColorSpan(Color.RED),infoText.indexOf("NOTE:"), infoText.indexOf(":")+1,
						0); 
				wordtoSpan.setSpan(
						new UnderlineSpan(), infoText.indexOf("NOTE:"), infoText.indexOf(":")+1,
						0); 
				dialogTextView.setText(wordtoSpan);		
			} else if (position == 4) {
				dialogImageView.setVisibility(View.GONE);
				infoText = getString(R.string.rewardsinfo_4);
				Spannable wordtoSpan = new SpannableString(
						infoText);
				wordtoSpan.setSpan(
						new RelativeSizeSpan(1.4f), 0, infoText.indexOf("Quickly accumulate"),
						0); 

				wordtoSpan.setSpan(
						new StyleSpan(android.graphics.Typeface.BOLD), 0, infoText.indexOf("Quickly accumulate"),
						0); 
				dialogTextView.setText(wordtoSpan);
			} else if (position == 5) {
				dialogImageView.setVisibility(View.GONE);
				infoText = getString(R.string.rewardsinfo_6);
				Spannable wordtoSpan = new SpannableString(
						infoText);
				wordtoSpan.setSpan(
						new RelativeSizeSpan(1.4f), 0, infoText.indexOf("You can use"),
						0); 
				wordtoSpan.setSpan(
						new StyleSpan(android.graphics.Typeface.BOLD), 0, infoText.indexOf("You can use"),
						0); 


				wordtoSpan.setSpan(
						new StyleSpan(android.graphics.Typeface.BOLD), infoText.indexOf("NOTE:"), infoText.indexOf(":")+1,
						0); 
				wordtoSpan.setSpan(
						new ForegroundColorSpan(Color.RED),infoText.indexOf("NOTE:"), infoText.indexOf(":")+1,
						0); 
				wordtoSpan.setSpan(
						new UnderlineSpan(), infoText.indexOf("NOTE:"), infoText.indexOf(":")+1,
						0); 

				dialogTextView.setText(wordtoSpan);
			} 
			//Fill the views
			dialogView = new LinearLayout(activityRef.get());
			((LinearLayout)dialogView).setOrientation(LinearLayout.VERTICAL);
			LayoutParams Params = new LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);

			dialogView.setLayoutParams(Params);

			((LinearLayout)dialogView).setOrientation(LinearLayout.VERTICAL);
			dialogView.setBackgroundColor(activityRef.get()
					.getResources().getColor(android.R.color.white));

			((LinearLayout)dialogView).addView(dialogImageView);
			((LinearLayout)dialogView).addView(dialogTextView);
			// The ViewPager contract requires the page to be added to the container here and the
			// same object to be returned; destroyItem then removes that object.
			container.addView(dialogView);

			return dialogView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			// The cast holds because every object handed back is the LinearLayout built in
			// instantiateItem.
			container.removeView((LinearLayout) object);
		}

	};
	/**
	 * Serves two roles at once: the number of info pages, and the indicator image that
	 * onPageSelected shows for each page index.
	 */
	private int[] pageImages = new int[] {
			R.drawable.refer_1, R.drawable.refer_2, R.drawable.refer_3,
			R.drawable.refer_4, R.drawable.refer_5, R.drawable.refer_6
	};
	/**
	 * Accordion state. The click handlers keep at most one section open. The field starts with the
	 * redeem section open, but onCreate switches the screen to start with the earn section open
	 * instead.
	 */
	private boolean isVoucherLoaded = false;
	private boolean isEarnOpened = false;
	private boolean isUcoinOpened = true;
	private boolean isVoucherOpened = false;
	ArrayList<String> rewardedNetworks = null;
	
	/**
	 * Weak self-reference handed to tasks, dialogs and SDK calls. onDestroy clears it and sets it
	 * to null, which the SDK listeners check before they use it.
	 */
	private WeakReference<RedeemCoinsActivity> activityRef = new WeakReference<RedeemCoinsActivity>(this);
	/**
	 * Set by several Chartboost delegate callbacks. initAdNetworks shows the "Home Screen"
	 * rewarded video only while this is still false.
	 */
	private boolean chartboostAdded = false;
	/**
	 * Holds the offline error dialog opened by the reload menu item, so onDestroy can dismiss it.
	 */
	private MessageDialog reloadHandle = null;
	private OnPageChangeListener onPageChangeListener = new OnPageChangeListener() {

		// Swaps the indicator to the page's drawable. The null checks and the length check keep a
		// late callback after onDestroy, or an out-of-range position, from doing anything.
		@Override
		public void onPageSelected(int position) {
			try {
				if ((page_indicator != null) && (pageImages != null))
					if (pageImages.length > position) {
						page_indicator.setImageResource(pageImages[position]);
					}

			} catch (Exception e) {
			}
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int state, float arg1, int arg2) {

		}
	};
	/**
	 * Records whether the current storage request came from onResume (true) or from a section init
	 * (false). When it is true, a later denial can end the activity or re-show the dialog.
	 */
	private boolean storagePermissionRequested = false;
	private boolean exitOnPermissionDenied = false;

	private Dialog progressDialog = null;
	private AlertDialog permissionDialog = null;
	/**
	 * isPermissionDenied stops onResume from requesting again once a request or dialog has been
	 * made. isDialogShown limits the permission dialog to one showing per instance.
	 */
	private boolean isPermissionDenied = false;
	private boolean isDialogShown = false;
	
	/**
	 * Starts as every rewarded-video network name. isNetworkAllowed removes each one found in the
	 * ad network table, and removeUnavailableNetworks marks whatever is left as unavailable.
	 */
	ArrayList<String> pendingAdNetworks = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_cashout);

		try {
			// The preferences and the application context are placed in the static AppConfig
			// fields before any AnalyticsLogger call further down.
			if(AppConfig.preferences == null) {
				AppConfig.preferences = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
			}

			AppConfig.appContext = getApplicationContext();
			activity = activityRef.get();

			earnAppsList = (ListView) findViewById(R.id.listView_earnCoins);
			expandableList = (ExpandableListView) findViewById(R.id.expandableListView);
			voucherExpList = (ExpandableListView) findViewById(R.id.expandableListViewVoucher);

			ActionBar actionBar = getActionBar();
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(getString(R.string.rewads));
			actionBar.setBackgroundDrawable(new ColorDrawable(getResources()
					.getColor(R.color.color_rewards)));

			if(getIntent() != null){
				Bundle extras = getIntent().getExtras();
				if (extras != null) {
					fromDeepLink = extras.getBoolean("is_dl", false);
				}
			}
			
			availableUcoins = (TextView) findViewById(R.id.availble_ucoinstext);
			monthlyUcoins = (TextView) findViewById(R.id.monthly_ucoinstext);
			TextView lastTxnStatus = (TextView) findViewById(R.id.lasttxnstatus_text);
			lastTxnStatusValue = (TextView) findViewById(R.id.lasttxnstatus_value);

			earnUcoins = (TextView) findViewById(R.id.earnucoins_text);
			redeemedUcoins = (TextView) findViewById(R.id.redeemucoins_text);
			redeemedVoucher = (TextView) findViewById(R.id.redeemedvoucher_text);

			AnalyticsLogger.getInstance().applySemiboldFont(availableUcoins);
			AnalyticsLogger.getInstance().applySemiboldFont(monthlyUcoins);
			AnalyticsLogger.getInstance().applyFont(lastTxnStatus, "MyriadPro-Regular.otf");
			AnalyticsLogger.getInstance().applyFont(lastTxnStatusValue, "MyriadPro-Regular.otf");

			AnalyticsLogger.getInstance().applyBoldFont(earnUcoins);
			AnalyticsLogger.getInstance().applyBoldFont(redeemedUcoins);
			AnalyticsLogger.getInstance().applyBoldFont(redeemedVoucher);

			// Has its own catch, so a failure while wiring the toggles still lets the data loading
			// below run.
			try{
				AnalyticsLogger.getInstance().uploadImei();
				// The earn section starts open. The redeem and voucher lists start hidden, and the
				// voucher header stays hidden until initVoucherSection finds at least one voucher.
				isEarnOpened = true;
				isUcoinOpened = false;
				isVoucherOpened = false;

				expandableList.setVisibility(View.GONE);
				redeemedVoucher.setVisibility(View.GONE);
				voucherExpList.setVisibility(View.GONE);

				earnUcoins.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.menuexpand, 0);
				redeemedUcoins.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.menucollapse, 0);
				redeemedVoucher.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.menucollapse, 0);

				// Clicking the earn header closes it if open. If shut, it opens and closes
				// whichever other section is open; the voucher branch applies only once vouchers
				// have loaded.
				earnUcoins.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (isEarnOpened) {
							earnAppsList.setVisibility(View.GONE);
							earnUcoins.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.menucollapse, 0);
							isEarnOpened = false;
						} else {
							earnAppsList.setVisibility(View.VISIBLE);
							earnUcoins.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.menuexpand, 0);

							if (isUcoinOpened) {
								expandableList.setVisibility(View.GONE);
								redeemedUcoins.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.menucollapse, 0);
								isUcoinOpened = false;
							} else if (isVoucherLoaded && isVoucherOpened) {
									earnAppsList.setVisibility(View.VISIBLE);
									voucherExpList.setVisibility(View.GONE);
									redeemedVoucher.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.menucollapse, 0);
									isVoucherOpened = false;
								}
							isEarnOpened = true;
						}
					}
				});

				// Clicking the redeem header toggles its list. When opening, it closes the voucher
				// section if it is loaded and open, or else the earn section.
				redeemedUcoins
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (isUcoinOpened) {
							expandableList.setVisibility(View.GONE);
							redeemedUcoins.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.menucollapse, 0);
							isUcoinOpened = false;
						} else {
							expandableList.setVisibility(View.VISIBLE);
							redeemedUcoins.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.menuexpand, 0);

							if(isVoucherLoaded && isVoucherOpened){
								earnAppsList.setVisibility(View.GONE);
								voucherExpList.setVisibility(View.GONE);
								redeemedVoucher.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.menucollapse, 0);
								isVoucherOpened = false;
							} else if (isEarnOpened) {
								earnAppsList.setVisibility(View.GONE);
								earnUcoins.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.menucollapse, 0);
								isEarnOpened = false;
							}
							isUcoinOpened = true;
						}
					}
				});

				// Clicking the voucher header toggles its list. When opening, it checks and closes
				// the redeem and earn sections independently.
				redeemedVoucher
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						if (isVoucherOpened) {
							voucherExpList.setVisibility(View.GONE);

							redeemedVoucher.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.menucollapse, 0);
							isVoucherOpened = false;
						} else {
							voucherExpList.setVisibility(View.VISIBLE);
							redeemedVoucher.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.menuexpand, 0);

							if(isUcoinOpened){
								expandableList.setVisibility(View.GONE);
								redeemedUcoins.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.menucollapse, 0);
								isUcoinOpened = false;
							}
							if (isEarnOpened) {
								earnAppsList.setVisibility(View.GONE);
								earnUcoins.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.menucollapse, 0);
								isEarnOpened = false;
							}
							isVoucherOpened = true;
						}
					}
				});

			}catch(Exception e){

			}

			// Runs first, so the earn list is built from stored ad networks before the other data
			// is fetched.
			initAdNetworks(); 

			AnalyticsLogger.getInstance().logPageView(activityRef.get(), false);

			// When an update is required, only the verify dialog appears and no earnings are
			// fetched. Otherwise, when online, the earnings and payout history tasks run side by
			// side on THREAD_POOL_EXECUTOR rather than queuing on the serial default executor.
			if (AnalyticsLogger.getInstance().isUpdateRequired(false)) {
				AccountVerifier.getInstance(activityRef.get()).showVerifyDialog(1);
			} else if (AnalyticsLogger.getInstance().isNetworkAvailable()) {
				new EarningsTask(activityRef.get()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				new PayoutHistoryTask(activityRef.get()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}

			//Check if Partner Options do exist, then Load them. Else if there is Internet, trigger a call to fetch the Partner Options
			boolean isOptionsLoaded = AnalyticsLogger.getInstance().hasNonNullValue((SQLiteDatabase) null, "unlokar_poptions", "partnerId");
			if(!isOptionsLoaded){
				if(AnalyticsLogger.getInstance().isNetworkAvailable()){
					new PartnerOptionLoader(activityRef.get(),true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			} else{
				//Check if options(uCoins) have been added i.e. Check AppConfig.redeemGifts and if not, load them from SQLite
				loadUcoinsOrFallback();
			}
			// The partners (the groups of the redeem list) are fetched here when none are stored yet.
			if(!AnalyticsLogger.getInstance().hasNonNullValue((SQLiteDatabase) null, "unlokar_cashoutpartners", "partnerid")
					&& AnalyticsLogger.getInstance().isNetworkAvailable()){
				// Same pattern for the partner list: the loader starts only when no partner rows
				// exist and the network is up.
				new PartnerImageLoader(activityRef.get(), true, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}

			//Check if Vouchers do exist. If there is Internet, trigger a call to the API.
			boolean isVoucherLoaded = AnalyticsLogger.getInstance().hasNonNullValue((SQLiteDatabase) null, "seltera_vouchers", "partnerId");
			if(!isVoucherLoaded){
				if(AnalyticsLogger.getInstance().isNetworkAvailable()){
					new VoucherFetchTask(activityRef.get(),true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}else{
				//Check if Vouchers have been added i.e. Check AppConfig.redeemHistory and if not, load them from SQLite
				loadVoucherOrFallback();
			}


			// Loads the stored earnings and renders the counts straight away, without waiting for
			// the tasks started above.
			AnalyticsLogger.getInstance().loadUserEarnings();
			updateUcoinTexts();

			expandableList.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
			// Keeps a single group open. For example, with group 2 open, expanding group 4
			// collapses 2 and records 4, while expanding the recorded group again collapses
			// nothing.
			expandableList.setOnGroupExpandListener(new OnGroupExpandListener() {
				@Override
				public void onGroupExpand(int groupPosition) {
					if (groupPosition != lastExpandedPosition) {
						expandableList.collapseGroup(lastExpandedPosition);
					}
					lastExpandedPosition = groupPosition;
				}
			});

			expandableList
			.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
				@Override
				public void onGroupCollapse(int groupPosition) {
				}
			});

			expandableList
			.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent,
						View v, int groupPosition, int childPosition,
						long id) {

					// valueAt turns the list position into a partner. The partner's options come
					// from redeemGifts by partnerId, and childPosition indexes that list. A
					// missing partner, missing list or out-of-range child is ignored; otherwise
					// the cash-out flow opens with the option's rupees, uCoins and type.
					Voucher group = groupItems
							.valueAt(groupPosition);
					if(group != null){
						Bitmap bitmap = group.getImage();
						int partnerId = group.getPartnerId();
						ArrayList<PartnerOption> dataArray = AppConfig.redeemGifts.get(partnerId);
						if (dataArray != null) {
							if(dataArray.size() > childPosition) {
								PartnerOption child = dataArray.get(childPosition);
								if(child != null){
									int displayValue = child.getRupees();
									int ucoinsReq = child.getUcoins();
									int optionId = child.getType();

									CashOutManager.getInstance(activityRef.get())
									.show(partnerId, displayValue,
											ucoinsReq, bitmap, optionId);
								}
							}
						}
					}
					// Returning false leaves the click unconsumed, so the list still does its
					// default handling.
					return false;
				}
			});

			voucherExpList.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
			voucherExpList.setOnGroupExpandListener(new OnGroupExpandListener() {
				@Override
				public void onGroupExpand(int groupPosition) {
					if (groupPosition != lastExpandedPositionVou) {
						voucherExpList.collapseGroup(lastExpandedPositionVou);
					}
					lastExpandedPositionVou = groupPosition;
				}
			});

			voucherExpList
			.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
				@Override
				public void onGroupCollapse(int groupPosition) {

				}
			});

			voucherExpList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent,
						View v, int groupPosition, int childPosition,
						long id) {
					try{

						// Rejects an empty voucher cache or a group position past its end. keyAt
						// then turns the position into the partner id used as the key.
						if(AppConfig.redeemHistory.size() == 0)
							return false;
						if(AppConfig.redeemHistory.size() <= groupPosition)
							return false;
						
						int keyVal = AppConfig.redeemHistory.keyAt(groupPosition);
						if(AppConfig.redeemHistory.indexOfKey(keyVal)<0){
							return false;
						} else {
							ArrayList<Voucher2> shownList = AppConfig.redeemHistory.get(keyVal);

							// Passes the partner's voucher list, the partner id and the clicked
							// child position as "displayV". The list goes in as a Serializable
							// ArrayList, so its Voucher2 elements must be serializable for the
							// intent to carry them.
							Intent webIntent = new Intent(getApplicationContext(), WebActivity_Redeem.class);
							webIntent.putExtra("voucherList", shownList);
							webIntent.putExtra("partnerId", keyVal);
							webIntent.putExtra("displayV", childPosition);
							webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(webIntent);
						}
					}catch(Exception e){

					}
					return false;
				}
			});

			// Shows the limit dialog when either the "uCoinLimit" or the "rupeeLimit" preference
			// is non-zero.
			if((AnalyticsLogger.getInstance().getInt("uCoinLimit", 0) != 0) || 
					(AnalyticsLogger.getInstance().getInt("rupeeLimit", 0) != 0)){
				if(activityRef != null) {
					RedeemLimitDialog.getInstance(activityRef.get()).showLimitDialog();
				}
			} 

		} catch (Exception e) {

		}
	}

	/**
	 * Reloads the options from SQLite when the cache holds fewer than 2 option lists or there are
	 * fewer than 3 partners. It builds the section if at least 1 list results. For example, 1
	 * cached list with 5 partners triggers a reload, and a reload that yields 1 list still builds
	 * the section. With nothing loaded it fetches when online or shows the offline message.
	 */
	private void loadUcoinsOrFallback() {
		try{
			if ((AppConfig.redeemGifts == null) || (AppConfig.redeemGifts.size() < 2) || 
					(AppConfig.cashoutPartners == null) || (AppConfig.cashoutPartners.size() < 3)){
				AppConfig.redeemGifts = AnalyticsLogger.getInstance().getPartnerOptions();
			}

			if((AppConfig.redeemGifts!=null) && (AppConfig.redeemGifts.size() >= 1)){
				initUcoinSection();
			} else {
				if(AnalyticsLogger.getInstance().isNetworkAvailable()){
					new PartnerOptionLoader(activityRef.get(),true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else{
					showNoInternet();
				}
			}
		}catch(Exception e){

		}
	}

	/**
	 * Same as the options path, but the threshold is a single partner's vouchers. When nothing
	 * loads and the device is offline, no message is shown.
	 */
	private void loadVoucherOrFallback() {
		try{
			if ((AppConfig.redeemHistory == null) || (AppConfig.redeemHistory.size() < 1)){
				AppConfig.redeemHistory = AnalyticsLogger.getInstance().getVouchers();
			}

			if((AppConfig.redeemHistory!=null) && (AppConfig.redeemHistory.size() >= 1)){
				initVoucherSection();
				isVoucherLoaded = true;
			} else {
				if(AnalyticsLogger.getInstance().isNetworkAvailable()){
					new VoucherFetchTask(activityRef.get(),true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		}catch(Exception e){

		}
	}
	
	/**
	 * Hides both expandable lists, shows the offline text with its icon, and records "N/A" as the
	 * last transaction status, which setLastTxnStatus also saves to preferences.
	 */
	public void showNoInternet(){
		try{
			TextView noInternetText = (TextView) findViewById(R.id.nointernet_text);

			if(expandableList != null)
				expandableList.setVisibility(View.GONE);
			if(voucherExpList != null)
				voucherExpList.setVisibility(View.GONE);

			noInternetText.setText(R.string.nointernet_redeem);
			noInternetText.setVisibility(View.VISIBLE);
			noInternetText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.not_verified, 0, 0);
			noInternetText.setCompoundDrawablePadding(12);

			AnalyticsLogger.getInstance().applySemiboldFont(noInternetText);
			setLastTxnStatus("N/A");

		}catch(Exception e){}
	}

	/**
	 * Dismisses the progress dialog if it is showing, and only in that case checks storage
	 * readiness and asks for the permission without the onResume exit rule. It then makes sure the
	 * screen size is known and builds the redeem adapter.
	 */
	public void initUcoinSection(){
		try{
			if(progressDialog != null) {
				if (progressDialog.isShowing()) {
					try {
						progressDialog.dismiss();
						if(!AnalyticsLogger.getInstance().isStorageReady()){
							requestStoragePermission(false);
						}
					} catch (Exception e) {

					} finally {
						progressDialog = null;
					}
				}
			}

			// screenWidth and screenHeight hold the screen width and height in pixels. Zero means not
			// yet known. Saved values are tried first, then the live display metrics are read and
			// saved.
			if((AppConfig.screenWidth == 0) || (AppConfig.screenHeight == 0)){
				AnalyticsLogger.getInstance().loadScreenSize();
				if((AppConfig.screenWidth == 0) || (AppConfig.screenHeight == 0)) {
					//The values were not loaded
					DisplayMetrics metrics = new DisplayMetrics();
					this.getWindowManager().getDefaultDisplay()
							.getMetrics(metrics);

					AppConfig.screenWidth = metrics.widthPixels;
					AppConfig.screenHeight = metrics.heightPixels;
					AnalyticsLogger.getInstance().saveScreenSize();
				}
			}

			//Create the udapter and set it
			setupUcoinAdapter();

		}catch(Exception e){

		}
	}

	public void initVoucherSection(){
		try{
			if(progressDialog != null) {
				if (progressDialog.isShowing()) {
					try {
						progressDialog.dismiss();
						if(!AnalyticsLogger.getInstance().isStorageReady()){
							requestStoragePermission(false);
						}
					} catch (Exception e) {

					} finally {
						progressDialog = null;
					}
				}
			}

			if((AppConfig.screenWidth == 0) || (AppConfig.screenHeight == 0)){
				AnalyticsLogger.getInstance().loadScreenSize();
				if((AppConfig.screenWidth == 0) || (AppConfig.screenHeight == 0)) {
					//The values were not loaded
					DisplayMetrics metrics = new DisplayMetrics();
					this.getWindowManager().getDefaultDisplay()
							.getMetrics(metrics);

					AppConfig.screenWidth = metrics.widthPixels;
					AppConfig.screenHeight = metrics.heightPixels;
					AnalyticsLogger.getInstance().saveScreenSize();
				}
			}

			//Check if Vouchers have loaded. If they have, show the section and set the adapter
			if((AppConfig.redeemHistory!=null) && (AppConfig.redeemHistory.size() >= 1)){
				isVoucherLoaded = true;
				redeemedVoucher.setVisibility(View.VISIBLE);
				setupVoucherAdapter();
			}

		}catch(Exception e){

		}
	}

	/**
	 * Loads the partners. If fewer than 3 come back, it reloads the option cache from SQLite and
	 * tries once more. The adapter is set only with 3 or more partners. For example, 2 partners
	 * after the retry while online leaves the list untouched, and the offline message appears only
	 * when offline.
	 */
	public void setupUcoinAdapter() {
		try {
			if (expandableList == null) {
				expandableList = (ExpandableListView) findViewById(R.id.expandableListView);
			}

			if ((groupItems != null) && (groupItems.size() > 0)) {
				groupItems=new SparseArray<Voucher>();
			}

			groupItems=AnalyticsLogger.getInstance().loadCashoutPartners(activityRef.get());
			if((groupItems == null) || (groupItems.size() < 3)){
				AppConfig.redeemGifts = AnalyticsLogger.getInstance().getPartnerOptions();
				groupItems=AnalyticsLogger.getInstance().loadCashoutPartners(activityRef.get());				
			}
			if((groupItems != null) && (groupItems.size() >= 3)){
				redeemAdapter = new RedeemAdapter(activityRef.get(), groupItems);
				expandableList.setAdapter(redeemAdapter);
			}else{
				if(!AnalyticsLogger.getInstance().isNetworkAvailable()){
					showNoInternet();
				}
			}
		} catch (Exception e) {

		}

	}

	/**
	 * Gated on the voucher cache, but the adapter is given groupItems, which setupUcoinAdapter
	 * fills. Until that has run, the adapter receives null.
	 */
	public void setupVoucherAdapter() {
		try {
			if (voucherExpList == null) {
				voucherExpList = (ExpandableListView) findViewById(R.id.expandableListViewVoucher);
			}

			if ((AppConfig.redeemHistory!=null) && (AppConfig.redeemHistory.size() >= 1)) {
				voucherListAdapter = new VoucherListAdapter(activityRef.get(), groupItems);
				voucherExpList.setAdapter(voucherListAdapter);
			} else {
				if(!AnalyticsLogger.getInstance().isNetworkAvailable()){
					showNoInternet();
				}
			}
		} catch (Exception e) {

		}

	}

	/**
	 * Formats the count into the resource string and draws everything before the word "AVAILABLE"
	 * at double size. For example, with a count of 250 the leading number is enlarged. If the word
	 * is missing, indexOf gives -1, setSpan throws, and the catch leaves both texts unchanged.
	 */
	public void updateUcoinTexts() {
		try {
			String update = String
					.format(getString(R.string.rewads_availableucins),
							"" + availableUcoinCount);
			Spannable wordtoSpan = new SpannableString(update);
			wordtoSpan.setSpan(new RelativeSizeSpan(2f), 0,
					update.indexOf("AVAILABLE"), 0); 

			if (availableUcoins != null) {
				availableUcoins.setText(wordtoSpan);
			}

			// The monthly figure is re-read from the "monthlyEarning" preference, defaulting to 0,
			// and stored in the static field before it is formatted.
			monthlyUcoinCount = AnalyticsLogger.getInstance().getInt("monthlyEarning",0);

			update = String.format(getString(R.string.rewads_monthlyucins),
					"" + monthlyUcoinCount);
			wordtoSpan = new SpannableString(update);

			wordtoSpan
			.setSpan(
					new RelativeSizeSpan(2f),
					0,
					update.indexOf("MONTHLY"), 0); 

			if (monthlyUcoins != null) {
				monthlyUcoins.setText(wordtoSpan);
			}
		} catch (Exception e) {

		}

	}

	/**
	 * Saves the status under "lsttxn_status" before touching the view, so the value is stored even
	 * when the view has already been released.
	 */
	public void setLastTxnStatus(String lastTxn){
		try{
			AnalyticsLogger.getInstance().saveString("lsttxn_status", lastTxn);
			if(lastTxnStatusValue != null){
				lastTxnStatusValue.setText(lastTxn);
				lastTxnStatusValue.setVisibility(View.VISIBLE);
			}
		}catch(Exception e){

		}
	}

	/**
	 * The back key reopens the lock screen with the deep-link flag, then finishes with the
	 * slide-out animation. The event still reaches super afterwards.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AnalyticsLogger.getInstance().openLockScreen(fromDeepLink);
			RedeemCoinsActivity.this.finish();
			overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_rewards, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Every branch returns true, including ids not handled here, so the menu always treats the
	 * item as consumed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_reload:
			try{
				if(!AnalyticsLogger.getInstance().isNetworkAvailable()){
					reloadHandle = AnalyticsLogger.getInstance().createErrorDialog(activityRef.get(), "General");
					return true;				
				} else{
					if (AnalyticsLogger.getInstance().isUpdateRequired(false)) {
						AccountVerifier.getInstance(activityRef.get()).showVerifyDialog(1);
					} else {
						// When online and no update is needed, all four fetches restart side by
						// side: earnings, payout history, options and vouchers.
						new EarningsTask	(activityRef.get()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						new PayoutHistoryTask(activityRef.get()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						new PartnerOptionLoader(activityRef.get(),true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						new VoucherFetchTask(activityRef.get(),true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					return true;
				}
			}catch(Exception e){

			}
			return true;
			
		case R.id.action_info:
			try{
				showInfoDialog();
			}catch(Exception e){

			}
			return true;


		case android.R.id.home:
			AnalyticsLogger.getInstance().openLockScreen(fromDeepLink);
			RedeemCoinsActivity.this.finish();
			overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
			return true;

		}
		return true;
	}

	/**
	 * Inflates the info layout and fills its pager before attaching the view to the builder. The
	 * Close button is styled and wired in onShow, because AlertDialog buttons exist only once the
	 * dialog has been shown.
	 */
	public void showInfoDialog() {
		try {
			LayoutInflater inflater = (LayoutInflater) activityRef
					.get()
					.getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
			final View textEntryView = inflater.inflate(
					R.layout.dialog_rewards_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get(),
					R.style.AppCompatAlertDialogStyle_Rewards);
			setupInfoPager(textEntryView);
			builder.setView(textEntryView);
			builder.setNegativeButton("Close", null);

			final AlertDialog dialog = builder.create();
			dialog.setOnShowListener(new OnShowListener() {

				@Override
				public void onShow(DialogInterface arg0) {
					TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
					if(messageText != null) {
						AnalyticsLogger.getInstance().applyFont(messageText, "MyriadPro-Regular.otf");
					}

					// Replacing the negative button's listener means the click runs only this
					// dismiss code instead of the builder's null listener.
					Button closeButton = dialog.getButton(
							DialogInterface.BUTTON_NEGATIVE);

					AnalyticsLogger.getInstance().applyBoldFont(closeButton);

					closeButton.setOnClickListener(new OnClickListener() {
						public void onClick(View view) {
							try{

								if(dialog != null){
									if(dialog.isShowing()){
										dialog.dismiss();
									}
								}

							}catch(Exception e){

							}
						}
					});
				}
			});

			dialog.show();

		} catch (Exception e) {

		}
	}

	/**
	 * Sizes the pager to the full screen width and four tenths of the screen height; for example,
	 * a height of 1920 pixels gives 768. This relies on AppConfig's screen size having been filled
	 * by a section init, because a zero there gives a zero-sized pager.
	 */
	private void setupInfoPager(View view) {
		try {
			page_indicator = (ImageView) view
					.findViewById(R.id.page_indicator);
			page_indicator.setImageResource(pageImages[0]);
			// Integer math multiplies before dividing, so small heights keep their precision; for
			// example, 15 gives 60 / 10 = 6 rather than 0.
			int infoHeight = (4 * AppConfig.screenHeight) / 10;
			infoPager = (AutoScrollViewPager) view.findViewById(R.id.view_pager);

			InfoPagerAdapter infoPagerAdapter = new InfoPagerAdapter();
			infoPager.setAdapter(infoPagerAdapter);
			infoPager.startAutoScroll(5000);
			infoPager.setInterval(10000L);
			infoPager.addOnPageChangeListener(onPageChangeListener);

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					infoPager.getLayoutParams());
			lp.width = AppConfig.screenWidth; 
			lp.height = infoHeight;
			infoPager.setLayoutParams(lp);
		} catch (Exception e) {

		}
	}

	/**
	 * Asks for storage access only while no request or dialog has yet been made. If access is
	 * still missing after a denial made under the exit rule, the activity finishes instead.
	 */
	@Override
	public void onResume(){ 
		super.onResume();
		int permissionCheck = ContextCompat.checkSelfPermission(activityRef.get(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if(permissionCheck != PackageManager.PERMISSION_GRANTED && !isPermissionDenied){
			requestStoragePermission(true);
		} else if(permissionCheck != PackageManager.PERMISSION_GRANTED && isPermissionDenied && exitOnPermissionDenied){
			finish();
			overridePendingTransition(R.anim.pull_in_left,
					R.anim.push_out_right);
		}
		
		// Each SDK receives the resume only while its flag is set. Because these are static flags,
		// their values can come from an earlier instance.
		if(chartboostEnabled){
			Chartboost.onResume(activityRef.get());
		}
		if(ironSourceEnabled){
			IronSource.onResume(this);
		}
		// A new NativeX session is created on every resume, and the reward listener is
		// re-registered with it.
		if(nativeXEnabled){
			MonetizationManager.createSession(getApplicationContext(), "YOUR_NATIVEX_APP_ID", sessionListener);
			MonetizationManager.setRewardListener(rewardListener);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		if(chartboostEnabled){
			Chartboost.onStart(activityRef.get());
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		if (RedeemCoinsActivity.chartboostEnabled) {
			Chartboost.onPause(activityRef.get());
		}
		if (RedeemCoinsActivity.ironSourceEnabled) {
			IronSource.onPause(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

        if (RedeemCoinsActivity.chartboostEnabled) {
			Chartboost.onStop(activityRef.get());
		}

		AnalyticsLogger.getInstance().collectMemory();
	}

	/**
	 * Dismisses every dialog this screen can own, detaches the list listeners and releases the
	 * adapters. The finally block then drops the view references and empties the shared static
	 * caches, so the next open reloads everything from SQLite or the network.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (RedeemCoinsActivity.chartboostEnabled) {
			Chartboost.onDestroy(activityRef.get());
		}

		try{
			if(reloadHandle != null){
				reloadHandle.dismiss();
				reloadHandle = null;
			}

			if(progressDialog != null) {
				if (progressDialog.isShowing()) {
					try {
						progressDialog.dismiss();
					} catch (Exception e) {

					} finally {
						progressDialog = null;
					}
				}
			}
			if(permissionDialog != null) {
				if (permissionDialog.isShowing()) {
					permissionDialog.dismiss();
					permissionDialog = null;
				}
			}

			// These dialog singletons are reached through the application context, so they can be
			// dismissed even though this activity is going away.
			RedeemLimitDialog.getInstance(getApplicationContext()).dismiss();
			AccountVerifier.getInstance(getApplicationContext()).dismiss();
			CashOutManager.getInstance(getApplicationContext()).dismiss();
			VerifyDialog.getInstance(getApplicationContext()).dismiss();
		}catch(Exception e1){

		}


		try {
			if (expandableList != null) {
				expandableList.setOnGroupExpandListener(null);
				expandableList.setOnGroupCollapseListener(null);
				expandableList.setOnChildClickListener(null);
			}
			if (redeemAdapter != null) {
				redeemAdapter.release();
			}
			if (voucherExpList != null) {
				voucherExpList.setOnGroupExpandListener(null);
				voucherExpList.setOnGroupCollapseListener(null);
				voucherExpList.setOnChildClickListener(null);
			}

			if (voucherListAdapter != null) {
				voucherListAdapter.releaseResources();
			}

			if (CashOutManager.instance != null) {
				CashOutManager.instance.reset();
			}
			if (infoPager != null) {
				infoPager.setAdapter(null);
				infoPager.stopAutoScroll();
			}
			AnalyticsLogger.getInstance().collectMemory();
		} catch (Exception e) {

		} finally {
			// Clearing before setting to null also empties the same collection for any other
			// holder of these shared references.
			infoPager = null;
			pageImages = null;
			onPageChangeListener = null;
			page_indicator = null;
			redeemedVoucher = null;
			if(AppConfig.cashoutPartners != null)
				AppConfig.cashoutPartners.clear();
			AppConfig.cashoutPartners = null;

			if(AppConfig.redeemHistory != null)
				AppConfig.redeemHistory.clear();
			AppConfig.redeemHistory = null;
			
			if(AppConfig.redeemGifts != null)
				AppConfig.redeemGifts.clear();
			AppConfig.redeemGifts = null;
			
			earnUcoins = null;
			redeemedUcoins = null;
			redeemedVoucher = null;
			expandableList = null;
			redeemAdapter = null;
			voucherExpList = null;
			voucherListAdapter = null;
			lastTxnStatusValue = null;
			availableUcoins = null;
			groupItems = null;
			// After this point activityRef is null, and the NativeX listeners test for that before
			// fetching again.
			if (activityRef != null) {
				activityRef.clear();
				activityRef = null;
			}
			activity = null;
		}
	}

	/**
	 * The argument is stored as storagePermissionRequested. If "write_ex" is set, which is saved
	 * after a denial with no rationale left to show, the explanatory dialog appears and routes to
	 * system settings; otherwise the system prompt is shown directly with request code 2.
	 */
	public void requestStoragePermission(boolean checkManifestValue){
		try{
			storagePermissionRequested = checkManifestValue;
			int permissionCheck = ContextCompat.checkSelfPermission(activityRef.get(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				boolean checkManifest = AnalyticsLogger.getInstance().getBoolean("write_ex", false);
				if(checkManifest) {
					showPermissionDialog(2, checkManifest);
				} else {
					isPermissionDenied = true;
					ActivityCompat.requestPermissions(activityRef.get(),
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							2);
				}
			} 
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Code 1 explains phone-state access and code 2 explains storage access. The dialog cannot be
	 * cancelled, so OK is the only way out, and the flags set after show stop onResume from asking
	 * again even before the user taps it.
	 */
	private void showPermissionDialog(int requestCode, final boolean checkManifest) {
		if(isDialogShown)
			return;
		permissionDialog = new AlertDialog.Builder(activityRef.get(), R.style.AppCompatAlertDialogStyle_Rewards)
		.create();
		permissionDialog.setTitle("Permission Required");

		final int permission = requestCode;
		if (requestCode == 1) {
			permissionDialog.setMessage(getString(R.string.permission_readphonestate_reward));
		} else if (requestCode == 2) {
			permissionDialog.setMessage(getString(R.string.permission_writestorage));
		}
		// Like AlertDialog in general, this dialog reads the button text and message when it is
		// shown, so they are set before the show call.
		permissionDialog.setCancelable(false);
		permissionDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				isPermissionDenied = true;
				isDialogShown = true;

				if ((permissionDialog != null)) {
					if (permissionDialog.isShowing()) {
						permissionDialog.dismiss();
						permissionDialog = null;
					}
				}

				// For phone state, OK either opens settings or asks the system and saves
				// "read_phone". Either way, a later denial now finishes the activity.
				if(permission==1){
					if(checkManifest){
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						Uri uri = Uri.fromParts("package", getPackageName(), null);
						intent.setData(uri);
						startActivityForResult(intent, settingsRequestCode);
						Toast.makeText(activityRef.get(), activityRef.get().getString(R.string.give_permission_permission_activity), Toast.LENGTH_LONG)
								.show();
					}else{
						ActivityCompat.requestPermissions((Activity)activityRef.get(),new String[]{Manifest.permission.READ_PHONE_STATE},
								1);
						AnalyticsLogger.getInstance().saveBoolean("read_phone", true);
					}
					exitOnPermissionDenied = true;
				}else if(permission==2){
					if(AnalyticsLogger.getInstance().getBoolean("write_ex", false)){
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						Uri uri = Uri.fromParts("package", getPackageName(), null);
						intent.setData(uri);
						startActivityForResult(intent, settingsRequestCode);
						Toast.makeText(activityRef.get(), activityRef.get().getString(R.string.give_permission_storage), Toast.LENGTH_LONG)
								.show();
					}else{
						if(storagePermissionRequested)
							exitOnPermissionDenied = true;
						else
							exitOnPermissionDenied = false;
						ActivityCompat.requestPermissions((Activity)activityRef.get(),new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								2);
					}
						
				}
			}
		});
		permissionDialog.show();

		// Set here as well as in the OK handler, so the one-showing rule holds from the moment the
		// dialog appears.
		isPermissionDenied = true;
		isDialogShown = true;
	}

	/**
	 * Cancelled requests arrive with empty arrays and are skipped. A granted code 1 uploads the
	 * device id, and a granted code 2 rebuilds the redeem adapter.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		if(permissions != null) {
			if (permissions.length > 0) {
				switch (requestCode) {
				case 1: {
					// The length check guards against an empty results array before index 0 is
					// read.
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						AnalyticsLogger.getInstance().uploadImei();
					} else {
						if(exitOnPermissionDenied){
							finish();
							overridePendingTransition(R.anim.pull_in_left,
									R.anim.push_out_right);
						}	else{
							shouldShowRequestPermissionRationale( permissions[0] );
						}
					}
					break;
				}
				case 2: {
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setupUcoinAdapter();
					} else {
						if(exitOnPermissionDenied){
							finish();
							overridePendingTransition(R.anim.pull_in_left,
									R.anim.push_out_right);
						} else{
							// After a denial, a false rationale means the system will not prompt
							// again, so "write_ex" is saved and future requests go to settings.
							// The dialog is re-offered only for onResume requests, and it does
							// nothing if it has already been shown in this instance.
							boolean showRationale = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
							if(!showRationale){
								AnalyticsLogger.getInstance().saveBoolean("write_ex", true);
							}
							if(storagePermissionRequested){
								showPermissionDialog(2, !showRationale);
							}
						}
					}
					break;
				}
				default:
					break;
				}
			}
		}
	}

	private void initAdNetworks() {
		try{

			// A themeId of zero or below counts as unset and is filled from getAge.
			if(AppConfig.themeId <= 0)
				AppConfig.themeId = AnalyticsLogger.getInstance().getAge();

			// Chartboost is set up only when its static flag is already on. The delegate is
			// attached before onCreate so callbacks have a target, and the "Home Screen" rewarded
			// video plays at once if one is cached and none has yet been recorded.
			try {
				if(chartboostEnabled) {
					Chartboost.a(false);
					Chartboost.setDelegate(chartboostListener);
					Chartboost
							.setLoggingLevel(com.chartboost.sdk.a.a_2.Level.NONE);

					Chartboost.onCreate(this);
					if (Chartboost
							.hasRewardedVideo("Home Screen") && (!chartboostAdded)){
						Chartboost.showRewardedVideo("Home Screen");
					}
				}
			} catch (Exception e3) {

			}
	
			// The rewarded-video network names come from the rewardedVideo_ads array. They fill
			// both the lookup list and the pending list before loadNetworkList checks them against
			// the table.
			String[] rewardAdNetworksArray = getResources().getStringArray(R.array.rewardedVideo_ads);
			rewardedNetworks = new ArrayList<String>(Arrays.asList(rewardAdNetworksArray));
			
			pendingAdNetworks.addAll(rewardedNetworks);

			// Building from the stored table first gives an earn list right away. The
			// AdNetworksTask below then refreshes the networks when online.
			loadNetworkList(true);
			
			if(AnalyticsLogger.getInstance().isNetworkAvailable()){
				new AdNetworksTask(activityRef.get(),true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			
		}catch (Exception e2) {

		}
	}
	
	private ArrayList<VoucherDetails> networks=null;

	/**
	 * Queries the table first, then marks still-pending networks unavailable, so the pending list
	 * must be filled beforehand. IronSource is initialised only when its flag is on and the caller
	 * asks for it. runOnUiThread lets this be called from any thread, and it runs at once when
	 * already on the UI thread.
	 */
	public void loadNetworkList(boolean checkIronSource) {
		try {
			queryAdNetworks(checkIronSource);
			
			removeUnavailableNetworks();
			
			if(ironSourceEnabled) {
				if(checkIronSource) {
					AnalyticsLogger.getInstance().initIronSource(this.activityRef.get());
				}
			}

			// If the table was missing or yielded no rows, the list keeps whatever adapter it
			// already had.
			if ((networks != null) && (networks.size() != 0)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try{
						earnAppsList = (ListView) findViewById(R.id.listView_earnCoins);
						earnListAdapter = new PartnerListAdapter(activityRef.get(),R.layout.list_group, networks);
						earnAppsList.setAdapter(earnListAdapter);
						} catch(Exception e){
							
						}
					}
				});
			}
		} catch (Exception e) {
		
		}
	}

	/**
	 * A missing table triggers a network fetch only when checkIronSource is true, which keeps a
	 * reload from starting another fetch. Rows are read in displayId order, each networkImage
	 * passes through isNetworkAllowed, and a row with a bad column is skipped on its own.
	 */
	private void queryAdNetworks(boolean checkIronSource){
		SQLiteDatabase db=null;
		Cursor cursor=null;
		try{
			db = AppDatabase.getInstance().ensureReadable(db);
			boolean isTablePresent = AnalyticsLogger.getInstance().tableExists(db, "seltera_adnetworks");
			if(!isTablePresent){
				//Triggers a fetch for ad networks
				if(AnalyticsLogger.getInstance().isNetworkAvailable()){
					if(checkIronSource) {
						new AdNetworksTask(activityRef.get(), true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			} else{
				// The table name is fixed text, so the raw query takes no arguments.
				cursor = db.rawQuery("Select * FROM 'seltera_adnetworks' order by displayId asc",null);

				if(cursor !=null && cursor.getCount()>0){
					networks = new ArrayList<VoucherDetails>(4);
					while (cursor.moveToNext()){
						try{
							VoucherDetails entry = new VoucherDetails();
							String imageName = cursor.getString(cursor.getColumnIndexOrThrow("networkImage"));
							
							// Rows whose image name is a rewarded-video network are left out of
							// the earn list. isNetworkAllowed handles them as availability markers
							// instead.
							if(isNetworkAllowed(imageName)){
								entry.setDisplayId(cursor.getInt(cursor.getColumnIndexOrThrow("displayId")));
								entry.setNetworkName(cursor.getString(cursor.getColumnIndexOrThrow("networkName")));
								entry.setNetworkImage(imageName);
	
								networks.add(entry);
							}
						}catch (Exception e){

						}
					}
				}
			}
		}catch(Exception e){
		}finally{
			// The cursor is closed on every path, including exceptions thrown while reading rows.
			if(cursor!=null)
				cursor.close();
		}
	}
	
	/**
	 * Returns false for names in the rewarded-video list after saving them as true and removing
	 * them from the pending list. For any other name it returns true and may switch on IronSource
	 * or NativeX. For example, if the array holds two names and the table one of them, that one is
	 * saved true and hidden, while the other stays pending and is later saved false.
	 */
	private boolean isNetworkAllowed(String imageName) {
		try {
			if((rewardedNetworks != null) && (rewardedNetworks.size() > 0)
					&& (imageName != null) && rewardedNetworks.contains(imageName)){
				AnalyticsLogger.getInstance().saveBoolean(imageName, true);
				pendingAdNetworks.remove(imageName);
				return false;
			}
			if((imageName != null) && (imageName.length() > 0)){
				if(imageName.equalsIgnoreCase(getString(R.string.is_networkName))){
					ironSourceEnabled = true;
				} else if(imageName.equalsIgnoreCase(getString(R.string.nx_networkName))){
					nativeXEnabled = true;
				}
			}
		} catch(Exception e){
			
		}
		
		return true;
	}
	
	/**
	 * Saves false for every name still pending and switches Chartboost off if its name is among
	 * them. Names are not removed here, so repeated calls save the same values again.
	 */
	private void removeUnavailableNetworks() {
		try {
			if(pendingAdNetworks != null){
				if(pendingAdNetworks.size() > 0){
					for(String rewardNetwork : pendingAdNetworks){
						AnalyticsLogger.getInstance().saveBoolean(rewardNetwork, false);
						if(rewardNetwork != null){
							if(rewardNetwork.equalsIgnoreCase(getString(R.string.cb_networkName))){
								chartboostEnabled = false;
							} 
						}
					}
				}
			}
		} catch(Exception e){
			
		}
	}

	/**
	 * Once a NativeX session succeeds, this prefetches a Player_Generated_Event ad, but only while
	 * NativeX is enabled and the activity has not been destroyed.
	 */
	private SessionListener sessionListener = new SessionListener() {

        @Override
        public void createSessionCompleted(boolean isSuccess, boolean isCachedSession, String errorReason) {
            if (isSuccess) {
				if(nativeXEnabled && (activityRef != null)) {
					MonetizationManager.fetchAd(activityRef.get(), NativeXAdPlacement.Player_Generated_Event, adEventListener);
				}
            }
        }
    };

	/**
	 * Reports each redeemed reward with its amount cast to int and its payout id under the NativeX
	 * network name.
	 */
	private RewardListener rewardListener = new RewardListener() {

        @Override
        public void onRedeem(RedeemRewardData redeemRewardData) {
            for(Reward reward:redeemRewardData.getRewards()){
				int totalUcoins = (int)reward.getAmount();
				String transactionID = reward.getPayoutId();

				//Fall back to a timestamp when the payout id is missing or too short
				if((transactionID == null) || (transactionID.length() < 5)){
					// The fallback id is the current time in yyyyMMddHHmmss form, 14 digits, so
					// fallbacks in the same second share an id.
					Calendar mcurrentTime = Calendar.getInstance();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
					transactionID = sdf.format(mcurrentTime.getTime());
				}

				AnalyticsLogger.getInstance().reportReward(totalUcoins, transactionID, getString(R.string.nx_networkName));
            }
        }
    };

	/**
	 * FETCHED shows the ad only when showReadyAd left one pending and isFetchEnabled is set.
	 * DISMISSED fetches again for the same placement, which relies on adInfo being non-null. Other
	 * events are ignored.
	 */
	private OnAdEventV2 adEventListener = new OnAdEventV2() {
        @Override
        public void onEvent(AdEvent adEvent, AdInfo adInfo, String s) {
            switch (adEvent) {
				case FETCHED:
					if(pendingAdShow && RedeemCoinsActivity.isFetchEnabled) {
						showReadyAd();
					}
				break;
                case DISMISSED:
                    //Fetch again so the next ad is ready
                    if (activityRef != null) {
                        MonetizationManager.fetchAd(activityRef.get(), adInfo.getPlacement(), adEventListener);
                    }
                    break;
                case ERROR:
                    break;
                case NONE:
                    break;
                default:
                    break;
            }
        }
    };

	private boolean pendingAdShow = false;

	/**
	 * Clears the pending flag, then shows the ad if one is ready. If none is ready and NativeX is
	 * on, it marks the ad pending, so the next FETCHED event shows it.
	 */
	public void showReadyAd(){
        try{
			pendingAdShow = false;

			if(MonetizationManager.isAdReady(NativeXAdPlacement.Player_Generated_Event) && nativeXEnabled) {
				MonetizationManager.showReadyAd(activityRef.get(), NativeXAdPlacement.Player_Generated_Event, adEventListener);
			}else{
				//No ad is ready yet; show it once the FETCHED event arrives
				if(nativeXEnabled) {
					pendingAdShow = true;
				}
			}

        } catch (Exception e) {

        }
    }

	/**
	 * Chartboost callbacks: the completion handler records the play and reports the reward under
	 * the Chartboost network name, with a timestamp as the transaction id.
	 */
	public ChartboostDelegate chartboostListener = new ChartboostDelegate() {
        @Override
        public void g(String location) {}

        @Override
        public void c(String location) {
			chartboostAdded = true;
        }

        @Override
        public void e(String location) {}

        @Override
        public void d(String location) {
        	chartboostAdded = true;
        }

        @Override
        public void b(String location) {
        }

        @Override
        public void f(String location) {}

        // The id uses whole seconds, so two completions within one second report the same
        // transaction id.
        @Override
        public void didCompleteRewardedVideo(String location, int reward) {
			chartboostAdded = true;
			try {
				Calendar mcurrentTime = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				String transactionID = sdf.format(mcurrentTime.getTime());
				AnalyticsLogger.getInstance().reportReward(reward, transactionID, getString(R.string.cb_networkName));
			} catch (Exception e) {

			}
        }

        @Override
        public void didFailToLoadRewardedVideo(String location, com.chartboost.sdk.Model.CBError.CBImpressionError error) {
        }

        // Returning true lets every rewarded video Chartboost offers be displayed.
        @Override
        public boolean shouldDisplayRewardedVideo(String params) {
            return true;
        }

    };

}
