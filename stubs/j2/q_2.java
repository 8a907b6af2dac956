// Stand-in for a capture result handed through the capture callbacks.
package j2;

public final class q_2 {
}
