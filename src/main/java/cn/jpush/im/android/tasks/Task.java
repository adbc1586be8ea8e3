/*
 * Holds work that has already finished, as either a result or an error. continueWith runs its
 * continuation at once on the caller's thread and wraps the returned value. continueWithTask
 * returns the continuation's own task. onSuccess passes an error on without running the
 * continuation. A continuation that throws is logged and gives a failed task with a null result.
 */
package cn.jpush.im.android.tasks;

import cn.jpush.im.android.utils.Logger;

/** A finished piece of work: its result, or the error it ended with. Continuations run on the calling thread. */
public final class Task<T> {
    private final T result;
    /**
     * Null on success; onSuccess tests it to decide whether to run the continuation.
     */
    private final Exception error;

    private Task(T result, Exception error) {
        this.result = result;
        this.error = error;
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    public T getResult() {
        return result;
    }

    public <R> Task<R> continueWith(Continuation<T, R> continuation) {
        try {
            // The continuation still runs when this task failed; it then sees a null result
            // through getResult.
            return forResult(continuation.then(this));
        } catch (Exception e) {
            Logger.logException("Task", "continuation failed", e);
            return new Task<>(null, e);
        }
    }

    public <R> Task<R> continueWithTask(Continuation<T, Task<R>> continuation) {
        try {
            return continuation.then(this);
        } catch (Exception e) {
            Logger.logException("Task", "continuation failed", e);
            return new Task<>(null, e);
        }
    }

    public <R> Task<R> onSuccess(Continuation<T, R> continuation) {
        return error != null ? new Task<R>(null, error) : continueWith(continuation);
    }
}
