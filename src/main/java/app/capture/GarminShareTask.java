package app.capture;

import com.getcapacitor.PluginCall;
import com.elnevio.ballistics.GarminSharePlugin;

/** Runs one of the Garmin share plugin's operations for a call. */
public final class GarminShareTask implements Runnable {
  public final GarminSharePlugin plugin;
  public final PluginCall call;

  public final int kind;

  /**
   * Creates a deferred plugin operation for one call.
   *
   * @param plugin plugin that owns the operation
   * @param call request to process
   * @param kind operation to run
   */
  public GarminShareTask(GarminSharePlugin plugin, PluginCall call, int kind) {
    this.kind = kind;
    this.plugin = plugin;
    this.call = call;
  }

  @Override
  public void run() {
    // Kind 0 opens the shot view. Every other kind runs the pending call. The work runs on
    // whichever thread executes this Runnable.
    switch (kind) {
      case 0:
        GarminSharePlugin.invokeOpenShotView(plugin, call);
        break;
      default:
        GarminSharePlugin.invokePending(plugin, call);
    }
  }
}
