/*
 * Runs queued ServiceRequests one at a time. The request at index 0 is the one executing, and it
 * stays in the list until its task reports back through onDone, which removes it and starts the
 * next. busy marks that a task is in flight, so enqueue starts work only when idle.
 */
package ve.jmtsolutiontechnologyca.veqr.services;

import java.util.ArrayList;
import java.util.List;

import ve.jmtsolutiontechnologyca.veqr.listeners.TaskCallback;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;

public class RequestManager implements TaskCallback {
    private static RequestManager instance = null;
    private List<ServiceRequest> pending;
    boolean busy;

    private RequestManager() {

        String keepAlive = System.getProperty("http.keepAlive");

        pending = new ArrayList<>();
        busy = false;
    }

    public static RequestManager getInstance() {
        if (instance == null) {
            instance = new RequestManager();
        }
        return instance;
    }

    private void runNext() {
        if (pending.size() > 0) {
            busy = true;
            // The listener is set before execute so that completion reaches onDone, which advances
            // the queue.
            pending.get(0).task.setListener(this);
            pending.get(0).task.execute(pending.get(0).urls);
        }
    }

    @Override
    public void onDone() {
        if (pending.size() > 0) {
            pending.remove(0);
        }

        busy = false;
        runNext();
    }

    public void enqueue(ServiceRequest task) {
        // A request already in the list, per ServiceRequest equality, is ignored.
        if (!pending.contains(task)) {
            // While busy, an IMMEDIATE request goes to index 1, right after the running head and
            // ahead of the waiting ones: [A running, B, C] plus D gives [A, D, B, C].
            if (task.priority == ServiceRequest.RequestPriority.IMMEDIATE) {
                if (busy && pending.size() > 0) {
                    pending.add(1, task);
                }
                else {
                    pending.add(task);
                }
            }
            else {
                pending.add(task);
            }

            // When idle, the new request has just become the only entry or has joined the list,
            // and runNext starts whatever is at index 0.
            if (!busy) {
                runNext();
            }
        }
    }
}
