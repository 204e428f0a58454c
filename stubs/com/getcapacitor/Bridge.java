// Stand-in for the Capacitor host: runs a plug-in's method by name with JSON options, as JavaScript does.
package com.getcapacitor;

import android.app.Activity;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class Bridge {

    private final Activity activity;
    private final Map<String, Plugin> plugins = new HashMap<>();

    public Bridge(Activity activity) {
        this.activity = activity;
    }

    public void registerPlugin(Class<? extends Plugin> pluginClass) throws ReflectiveOperationException {
        Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
        plugin.activity = activity;
        plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
    }

    public PluginCall call(String pluginName, String methodName, String options) throws Exception {
        Plugin plugin = plugins.get(pluginName);
        Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
        PluginCall call = new PluginCall(new JSObject(options));
        // Runs the method synchronously on the caller's thread, whereas Capacitor queues plug-in
        // calls on a background thread.
        method.invoke(plugin, call);
        return call;
    }
}
