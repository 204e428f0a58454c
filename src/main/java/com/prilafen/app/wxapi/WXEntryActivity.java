/*
 * Receives WeChat's reply intents, settles the pending Capacitor call held in
 * WechatPay.pluginCall, and finishes.
 */
package com.prilafen.app.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.prilafen.app.plugin.WechatPay;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * WeChat's reply to a login (or a payment) settles the call that WechatPay left in pluginCall.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the API, or with an intent it cannot read, no callback would finish the
        // activity, so it finishes here.
        if (WechatPay.wxAPI == null || !WechatPay.wxAPI.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        PluginCall call = WechatPay.pluginCall;
        if (call != null) {
            if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
                call.reject("请求失败");
            } else if (!(resp instanceof SendAuth.Resp)) {
                call.resolve(new JSObject());
            } else if ("wechat_sdk_auth".equals(((SendAuth.Resp) resp).state)) {
                call.resolve(new JSObject().put("code", ((SendAuth.Resp) resp).code));
            } else {
                call.reject("授权状态不符");
            }
            // Cleared so that a later reply cannot settle the same call twice.
            WechatPay.pluginCall = null;
        }
        finish();
    }
}
