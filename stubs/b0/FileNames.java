// Stand-in for the Kotlin string-concatenation helper the code was built with.
package b0;

public final class FileNames {
    public static String u(String first, String second) {
        return first + second;
    }
}
