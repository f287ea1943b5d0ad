package app.seltera.campaign;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Maps the device's active connection onto three int codes and onto matching names. getNetworkName
 * calls getNetworkType and turns the code it returns into a fixed label.
 */
public class NetworkType {
    public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = 2;
    public static int TYPE_NONE = 0;

    public static int getNetworkType(Context context) {
        int connStatus = TYPE_NONE;
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        // No active network leaves TYPE_NONE; so does any active type other than wifi or mobile,
        // such as ethernet.
        if (networkInfo != null) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                connStatus = TYPE_WIFI;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                connStatus = TYPE_MOBILE;
            }
        }
        return connStatus;
    }

    /**
     * Ethernet and other types therefore come back as "NOTCONNECTED", because getNetworkType folds
     * them into TYPE_NONE.
     */
    public static String getNetworkName(Context context) {
        String networkName = "UNKNOWN";

        int type = getNetworkType(context);
        if (type == TYPE_WIFI)
            networkName = "WIFI";
        else if (type == TYPE_MOBILE)
            networkName = "MOBILE";
        else if (type == TYPE_NONE)
            networkName = "NOTCONNECTED";

        return networkName;
    }
}
