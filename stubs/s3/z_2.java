// Stand-in for a function interface of the camera library.
package s3;

public interface z_2 {
    Object apply(Object input);
}
