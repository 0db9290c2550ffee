// Stand-in for the Flutter embedding (io.flutter, not served by the registry): called members only.
package io.flutter.embedding.android;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import io.flutter.embedding.engine.FlutterEngine;

/** Hosts one engine; the app sets up its channels in configureFlutterEngine. */
public abstract class FlutterFragmentActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureFlutterEngine(new FlutterEngine());
    }

    public abstract void configureFlutterEngine(FlutterEngine flutterEngine);
}
