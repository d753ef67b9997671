/*
 * Collects helpers for a QR scanning app: checking document numbers, codes and scanned URLs,
 * making and scaling QR bitmaps, signing requests, parsing server JSON into model objects, and
 * storing small values in shared preferences. The checks chain together: isValidQrUrl and
 * extractCode pick a path by URL prefix and end in isValidDocument, while isValidCode rebuilds two
 * mod-11 check digits through computeCode and computeCheckDigit. Each preference helper opens a
 * private preference file named after its key and stores that one key there, reusing the prefs and
 * prefsEditor fields. buildSignature records its timestamp in lastTimestamp, so getLastTimestamp
 * must be read after it to pair with that signature.
 */
package ve.jmtsolutiontechnologyca.veqr.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import androidx.appcompat.app.AlertDialog;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.android.gms.maps.model.LatLng;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.security.MessageDigest;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.model.Identifier;
import ve.jmtsolutiontechnologyca.veqr.model.MapLocation;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterConfigModel;
import ve.jmtsolutiontechnologyca.veqr.model.RegexScannerManualModel;
import com.google.gson.Gson;
import ve.jmtsolutiontechnologyca.veqr.model.Report;

public class QrHelper {
    /**
     * Every preference helper overwrites this with the file it just opened, and nothing reads it
     * between calls.
     */
    SharedPreferences prefs;
    /**
     * Editor of the most recently opened preference file, replaced on each write.
     */
    SharedPreferences.Editor prefsEditor;
    String lastTimestamp;

    /**
     * Weighted mod-11 check digit over the first 8 digits (short) or 14 digits (long) of id, with
     * weights 3,2,7,6,5,4 repeating. id needs at least that many decimal digits, or substring or
     * valueOf throws. Example for "12345678", short: 3+4+21+24+25+24+21+16 = 138, 138 % 11 = 6,
     * digit 11 - 6 = 5.
     */
    private int computeCheckDigit(String id, Boolean long_identifier)
    {
        long total = 0;
        int[] multipliers;
        if(long_identifier){
            int multiplier[] = {3,2,7,6,5,4,3,2,7,6,5,4,3,2};
            multipliers = multiplier;
        }else{
            int multiplier[] = {3,2,7,6,5,4,3,2};
            multipliers = multiplier;
        }
        int count = 0;

        for (int multiplier : multipliers) {
            total += multiplier * Integer.valueOf(id.substring(count, count + 1));
            count++;
        }
        // Remainder 1 gives 10, which maps to 0, and remainder 0 gives 11, which maps to 1, so the
        // result is always one digit from 0 to 9.
        int digit = (int) (11 - (total % 11));
        if(digit == 10)
            digit = 0;
        if(digit ==  11)
            digit = 1;

        return digit;
    }

