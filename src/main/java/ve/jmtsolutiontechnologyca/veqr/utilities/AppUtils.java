package ve.jmtsolutiontechnologyca.veqr.utilities;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import vendor.scan.vision.barcode.result.ScanResult;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.activities.UpgradeActivity;
import ve.jmtsolutiontechnologyca.veqr.model.LinkInfo;
import ve.jmtsolutiontechnologyca.veqr.model.Option;
import ve.jmtsolutiontechnologyca.veqr.model.RegexEntry;
import ve.jmtsolutiontechnologyca.veqr.model.Region;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterConfigModel;
import ve.jmtsolutiontechnologyca.veqr.model.ScannedPerson;
import ve.jmtsolutiontechnologyca.veqr.model.ValidateQrRegexModel;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.Session;
import ve.jmtsolutiontechnologyca.veqr.veQrApp;

/**
 * The app's static helpers. Where QrHelper holds the logic, these hand on to one shared QrHelper,
 * so that a token and the timestamp sent with it come from the same instance, and preferences
 * live where QrHelper keeps them: each key in a preferences file of the same name. Booleans are
 * kept there as "true"/"false" strings, as the app keeps "pin_active", so getPreference and
 * getBoolean read the same value. The methods that use the shared QrHelper's fields are
 * synchronized, as requests run on other threads.
 */
public class AppUtils {

    /** The app's edition, compared with AppConfig.edition: PLUS is the one with the hardware reader. */
    public enum Edition {
        STANDARD,
        PLUS
    }

    /** The scanner's code for a QR code format, as callers pass it to createQrBitmap. */
    private static final int FORMAT_QR_CODE = 256;

    /** The scanner's format codes and, at the same index, the names the server receives in "ft". */
    private static final int[] FORMAT_CODES = {
            ScanResult.FORMAT_CODE_128, ScanResult.FORMAT_CODE_39, ScanResult.FORMAT_CODE_93,
            ScanResult.FORMAT_CODABAR, ScanResult.FORMAT_DATA_MATRIX, ScanResult.FORMAT_EAN_13,
            ScanResult.FORMAT_EAN_8, ScanResult.FORMAT_ITF, ScanResult.FORMAT_QR_CODE,
            ScanResult.FORMAT_UPC_A, ScanResult.FORMAT_UPC_E, ScanResult.FORMAT_PDF417,
            ScanResult.FORMAT_AZTEC
    };
    private static final String[] FORMAT_NAMES = {
            "CODE_128", "CODE_39", "CODE_93",
            "CODABAR", "DATA_MATRIX", "EAN_13",
            "EAN_8", "ITF", "QR_CODE",
            "UPC_A", "UPC_E", "PDF417",
            "AZTEC"
    };

    private static final QrHelper helper = new QrHelper();

    private AppUtils() {
    }

    // region Messages

    /** A long toast; callers pass any Context (also the application's) and may finish right after. */
    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /** HTTP 426: the "update required" dialog, whose button opens the store page. */
    public static void showUpdateRequired(Context context) {
        helper.showUpgradeDialog(context);
    }

    /** The update screen: it tries the app stores and otherwise downloads the APK. */
    public static void openAppUpdate(Context context) {
        context.startActivity(new Intent(context, UpgradeActivity.class));
    }

    // endregion

    // region Signature and time

    /** SHA-512 signature of (key, type, id, now) for the "token" parameter; type is "P" or "A". */
    public static synchronized String generateToken(Context context, String id, String type) {
        return helper.buildSignature(context, id, type);
    }

    /**
     * The Unix seconds the last generateToken used, sent as "current_timestamp" next to it; the
     * current seconds while no token has been made yet.
     */
    public static synchronized String getCurrentTimestamp() {
        String timestamp = helper.getLastTimestamp();
        return timestamp != null ? timestamp : helper.getCurrentTimestamp();
    }

