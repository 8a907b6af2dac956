// Stand-in for the list of Capacitor plug-ins the app bundles by name: each with its class-name alias.
package filesystem;

import java.util.List;

public enum PluginInfo {
    FILESYSTEM("com.capacitorjs.plugins.filesystem.FilesystemPlugin"),
    SHARE("com.capacitorjs.plugins.share.SharePlugin");

    public final List<String> aliases;

    PluginInfo(String... aliases) {
        this.aliases = List.of(aliases);
    }
}
