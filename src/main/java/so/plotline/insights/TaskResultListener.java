package so.plotline.insights;

/** Receives the result of a background task. */
public interface TaskResultListener<T> {
    void onTaskResult(T result);
}
