// Stand-in for the Flutter embedding (io.flutter, not served by the registry): the Dart side's part
// of the channels, for tests and the run launcher.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class DartSide {
    static BinaryMessenger messenger;
    /** Every call native code made to Dart, oldest first. */
    public static final List<MethodCall> invoked = new ArrayList<>();
    /** Told of each call native code makes to Dart as it is made. */
    public static Consumer<MethodCall> listener;

    private DartSide() {
    }

    /** Sends a method call into the named channel as Dart does; a channel with no handler answers notImplemented. */
    public static void call(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = messenger == null ? null : messenger.handlers.get(channel);
        if (handler == null) result.notImplemented();
        else handler.onMethodCall(new MethodCall(method, arguments), result);
    }
}
