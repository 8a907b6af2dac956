// Stand-in for Capacitor Filesystem's write options (file/options only names the type).
package filesystem;

public final class WriteOptions {
}
