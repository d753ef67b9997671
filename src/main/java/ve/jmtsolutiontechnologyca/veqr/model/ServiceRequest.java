/*
 * Describes a queued request: the URLs to fetch, the task that handles them, a priority level and
 * a tag that identifies the request.
 */
package ve.jmtsolutiontechnologyca.veqr.model;

import java.io.Serializable;

public class ServiceRequest implements Serializable {

    public String[] urls;
    public ServiceTask task;
    public RequestPriority priority;
    public String tag;

    public enum RequestPriority {
        LOW,
        MEDIUM,
        HIGH,
        IMMEDIATE
    }

    public ServiceRequest(ServiceTask task, String tag, RequestPriority priority, String... urls)
    {
        this.urls = urls;
        this.task = task;
        this.priority = priority;
        this.tag = tag;
    }

    @Override
    public boolean equals(Object obj) {

        if(obj == null || !(obj instanceof ServiceRequest)) {
            return false;
        }

        ServiceRequest other = (ServiceRequest) obj;

        // Requests are equal whenever their tags match, whatever their URLs, task or priority;
        // both tags must be non-null.
        return tag.contentEquals(other.tag);
    }
}
