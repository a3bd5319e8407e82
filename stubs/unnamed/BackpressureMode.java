// Stand-in for a reactive library's BackpressureStrategy (names match RxJava 2's).
package unnamed;

public enum BackpressureMode {
    BUFFER
}
