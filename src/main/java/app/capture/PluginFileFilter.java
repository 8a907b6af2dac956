package app.capture;

import com.elnevio.ballistics.GarminSharePlugin;
import com.elnevio.ballistics.ElneVioStoragePlugin;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Filters files for the Garmin share and storage plugins.
 *
 * <p>The filter mode selects which plugin rule to apply.
 */
public final class PluginFileFilter implements FilenameFilter {
  public final int mode;

  /**
   * Creates a filter using a numeric filter mode.
   *
   * @param mode filter rule to apply
   */
  public PluginFileFilter(int mode) {
    this.mode = mode;
  }

  @Override
  public boolean accept(File dir, String name) {
    // Modes 0 to 2 select the Garmin share rules and 3 selects metadata files. Any other value,
    // including a negative one, falls through to the JSON file check.
    switch (mode) {
      case 0:
        return GarminSharePlugin.acceptJsonFileForError(dir, name);
      case 1:
        return GarminSharePlugin.acceptJsonFile(dir, name);
      case 2:
        return GarminSharePlugin.acceptJsonFileForCopy(dir, name);
      case 3:
        return ElneVioStoragePlugin.isMetaFile(dir, name);
      default:
        return ElneVioStoragePlugin.isJsonFile(dir, name);
    }
  }
}
