// Stand-in for a reactive library's SingleOnSubscribe (the body of SingleValue.create).
package unnamed;

public interface ValueProducer<T> {
    void produce(ValueEmitter<T> emitter);
}
