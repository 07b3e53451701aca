package org.jitsi.android.util;

public interface TaskDelegate {
    /**
     * 当多个不同的异步执行同一delegate时，用此flag来区分
     * @param flag
     * @param params
     * @return
     * @throws Exception
     */
    Object doTask(int flag, Object... params) throws Exception;
    /**
     * Called on the UI thread with doTask's result, or null if it threw.
     */
    void taskDone(int flag, Object result);

}
