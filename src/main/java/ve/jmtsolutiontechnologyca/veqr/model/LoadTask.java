package ve.jmtsolutiontechnologyca.veqr.model;

import android.os.AsyncTask;

import ve.jmtsolutiontechnologyca.veqr.listeners.TaskCallback;

/**
 * Subclasses override load, which runs on the worker thread, and onResult, which runs on the main
 * thread. Params must be Strings.
 */
public class LoadTask extends AsyncTask {
    TaskCallback listener;

    /**
     * The default returns null, so onResult receives null unless load is overridden.
     */
    protected Contact load(String... url) {
        return null;
    }

    public void notifyListener() {
        if(listener != null) {
            listener.onDone();
        }
    }

    public void setListener(TaskCallback listener) {
        this.listener = listener;
    }

    protected void onResult(Contact contact) {
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return load((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        onResult((Contact) result);
    }
}
