// Stand-in for Capacitor's Filesystem plug-in: registered under its name; nothing here calls its methods.
package com.capacitorjs.plugins.filesystem;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Filesystem")
public class FilesystemPlugin extends Plugin {
}
