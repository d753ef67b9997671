package ve.jmtsolutiontechnologyca.veqr.model;

/**
 * Result type produced by ServiceTask.doInBackground and handed to onPostExecute.
 */
public class HttpResponse {
    public String body = "";
    public int statusCode = 0;
    public String value = "";
}
