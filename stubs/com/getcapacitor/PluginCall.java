// Stand-in for Capacitor's Android runtime (com.getcapacitor), written from this project's callers only.
package com.getcapacitor;

/** One web-layer call: its JSON data, and the outcome handed back to whoever made it. */
public class PluginCall {
    /** Receives a call's outcome: the resolved data, or null and the reject message. */
    public interface Callback {
        void done(JSObject result, String error);
    }

    private final JSObject data;
    private final Callback callback;

    public PluginCall(JSObject data, Callback callback) {
        this.data = data;
        this.callback = callback;
    }

    public String getString(String name) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : null;
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        callback.done(result, null);
    }

    public void reject(String message) {
        callback.done(null, message);
    }
}
