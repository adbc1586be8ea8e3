/*
 * Maps a Task<T> to an R in then, which may throw.
 */
package cn.jpush.im.android.tasks;

public interface Continuation<T, R> {
    R then(Task<T> task) throws Exception;
}
