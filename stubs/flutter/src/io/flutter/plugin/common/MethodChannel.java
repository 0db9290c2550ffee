// Stand-in for the Flutter embedding (io.flutter, not served by the registry): called members only.
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        if (handler == null) messenger.handlers.remove(name);
        else messenger.handlers.put(name, handler);
    }

    /** A call from native code to Dart: recorded and told to DartSide's listener. */
    public void invokeMethod(String method, Object arguments) {
        MethodCall call = new MethodCall(method, arguments);
        DartSide.invoked.add(call);
        if (DartSide.listener != null) DartSide.listener.accept(call);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
