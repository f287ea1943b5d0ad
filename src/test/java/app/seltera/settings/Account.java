package app.seltera.settings;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.seltera.com.Screens;
import app.utils.AnalyticsLogger;
import com.network.api.ApiClient;

/** What the account tests share: an account made on the stand-in server, and the dialog and toast on top. */
final class Account {

    private Account() {
    }

    /** Makes an account on the server for this device (as another installation of the app would have). */
    static void registerOnServer(String email, String password) throws Exception {
        JSONObject body = new JSONObject().put("userName", "Asha Rao").put("emailId", email).put("password", password)
                .put("phoneNumber", "9876543210").put("imei", AnalyticsLogger.getInstance().getImei());
        ApiClient.getInstance().post("/user-management/register", body, "test");
    }

    static Dialog top() {
        return ShadowDialog.getLatestDialog();
    }

    static <T extends View> T find(int id) {
        return top().findViewById(id);
    }

    static android.support.v7.app.AlertDialog alert() {
        return (android.support.v7.app.AlertDialog) top();
    }

    /** Presses a button of the alert dialog and lets the work it starts finish. */
    static void press(android.support.v7.app.AlertDialog dialog, int which) {
        Button button = dialog.getButton(which);
        button.performClick();
        Screens.settle(1500);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
