/*
 * Tests a feed view built from ad JSON served by the test server. Each row must show its ad's
 * name, money text and icon, and a click on a row must open an end card and report a click. A
 * single show report must cover every ad once the feed becomes visible, and each row's dialog must
 * download its own package. The feed helper serves the ads, parses them with the server's base URL
 * filled in, and attaches them to a freshly set-up MainActivity. bodies then reads back the status
 * reports the server recorded.
 */
package com.midevio.ads.ui;

import static app.ads.dialog.PopCreativeDialogTest.pop;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import app.ads.core.ui.dialog.ApkDownloadDialog;
import app.ads.dialog.PopCreativeDialogTest;
import app.util.tools.JsonHelper;
import com.midevio.ads.AppDownloadInfo;
import com.midevio.ads.SdkTestBase;
import com.midevio.ads.ui.endcard.EndCardActivity;
import com.midevio.ads.ui.endcard.MarketEndCardActivity;
import com.velneno.pop.merge.fun.MainActivity;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ApkDownloadFeedViewTest extends SdkTestBase {
    Activity main;

    /**
     * Serves all ads as one JSON array and also parses each one locally, so the view's infos
     * describe the same ads the server answers with. "{base}" is replaced by the server's base URL
     * so that download links point at the test server.
     */
    ApkDownloadFeedView feed(String... ads) throws Exception {
        serve("[" + String.join(",", ads) + "]");
        List<AppDownloadInfo> infos = new ArrayList<>();
        for (String ad : ads) {
            infos.add(JsonHelper.fromJson(ad.replace("{base}", server.baseUrl()), AppDownloadInfo.class));
        }
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ApkDownloadFeedView feed = new ApkDownloadFeedView(main);
        feed.setData(infos);
        return feed;
    }

    /**
     * A recorded request has the form "path body", so the text after the first space is the JSON
     * body. For example, "/a4/v1/task/status {...}" yields "{...}". Only task/status requests
     * whose action field matches exactly are kept.
     */
    List<String> bodies(String action) {
        return server.requests().stream().filter(r -> r.startsWith("/a4/v1/task/status ")
                && r.contains("\"action\":\"" + action + "\"")).map(r -> r.substring(r.indexOf(' ') + 1))
                .collect(Collectors.toList());
    }

    @Test
    public void feedListsTheAdsReportsOneShowWhenVisibleAndRowsOpenTheirEndCards() throws Exception {
        PopCreativeDialogTest.icon(this);
        // The two ads differ only in id and in the third argument to pop. The loop expects 1 to
        // open EndCardActivity and 2 to open MarketEndCardActivity.
        ApkDownloadFeedView feed = feed(pop("f1", 1, 1, "feed"), pop("f2", 1, 2, "feed"));
        assertEquals(2, feed.itemContainer.getChildCount());
        main.setContentView(feed);
        // Marks the window visible so the feed's visibility-driven show report can fire; idling
        // 100 ms lets the work it posts on the main looper run.
        main.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (int i = 0; i < 2; i++) {
            ApkDownloadItemView row = (ApkDownloadItemView) feed.itemContainer.getChildAt(i);
            assertEquals("App f" + (i + 1), row.nameText.getText().toString());
            assertEquals("+1.5元", row.moneyText.getText().toString());
            // The icon arrives asynchronously, so wait for a BitmapDrawable before clicking the
            // row.
            await(() -> row.icon.getDrawable() instanceof BitmapDrawable);
            row.performClick();
            assertEquals((i == 0 ? EndCardActivity.class : MarketEndCardActivity.class).getName(),
                    shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        // Clicks are reported in the background, so wait for both before counting shows. Exactly
        // one show request must carry both task ids and both request ids, in row order.
        await(() -> bodies("click").size() == 2);
        List<String> shows = bodies("show");
        assertEquals(1, shows.size());
        assertTrue(shows.get(0).contains("{\"task_uuid\":[\"f1\",\"f2\"],\"req_id\":[\"req-f1\",\"req-f2\"]}"));
    }

    @Test
    public void rowDialogDownloadsItsAdWithProgressThenInstall_orBackToDownloadOnFailure() throws Exception {
        ApkDownloadFeedView feed = feed(pop("d1", 1, 1, "feed"),
                pop("d2", 1, 1, "feed").replace("{base}/d2.apk", "http://127.0.0.1:1/d2.apk"));
        // Keeps the 300000 bytes served as d1.apk so they can be compared with the file the first
        // row writes.
        byte[] apk = apk("d1.apk", 300000);
        // The service must be bound before any dialog starts a download.
        bindDownloadService();
        for (int i = 0; i < 2; i++) {
            ApkDownloadDialog dialog = ((ApkDownloadItemView) feed.itemContainer.getChildAt(i)).downloadDialog;
            dialog.show();
            List<String> texts = new ArrayList<>();
            // Records every label the progress button takes, so the whole sequence can be checked
            // once the download ends.
            dialog.progressButton.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                public void afterTextChanged(Editable s) {
                    texts.add(s.toString());
                }
            });
            dialog.progressButton.performClick();
            // A successful download ends on the install label, and a failed one returns to the
            // download label.
            String end = i == 0 ? "安装" : "下载";
            await(() -> texts.contains(end));
            if (i == 0) {
                // limit drops the last entry, so every label before the final one must be a
                // percentage such as "42%".
                assertTrue(texts.stream().limit(texts.size() - 1).allMatch(t -> t.matches("\\d+%")));
                assertEquals(Arrays.asList("100%", "安装"), texts.subList(texts.size() - 2, texts.size()));
                assertArrayEquals(apk, Files.readAllBytes(Paths.get(feed.infos.get(0).getFileName())));
            } else {
                // The failing download never shows a percentage; its only change is back to the
                // download label.
                assertEquals(Arrays.asList("下载"), texts);
            }
        }
    }
}
