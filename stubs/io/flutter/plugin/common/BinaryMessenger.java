// Stand-in for Flutter's Android embedding: keeps each channel's handler by name and plays the
// Flutter UI's side of the channels, delivering directly on the calling thread (no codec).
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {

    final Map<String, MethodChannel.MethodCallHandler> methodCallHandlers = new HashMap<>();
    final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    // The Flutter UI calls method on the named channel; the reply comes to result.
    public void invokeMethod(String channel, String method, Map<String, Object> arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodCallHandlers.get(channel);
        if (handler == null) {
            result.error("MissingPluginException", "No handler on channel " + channel, null);
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }

    // The Flutter UI listens on the named event channel; its events come to eventSink.
    public void listen(String channel, EventChannel.EventSink eventSink) {
        // A channel with no stream handler throws NullPointerException in this stub; in Flutter
        // the Dart side gets a MissingPluginException instead.
        streamHandlers.get(channel).onListen(null, eventSink);
    }

    // The Flutter UI stops listening on the named event channel.
    public void cancel(String channel) {
        streamHandlers.get(channel).onCancel(null);
    }
}
