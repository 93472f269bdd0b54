/*
 * Shared static networking helpers: a lazily built OkHttp client, a JSON media type, two thread
 * pools, the server base URL and a request signature. The signature is the lowercase hex MD5 of a
 * string made from the device id, app id, timestamp and a key, after its first five characters are
 * dropped.
 */
package app.util;

import android.text.TextUtils;

import com.midevio.ads.SNADS;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;

public class AppHelper {

    /**
     * Built on the first getClient call, under LOCK.
     */
    public static OkHttpClient client;

    public static OkHttpClient downloadClient;

    public final static Object LOCK = new Object();

    public static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * The cached pool creates threads on demand, while the scheduler keeps two core threads.
     */
    public static ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(2);

    public static String getBaseUrl() {
        // -Da4.base_url points the SDK at another server (the a4 stand-in on 127.0.0.1 in runs and tests).
        return System.getProperty("a4.base_url", "http://a4.api-service.example:3000");
    }


    /**
     * Holding LOCK for both the check and the build means racing threads create only one client;
     * every timeout is 30 seconds.
     */
    public static OkHttpClient getClient() {
        synchronized (LOCK) {
            if (client == null) {
                return client = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).build();
            }
            return client;
        }
    }
    public static String sign(String ts) {
		String key = "YOUR_SIGN_SALT";
		String str = SNADS.did() + SNADS.appId() + ts + key;
		// Only the characters from index 5 onward are hashed.
		str = str.substring(5);
		if (!TextUtils.isEmpty(str)) {
			String result = "";
			MessageDigest md5;
			try {
				md5 = MessageDigest.getInstance("MD5");
				byte[] bs = md5.digest(str.getBytes());
				StringBuilder stringBuilder = new StringBuilder();
				for (byte b : bs) {
					// Masking with 0xFF maps a signed byte to 0 to 255, and single-digit hex is
					// padded: byte -1 becomes ff and byte 10 becomes 0a, so the 16 digest bytes
					// give 32 characters.
					int v = b & 0xFF;
					String hex = Integer.toHexString(v);
					if (hex.length() == 1) {
						hex = "0" + hex;
					}
					stringBuilder.append(hex);
				}
				result = stringBuilder.toString();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			// If MD5 is unavailable, the result stays empty and an empty string is returned.
			return TextUtils.isEmpty(result) ? "" : result;
		}
		return "";
	}


}
