// Stand-in for a reactive library's observer as the image editor's timer uses it: a StreamObserver of any value.
package unnamed;

public abstract class TimerObserver implements StreamObserver<Object> {
    @Override
    public void onComplete() {
    }
}
