/*
 * Runs a TaskDelegate's doTask off the main thread and hands its result to taskDone on the main
 * thread, optionally covering the wait with an indeterminate progress dialog. Callers go through
 * the static execute methods; flag is passed back unchanged to both delegate calls so one delegate
 * can serve several tasks.
 */
package org.jitsi.android.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

public class SimpleOperation extends AsyncTask<Object, Void, Object> {

    public final static String DEFAULT_PROGRESS_TEXT = "正在刷新 ...";
    private final TaskDelegate delegate;
    private final Context activity;
    private ProgressDialog progressDialog;

    private final int flag;
    public  String progressText = DEFAULT_PROGRESS_TEXT;
    private final boolean showProgress;

    /**
     * A null progressText disables the dialog; any other text, even empty, shows it.
     */
    private SimpleOperation(final TaskDelegate delegate, Context activity, final int flag, String progressText) {
        super();
        this.delegate = delegate;
        this.activity = activity;
        this.flag = flag;
        if(progressText == null){
            this.showProgress = false;
        }else{
            this.showProgress = true;
            this.progressText = progressText;
        }

    }

    @Override
    protected void onPreExecute() {
        if (showProgress)
            this.progressDialog = ProgressDialog.show(activity, null, progressText, true);
    }

    /**
     * On cancellation AsyncTask calls this instead of onPostExecute, so taskDone is never invoked
     * and the dialog must be dismissed here.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (showProgress && progressDialog != null) progressDialog.dismiss();
    }

    public static void execute(final TaskDelegate delegate, Context activity) {
        // This short form still shows the dialog with the default text, using flag 0 and no
        // params.
        execute(delegate, activity, 0, DEFAULT_PROGRESS_TEXT);
    }

    /**
     * flag is unboxed for the constructor, so a null Integer throws NullPointerException before
     * the task starts.
     */
    public static void execute(final TaskDelegate delegate, Context activity, final Integer flag, String progressText, final Object... params) {
        SimpleOperation task = new SimpleOperation(delegate, activity, flag, progressText);
        task.execute(params);
    }

    @Override
    protected Object doInBackground(Object... params) {
        Object result = null;
        try {
            // Exceptions from doTask are printed and become a null result, so taskDone cannot tell
            // a failure from a task that returned null.
            result = delegate.doTask(flag, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (progressDialog != null) progressDialog.dismiss();
        delegate.taskDone(flag, result);
    }





}
