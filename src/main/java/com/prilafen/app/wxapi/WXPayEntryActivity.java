package com.prilafen.app.wxapi;

/**
 * WeChat's reply to a payment, handled as in WXEntryActivity.
 */
public class WXPayEntryActivity extends WXEntryActivity {
}
