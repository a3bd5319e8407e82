// Stand-in for a reactive library's FlowableEmitter (the app's sources emit nothing through it).
package unnamed;

public interface FlowEmitter<T> {
}
