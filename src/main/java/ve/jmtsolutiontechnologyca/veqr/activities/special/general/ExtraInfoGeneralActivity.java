/*
 * Renders a questionnaire described by JSON from the launching intent, restores earlier answers
 * stored for the scanned code, and returns the new answers as a JSON array of {"id","valor"}
 * objects through setResult. onCreate must run readIntentExtras, loadSavedAnswers, setupViews and
 * buildQuestionViews in that order: the collections and extras come first, saved answers must
 * exist before questions are parsed and built, and contentLayout must exist before views are added
 * to it. The builders and their listeners fill shared state (editTexts, radioSelections,
 * checkboxSelections, locationGroups, viewsById), which resetDependentAnswers clears when a radio
 * choice changes and submitAnswers reads to validate and build the result. Scanner fields open
 * QrScannerExtraInfoActivity, and onActivityResult writes the scanned value back into the field
 * that launched it.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.general;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.activities.QrScannerExtraInfoActivity;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseHelper;
import ve.jmtsolutiontechnologyca.veqr.services.DisplayInfo;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.listeners.BarcodeListener;
import ve.jmtsolutiontechnologyca.veqr.location.LocationTracker;
import ve.jmtsolutiontechnologyca.veqr.model.LocationSelection;
import ve.jmtsolutiontechnologyca.veqr.model.Option2;
import ve.jmtsolutiontechnologyca.veqr.model.Question2;
import ve.jmtsolutiontechnologyca.veqr.model.Region;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterItem2;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;

import icons.drawable.core.IconDrawable;

/**
 * As a BarcodeListener it only implements restartScanner, which drops the location tracker when it
 * is not ready; the rest of the class drives the form.
 */
public class ExtraInfoGeneralActivity extends AppCompatActivity implements BarcodeListener {
    /**
     * Flat list of every question, nested dependents included, in parse order;
     * resetDependentAnswers, submitAnswers and isRequiredField all search it by id, so each
     * question id is expected to be unique.
     */
    private List<Question2> questions;
    /**
     * Raw JSON text from the "questions" extra; its shape depends on questionsMode, nested compact
     * keys for mode 0 and flat long keys otherwise.
     */
    private String questionsJson;
    /**
     * Text from the "textInfo" extra: shown in the header, forwarded to the scanner as "cedula"
     * and returned unchanged with the result.
     */
    private String textInfo;
    /**
     * Text and scanner inputs (types 2, 3 and 4) in build order; each view id equals its question
     * id, and submitAnswers validates them in this order, stopping at the first failure.
     */
    private List<EditText> editTexts;
    /**
     * Final answers JSON string, written by submitAnswers just before it finishes; it stays empty
     * when validation fails.
     */
    private String resultJson;
    /**
     * Question id to the stored "valor" text. Its format depends on the question type: an option
     * id for types 0 and 5, a JSON array of option ids for types 1 and 7, a JSON object with "e",
     * "m" and "p" for type 6, and plain or raw scanned text for types 2 to 4.
     */
    private Map<Integer, String> savedAnswers;
    /**
     * Question id to the chosen option id for types 0 and 5. null means a type 5 question was
     * never chosen, -1 is what RadioGroup reports with nothing checked, and -2 marks a question
     * hidden and cleared by resetDependentAnswers; submitAnswers treats all three as unanswered.
     */
    Map<Integer, Integer> radioSelections;
    /**
     * Question id to the selected option ids for types 1 and 7. Builders put null first so every
     * such question is checked on submit even when nothing was ever selected; null and empty lists
     * both count as no answer.
     */
    Map<Integer, List<Integer>> checkboxSelections;
    /**
     * One LocationSelection per type 6 question, created lazily; it holds the chosen region ids
     * and the three inputs that resetDependentAnswers and submitAnswers act on.
     */
    private List<LocationSelection> locationGroups;
    /**
     * Question id to the view used for errors and scrolling: the title TextView for types 0 and 1,
     * or the picker EditText for types 5 and 7.
     */
    private Map<Integer, View> viewsById;
    private ScrollView scrollView;
    /**
     * The "type" extra, -1 when absent; it selects the fallback accent color when colorCode is
     * null and is passed on to the scanner screen.
     */
    private int scanType;
    /**
     * Scanned code for this form; together with registerModelId it finds the stored answers in
     * loadSavedAnswers, and it is returned in the result.
     */
    private String barcode;
    private String registerModelId;
    /**
     * The scanner input whose button was tapped last. It is set just before the scanner starts so
     * that onActivityResult knows which field receives the scanned text.
     */
    private EditText pendingScanField;
    /**
     * Text colors of the first title TextView created, read before any color is applied to it;
     * labels switch to these colors once the question gets an answer.
     */
    private ColorStateList defaultTextColors;
    /**
     * The "is_questions" extra, 1 when absent; 0 selects the nested compact format read by
     * parseQuestions, and any other value selects the flat format read inline in
     * buildQuestionViews.
     */
    private int questionsMode;
    private LinearLayout contentLayout;
    /**
     * The four margins are 20, 10, 5 and 15 dp turned into pixels and truncated by the int cast;
     * at a density factor of 2.0 they become 40, 20, 10 and 30 px.
     */
    private int marginLarge;
    private int marginSmall;
    private int marginTiny;
    private int marginMedium;
    /**
     * Accent color text from the "color" extra, parsed with Color.parseColor; null means the
     * per-scanType resource color is used. Building a type 6 question fills it when it is null, so
     * controls built after that question use it.
     */
    String colorCode;
    /**
     * Location tracker created on resume; requestPermissions stops any previous one before
     * replacing it, so at most one is active through this field.
     */
    private LocationTracker permissionHelper;
    /**
     * Set when a permission result arrives so that the following onResume skips one location
     * request; onResume clears it every time.
     */
    private boolean permissionRequested = false;

