package ve.jmtsolutiontechnologyca.veqr.model;

/**
 * A report reminder alarm as stored in the database. reportId is the report details' id; requestCode is
 * the alarm's PendingIntent request code (an integer as text, "" for none); the reminder fires
 * every intervalHours hours, repeatCount more times.
 */
public class AlarmEntry {
    public String reportId = "";
    public String requestCode = "";
    public int repeatCount = 0;
    public int intervalHours = 0;
}
