package ve.jmtsolutiontechnologyca.veqr.model;

import android.os.AsyncTask;

import ve.jmtsolutiontechnologyca.veqr.listeners.TaskCallback;

/**
 * Subclasses override doInBackground, which runs on the worker thread, and onPostExecute, which
 * runs on the main thread and calls finishTask first. Params must be Strings.
 */
public class ServiceTask extends AsyncTask<String, Void, HttpResponse> {
    TaskCallback listener;

    /**
     * The default returns null, so onPostExecute receives null unless doInBackground is overridden.
     */
    @Override
    protected HttpResponse doInBackground(String... url) {
        return null;
    }

    public void finishTask() {
        if(listener != null) {
            listener.onDone();
        }
    }

    public void setListener(TaskCallback listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(HttpResponse response) {
    }
}
