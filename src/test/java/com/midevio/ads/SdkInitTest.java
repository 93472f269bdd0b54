package com.midevio.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.util.AppHelper;
import org.json.JSONObject;
import org.junit.Test;

public class SdkInitTest extends SdkTestBase {
    @Test
    public void initSdkPostsUserInitSignedAndReportsSdkSetting() throws Exception {
        serve("[]");
        SNADS.initSDK(app, "user-1", "app-1");
        await(() -> server.requests().stream().anyMatch(r -> r.startsWith("/a4/v1/user/init ")));
        String body = server.requests().stream().filter(r -> r.startsWith("/a4/v1/user/init "))
                .findFirst().get().substring("/a4/v1/user/init ".length());
        JSONObject json = new JSONObject(body);
        assertEquals(SNADS.did(), json.getString("did"));
        assertEquals("user-1", json.getString("appsign"));
        assertEquals("app-1", json.getString("appid"));
        assertEquals(AppHelper.sign(json.getString("ts")), json.getString("token"));
        await(() -> reports("sdk_setting") >= 1);
    }
}
