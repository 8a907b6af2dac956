// Stand-in for Capacitor Filesystem's file URI (file/options only names the type).
package filesystem;

public final class FileUri {
}
