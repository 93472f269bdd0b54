package app.sdk.core.launch;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import app.util.tools.JsonHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens an app's details page in the phone brand's app market.
 */
public class MarketLauncher {

    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    public static volatile MarketLauncher instance;

    public final Map<String, String> markets = new HashMap<>();

    /**
     * Keys are upper-case and matched exactly, so "Xiaomi" finds nothing; HUAWEI and HONOR, XIAOMI
     * and REDMI, OPPO and ONEPLUS each share one market.
     */
    public MarketLauncher() {
        markets.put("HUAWEI", "com.huawei.appmarket");
        markets.put("HONOR", "com.huawei.appmarket");
        markets.put("XIAOMI", "com.xiaomi.market");
        markets.put("REDMI", "com.xiaomi.market");
        markets.put("OPPO", "com.oppo.market");
        markets.put("ONEPLUS", "com.oppo.market");
        markets.put("VIVO", "com.bbk.appstore");
        markets.put("MEIZU", "com.meizu.mstore");
        markets.put("SAMSUNG", "com.sec.android.app.samsungapps");
        markets.put("LENOVO", "com.lenovo.leos.appstore");
    }

    public static MarketLauncher getInstance() {
        // The unlocked check skips the lock once the instance exists; the second check inside the
        // lock stops two threads that both saw null from building two instances.
        if (instance == null) {
            synchronized (MarketLauncher.class) {
                if (instance == null) {
                    instance = new MarketLauncher();
                }
            }
        }
        return instance;
    }

    /**
     * The market package of an upper-case brand, or "" when the brand has none.
     */
    public String getMarketPackage(String brand) {
        String marketPackage = markets.get(brand);
        return marketPackage == null ? "" : marketPackage;
    }

    public boolean isPackageInstalled(String packageName, Context context) {
        return JsonHelper.isInstalled(context, packageName);
    }

    /**
     * Opens market://details for appPkg, in marketPkg when one is given, else in any market.
     */
    public void launchAppDetail(Context context, String appPkg, String marketPkg) {
        // appPkg is appended to the query as it is, without encoding.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPkg));
        if (!TextUtils.isEmpty(marketPkg)) {
            intent.setPackage(marketPkg);
        }
        // Needed when context is not an Activity, such as the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
