/*
 * Exposes three Capacitor methods to the web layer under the plugin name MMMw: check reports
 * whether WeChat is installed, deal sends a payment request and auth sends a login authorization
 * request. Each method first builds a fresh IWXAPI into the shared static wxAPI. After a
 * successful send, deal and auth leave their call pending and keep it in the static pluginCall. A
 * failed install check or send rejects the call at once.
 */
package com.prilafen.app.plugin;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

@CapacitorPlugin(name = "MMMw")
public class WechatPay extends Plugin {

    /**
     * Overwritten by each plugin method, so it always holds the client made by the most recent
     * call.
     */
    public static IWXAPI wxAPI;
    public static String appKey = "YOUR_WECHAT_APP_ID";
    public static String TAG = "WechatPay";
    /**
     * Call from the latest successful deal or auth, still unsettled; a later success replaces it
     * without settling the earlier one.
     */
    public static PluginCall pluginCall;

    @PluginMethod
    public void check(PluginCall call) {
        wxAPI = WXAPIFactory.createWXAPI(getActivity(), appKey, false);
        boolean isInstalled = wxAPI.isWXAppInstalled();
        JSObject result = new JSObject();
        // The answer is the string "1" or "0" under the key result, not a boolean.
        result.put("result", isInstalled ? "1" : "0");
        call.resolve(result);
    }

    @PluginMethod
    public void deal(PluginCall call) {
        // Unlike check and auth, the third argument here is true, which turns on the SDK's
        // signature check.
        wxAPI = WXAPIFactory.createWXAPI(getActivity(), appKey, true);
        boolean isInstalled = wxAPI.isWXAppInstalled();
        if(!isInstalled){
            call.reject("您还未安装微信");
            return;
        }
        PayReq request = new PayReq();
        request.appId = appKey;
        JSObject data = call.getObject("data");
        // Accept either the merchant-style keys or the SDK-style keys
        request.partnerId = data.has("mch_id") ? data.getString("mch_id") : data.getString("partnerid");
        request.prepayId = data.has("prepay_id") ? data.getString("prepay_id") : data.getString("prepayid");
        request.nonceStr = data.has("nonce") ? data.getString("nonce") : data.getString("noncestr");
        request.timeStamp = data.getString("timestamp");
        request.sign = data.getString("sign");
        // Fixed package value the SDK expects for app payments; every other field comes from the
        // caller's data object.
        request.packageValue = "Sign=WXPay";
        // The returned flag only says whether the request was handed to WeChat, not whether the
        // payment went through.
        boolean isSent = wxAPI.sendReq(request);
        if (isSent) {
            Log.i(TAG, "Payment request has been sent successfully.");
            pluginCall = call;
        } else {
            Log.i(TAG, "Payment request has been sent unsuccessfully.");
            call.reject("发送请求失败");
        }
    }

    @PluginMethod
    public void auth(PluginCall call) {
        wxAPI = WXAPIFactory.createWXAPI(getActivity(), appKey, false);
        boolean isInstalled = wxAPI.isWXAppInstalled();
        if (!isInstalled) {
            call.reject("您还未安装微信");
            return;
        }
        SendAuth.Req request = new SendAuth.Req();
        request.scope = "snsapi_userinfo";
        // Fixed state string sent with the request; the scope asks for access to the user's
        // profile info.
        request.state = "wechat_sdk_auth";
        boolean isSent = wxAPI.sendReq(request);
        if (isSent) {
            Log.i(TAG, "Auth request has been sent successfully.");
            pluginCall = call;
        } else {
            Log.i(TAG, "Auth request has been sent unsuccessfully.");
            call.reject("发送请求失败");
        }
    }
}
