package ve.jmtsolutiontechnologyca.veqr.model;

import java.io.Serializable;

public class QueuedRequest implements Serializable {

    public String[] urls;
    public LoadTask task;
    public Priority priority;
    public String tag;

    /**
     * Ordinal order rises with urgency, from LOW up to IMMEDIATE.
     */
    public enum Priority {
        LOW,
        MEDIUM,
        HIGH,
        IMMEDIATE
    }

    public QueuedRequest(LoadTask task, String tag, Priority priority, String... urls)
    {
        this.urls = urls;
        this.task = task;
        this.priority = priority;
        this.tag = tag;
    }

    /**
     * Requests are equal when their tags match, whatever their task, URLs or priority. A null tag
     * throws.
     */
    @Override
    public boolean equals(Object obj) {

        if(obj == null || !(obj instanceof QueuedRequest)) {
            return false;
        }

        QueuedRequest other = (QueuedRequest) obj;

        return tag.contentEquals(other.tag);
    }
}