    /**
     * Inflates the screen and wires the toolbar and floating button. It reads textInfo, scanType
     * and colorCode, so readIntentExtras must run first, and it sets contentLayout and scrollView,
     * which buildQuestionViews needs.
     */
    private void setupViews(){
        setContentView(R.layout.extra_info_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar becomes the action bar, which would otherwise show the activity label; an
        // empty title leaves only the layout's own text views.
        setTitle("");

        ImageView toolbarBack = findViewById(R.id.toolbar_back);
        IconDrawable iconToolbarBack = new IconDrawable(this);
        iconToolbarBack.setIcon(IconResources.Icon.ic_arrow_left);
        iconToolbarBack.setColor(getResources().getColor(R.color.colorPrimaryDark));
        iconToolbarBack.setSizeDp(36);
        toolbarBack.setImageDrawable(iconToolbarBack);

        // Back arrow leaves with RESULT_CANCELED and no extras, the same outcome as onBackPressed.
        toolbarBack.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        // When textInfo is null the header keeps whatever text the layout defines.
        TextView tvCedula = findViewById(R.id.textView_cedula);
        if (textInfo != null) {
            tvCedula.setText(textInfo);
        }
        tvCedula.setTextColor(ContextCompat.getColor(this, R.color.textColor));
        TextView tvTitle = findViewById(R.id.textView_title);

        contentLayout = findViewById(R.id.content_data);
        scrollView = findViewById(R.id.scrollView);

        // The toolbar check icon and the floating button both call submitAnswers; it returns
        // without finishing when validation fails, so the screen stays open with the error shown.
        ImageView button_accept = findViewById(R.id.toolbar_accept);
        IconDrawable iconFab = new IconDrawable(this);
        iconFab.setIcon(IconResources.Icon.ic_check);
        iconFab.setColor(getResources().getColor(R.color.colorPrimaryDark));
        iconFab.setSizeDp(36);
        button_accept.setImageDrawable(iconFab);

        button_accept.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                submitAnswers();
            }
        });

        //boton flotante
        FloatingActionButton fabGlobal = findViewById(R.id.floatingAddButton);
        IconDrawable iconFab1 = new IconDrawable(this);
        iconFab1.setIcon(IconResources.Icon.ic_check);
        iconFab1.setColor(getResources().getColor(R.color.white));
        iconFab1.setSizeDp(36);
        fabGlobal.setImageDrawable(iconFab1);

        fabGlobal.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                submitAnswers();
            }
        });

        //colores de titulo
        switch (scanType) {
            // Every branch prefers colorCode and differs only in its fallback resource: 0 global,
            // 1 personal, 2 special, and any other value, including the default -1, special_grupo.
            // colorCode must be text that Color.parseColor accepts, such as "#RRGGBB" or
            // "#AARRGGBB"; the call throws IllegalArgumentException otherwise.
            case 0://si es tipo global
                if (colorCode != null) {
                    ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(colorCode));
                    tvTitle.setTextColor(colorStateList);
                    fabGlobal.setBackgroundTintList(colorStateList);
                } else {
                    tvTitle.setTextColor(getResources().getColor(R.color.global));
                    fabGlobal.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.global));
                }
                break;
            case 1://si es tipo personal
                if (colorCode != null) {
                    ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(colorCode));
                    tvTitle.setTextColor(colorStateList);
                    fabGlobal.setBackgroundTintList(colorStateList);
                } else {
                    tvTitle.setTextColor(getResources().getColor(R.color.personal));
                    fabGlobal.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.personal));
                }
                break;

            case 2://si es tipo grupos especiales
                if (colorCode != null) {
                    ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(colorCode));
                    tvTitle.setTextColor(colorStateList);
                    fabGlobal.setBackgroundTintList(colorStateList);
                } else {
                    tvTitle.setTextColor(getResources().getColor(R.color.special));
                    fabGlobal.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special));
                }
                break;

            default:
                if (colorCode != null) {
                    ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(colorCode));
                    tvTitle.setTextColor(colorStateList);
                    fabGlobal.setBackgroundTintList(colorStateList);
                } else {
                    tvTitle.setTextColor(getResources().getColor(R.color.special_grupo));
                    fabGlobal.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special_grupo));
                }
                break;
        }
    }

    /**
     * Stops the previous tracker before creating a new one, and asks for location only when the
     * new tracker reports it is not ready.
     */
    private void requestPermissions() {
        if (permissionHelper != null) {
            permissionHelper.stop();
        }
        permissionHelper = new LocationTracker(this);
        if (!permissionHelper.isReady()) {
            permissionHelper.requestLocation(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag set by onRequestPermissionsResult makes this resume skip one request, so
        // closing the permission dialog does not open a new request straight away.
        if (!permissionRequested) {
            requestPermissions();
        }
        // Cleared on every resume, so only the single resume after a permission result is skipped.
        permissionRequested = false;
    }

    /**
     * When the tracker is not ready the reference is dropped; the next requestPermissions checks
     * for null before calling stop.
     */
    @Override
    public void restartScanner() {
        if (!permissionHelper.isReady()) {
            permissionHelper = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only request code 1113 is handled; every other code is ignored. An empty
            // grantResults, as when the request is cancelled, is treated like a denial and shows
            // the message.
            case 1113:
                permissionRequested = true;
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    AppUtils.showMessage(this, getString(R.string.not_permission_granted));
                }
                break;
        }
    }

    /**
     * Each key, touch or trackball event dispatched to this activity restarts the shared
     * InactivityTimer singleton.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        InactivityTimer.getInstance().reset();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // readIntentExtras creates savedAnswers and reads barcode and registerModelId, which
        // loadSavedAnswers needs; loadSavedAnswers must finish before buildQuestionViews because
        // parseQuestions and every builder consult savedAnswers.
        readIntentExtras();
        loadSavedAnswers();
        setupViews();
        buildQuestionViews();
    }

    /**
     * A code scanned again brings back the answers stored with its item ({"id","valor"} each), so
     * the restore code below has them.
     */
    private void loadSavedAnswers() {
        // The lookup uses registerModelId and the identifier that AppUtils.extractIdentifier takes
        // from barcode. A missing item or a null extraInfo leaves savedAnswers empty, so the form
        // starts blank.
        RegisterItem2 savedItem = DatabaseProvider.getInstance(this).getDao().findRegisterItem(registerModelId, AppUtils.extractIdentifier(barcode));
        if (savedItem == null || savedItem.extraInfo == null)
            return;
        try {
            JSONArray saved = new JSONArray(savedItem.extraInfo);
            // A later entry with the same id overwrites an earlier one. getString turns nested
            // arrays and objects into their JSON text, which is why the type 1, 6 and 7 builders
            // parse the stored value again.
            for (int i = 0; i < saved.length(); i++) {
                // A malformed entry throws and stops the loop, but entries already put stay in the
                // map.
                savedAnswers.put(saved.getJSONObject(i).getInt("id"), saved.getJSONObject(i).getString("valor"));
            }
        } catch (JSONException ex) {
        }
    }

    /**
     * Defaults apply to missing extras: type -1, is_questions 1, and null for the string extras.
     * It also creates editTexts, savedAnswers, radioSelections and viewsById, so it must run
     * before anything reads them; checkboxSelections and locationGroups are created lazily by the
     * builders instead.
     */
    private void readIntentExtras(){
        questionsJson = getIntent().getStringExtra("questions");
        textInfo = getIntent().getStringExtra("textInfo");
        scanType = getIntent().getIntExtra("type", -1);
        questionsMode = getIntent().getIntExtra("is_questions", 1);
        barcode = getIntent().getStringExtra("barcode");
        colorCode = getIntent().getStringExtra("color");

        editTexts = new ArrayList<>();
        resultJson = "";
        savedAnswers = new HashMap<>();
        radioSelections = new HashMap<>();
        // applyDimension converts dp to pixels with the screen density; for example, 20 dp at 3.0
        // density gives 60 px.
        marginLarge = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        marginSmall = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        marginTiny = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        marginMedium = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
        registerModelId = getIntent().getStringExtra("registerModelId");
        viewsById = new HashMap<>();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code used by the scanner button in buildQuestionViews is handled; a
        // cancelled scan or missing extras leave the field unchanged.
        if (requestCode == 2481) {//significa que devolvio algo el activity QrScannerExtraInfoActivity
            if (resultCode == RESULT_OK) {
                if (data.getExtras() == null) {
                    return;
                }
                String result = data.getExtras().getString("barcode");
                String patron = data.getExtras().getString("pattern");
                // With no pending field the scanned value is ignored.
                if (pendingScanField != null) {
                    // The raw text is shown first, but it is always replaced further down by the
                    // extracted value, the decoded value, the raw text itself or an empty string.
                    pendingScanField.setText(result);
                    JSONArray patterns = null;
                    boolean matchFound = false;

                    // Anything other than a JSON array whose first element is an object, such as a
                    // plain regex, a missing extra or "[]", ends up as an empty list, because
                    // getJSONObject(0) throws for a bad index or a non-object element and the
                    // catch substitutes an empty array.
                    try {
                        patterns = new JSONArray(patron);
                        if (patterns.getJSONObject(0) == null) {
                            patterns = new JSONArray();
                        }
                    } catch (Exception ex) {
                        patterns = new JSONArray();
                    }

                    // A non-empty list means the scan must yield a named "data" group from one of
                    // the entries; otherwise the field is cleared.
                    if (patterns.length() > 0) {
                        try {
                            // Entries are tried in order, and the first one whose "data" group is not
                            // empty wins. Its index goes into tag -1 and the raw scan into
                            // extra_info_tag, where submitAnswers reads them.
                            for (int i = 0; i < patterns.length(); i++) {
                                JSONObject item = patterns.getJSONObject(i);

                                // "des" absent or 0 runs the regex on the scanned text itself; any
                                // other value first Base64-decodes the scan with NO_WRAP and runs
                                // the regex on the decoded text, read with the platform default
                                // charset.
                                int desType = 0;
                                if (item.has("des"))
                                    desType = item.getInt("des");

                                // An entry without "exp" compiles an empty regex, which find()
                                // matches at position 0; group("data") then throws because no such
                                // group exists, and the entry is skipped.
                                Pattern exp = Pattern.compile((item.has("exp")) ? item.getString("exp") : "");

                                if (desType == 0) {//no esta en base64
                                    Matcher dt = exp.matcher(result);
                                    // find() searches for a match anywhere, not across the whole
                                    // text. For example, "exp" "ID:(?<data>\d+)" on the scan "X
                                    // ID:42;" gives the data group "42", which becomes the field
                                    // text.
                                    if (dt.find()) {
                                        try {
                                            String res = dt.group("data");
                                            if (res != null && !res.isEmpty()) {
                                                result = res;
                                                pendingScanField.setTag(R.id.extra_info_tag, data.getExtras().getString("barcode"));
                                                pendingScanField.setTag(-1, i);
                                                matchFound = true;
                                                break;
                                            } else {
                                                continue;
                                            }
                                        } catch (Exception ex) {
                                            continue;
                                        }
                                    }
                                } else {//esta en base64
                                    try {
                                        // Text that is not valid Base64 makes decode throw
                                        // IllegalArgumentException, and the catch moves on to the
                                        // next entry.
                                        byte[] decode64 = Base64.decode(result, Base64.NO_WRAP);
                                        String resultDecoded = new String(decode64);
                                        Matcher dt = exp.matcher(resultDecoded);
                                        if (dt.find()) {
                                            String res = dt.group("data");
                                            if (res != null && !res.isEmpty()) {
                                                result = res;
                                                pendingScanField.setTag(R.id.extra_info_tag, data.getExtras().getString("barcode"));
                                                pendingScanField.setTag(-1, i);
                                                matchFound = true;
                                                break;
                                            } else {
                                                continue;
                                            }
                                        }
                                    } catch (Exception ex) {
                                        continue;
                                    }
                                }
                            }

                            // With no matching entry the field is emptied and both keyed tags are
                            // removed, so submitAnswers sees only what the user types next. A
                            // malformed entry that throws ends the whole search in the outer
                            // catch; result then keeps its value, the raw scan if nothing had
                            // matched yet.
                            if (!matchFound) {
                                result = "";
                                pendingScanField.setTag(R.id.extra_info_tag, null);
                                pendingScanField.setTag(-1, null);
                            }

                        } catch (Exception ex) {

                        }
                    } else {
                        // Without entries, the raw scan goes under the extra_info_tag tag before
                        // cleanValue changes the shown text. A value that fails isValidValue
                        // stores "" there.
                        if (AppUtils.isEncoded(result)) {
                            // The tag keeps the encoded text, which submitAnswers sends while the
                            // field still shows its decoded form.
                            pendingScanField.setTag(R.id.extra_info_tag, result);
                            String customTemplate = null;
                            // The null template is passed straight to AppUtils.decode; the field
                            // then shows whatever that call returns.
                            result = AppUtils.decode(result, customTemplate);
                        } else {
                            pendingScanField.setTag(R.id.extra_info_tag, "");
                        }
                    }

                    // Setting the text also fires the field's TextWatcher, which clears any error
                    // shown on its TextInputLayout.
                    pendingScanField.setText(result);

                    // Focus moves to the field and the cursor goes to the end, so the user can
                    // check or edit the scanned value at once.
                    pendingScanField.requestFocus();
                    pendingScanField.setSelection(pendingScanField.getText().toString().length());
                }
            }
        }
    }

    /**
     * Hardware back gives the same result as the toolbar arrow: RESULT_CANCELED and no answers.
     */
    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Parses questionsJson into questions, then builds one block per question into contentLayout,
     * in list order. The whole method sits in one try, so a JSONException stops building at that
     * question; questions already added stay on screen and the rest are missing.
     */
    private void buildQuestionViews() {

        /****
         * Leer formulario
         * ***/
        try {
            // The list is replaced on each call, so parseQuestions appends to a fresh list.
            questions = new ArrayList<>();

            // The nested format starts at parent id 0 with top-level questions visible; dependents
            // start hidden unless they have a saved answer.
            if (questionsMode == 0) {

                parseQuestions(new JSONArray(questionsJson), 0, true);

            } else {
                // Flat format: "id", "pregunta", "descripcion" and "tipo" are read with getX and
                // must be present, or the JSONException ends the build; the other keys are
                // optional. No parent keys are read here, so resetDependentAnswers affects these
                // questions only through what Question2 holds by default.
                JSONArray jsonArray = new JSONArray(questionsJson);

                for (int i = 0; i < jsonArray.length(); i++) {

                    Question2 question = new Question2();

                    JSONObject jsonQuestion = jsonArray.getJSONObject(i);

                    question.id = jsonQuestion.getInt("id");
                    // "te" selects the keyboard for type 2 text fields and "lc" the maximum
                    // length, where 0 means no limit.
                    if (jsonQuestion.has("te"))
                        question.inputType = jsonQuestion.getInt("te");
                    if (jsonQuestion.has("lc"))
                        question.maxLength = jsonQuestion.getInt("lc");
                    question.title = jsonQuestion.getString("pregunta");
                    question.description = jsonQuestion.getString("descripcion");
                    question.type = jsonQuestion.getInt("tipo");
                    if (jsonQuestion.has("o"))
                        question.required = jsonQuestion.getInt("o");
                    if (jsonQuestion.has("pattern"))
                        question.pattern = jsonQuestion.getString("pattern");
                    // Options carry a numeric "id", used as the view id of the radio button or
                    // checkbox and as the stored answer, and a "label" that is shown.
                    if (jsonQuestion.has("opciones")) {
                        JSONArray questionOptions = jsonQuestion.getJSONArray("opciones");
                        for (int j = 0; j < questionOptions.length(); j++) {
                            Option2 option = new Option2();
                            JSONObject jsonOption = questionOptions.getJSONObject(j);
                            option.id = jsonOption.getInt("id");
                            option.label = jsonOption.getString("label");
                            question.options.add(option);
                        }
                    }

                    // "nlm" and "nlr" only matter for type 6: how many region levels are shown and
                    // how many are required, each from 1 to 3.
                    if(jsonQuestion.has("nlm"))
                        question.locationLevels = jsonQuestion.getInt("nlm");

                    if(jsonQuestion.has("nlr"))
                        question.requiredLocationLevels = jsonQuestion.getInt("nlr");

                    questions.add(question);
                }
            }

            // Each built question gets a container whose view id is the question id.
            // resetDependentAnswers finds it with contentLayout.findViewById, which checks a
            // container before its children, so the container is found before the inner inputs
            // that reuse the same id.
            for (int i = 0; i < questions.size(); i++) {
                final Question2 question = questions.get(i);

                // Types: 0 radio group, 1 checkboxes, 2 single-line text, 3 long text, 4 scanner
                // text, 5 single-choice picker, 6 region cascade, 7 multi-choice picker and 8
                // information text; other values build nothing.
                switch (question.type) {
                    case 0: //Single Choice Message
                        // A type 0 question with no options never reaches contentLayout and gets
                        // no radioSelections entry, so it is neither validated nor submitted.
                        final LinearLayout radioLayout = new LinearLayout(this);
                        radioLayout.setOrientation(LinearLayout.VERTICAL);
                        radioLayout.setId(question.id);
                        radioLayout.setVisibility(question.visible ? View.VISIBLE : View.GONE);

                        if (radioSelections == null)
                            radioSelections = new HashMap<>();

                        if (!question.title.isEmpty()) {
                            TextView messageText = new TextView(this);

                            // The colors are read before setTextColor, so defaultTextColors keeps
                            // the theme's default text colors rather than hintColor.
                            if (defaultTextColors == null) {
                                defaultTextColors = messageText.getTextColors();
                            }
                            viewsById.put(question.id, messageText);

                            // Text size depends on screen density: titles use 18 sp at
                            // DENSITY_XHIGH (320 dpi) or above and 16 sp below, while descriptions
                            // use 16 sp or 12 sp.
                            if ((DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH))
                                messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                            else
                                messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            messageText.setTextColor(getResources().getColor(R.color.hintColor));
                            messageText.setText(question.title);
                            radioLayout.addView(messageText);
                        }

                        if (!question.description.isEmpty()) {
                            TextView messageText = new TextView(this);
                            messageText.setText(question.description);

                            if ((DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH))
                                messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            else
                                messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            messageText.setTextColor(getResources().getColor(R.color.hintColorClaro));
                            radioLayout.addView(messageText);
                        }

                        if (!question.options.isEmpty()) {
                            final RadioGroup radioGroup = new RadioGroup(this);
                            // The listener is attached before the buttons are added. When a
                            // restored button is added already checked, RadioGroup reports it to
                            // this listener, so radioSelections and the visible flags of dependent
                            // questions are updated before those dependents, which follow their
                            // parent in the nested format, are built.
                            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(RadioGroup group, int checkedId) {
                                    radioSelections.put(question.id, checkedId);
                                    View labelText = viewsById.get(question.id);

                                    if (labelText instanceof TextView) {
                                        ((TextView) labelText).setTextColor(defaultTextColors);
                                    }

                                    resetDependentAnswers(checkedId, question.id);
                                }
                            });
                            for (int j = 0; j < question.options.size(); j++) {
                                Option2 option = question.options.get(j);
                                RadioButton radioButton;
                                radioButton = new AppCompatRadioButton(this);
                                radioButton.setText(option.label);
                                radioButton.setId(option.id);
                                radioButton.setTextColor(AppCompatResources.getColorStateList(this, R.color.textColor));
                                // The stored value must parse as an integer equal to the option
                                // id; anything else leaves every button unchecked.
                                if (savedAnswers.containsKey(question.id)) {
                                    try {
                                        String saveAnswer = savedAnswers.get(question.id);
                                        int saveAnswerInt = Integer.parseInt(saveAnswer);
                                        if (saveAnswerInt == option.id) {
                                            radioButton.setChecked(true);
                                        }
                                    } catch (Exception ex) {

                                    }
                                }
                                radioGroup.addView(radioButton);
                            }
                            LinearLayout.LayoutParams radioGroupParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                            radioGroupParams.topMargin = marginSmall;
                            radioGroupParams.bottomMargin = marginLarge;

                            radioLayout.addView(radioGroup, radioGroupParams);
                            contentLayout.addView(radioLayout);

                            // Records the current choice even when none exists;
                            // getCheckedRadioButtonId returns -1 then, which submitAnswers treats
                            // as missing for a required question.
                            radioSelections.put(question.id, radioGroup.getCheckedRadioButtonId());
                        }

                        break;
                    case 1: //Multiple Choice Message
                        // The checkbox block mirrors type 0, but the answer is a list of option
                        // ids rather than a single one.
                        final LinearLayout checkBoxGroup = new LinearLayout(this);
                        checkBoxGroup.setOrientation(LinearLayout.VERTICAL);
                        checkBoxGroup.setId(question.id);
                        checkBoxGroup.setVisibility(question.visible ? View.VISIBLE : View.GONE);

                        if (checkboxSelections == null)
                            checkboxSelections = new HashMap<>();

                        if (!question.title.isEmpty()) {
                            TextView messageText = new TextView(this);

                            if (defaultTextColors == null) {
                                defaultTextColors = messageText.getTextColors();
                            }
                            viewsById.put(question.id, messageText);

                            messageText.setText(question.title);
                            if ((DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH))
                                messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                            else
                                messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            messageText.setTextColor(getResources().getColor(R.color.hintColor));

                            checkBoxGroup.addView(messageText);
                        }

                        if (!question.description.isEmpty()) {
                            TextView messageText = new TextView(this);
                            messageText.setText(question.description);

                            if ((DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH))
                                messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            else
                                messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            messageText.setTextColor(getResources().getColor(R.color.hintColorClaro));
                            checkBoxGroup.addView(messageText);
                        }

                        if (!question.options.isEmpty()) {
                            final LinearLayout checkBoxGroup_internal = new LinearLayout(this);
                            checkBoxGroup_internal.setOrientation(LinearLayout.VERTICAL);
                            // Registers the question with no selection so that submitAnswers
                            // checks it even if no box is ever ticked.
                            checkboxSelections.put(question.id, null);

                            for (int j = 0; j < question.options.size(); j++) {
                                final Option2 option = question.options.get(j);
                                final CheckBox checkBox = new CheckBox(this);
                                checkBox.setText(option.label);
                                checkBox.setId(option.id);
                                // Attached before the restore below, so a restored
                                // setChecked(true) runs this listener and fills the list just as a
                                // tap would.
                                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        View labelText = viewsById.get(question.id);
                                        if (labelText instanceof TextView) {
                                            ((TextView) labelText).setTextColor(defaultTextColors);
                                        }

                                        // The list is created on the first change and stores ids
                                        // in the order they were ticked; ticking 3 then 5 gives
                                        // [3, 5].
                                        List<Integer> selectedList = checkboxSelections.get(question.id);
                                        if (selectedList == null) {
                                            selectedList = new ArrayList<>();
                                        }

                                        if (isChecked) {
                                            if (!selectedList.contains(buttonView.getId())) {
                                                selectedList.add(buttonView.getId());
                                            }
                                        } else {
                                            // Removing Integer.valueOf(id) removes the element,
                                            // not a position; with [3, 5], unticking 5 leaves [3],
                                            // while remove(5) on an int would look for index 5.
                                            if (selectedList.contains(buttonView.getId())) {
                                                selectedList.remove(Integer.valueOf(buttonView.getId()));
                                            }
                                        }

                                        checkboxSelections.put(question.id, selectedList);
                                    }
                                });

                                // The stored value is a JSON array of option ids; each box checks
                                // itself when its id is listed, and text that does not parse
                                // leaves every box unchecked.
                                if (savedAnswers.containsKey(question.id)) {
                                    try {
                                        String selectedValuesStr = savedAnswers.get(question.id);
                                        JSONArray selectedValues = new JSONArray(selectedValuesStr);

                                        for (int k = 0; k < selectedValues.length(); k++) {
                                            Integer itemValue = selectedValues.getInt(k);
                                            if (itemValue.intValue() == option.id) {
                                                checkBox.setChecked(true);
                                            }
                                        }
                                    } catch (Exception ex) {

                                    }
                                }

                                checkBox.setTextColor(AppCompatResources.getColorStateList(this, R.color.textColor));
                                checkBoxGroup_internal.addView(checkBox);
                            }

                            LinearLayout.LayoutParams checkBoxGroupChildParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                            checkBoxGroupChildParams.topMargin = marginSmall;
                            checkBoxGroupChildParams.bottomMargin = marginLarge;
                            checkBoxGroup.addView(checkBoxGroup_internal, checkBoxGroupChildParams);
                            contentLayout.addView(checkBoxGroup);

                            if (checkboxSelections.get(question.id) != null) {
                                checkboxSelections.put(question.id, checkboxSelections.get(question.id));
                            }
                        }
                        break;
                    // Types 2 to 4 all add their EditText to editTexts; type 4 adds a scanner
                    // button and the same pattern extraction used by onActivityResult.
                    case 2: //Char single line Message
                    case 3: //Long Message
                    case 4: //Message for Scanner

                        //para el scaner
                        if (question.type == 4) {

                            // Container for the scanner field, with the question id for lookups
                            // and hidden or shown according to the question's visible flag.
                            final LinearLayout inputScannerLayout = new LinearLayout(this);
                            inputScannerLayout.setOrientation(LinearLayout.VERTICAL);
                            inputScannerLayout.setId(question.id);
                            inputScannerLayout.setVisibility(question.visible ? View.VISIBLE : View.GONE);

                            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            LinearLayout mCardView = (LinearLayout) inflater.inflate(R.layout.text_input_for_scanner_layout_view, null, false);
                            final TextInputLayout til = (TextInputLayout) mCardView.findViewById(R.id.InpLayoutName);
                            final EditText mEditText = (EditText) mCardView.findViewById(R.id.editText);
                            // The untagged tag holds the question's pattern text, which
                            // submitAnswers reads back; the keyed tags extra_info_tag and -1 hold
                            // the raw value and the matched pattern index.
                            mEditText.setId(question.id);
                            mEditText.setTag(question.pattern);
                            // Any change, including setText from a scan or restore, clears the
                            // error shown on the TextInputLayout.
                            mEditText.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    til.setErrorEnabled(false);
                                    til.setError(null);
                                }
                            });
                            // Only inputs in editTexts are validated and sent by submitAnswers.
                            editTexts.add(mEditText);

                            // The stored value is the raw text that submitAnswers sent, so running
                            // the same pattern list again restores both what the field shows and
                            // the tags, as a fresh scan would. When no entry matches, the stored
                            // text is shown unchanged and no tags are set.
                            if (savedAnswers.containsKey(question.id)) {
                                String savedText = savedAnswers.get(question.id);
                                if (savedText != null && !savedText.isEmpty()) {
                                    JSONArray patterns = null;

                                    try {
                                        // Same parsing rule as in onActivityResult: anything other
                                        // than an array whose first element is an object leaves an
                                        // empty list.
                                        patterns = new JSONArray(question.pattern);
                                        if (patterns.getJSONObject(0) == null) {
                                            patterns = new JSONArray();
                                        }
                                    } catch (Exception ex) {
                                        patterns = new JSONArray();
                                    }

                                    // Entries are tried in order and the first non-empty "data"
                                    // group wins, recording its index under tag -1.
                                    if (patterns.length() > 0) {
                                        try {
                                            for (int k = 0; k < patterns.length(); k++) {
                                                JSONObject item = patterns.getJSONObject(k);

                                                // "des" absent or 0 matches the stored text itself,
                                                // and any other value matches its Base64-decoded
                                                // form.
                                                int desType = 0;
                                                if (item.has("des"))
                                                    desType = item.getInt("des");

                                                Pattern exp = Pattern.compile((item.has("exp")) ? item.getString("exp") : "");

                                                if (desType == 0) {//no esta en base64
                                                    Matcher dt = exp.matcher(savedText);
                                                    if (dt.find()) {
                                                        try {
                                                            String res = dt.group("data");
                                                            if (res != null && !res.isEmpty()) {
                                                                mEditText.setTag(R.id.extra_info_tag, savedText);
                                                                mEditText.setTag(-1, k);
                                                                savedText = res;
                                                                break;
                                                            } else {
                                                                continue;
                                                            }
                                                        } catch (Exception ex) {
                                                            continue;
                                                        }
                                                    }
                                                } else {//esta en base64
                                                    // Here the decode is outside the inner try, so text
                                                    // that is not valid Base64 ends the search through
                                                    // the outer catch, and the stored text is shown
                                                    // unchanged.
                                                    byte[] decode64 = Base64.decode(savedText, Base64.NO_WRAP);
                                                    String resultDecoded = new String(decode64);
                                                    try {
                                                        Matcher dt = exp.matcher(resultDecoded);
                                                        if (dt.find()) {
                                                            String res = dt.group("data");
                                                            if (res != null && !res.isEmpty()) {
                                                                mEditText.setTag(R.id.extra_info_tag, savedText);
                                                                mEditText.setTag(-1, k);
                                                                savedText = res;
                                                                break;
                                                            } else {
                                                                continue;
                                                            }
                                                        }
                                                    } catch (Exception ex) {
                                                        continue;
                                                    }
                                                }
                                            }

                                        } catch (Exception ex) {

                                        }
                                    } else {
                                        // Without a pattern list, an encoded stored value is shown
                                        // decoded while the tag keeps the encoded text; a plain
                                        // value is shown as is, with no tag.
                                        if (AppUtils.isEncoded(savedText)) {
                                            mEditText.setTag(R.id.extra_info_tag, savedText);
                                            String customTemplate = null;
                                            savedText = AppUtils.decode(savedText, customTemplate);
                                        }
                                    }

                                    // Showing restored text also triggers the TextWatcher, which
                                    // simply clears errors.
                                    mEditText.setText(savedText);
                                }
                            }

                            ImageView btnQR = (ImageView) mCardView.findViewById(R.id.imageView_qr);
                            // The scanner receives the scan type, the accent color,
                            // registerModelId, the question's pattern and, only when textInfo is
                            // not null, "cedula". pendingScanField is set before the launch so
                            // that onActivityResult knows which field receives the result.
                            btnQR.setOnClickListener(new SafeClickListener() {
                                @Override
                                public void onSafeClick(View view) {
                                    Intent intent = new Intent(ExtraInfoGeneralActivity.this, QrScannerExtraInfoActivity.class);
                                    intent.putExtra("type", scanType);
                                    if (textInfo != null)
                                        intent.putExtra("cedula", textInfo);
                                    intent.putExtra("color", colorCode);
                                    pendingScanField = mEditText;
                                    intent.putExtra("registerModelId", registerModelId);
                                    intent.putExtra("pattern", question.pattern);
                                    startActivityForResult(intent, 2481);
                                }
                            });

                            //colores para el imageview del scanner
                            IconDrawable iconQr = new IconDrawable(this);
                            iconQr.setIcon(IconResources.Icon.ic_scaner_lite);
                            // The icon color follows the same rule as setupViews: colorCode when
                            // set, otherwise the scanType resource color, with special_grupo for
                            // any unknown type.
                            switch (scanType) {
                                case 0://si es tipo global
                                    if (colorCode != null) {
                                        iconQr.setColor(ColorStateList.valueOf(Color.parseColor(colorCode)).getDefaultColor());
                                        iconQr.setSizeDp(36);
                                        btnQR.setImageDrawable(iconQr);
                                    } else {
                                        iconQr.setColor(getResources().getColor(R.color.global));
                                        iconQr.setSizeDp(36);
                                        btnQR.setImageDrawable(iconQr);
                                    }
                                    break;
                                case 1://si es tipo personal
                                    if (colorCode != null) {
                                        iconQr.setColor(ColorStateList.valueOf(Color.parseColor(colorCode)).getDefaultColor());
                                        iconQr.setSizeDp(36);
                                        btnQR.setImageDrawable(iconQr);
                                    } else {
                                        iconQr.setColor(getResources().getColor(R.color.personal));
                                        iconQr.setSizeDp(36);
                                        btnQR.setImageDrawable(iconQr);
                                    }
                                    break;
                                case 2://si es tipo grupos especiales
                                    if (colorCode != null) {
                                        iconQr.setColor(ColorStateList.valueOf(Color.parseColor(colorCode)).getDefaultColor());
                                        iconQr.setSizeDp(36);
                                        btnQR.setImageDrawable(iconQr);
                                    } else {
                                        iconQr.setColor(getResources().getColor(R.color.special));
                                        iconQr.setSizeDp(36);
                                        btnQR.setImageDrawable(iconQr);
                                    }
                                    break;
                                default:
                                    if (colorCode != null) {
                                        iconQr.setColor(ColorStateList.valueOf(Color.parseColor(colorCode)).getDefaultColor());
                                        iconQr.setSizeDp(36);
                                        btnQR.setImageDrawable(iconQr);
                                    } else {
                                        iconQr.setColor(getResources().getColor(R.color.special_grupo));
                                        iconQr.setSizeDp(36);
                                        btnQR.setImageDrawable(iconQr);
                                    }
                                    break;
                            }

                            til.setHint(question.title);

                            LinearLayout.LayoutParams inputScannerLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                            inputScannerLayoutParams.bottomMargin = marginLarge;
                            inputScannerLayout.addView(mCardView, inputScannerLayoutParams);

                            // A negative top margin equal to marginLarge cancels the input's
                            // bottom margin, so the help text sits right under the field; with 20
                            // dp bottom and -20 dp top the gap is 0.
                            LinearLayout.LayoutParams inputScannerLayoutHelpTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                            inputScannerLayoutHelpTextParams.bottomMargin = marginMedium;
                            inputScannerLayoutHelpTextParams.leftMargin = 0;
                            inputScannerLayoutHelpTextParams.rightMargin = 0;
                            inputScannerLayoutHelpTextParams.topMargin = -marginLarge;
                            if (!question.description.isEmpty()) {
                                TextView helpText = new TextView(this);
                                helpText.setText(question.description);
                                helpText.setLayoutParams(inputScannerLayoutHelpTextParams);

                                if ((DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH))
                                    helpText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                else
                                    helpText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                helpText.setTextColor(getResources().getColor(R.color.hintColorClaro));
                                inputScannerLayout.addView(helpText);
                            }
                            contentLayout.addView(inputScannerLayout);

                        } else { //para texto de una linea o texto largo

                            // Plain text questions share the scanner field's tags and watcher, but
                            // have no scanner and no pattern extraction on restore.
                            final LinearLayout inputLayout = new LinearLayout(this);
                            inputLayout.setOrientation(LinearLayout.VERTICAL);
                            inputLayout.setId(question.id);
                            inputLayout.setVisibility(question.visible ? View.VISIBLE : View.GONE);

                            final TextInputLayout mTextInputView = new TextInputLayout(this);

                            final EditText mEditText = new EditText(this);

                            mEditText.setId(question.id);
                            mEditText.setTag(question.pattern);
                            // Type 3 allows several lines and disables the keyboard's enter
                            // action; the inputType switch below applies only to type 2.
                            if (question.type == 3) {
                                mEditText.setSingleLine(false);
                            }
                            mEditText.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    mTextInputView.setErrorEnabled(false);
                                    mTextInputView.setError(null);
                                }
                            });

                            if (question.type == 3) {
                                mEditText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                            } else {
                                // Keyboard kinds: 0 text with capitalized sentences, 1 digits, 2
                                // phone, 3 email, 4 password, 5 signed decimal, 6 all caps through
                                // a filter; other values keep the EditText default. The "+"
                                // combines flags whose bits do not overlap, so it works like a
                                // bitwise OR.
                                switch (question.inputType) {
                                    case 0:
                                        mEditText.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                                        break;
                                    case 1:
                                        mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                                        break;
                                    case 2:
                                        mEditText.setInputType(InputType.TYPE_CLASS_PHONE);
                                        break;
                                    case 3:
                                        mEditText.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                                        break;
                                    case 4:
                                        mEditText.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                        break;
                                    case 5:
                                        mEditText.setInputType(InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_SIGNED + InputType.TYPE_NUMBER_FLAG_DECIMAL);
                                        break;
                                    case 6:
                                        // Case 6 replaces the filter array instead of changing the
                                        // input type, so the uppercase conversion happens as text
                                        // is entered.
                                        mEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
                                        break;
                                }
                            }

                            // The length filter is appended to the current filters, so AllCaps
                            // survives; for example, [AllCaps] with "lc" 10 becomes [AllCaps,
                            // LengthFilter(10)].
                            if (question.maxLength != 0) {
                                InputFilter[] currentFilters = mEditText.getFilters();
                                InputFilter[] newFilters = Arrays.copyOf(currentFilters, currentFilters.length + 1);
                                newFilters[currentFilters.length] = new InputFilter.LengthFilter(question.maxLength);
                                mEditText.setFilters(newFilters);
                            }

                            if ((DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH))
                                mEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                            else
                                mEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                            mTextInputView.addView(mEditText);
                            mTextInputView.setHint(question.title);
                            editTexts.add(mEditText);
                            // Restored text carries no keyed tags, so submitAnswers sends exactly
                            // what the field shows.
                            if (savedAnswers.containsKey(question.id)) {
                                String savedText = savedAnswers.get(question.id);
                                if (!savedText.isEmpty())
                                    mEditText.setText(savedText);
                            }
                            LinearLayout.LayoutParams inputLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                            inputLayoutParams.bottomMargin = marginLarge;
                            inputLayoutParams.leftMargin = -marginTiny;
                            inputLayout.addView(mTextInputView, inputLayoutParams);

                            LinearLayout.LayoutParams inputLayoutHelpTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                            inputLayoutHelpTextParams.bottomMargin = marginMedium;
                            inputLayoutHelpTextParams.leftMargin = 0;
                            inputLayoutHelpTextParams.rightMargin = 0;
                            inputLayoutHelpTextParams.topMargin = -marginLarge;
                            if (!question.description.isEmpty()) {
                                TextView helpText = new TextView(this);
                                helpText.setText(question.description);
                                helpText.setLayoutParams(inputLayoutHelpTextParams);

                                if ((DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH))
                                    helpText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                else
                                    helpText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                helpText.setTextColor(getResources().getColor(R.color.hintColorClaro));
                                inputLayout.addView(helpText);
                            }
                            contentLayout.addView(inputLayout);
                        }
                        break;
                    case 5: //Single Choice
                        // Single-choice picker: a read-only EditText that opens
                        // CountrySelectClickListener with the option labels, and whose answer is
                        // stored in radioSelections like a type 0 question.
                        final LinearLayout selectLayout = new LinearLayout(this);
                        selectLayout.setOrientation(LinearLayout.VERTICAL);
                        selectLayout.setId(question.id);
                        selectLayout.setVisibility(question.visible ? View.VISIBLE : View.GONE);

                        if (radioSelections == null)
                            radioSelections = new HashMap<>();

                        final TextInputLayout mTextInputViewSelect = new TextInputLayout(this);
                        final EditText mEditTextSelect = new EditText(this);
                        // The EditText goes into viewsById so that required errors, scrolling and
                        // resetDependentAnswers can find it.
                        viewsById.put(question.id, mEditTextSelect);
                        // A null selection means never chosen; submitAnswers rejects it for a
                        // required question and leaves it out of the answers otherwise.
                        radioSelections.put(question.id, null);
                        mEditTextSelect.setId(question.id);
                        mEditTextSelect.setTag(question.pattern);
                        // Not focusable, so tapping it runs the click listener instead of opening
                        // the keyboard.
                        mEditTextSelect.setFocusable(false);
                        mEditTextSelect.setSingleLine();

                        IconDrawable iconDown = new IconDrawable(this);
                        iconDown.setIcon(IconResources.Icon.ic_menu_down);
                        iconDown.setColor(ColorStateList.valueOf(getResources().getColor(R.color.optionColorListItem)).getDefaultColor());
                        iconDown.setSizeDp(12);
                        mEditTextSelect.setCompoundDrawablesWithIntrinsicBounds(null,null, iconDown, null);

                        // Consuming the long click stops the text selection and paste menu, so the
                        // field can only change through the picker.
                        mEditTextSelect.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                return true;
                            }
                        });

                        // Labels are listed in option order, so a position in this list is the
                        // same position in question.options.
                        List<String> options = new ArrayList<>();
                        for(int j = 0; j < question.options.size(); j++) {
                            options.add(question.options.get(j).label);
                        }

                        mEditTextSelect.setOnClickListener(new CountrySelectClickListener(this, options, mTextInputViewSelect, mEditTextSelect, question));

                        if ((DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH))
                            mEditTextSelect.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        else
                            mEditTextSelect.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                        // The stored value is an option id, not a position. A matching option
                        // shows its label and records its id; no match, or text that is not a
                        // number, leaves the field empty and the selection null.
                        if(savedAnswers.containsKey(question.id)) {
                            String savedIndex = savedAnswers.get(question.id);
                            if(!savedIndex.isEmpty()) {
                                String selectedText = "";
                                try {
                                    int indexAux = Integer.valueOf(savedIndex);

                                    for(int j = 0; j < question.options.size(); j++) {
                                        Option2 item = question.options.get(j);
                                        if(item.id == indexAux) {
                                            mEditTextSelect.setText(item.label);
                                            radioSelections.put(question.id, indexAux);
                                            selectedText = item.label;
                                            break;
                                        }
                                    }

                                    mEditTextSelect.setText(selectedText);
                                } catch (Exception ex) {

                                }
                            }
                        }

                        mTextInputViewSelect.addView(mEditTextSelect);
                        mTextInputViewSelect.setHint(question.title);

                        LinearLayout.LayoutParams selectLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                        selectLayoutParams.bottomMargin = marginLarge;
                        selectLayoutParams.leftMargin = -marginTiny;
                        selectLayout.addView(mTextInputViewSelect, selectLayoutParams);

                        LinearLayout.LayoutParams radioLayoutHelpTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                        radioLayoutHelpTextParams.bottomMargin = marginMedium;
                        radioLayoutHelpTextParams.leftMargin = 0;
                        radioLayoutHelpTextParams.rightMargin = 0;
                        radioLayoutHelpTextParams.topMargin = -marginLarge;
                        if (!question.description.isEmpty()) {
                            TextView helpText = new TextView(this);
                            helpText.setText(question.description);
                            helpText.setLayoutParams(radioLayoutHelpTextParams);

                            if ((DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH))
                                helpText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            else
                                helpText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            helpText.setTextColor(getResources().getColor(R.color.hintColorClaro));
                            selectLayout.addView(helpText);
                        }
                        contentLayout.addView(selectLayout);
                        break;
                    case 6: //States List
                        // Region cascade: state, municipality and city inputs whose click
                        // listeners load each level from the regions DAO, with the result held in
                        // a LocationSelection.
                        final LinearLayout statesLayout = new LinearLayout(this);
                        statesLayout.setOrientation(LinearLayout.VERTICAL);
                        statesLayout.setId(question.id);
                        statesLayout.setVisibility(question.visible ? View.VISIBLE : View.GONE);

                        if(!question.title.isEmpty()) {
                            TextView messageText = new TextView(this);
                            messageText.setText(question.title);

                            if ((DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH))
                                messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                            else
                                messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            messageText.setTextColor(getResources().getColor(R.color.hintColor));
                            statesLayout.addView(messageText);
                        }

                        if(!question.description.isEmpty()) {
                            TextView messageText = new TextView(this);
                            messageText.setText(question.description);

                            if ((DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH))
                                messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            else
                                messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            messageText.setTextColor(getResources().getColor(R.color.hintColorClaro));
                            statesLayout.addView(messageText);
                        }

                        // When colorCode is null it is filled from the global color.
                        // Integer.toHexString gives eight hex digits with alpha, such as
                        // 0xFF123456 giving "#ff123456", which Color.parseColor accepts; a failure
                        // falls back to a fixed color. This changes the shared field, so scanner
                        // icons and scanner launches built afterwards use it.
                        try {
                            if (colorCode == null) {
                                colorCode = "#" + Integer.toHexString(ContextCompat.getColor(this, R.color.global));
                            }
                        } catch (Exception ex) {
                            colorCode = "#e12907";
                        }

                        // active starts as the question's visibility; resetDependentAnswers
                        // toggles it, and submitAnswers skips inactive groups.
                        final LocationSelection ubicacionModel = new LocationSelection();
                        ubicacionModel.questionId = question.id;
                        ubicacionModel.active = question.visible;

                        // niveles visibles: estado, municipio, parroquia
                        switch (question.locationLevels) {
                            // Levels shown: 1 state only, 2 state and municipality, 3 all three;
                            // any other value leaves the model's flags untouched.
                            case 1:
                                ubicacionModel.showState = true;
                                ubicacionModel.showMunicipality = false;
                                ubicacionModel.showCity = false;
                                break;
                            case 2:
                                ubicacionModel.showState = true;
                                ubicacionModel.showMunicipality = true;
                                ubicacionModel.showCity = false;
                                break;
                            case 3:
                                ubicacionModel.showState = true;
                                ubicacionModel.showMunicipality = true;
                                ubicacionModel.showCity = true;
                                break;
                        }

                        // niveles requeridos: estado, municipio, parroquia
                        switch (question.requiredLocationLevels) {
                            // Required levels use the same numbering; submitAnswers checks them
                            // from state down to city and reports only the first one missing.
                            case 1:
                                ubicacionModel.requireState = true;
                                ubicacionModel.requireMunicipality = false;
                                ubicacionModel.requireCity = false;
                                break;
                            case 2:
                                ubicacionModel.requireState = true;
                                ubicacionModel.requireMunicipality = true;
                                ubicacionModel.requireCity = false;
                                break;
                            case 3:
                                ubicacionModel.requireState = true;
                                ubicacionModel.requireMunicipality = true;
                                ubicacionModel.requireCity = true;
                                break;
                        }

                        // All three inputs reuse the question id as view id and are read-only;
                        // municipality and city stay disabled until their parent level has a
                        // value.
                        final TextInputLayout stateInputLayout = new TextInputLayout(this);
                        final EditText stateEditText = new EditText(this);
                        stateEditText.setId(question.id);
                        stateEditText.setFocusable(false);
                        IconDrawable iconDownState = new IconDrawable(this);
                        iconDownState.setIcon(IconResources.Icon.ic_menu_down);
                        iconDownState.setColor(ColorStateList.valueOf(getResources().getColor(R.color.optionColorListItem)).getDefaultColor());
                        iconDownState.setSizeDp(12);
                        stateEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, iconDownState, null);
                        ubicacionModel.stateInput = stateEditText;

                        final TextInputLayout municipalityInputLayout = new TextInputLayout(this);
                        final EditText municipalityEditText = new EditText(this);
                        municipalityEditText.setId(question.id);
                        municipalityEditText.setFocusable(false);
                        municipalityEditText.setEnabled(false);
                        IconDrawable iconDownMunicipality = new IconDrawable(this);
                        iconDownMunicipality.setIcon(IconResources.Icon.ic_menu_down);
                        iconDownMunicipality.setColor(ColorStateList.valueOf(getResources().getColor(R.color.optionColorListItem)).getDefaultColor());
                        iconDownMunicipality.setSizeDp(12);
                        municipalityEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, iconDownMunicipality, null);
                        ubicacionModel.municipalityInput = municipalityEditText;

                        final TextInputLayout cityInputLayout = new TextInputLayout(this);
                        final EditText cityEditText = new EditText(this);
                        cityEditText.setId(question.id);
                        cityEditText.setFocusable(false);
                        cityEditText.setEnabled(false);
                        IconDrawable iconDownCity = new IconDrawable(this);
                        iconDownCity.setIcon(IconResources.Icon.ic_menu_down);
                        iconDownCity.setColor(ColorStateList.valueOf(getResources().getColor(R.color.optionColorListItem)).getDefaultColor());
                        iconDownCity.setSizeDp(12);
                        cityEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, iconDownCity, null);
                        ubicacionModel.cityInput = cityEditText;

                        // Created on the first type 6 question and shared by every later one.
                        if(locationGroups == null)
                            locationGroups = new ArrayList<>();

                        locationGroups.add(ubicacionModel);

                        // The municipality and city lists start empty and are passed by reference
                        // to the click listeners, so later code clears and refills them in place
                        // rather than replacing them; a new list would not be seen by the
                        // listeners already holding the old one.
                        List<String> stateNames = new ArrayList<>();
                        List<String> municipalityNames = new ArrayList<>();
                        List<String> cityNames = new ArrayList<>();
                        // States are read once per type 6 question from the DatabaseHelper DAO.
                        List<Region> states = DatabaseHelper.getInstance(this).getDao().getStates(false);
                        List<Region> municipalities = new ArrayList<>();
                        List<Region> cities = new ArrayList<>();

                        for (int j = 0; j < states.size(); j++) {
                            stateNames.add(states.get(j).name);
                        }

                        // The state listener receives the lower-level inputs and lists as well, so
                        // choosing a state can refill and enable the municipality level below it.
                        stateEditText.setOnClickListener(new StateClickListener(this, stateNames, stateInputLayout, states, ubicacionModel,
                                stateEditText, municipalityEditText, municipalities, municipalityNames, cityEditText, cities, cityNames));
                        if ((DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH))
                            stateEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        else
                            stateEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        stateInputLayout.addView(stateEditText);
                        stateInputLayout.setHint(getString(R.string.states));

                        municipalityEditText.setOnClickListener(new MunicipalityClickListener(this, municipalityNames, municipalityInputLayout,
                                municipalities, ubicacionModel, municipalityEditText, cityEditText, cities, cityNames));
                        if ((DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH))
                            municipalityEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        else
                            municipalityEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        municipalityInputLayout.addView(municipalityEditText);
                        municipalityInputLayout.setHint(getString(R.string.municipality));

                        cityEditText.setOnClickListener(new CityClickListener(this, cityNames, cityInputLayout, cities, ubicacionModel, cityEditText));
                        if ((DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH))
                            cityEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        else
                            cityEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        cityInputLayout.addView(cityEditText);
                        cityInputLayout.setHint(getString(R.string.cities));

                        // la respuesta guardada contiene el id de cada nivel
                        if(savedAnswers.containsKey(question.id)) {
                            // The stored value is a JSON object. Each level is restored only after
                            // its parent, because the municipality and city lists are filled only
                            // when the level above resolves; a saved "m" without a found state
                            // searches an empty list.
                            JSONObject savedData = new JSONObject(savedAnswers.get(question.id));
                            try {
                                if(savedData.has("e")) {
                                    // The saved "e", "m" and "p" values are the region ids that
                                    // submitAnswers wrote. An id not in the loaded list is ignored.
                                    int stateIndex = AppUtils.indexOfRegion(states, savedData.getInt("e"));
                                    // Only a found index sets the id, shows the name, enables the
                                    // next input and loads that level's children.
                                    if(stateIndex > -1 && states.size() > stateIndex) {
                                        Region state = states.get(stateIndex);
                                        ubicacionModel.stateId = state.id;
                                        stateEditText.setText(state.name);
                                        municipalityEditText.setEnabled(true);
                                        municipalities.clear();
                                        municipalities.addAll(DatabaseHelper.getInstance(this).getDao().getMunicipalities(state.id, false));
                                        municipalityNames.clear();
                                        for(int j = 0; j < municipalities.size(); j++) {
                                            municipalityNames.add(municipalities.get(j).name);
                                        }
                                    }
                                }

                                // Municipalities come from the list filled just above for the
                                // restored state.
                                if(savedData.has("m")) {
                                    int municipalityIndex = AppUtils.indexOfRegion(municipalities, savedData.getInt("m"));
                                    if(municipalityIndex > -1 && municipalities.size() > municipalityIndex) {
                                        Region municipality = municipalities.get(municipalityIndex);
                                        ubicacionModel.municipalityId = municipality.id;
                                        municipalityEditText.setText(municipality.name);
                                        cityEditText.setEnabled(true);
                                        cities.clear();
                                        cities.addAll(DatabaseHelper.getInstance(this).getDao().getCities(ubicacionModel.stateId, municipality.id, false));
                                        cityNames.clear();
                                        for(int j = 0; j < cities.size(); j++) {
                                            cityNames.add(cities.get(j).name);
                                        }
                                    }
                                }

                                // Cities were loaded with both the restored state id and
                                // municipality id.
                                if(savedData.has("p")) {
                                    int cityIndex = AppUtils.indexOfRegion(cities, savedData.getInt("p"));
                                    if(cityIndex > -1 && cities.size() > cityIndex) {
                                        Region city = cities.get(cityIndex);
                                        ubicacionModel.cityId = city.id;
                                        cityEditText.setText(city.name);
                                    }
                                }
                            } catch(Exception ex) {

                            }
                        }

                        // The state input gets an extra top margin; municipality and city share
                        // these parameters.
                        LinearLayout.LayoutParams locationParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                        locationParams.bottomMargin = marginLarge;
                        locationParams.leftMargin = marginTiny;
                        locationParams.rightMargin = marginTiny;

                        LinearLayout.LayoutParams stateParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                        stateParams.bottomMargin = marginLarge;
                        stateParams.leftMargin = marginTiny;
                        stateParams.rightMargin = marginTiny;
                        stateParams.topMargin = marginSmall;

                        // A level that is not shown is still created and referenced by the model,
                        // so resetDependentAnswers can clear it without null checks.
                        if(ubicacionModel.showState)
                            statesLayout.addView(stateInputLayout, stateParams);

                        if(ubicacionModel.showMunicipality)
                            statesLayout.addView(municipalityInputLayout, locationParams);

                        if(ubicacionModel.showCity)
                            statesLayout.addView(cityInputLayout, locationParams);

                        contentLayout.addView(statesLayout);
                        break;
                    case 7: //Multi select choice
                        // Multi-choice picker: a read-only EditText whose MultiSelectClickListener
                        // works on per-option boolean arrays, and whose answer is stored in
                        // checkboxSelections like a type 1 question.
                        final LinearLayout multiSelectLayout = new LinearLayout(this);
                        multiSelectLayout.setOrientation(LinearLayout.VERTICAL);
                        multiSelectLayout.setId(question.id);
                        multiSelectLayout.setVisibility(question.visible ? View.VISIBLE : View.GONE);

                        if(checkboxSelections == null)
                            checkboxSelections = new HashMap<>();

                        final TextInputLayout mTextInputViewSelectMulti = new TextInputLayout(this);
                        final EditText mEditTextSelectMulti = new EditText(this);
                        viewsById.put(question.id, mEditTextSelectMulti);

                        mEditTextSelectMulti.setId(question.id);
                        mEditTextSelectMulti.setTag(question.pattern);
                        mEditTextSelectMulti.setFocusable(false);
                        mEditTextSelectMulti.setSingleLine();

                        IconDrawable iconDownMulti = new IconDrawable(this);
                        iconDownMulti.setIcon(IconResources.Icon.ic_menu_down);
                        iconDownMulti.setColor(ColorStateList.valueOf(getResources().getColor(R.color.optionColorListItem)).getDefaultColor());
                        iconDownMulti.setSizeDp(12);
                        mEditTextSelectMulti.setCompoundDrawablesWithIntrinsicBounds(null,null, iconDownMulti, null);

                        // The long-click guard has the same purpose as in the type 5 picker.
                        mEditTextSelectMulti.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                return true;
                            }
                        });

                        // Both arrays are indexed by option position, not option id, and are
                        // shared with the click listener for the life of the form.
                        final boolean[] selectedItems = new boolean[question.options.size()];
                        final boolean[] selectedItemsPrevious = new boolean[question.options.size()];

                        // Registers the question so that submitAnswers checks it even if nothing
                        // is picked.
                        checkboxSelections.put(question.id, null);

                        mEditTextSelectMulti.setOnClickListener(new MultiSelectClickListener(ExtraInfoGeneralActivity.this, question, selectedItemsPrevious, selectedItems, mTextInputViewSelectMulti, mEditTextSelectMulti));

                        if ((DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH))
                            mEditTextSelectMulti.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        else
                            mEditTextSelectMulti.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                        // Stored option ids are mapped to option positions; ids not among the
                        // options are dropped and repeats are skipped. For example, options A (id
                        // 4) and B (id 9) with a stored [9, 4, 9] give selectedItems [true, true],
                        // selectedIndexes [1, 0], values [9, 4] and the text "B, A".
                        if(savedAnswers.containsKey(question.id)) {
                            try {
                                String selectedValuesStr = savedAnswers.get(question.id);

                                if(!selectedValuesStr.isEmpty()) {
                                    JSONArray selectedValues = new JSONArray(selectedValuesStr);

                                    List<Integer> values = new ArrayList<>();
                                    String itemsText = "";

                                    for (int j = 0; j < selectedValues.length(); j++) {
                                        Integer itemValue = selectedValues.getInt(j);

                                        for (int k = 0; k < question.options.size(); k++) {
                                            Option2 itemAux = question.options.get(k);
                                            if (itemAux.id == itemValue.intValue()) {
                                                if (!values.contains(itemValue)) {
                                                    question.selectedIndexes.add(k);
                                                    selectedItems[k] = true;
                                                    values.add(itemValue);

                                                    if (!itemsText.isEmpty())
                                                        itemsText += ", ";
                                                    itemsText += itemAux.label;
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    // The field shows the labels joined by ", " in stored order,
                                    // and the id list becomes the current selection.
                                    mEditTextSelectMulti.setText(itemsText);
                                    checkboxSelections.put(question.id, values);
                                }
                            } catch(Exception ex) {

                            }
                        }

                        mTextInputViewSelectMulti.addView(mEditTextSelectMulti);
                        mTextInputViewSelectMulti.setHint(question.title);

                        LinearLayout.LayoutParams multlSelectLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                        multlSelectLayoutParams.bottomMargin = marginLarge;
                        multlSelectLayoutParams.leftMargin = -marginTiny;
                        multiSelectLayout.addView(mTextInputViewSelectMulti, multlSelectLayoutParams);

                        LinearLayout.LayoutParams radioMultiSelectLayoutHelpTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                        radioMultiSelectLayoutHelpTextParams.bottomMargin = marginMedium;
                        radioMultiSelectLayoutHelpTextParams.leftMargin = 0;
                        radioMultiSelectLayoutHelpTextParams.rightMargin = 0;
                        radioMultiSelectLayoutHelpTextParams.topMargin = -marginLarge;
                        if (!question.description.isEmpty()) {
                            TextView helpText = new TextView(this);
                            helpText.setText(question.description);
                            helpText.setLayoutParams(radioMultiSelectLayoutHelpTextParams);

                            if ((DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH))
                                helpText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            else
                                helpText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            helpText.setTextColor(getResources().getColor(R.color.hintColorClaro));
                            multiSelectLayout.addView(helpText);
                        }
                        contentLayout.addView(multiSelectLayout);
                        break;
                    case 8: //Information Label
                        // Information blocks are built only for a non-empty title: a 1 dp
                        // separator line, then the title rendered as HTML. They get no id and no
                        // selection entry, so nothing is validated or submitted for them.
                        if(!question.title.isEmpty()) {

                            final LinearLayout separatorLayout = new LinearLayout(this);
                            final LinearLayout informationLayout = new LinearLayout(this);

                            LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()),
                                    1.0f) ;
                            separatorLayout.setLayoutParams(separatorParams);
                            separatorLayout.setBackgroundColor(ContextCompat.getColor(this,R.color.hintColorClaro));
                            contentLayout.addView(separatorLayout);

                            informationLayout.setOrientation(LinearLayout.VERTICAL);

                            LinearLayout.LayoutParams informationTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                            informationTextParams.bottomMargin = marginMedium;
                            informationTextParams.leftMargin = 0;
                            informationTextParams.rightMargin = 0;
                            informationTextParams.topMargin = marginMedium;

                            TextView informationText = new TextView(this);
                            // Html.fromHtml interprets tags in the title, so markup from the
                            // questions JSON shows as formatted text.
                            informationText.setText(Html.fromHtml(question.title));
                            informationText.setLayoutParams(informationTextParams);

                            if ((DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH))
                                informationText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            else
                                informationText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

                            informationText.setTextColor(ContextCompat.getColor(this, R.color.hintColor));
                            informationText.setLineSpacing(1,1.2f);
                            informationLayout.addView(informationText);
                            contentLayout.addView(informationLayout);

                        }
                        break;
                }
            }
        } catch(JSONException ex) {

        }
    }

    /***
     * Metodo que muestra las preguntas dependientes de la opcion elegida y oculta y limpia las demas
     * ***/
    private void resetDependentAnswers(int selectedOption, int parentId) {
        // The whole body is in a try, so an exception during a reset stops the remaining work
        // silently.
        try {
            // Only direct children of parentId are handled here; deeper levels are reached through
            // the recursive call at the end.
            for (Question2 question : questions) {
                if (question.parentId != parentId) {
                    continue;
                }

                // The child whose parentOptionId equals the chosen option becomes visible, its
                // location group is marked active, and its container is shown. Example: parent 10
                // with children A (oc 1) and B (oc 2); choosing option 2 shows B and hides and
                // clears A.
                if (question.parentOptionId == selectedOption) {
                    question.visible = true;
                    if (question.type == 6 && locationGroups != null && locationGroups.size() > 0) {
                        for (LocationSelection ubicacionModel : locationGroups) {
                            if (ubicacionModel.questionId == question.id) {
                                ubicacionModel.active = true;
                                break;
                            }
                        }
                    }
                    if (contentLayout.findViewById(question.id) != null) {
                        contentLayout.findViewById(question.id).setVisibility(View.VISIBLE);
                    }
                    // A shown child keeps its answers, and its own dependents are left as they
                    // are.
                    continue;
                }

                // Hidden questions become not required, because isRequiredField also demands
                // visibility, and their answers are cleared according to their type.
                question.visible = false;
                switch (question.type) {
                    case 0:
                        if (contentLayout.findViewById(question.id) instanceof LinearLayout) {
                            LinearLayout radioLayout = (LinearLayout) contentLayout.findViewById(question.id);
                            // clearCheck makes RadioGroup report -1 to the group's listener, which
                            // stores -1 and resets that question's own dependents; the -2 written
                            // just after replaces the -1.
                            for (int i = 0; i < radioLayout.getChildCount(); i++) {
                                if (radioLayout.getChildAt(i) instanceof RadioGroup) {
                                    ((RadioGroup) radioLayout.getChildAt(i)).clearCheck();
                                }
                            }
                            View labelText = viewsById.get(question.id);
                            if (labelText instanceof TextView) {
                                ((TextView) labelText).setTextColor(defaultTextColors);
                            }
                            // -2 marks a hidden and cleared choice; submitAnswers leaves it out of
                            // the answers.
                            if (radioSelections != null) {
                                radioSelections.put(question.id, -2);
                            }
                        }
                        break;
                    case 1:
                        // Unchecking each box runs the checkbox listener, which removes the id;
                        // the list is then replaced with an empty one.
                        for (Option2 option : question.options) {
                            View optionView = contentLayout.findViewById(option.id);
                            if (optionView instanceof CheckBox) {
                                ((CheckBox) optionView).setChecked(false);
                            }
                        }
                        try {
                            View labelText = viewsById.get(question.id);
                            if (labelText instanceof TextView) {
                                ((TextView) labelText).setTextColor(defaultTextColors);
                            }
                            if (checkboxSelections != null) {
                                checkboxSelections.put(question.id, new ArrayList<>());
                            }
                        } catch (Exception ex) {
                            Log.d("MyDebug", ex.getMessage() + "      checkBoxGroupMap");
                        }
                        break;
                    case 2:
                    case 3:
                    case 4:
                        // Only the text is cleared; the keyed tags stay, but submitAnswers ignores
                        // them once the value is empty.
                        for (EditText editText : editTexts) {
                            if (editText.getId() == question.id) {
                                editText.setText("");
                                break;
                            }
                        }
                        break;
                    case 5:
                        if (contentLayout.findViewById(question.id) instanceof LinearLayout) {
                            LinearLayout selectLayout = (LinearLayout) contentLayout.findViewById(question.id);
                            for (int i = 0; i < selectLayout.getChildCount(); i++) {
                                if (selectLayout.getChildAt(i) instanceof TextInputLayout) {
                                    ((TextInputLayout) selectLayout.getChildAt(i)).setErrorEnabled(false);
                                    ((TextInputLayout) selectLayout.getChildAt(i)).setError(null);
                                }
                            }
                        }
                        // The picker text is emptied and its choice marked -2, the same as a
                        // cleared radio group.
                        if (viewsById.get(question.id) instanceof EditText) {
                            ((EditText) viewsById.get(question.id)).setText("");
                            if (radioSelections != null) {
                                radioSelections.put(question.id, -2);
                            }
                        }
                        break;
                    case 6:
                        // Region ids reset to 0, which submitAnswers treats as not chosen, and the
                        // lower levels are disabled again as they were when first built.
                        if (locationGroups != null && locationGroups.size() > 0) {
                            for (LocationSelection ubicacionModel : locationGroups) {
                                if (ubicacionModel.questionId != question.id) {
                                    continue;
                                }
                                ubicacionModel.stateInput.setText("");
                                ubicacionModel.municipalityInput.setText("");
                                ubicacionModel.cityInput.setText("");
                                ubicacionModel.active = false;
                                ubicacionModel.stateId = 0;
                                ubicacionModel.municipalityId = 0;
                                ubicacionModel.cityId = 0;
                                ubicacionModel.municipalityInput.setFocusable(false);
                                ubicacionModel.municipalityInput.setEnabled(false);
                                ubicacionModel.cityInput.setFocusable(false);
                                ubicacionModel.cityInput.setEnabled(false);
                                break;
                            }
                            if (contentLayout.findViewById(question.id) instanceof LinearLayout) {
                                LinearLayout statesLayout = (LinearLayout) contentLayout.findViewById(question.id);
                                for (int i = 0; i < statesLayout.getChildCount(); i++) {
                                    if (statesLayout.getChildAt(i) instanceof TextInputLayout) {
                                        ((TextInputLayout) statesLayout.getChildAt(i)).setErrorEnabled(false);
                                        ((TextInputLayout) statesLayout.getChildAt(i)).setError(null);
                                    }
                                }
                            }
                        }
                        break;
                    case 7:
                        try {
                            if (contentLayout.findViewById(question.id) instanceof LinearLayout) {
                                LinearLayout multiSelectLayout = (LinearLayout) contentLayout.findViewById(question.id);
                                for (int i = 0; i < multiSelectLayout.getChildCount(); i++) {
                                    if (multiSelectLayout.getChildAt(i) instanceof TextInputLayout) {
                                        ((TextInputLayout) multiSelectLayout.getChildAt(i)).setErrorEnabled(false);
                                        ((TextInputLayout) multiSelectLayout.getChildAt(i)).setError(null);
                                    }
                                }
                            }
                            if (viewsById.get(question.id) instanceof EditText) {
                                ((EditText) viewsById.get(question.id)).setText("");
                            }
                            question.selectedIndexes = new ArrayList<>();
                        } catch (Exception ex) {
                            Log.d("MyDebug", ex.getMessage() + "         EditText");
                        }
                        if (checkboxSelections != null) {
                            checkboxSelections.put(question.id, new ArrayList<>());
                        }
                        break;
                }

                // The container is hidden after clearing, so a later choice of its parent option
                // can show it again, empty.
                if (contentLayout.findViewById(question.id) != null) {
                    contentLayout.findViewById(question.id).setVisibility(View.GONE);
                }
                // Recursing with the hidden question as parent processes its own dependents the
                // same way, so a hidden branch is cleared to its leaves.
                resetDependentAnswers(selectedOption, question.id);
            }
        } catch (Exception ex) {

        }
    }

    /***
     * Metodo que recoge las respuestas de las preguntas
     * ***/
    private void submitAnswers() {
        // Validation runs over text fields in editTexts order, then location groups, then radio
        // choices, then checkbox selections; the first failure scrolls to the field, shows an
        // error and returns without finishing. Radio and checkbox entries come from HashMaps, so
        // their order in the result and which of them is reported first do not follow question
        // order.
        JSONArray answers = new JSONArray();

        // Each text field is validated first, and only a visible question's value is added to the
        // answers.
        for (int i = 0; i < editTexts.size(); i++) {
            // The untagged tag is the question's pattern text; null, empty and "null" all mean no
            // pattern, "null" being what getString gives for a JSON null.
            String pattern = (String) editTexts.get(i).getTag();
            String value = editTexts.get(i).getText().toString();

            // The extra_info_tag tag holds the raw text as it was scanned or restored, before
            // pattern extraction changed what the field shows. When the tag is present, that raw
            // text is sent instead of the visible text, unless the field was cleared or edited.
            String replace = (String) editTexts.get(i).getTag(R.id.extra_info_tag);

            // Example: encoded raw text E is shown decoded as "ABC". If the field still reads
            // "ABC", E is sent; if the user typed "ABD", "ABD" is sent.
            if(replace != null && !replace.isEmpty() && !value.isEmpty()
                    && (editTexts.get(i).getTag(-1) != null || value.equals(AppUtils.decode(replace, null)))) {
                value = replace;
            }

            boolean hasPattern = true;
            if(pattern == null || pattern.isEmpty() || pattern.contentEquals("null")) {
                hasPattern = false;
            }

            // A required field that is hidden is not required here, because isRequiredField checks
            // visibility.
            if(isRequiredField(editTexts.get(i).getId())) {
                // A pattern that parses as a JSON list passes if any entry's regex is found
                // anywhere in the visible text. Any other pattern text must match the whole value
                // through matchesPattern, and that value may be the raw tagged text rather than
                // what is shown.
                if(hasPattern) {

                    boolean matchFound = false;

                    JSONArray patterns = null;

                    try {
                        patterns = new JSONArray(pattern);
                        if (patterns.getJSONObject(0) == null) {
                            patterns = new JSONArray();
                        }
                    } catch (Exception ex) {
                        patterns = new JSONArray();
                    }

                    if (patterns.length() > 0) {
                        try {
                            for (int j = 0; j < patterns.length(); j++) {
                                JSONObject item = patterns.getJSONObject(j);

                                Pattern exp = Pattern.compile((item.has("exp")) ? item.getString("exp") : "");

                                // The entries are tried against the text the field shows, not the
                                // raw value. The first entry that find() accepts accepts the field,
                                // and the loop stops there.
                                Matcher result = exp.matcher(editTexts.get(i).getText().toString());
                                if (result.find()) {
                                    matchFound = true;
                                    try {
                                        // Tag -1 is the index of the pattern entry that produced
                                        // the shown text. That entry is run again on the raw value
                                        // and its "data" group is compared with the field. If
                                        // they differ, the user edited the field, so the typed
                                        // text is sent instead of the raw code. Example: raw R was
                                        // shown as "123". If the field now reads "124", "124" is
                                        // sent; if it still reads "123", R is sent.
                                        if(replace != null && !replace.isEmpty() && editTexts.get(i).getTag(-1) != null) {
                                            JSONObject itemCurrent = patterns.getJSONObject((int) editTexts.get(i).getTag(-1));
                                            Pattern expCurrent = Pattern.compile(itemCurrent.getString("exp"));

                                            if(itemCurrent.optInt("des", 0) == 0) {//no esta en base64
                                                Matcher dt = expCurrent.matcher(replace);
                                                if (dt.find()) {
                                                    String res = dt.group("data");
                                                    if (res != null && !res.isEmpty() && !res.contentEquals(editTexts.get(i).getText().toString())) {
                                                        value = editTexts.get(i).getText().toString();
                                                    }
                                                }
                                            } else {//esta en base64
                                                byte[] decode64 = Base64.decode(replace, Base64.NO_WRAP);
                                                String resultDecoded = new String(decode64);
                                                Matcher dt = expCurrent.matcher(resultDecoded);
                                                if (dt.find()) {
                                                    String res = dt.group("data");
                                                    if (res != null && !res.isEmpty() && !res.contentEquals(editTexts.get(i).getText().toString())) {
                                                        value = editTexts.get(i).getText().toString();
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception ex) {

                                    }
                                    break;
                                }
                            }
                        } catch (Exception ex) {
                            // un patron que no se puede evaluar no bloquea la respuesta
                            matchFound = true;
                        }
                    } else {
                        // Whole-string match: pattern "\d{6}" accepts "123456" but rejects
                        // "A123456", which find() would accept.
                        matchFound = matchesPattern(pattern, value);
                    }

                    // The error is attached to the failing EditText after scrolling to it; earlier
                    // fields have passed, and no result is set.
                    if(!matchFound) {
                        AppUtils.scrollToView(scrollView, editTexts.get(i));
                        AppUtils.showInvalidFormatError(this, editTexts.get(i));
                        return;
                    }

                } else {
                    // A required field without a pattern must not be left empty.
                    if(value.isEmpty()) {
                        AppUtils.scrollToView(scrollView, editTexts.get(i));
                        AppUtils.showRequiredError(this, editTexts.get(i));
                        return;
                    }
                    if(value.isEmpty() && hasPattern) {

                        boolean matchFound = false;

                        JSONArray patterns = null;

                        try {
                            patterns = new JSONArray(pattern);
                        } catch (Exception ex) {
                            patterns = new JSONArray();
                        }

                        if (patterns.length() > 0) {
                            try {
                                for (int j = 0; j < patterns.length(); j++) {
                                    JSONObject item = patterns.getJSONObject(j);

                                    Pattern exp = Pattern.compile((item.has("exp")) ? item.getString("exp") : "");

                                    Matcher result = exp.matcher(editTexts.get(i).getText().toString());
                                    if (result.find()) {
                                        matchFound = true;
                                        try {
                                            if(replace != null && !replace.isEmpty() && editTexts.get(i).getTag(-1) != null) {
                                                JSONObject itemCurrent = patterns.getJSONObject((int) editTexts.get(i).getTag(-1));
                                                Pattern expCurrent = Pattern.compile(itemCurrent.getString("exp"));

                                                if(itemCurrent.getInt("des") == 0) {//no esta en base64
                                                    Matcher dt = expCurrent.matcher(replace);
                                                    if (dt.find()) {
                                                        String res = dt.group("data");
                                                        if (res != null && !res.isEmpty() && !res.contentEquals(editTexts.get(i).getText().toString())) {
                                                            value = editTexts.get(i).getText().toString();
                                                        }
                                                    }
                                                } else {//esta en base64
                                                    byte[] decode64 = Base64.decode(replace, Base64.NO_WRAP);
                                                    String resultDecoded = new String(decode64);
                                                    Matcher dt = expCurrent.matcher(resultDecoded);
                                                    if (dt.find()) {
                                                        String res = dt.group("data");
                                                        if (res != null && !res.isEmpty() && !res.contentEquals(editTexts.get(i).getText().toString())) {
                                                            value = editTexts.get(i).getText().toString();
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (Exception ex) {

                                        }
                                        break;
                                    }
                                }
                            } catch (Exception ex) {
                                // un patron que no se puede evaluar no bloquea la respuesta
                                matchFound = true;
                            }
                        } else {
                            matchFound = matchesPattern(pattern, value);
                        }

                        if(!matchFound) {
                            AppUtils.scrollToView(scrollView, editTexts.get(i));
                            AppUtils.showInvalidFormatError(this, editTexts.get(i));
                            return;
                        }
                    }
                }
            } else {
                // An optional field is checked only when it is non-empty and has a pattern, and
                // then the whole value must match.
                if(!value.isEmpty() && hasPattern && !matchesPattern(pattern, value)) {
                    AppUtils.scrollToView(scrollView, editTexts.get(i));
                    AppUtils.showInvalidFormatError(this, editTexts.get(i));
                    return;
                }
            }

            JSONObject json = new JSONObject();
            try
            {
                // Only a visible question's value is sent. A hidden field was emptied by
                // resetDependentAnswers, so it also passes the checks above.
                boolean isAnswerVisible = false;
                for(int j = 0; j < questions.size(); j++) {
                    if(questions.get(j).id == editTexts.get(i).getId()) {
                        isAnswerVisible = questions.get(j).visible;
                        break;
                    }
                }

                if(isAnswerVisible) {
                    json.put("id", editTexts.get(i).getId());
                    json.put("valor", value);

                    answers.put(json);
                }
            }
            catch (JSONException ex) {
            }
        }

        // Each active group is checked level by level; for example, with state and municipality
        // required and only a state chosen, the municipality input gets the error.
        if(locationGroups != null && !locationGroups.isEmpty()) {
            for(LocationSelection ubicacionModel: locationGroups) {

                if(!ubicacionModel.active)
                    continue;

                if(ubicacionModel.requireState && ubicacionModel.stateId == 0) {
                    AppUtils.scrollToView(scrollView, ubicacionModel.stateInput);
                    AppUtils.showRequiredError(this, ubicacionModel.stateInput);
                    return;
                } else if(ubicacionModel.requireMunicipality && ubicacionModel.municipalityId == 0) {
                    AppUtils.scrollToView(scrollView, ubicacionModel.municipalityInput);
                    AppUtils.showRequiredError(this, ubicacionModel.municipalityInput);
                    return;
                } else if(ubicacionModel.requireCity && ubicacionModel.cityId == 0) {
                    AppUtils.scrollToView(scrollView, ubicacionModel.cityInput);
                    AppUtils.showRequiredError(this, ubicacionModel.cityInput);
                    return;
                } else {
                    // Only levels with an id above 0 are written; state 7 alone gives {"id": q,
                    // "valor": {"e": 7}}. The nested object comes back as JSON text from
                    // loadSavedAnswers, which the type 6 builder parses again.
                    JSONObject jsonLocation = new JSONObject();
                    try {
                        if(ubicacionModel.stateId > 0)
                            jsonLocation.put("e", ubicacionModel.stateId);

                        if(ubicacionModel.municipalityId > 0)
                            jsonLocation.put("m", ubicacionModel.municipalityId);

                        if(ubicacionModel.cityId > 0)
                            jsonLocation.put("p", ubicacionModel.cityId);
                    } catch(JSONException ex) {
                        ex.printStackTrace();
                    }

                    JSONObject json = new JSONObject();
                    try {
                        json.put("id", ubicacionModel.questionId);
                        json.put("valor", jsonLocation);
                    } catch(JSONException ex) {

                    }

                    answers.put(json);
                }
            }
        }

        // null, -1 and -2 all count as unanswered for a required visible question; null and -2
        // entries are left out of the answers.
        if(radioSelections != null) {
            for (Map.Entry<Integer, Integer> entry : radioSelections.entrySet()) {
                JSONObject json = new JSONObject();
                try {

                    json.put("id", entry.getKey());

                    // The error goes to the view in viewsById: the title for type 0 and the picker
                    // field for type 5.
                    if(isRequiredField(entry.getKey())) {
                        if (entry.getValue() == null || entry.getValue().intValue() == -1 || entry.getValue().intValue() == -2) {
                            AppUtils.showRequiredError(this, viewsById.get(entry.getKey()));
                            AppUtils.scrollToView(scrollView, viewsById.get(entry.getKey()));
                            return;
                        }
                    }

                    if (entry.getValue() != null && entry.getValue().intValue() != -2) {
                        json.put("id", entry.getKey());
                        json.put("valor", entry.getValue());
                        answers.put(json);
                    }
                }
                catch (JSONException ex) {
                }
            }
        }

        // A required visible question needs at least one selected id; the value is sent as a JSON
        // array of ids in selection order, and an empty list is not sent.
        if(checkboxSelections != null) {
            for (Map.Entry<Integer, List<Integer>> entry : checkboxSelections.entrySet()) {
                if(isRequiredField(entry.getKey())) {
                    if(entry.getValue() == null || entry.getValue().size() == 0) {
                        AppUtils.showRequiredError(this, viewsById.get(entry.getKey()));
                        AppUtils.scrollToView(scrollView, viewsById.get(entry.getKey()));
                        return;
                    }
                }

                if(entry != null && entry.getValue() != null) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("id", entry.getKey());
                        List<Integer> valueList = entry.getValue();
                        JSONArray myJsonArray = new JSONArray();
                        for (int i = 0; i < valueList.size(); i++) {
                            myJsonArray.put(i, valueList.get(i));
                        }
                        json.put("valor", myJsonArray);

                        if(myJsonArray.length() > 0)
                            answers.put(json);

                    }
                    catch (JSONException ex) {
                    }
                }
            }
        }

        // Reached only when every check has passed; the array holds text answers first, then
        // location, radio and checkbox answers.
        resultJson = answers.toString();

        // The results are added to the intent that started this activity and returned with it, so
        // its original extras, such as "questions" and "type", come back with the result too.
        getIntent().putExtra("extra_info", resultJson);
        getIntent().putExtra("barcode", barcode);
        getIntent().putExtra("textInfo", textInfo);

        setResult(Activity.RESULT_OK, getIntent());
        finish();
    }

    /**
     * A field is required only when a question with that id has required == 1 and is currently
     * visible; an unknown id gives false.
     */
    private boolean isRequiredField(Integer fieldId) {

        for(Question2 itemQ: questions) {
            if(itemQ.id == fieldId.intValue()) {
                if(itemQ.required == 1 && itemQ.visible) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Whole-string regex check, unlike the find() used for pattern lists; for example, "\d+"
     * rejects "12a". patronString must be valid regex syntax, since Pattern.compile throws
     * PatternSyntaxException otherwise.
     */
    private boolean matchesPattern(String patronString, String value) {
        Pattern patron = Pattern.compile(patronString);
        Matcher matcher = patron.matcher(value);
        return matcher.matches();
    }

    /***
     * Metodo que lee las preguntas del json, incluidas sus preguntas dependientes
     * ***/
    private void parseQuestions(JSONArray array, int questionId, boolean visibility) {
        try {
            for(int i = 0; i < array.length(); i++) {
                JSONObject arrayItem = array.getJSONObject(i);

                Question2 question = new Question2();

                // Top-level questions get parent id 0; dependents get the id of the question whose
                // "ps" contained them.
                question.parentId = questionId;

                if(arrayItem.has("p")) {
                    question.title = arrayItem.getString("p");
                }

                if(arrayItem.has("id")) {
                    question.id = arrayItem.getInt("id");
                    // A stored answer forces a dependent visible, so a branch answered earlier
                    // shows again on reopen even though dependents normally start hidden.
                    // Visibility is set only when "id" is present.
                    if(savedAnswers.containsKey(question.id)) {
                        question.visible = true;
                    } else {
                        question.visible = visibility;
                    }
                }

                if(arrayItem.has("d")) {
                    question.description = arrayItem.getString("d");
                }

                if(arrayItem.has("t")) {
                    question.type = arrayItem.getInt("t");
                }

                if(arrayItem.has("te")) {
                    question.inputType = arrayItem.getInt("te");
                }

                if(arrayItem.has("v")) {
                    question.pattern = arrayItem.getString("v");
                }

                if(arrayItem.has("o")) {
                    question.required = arrayItem.getInt("o");
                }

                // "oc" is read as text first, so an empty string is skipped; getInt then accepts
                // either a number or numeric text.
                if(arrayItem.has("oc")) {
                    if(!arrayItem.getString("oc").isEmpty())
                        question.parentOptionId = arrayItem.getInt("oc");
                }

                // getString returns an array's JSON text, so an empty options array shows up as
                // "[]" and is skipped; otherwise "os" must be a real JSON array, and each option
                // needs "id", "tx" and "pl".
                if(arrayItem.has("os")) {
                    if(!arrayItem.getString("os").isEmpty() && !arrayItem.getString("os").equals("[]")) {
                        JSONArray questionOptions = arrayItem.getJSONArray("os");
                        for(int j = 0; j < questionOptions.length(); j++) {
                            Option2 option = new Option2();
                            JSONObject jsonOption = questionOptions.getJSONObject(j);
                            option.id = jsonOption.getInt("id");
                            option.label = jsonOption.getString("tx");
                            jsonOption.getInt("pl");
                            question.options.add(option);
                        }
                    }
                }

                if(arrayItem.has("lc"))
                    question.maxLength = arrayItem.getInt("lc");

                if(arrayItem.has("nlm"))
                    question.locationLevels = arrayItem.getInt("nlm");

                if(arrayItem.has("nlr"))
                    question.requiredLocationLevels = arrayItem.getInt("nlr");

                // The parent is added before its dependents are parsed, so the list is depth-first
                // and a dependent always follows its parent. For example, [{id 1, ps: [{id 2, oc
                // 5}]}, {id 3}] gives the order 1, 2, 3, with 2 hidden until option 5 of question
                // 1 is chosen.
                questions.add(question);

                // "ps" is read as text and parsed again, so it may be either a real array or a
                // string holding JSON.
                if(arrayItem.has("ps")) {
                    if(!arrayItem.getString("ps").isEmpty() && !arrayItem.getString("ps").contentEquals("[]")) {
                        // Each recursive call has its own try, so a malformed dependent ends only
                        // its own array, and the parent's loop carries on with the next sibling.
                        parseQuestions(new JSONArray(arrayItem.getString("ps")), question.id, false);
                    }
                }
            }
        } catch(JSONException ex) {

        }
    }
}