    /** The current Unix seconds as text, e.g. "1700000000". */
    public static String getCurrentDate() {
        return helper.getCurrentTimestamp();
    }

    /**
     * The current Unix seconds as text, as getCurrentDate. Callers store it as a record's date and
     * parse it back as an int (an alarm's request code), so it stays plain digits.
     */
    public static String getCurrentDateTime() {
        return helper.getCurrentTimestamp();
    }

    /**
     * Unix seconds shown as a day, e.g. "14 nov 2023", in the device's time zone. Non-numeric
     * input throws NumberFormatException.
     */
    public static String formatDate(String timestamp) {
        return helper.formatDate(timestamp);
    }

    // endregion

    // region Network and device

    /** True when an active network is connected. */
    public static boolean isNetworkAvailable(Context context) {
        return helper.isNetworkAvailable(context);
    }

    /** "android_" + the device's ANDROID_ID. */
    public static String getDeviceId(Context context) {
        return helper.getAndroidDeviceId(context);
    }

    /** A random UUID made on first use and kept for the install. */
    public static String getDeviceUuid(Context context) {
        return helper.getInstallId(context);
    }

    /** The installed versionName, "" if unknown. */
    public static String getVersionName(Context context) {
        return helper.getAppVersion(context);
    }

    // endregion

    // region Preferences

    /** A String preference, "" when unset. */
    public static synchronized String getPreference(Context context, String key) {
        return helper.getPrefString(context, key);
    }

    public static synchronized void setPreference(Context context, String key, String value) {
        helper.putPrefString(context, key, value);
    }

    /** An int preference, 0 when unset. */
    public static synchronized int getInt(Context context, String key) {
        return helper.getPrefInt(context, key);
    }

    public static synchronized void saveInt(Context context, String key, int value) {
        helper.putPrefInt(context, key, value);
    }

    /** True only when the preference holds "true"; false when unset. */
    public static boolean getBoolean(Context context, String key) {
        return Boolean.parseBoolean(getPreference(context, key));
    }

    public static void putBoolean(Context context, String key, boolean value) {
        setPreference(context, key, String.valueOf(value));
    }

    /** Records that the permission was asked for ("permission_requested_" + permission). */
    public static void savePermissionRequested(Context context, String permission, boolean requested) {
        putBoolean(context, "permission_requested_" + permission, requested);
    }

    /**
     * Whether the permission was asked for before: when the system then offers no rationale, the
     * user has refused it for good and only the app's settings can grant it.
     */
    public static boolean shouldShowRationale(Context context, String permission) {
        return getBoolean(context, "permission_requested_" + permission);
    }

    // endregion

    // region Base64

    public static String encode(String value) {
        return QrHelper.base64Encode(value);
    }

    public static String decode(String value) {
        return QrHelper.base64Decode(value);
    }

    /**
     * True when a scanned value is a code in Base64 whose content is readable text, as the ID
     * readers give it; such a value is kept as scanned and shown decoded.
     */
    public static boolean isEncoded(String value) {
        if (value == null || value.isEmpty() || value.length() % 4 != 0 || !value.matches("[A-Za-z0-9+/]+=*")) {
            return false;
        }
        try {
            byte[] bytes = android.util.Base64.decode(value, android.util.Base64.NO_WRAP);
            String text = java.nio.charset.StandardCharsets.UTF_8.newDecoder()
                    .decode(java.nio.ByteBuffer.wrap(bytes)).toString();
            return !text.isEmpty() && text.matches("[\\p{L}\\p{N}\\p{P}\\p{Zs}\\p{S}\\r\\n\\t]+");
        } catch (Exception e) {
            return false;
        }
    }

    /** The text of a scanned code that isEncoded accepts. The register config is not used. */
    public static String decode(String value, Object config) {
        return decode(value);
    }

    // endregion

    // region ID card and input checks

