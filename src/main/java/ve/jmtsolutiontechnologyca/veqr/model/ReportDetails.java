package ve.jmtsolutiontechnologyca.veqr.model;

/**
 * What the server keeps of a filed report (its id is the reply's "o"): the reminder interval in
 * hours and how many reminders remain, 0 when there are none.
 */
public class ReportDetails {
    public String id = "";
    public int alarmInterval = 0;
    public int alarmFrequency = 0;
}
