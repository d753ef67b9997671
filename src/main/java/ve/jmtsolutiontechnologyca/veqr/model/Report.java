package ve.jmtsolutiontechnologyca.veqr.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Report {
    public int index = 0;
    public String hurl = "";
    public String hour = "";
    public String model = "";
    public String kind = "V";
    public String number = "";
    public String extra = "";
    public String carrier = "";
    public String status = "";
    public int x = -1;
    public int y = 0;
    public int rate = 0;
    public int travelDistance = 0;
    public String email = "";
    public String username = "";
    public String url = "";
    public Identifier identifier = new Identifier();
    public String passenger = "";
    public String note = "";
    // A report that the user files (the report table): its id, title, description and colour,
    // the intro text (HTML) that InfoActivity shows before its form and whether that intro keeps a
    // "show always" box (infoAlways 1), whether filing it needs a GPS fix (gpsRequired 1), its
    // questions and default answers (JSON arrays as text), and the details of its last filing.
    public String id = "";
    public String title = "";
    public String description = "";
    public String color = "";
    public String info = "";
    public int infoAlways = 0;
    public int gpsRequired = 0;
    public String questions = "";
    public String answers = "";
    public ReportDetails details;


    public Report() {

    }

    /**
     * Uses short keys, e.g. username → "un", passenger → "ps", travelDistance → "d". Only
     * identifier.code is sent, under "lo", and info is left out. Returns "" if building fails.
     */
    public String toJson() {
        JSONObject data = new JSONObject();
        String json = "";

        try {
            data.put("i", index);
            data.put("c", carrier);
            data.put("t", kind);
            data.put("n", number);
            data.put("un", username);
            data.put("ps", passenger);
            data.put("e", extra);
            data.put("h", hour);
            data.put("hu", hurl);
            data.put("m", model);
            data.put("s", status);
            data.put("x", x);
            data.put("y", y);
            data.put("r", rate);
            data.put("d", travelDistance);
            data.put("em", email);
            data.put("lo", identifier.code);
            data.put("u", url);

            json = data.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }
}
