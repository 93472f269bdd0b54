/*
 * Returns the device identifier from TelephonyManager.getDeviceId after logging it; getNativeValue
 * uses it for the "imei" key.
 */
package com.velneno.pop.merge.fun;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

public class utils {

    public static String getIMEI(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = tm.getDeviceId();
        Log.i("TAG"," IMEI："+imei);
        return imei;
    }

}
