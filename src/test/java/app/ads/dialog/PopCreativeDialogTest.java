/*
 * Drives the pop-up creative dialogs through the activity's private InitSlot and through
 * SNADS.showPopTypePeriod, against the server from serve(). pop() builds ads on a chosen slot
 * whose icon points at a file written by icon(). Tests check which dialog class each creative id
 * opens and the texts it shows. They also check how back, an outside touch and the close button
 * behave with the cancelable flag on or off, which end-card activity a tap starts, and which
 * status reports follow.
 */
package app.ads.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ads.task.AdTaskManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.widget.TextView;
import com.midevio.ads.AppDownloadInfo;
import com.midevio.ads.R;
import com.midevio.ads.SNADS;
import com.midevio.ads.SdkTestBase;
import com.midevio.ads.task.Slot;
import com.midevio.ads.ui.endcard.EndCardActivity;
import com.midevio.ads.ui.endcard.MarketEndCardActivity;
import com.velneno.pop.merge.fun.MainActivity;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Base64;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PopCreativeDialogTest extends SdkTestBase {
    public static String pop(String uuid, int creative, int downloadType, String slot) {
        // Moves the ad from slot-1 to the given slot and points its icon at {base}/icon.png; the
        // package is named pkg plus the uuid and sized 100.
        return ad(uuid, creative, downloadType, "pkg." + uuid, 100).replace("slot-1", slot)
                .replace("\"icon\":\"\"", "\"icon\":\"{base}/icon.png\"");
    }

    public static void icon(SdkTestBase test) throws Exception {
        // Writes icon.png into the same temporary folder as ads.json.
        Files.write(test.folder.getRoot().toPath().resolve("icon.png"), Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="));
    }

    long reports(String action, String uuid) {
        // Filters on both action and uuid because the creative test shows four ads on one server.
        return server.requests().stream().filter(r -> r.startsWith("/a4/v1/task/status ")
                && r.contains("\"action\":\"" + action + "\"") && r.contains("\"task_uuid\":\"" + uuid + "\"")).count();
    }

    void initSlot() throws Exception {
        // InitSlot is private, so it is called by reflection on a freshly set-up activity with
        // sign-1.
        Method initSlot = MainActivity.class.getDeclaredMethod("InitSlot", String.class);
        initSlot.setAccessible(true);
        initSlot.invoke(Robolectric.buildActivity(MainActivity.class).setup().get(), "sign-1");
    }

    String started() {
        // Fails with a null pointer if no activity was started since the last read.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void initSlotShowsTheAdsPopOnceAndItsTapOpensTheEndCard() throws Exception {
        // Only an ad on this slot id reaches a dialog through InitSlot here; the next test puts
        // its ad on another slot and gets none.
        serve("[" + pop("u1", 1, 1, "YOUR_SLOT_ID") + "]");
        icon(this);
        initSlot();
        await(() -> ShadowDialog.getLatestDialog() instanceof PopCreativeOneDialog);
        PopCreativeOneDialog pop = (PopCreativeOneDialog) ShadowDialog.getLatestDialog();
        // The name view shows a fixed prefix before the ad's app_name, and the money view shows
        // the ad's 1.5.
        assertEquals("下载并打开App u1", pop.nameView.getText().toString());
        assertEquals("1.5", pop.moneyView.getText().toString());
        await(() -> pop.iconView.getDrawable() instanceof BitmapDrawable);
        // The dialog opened by InitSlot ignores back; a tap on its root then closes it and starts
        // EndCardActivity for this download-type-1 ad.
        pop.onBackPressed();
        assertTrue(pop.isShowing());
        pop.rootLayout.performClick();
        assertEquals(EndCardActivity.class.getName(), started());
        assertFalse(pop.isShowing());
        // Reports post asynchronously, so click is awaited; show is checked only after that.
        await(() -> reports("click", "u1") == 1);
        assertEquals(1, reports("show", "u1"));
    }

    @Test
    public void initSlotWithoutAdsShowsTheToastOnceThePollBudgetIsSpent() throws Exception {
        // The only ad is on slot "other", so nothing matches. With delayTask 1, the poller sends
        // two task requests with sign-1, shows the toast, resets delayTask to 90 and opens no
        // dialog.
        serve("[" + pop("u0", 1, 1, "other") + "]");
        AdTaskManager manager = AdTaskManager.getInstance();
        manager.delayTask = 1;
        initSlot();
        await(() -> "未获取到广告素材,请稍后重试".equals(ShadowToast.getTextOfLatestToast())
                && manager.pendingAds == null);
        assertEquals(2, server.requests().stream().filter(r -> r.startsWith("/a4/v1/task/ ") && r.contains("sign-1"))
                .count());
        assertEquals(90, manager.delayTask);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void eachCreativeShowsItsAdAndHonoursCancelableCloseAndClick() throws Exception {
        // Creative ids 2, 3, 4 and 7 map to the Two, Three, Four and One dialogs. Download type 2
        // (u2, u4) opens MarketEndCardActivity and type 1 opens EndCardActivity, matching i % 2 ==
        // 0 below.
        serve("[" + pop("u2", 2, 2, "s2") + "," + pop("u3", 3, 1, "s3") + "," + pop("u4", 4, 2, "s4")
                + "," + pop("u7", 7, 1, "s7") + "]");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Class<?>[] types = {PopCreativeTwoDialog.class, PopCreativeThreeDialog.class, PopCreativeFourDialog.class,
                PopCreativeOneDialog.class};
        int[] taps = {R.id.bg_pop_2, R.id.bg_pop_3, R.id.button, R.id.bg};
        int[] closes = {R.id.pop2_close, R.id.pop3_close, R.id.close, R.id.pop_close};
        for (int i = 0; i < 4; i++) {
            // Index to ad: i=0 gives u2 on s2, and so on up to i=3, which gives u7 on s7.
            String uuid = "u" + "2347".charAt(i);
            Dialog before = ShadowDialog.getLatestDialog();
            SNADS.showPopTypePeriod(main, new Slot.Builder().slotId("s" + uuid.charAt(1)).slotType("pop").appId("a")
                    .appsign("s").builder(), true, empty -> { });
            // The previous dialog is compared so that a new one is detected, and pendingAds must
            // be null so the poller has finished.
            await(() -> ShadowDialog.getLatestDialog() != before && AdTaskManager.getInstance().pendingAds == null);
            Dialog pop = ShadowDialog.getLatestDialog();
            assertEquals(types[i], pop.getClass());
            // Creative 3 repeats the app name in four views, and creative 4 shows money with a
            // suffix.
            if (i == 1) {
                for (int id : new int[] {R.id.appname1, R.id.appname2, R.id.appname3, R.id.appname4}) {
                    assertEquals("App u3", ((TextView) pop.findViewById(id)).getText().toString());
                }
            } else if (i == 2) {
                assertEquals("1.5元", ((TextView) pop.findViewById(R.id.money)).getText().toString());
            }
            // A second dialog of the same class for the same ad, built through the public
            // constructor with cancelable false, while showPopTypePeriod passed true.
            Dialog stay = (Dialog) types[i].getConstructor(Context.class, AppDownloadInfo.class, boolean.class)
                    .newInstance(main, types[i].getField("downloadInfo").get(pop), false);
            // Both get the same dismissal attempt, an outside touch for creative 4 and back for
            // the rest; only the cancelable one closes.
            for (Dialog d : new Dialog[] {stay, pop}) {
                d.show();
                if (i == 2) {
                    d.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
                } else {
                    d.onBackPressed();
                }
            }
            assertTrue(stay.isShowing());
            assertFalse(pop.isShowing());
            // The close button dismisses even the non-cancelable dialog.
            stay.findViewById(closes[i]).performClick();
            assertFalse(stay.isShowing());
            // pop is shown again so that its tap can be checked after the dismissal above.
            pop.show();
            pop.findViewById(taps[i]).performClick();
            assertEquals((i % 2 == 0 ? MarketEndCardActivity.class : EndCardActivity.class).getName(), started());
            assertFalse(pop.isShowing());
            await(() -> reports("click", uuid) == 1 && reports("click_close_on_show", uuid) == 1);
            assertEquals(2, reports("show", uuid));
        }
    }
}
