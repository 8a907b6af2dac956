package app.capture;

import com.elnevio.ballistics.ElneVioStoragePlugin;

import java.util.function.Function;

/**
 * Adapts one of the storage plugin's string functions.
 *
 * <p>The selected mode picks the function to apply.
 */
public final class StoragePluginFunction implements Function<String, Object>{
  public final int mode;

  /**
   * Creates a storage plugin function adapter.
   *
   * @param mode function to invoke
   */
  public StoragePluginFunction(int mode) {
    this.mode = mode;
  }

  @Override
  public Object apply(String name) {
    // Mode 0 creates a record list. Every other mode creates a target list.
    switch (mode) {
      case 0:
        return ElneVioStoragePlugin.createRecordList(name);
      default:
        return ElneVioStoragePlugin.createTargetList(name);
    }
  }
}
