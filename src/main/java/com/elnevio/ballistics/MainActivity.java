/*
 * Starts the Capacitor bridge with the app's plugins and lays the web content out edge to edge,
 * padding it clear of the system bars and the keyboard.
 */
package com.elnevio.ballistics;

import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.activity.EdgeToEdge;
import androidx.core.view.ViewCompat;

import com.capacitorjs.plugins.filesystem.FilesystemPlugin;
import com.capacitorjs.plugins.share.SharePlugin;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BundledCallbacks;

public class MainActivity extends BridgeActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // WebView remote debugging follows the app's debuggable flag, so it is enabled only in
        // debuggable builds.
        boolean debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        WebView.setWebContentsDebuggingEnabled(debuggable);
        // The plugins are registered before super.onCreate, which builds the bridge from the
        // registered list.
        registerPlugin(ElneVioStoragePlugin.class);
        registerPlugin(ElneVioSyncPlugin.class);
        registerPlugin(GarminSharePlugin.class);
        registerPlugin(ElneVioCameraPlugin.class);
        registerPlugin(SharePlugin.class);
        registerPlugin(FilesystemPlugin.class);
        super.onCreate(savedInstanceState);
        // Edge-to-edge drawing lets the content extend under the system bars, and the insets
        // listener below pads it back out from under them.
        EdgeToEdge.enable(this);
        View webContainer = findViewById(android.R.id.content);
        // BundledCallbacks mode 21 pads this view by the insets, so the padded edges show this color.
        webContainer.setBackgroundColor(Color.rgb(21, 26, 19));
        ViewCompat.setOnApplyWindowInsetsListener(webContainer, new BundledCallbacks(21));
        // Asks for a fresh insets pass, so the listener also runs for the window state that
        // already exists.
        ViewCompat.requestApplyInsets(webContainer);
    }
}
