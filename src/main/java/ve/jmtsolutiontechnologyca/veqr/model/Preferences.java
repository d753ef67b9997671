package ve.jmtsolutiontechnologyca.veqr.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Preferences implements Serializable {
    public int traffic = 0;
    public int contLimit = 0;
    public int gps = 0;
    public String contReset = "";
    public int check = 0;
    public int list = 0;
    public int contWanted = 0;
    public int exportList = 0;
    public int hideAtLimit = 0;

    /**
     * Emits JSON rather than a debug string, using snake_case keys such as contLimit → cont_limit
     * and hideAtLimit → hide_at_limit. Returns "" if building fails.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        String data = "";

        try {
            json.put("traffic", traffic);
            json.put("cont_limit", contLimit);
            json.put("gps", gps);
            json.put("cont_reset", contReset);
            json.put("check", check);
            json.put("list", list);
            json.put("cont_wanted", contWanted);
            json.put("export_list", exportList);
            json.put("hide_at_limit", hideAtLimit);

            data = json.toString();
        }
        catch(JSONException e) {
            e.printStackTrace();
        }

        return data;
    }
}
