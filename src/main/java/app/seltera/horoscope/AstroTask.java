/*
 * Runs the profile submission off the main thread behind a modal progress dialog. doInBackground
 * posts the form values, the picked date and time parts and the device time zone, then writes the
 * reply to the database and starts the sign image cache and the feed fetch. Any failure along the
 * way leaves userId at -1. onPostExecute closes the dialog and then either shows a toast or opens
 * the astrology screen for the new profile id.
 */
package app.seltera.horoscope;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import app.seltera.com.R;
import app.seltera.com.lockscreen.LockScreenActivity;
import app.seltera.db.AppDatabase;
import app.seltera.fragment_anim.FragmentTransitionAnimator;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import com.network.api.ApiClient;
import com.network.api.ApiResult;

import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Submits a birth profile from the signup form to the backend, which answers with the sun sign,
 * the day's readings and the numerology. On success the profile is stored (user_data), with its
 * astrology row (stamped today, as ZodiacFeedTask.checkAstrologyUpdate reads it), the sign's
 * picture and the sign's feed, and the astrology hub is shown on it.
 * Parameters: name, gender, dob, tob, latitude, longitude, place, profile image path.
 */
public class AstroTask extends AsyncTask<String, Void, Void> {

    /**
     * Static, so it can be reached from outside the task while it runs; onPostExecute sets it back
     * to null however the dismissal goes.
     */
    public static ProgressDialog progressDialog;
    private final LockScreenActivity activity;
    private final int day;
    private final int month;
    private final int year;
    private final int hour;
    private final int minute;
    private final boolean isForEdit;
    /**
     * Stays -1 unless every step in doInBackground succeeds; onPostExecute reads it to tell
     * success from failure.
     */
    private int userId = -1;

    public AstroTask(LockScreenActivity activity, int day, int month, int year, int hour, int minute, boolean isForEdit) {
        this.activity = activity;
        this.day = day;
        this.month = month;
        this.year = year;
        this.hour = hour;
        this.minute = minute;
        this.isForEdit = isForEdit;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(activity);
        // Not cancelable, so the form can't be left while the request is in flight.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            // The device's zone id is sent to the server and also saved with the profile.
            String timeZone = TimeZone.getDefault().getID();
            JSONObject body = new JSONObject();
            body.put("name", params[0]);
            body.put("gender", params[1]);
            body.put("dob", params[2]);
            body.put("tob", params[3]);
            body.put("day", day);
            body.put("month", month);
            body.put("year", year);
            body.put("hour", hour);
            body.put("minute", minute);
            body.put("latitude", params[4]);
            body.put("longitude", params[5]);
            body.put("location", params[6]);
            body.put("timeZone", timeZone);

            ApiResult result = ApiClient.getInstance().postAuthorized("/astrology/profile", body,
                    AppConfig.appContext.getString(R.string.ws_sbp));
            // Only a 200 reply with a body goes on; any other reply returns with userId still -1.
            if (result.getStatusCode() != 200 || result.getBody() == null)
                return null;
            JSONObject json = new JSONObject(result.getBody());
            // getString throws when sunSign is missing, which lands in the catch and fails the
            // task; the other fields use optString, which gives an empty string when a field is
            // absent.
            String sunSign = json.getString("sunSign");
            AnalyticsLogger.getInstance().saveString("srvrImagePrefix", json.optString("imagePrefix"));

            AppDatabase database = AppDatabase.getInstance();
            database.saveUserData(params[0], params[1], params[2], params[3], day, month, year, hour, minute,
                    params[4], params[5], timeZone, params[6], params[7], isForEdit);
            // The id is looked up again by the submitted values after the save; a negative result
            // ends the task as a failure.
            int id = database.findUserId(params[0], params[1], params[2], params[3], params[4], params[5]);
            if (id < 0)
                return null;
            String imageUrl = ZodiacFeedTask.signImageUrl(sunSign);
            String imagePath = ZodiacFeedTask.signImagePath(sunSign);
            database.saveAstrologyWithUser(id, sunSign, imageUrl, imagePath, json.optString("health"),
                    json.optString("emotional"), json.optString("personal"), json.optString("professional"),
                    json.optString("travel"), json.optString("luck"), null);
            database.saveAstrologyName(id, json.optString("nameAlphabet"), json.optString("radicalNumber"),
                    json.optString("friendlyNumber"), json.optString("favColor"), json.optString("favDay"),
                    json.optString("favGod"), json.optString("favMantra"), json.optString("favMetal"), params[7]);
            AnalyticsLogger.getInstance().cacheImage(imageUrl, imagePath, AppConfig.astrologyPath, false, 1);
            // userId is set only after the feed fetch returns, so an exception anywhere above
            // keeps the failure path.
            ZodiacFeedTask.fetchFeed(id, sunSign);
            userId = id;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Back on the hub when the form was opened from it; otherwise the hub is opened over the form,
     * and dirtyFlag makes its back button pop the form too.
     */
    @Override
    protected void onPostExecute(Void result) {
        try {
            // The dismissal is wrapped in case the activity's window is already gone; the finally
            // clears the static field either way.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception e) {
        } finally {
            progressDialog = null;
        }
        try {
            // A missing reply, a bad reply and a failed save all end here with the same toast.
            if (userId < 0) {
                Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.internetrequired), Toast.LENGTH_SHORT).show();
            } else if (AstroMainFragment.instance != null) {
                activity.getSupportFragmentManager().popBackStack();
                AstroMainFragment.reload(userId);
            } else {
                HoroscopeSignupFragment.dirtyFlag = true;
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                FragmentTransitionAnimator animator = new FragmentTransitionAnimator(activity, transaction,
                        HoroscopeSignupFragment.instance, AstroMainFragment.create(activity, userId, 0), R.id.myfragment);
                animator.replaceFragment(5, "Astrology");
                animator.commitWithBackStack("Astrology");
            }
        } catch (Exception e) {
        }
    }
}
