// Stand-in for the Flutter embedding (io.flutter, not served by the registry): called members only.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/** Carries one engine's channels: the handler of each channel name. */
public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    public BinaryMessenger() {
        // The Dart side talks to the newest engine.
        DartSide.messenger = this;
    }
}
