/*
 * Helpers for short random query identifiers and a text label for the active network.
 */
package cl.pelbeto.micro;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.UUID;

public class Util {
    /**
     * Strips the hyphens from a random UUID, leaving 32 hex digits, and keeps the first 20.
     */
    public static String genQueryId(){
        return UUID.randomUUID().toString().replace("-", "").substring(0, 20);
    }

    public static String getNetworkInfo(Context c){
        ConnectivityManager connectivityManager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager == null){
            return "";
        }
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if(activeNetInfo == null){
            return "";
        }
        // A missing service, network or name yields an empty string. An empty subtype drops the
        // comma, so "WIFI" with "" gives "WIFI", and "MOBILE" with "LTE" gives "MOBILE,LTE".
        if(activeNetInfo.getTypeName() == null || activeNetInfo.getSubtypeName() == null){
            return "";
        }
        return String.format("%s%s%s", activeNetInfo.getTypeName(),
                activeNetInfo.getSubtypeName().length()>0?",":"",
                activeNetInfo.getSubtypeName());
    }
}
