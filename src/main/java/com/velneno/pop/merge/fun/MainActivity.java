/*
 * Hosts the Unity player and connects it to ad, analytics and login SDKs. onCreate asks SNADS for
 * permissions, starts SplashAdShowActivity in front of this activity and prints the SNADS device
 * id. Pause and resume are reported to MobclickAgent, and resume also logs START_APP to GDTAction.
 * The public methods handle WeChat login, Umeng events, toasts, native values and permission
 * requests. Permission results go to SNADS, and a grant for request code 1 reports an AppsFlyer
 * session.
 */
package com.velneno.pop.merge.fun;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.appsflyer.AppsFlyerLib;
import com.qq.gdt.action.GDTAction;
import com.midevio.ads.SNADS;
import com.midevio.ads.task.Slot;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.umeng.analytics.MobclickAgent;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends UnityPlayerActivity  {
    private boolean isNeedSend = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SNADS.requestPermissionsIfNeed(this);

        Intent intent = new Intent(MainActivity.this, SplashAdShowActivity.class);
        // REORDER_TO_FRONT brings an existing SplashAdShowActivity forward instead of stacking a
        // new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);

        String did = SNADS.did();
        System.out.println("did---->"+did);
    }

    /**
     * Asks SNADS whether the slot has a task; only when it does is the Unity object
     * OtherHttpClient sent OpenWxSlot with an empty argument.
     */
    private void isHaveSlot(String appsign){
        SNADS.checkEmpty(this, new Slot.Builder()
                .slotId("YOUR_SLOT_ID") // 必要 广告位id
                .slotType("pop") // 必要 广告位样式: pop 弹出样式
                .appId(AppApplication.a4Appid) // 必要 应用id
                .appsign(appsign) // 必要 签名
                .builder(), new SNADS.CheckListener() {
            @Override
            public void isEmpty(boolean b) {
                if(b){
                    System.out.println("没任务");
                }else{
                    UnityPlayer.UnitySendMessage("OtherHttpClient","OpenWxSlot", ""); //openSlot
                }
            }
        });
    }


    /**
     * Shows the pop slot through SNADS with false as its flag argument; the user is only told
     * something when no ad material is available.
     */
    private void InitSlot(String appsign){
        System.out.println("执行了");
        SNADS.showPopTypePeriod(this, new Slot.Builder()
                .slotId("YOUR_SLOT_ID") // 必要 广告位id
                .slotType("pop") // 必要 广告位样式: pop 弹出样式
                .appId(AppApplication.a4Appid) // 必要 应用id
                .appsign(appsign) // 必要 签名
                .builder(), false, new SNADS.CheckListener() {
            @Override
            public void isEmpty(boolean b) {
//b 为 true 时,表示没任务
                if (b) {
                    Toast.makeText(MainActivity.this, "未获取到广告素材,请稍后重试", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Logged on every resume, not only the first one.
        GDTAction.logAction("START_APP");
    }

    //微信登录
    public void loginWx(){
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "qq2048";
        // wxApi() returns the instance AppApplication created in onCreate.
        AppApplication.wxApi().sendReq(req);
    }

    //发送事件
    public void sendMsg(String msg){
        Log.d("um>>>>>",msg);
        MobclickAgent.onEvent(this, msg);
    }


    /**
     * Unknown keys return "", and "imei" can return null when the device gives no identifier.
     */
    public String getNativeValue(String key){
        if ("is_channel".equals(key))
            return getString(R.string.is_channel);
        else if("channel".equals(key))
            return getString(R.string.channel);
        else if ("imei".equals(key))
            return utils.getIMEI(this);
        else
            return "";
    }


    public void sendMsgWithUserId(String userId,String msg){
        Log.d("um>>>sendMsgWithUserId",msg);
        HashMap<String ,String > value = new HashMap<>();
        value.put("userid",userId);
        // Only these two events get the extra order fields, and their values are fixed rather than
        // taken from the call.
        if("ad_rv_show".equals(msg) || "red_cash_dialog_click_open".equals(msg)){
            value.put("orderid","11111");
            value.put("item","激励视频");
            value.put("amount","1");
        }

        MobclickAgent.onEvent(this, msg,value);
    }

    public void showToast(String msg){
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }





    /**
     * Empty, so calling it has no effect.
     */
    public void onEventRegister(String eventName, boolean success) {

    }

    public void requestPermission() {
        Log.d("wdsadasdasd>>>>>","zhixsaddasdsadsa1");

        List<String> permissions = new ArrayList<>();
        // Only permissions not yet granted are requested, and request code 1 is the one
        // onRequestPermissionsResult checks.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(this,
                    permissions.toArray(new String[permissions.size()]), 1);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SNADS.onRequestPermissionResult(this, requestCode, permissions, grantResults);
        // Only the first result is checked; if storage was already granted, grantResults[0] refers
        // to READ_PHONE_STATE.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            AppsFlyerLib.getInstance().reportTrackSession(this);
            // The START_APP log here depends on isNeedSend being true.
            if (isNeedSend) {
                GDTAction.logAction("START_APP");
            }
        }
    }
}