    /**
     * Hex-encodes the SHA-512 of the string's bytes in the platform default charset as 128
     * lowercase characters, and returns "" if the digest fails.
     */
    public static String sha512Hex(String unhashedString) {
        String sha512 = "";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            md.update(unhashedString.getBytes());
            byte byteData[] = md.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < byteData.length; i++)
                hexString.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
            sha512 = hexString.toString();
        } catch (Exception e) {
        }
        return sha512;
    }

    /**
     * Returns the two check digits as a two-character string: the first from the 8-digit short
     * form of type plus id, the second from the 14-digit long form of id plus the serial digits.
     */
    private String computeCode(String document_type, String document_id, String check_digit){
        String good_digit1 = String.valueOf(computeCheckDigit(document_type + document_id, false));
        String good_digit2 = String.valueOf(computeCheckDigit(document_id + check_digit, true));

        return good_digit1+good_digit2;
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        view.clearFocus();
        // Flag 0 asks for the keyboard to be hidden however it was shown.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    /**
     * Works like the Activity overload but takes the token from the given view, which must be
     * attached to a window to have a token.
     */
    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        view.clearFocus();
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static String base64Encode(String rawString){
        // Base64.DEFAULT wraps output at 76 characters and appends a newline, and getBytes uses
        // the platform default charset; base64Decode accepts that form back.
        return Base64.encodeToString(rawString.getBytes(),Base64.DEFAULT);
    }
    public static String base64Decode(String rawString){
        return new String(Base64.decode(rawString, Base64.DEFAULT));
    }

    /**
     * Drops three characters from each end and prefixes the letter from typeLetter, so Id needs at
     * least 6 characters. Example: "abc12345678xyz" gives "12345678", which is below 80000000, so
     * the result is "V12345678".
     */
    private String prefixCarnetId(String Id) {
        String modified_id = Id.substring(3, Id.length() - 3);
        return typeLetter(modified_id) + modified_id;
    }

    /**
     * Returns "V" for 1 to 79999999, "E" for 80000000 and above, and "" for zero, negatives,
     * non-numbers or values beyond int range, because the parse exception is swallowed.
     */
    private String typeLetter(String document) {
        String letter = "";
        try {
            Integer doc = Integer.valueOf(document);
            if (doc > 0 && doc < 80000000) {
                letter = "V";
            } else if (doc >= 80000000) {
                letter = "E";
            }
        } catch (Exception e) {}
        return letter;
    }

    /**
     * Stretches to exactly newWidth by newHeight, so the aspect ratio changes unless both scales
     * match; e.g. 200x100 to 100x100 scales width by 0.5 and height by 1.0.
     */
    public Bitmap scaleBitmap(Bitmap bm, int newWidth, int newHeight){
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        // The source bitmap is recycled here, so callers must not draw or reuse bm after this
        // call.
        bm.recycle();
        return resizedBitmap;
    }

    public Bitmap generateQrBitmap(String code, int size) {
        MultiFormatWriter writer = new MultiFormatWriter();
        Bitmap bitmap = null;
        try {
            Map<EncodeHintType, Object> hintsMap = new HashMap<EncodeHintType, Object>();
            // Level Q lets about a quarter of the symbol be damaged and still decode; the margin
            // is a quiet zone of 2 modules.
            hintsMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.Q);
            hintsMap.put(EncodeHintType.MARGIN, 2);
            // size is both the width and the height in pixels, so the result is always square.
            BitMatrix bitMatrix = writer.encode(code, BarcodeFormat.QR_CODE, size, size, hintsMap);
            BarcodeEncoder encoder = new BarcodeEncoder();
            bitmap = encoder.createBitmap(bitMatrix);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        // Null when encoding throws, for example for content too long for the chosen level.
        return bitmap;
    }

    /**
     * Null until buildSignature has run; after that it holds the seconds timestamp of the latest
     * call.
     */
    public String getLastTimestamp(){
        return lastTimestamp;
    }

    /**
     * Returns "" when the key has never been stored.
     */
    public String getPrefString(Context context, String key){
        prefs = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        return prefs.getString(key, "");
    }

    public String buildSignature(Context context, String code, String type){
        // Unix time in seconds, kept in the field so the value sent with the signature can be read
        // back through getLastTimestamp.
        lastTimestamp = String.valueOf(System.currentTimeMillis() / 1000);

        //Build the signature
        return sha512Hex(
                context.getString(R.string.stk) +
                        type +
                        code +
                        lastTimestamp
        );
    }

    /**
     * commit writes synchronously and its boolean result is ignored; putPrefStringSet and
     * putPrefString do the same.
     */
    public void putPrefInt(Context context, String key, int value){
        prefs = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        prefsEditor.putInt(key, value);
        prefsEditor.commit();
    }

    public void putPrefStringSet(Context context, String key, Set<String> values){
        prefs = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        prefsEditor.putStringSet(key, values);
        prefsEditor.commit();
    }

    /**
     * True only when there is an active network and it reports connected; it does not test whether
     * any server can be reached.
     */
    public boolean isNetworkAvailable(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * An empty document leaves Id at 0 and returns false, while non-numeric or over-int text
     * throws NumberFormatException to the caller. "V" accepts 1 to 32000000, "E" accepts 1 to
     * 1999999 or 80000000 to 99999999, and any other nationality is false. Example: ("E",
     * "85000000") is true and ("V", "85000000") is false.
     */
    public boolean isValidDocument(String nationality, String document) {
        int Id = 0;

        if(!document.isEmpty()) {
            Id = Integer.parseInt(document);
        }

        if (nationality.contentEquals("V")) {
            // The two ranges join into one, 1 through 32000000.
            if ((Id > 0 && Id < 2000000) || (Id >= 2000000 && Id <= 32000000))
                return true;
        } else if (nationality.contentEquals("E")) {
            if ((Id > 0 && Id < 2000000) || (Id >= 80000000 && Id <= 99999999))
                return true;
        }
        return false;
    }

    /**
     * Expects 20 characters: document digits at index 4-7, two check digits at 8-9 and a 10-digit
     * serial at 10-19, after the type prefix. Type plus the four document digits must give
     * computeCheckDigit at least 8 digits, and every character it reads must be a digit, or it
     * throws NumberFormatException.
     */
    public Boolean isValidCode(String r_code, String type){

        if(r_code.length() != 20)
            return false;

        if(type.isEmpty() || !r_code.startsWith(type))
            return false;

        String document_id = r_code.substring(4, 8) ;
        String check_code = r_code.substring(8, 10);
        String serial = r_code.substring(r_code.length() - 10);
        String computed_code = computeCode(type, document_id, serial);

        // Both recomputed digits must match positions 8-9 in the same order.
        if(! computed_code.contentEquals(check_code))
            return false;

        return true;
    }

    /**
     * Defaults to 0 when unset, so a stored 0 and a missing value look the same.
     */
    public Integer getPrefInt(Context context, String key){
        prefs = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        return prefs.getInt(key, 0);
    }

    /**
     * Seconds since the epoch as a string, the same unit buildSignature uses.
     */
    public String getCurrentTimestamp(){
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    public String getAppVersion(Context c){
        PackageInfo pInfo = null;
        try {
            pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Empty string if the package lookup failed.
        return pInfo != null ? pInfo.versionName : "";
    }

    public void putPrefString(Context context, String key, String value){
        prefs = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        prefsEditor.putString(key, value);
        prefsEditor.commit();
    }

    public String getAndroidDeviceId(Context context) {
        return "android_" + Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns a new empty set when unset; Android forbids changing the returned stored set, so
     * copy it before modifying.
     */
    public Set<String> getPrefStringSet(Context context, String key){
        prefs = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        return prefs.getStringSet(key, new HashSet<String>());
    }

    /**
     * Static, so one id is cached per process and shared by every QrHelper instance.
     */
    private static String installId = null;
    /**
     * Reads the PREF_ID file once per process and creates and stores a random UUID when none
     * exists. Because putPrefString names the file after the key, the UUID lands in the same
     * PREF_ID file read here, so later runs reuse it.
     */
    public synchronized String getInstallId(Context context) {
        if (installId == null) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("PREF_ID", Context.MODE_PRIVATE);
            installId = sharedPrefs.getString("PREF_ID", null);
            if (installId == null) {
                // first run, create ID.
                installId = UUID.randomUUID().toString();
                putPrefString(context, "PREF_ID", installId);
            }
        }
        return installId;
    }

    /**
     * Fills the report in the order shown; the first missing or mistyped key ends parsing
     * silently, leaving earlier fields set and later ones at the Report defaults. "i" is read as a
     * string and then parsed, so it can be a JSON number or a numeric string.
     */
    public Report parseCitizen(String jsonString){
        Report report = new Report();
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonString);
            report.index = Integer.parseInt(jsonObject.getString("i"));
            report.carrier = jsonObject.getString("c");
            report.kind = jsonObject.getString("t");
            report.number = jsonObject.getString("n");
            report.username = jsonObject.getString("un");
            report.passenger = jsonObject.getString("ps");
            report.extra = jsonObject.getString("e");
            report.hour = jsonObject.getString("h");
            report.hurl = jsonObject.getString("hu");
            report.model = jsonObject.getString("m");
            report.status = jsonObject.getString("s");
            report.x = jsonObject.getInt("x");
            report.y = jsonObject.getInt("y");
            report.rate = jsonObject.getInt("r");
            report.travelDistance = jsonObject.getInt("d");
            report.email = jsonObject.getString("em");
            // The Identifier is created before "lo" is read, so a missing "lo" still leaves a
            // non-null identifier with its default code.
            report.identifier = new Identifier();
            report.identifier.code = jsonObject.getInt("lo");
            report.url = jsonObject.getString("u");
        }catch(Exception e){}
        return report;
    }

    /**
     * Shows a long toast and returns false for empty input or any length other than 7; e.g.
     * "ABC1234" passes, and "ABC123" gets the length message.
     */
    public boolean validateCodeInput(Context context, String code){
        if(code.isEmpty()){
            Toast.makeText(context, context.getString(R.string.validate_code_empty), Toast.LENGTH_LONG).show();
            return false;
        }else if(code.length() != 7){
            Toast.makeText(context, context.getString(R.string.validate_code), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * The first nine keys, read with getInt and getString, are required: a missing one aborts
     * parsing and also skips every optional field after it. Optional keys default to 0 or ""
     * through optInt and optString.
     */
    public RegisterConfigModel parseSettings(String jsonString){
        JSONObject jsonObject;
        RegisterConfigModel settings = new RegisterConfigModel();
        try{
            jsonObject = new JSONObject(jsonString);
            settings.traffic = jsonObject.getInt("traffic");
            settings.cont_limit = jsonObject.getInt("cont_limit");
            settings.gps = jsonObject.getInt("gps");
            settings.cont_reset = jsonObject.getString("cont_reset");
            settings.check = jsonObject.getInt("check");
            settings.list = jsonObject.getInt("list");
            settings.cont_wanted = jsonObject.getInt("cont_wanted");
            settings.export_list = jsonObject.getInt("export_list");
            settings.hide_at_limit = jsonObject.getInt("hide_at_limit");
            settings.ccq = jsonObject.optInt("ccq");
            settings.id_padre = jsonObject.optString("idp");
            settings.gurl = jsonObject.optString("gurl");
            settings.qts = jsonObject.optInt("qts");
            settings.qs = jsonObject.optInt("qs");
            settings.qtsp = jsonObject.optInt("qtsp");
            settings.ce = jsonObject.optInt("ce");
            settings.pm = jsonObject.optInt("pm");
            // optJSONObject returns null when the key is absent, String.valueOf turns that into
            // the text "null", and Gson parses that to a null model.
            settings.regexManualModel = new Gson().fromJson(String.valueOf(jsonObject.optJSONObject("regexManualModel")), RegexScannerManualModel.class);
            settings.regexModel = new Gson().fromJson(String.valueOf(jsonObject.optJSONObject("regexModel")), ve.jmtsolutiontechnologyca.veqr.model.ValidateQrRegexModel.class);
            settings.e = jsonObject.optString("e");
        }catch(Exception e){}

        return settings;
    }

    /**
     * context must be able to host a dialog, such as an Activity with an AppCompat theme; the
     * positive button opens the store's market URI for this package name.
     */
    public void showUpgradeDialog(final Context context){
        new AlertDialog.Builder(context)
                .setTitle(R.string.upgrade_title)
                .setMessage(R.string.upgrade_message)
                .setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int id){
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id="+ context.getPackageName())));
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int id){
                        // User cancelled the dialog
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Latitude and longitude are read as strings and parsed to doubles. Any failure is swallowed,
     * so name may be set while position stays as the new MapLocation had it.
     */
    public MapLocation parsePlace(String jsonString){
        JSONObject jsonObject;
        MapLocation place = new MapLocation();
        try{
            jsonObject = new JSONObject(jsonString);
            place.name = jsonObject.getString("name");
            JSONObject pos = jsonObject.getJSONObject("gps");
            place.position = new LatLng(Double.parseDouble(pos.getString("latitude")), Double.parseDouble(pos.getString("longitude")));

        }catch(Exception e){}

        return place;
    }

    public boolean isPhoneNumber(String phone){
        // The whole string must be 0412, 0414, 0416, 0424 or 0426 followed by seven digits, 11
        // digits in all; e.g. "04141234567" matches and "+584141234567" does not.
        Pattern phoneRegex = Pattern.compile("^(((041)[246])|((042)[46]))\\d{7}$");
        Matcher matcher;

        matcher = phoneRegex.matcher(phone);
        return matcher.matches();
    }

    public boolean isEmail(String email){
        Pattern emailPattern = Pattern.compile("[\\w-\\.]{3,}@([\\w-]{2,}\\.)*([\\w-]{2,}\\.)[\\w-]{2,4}");
        Matcher matcher;

        matcher = emailPattern.matcher(email);
        return matcher.matches();
    }

    public boolean isValidCheckDigit(String id){
        // The first character is taken as the nationality and the rest as the number for
        // isValidDocument, and any parse exception is caught and gives false. Example: "V12345678"
        // is true, "X12345678" is false, and "V" or "" fail the length check.
        Boolean valid = false;
        if(id.length() > 1){
            try {
                valid =  isValidDocument(id.substring(0, 1), id.substring(1, id.length()));
            }catch(Exception e){}
        }

        return valid;
    }

    /**
     * True for up to 100 characters, so exactly 100 passes.
     */
    public boolean isWithinLength(String data){
        if(data.length() > 100){
            return false;
        }else {
            return true;
        }
    }

    /**
     * Takes the text after the last slash. It stays "" if the only slash is at index 0 or there is
     * none. The first host strips 3 characters from each end and adds a letter, the second adds
     * "V", the third takes the id at index 6 that isValidQrUrl checks, and others are returned
     * unchanged.
     */
    public String extractCode(String url){
        String extraction = "";
        if(!url.isEmpty()) {
            // index > 0 skips a slash at position 0, and the text after the last slash is empty
            // when the URL ends in one.
            int index = url.lastIndexOf("/");
            if(index > 0)
                extraction = url.substring(index + 1, url.length());

            // The first host needs at least 6 characters after the last slash, or prefixCarnetId
            // throws.
            if(url.startsWith("http://carnetizacion.vicepresidencia.gob.ve"))
                extraction = prefixCarnetId(extraction);
            else if(url.startsWith("http://qr.anc.gob.ve"))
                extraction = "V" + extraction;
            else if((url.startsWith("https://carnetdelapatria.gob.ve") || url.startsWith("http://carnetdelapatria.gob.ve")) && url.split("/").length > 6)
                extraction = url.split("/")[6];
            else
                extraction = extraction.substring(0, 1) + extraction.substring(1, extraction.length());
        }

        return extraction;
    }

    public boolean isValidQrUrl(String url){
        Boolean valid = false;
        // Spaces are removed before any prefix test, so a scanned URL with stray spaces still
        // matches.
        url = url.replace(" ", "");
        if(url.startsWith("http://carnetizacion.vicepresidencia.gob.ve")) {
            String[] parts = url.split("/");
            if(parts.length == 5) {
                String modified_id = parts[4];
                if(modified_id.length() >= 7){
                    String id = modified_id.substring(3, modified_id.length() - 3);
                    valid =  isValidDocument(typeLetter(id), id);
                }
            }
        }else if(url.startsWith("http://qr.anc.gob.ve")) {
            String[] parts = url.split("/");
            // For the second host the number is always checked as a "V" document.
            if(parts.length == 5)
                valid =  isValidDocument("V", parts[4]);
        }else if(url.startsWith("https://carnetdelapatria.gob.ve") || url.startsWith("http://carnetdelapatria.gob.ve")) {
            String[] parts = url.split("/");
            // Seven or eight parts allows the id segment with at most one segment after it.
            if(parts.length < 7 || parts.length > 8)
                return false;
            String id = parts[6];
            valid =  isValidCheckDigit(id);
        }

        // Any other host returns false.
        return valid;
    }


    /**
     * timestamp is in seconds and is shown in the device's default time zone; e.g. "0" in UTC
     * gives "01-01-1970 00:00". Non-numeric input throws NumberFormatException.
     */
    public String formatDateTime(String timestamp){
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(Long.parseLong(timestamp) * 1000);
        String date = DateFormat.format("dd-MM-yyyy HH:mm", calendar).toString();
        return date;
    }

    public String formatDate(String timestamp){
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(Long.parseLong(timestamp) * 1000);
        String date = DateFormat.format("dd MMM yyyy", calendar).toString();
        // Dots are stripped because some locales write abbreviated month names with a trailing
        // dot.
        return date.replace(".", "");
    }

    /**
     * Reverses the character order, e.g. "abc" to "cba"; StringBuilder.reverse keeps surrogate
     * pairs together.
     */
    public String reverse2(String myStr) {
        return new StringBuilder(myStr).reverse().toString();
    }
}
