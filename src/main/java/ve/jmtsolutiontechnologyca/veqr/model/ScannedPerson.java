package ve.jmtsolutiontechnologyca.veqr.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A person's record: the signed-in user held by AppSession and Session, or a person being
 * registered. Every field starts empty, so callers can test and write them without null checks
 * (state is a Region from the start).
 */
public class ScannedPerson {
    /** The user's unique id from the server ("uuid"); sent as "P" + id in screenname and token. */
    public String id = "";
    public String username = "";
    public String name = "";
    /** Index into the gender list; -1 means none chosen. */
    public int gender = -1;
    public String email = "";
    public String phone = "";
    /** The ID card's QR code as sign-in read it; also the content of the user's own QR code. */
    public String carnet = "";
    /** Photo as base64, with or without a data-URI prefix. */
    public String photo = "";
    public String photoUpdated = "";
    public int birthYear = 0;
    public int birthMonth = 0;
    public int birthDay = 0;
    public Region state = new Region();
    /** Encrypted PIN, "" when no PIN is set. */
    public String pinHash = "";
    public String token = "";
    /** SMS confirmation code, as typed ("ABC 123"). */
    public String code = "";
    public String password = "";

    /** A scanned person's cedula, nationality letter first ("V12345678"). */
    public String cedula = "";
    /** The code the server issued for the phone (the "inverse code" screens show it). */
    public String verificationCode = "";
    /** The bank account given for a bonus (Bono Navidad). */
    public BankAccount bankAccount = new BankAccount();

    public ScannedPerson() {
    }

    /**
     * All fields as JSON. Returns "" if building fails. fromJson reads it back.
     */
    public String toJson() {
        JSONObject data = new JSONObject();
        String json = "";

        try {
            data.put("id", id);
            data.put("username", username);
            data.put("name", name);
            data.put("gender", gender);
            data.put("email", email);
            data.put("phone", phone);
            data.put("carnet", carnet);
            data.put("photo", photo);
            data.put("photo_updated", photoUpdated);
            data.put("birth_year", birthYear);
            data.put("birth_month", birthMonth);
            data.put("birth_day", birthDay);
            data.put("state_id", state.id);
            data.put("state_name", state.name);
            data.put("pin_hash", pinHash);
            data.put("token", token);
            data.put("code", code);
            data.put("password", password);

            json = data.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Reads what toJson wrote. Missing keys keep their defaults; null, empty or broken text gives
     * an empty person.
     */
    public static ScannedPerson fromJson(String json) {
        ScannedPerson person = new ScannedPerson();
        if (json == null || json.isEmpty()) {
            return person;
        }

        try {
            JSONObject data = new JSONObject(json);
            person.id = data.optString("id", "");
            person.username = data.optString("username", "");
            person.name = data.optString("name", "");
            person.gender = data.optInt("gender", -1);
            person.email = data.optString("email", "");
            person.phone = data.optString("phone", "");
            person.carnet = data.optString("carnet", "");
            person.photo = data.optString("photo", "");
            person.photoUpdated = data.optString("photo_updated", "");
            person.birthYear = data.optInt("birth_year", 0);
            person.birthMonth = data.optInt("birth_month", 0);
            person.birthDay = data.optInt("birth_day", 0);
            person.state.id = data.optInt("state_id", 0);
            person.state.name = data.optString("state_name", "");
            person.pinHash = data.optString("pin_hash", "");
            person.token = data.optString("token", "");
            person.code = data.optString("code", "");
            person.password = data.optString("password", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return person;
    }

    /**
     * The profile fields the user edits and sends (name, gender, email, birth date, state, photo)
     * in one string, so two snapshots are equal exactly when nothing there changed.
     */
    public String snapshot() {
        return name + "|" + gender + "|" + email + "|" + birthYear + "-" + birthMonth + "-" + birthDay
                + "|" + state.id + "|" + photo;
    }
}
