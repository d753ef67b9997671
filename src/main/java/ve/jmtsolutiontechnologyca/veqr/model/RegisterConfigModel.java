/*
 * Holds per-register configuration switches and strings, which Gson fills under the field names
 * or, for a few fields, under short serialized keys. toString turns them back into JSON. Most int
 * fields default to 0 and most strings to empty, but delete_permission starts at 1, ff at "-1" and
 * view_order at Integer.MAX_VALUE. toString writes only a subset of the fields. It nests the two
 * regex models as JSON objects built from their own Gson output, so those objects carry their
 * short keys.
 */
package ve.jmtsolutiontechnologyca.veqr.model;

import com.google.gson.annotations.SerializedName;
import com.google.gson.Gson;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterConfigModel implements Serializable {

    public int traffic = 0;

    //cont limit
    public int cont_limit = 0;

    public int gps = 0;

    public String cont_reset = "";

    public String e = "";

    public int check = 0;
    public int list = 0;
    public int cont_wanted = 0;
    public int export_list = 0;

    public int hide_at_limit = 0;
    /**
     * Gson maps this under va, but toString does not write it, so it is lost on a round trip
     * through the config string.
     */
    @SerializedName("va")
    public int validation = 0;

    @SerializedName("co")
    public int confirmation = 0;
    public ValidateQrRegexModel regexModel;
    public RegexScannerManualModel regexManualModel;

    public int confirm_register = 0;
    public int delete_permission = 1;


    public String info = "";

    public String cp = "";
    public String cf = "";
    public String i = "";
    public String ii = "";
    public int scp = 0;


    public int ccq = 0;
    public int info_always = 0;
    public int ce = 0;
    public int cv = 0;
    public int red = 0;
    public int pin = 0;
    public int up = 0;
    public int pm = 0;
    public int mp3 = 0;
    public String gp = "";
    public String ff = "-1";
    public int ocr = 0;
    public String ocr_v = "";
    public String ocr_t = "";

    @SerializedName("idp")
    public String id_padre = "";
    public String gurl = "";

    public int vhr = 0;
    public int vhl = 0;
    public int vhlf = 0;

    public int qs = 0;

    public int qts = 0;

    public int qtsp = 0;

    public int nce = 0;

    public int ied = 0;

    /**
     * Defaults to the largest int rather than 0; toString does not write it.
     */
    public int view_order = Integer.MAX_VALUE;

    /**
     * Emits JSON rather than a debug string: the keys that the register list gives and that
     * the register table's config column keeps (read back by QrHelper.parseSettings), under the
     * field names. Returns "" if building fails.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        // Starts empty so that a JSONException skips the assignment below and the method still
        // returns a string.
        String data = "";

        try {
            json.put("traffic", traffic);
            json.put("cont_limit", cont_limit);
            json.put("gps", gps);
            json.put("cont_reset", cont_reset);
            json.put("check", check);
            json.put("list", list);
            json.put("cont_wanted", cont_wanted);
            json.put("export_list", export_list);
            json.put("hide_at_limit", hide_at_limit);
            json.put("ccq", ccq);
            // Written under idp, matching the field's Gson key, while the other fields use their
            // own names.
            json.put("idp", id_padre);
            json.put("gurl", gurl);
            json.put("qts", qts);
            json.put("qs", qs);
            json.put("qtsp", qtsp);
            json.put("ce", ce);
            json.put("pm", pm);
            // putOpt with a null value leaves the key out, so a missing model is absent from the
            // JSON rather than written as null. A present model is nested with Gson's short keys
            // (e, t, te, lc, tv).
            json.putOpt("regexManualModel", regexManualModel == null ? null : new JSONObject(new Gson().toJson(regexManualModel)));
            json.putOpt("regexModel", regexModel == null ? null : new JSONObject(new Gson().toJson(regexModel)));
            json.put("e", e);

            data = json.toString();
        }
        catch(JSONException e) {
            // Only JSONException is caught here; the data already put is discarded because data
            // keeps its empty value.
            e.printStackTrace();
        }

        return data;
    }
}
