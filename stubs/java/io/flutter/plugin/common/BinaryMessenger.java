/*
 * Stand-in for Flutter's BinaryMessenger: keeps each method channel's handler by channel name, and
 * send delivers a call to a named channel as the Dart side would. A channel without a handler
 * answers notImplemented.
 */
package io.flutter.plugin.common;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class BinaryMessenger {

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new LinkedHashMap<>();

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /** The registered handlers by channel name. */
    public Map<String, MethodChannel.MethodCallHandler> handlers() {
        return Collections.unmodifiableMap(handlers);
    }

    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