    /**
     * Whether value is the QR code of a supported ID card. config is the register's
     * RegisterConfigModel (null where there is none); the built-in card rules apply, unless the
     * register has its own rules (config.regexModel): then a code one of them accepts is valid,
     * and an ID card's code only when "add" is 1.
     */
    public static boolean isValidBarcode(String value, Object config) {
        ValidateQrRegexModel rules = regexRules(config);
        if (rules != null && regexData(value, rules) != null) {
            return true;
        }
        return (rules == null || rules.addStaticRegex == 1) && helper.isValidQrUrl(value);
    }

    /**
     * The cedula, nationality letter first ("V12345678"), from an ID card's QR code; "" for "".
     * config as in isValidBarcode: with the register's own rules, the group "data" of the rule
     * that accepts value.
     */
    public static String extractCedula(String value, Object config) {
        ValidateQrRegexModel rules = regexRules(config);
        String data = rules == null ? null : regexData(value, rules);
        if (data != null) {
            return data;
        }
        return rules == null || rules.addStaticRegex == 1 ? helper.extractCode(value) : "";
    }

    /** 11 digits starting 0412, 0414, 0416, 0424 or 0426. */
    public static boolean isValidPhone(String phone) {
        return helper.isPhoneNumber(phone);
    }

    public static boolean isValidEmail(String email) {
        return helper.isEmail(email);
    }

    /** The SMS confirmation code as typed ("ABC 123", 7 characters); shows a toast when it is not. */
    public static boolean isValidCode(Context context, String code) {
        return helper.validateCodeInput(context, code);
    }

    /** The register's scanned-code rules (config.regexModel) when config is a RegisterConfigModel that has any; else null. */
    private static ValidateQrRegexModel regexRules(Object config) {
        if (!(config instanceof RegisterConfigModel)) {
            return null;
        }
        ValidateQrRegexModel rules = ((RegisterConfigModel) config).regexModel;
        return rules != null && rules.regex != null && !rules.regex.isEmpty() ? rules : null;
    }

    /**
     * The group "data" of the first rule whose expression finds it in value (Base64-decoded first
     * for a rule with des 1); null when no rule does.
     */
    private static String regexData(String value, ValidateQrRegexModel rules) {
        for (RegexEntry rule : rules.regex) {
            try {
                String text = rule.decode == 1 ? QrHelper.base64Decode(value) : value;
                Matcher m = Pattern.compile(rule.expression).matcher(text);
                if (m.find() && m.group("data") != null && !m.group("data").isEmpty()) {
                    return m.group("data");
                }
            } catch (Exception ignored) {
                // A code that is no Base64, or a rule without a group "data", does not match.
            }
        }
        return null;
    }

    // endregion

    // region Views

    public static void hideKeyboard(Activity activity) {
        QrHelper.hideKeyboard(activity);
    }

    public static void hideKeyboard(View view) {
        QrHelper.hideKeyboard(view);
    }

