// Stand-in for Capacitor's Android runtime (com.getcapacitor), written from this project's callers only.
// It does the host's part: creates the registered plugins, delivers web-layer calls to them and
// tells them of the activity's destruction. There is no WebView: a caller hands calls in directly.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends Activity {
    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final Map<String, Plugin> plugins = new HashMap<>();

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.attach(this);
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Cannot create plugin " + pluginClass.getName(), error);
            }
        }
    }

    /** Delivers a web-layer call to the plugin's @PluginMethod; its outcome goes to callback. */
    public void callPlugin(String pluginName, String methodName, JSObject data,
            PluginCall.Callback callback) {
        PluginCall call = new PluginCall(data, callback);
        Plugin plugin = plugins.get(pluginName);
        Method method = null;
        if (plugin != null) for (Method candidate : plugin.getClass().getMethods())
            if (candidate.getName().equals(methodName) && candidate.isAnnotationPresent(PluginMethod.class))
                method = candidate;
        if (method == null) {
            call.reject("\"" + pluginName + "." + methodName + "()\" is not implemented on android");
            return;
        }
        try {
            method.invoke(plugin, call);
        } catch (ReflectiveOperationException error) {
            call.reject(String.valueOf(error.getCause() != null ? error.getCause() : error));
        }
    }

    @Override
    protected void onDestroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
        super.onDestroy();
    }
}
