// Stand-in for a reactive library's FlowableOnSubscribe (the body of FlowStream.create).
package unnamed;

public interface FlowSource<T> {
    void subscribe(FlowEmitter<T> emitter);
}
