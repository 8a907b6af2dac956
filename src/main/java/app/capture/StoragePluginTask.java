package app.capture;

import com.getcapacitor.PluginCall;
import com.elnevio.ballistics.ElneVioStoragePlugin;

/** Runs deferred storage plugin work on the owning plugin instance. */
public final class StoragePluginTask implements Runnable {
  public final ElneVioStoragePlugin plugin;
  public final String name;
  public final PluginCall call;

  public final int kind;

  /**
   * Creates a deferred storage operation.
   *
   * @param plugin plugin that owns the operation
   * @param name text argument for the operation
   * @param call request to process
   * @param kind operation to run
   */
  public StoragePluginTask(ElneVioStoragePlugin plugin, String name, PluginCall call, int kind) {
    this.kind = kind;
    this.plugin = plugin;
    this.name = name;
    this.call = call;
  }

  @Override
  public void run() {
    // Kind 0 finishes a restore. Every other kind reads a small file. Both use the name and call
    // captured at construction.
    switch (kind) {
      case 0:
        {
          ElneVioStoragePlugin.runFinishRestore(plugin, name, call);
          break;
        }
      default:
        {
          ElneVioStoragePlugin.runReadSmall(plugin, name, call);
        }
    }
  }
}
