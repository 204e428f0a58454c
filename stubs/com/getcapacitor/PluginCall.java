// Stand-in for Capacitor's PluginCall: one call's options and, once settled, its outcome.
package com.getcapacitor;

import org.json.JSONException;

public class PluginCall {

    private final JSObject data;
    private JSObject result;
    private String errorMessage;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public JSObject getObject(String name) {
        try {
            return new JSObject(data.getJSONObject(name).toString());
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Stored only, for getResult; Capacitor's resolve and reject instead send the outcome back to
     * JavaScript.
     */
    public void resolve(JSObject result) {
        this.result = result;
    }

    public void reject(String message) {
        this.errorMessage = message;
    }

    public JSObject getResult() {
        return result;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