    /**
     * After a new form is put into content: shows it and, when it sits in a scroll view, scrolls
     * back to its top, so the form starts at its first field.
     */
    /** Scrolls the form so that the field shows, a little above it, and gives it focus. */
    public static void scrollToView(final ScrollView scrollView, final View view) {
        if (scrollView == null || view == null) {
            return;
        }
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                int top = 0;
                View current = view;
                while (current != null && current != scrollView) {
                    top += current.getTop();
                    current = current.getParent() instanceof View ? (View) current.getParent() : null;
                }
                scrollView.smoothScrollTo(0, Math.max(0, top - view.getHeight()));
            }
        });
        view.requestFocus();
    }

    /** Marks a question that must be answered: an error on a text field, red text on a label. */
    public static void showRequiredError(Context context, View view) {
        if (view instanceof EditText) {
            ((EditText) view).setError(context.getString(R.string.required_field));
        } else if (view instanceof TextView) {
            ((TextView) view).setTextColor(Color.RED);
        }
    }

    /** Marks an answer that does not have the form its question asks for. */
    public static void showInvalidFormatError(Context context, EditText field) {
        field.setError(context.getString(R.string.invalid_format));
    }

    public static void prepareContent(View content) {
        content.setVisibility(View.VISIBLE);
        ViewParent parent = content.getParent();
        if (parent instanceof ScrollView || parent instanceof NestedScrollView) {
            ((View) parent).scrollTo(0, 0);
        }
        content.requestLayout();
    }

    /** Hides the view, taking no room in the layout. */
    public static void collapseView(View view) {
        view.setVisibility(View.GONE);
    }

    /**
     * content drawn as width x height pixels in format, the scanner's format code (256 is a QR
     * code). Null if it can't be encoded.
     */
    public static Bitmap createQrBitmap(String content, int format, int width, int height) {
        if (format == FORMAT_QR_CODE && width == height) {
            return helper.generateQrBitmap(content, width);
        }
        try {
            Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
            hints.put(EncodeHintType.MARGIN, 2);
            return new BarcodeEncoder().createBitmap(
                    new MultiFormatWriter().encode(content, toZxingFormat(format), width, height, hints));
        } catch (WriterException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The name of the scanner's format code that the server receives in "ft", e.g. 256 ->
     * "QR_CODE", 32 -> "EAN_13"; "UNKNOWN" for a code the scanner does not name.
     */
    public static String formatFromCode(int format) {
        for (int i = 0; i < FORMAT_CODES.length; i++) {
            if (FORMAT_CODES[i] == format) {
                return FORMAT_NAMES[i];
            }
        }
        return "UNKNOWN";
    }

    /**
     * The scanner's format code for a name made by formatFromCode, e.g. "EAN_13" -> 32. A record
     * without a known format ("" or null) is drawn as a QR code (256).
     */
    public static int parseFormat(String format) {
        if (format != null) {
            for (int i = 0; i < FORMAT_NAMES.length; i++) {
                if (FORMAT_NAMES[i].equals(format)) {
                    return FORMAT_CODES[i];
                }
            }
        }
        return ScanResult.FORMAT_QR_CODE;
    }

    /**
     * The bitmap height for a code drawn width pixels wide: square for the 2D formats (QR code,
     * Data Matrix, Aztec, and a format parseFormat does not know), a third of the width for the
     * linear ones and the wide PDF417.
     */
    public static int getBitmapHeight(String format, int width) {
        switch (parseFormat(format)) {
            case ScanResult.FORMAT_QR_CODE:
            case ScanResult.FORMAT_DATA_MATRIX:
            case ScanResult.FORMAT_AZTEC:
                return width;
            default:
                return width / 3;
        }
    }

    /**
     * A QR record's download link (its "u"): the address it opens, and as its label the file name
     * at the end of the address (the host when there is none). Null when the text is not an
     * http(s) address, so the record shows no download row.
     */
    public static LinkInfo parseLinkInfo(String link) {
        if (link == null) {
            return null;
        }
        String url = link.trim();
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
                || uri.getHost() == null || uri.getHost().isEmpty()) {
            return null;
        }
        LinkInfo info = new LinkInfo();
        info.url = url;
        String name = uri.getLastPathSegment();
        info.label = name != null && !name.isEmpty() ? name : uri.getHost();
        return info;
    }

    /** The scanner's format code (one bit each, 256 = QR code) as a zxing format. */
    private static BarcodeFormat toZxingFormat(int format) {
        switch (format) {
            case 1: return BarcodeFormat.CODE_128;
            case 2: return BarcodeFormat.CODE_39;
            case 4: return BarcodeFormat.CODE_93;
            case 8: return BarcodeFormat.CODABAR;
            case 16: return BarcodeFormat.DATA_MATRIX;
            case 32: return BarcodeFormat.EAN_13;
            case 64: return BarcodeFormat.EAN_8;
            case 128: return BarcodeFormat.ITF;
            case 512: return BarcodeFormat.UPC_A;
            case 1024: return BarcodeFormat.UPC_E;
            case 2048: return BarcodeFormat.PDF_417;
            case 4096: return BarcodeFormat.AZTEC;
            default: return BarcodeFormat.QR_CODE;
        }
    }

    // endregion

    // region Notifications

    /**
     * Creates the notification channel id (name and description as the user sees them in the
     * system settings) on API 26 and up; earlier versions have no channels, and nothing is done.
     */
    public static void createChannel(Context context, NotificationManager manager, String id,
                                     String name, String description) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || manager == null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(description);
        manager.createNotificationChannel(channel);
    }

    // endregion

    // region Session

    /**
     * Sign-out: the signed-in user is dropped from AppSession (and its preferences file) and from
     * the in-memory Session. The local database stays; MainActivity wipes it when another user
     * signs in ("last_uu"). The PIN goes with the user's pinHash: off, and 4 digits for a new one,
     * as PinActivity leaves it when the PIN is removed.
     */
    public static void clearSession(Context context) {
        AppSession.getInstance().clear();
        Session.getInstance().user = new ScannedPerson();
        setPreference(context, "pin_active", String.valueOf(false));
        saveInt(context, "cant_pin", 4);
    }

    public static boolean hasFile(String path) {
        return new File(path).exists();
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    /** Deletes the files in the app's cache directory. */
    public static void clearCache() {
        Context context = veQrApp.getAppContext();
        if (context != null) {
            deleteContents(context.getCacheDir());
        }
    }

    private static void deleteContents(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteContents(file);
            }
            file.delete();
        }
    }

    /** Records an app event in the log. */
    public static void logEvent(Context context, String event) {
        Log.i("AppUtils", "event: " + event);
    }

    // endregion

    // region Register scanning

    /**
     * Stretches bm to exactly width by height (the aspect ratio is not kept). bm is recycled, so
     * callers use only the returned bitmap.
     */
    public static Bitmap scaleBitmap(Bitmap bm, int width, int height) {
        return helper.scaleBitmap(bm, width, height);
    }

    /**
     * Unix seconds shown as day and time, e.g. "14-11-2023 08:30", in the device's time zone.
     * Non-numeric input throws NumberFormatException.
     */
    public static String formatDateTime(String timestamp) {
        return helper.formatDateTime(timestamp);
    }

    /**
     * The nationality letter for a cedula number without one: "V" for 1 to 79,999,999, "E" from
     * 80,000,000 up; "" for zero, negatives or text that is no number.
     */
    public static String getCedulaPrefix(String number) {
        try {
            long value = Long.parseLong(number.trim());
            if (value > 0 && value < 80000000L) {
                return "V";
            } else if (value >= 80000000L) {
                return "E";
            }
        } catch (RuntimeException e) {
            // not a number: no letter
        }
        return "";
    }

    /**
     * A typed cedula: prefix "V" takes 1 to 32,000,000, "E" 1 to 1,999,999 or 80,000,000 to
     * 99,999,999. An empty number, text that is no number or another prefix is not valid.
     */
    public static boolean isValidCedula(String prefix, String number) {
        if (prefix == null || number == null || number.trim().isEmpty()) {
            return false;
        }
        try {
            return helper.isValidDocument(prefix.trim(), number.trim());
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * A RIF as typed in two parts: its type letter (V, E, J, G, P or C) and 9 digits.
     */
    public static boolean isValidRif(String number, String type) {
        return type != null && number != null && type.trim().matches("[VEJGPCvejgpc]")
                && number.trim().matches("\\d{9}");
    }

    /**
     * What kind of ID card code value is, for a register (config as in isValidBarcode): type 0 for
     * the ID card office's code, 1 for the ANC code, 2 for the Patria card; null when value is no
     * supported code.
     */
    public static ve.jmtsolutiontechnologyca.veqr.model.BarcodeInfo findBarcodeInfo(String value, Object config) {
        if (value == null || !isValidBarcode(value, config)) {
            return null;
        }
        String url = value.replace(" ", "");
        ve.jmtsolutiontechnologyca.veqr.model.BarcodeInfo info = new ve.jmtsolutiontechnologyca.veqr.model.BarcodeInfo();
        if (url.startsWith("http://carnetizacion.vicepresidencia.gob.ve")) {
            info.type = 0;
        } else if (url.startsWith("http://qr.anc.gob.ve")) {
            info.type = 1;
        } else {
            info.type = 2;
        }
        return info;
    }

    /**
     * A register item was just saved as pending: the upload service is started to send it, unless
     * an upload is already running (that one picks it up).
     */
    public static void notifyRecordSaved(Context context) {
        if (!ve.jmtsolutiontechnologyca.veqr.services.UploadState.getInstance().running) {
            context.startService(new Intent(context, ve.jmtsolutiontechnologyca.veqr.uploadService.class));
        }
    }

    // endregion

    /**
     * The "point_map" extra of the map screens, {"name":..,"gps":{"latitude":..,"longitude":..}},
     * as a MapLocation; fields that do not parse keep their defaults.
     */
    public static ve.jmtsolutiontechnologyca.veqr.model.MapLocation parseMapLocation(String json) {
        return helper.parsePlace(json);
    }

    /** A new random id (a UUID), e.g. to keep a request's tag apart from earlier ones. */
    public static String generateId() {
        return java.util.UUID.randomUUID().toString();
    }

    // region Images

    /** Downloads the image at url; null when the download or the decoding fails. */
    public static Bitmap downloadBitmap(String url) {
        java.net.HttpURLConnection connection = null;
        try {
            connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            java.io.InputStream stream = connection.getInputStream();
            try {
                return android.graphics.BitmapFactory.decodeStream(stream);
            } finally {
                stream.close();
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The bitmap as PNG in Base64 (Base64.DEFAULT), as the screens decode stored images. */
    public static String encodeImage(Bitmap bitmap) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return android.util.Base64.encodeToString(out.toByteArray(), android.util.Base64.DEFAULT);
    }

    // endregion

    /**
     * Whether value can be a product or package barcode (EAN, UPC, ITF and the like): 4 to 40
     * letters, digits or hyphens. The one-argument form is for goods, not ID cards.
     */
    public static boolean isValidBarcode(String value) {
        return value != null && value.matches("[0-9A-Za-z-]{4,40}");
    }

    /**
     * A choice question's options with those of placement 1 first and the rest (placement 0, the
     * ones behind "other") after them, each group in its given order.
     */
    public static List<Option> reorderOptions(List<Option> options) {
        List<Option> ordered = new ArrayList<>();
        for (Option option : options) {
            if (option.placement == 1) {
                ordered.add(option);
            }
        }
        for (Option option : options) {
            if (option.placement != 1) {
                ordered.add(option);
            }
        }
        return ordered;
    }

    /**
     * A Venezuelan bank account number: 20 digits whose first four are the bank's code.
     */
    public static boolean isValidAccount(String number, String bankCode) {
        return number != null && bankCode != null && number.matches("\\d{20}") && number.startsWith(bankCode);
    }

    /**
     * The part of a scanned code that identifies it, kept as the item's key: the text after the
     * code's last slash, or the whole code when it has none (or ends with one).
     */
    public static String extractIdentifier(String value) {
        int slash = value.lastIndexOf('/');
        return slash >= 0 && slash < value.length() - 1 ? value.substring(slash + 1) : value;
    }

    /** The position of the region with this id in the list, or -1. */
    public static int indexOfRegion(List<Region> regions, int id) {
        for (int i = 0; i < regions.size(); i++) {
            if (regions.get(i).id == id) {
                return i;
            }
        }
        return -1;
    }
}
