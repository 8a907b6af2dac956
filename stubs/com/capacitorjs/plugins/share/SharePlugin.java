// Stand-in for Capacitor's Share plug-in: registered under its name; nothing here calls its methods.
package com.capacitorjs.plugins.share;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Share")
public class SharePlugin extends Plugin {
}
