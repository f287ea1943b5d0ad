/*
 * Runs the rewards screen end to end with Robolectric against a local test server that keeps each
 * user's balance. Each test signs in anew as a guest, waits until the server knows the device's
 * IMEI, and credits 700 coins through the postback URL an offer wall calls. Most tests open
 * RedeemCoinsActivity as a push would: they pass a redeem notification to
 * NotificationOpenActionHandler and build the activity from the intent it starts. Balances are
 * then checked both on screen and on the server. pick drives the expandable redeem list to a
 * partner's option and returns that option's confirmation dialog.
 */
package app.seltera.redeemucoins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.nativex.monetization.MonetizationManager;
import com.nativex.monetization.business.reward.Reward;
import com.nativex.monetization.communication.RedeemRewardData;
import com.nativex.monetization.listeners.RewardListener;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.time.Duration;
import java.net.URL;
import java.util.ArrayList;

import app.seltera.com.R;
import app.seltera.com.Screens;
import app.seltera.com.SelteraRunner;
import app.seltera.com.TestBackend;
import app.tasks.GuestLoginTask;
import app.utils.AnalyticsLogger;
import onesignal.action.NotificationOpenActionHandler;
import server.StubServer;

/** The rewards screen opened from a "redeem" push, against the stand-in server. */
@RunWith(SelteraRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RewardsTest {
    private StubServer server;
    /**
     * The IMEI the server keys the user by; credit and balance both rely on it.
     */
    private String imei;
    /**
     * Stays null until openFromPush builds an activity, which is why stop checks it.
     */
    private org.robolectric.android.controller.ActivityController<RedeemCoinsActivity> controller;

    @Before
    public void signIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        server = TestBackend.start();
        // Signs in anew on each test's server (the app keeps its session across tests of one run).
        AnalyticsLogger logger = AnalyticsLogger.getInstance();
        imei = logger.getImei();
        // Runs on the thread pool so the main looper stays free for the settle loop below.
        new GuestLoginTask(app).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imei, logger.getUserAgent(), logger.getAndroidId(), "1.0", "1");
        // Polls every 100 ms, at most 100 times (about 10 s), until the server has a user for this
        // IMEI.
        for (int i = 0; i < 100 && server.user(imei) == null; i++)
            Screens.settle(100);
        Screens.settle(500);
        // Every test starts from a balance of 700 coins.
        credit(700);
    }

    @After
    public void stop() {
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    /** An offer wall's postback to the server, as the wall would send it. */
    private void credit(int coins) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl()
                + "/www.service.example/adNetworks-postback/direct-rewards.php?imei=" + imei + "&amount=" + coins).openConnection();
        // getResponseCode is what sends the request, so this assertion also makes the credit
        // happen before the method returns.
        assertEquals(200, c.getResponseCode());
    }

    private int balance() {
        // Reads the balance from the server's record, not the screen. The Number cast accepts
        // whichever numeric type the record holds.
        return ((Number) server.user(imei).get("virtualPointsBalance")).intValue();
    }

    private RedeemCoinsActivity openFromPush() throws Exception {
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = new OSNotification();
        result.notification.payload = new OSNotificationPayload();
        // additionalData with activity=redeem is what routes the open to the rewards screen, as
        // the class check below confirms.
        result.notification.payload.additionalData = new JSONObject().put("activity", "redeem");
        result.action = new OSNotificationAction();
        result.action.type = OSNotificationAction.ActionType.Opened;
        new NotificationOpenActionHandler().notificationOpened(result);
        // The handler starts the activity through the application, so the intent is taken from the
        // application's shadow.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RedeemCoinsActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(RedeemCoinsActivity.class, intent).setup();
        RedeemCoinsActivity screen = controller.get();
        // 6000 ms lets the screen load the balance and the lists.
        Screens.settle(6000);
        return screen;
    }

    private String text(RedeemCoinsActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps option `child` of the redeem group titled `partner` and returns the confirmation shown. */
    private AlertDialog pick(RedeemCoinsActivity screen, String partner, int child) {
        screen.findViewById(R.id.redeemucoins_text).performClick();
        ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.expandableListView);
        // the partner logos come first; the list follows 4 s later
        for (int i = 0; i < 20 && list.getExpandableListAdapter() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Screens.settle(200);
        }
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        int group = 0;
        while (!partner.equals(adapter.getGroup(group))) group++;
        list.expandGroup(group);
        // Converted after expanding, because flat positions count the expanded group's children.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        // performItemClick is given a fresh View as the row; the flat position and child index
        // select the option.
        list.performItemClick(new View(screen), flat, child);
        Screens.settle(200);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** A left fling on the lock screen opens the rewards ("Swipe left to redeem your uCoins"). */
    @Test
    public void leftSwipeOnTheLockScreenOpensTheRewards() {
        app.seltera.com.lockscreen.LockScreenActivity lock = Robolectric.buildActivity(
                app.seltera.com.lockscreen.LockScreenActivity.class, new Intent().putExtra("isFromlock", 1)).setup().get();
        // A move from x 600 to x 100 at the same height over 40 ms: a fast 500 px fling to the
        // left.
        long t = android.os.SystemClock.uptimeMillis();
        lock.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 600, 600, 0));
        lock.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_MOVE, 350, 600, 0));
        lock.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 40, android.view.MotionEvent.ACTION_UP, 100, 600, 0));
        assertEquals(RedeemCoinsActivity.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dashboardShowsTheServersBalanceAndReloads() throws Exception {
        RedeemCoinsActivity screen = openFromPush();
        // The balance text starts with the number and a newline.
        assertTrue(text(screen, R.id.availble_ucoinstext), text(screen, R.id.availble_ucoinstext).startsWith("700\n"));
        // The monthly figure is also 700, because the single 700 credit is all that has been
        // earned.
        assertTrue(text(screen, R.id.monthly_ucoinstext).startsWith("700\n"));
        assertEquals("N/A", text(screen, R.id.lasttxnstatus_value));
        Screens.screenshot(screen, "rewards-dashboard");

        credit(300);
        // The reload menu fetches the balance again: 700 + 300 = 1000.
        shadowOf(screen).clickMenuItem(R.id.action_reload);
        Screens.settle(3000);
        assertTrue(text(screen, R.id.availble_ucoinstext).startsWith("1000\n"));
    }

    @Test
    public void earnListsTheNetworksButTheRewardedVideoOnesAndReportsRewards() throws Exception {
        RedeemCoinsActivity screen = openFromPush();
        ListView list = (ListView) screen.findViewById(R.id.listView_earnCoins);
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((VoucherDetails) list.getAdapter().getItem(i)).getNetworkName());
        // Only these three networks are listed, in this order.
        assertEquals("[ironSource, NativeX, Super Rewards]", names.toString());
        // The chartboost flag is stored as enabled even though no row shows it.
        assertTrue(AnalyticsLogger.getInstance().getBoolean("chartboost", false));

        // NativeX has no ad here: the tap opens nothing.
        View row = list.getAdapter().getView(1, null, list);
        // Row 1 is NativeX.
        row.performClick();
        Screens.settle(300);
        assertEquals(null, shadowOf(screen).getNextStartedActivity());

        // A reward the SDK reports reaches the server.
        controller.pause().resume();
        // After a pause and resume, the listener MonetizationManager holds in its private static
        // field is read by reflection.
        Field f = MonetizationManager.class.getDeclaredField("rewardListener");
        f.setAccessible(true);
        RedeemRewardData data = new RedeemRewardData();
        // The SDK reports 25 coins, so the server balance becomes 700 + 25 = 725.
        data.getRewards().add(new Reward(25, "tx-77001"));
        ((RewardListener) f.get(null)).onRedeem(data);
        Screens.settle(2000);
        assertEquals(725, balance());
    }

    @Test
    public void redeemConfirmsAndTheBalanceDropsOnServerAndScreen() throws Exception {
        RedeemCoinsActivity screen = openFromPush();
        // Option 0 of that group costs 500 for ₹50: 700 − 500 = 200.
        AlertDialog confirm = pick(screen, "Amazon", 0);
        assertTrue(Screens.texts(screen).contains("₹ 50 for 500 uCoins"));
        Screens.screenshot(screen, "rewards-confirm");
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle(2000);
        assertEquals(200, balance());
        assertTrue(text(screen, R.id.availble_ucoinstext).startsWith("200\n"));

        // Short of 1000: refused on the device, nothing sent.
        int sent = server.requests().size();
        // Option 1 costs 1000, more than the 200 left, so the app refuses it with a toast and
        // sends no cashout request.
        pick(screen, "Amazon", 1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle(1000);
        assertEquals(screen.getString(R.string.insufficient_amount), ShadowToast.getTextOfLatestToast());
        assertEquals(200, balance());
        assertFalse(server.requests().subList(sent, server.requests().size()).toString().contains("/cashout"));
    }

    @Test
    public void rechargeAsksPrepaidOrPostpaidAndSendsIt() throws Exception {
        RedeemCoinsActivity screen = openFromPush();
        AlertDialog confirm = pick(screen, "Mobile Recharge", 0);
        // The prepaid/postpaid choice is shown only for recharge.
        assertEquals(View.VISIBLE, confirm.findViewById(R.id.drs_view).getVisibility());
        // prepaid until postpaid is chosen
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle(2000);
        assertFalse(ShadowToast.getTextOfLatestToast().contains("(postpaid)"));
        // The recharge option costs 100: 700 → 600 here, then 500 after the postpaid one.
        assertEquals(600, balance());

        confirm = pick(screen, "Mobile Recharge", 0);
        ((RadioButton) confirm.findViewById(R.id.post)).performClick();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle(2000);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("(postpaid)"));
        assertEquals(500, balance());
        // other partners are not asked
        assertEquals(View.GONE, pick(screen, "Amazon", 0).findViewById(R.id.drs_view).getVisibility());
    }

    @Test
    public void redeemedVoucherShowsValueCodePinAndExpiryAndTheEarnListOpensInItsPlace() throws Exception {
        RedeemCoinsActivity screen = openFromPush();
        // Two redemptions of 500 with 300 credited between them: 700 → 200 → 500 → 0, which leaves
        // two vouchers.
        pick(screen, "Amazon", 0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle(2000);
        credit(300);
        shadowOf(screen).clickMenuItem(R.id.action_reload);
        Screens.settle(3000);
        pick(screen, "Amazon", 0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle(2000);
        // Reloads so the redeemed-voucher list includes the second voucher.
        shadowOf(screen).clickMenuItem(R.id.action_reload);
        Screens.settle(3000);
        screen.findViewById(R.id.redeemedvoucher_text).performClick();
        ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.expandableListViewVoucher);
        list.expandGroup(0);
        // Group 0, child 0 starts the voucher viewer through an intent, which is then built as its
        // own activity.
        list.performItemClick(new View(screen), list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        WebActivity_Redeem voucher = Robolectric.buildActivity(WebActivity_Redeem.class, intent).setup().get();
        String shown = Screens.texts(voucher).toString();
        assertTrue(shown, shown.contains("₹ 50") && shown.contains("Code: ") && shown.contains("PIN: ") && shown.contains("expiry:"));
        // On the first voucher the previous arrow is hidden. After next, the second voucher is the
        // last of two, so only previous shows.
        assertEquals(View.INVISIBLE, voucher.findViewById(R.id.pre_voucher).getVisibility());
        Screens.screenshot(voucher, "rewards-voucher");
        voucher.findViewById(R.id.next_voucher).performClick();
        assertEquals(View.VISIBLE, voucher.findViewById(R.id.pre_voucher).getVisibility());
        assertEquals(View.INVISIBLE, voucher.findViewById(R.id.next_voucher).getVisibility());

        // The earn tab takes the voucher list's place, leaving that list GONE.
        screen.findViewById(R.id.earnucoins_text).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.listView_earnCoins).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void limitNoticeAndHelpCarousel() throws Exception {
        // A rupeeLimit of 2 is the daily sponsor limit.
        AnalyticsLogger.getInstance().saveInt("rupeeLimit", 2);
        RedeemCoinsActivity screen = openFromPush();
        assertTrue(Screens.texts(screen).contains(screen.getString(R.string.earninglimitrupeedailyonly)));
        // Showing the notice resets the stored limit to 0, so it appears only once.
        assertEquals(0, AnalyticsLogger.getInstance().getInt("rupeeLimit", -1));
        // Closes the notice before the menu is used.
        Screens.confirmDialog();

        shadowOf(screen).clickMenuItem(R.id.action_info);
        Screens.settle(300);
        assertTrue(Screens.texts(screen).toString().contains("UCOIN stands for"));
        Screens.screenshot(screen, "rewards-help");
    }

    // ---- rules ----

    /** The (uCoin, rupee) limits ClickReportTask stores pick the notice; 2 is the daily and 3 the hourly sponsor limit. */
    @Test
    public void limitNoticeChoice() {
        Application app = RuntimeEnvironment.getApplication();
        // Each pair is (uCoinLimit, rupeeLimit) and matches messages by index: uCoin only, rupee
        // daily, rupee hourly, and both.
        int[][] limits = {{1, 0}, {0, 2}, {0, 3}, {1, 3}};
        int[] messages = {R.string.earninglimitucoinonly, R.string.earninglimitrupeedailyonly,
                R.string.earninglimitrupeehourlyonly, R.string.earninglimitall};
        // The activity is only created, not set up, and serves as the dialog's host.
        RedeemCoinsActivity host = Robolectric.buildActivity(RedeemCoinsActivity.class).get();
        for (int i = 0; i < limits.length; i++) {
            AnalyticsLogger.getInstance().saveInt("uCoinLimit", limits[i][0]);
            AnalyticsLogger.getInstance().saveInt("rupeeLimit", limits[i][1]);
            RedeemLimitDialog.getInstance(host).showLimitDialog();
            // Dismissed at once; the message is read afterwards from the latest dialog, which
            // still holds its views.
            RedeemLimitDialog.getInstance(host).dismiss();
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertEquals(app.getString(messages[i]), message.getText().toString());
        }
    }

    /** The option label: a donation (type 2) reads "Donate", others the plain rupee value. */
    @Test
    public void cashOutLabels() throws Exception {
        RedeemCoinsActivity screen = openFromPush();
        // Option 0 of the donation group is labelled as a donation: ₹10 for 100 coins.
        pick(screen, "Give India", 0);
        assertTrue(Screens.texts(screen).contains("Donate ₹ 10 for 100 uCoins"));
        assertNotNull(ShadowDialog.getLatestDialog());
    }
}
