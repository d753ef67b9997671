package ve.jmtsolutiontechnologyca.veqr.model;

/**
 * What the server keeps of a filed report (its id is the reply's "o"): the reminder interval in
 * hours and how many reminders remain, 0 when there are none, the colour the report takes after
 * that filing ("" for its own) and the answers filed (a JSON array as text).
 */
public class ReportDetails {
    public String id = "";
    public int alarmInterval = 0;
    public int alarmFrequency = 0;
    public String color = "";
    public String answers = "";
}
