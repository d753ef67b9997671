/*
 * Shows a form of extra questions for one family member and returns the answers as JSON to the
 * screen that started it. `readIntentExtras` reads the question list, keys, colours and format
 * flag from the intent. `loadForm` loads earlier answers from the stored family member record,
 * turns the question JSON into `Question2` objects and builds one view block per question. The
 * blocks include text fields, scan fields, radio groups, checkboxes, dropdowns and
 * state/municipality/parish pickers. Choosing a radio option runs `clearDependentQuestions`, which
 * shows the sub-questions tied to that option and hides and resets the rest. `submitAnswers`
 * validates every answer against the required flags and patterns, then returns an
 * `{"r":[{"id":..,"valor":..}]}` string as the "extra_info" extra with `RESULT_OK`.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.anidado;

import android.content.Context;
import android.content.Intent;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import icons.drawable.core.IconDrawable;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.activities.QrScannerExtraInfoActivity;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseHelper;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.DisplayInfo;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.model.FamilyMember;
import ve.jmtsolutiontechnologyca.veqr.model.LocationSelection;
import ve.jmtsolutiontechnologyca.veqr.model.Option2;
import ve.jmtsolutiontechnologyca.veqr.model.Question2;
import ve.jmtsolutiontechnologyca.veqr.model.Region;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;

/**
 * Keeps the form's state in fields shared by `loadForm`, the view listeners, `onActivityResult`
 * and `submitAnswers`, so each answer type has one map or list that submission reads from.
 */
public class ExtraInfoAnidadoActivity extends AppCompatActivity {

    /**
     * Vertical container that `loadForm` appends each question block to; `clearDependentQuestions`
     * finds blocks again in it by question id.
     */
    private LinearLayout contentLayout;
    /**
     * Header text view that `loadForm` fills with `cedula2`.
     */
    private TextView cedulaView;
    /**
     * Both values come from intent extras, serve as lookup keys for `findFamilyMember`, and are
     * put back unchanged into the result intent; `cedula` is also passed to the scanner when not
     * null.
     */
    private String cedula;
    private String cedula2;

    /**
     * Question id to the view that shows required errors and whose colour is reset: the title
     * `TextView` for types 0 and 1, the dropdown `EditText` for types 5 and 7. Radio and checkbox
     * questions with an empty title get no entry here.
     */
    private Map<Integer,View> answerViews;
    /**
     * Question id to the chosen option ids for checkbox (1) and multi-select (7) questions. A null
     * list means nothing chosen yet: submission skips it, and a required question with a null or
     * empty list fails.
     */
    Map<Integer,List<Integer>> checkBoxSelections;
    /**
     * Question id to the chosen option id for radio (0) and dropdown (5) questions. null means a
     * dropdown with no choice, -1 a radio group with nothing checked, and -2 an answer reset by
     * `clearDependentQuestions`. All three count as missing for a required question, and only -2
     * and null are left out of the result.
     */
    Map<Integer, Integer> selectedOptions;

    /**
     * Register key from the "register_id" extra, passed to `findFamilyMember` and to the scanner
     * screen.
     */
    private String registerId;
    /**
     * Value of the "h" extra, read by `loadForm` before the family member lookup; -1 when the
     * extra is absent.
     */
    private int mode;
    /**
     * Raw "questions" extra; its layout depends on `isQuestions` (nested short keys when 0, flat
     * long keys otherwise).
     */
    private String questionsJson;
    /**
     * Holds the saved "r" array text while loading, then the full `{"r":[...]}` object text built
     * by `submitAnswers`.
     */
    private String resultJson;
    /**
     * Flat list of every parsed question in parse order, with each parent before its
     * sub-questions; `isRequired`, `clearDependentQuestions` and submission all search it by id.
     */
    private List<Question2> questions;
    /**
     * One `LocationSelection` per location question (type 6), created lazily by `loadForm`,
     * holding the three picker fields and the chosen region ids.
     */
    private List<LocationSelection> extraRows;
    /**
     * Every text, long-text and scan field (types 2, 3, 4) in form order; `submitAnswers`
     * validates and collects them in this order, and `clearDependentQuestions` finds a field here
     * by id.
     */
    private List<EditText> editTexts;
    /**
     * Question id to the saved "valor" as text, e.g. "7" for a radio answer, "[3,5]" for
     * checkboxes or "{\"e\":3}" for a location.
     */
    private Map<Integer,String> savedAnswers;

    /**
     * From the "type" extra, -1 when absent. When `color` is null it picks the default colour
     * resource: 0 global, 1 personal, 2 special, any other value special_grupo.
     */
    private int type;
    /**
     * Hex colour from the "color" extra; it must be a string `Color.parseColor` accepts. A
     * location block fills it with the global colour when it is null, so later scan icons and the
     * scanner screen see that colour, while the toolbar title set earlier does not.
     */
    String color;
    /** Colour of the picker dialogs' titles, chosen by the pickers on first use. */
    String titleColor;
    /**
     * From "is_questions", default 1; 0 selects the nested format read by `parseQuestions`, any
     * other value the flat format read inline in `loadForm`.
     */
    private int isQuestions;
    /**
     * Default text colours of the first title `TextView` created, captured before its colour is
     * changed; the listeners and `clearDependentQuestions` use it to restore a title's colour.
     */
    private ColorStateList defaultTextColors;
    /**
     * The "barcode" extra, carried unchanged into the result intent.
     */
    private String barcode;
    /**
     * Pixel sizes of 5, 20, 15 and 10 dp, computed once in `readIntentExtras` and used as margins
     * for the built blocks.
     */
    private int spacingTiny;
    private int spacingLarge;
    private int spacingMedium;
    private int spacingSmall;
    /**
     * Scroll container passed to `AppUtils.scrollToView` so a failed field is brought on screen
     * before its error is shown.
     */
    private ScrollView scrollView;
    /**
     * Scan field whose scanner icon was tapped last; `onActivityResult` writes the scan result
     * into it. One tap replaces the previous one, so only the latest field gets the next result.
     */
    private EditText pendingScanField;

    /**
     * Order matters here. `readIntentExtras` must run first because `setupViews` reads `type` and
     * `color` and `loadForm` needs the maps and lists it creates. `setupViews` must run before
     * `loadForm`, which uses `contentLayout` and `cedulaView`.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        readIntentExtras();
        setupViews();
        loadForm();
    }

    /**
     * Adds nothing to the base behaviour.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Each touch or key event restarts the shared inactivity timer, so the countdown only runs
     * while the user is idle on this form.
     */
    @Override
    public void onUserInteraction()
    {
        super.onUserInteraction();
        InactivityTimer.getInstance().reset();
    }

    /**
     * Back returns `RESULT_CANCELED` with no data, so nothing entered on the form is handed back.
     */
    @Override
    public void onBackPressed()
    {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Receives the scanner result for a scan field. It shows either the named "data" group from
     * the first matching pattern row, or, when there are no rows, the decoded value of an encoded
     * scan. The raw scan is kept under `R.id.extra_info_tag` so it can be saved in place of the
     * shown text.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // 2481 is the request code the scan icon uses when it starts the scanner. The barcode and
        // the pattern list both come back in the result extras.
        if ((requestCode == 2481) && (resultCode == RESULT_OK) && (data.getExtras() != null))
        {
            String barcode = data.getExtras().getString("barcode");
            String pattern = data.getExtras().getString("pattern");

            // Nothing happens unless a scan icon recorded its field first.
            if(pendingScanField != null){
                pendingScanField.setText(barcode);

                JSONArray patternObject;
                try
                {
                    // The pattern text must be a JSON array of row objects. A plain regex, empty
                    // text or an empty array throws here, so the code falls back to the no-pattern
                    // branch.
                    patternObject = new JSONArray(pattern);

                    if(patternObject.getJSONObject(0) == null)
                        patternObject = new JSONArray();
                }
                catch (Exception ex)
                {
                    patternObject = new JSONArray();
                }

                if (patternObject.length() > 0) {
                    try {
                        boolean isMatch = false;
                        int matchedIndex = -1;

                        // Rows are tried in order and the first whose match has a non-empty "data"
                        // group wins; later rows are not tried.
                        for(int index =0;index < patternObject.length();index++)
                        {
                            JSONObject patternRow = patternObject.getJSONObject(index);
                            int type;

                            // A missing or zero "des" matches the scan as it is; any other value
                            // Base64-decodes the scan first and matches the decoded text.
                            if(patternRow.has("des"))
                                type = patternRow.getInt("des");
                            else
                                type = 0;

                            String pattern1;
                            if(patternRow.has("exp"))
                                pattern1 = patternRow.getString("exp");
                            else
                                pattern1 = "";

                            // A row without "exp" compiles an empty pattern, which finds a match
                            // but has no "data" group. `group("data")` then throws, the exception
                            // is swallowed, and the row is skipped.
                            Pattern parser =  Pattern.compile(pattern1);

                            if(type == 0)
                            {
                                Matcher result =  parser.matcher(barcode);
                                if(result.find())
                                {
                                    try
                                    {
                                        // A pattern without a group named "data" throws
                                        // `IllegalArgumentException` here; it is ignored and the
                                        // next row is tried.
                                        String matchedData = result.group("data");
                                        if(matchedData != null && !matchedData.isEmpty())
                                        {
                                            isMatch = true;
                                            matchedIndex = index;
                                            // The full scan goes into the tag while the field will
                                            // show only the extracted part. Example: scan
                                            // "ID:12345;X" with exp "ID:(?<data>\d+)" shows
                                            // "12345" and keeps "ID:12345;X" as the tag.
                                            pendingScanField.setTag(R.id.extra_info_tag, barcode);
                                            barcode = matchedData;
                                            pendingScanField.setTag(-1,matchedIndex);
                                            break;
                                        }
                                    }
                                    catch (Exception ignored)
                                    {

                                    }
                                }
                            }
                            else
                            {// Con base 64
                                try
                                {
                                    // Text that is not valid Base64 throws
                                    // `IllegalArgumentException`, which skips this row; decoded
                                    // bytes become a `String` in the platform charset, UTF-8 on
                                    // Android.
                                    byte[] decodedBytes = Base64.decode(barcode, Base64.NO_WRAP);

                                    Matcher result =  parser.matcher(new String(decodedBytes));

                                    if(result.find())
                                    {
                                        String matchedData = result.group("data");
                                        if(matchedData != null && !matchedData.isEmpty())
                                        {
                                            isMatch = true;
                                            matchedIndex = index;
                                            pendingScanField.setTag(R.id.extra_info_tag, barcode);
                                            barcode = matchedData;
                                            pendingScanField.setTag(-1,matchedIndex);
                                            break;
                                        }
                                    }
                                }
                                catch (Exception ignored)
                                {

                                }
                            }
                        }

                        // When no row matched, the field is set to empty text, so a scan that fits
                        // none of the rows leaves the field blank.
                        if(!isMatch)
                            barcode = "";
                    }
                    catch (Exception ex)
                    {

                    }
                } else {
                    // Without pattern rows, an encoded scan is stored under R.id.extra_info_tag
                    // and shown decoded. Otherwise that tag is set to "", so a value from an
                    // earlier scan into this field does not stay.
                    if(AppUtils.isEncoded(barcode))
                    {
                        pendingScanField.setTag(R.id.extra_info_tag,barcode);
                        // The field shows the decoded text, while the tag set just before keeps
                        // the encoded scan for saving.
                        barcode = AppUtils.decode(barcode,null);
                    }
                    else
                    {
                        pendingScanField.setTag(R.id.extra_info_tag,"");
                    }
                }

                // This write sets the final text, replacing the raw scan written first; focus
                // moves to the field and the cursor to its end.
                pendingScanField.setText(barcode);
                pendingScanField.requestFocus();
                pendingScanField.setSelection(pendingScanField.getText().toString().length());
            }
        }
    }

    /**
     * Builds the fixed parts of the screen: toolbar back and accept icons, header views, a
     * floating accept button and the title and button colours. The question blocks are added later
     * by `loadForm`.
     */
    private void setupViews() {
        setContentView(R.layout.extra_info_view);

        ImageView back;
        IconDrawable icon;

        /*---- Toolbar ----*/
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar title is cleared so only the toolbar's own custom views show.
        setSupportActionBar(toolbar);
        setTitle("");

        back = findViewById(R.id.toolbar_back);
        icon = new IconDrawable(this);
        icon.setIcon(IconResources.Icon.ic_arrow_left);
        icon.setColor(getResources().getColor(R.color.colorPrimaryDark));
        icon.setSizeDp(36);
        back.setImageDrawable(icon);
        // The back icon cancels in the same way as the system back key.
        back.setOnClickListener(new SafeClickListener()
        {
            @Override
            public void onSafeClick(View v)
            {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        cedulaView = findViewById(R.id.textView_cedula);
        TextView title = findViewById(R.id.textView_title);
        contentLayout = findViewById(R.id.content_data);
        scrollView = findViewById(R.id.scrollView);

        ImageView acceptButton = findViewById(R.id.toolbar_accept);
        IconDrawable acceptIcon = new IconDrawable(this);
        acceptIcon.setIcon(IconResources.Icon.ic_check);
        acceptIcon.setColor(getResources().getColor(R.color.colorPrimaryDark));
        acceptIcon.setSizeDp(36);
        acceptButton.setImageDrawable(acceptIcon);
        // The accept icon and the floating button both call `submitAnswers`. It may stop on the
        // first invalid answer without closing the screen, so the user can correct it and tap
        // again.
        acceptButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                submitAnswers();
            }
        });

        FloatingActionButton fab = findViewById(R.id.floatingAddButton);
        IconDrawable fabIcon = new IconDrawable(this);
        fabIcon.setIcon(IconResources.Icon.ic_check);
        fabIcon.setColor(getResources().getColor(R.color.white));
        fabIcon.setSizeDp(36);
        fab.setImageDrawable(fabIcon);

        fab.setOnClickListener(new SafeClickListener()
        {
            @Override
            public void onSafeClick(View v)
            {
                submitAnswers();
            }
        });

        // The `color` extra, when given, overrides the default for every `type`. Otherwise each
        // `type` maps to its own colour resource for the title and the floating button.
        switch (type)
        {
            case 0:
                if(color != null)
                {
                    ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(color));
                    title.setTextColor(colorStateList);
                    fab.setBackgroundTintList(colorStateList);

                }
                else
                {
                    title.setTextColor(getResources().getColor(R.color.global));
                    fab.setBackgroundTintList(ContextCompat.getColorStateList(this,R.color.global));
                }
                break;
            case 1:
                if(color != null)
                {
                    ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(color));
                    title.setTextColor(colorStateList);
                    fab.setBackgroundTintList(colorStateList);
                }
                else
                {
                    title.setTextColor(getResources().getColor(R.color.personal));
                    fab.setBackgroundTintList(ContextCompat.getColorStateList(this,R.color.personal));
                }
                break;
            case 2:
                if(color != null)
                {
                    ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(color));
                    title.setTextColor(colorStateList);
                    fab.setBackgroundTintList(colorStateList);
                }
                else
                {
                    title.setTextColor(getResources().getColor(R.color.special));
                    fab.setBackgroundTintList(ContextCompat.getColorStateList(this,R.color.special));
                }
                break;
            default:
                if(color != null)
                {
                    ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(color));
                    title.setTextColor(colorStateList);
                    fab.setBackgroundTintList(colorStateList);
                }
                else
                {
                    title.setTextColor(getResources().getColor(R.color.special_grupo));
                    fab.setBackgroundTintList(ContextCompat.getColorStateList(this,R.color.special_grupo));
                }
                break;
        }

    }

    /**
     * Fills the form. It shows `cedula2`, reads the member's saved answers into `savedAnswers`,
     * parses the question JSON into `questions`, and then appends one block per question to
     * `contentLayout` in list order. Because parents come before their sub-questions, restoring a
     * parent's radio answer can set the sub-questions' visibility before their blocks are built.
     */
    private void loadForm() {
        cedulaView.setText(cedula2);

        FamilyMember familyMember;
        // mode comes from the "h" extra. 1 reads from history (the register's member records,
        // whichever head they are under); any other value, including the -1 default, reads from
        // the current records.
        if(mode == 1)
            familyMember = DatabaseProvider.getInstance(this).getDao().findFamilyMember(registerId,cedula,cedula2);
        else
            familyMember = DatabaseProvider.getInstance(this).getDao().findFamilyMember(registerId,cedula,cedula2);

        // With no stored member record, `savedAnswers` stays empty and every field starts blank.
        if(familyMember != null)
        {
            try {
                // `extraInfo` must be a JSON object holding the "r" array. Unparsable or null text
                // sets `resultJson` to "", and an object without "r" leaves the empty string from
                // `readIntentExtras`.
                JSONObject objects = new JSONObject(familyMember.extraInfo);
                if(objects.has("r"))
                    resultJson = objects.getJSONArray("r").toString();
            }catch (Exception ex)
            {
                resultJson = "";
            }

            // Each entry needs an int "id" and a "valor". `getString` turns numbers, arrays and
            // objects into their JSON text, so one map of strings holds every answer type. A bad
            // entry stops the loop but keeps the earlier ones.
            if(!resultJson.isEmpty()) {
                try {
                    JSONArray questionsArray = new JSONArray(resultJson);

                    for (int i = 0; i < questionsArray.length(); i++) {
                        JSONObject jsonObject = questionsArray.getJSONObject(i);
                        int id = jsonObject.getInt("id");
                        String value = jsonObject.getString("valor");
                        savedAnswers.put(id, value);
                    }
                } catch (JSONException ignored) {
                }
            }
        }

        // The list is rebuilt from scratch; `parseQuestions` and the flat loop both append to it.
        questions = new ArrayList<>();

        try
        {
            // The nested format uses short keys and sub-question arrays and goes through
            // `parseQuestions`. The flat format uses "pregunta", "descripcion", "tipo" and
            // "opciones" and gives no parent links.
            if(isQuestions == 0)
            {
                parseQuestions(new JSONArray(questionsJson), 0, true);
            }
            else
            {
                JSONArray array = new JSONArray(questionsJson);

                for (int i = 0; i < array.length(); i++)
                {
                    Question2 question = new Question2();
                    JSONObject object = array.getJSONObject(i);
                    // In the flat format "id", "pregunta", "descripcion" and "tipo" are mandatory.
                    // Each option needs "id" and "label", and a missing key throws and ends
                    // parsing.
                    question.id = object.getInt("id");

                    if(object.has("te"))
                        question.inputType = object.getInt("te");

                    if(object.has("lc"))
                        question.maxLength = object.getInt("lc");

                    question.title = object.getString("pregunta");
                    question.description = object.getString("descripcion");
                    question.type = object.getInt("tipo");

                    if(object.has("o"))
                        question.required = object.getInt("o");

                    if(object.has("pattern"))
                        question.pattern = object.getString("pattern");

                    if(object.has("opciones"))
                    {
                        JSONArray optionsArray = object.getJSONArray("opciones");

                        for (int j = 0; j < optionsArray.length(); j++)
                        {
                            Option2 option = new Option2();
                            JSONObject optionsObject = optionsArray.getJSONObject(j);
                            option.id = optionsObject.getInt("id");
                            option.label = optionsObject.getString("label");
                            question.options.add(option);
                        }
                    }

                    if(object.has("nlm"))
                        question.locationLevels = object.getInt("nlm");

                    if(object.has("nlr"))
                        question.requiredLocationLevels = object.getInt("nlr");
                    questions.add(question);
                }
            }
        }
        catch (JSONException ignored)
        {
            // Question JSON that cannot be parsed leaves the form without question blocks.
            return;
        }

        // The only checked exception thrown inside this loop comes from an unreadable saved
        // location. It aborts the loop, so the questions after it get no block.
        try
        {
            for (int i=0;i< questions.size();i++)
            {
                Question2 questionParent = questions.get(i);
                LinearLayout textHolder;

                // Type codes: 8 heading, 0 radio, 1 checkboxes, 2 single-line text, 3 multi-line
                // text, 4 text with scanner, 5 single-choice dropdown, 6 state/municipality/parish
                // location, 7 multi-choice dropdown. Any other code builds nothing.
                switch (questionParent.type)
                {
                    // A heading is a 1 dp rule plus the title rendered as HTML. It gets no id and
                    // no visibility flag, so `clearDependentQuestions` cannot hide it, and an
                    // empty title adds nothing.
                    case 8:
                        if(!questionParent.title.isEmpty())
                        {
                            textHolder = new LinearLayout(this);
                            LinearLayout separator = new LinearLayout(this);

                            LinearLayout.LayoutParams paramsSeparator = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()),1);
                            separator.setLayoutParams(paramsSeparator);
                            separator.setBackgroundColor(ContextCompat.getColor(this,R.color.hintColorClaro));
                            contentLayout.addView(separator);

                            textHolder.setOrientation(LinearLayout.VERTICAL);
                            LinearLayout.LayoutParams paramsText = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                            paramsText.bottomMargin = spacingMedium;
                            paramsText.leftMargin = 0;
                            paramsText.rightMargin = 0;
                            paramsText.topMargin = spacingMedium;
                            TextView textView = new TextView(this);
                            textView.setText(Html.fromHtml(questionParent.title));
                            textView.setLayoutParams(paramsText);
                            // Text is drawn larger on screens of xhdpi density and above, here 16
                            // sp instead of 12 sp.
                            if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
                                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            } else {
                                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            }

                            textView.setTextColor(ContextCompat.getColor(this,R.color.hintColor));
                            textView.setLineSpacing(1.0f,1.2f);
                            textHolder.addView(textView);

                            contentLayout.addView(textHolder);
                        }
                        break;
                    case 0:
                        if (selectedOptions == null)
                            selectedOptions = new HashMap<>();

                        LinearLayout radioLayout = new LinearLayout(this);
                        radioLayout.setOrientation(LinearLayout.VERTICAL);
                        // The block's id is the question id. `clearDependentQuestions` uses
                        // `findViewById` with that id to hide or show the whole block, and
                        // `visible` sets the start state.
                        radioLayout.setId(questionParent.id);
                        radioLayout.setVisibility(questionParent.visible ? View.VISIBLE : View.GONE);

                        if(!questionParent.title.isEmpty())
                        {
                            TextView questionText = new TextView(this);
                            // The default colours are captured from a fresh `TextView` before any
                            // colour is set on it, so they hold the theme's default and not the
                            // hint colour.
                            if (defaultTextColors == null) {
                                defaultTextColors = questionText.getTextColors();
                            }

                            // The title becomes the view that shows the required error for this
                            // question.
                            answerViews.put(questionParent.id, questionText);
                            questionText.setText(questionParent.title);

                            if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH ) {
                                questionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                            } else {
                                questionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            }

                            questionText.setTextColor(getResources().getColor(R.color.hintColor));
                            radioLayout.addView(questionText);
                        }

                        if(!questionParent.description.isEmpty())
                        {
                            TextView descText = new TextView(this);
                            descText.setText(questionParent.description);

                            if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
                                descText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            } else {
                                descText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            }

                            descText.setTextColor(getResources().getColor(R.color.hintColorClaro));
                            radioLayout.addView(descText);
                        }

                        if(!questionParent.options.isEmpty())
                        {
                            RadioGroup radioGroup = new RadioGroup(this);

                            // Each check records the option id, restores the title colour and
                            // re-evaluates the sub-questions for the new choice. It is attached
                            // before the buttons are added, so adding a restored checked button
                            // also runs it, which sets the saved sub-questions visible before they
                            // are built.
                            radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
                                selectedOptions.put(questionParent.id, checkedId);

                                View view = answerViews.get(questionParent.id);

                                if (view instanceof TextView) {
                                    ((TextView) view).setTextColor(defaultTextColors);
                                }

                                clearDependentQuestions(checkedId, questionParent.id);
                            });

                            for (int optionIndex = 0; optionIndex < questionParent.options.size(); optionIndex++)
                            {
                                Option2 option = questionParent.options.get(optionIndex);
                                RadioButton radioButton = new AppCompatRadioButton(this);
                                radioButton.setText(option.label);
                                // The button id is the option id, which is what the listener
                                // passes on and what sub-questions compare with their parent
                                // option id.
                                radioButton.setId(option.id);
                                radioButton.setTextColor(AppCompatResources.getColorStateList(this, R.color.textColor));

                                if (savedAnswers.containsKey(questionParent.id))
                                {
                                    try
                                    {
                                        // A saved value that is not a number is ignored and leaves
                                        // the group unchecked.
                                        int savedValue = Integer.parseInt(savedAnswers.get(questionParent.id));
                                        if (savedValue == option.id)
                                        {
                                            radioButton.setChecked(true);
                                        }
                                    }
                                    catch (Exception ignored)
                                    {

                                    }

                                }

                                radioGroup.addView(radioButton);
                            }

                            LinearLayout.LayoutParams radioParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

                            radioParams.topMargin = spacingSmall;
                            radioParams.bottomMargin = spacingLarge;
                            radioLayout.addView(radioGroup, radioParams);
                            contentLayout.addView(radioLayout);

                            // Seeds the entry with the restored option id, or -1 when no option is
                            // checked, so a required radio question with no answer fails on
                            // submit.
                            selectedOptions.put(questionParent.id, radioGroup.getCheckedRadioButtonId());
                        }
                        break;
                    case 1:
                        LinearLayout multiSelectLayout = new LinearLayout(this);
                        multiSelectLayout.setOrientation(LinearLayout.VERTICAL);
                        multiSelectLayout.setId(questionParent.id);
                        multiSelectLayout.setVisibility(questionParent.visible ? View.VISIBLE : View.GONE);

                        if (checkBoxSelections == null)
                            checkBoxSelections = new HashMap<>();

                        if(!questionParent.title.isEmpty())
                        {
                            TextView questionText = new TextView(this);

                            if (defaultTextColors == null) {
                                defaultTextColors = questionText.getTextColors();
                            }

                            answerViews.put(questionParent.id, questionText);
                            questionText.setText(questionParent.title);

                            if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH ) {
                                questionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                            } else {
                                questionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            }

                            questionText.setTextColor(getResources().getColor(R.color.hintColor));
                            multiSelectLayout.addView(questionText);
                        }

                        if(!questionParent.description.isEmpty())
                        {
                            TextView descText = new TextView(this);
                            descText.setText(questionParent.description);

                            if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
                                descText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            } else {
                                descText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            }

                            descText.setTextColor(getResources().getColor(R.color.hintColorClaro));
                            multiSelectLayout.addView(descText);
                        }

                        if(!questionParent.options.isEmpty())
                        {
                            LinearLayout checkboxContainer = new LinearLayout(this);
                            checkboxContainer.setOrientation(LinearLayout.VERTICAL);

                            // Null until a box is checked, so an untouched question is left out of
                            // the result.
                            checkBoxSelections.put(questionParent.id, null);

                            for (int optionIndex = 0; optionIndex < questionParent.options.size(); optionIndex++)
                            {
                                Option2 option = questionParent.options.get(optionIndex);
                                CheckBox checkBox = new CheckBox(this);
                                checkBox.setText(option.label);
                                checkBox.setId(option.id);

                                // Keeps the list of checked ids in step with the boxes; the
                                // contains check stops duplicate ids, and the list is created on
                                // first use.
                                checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                                    View view = answerViews.get(questionParent.id);

                                    if (view instanceof TextView) {
                                        ((TextView) view).setTextColor(defaultTextColors);
                                    }

                                    List<Integer> selectedIds = checkBoxSelections.get(questionParent.id);

                                    if (selectedIds == null)
                                        selectedIds = new ArrayList<>();

                                    if(isChecked)
                                    {
                                        if(!selectedIds.contains(buttonView.getId()))
                                        {
                                            selectedIds.add(buttonView.getId());
                                        }
                                    }
                                    else
                                    {
                                        if(selectedIds.contains(buttonView.getId()))
                                        {
                                            // The cast to `Integer` makes `remove` drop the id
                                            // value instead of the element at that index; with an
                                            // int it would remove by position.
                                            selectedIds.remove((Integer)buttonView.getId());
                                        }
                                    }
                                    checkBoxSelections.put(questionParent.id, selectedIds);
                                });

                                // The saved value is a JSON array of ids such as "[3,5]" and is
                                // parsed again for each option. `setChecked` runs after the
                                // listener is attached, so restored boxes also fill
                                // `checkBoxSelections`.
                                if (savedAnswers.containsKey(questionParent.id))
                                {
                                    try
                                    {
                                        String savedIds = savedAnswers.get(questionParent.id);
                                        JSONArray idArray = new JSONArray(savedIds);
                                        for (int j = 0; j < idArray.length(); j++)
                                        {
                                            int selectedId = idArray.getInt(j);
                                            if (selectedId == option.id)
                                            {
                                                checkBox.setChecked(true);
                                            }
                                        }
                                    }
                                    catch (Exception ignored)
                                    {

                                    }

                                }

                                checkBox.setTextColor(AppCompatResources.getColorStateList(this, R.color.textColor));
                                checkboxContainer.addView(checkBox);
                            }

                            LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                            containerParams.topMargin = spacingSmall;
                            containerParams.bottomMargin = spacingLarge;
                            multiSelectLayout.addView(checkboxContainer, containerParams);
                            contentLayout.addView(multiSelectLayout);

                            if (checkBoxSelections.get(questionParent.id) != null)
                            {
                                checkBoxSelections.put(questionParent.id, checkBoxSelections.get(questionParent.id));
                            }
                        }
                        break;
                    // A single-line text answer inside a floating-label layout; the title serves
                    // as the hint.
                    case 2:
                        LinearLayout textLayout = new LinearLayout(this);
                        textLayout.setOrientation(LinearLayout.VERTICAL);
                        textLayout.setId(questionParent.id);
                        textLayout.setVisibility(questionParent.visible ? View.VISIBLE : View.GONE);

                        TextInputLayout textInputLayout = new TextInputLayout(this);
                        EditText textField = new EditText(this);
                        // The field shares the block's id so `submitAnswers` can find the question
                        // by `getId`. The keyless tag holds the question's pattern, which
                        // submission uses as the validation rule.
                        textField.setId(questionParent.id);
                        textField.setTag(questionParent.pattern);

                        // Any change, including a programmatic `setText`, clears the error on this
                        // field.
                        textField.addTextChangedListener(new TextWatcher()
                        {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after)
                            { }
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count)
                            { }
                            @Override
                            public void afterTextChanged(Editable s)
                            {
                                textInputLayout.setErrorEnabled(false);
                                textInputLayout.setError(null);
                            }
                        });

                        // Input type codes: 0 text with sentence caps, 1 digits, 2 phone, 3 email,
                        // 4 password, 5 signed decimal, 6 upper-case letters through a filter.
                        // Other codes keep the default input type.
                        switch (questionParent.inputType)
                        {
                            case 0:
                                textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                                break;
                            case 1:
                                textField.setInputType(InputType.TYPE_CLASS_NUMBER);
                                break;
                            case 2:
                                textField.setInputType(InputType.TYPE_CLASS_PHONE);
                                break;
                            case 3:
                                textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                                break;
                            case 4:
                                textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                break;
                            case 5:
                                textField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                                break;
                            case 6:
                                textField.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
                                break;

                        }

                        // A length of 0 means no limit. `setFilters` replaces the filters, so type
                        // 6 re-adds `AllCaps` next to the length filter. Example: "lc" 10 with
                        // type 6 gives upper-case text of at most 10 characters.
                        if(questionParent.maxLength !=0)
                            textField.setFilters(questionParent.inputType == 6 ? new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(questionParent.maxLength)} : new InputFilter[]{new InputFilter.LengthFilter(questionParent.maxLength)});

                        if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH )
                        {
                            textField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        }
                        else
                        {
                            textField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        }

                        textInputLayout.addView(textField);
                        textInputLayout.setHint(questionParent.title);

                        // The filters are set before the saved text, so `setText` passes the saved
                        // value through them. An empty saved value leaves the field blank.
                        if(savedAnswers.containsKey(questionParent.id))
                        {
                            String savedValue = savedAnswers.get(questionParent.id);
                            if(!savedValue.isEmpty())
                                textField.setText(savedValue);
                        }

                        // Registers the field so submission validates and collects it.
                        editTexts.add(textField);

                        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                        textParams.bottomMargin = spacingLarge;
                        textParams.leftMargin = -spacingTiny;
                        textLayout.addView(textInputLayout, textParams);

                        LinearLayout.LayoutParams textDescParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                        textDescParams.bottomMargin = spacingMedium;
                        textDescParams.leftMargin = 0;
                        textDescParams.rightMargin = 0;
                        // The negative top margin pulls the description up into the 20 dp gap
                        // below the field.
                        textDescParams.topMargin = -spacingLarge;

                        if (!questionParent.description.isEmpty())
                        {
                            TextView descText = new TextView(this);
                            descText.setText(questionParent.description);
                            descText.setLayoutParams(textDescParams);

                            if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH )
                            {
                                descText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            }
                            else
                            {
                                descText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            }

                            descText.setTextColor(getResources().getColor(R.color.hintColorClaro));
                            textLayout.addView(descText);
                        }

                        contentLayout.addView(textLayout);
                        break;
                    // A multi-line text answer with no input type mapping; only the length limit
                    // and the pattern apply.
                    case 3:
                        LinearLayout longTextLayout = new LinearLayout(this);
                        longTextLayout.setOrientation(LinearLayout.VERTICAL);
                        longTextLayout.setId(questionParent.id);
                        longTextLayout.setVisibility(questionParent.visible ? View.VISIBLE : View.GONE);


                        TextInputLayout longTextInputLayout = new TextInputLayout(this);
                        EditText longTextField = new EditText(this);
                        longTextField.setId(questionParent.id);
                        longTextField.setTag(questionParent.pattern);

                        longTextField.setSingleLine(false);

                        longTextField.addTextChangedListener(new TextWatcher()
                        {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after)
                            { }
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count)
                            { }
                            @Override
                            public void afterTextChanged(Editable s)
                            {
                                longTextInputLayout.setErrorEnabled(false);
                                longTextInputLayout.setError(null);
                            }
                        });

                        // With no enter action the keyboard's enter key adds new lines.
                        longTextField.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);

                        if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
                            longTextField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        } else {
                            longTextField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        }

                        longTextInputLayout.addView(longTextField);
                        editTexts.add(longTextField);
                        longTextInputLayout.setHint(questionParent.title);

                        if (savedAnswers.containsKey(questionParent.id)) {
                            String savedValue = savedAnswers.get(questionParent.id);
                            if (!savedValue.isEmpty())
                                longTextField.setText(savedValue);
                        }

                        // The length filter is set after the saved text here, so a saved value
                        // longer than the limit is shown in full.
                        if(questionParent.maxLength !=0)
                            longTextField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(questionParent.maxLength)});

                        LinearLayout.LayoutParams longTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                        longTextParams.bottomMargin = spacingLarge;
                        longTextParams.leftMargin = -spacingTiny;
                        longTextLayout.addView(longTextInputLayout, longTextParams);

                        LinearLayout.LayoutParams longTextDescParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                        longTextDescParams.bottomMargin = spacingMedium;
                        longTextDescParams.leftMargin = 0;
                        longTextDescParams.rightMargin = 0;
                        longTextDescParams.topMargin = -spacingLarge;

                        if(!questionParent.description.isEmpty()) {
                            TextView descText = new TextView(this);
                            descText.setText(questionParent.description);
                            descText.setLayoutParams(longTextDescParams);

                            if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
                                descText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            } else {
                                descText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            }

                            descText.setTextColor(getResources().getColor(R.color.hintColorClaro));
                            longTextLayout.addView(descText);
                        }
                        contentLayout.addView(longTextLayout);
                        break;
                    // A text field with a scan icon, built from an inflated layout. Saved values
                    // go through the same pattern rules as a fresh scan, so the field again shows
                    // the extracted part and keeps the raw value in a tag.
                    case 4:
                        LinearLayout qrLayout = new LinearLayout(this);
                        qrLayout.setOrientation(LinearLayout.VERTICAL);
                        qrLayout.setId(questionParent.id);
                        qrLayout.setVisibility(questionParent.visible ? View.VISIBLE : View.GONE);

                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        // Inflated without a parent; the layout params are given when it is added
                        // to the block.
                        LinearLayout layPassword = (LinearLayout) inflater.inflate(R.layout.text_input_for_scanner_layout_view, null, false);
                        TextInputLayout tilName = layPassword.findViewById(R.id.InpLayoutName);
                        EditText editText = layPassword.findViewById(R.id.editText);

                        // The field's id is replaced with the question id, so it can no longer be
                        // found by its layout id.
                        editText.setId(questionParent.id);
                        editText.setTag(questionParent.pattern);

                        editText.addTextChangedListener(new TextWatcher()
                        {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after)
                            { }
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count)
                            { }
                            @Override
                            public void afterTextChanged(Editable s)
                            {
                                tilName.setErrorEnabled(false);
                                tilName.setError(null);
                            }
                        });

                        editTexts.add(editText);
                        // Rebuilds the tag state for a saved answer. Pattern rows are tried on the
                        // saved raw value, and an encoded value without rows is decoded for
                        // display.
                        if (savedAnswers.containsKey(questionParent.id)) {

                            String barcode = savedAnswers.get(questionParent.id);
                            if(barcode != null && !barcode.isEmpty())
                            {
                                JSONArray patternObject;
                                try
                                {
                                    // As in `onActivityResult`, anything other than a non-empty
                                    // JSON array of rows gives an empty list.
                                    patternObject = new JSONArray(questionParent.pattern);
                                    if(patternObject.getJSONObject(0) == null)
                                        patternObject = new JSONArray();
                                }
                                catch (Exception ex)
                                {
                                    patternObject = new JSONArray();
                                }

                                if (patternObject.length() > 0)
                                {
                                    int type;
                                    try {
                                        for(int index =0;index < patternObject.length();index++)
                                        {
                                            JSONObject patternRow = patternObject.getJSONObject(index);

                                            if(patternRow.has("des"))
                                                type = patternRow.getInt("des");
                                            else
                                                type = 0;

                                            String pattern;
                                            if(patternRow.has("exp"))
                                                pattern = patternRow.getString("exp");
                                            else
                                                pattern = "";

                                            // A row without "exp" compiles an empty pattern that
                                            // has no "data" group, so the row is skipped.
                                            Pattern parser =  Pattern.compile(pattern);

                                            if(type == 0)
                                            {
                                                Matcher result =  parser.matcher(barcode);
                                                if(result.find())
                                                {
                                                    try
                                                    {
                                                        String data = result.group("data");
                                                        if(data != null && !data.isEmpty())
                                                        {
                                                            editText.setTag(R.id.extra_info_tag, barcode);
                                                            barcode = data;
                                                            editText.setTag(-1,index);
                                                            break;
                                                        }
                                                    }
                                                    catch (Exception ignored)
                                                    {

                                                    }
                                                }
                                            }
                                            else
                                            {// Con base 64
                                                // This decode sits outside the inner try, so text
                                                // that is not valid Base64 ends the whole row loop
                                                // through the outer catch and the raw value is
                                                // shown.
                                                byte[] bytes = Base64.decode(barcode, Base64.NO_WRAP);
                                                String decoded = new String(bytes);

                                                try
                                                {
                                                    Matcher result =  parser.matcher(decoded);

                                                    if(result.find())
                                                    {
                                                        String data = result.group("data");
                                                        if(data != null && !data.isEmpty())
                                                        {
                                                            editText.setTag(R.id.extra_info_tag, barcode);
                                                            barcode = data;
                                                            editText.setTag(-1,index);
                                                            break;
                                                        }
                                                    }
                                                }
                                                catch (Exception ignored)
                                                {

                                                }
                                            }
                                        }
                                    }
                                    catch (Exception ignored)
                                    {

                                    }
                                } else {
                                    if(AppUtils.isEncoded(barcode))
                                    {
                                        editText.setTag(R.id.extra_info_tag, barcode);
                                        barcode = AppUtils.decode(barcode,null);
                                    }
                                }
                                // When no row matched, the saved raw value itself is shown,
                                // whereas a fresh scan with no match leaves the field empty.
                                editText.setText(barcode);
                            }
                        }

                        ImageView imageViewQr = layPassword.findViewById(R.id.imageView_qr);
                        // Opens the scanner with this question's pattern list, the colours and the
                        // keys, and records this field as `pendingScanField` so the result is
                        // written here.
                        imageViewQr.setOnClickListener(new SafeClickListener()
                        {
                            @Override
                            public void onSafeClick(View v)
                            {
                                Intent intent = new Intent(ExtraInfoAnidadoActivity.this, QrScannerExtraInfoActivity.class);
                                intent.putExtra("type", type);
                                if(cedula != null)
                                    intent.putExtra("cedula",cedula);
                                intent.putExtra("color",color);
                                pendingScanField = editText;
                                intent.putExtra("registerModelId", registerId);
                                intent.putExtra("pattern",questionParent.pattern);
                                startActivityForResult(intent, 2481);
                            }
                        });

                        // The icon colour follows the same `type`/`color` scheme as `setupViews`.
                        IconDrawable iconIndicator;
                        switch (type) {
                            case 0:
                                if (color == null) {
                                    iconIndicator = new IconDrawable(this);
                                    iconIndicator.setIcon(IconResources.Icon.ic_scaner_lite);
                                    iconIndicator.setColor(getResources().getColor(R.color.global));
                                    iconIndicator.setSizeDp(36);
                                    imageViewQr.setImageDrawable(iconIndicator);
                                } else {
                                    ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(color));
                                    iconIndicator = new IconDrawable(this);
                                    iconIndicator.setIcon(IconResources.Icon.ic_scaner_lite);
                                    iconIndicator.setColor(colorStateList.getDefaultColor());
                                    iconIndicator.setSizeDp(36);
                                    imageViewQr.setImageDrawable(iconIndicator);
                                }
                                break;
                            case 1:
                                if (color == null) {
                                    iconIndicator = new IconDrawable(this);
                                    iconIndicator.setIcon(IconResources.Icon.ic_scaner_lite);
                                    iconIndicator.setColor(getResources().getColor(R.color.personal));
                                    iconIndicator.setSizeDp(36);
                                    imageViewQr.setImageDrawable(iconIndicator);
                                } else {
                                    ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(color));
                                    iconIndicator = new IconDrawable(this);
                                    iconIndicator.setIcon(IconResources.Icon.ic_scaner_lite);
                                    iconIndicator.setColor(colorStateList.getDefaultColor());
                                    iconIndicator.setSizeDp(36);
                                    imageViewQr.setImageDrawable(iconIndicator);
                                }
                                break;
                            case 2:
                                if (color == null) {
                                    iconIndicator = new IconDrawable(this);
                                    iconIndicator.setIcon(IconResources.Icon.ic_scaner_lite);
                                    iconIndicator.setColor(getResources().getColor(R.color.special));
                                    iconIndicator.setSizeDp(36);
                                    imageViewQr.setImageDrawable(iconIndicator);
                                } else {
                                    ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(color));
                                    iconIndicator = new IconDrawable(this);
                                    iconIndicator.setIcon(IconResources.Icon.ic_scaner_lite);
                                    iconIndicator.setColor(colorStateList.getDefaultColor());
                                    iconIndicator.setSizeDp(36);
                                    imageViewQr.setImageDrawable(iconIndicator);
                                }
                                break;
                            default:
                                if (color == null) {
                                    iconIndicator = new IconDrawable(this);
                                    iconIndicator.setIcon(IconResources.Icon.ic_scaner_lite);
                                    iconIndicator.setColor(getResources().getColor(R.color.special_grupo));
                                    iconIndicator.setSizeDp(36);
                                    imageViewQr.setImageDrawable(iconIndicator);
                                } else {
                                    ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(color));
                                    iconIndicator = new IconDrawable(this);
                                    iconIndicator.setIcon(IconResources.Icon.ic_scaner_lite);
                                    iconIndicator.setColor(colorStateList.getDefaultColor());
                                    iconIndicator.setSizeDp(36);
                                    imageViewQr.setImageDrawable(iconIndicator);
                                }
                                break;
                        }

                        tilName.setHint(questionParent.title);

                        LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                        qrParams.bottomMargin = spacingLarge;
                        qrLayout.addView(layPassword,qrParams);

                        LinearLayout.LayoutParams qrDescParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                        qrDescParams.bottomMargin = spacingMedium;
                        qrDescParams.leftMargin = 0;
                        qrDescParams.rightMargin = 0;
                        qrDescParams.topMargin = -spacingLarge;

                        if (!questionParent.description.isEmpty()) {
                            TextView descText = new TextView(this);
                            descText.setText(questionParent.description);
                            descText.setLayoutParams(qrDescParams);

                            if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
                                descText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            } else {
                                descText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            }

                            descText.setTextColor(getResources().getColor(R.color.hintColorClaro));
                            qrLayout.addView(descText);
                        }

                        contentLayout.addView(qrLayout);
                        break;
                    // A single-choice dropdown: a read-only field that opens a picker on tap, with
                    // the choice kept in `selectedOptions`.
                    case 5:
                        LinearLayout selectLayout = new LinearLayout(this);
                        selectLayout.setOrientation(LinearLayout.VERTICAL);
                        selectLayout.setId(questionParent.id);
                        selectLayout.setVisibility(questionParent.visible ? View.VISIBLE : View.GONE);

                        if (selectedOptions == null)
                            selectedOptions = new HashMap<>();

                        TextInputLayout selectInputLayout = new TextInputLayout(this);
                        EditText selectField = new EditText(this);
                        // The field itself becomes the error target. The entry starts as null,
                        // which counts as missing until a choice or a saved answer sets it.
                        answerViews.put(questionParent.id, selectField);
                        selectedOptions.put(questionParent.id, null);

                        selectField.setId(questionParent.id);
                        selectField.setTag(questionParent.pattern);

                        // The field cannot take focus, so no keyboard opens and taps go to the
                        // click listener.
                        selectField.setFocusable(false);
                        selectField.setSingleLine();

                        IconDrawable selectIcon = new IconDrawable(this);
                        selectIcon.setIcon(IconResources.Icon.ic_menu_down);
                        selectIcon.setColor(ColorStateList.valueOf(getResources().getColor(R.color.optionColorListItem)).getDefaultColor());
                        selectIcon.setSizeDp(12);
                        selectField.setCompoundDrawablesWithIntrinsicBounds(null, null, selectIcon, null);
                        // Long presses are consumed, so the text selection and paste menu does not
                        // open on the read-only field.
                        selectField.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                return true;
                            }
                        });

                        // Labels are listed in option order, so an index in this list is also an
                        // index into `questionParent.options`.
                        List<String> options = new ArrayList<>();

                        if(!questionParent.options.isEmpty())
                        {
                            for (int j = 0; j < questionParent.options.size(); j++)
                            {
                                options.add(questionParent.options.get(j).label);
                            }
                        }

                        // The picker listener gets the labels, the field, its layout and the
                        // question.
                        selectField.setOnClickListener(new ParentChoiceListener(this,options, selectInputLayout, selectField,questionParent));

                        if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
                            selectField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        } else {
                            selectField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        }

                        selectInputLayout.addView(selectField);
                        selectInputLayout.setHint(questionParent.title);

                        if(savedAnswers.containsKey(questionParent.id))
                        {
                            String savedValue = savedAnswers.get(questionParent.id);
                            if(!savedValue.isEmpty()) {
                                try {
                                    for(int optionIndex=0;optionIndex < questionParent.options.size();optionIndex++)
                                    {
                                        // The saved text must be a number. Example: saved "12"
                                        // with option ids 10 and 12 shows the second label and
                                        // records 12. Text that is not a number throws
                                        // `NumberFormatException`, which is ignored, and the field
                                        // stays blank.
                                        if ((questionParent.options.get(optionIndex).id) == Integer.valueOf(savedValue))
                                        {
                                            selectField.setText(questionParent.options.get(optionIndex).label);
                                            selectedOptions.put(questionParent.id, Integer.valueOf(savedValue));

                                            String text;
                                            if(questionParent.options.get(optionIndex).label != null)
                                                text = questionParent.options.get(optionIndex).label;
                                            else
                                                text = "";

                                            selectField.setText(text);
                                            break;
                                        }
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                        }

                        LinearLayout.LayoutParams selectParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                        selectParams.bottomMargin = spacingLarge;
                        selectParams.leftMargin = -spacingTiny;
                        selectLayout.addView(selectInputLayout, selectParams);

                        LinearLayout.LayoutParams selectDescParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                        selectDescParams.bottomMargin = spacingMedium;
                        selectDescParams.leftMargin = 0;
                        selectDescParams.rightMargin = 0;
                        selectDescParams.topMargin = -spacingLarge;

                        if (!questionParent.description.isEmpty()) {
                            TextView descText = new TextView(this);
                            descText.setText(questionParent.description);
                            descText.setLayoutParams(selectDescParams);

                            if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
                                descText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            } else {
                                descText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            }

                            descText.setTextColor(getResources().getColor(R.color.hintColorClaro));
                            selectLayout.addView(descText);
                        }

                        contentLayout.addView(selectLayout);
                        break;
                    // A location question made of up to three cascading pickers (state,
                    // municipality, parish) whose chosen ids live in a `LocationSelection` row.
                    case 6:
                        LinearLayout locationLayout = new LinearLayout(this);
                        locationLayout.setOrientation(LinearLayout.VERTICAL);
                        locationLayout.setId(questionParent.id);
                        locationLayout.setVisibility(questionParent.visible ? View.VISIBLE : View.GONE);

                        if(!questionParent.title.isEmpty())
                        {
                            TextView questionText = new TextView(this);
                            questionText.setText(questionParent.title);

                            if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
                                questionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                            } else {
                                questionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            }

                            questionText.setTextColor(getResources().getColor(R.color.hintColor));
                            locationLayout.addView(questionText);
                        }

                        if(!questionParent.description.isEmpty())
                        {
                            TextView descText = new TextView(this);
                            descText.setText(questionParent.description);

                            if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
                                descText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            } else {
                                descText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            }

                            descText.setTextColor(getResources().getColor(R.color.hintColorClaro));
                            locationLayout.addView(descText);
                        }

                        try
                        {
                            // When no colour was passed, the global colour resource is stored as
                            // "#" plus its ARGB hex, e.g. 0xFF112233 becomes "#ff112233". The
                            // assignment changes the shared `color` for the rest of the form and
                            // for the scanner.
                            if(color == null)
                            {
                                int colorInt = ContextCompat.getColor(this,R.color.global);
                                String hexColor = "#" + Integer.toHexString(colorInt);
                                color = hexColor;
                            }
                        }
                        catch (Exception ignored)
                        {
                            color = "#e12907";
                        }

                        // The row links the question id to its pickers; `active` follows the
                        // question's visibility and decides whether submission checks and saves
                        // it.
                        LocationSelection row = new LocationSelection();
                        row.questionId = questionParent.id;
                        row.active = questionParent.visible;

                        // "nlm" 3 shows all three pickers, 2 state and municipality, 1 state only.
                        // Other values leave the show flags as `LocationSelection` sets them.
                        switch (questionParent.locationLevels)
                        {
                            case 3:
                                row.showState = true;
                                row.showMunicipality = true;
                                row.showCity = true;
                                break;
                            case 2:
                                row.showState = true;
                                row.showMunicipality = true;
                                row.showCity = false;
                                break;
                            case 1:
                                row.showState = true;
                                row.showMunicipality = false;
                                row.showCity = false;
                                break;
                        }

                        // "nlr" sets how many leading levels must be chosen, using the same 3, 2
                        // and 1 scheme as the shown levels.
                        switch (questionParent.requiredLocationLevels)
                        {
                            case 3:
                                row.requireState = true;
                                row.requireMunicipality = true;
                                row.requireCity = true;
                                break;
                            case 2:
                                row.requireState = true;
                                row.requireMunicipality = true;
                                row.requireCity = false;
                                break;
                            case 1:
                                row.requireState = true;
                                row.requireMunicipality = false;
                                row.requireCity = false;
                                break;
                        }

                        TextInputLayout stateLayout = new TextInputLayout(this);
                        EditText stateInput = new EditText(this);
                        // All three pickers share the question id. `findViewById` checks a view
                        // before its children, so lookups by this id from `contentLayout` reach
                        // the outer block first.
                        stateInput.setId(questionParent.id);
                        stateInput.setFocusable(false);

                        IconDrawable stateIcon = new IconDrawable(this);
                        stateIcon.setIcon(IconResources.Icon.ic_menu_down);
                        stateIcon.setColor(ColorStateList.valueOf(getResources().getColor(R.color.optionColorListItem)).getDefaultColor());
                        stateIcon.setSizeDp(12);
                        stateInput.setCompoundDrawablesWithIntrinsicBounds(null, null, stateIcon, null);
                        row.stateInput = stateInput;

                        TextInputLayout municipalityLayout = new TextInputLayout(this);
                        EditText municipalityInput = new EditText(this);
                        municipalityInput.setId(questionParent.id);
                        municipalityInput.setFocusable(false);
                        // The lower pickers start disabled; they are enabled when the level above
                        // gets a value, here when a saved answer is restored.
                        municipalityInput.setEnabled(false);

                        IconDrawable municipalityIcon = new IconDrawable(this);
                        municipalityIcon.setIcon(IconResources.Icon.ic_menu_down);
                        municipalityIcon.setColor(ColorStateList.valueOf(getResources().getColor(R.color.optionColorListItem)).getDefaultColor());
                        municipalityIcon.setSizeDp(12);
                        municipalityInput.setCompoundDrawablesWithIntrinsicBounds(null, null, municipalityIcon, null);
                        row.municipalityInput = municipalityInput;

                        TextInputLayout parishLayout = new TextInputLayout(this);
                        EditText parishInput = new EditText(this);
                        parishInput.setId(questionParent.id);
                        parishInput.setFocusable(false);
                        parishInput.setEnabled(false);

                        IconDrawable parishIcon = new IconDrawable(this);
                        parishIcon.setIcon(IconResources.Icon.ic_menu_down);
                        parishIcon.setColor(ColorStateList.valueOf(getResources().getColor(R.color.optionColorListItem)).getDefaultColor());
                        parishIcon.setSizeDp(12);
                        parishInput.setCompoundDrawablesWithIntrinsicBounds(null, null, parishIcon, null);
                        row.cityInput = parishInput;

                        if (extraRows == null)
                        {
                            extraRows = new ArrayList<>();
                        }
                        extraRows.add(row);

                        List<String> stateNames = new ArrayList<>();
                        List<String> municipalityNames = new ArrayList<>();
                        List<String> parishNames = new ArrayList<>();

                        // The lists passed to the listeners are the same objects that the restore
                        // code fills with `clear` and `addAll`, so the listeners see restored
                        // municipalities and parishes without new references.
                        List<Region> states = DatabaseHelper.getInstance(this).getDao().getStates(false);
                        List<Region> municipalities = new ArrayList<>();

                        List<Region> parishes = new ArrayList<>();

                        for (int j = 0; j < states.size(); j++)
                            stateNames.add(states.get(j).name);

                        // The state listener gets the lower pickers and their lists too, so it can
                        // work on all three levels.
                        stateInput.setOnClickListener(new StateChoiceListener(this,stateNames,stateLayout,states,row,stateInput,municipalityInput,municipalities,municipalityNames,parishInput,parishes,parishNames));

                        if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH)
                        {
                            stateInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        }
                        else
                        {
                            stateInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        }

                        stateLayout.addView(stateInput);
                        stateLayout.setHint(getString(R.string.states));

                        municipalityInput.setOnClickListener(new MunicipalityChoiceListener(this,municipalityNames,municipalityLayout,municipalities,row,municipalityInput,parishInput,parishes,parishNames));

                        if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH)
                        {
                            municipalityInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        }
                        else
                        {
                            municipalityInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        }

                        municipalityLayout.addView(municipalityInput);
                        municipalityLayout.setHint(getString(R.string.municipality));

                        parishInput.setOnClickListener(new CityChoiceListener(this,parishNames,parishLayout,parishes,row,parishInput));

                        if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH)
                        {
                            parishInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        }
                        else
                        {
                            parishInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        }

                        parishLayout.addView(parishInput);
                        parishLayout.setHint(getString(R.string.cities));

                        if(savedAnswers.containsKey(questionParent.id))
                        {
                            // an unreadable saved location stops building the rest of the form
                            JSONObject savedValueObject = new JSONObject(savedAnswers.get(questionParent.id));

                            try
                            {
                                if(savedValueObject.has("e"))
                                {
                                    // Saved "e", "m" and "p" are region ids, as submitAnswers
                                    // writes them; each is looked up in the list from getStates,
                                    // getMunicipalities and getParishes, and an id not in the list
                                    // is skipped. Example: {"e":3,"m":1} picks the state with id 3,
                                    // loads its municipalities and picks the one with id 1.
                                    int estadoIndex = AppUtils.indexOfRegion(states, savedValueObject.getInt("e"));
                                    if (estadoIndex > -1 && states.size() > estadoIndex)
                                    {
                                        Region estado = states.get(estadoIndex);
                                        row.stateId = estado.id;
                                        stateInput.setText(estado.name);
                                        municipalityInput.setEnabled(true);
                                        municipalities.clear();
                                        municipalities.addAll(DatabaseHelper.getInstance(this).getDao().getMunicipalities(estado.id, false));
                                        municipalityNames.clear();
                                        for (int k = 0; k < municipalities.size(); k++)
                                        {
                                            municipalityNames.add(municipalities.get(k).name);
                                        }
                                    }
                                }

                                // A municipality is found only when the state step loaded its
                                // list; otherwise the list is empty and "m" is skipped, and "p"
                                // likewise depends on "m".
                                if (savedValueObject.has("m"))
                                {
                                    int municipioIndex = AppUtils.indexOfRegion(municipalities, savedValueObject.getInt("m"));
                                    if (municipioIndex > -1 && municipalities.size() > municipioIndex)
                                    {
                                        Region municipio = municipalities.get(municipioIndex);
                                        row.municipalityId = municipio.id;
                                        municipalityInput.setText(municipio.name);
                                        parishInput.setEnabled(true);
                                        parishes.clear();
                                        // Parishes are fetched by both the state id and the
                                        // municipality id.
                                        parishes.addAll(DatabaseHelper.getInstance(this).getDao().getParishes(row.stateId,municipio.id,false));
                                        parishNames.clear();
                                        for (int k = 0; k < parishes.size(); k++)
                                        {
                                            parishNames.add(parishes.get(k).name);
                                        }
                                    }
                                }

                                if (savedValueObject.has("p"))
                                {
                                    int parroquiaIndex = AppUtils.indexOfRegion(parishes, savedValueObject.getInt("p"));
                                    if (parroquiaIndex > -1 && parishes.size() > parroquiaIndex)
                                    {
                                        Region parroquia = parishes.get(parroquiaIndex);
                                        row.cityId = parroquia.id;
                                        parishInput.setText(parroquia.name);
                                    }
                                }
                            }
                            catch (Exception ignored)
                            {
                            }
                        }

                        LinearLayout.LayoutParams locationParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                        locationParams.bottomMargin = spacingLarge;
                        locationParams.rightMargin = spacingTiny;
                        locationParams.leftMargin = spacingTiny;

                        LinearLayout.LayoutParams locationDescParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                        locationDescParams.bottomMargin = spacingLarge;
                        locationDescParams.rightMargin = spacingTiny;
                        locationDescParams.leftMargin = spacingTiny;

                        locationDescParams.topMargin = spacingSmall;

                        // Pickers whose level is not shown are still created and tracked in the
                        // row but are not added to the block.
                        if (row.showState)
                        {
                            locationLayout.addView(stateLayout, locationDescParams);
                        }
                        if (row.showMunicipality)
                        {
                            locationLayout.addView(municipalityLayout, locationParams);
                        }
                        if (row.showCity)
                        {
                            locationLayout.addView(parishLayout, locationParams);
                        }
                        contentLayout.addView(locationLayout);
                        break;
                    // A multi-choice dropdown: a read-only field listing the chosen labels, with a
                    // dialog handled by `MultiChoiceListener`.
                    case 7:
                        LinearLayout multiSelectLayout1 = new LinearLayout(this);
                        multiSelectLayout1.setOrientation(LinearLayout.VERTICAL);
                        multiSelectLayout1.setId(questionParent.id);
                        multiSelectLayout1.setVisibility(questionParent.visible ? View.VISIBLE : View.GONE);

                        if (checkBoxSelections == null)
                            checkBoxSelections = new HashMap<>();

                        TextInputLayout multiSelectInputLayout = new TextInputLayout(this);
                        EditText multiSelectField = new EditText(this);
                        answerViews.put(questionParent.id, multiSelectField);

                        multiSelectField.setId(questionParent.id);
                        multiSelectField.setTag(questionParent.pattern);

                        multiSelectField.setFocusable(false);
                        multiSelectField.setSingleLine();

                        IconDrawable multiSelectIcon = new IconDrawable(this);
                        multiSelectIcon.setIcon(IconResources.Icon.ic_menu_down);
                        multiSelectIcon.setColor(ColorStateList.valueOf(getResources().getColor(R.color.optionColorListItem)).getDefaultColor());
                        multiSelectIcon.setSizeDp(12);
                        multiSelectField.setCompoundDrawablesWithIntrinsicBounds(null, null, multiSelectIcon, null);
                        multiSelectField.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                return true;
                            }
                        });

                        // Both arrays have one slot per option, indexed like
                        // `questionParent.options`, and are shared with the listener;
                        // `checkedItems` is marked below for restored answers.
                        boolean[] checkedItems = new boolean[questionParent.options.size()];
                        boolean[] pendingItems = new boolean[questionParent.options.size()];

                        // Null until a saved answer is restored or the dialog reports a choice, so
                        // an untouched question is left out of the result.
                        checkBoxSelections.put(questionParent.id, null);
                        multiSelectField.setOnClickListener(new MultiChoiceListener(this,questionParent,pendingItems,checkedItems,multiSelectInputLayout,multiSelectField));

                        if(DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH)
                        {
                            multiSelectField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        }
                        else
                        {
                            multiSelectField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        }

                        multiSelectInputLayout.addView(multiSelectField);
                        multiSelectInputLayout.setHint(questionParent.title);

                        if(savedAnswers.containsKey(questionParent.id))
                        {
                            try
                            {
                                String savedValueString = savedAnswers.get(questionParent.id);

                                if(!savedValueString.isEmpty())
                                {
                                    JSONArray savedValueArray = new JSONArray(savedValueString);

                                    StringBuilder builder = new StringBuilder();
                                    List<Integer> checkedItemsList = new ArrayList<>();

                                    // Example: saved "[5,9]" with option ids 9, 5, 7 gives
                                    // `selectedIndexes` [1,0], `checkedItems` true, true, false,
                                    // and text "label of 5, label of 9" in saved order. Repeated
                                    // ids and ids not among the options are skipped.
                                    for (int j = 0; j < savedValueArray.length(); j++)
                                    {
                                        Integer savedOption = savedValueArray.getInt(j);

                                        for (int k = 0; k < questionParent.options.size(); k++)
                                        {
                                            if (questionParent.options.get(k).id == savedOption && !checkedItemsList.contains(savedOption))
                                            {
                                                questionParent.selectedIndexes.add(k);

                                                checkedItems[k] = true;

                                                checkedItemsList.add(savedOption);

                                                if (!builder.toString().isEmpty())
                                                    builder.append(", ");

                                                builder.append(questionParent.options.get(k).label);
                                                break;
                                            }
                                        }
                                    }

                                    multiSelectField.setText(builder.toString());
                                    // Setting the list replaces the null entry, so the restored
                                    // choice is submitted even if the dialog is never opened.
                                    checkBoxSelections.put(questionParent.id,checkedItemsList);
                                }
                            } catch (Exception ignored) {
                            }
                        }

                        LinearLayout.LayoutParams multiSelectParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                        multiSelectParams.bottomMargin = spacingLarge;
                        multiSelectParams.leftMargin = -spacingTiny;
                        multiSelectLayout1.addView(multiSelectInputLayout, multiSelectParams);

                        LinearLayout.LayoutParams multiSelectDescParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                        multiSelectDescParams.bottomMargin = spacingMedium;
                        multiSelectDescParams.leftMargin = 0;
                        multiSelectDescParams.rightMargin = 0;
                        multiSelectDescParams.topMargin = -spacingLarge;

                        if(!questionParent.description.isEmpty())
                        {
                            TextView descText = new TextView(this);
                            descText.setText(questionParent.description);
                            descText.setLayoutParams(multiSelectDescParams);

                            if(DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH)
                            {
                                descText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            }
                            else
                            {
                                descText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            }

                            descText.setTextColor(getResources().getColor(R.color.hintColorClaro));
                            multiSelectLayout1.addView(descText);
                        }

                        contentLayout.addView(multiSelectLayout1);
                        break;
                }
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Called by each radio group's listener with the checked option id. For every question whose
     * parent is `parentQuestionId`, it shows it when its parent option matches the selection,
     * otherwise hides it, clears its answer and repeats for its own sub-questions. Visible
     * sub-questions are not walked further, so their own dependents keep their state.
     */
    private void clearDependentQuestions(int selectedAnswerId, int parentQuestionId)
    {
        try
        {

            for (int k=0;k< questions.size();k++)
            {
                Question2 question = questions.get(k);
                if (parentQuestionId == question.parentId)
                {
                    // A cleared radio group reports -1, which matches no option id in practice, so
                    // every dependent is hidden.
                    if(question.parentOptionId == selectedAnswerId)
                    {
                        question.visible = true;

                        // A shown location question is set active again so submission checks and
                        // saves its row.
                        if(question.type == 6)
                        {
                            if(extraRows != null && extraRows.size() > 0)
                            {
                                for (LocationSelection selection:extraRows)
                                {
                                    if(selection.questionId == question.id)
                                    {
                                        selection.active = true;
                                        break;
                                    }
                                }
                            }
                        }

                        // Showing a block again does not bring back answers cleared when it was
                        // hidden.
                        if(contentLayout.findViewById(question.id) != null)
                            contentLayout.findViewById(question.id).setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        // Hidden questions are skipped by `isRequired` and by the text field
                        // collection.
                        question.visible = false;
                        switch (question.type)
                        {
                            case 0:
                                // `clearCheck` runs the hidden group's own listener with -1, which
                                // first records -1 and hides that group's dependents. The -2
                                // written next marks the answer as reset.
                                if(contentLayout.findViewById(question.id) != null && contentLayout.findViewById(question.id) instanceof LinearLayout)
                                {
                                    LinearLayout contentLayout2 = contentLayout.findViewById(question.id);

                                    for (int j = 0; j < contentLayout2.getChildCount(); j++)
                                    {
                                        if (contentLayout2.getChildAt(j) instanceof RadioGroup)
                                        {
                                            ((RadioGroup) contentLayout2.getChildAt(j)).clearCheck();
                                        }
                                    }

                                    View view = answerViews.get(question.id);
                                    if (view instanceof TextView) {
                                        ((TextView) view).setTextColor(defaultTextColors);
                                    }

                                    if(selectedOptions != null)
                                        selectedOptions.put(question.id, -2);
                                }
                                break;
                            case 1:
                                // Boxes are found by option id across the whole form, and
                                // unchecking runs each box's listener; the list is then replaced
                                // by an empty one, which adds nothing to the result.
                                for (Option2 option : question.options)
                                {
                                    if (contentLayout.findViewById(option.id) != null && contentLayout.findViewById(option.id) instanceof CheckBox)
                                        ((CheckBox) contentLayout.findViewById(option.id)).setChecked(false);
                                }

                                try
                                {
                                    View view = answerViews.get(question.id);
                                    if (view instanceof TextView) {
                                        ((TextView) view).setTextColor(defaultTextColors);
                                    }

                                    if (checkBoxSelections != null)
                                        checkBoxSelections.put(question.id, new ArrayList<>());
                                }
                                catch (Exception ex)
                                {
                                    Log.d("MyDebug", ex.getMessage() + "      checkBoxGroupMap");
                                }
                                break;
                            case 2:
                            case 3:
                            case 4:
                                // Clears the first registered field with this id and its raw-value
                                // tag; `setText` also runs the field's watcher, which clears its
                                // error.
                                for (EditText editText : editTexts) {
                                    if (editText.getId() == question.id) {
                                        editText.setText("");
                                        editText.setTag(R.id.extra_info_tag, null);
                                        break;
                                    }
                                }
                                break;
                            case 5:
                                if (contentLayout.findViewById(question.id) != null && contentLayout.findViewById(question.id) instanceof LinearLayout)
                                {
                                    LinearLayout contentLayout2 = contentLayout.findViewById(question.id);

                                    for (int j =0 ; j < contentLayout2.getChildCount(); j++)
                                    {
                                        if (contentLayout2.getChildAt(j) instanceof TextInputLayout)
                                        {
                                            ((TextInputLayout) contentLayout2.getChildAt(j)).setErrorEnabled(false);
                                            ((TextInputLayout) contentLayout2.getChildAt(j)).setError(null);
                                        }
                                    }
                                }

                                // -2 marks the dropdown answer as reset, so submission leaves it
                                // out.
                                if (answerViews.get(question.id) != null && answerViews.get(question.id) instanceof EditText)
                                {
                                    ((EditText) answerViews.get(question.id)).setText("");

                                    if(selectedOptions != null)
                                        selectedOptions.put(question.id, -2);
                                }
                                break;
                            case 6:
                                LocationSelection row;

                                if(extraRows != null && extraRows.size() > 0)
                                {
                                    for (int j=0;j< extraRows.size();j++)
                                    {
                                        row = extraRows.get(j);

                                        if(row.questionId == question.id)
                                        {
                                            row.stateInput.setText("");
                                            row.municipalityInput.setText("");
                                            row.cityInput.setText("");

                                            row.active = false;
                                            // Zero ids mean "not chosen": submission writes only
                                            // ids above 0, and the lower pickers go back to
                                            // disabled.
                                            row.stateId = 0;
                                            row.municipalityId = 0;
                                            row.cityId = 0;

                                            row.municipalityInput.setFocusable(false);
                                            row.municipalityInput.setEnabled(false);
                                            row.cityInput.setFocusable(false);
                                            row.cityInput.setEnabled(false);
                                            break;
                                        }
                                    }

                                    if(contentLayout.findViewById(question.id) != null && contentLayout.findViewById(question.id) instanceof LinearLayout)
                                    {
                                        LinearLayout contentLayout2 = contentLayout.findViewById(question.id);

                                        for (int j =0 ; j < contentLayout2.getChildCount(); j++)
                                        {
                                            if (contentLayout2.getChildAt(j) instanceof TextInputLayout)
                                            {
                                                ((TextInputLayout) contentLayout2.getChildAt(j)).setErrorEnabled(false);
                                                ((TextInputLayout) contentLayout2.getChildAt(j)).setError(null);
                                            }
                                        }
                                    }
                                }
                                break;
                            case 7:
                                try
                                {
                                    if(contentLayout.findViewById(question.id) != null && contentLayout.findViewById(question.id) instanceof LinearLayout)
                                    {
                                        LinearLayout contentLayout2 = contentLayout.findViewById(question.id);

                                        for (int j = 0; j < contentLayout2.getChildCount(); j++)
                                        {
                                            if (contentLayout2.getChildAt(j) instanceof TextInputLayout)
                                            {
                                                ((TextInputLayout) contentLayout2.getChildAt(j)).setErrorEnabled(false);
                                                ((TextInputLayout) contentLayout2.getChildAt(j)).setError(null);
                                            }
                                        }
                                    }

                                    if (answerViews.get(question.id) != null && answerViews.get(question.id) instanceof EditText)
                                        ((EditText) answerViews.get(question.id)).setText("");

                                    // The selection indexes are reset, and the selection list is
                                    // replaced by an empty one so nothing is submitted.
                                    question.selectedIndexes = new ArrayList<>();
                                }
                                catch (Exception ex)
                                {
                                    Log.d("MyDebug", ex.getMessage() + "         EditText");
                                }

                                if (checkBoxSelections != null)
                                    checkBoxSelections.put(question.id, new ArrayList<>());
                                break;
                        }

                        if(contentLayout.findViewById(question.id) != null)
                            contentLayout.findViewById(question.id).setVisibility(View.GONE);

                        // hidden questions also hide and reset their own dependents
                        clearDependentQuestions(selectedAnswerId, question.id);
                    }
                }
            }
        }
        catch (Exception ignored)
        {

        }
    }

    /**
     * Validates and collects answers in a fixed order: text fields, location rows, radio and
     * dropdown choices, then checkbox and multi-choice lists. The first failure scrolls to the
     * field, shows the error and returns without a result. Otherwise it returns `{"r":[...]}` with
     * `RESULT_OK` and closes.
     */
    private void submitAnswers() {
        JSONArray familyArr;

        familyArr = new JSONArray();

        String barcode;
        String fill;
        JSONArray patternObject;
        boolean validStructure;

        for (int i = 0; i < editTexts.size(); i++) {
            // The keyless tag is the question's pattern text set by `loadForm`, not the raw scan
            // value.
            barcode = (String) editTexts.get(i).getTag();
            fill = editTexts.get(i).getText().toString();

            // This is the raw scan or encoded value kept when the field shows only an extracted
            // part. When present, it is what gets saved, unless the field was cleared or edited.
            String tag = (String) editTexts.get(i).getTag(R.id.extra_info_tag);

            if(tag != null && !tag.isEmpty() && !fill.isEmpty()
                    && (editTexts.get(i).getTag(-1) != null || fill.equals(AppUtils.decode(tag, null))))
                fill = tag;

            // The text "null" is treated as no pattern because `getString` turns a JSON null into
            // that word.
            if(barcode == null || barcode.isEmpty() || barcode.contentEquals("null"))
            {
                validStructure = false;
            }
            else
            {
                validStructure = true;
            }

            // Required only when the question is marked required and currently visible.
            if(isRequired(editTexts.get(i).getId()))
            {
                if (validStructure)
                {
                    try
                    {
                        // A JSON array of rows means per-row "exp" checks. Anything else is
                        // treated as one plain regex and goes to `matchesPattern`.
                        patternObject = new JSONArray(barcode);
                        if(patternObject.getJSONObject(0) == null)
                            patternObject = new JSONArray();
                    }
                    catch (Exception ex)
                    {
                        patternObject = new JSONArray();
                    }

                    // A JSON pattern list accepts the shown text when result.find() is true for any
                    // row's "exp". The shown text is already the extracted part, so "des" is not
                    // applied to it here.
                    if (patternObject.length() > 0) {
                        boolean exp;
                        try {
                            boolean isMatch = false;

                            for(int index =0;index < patternObject.length();index++)
                            {
                                JSONObject patternRow = patternObject.getJSONObject(index);

                                String pattern;
                                if(patternRow.has("exp"))
                                    pattern = patternRow.getString("exp");
                                else
                                    pattern = "";

                                Pattern parser =  Pattern.compile(pattern);
                                Matcher result =  parser.matcher(editTexts.get(i).getText().toString());

                                if (result.find())
                                {
                                    isMatch = true;

                                    try
                                    {
                                        // For a field whose tag came from a matched row, that row
                                        // is run again on the raw tag. If its "data" no longer
                                        // equals the shown text, the user edited the field, so the
                                        // shown text is saved instead. Example: raw "ID:123",
                                        // field edited to "124", data "123" differs and "124" is
                                        // saved.
                                        if (tag != null && !tag.isEmpty() && editTexts.get(i).getTag(-1) != null)
                                        {
                                            patternRow = patternObject.getJSONObject((Integer) editTexts.get(i).getTag(-1));
                                            parser =  Pattern.compile(patternRow.getString("exp"));

                                            if (patternRow.optInt("des", 0) == 0)
                                            {
                                                result =  parser.matcher(tag);

                                                if (result.find())
                                                {
                                                    String data = result.group("data");
                                                    if (data != null && !data.isEmpty() && !data.contentEquals(editTexts.get(i).getText().toString())) {
                                                        fill = editTexts.get(i).getText().toString();
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                byte[] dataByte = Base64.decode(tag, Base64.NO_WRAP);
                                                result = parser.matcher(new String(dataByte));

                                                if (result.find())
                                                {
                                                    String data = result.group("data");
                                                    if (data != null && !data.isEmpty() && !data.contentEquals(editTexts.get(i).getText().toString())) {
                                                        fill = editTexts.get(i).getText().toString();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    catch (Exception ignored)
                                    {

                                    }

                                    // Stops at the first row whose pattern finds a match in the
                                    // shown text.
                                    break;
                                }
                            }

                            exp = isMatch;
                        }
                        catch (Exception ex) {
                            // a malformed pattern list does not block saving
                            exp = true;
                        }
                        if (!exp) {
                            AppUtils.scrollToView(scrollView, editTexts.get(i));
                            AppUtils.showInvalidFormatError(this, editTexts.get(i));
                            return;
                        }
                    } else {
                        // A plain pattern must match the whole text (`matches`, unlike `find` for
                        // rows). Example: "\d{3}" rejects "1234". A required field with a pattern
                        // and empty text fails here with the format error, not the required error.
                        if (!matchesPattern(barcode, fill)) {
                            AppUtils.scrollToView(scrollView, editTexts.get(i));
                            AppUtils.showInvalidFormatError(this, editTexts.get(i));
                            return;
                        }
                    }
                }
                else
                {
                    // A required field without a pattern only needs non-empty text.
                    if (fill.isEmpty()) {
                        AppUtils.scrollToView(scrollView, editTexts.get(i));
                        AppUtils.showRequiredError(this, editTexts.get(i));
                        return;
                    }
                }
            }
            else
            {
                // Empty optional fields skip validation but are still saved below with "" as valor
                // when their question is visible.
                if (!fill.isEmpty()) {

                    if (validStructure)
                    {
                        try
                        {
                            patternObject = new JSONArray(barcode);
                        }
                        catch (Exception ex)
                        {
                            patternObject = new JSONArray();
                        }

                        if (patternObject.length() > 0) {
                            boolean exp;
                            try {
                                boolean isMatch = false;

                                for(int index =0;index < patternObject.length();index++)
                                {
                                    JSONObject patternRow = patternObject.getJSONObject(index);

                                    String pattern;
                                    if(patternRow.has("exp"))
                                        pattern = patternRow.getString("exp");
                                    else
                                        pattern = "";

                                    Pattern parser =  Pattern.compile(pattern);
                                    Matcher result =  parser.matcher(editTexts.get(i).getText().toString());

                                    if (result.find())
                                    {
                                        isMatch = true;

                                        try
                                        {
                                            if (tag != null && !tag.isEmpty() && editTexts.get(i).getTag(-1) != null)
                                            {
                                                patternRow = patternObject.getJSONObject((Integer) editTexts.get(i).getTag(-1));
                                                parser =  Pattern.compile(patternRow.getString("exp"));

                                                if (patternRow.optInt("des", 0) == 0)
                                                {
                                                    result =  parser.matcher(tag);

                                                    if (result.find())
                                                    {
                                                        String data = result.group("data");
                                                        if (data != null && !data.isEmpty() && !data.contentEquals(editTexts.get(i).getText().toString())) {
                                                            fill = editTexts.get(i).getText().toString();
                                                        }
                                                    }
                                                }
                                                else
                                                {
                                                    byte[] dataByte = Base64.decode(tag, Base64.NO_WRAP);
                                                    result = parser.matcher(new String(dataByte));

                                                    if (result.find())
                                                    {
                                                        String data = result.group("data");
                                                        if (data != null && !data.isEmpty() && !data.contentEquals(editTexts.get(i).getText().toString())) {
                                                            fill = editTexts.get(i).getText().toString();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        catch (Exception ignored)
                                        {

                                        }
                                        break;
                                    }
                                }

                                exp = isMatch;
                            }
                            catch (Exception ex) {
                                // a malformed pattern list does not block saving
                                exp = true;
                            }
                            if (!exp) {
                                AppUtils.scrollToView(scrollView, editTexts.get(i));
                                AppUtils.showInvalidFormatError(this, editTexts.get(i));
                                return;
                            }
                        } else {
                            if (!matchesPattern(barcode, fill)) {
                                AppUtils.scrollToView(scrollView, editTexts.get(i));
                                AppUtils.showInvalidFormatError(this, editTexts.get(i));
                                return;
                            }
                        }
                    }
                }
            }

            // Only fields whose question is visible are saved; a field with no matching question
            // id is left out.
            JSONObject object = new JSONObject();
            try {
                boolean containsKey = false;

                for (int k = 0; k < questions.size(); k++)
                {
                    Question2 question = questions.get(k);
                    if (question.id == editTexts.get(i).getId())
                    {
                        containsKey = question.visible;
                        break;
                    }
                }

                if(containsKey)
                {
                    object.put("id", editTexts.get(i).getId());
                    object.put("valor", fill);
                    familyArr.put(object);
                }
            } catch (JSONException ignored) {
            }
        }

        JSONObject object;
        // Inactive rows are skipped. Levels are checked state first, then municipality, then
        // parish, and the first required level left at 0 is reported.
        if(extraRows != null && !extraRows.isEmpty())
        {
            for (LocationSelection row: extraRows)
            {
                if(row.active)
                {
                    if(row.requireState && row.stateId == 0)
                    {
                        AppUtils.scrollToView(scrollView, row.stateInput);
                        AppUtils.showRequiredError(this, row.stateInput);
                        return;
                    }
                    else if(row.requireMunicipality && row.municipalityId == 0)
                    {
                        AppUtils.scrollToView(scrollView, row.municipalityInput);
                        AppUtils.showRequiredError(this, row.municipalityInput);
                        return;
                    }
                    else if(row.requireCity && row.cityId == 0)
                    {
                        AppUtils.scrollToView(scrollView, row.cityInput);
                        AppUtils.showRequiredError(this, row.cityInput);
                        return;
                    }
                    else
                    {
                        object = new JSONObject();

                        try
                        {
                            // Only ids above 0 are written. Example: state 4 with no municipality
                            // gives {"e":4}.
                            if(row.stateId > 0)
                                object.put("e",row.stateId);
                            if(row.municipalityId > 0)
                                object.put("m",row.municipalityId);
                            if(row.cityId > 0)
                                object.put("p",row.cityId);
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }

                        JSONObject object1 = new JSONObject();
                        try {
                            object1.put("id", row.questionId);
                            object1.put("valor", object);
                        } catch (JSONException ignored) {
                        }

                        familyArr.put(object1);
                    }
                }
            }
        }

        // `HashMap` order decides which unanswered required question is reported first, not form
        // order. The error target comes from `answerViews` and can be absent for a radio question
        // with no title.
        if(selectedOptions != null)
        {
            for (Map.Entry<Integer,Integer> entry:selectedOptions.entrySet())
            {
                JSONObject object1 = new JSONObject();
                try {
                    object1.put("id", entry.getKey());

                    if(isRequired(entry.getKey()))
                    {
                        if (entry.getValue() == null || entry.getValue() == -1 || entry.getValue() == -2) {
                            AppUtils.showRequiredError(this, answerViews.get(entry.getKey()));
                            AppUtils.scrollToView(scrollView, answerViews.get(entry.getKey()));
                            return;
                        }
                    }

                    // -1 (a radio group with nothing checked) is still written as the valor of an
                    // optional question; null and -2 are left out.
                    if (entry.getValue() != null && entry.getValue() != -2) {
                        object1.put("id", entry.getKey());
                        object1.put("valor", entry.getValue());
                        familyArr.put(object1);
                    }
                } catch (JSONException ignored) {
                }
            }
        }

        if(checkBoxSelections != null)
        {
            for (Map.Entry<Integer, List<Integer>> entry : checkBoxSelections.entrySet())
            {
                if(isRequired(entry.getKey()))
                {
                    // A required list that is null or empty fails.
                    if (entry.getValue() == null || entry.getValue().size() == 0) {
                        AppUtils.showRequiredError(this, answerViews.get(entry.getKey()));
                        AppUtils.scrollToView(scrollView, answerViews.get(entry.getKey()));
                        return;
                    }
                }

                if(entry != null && entry.getValue() != null)
                {
                    JSONObject object1 = new JSONObject();
                    try {
                        object1.put("id", entry.getKey());

                        List<Integer> selectedValue = entry.getValue();
                        JSONArray idArray = new JSONArray();
                        for (int i = 0; i < selectedValue.size(); i++) {
                            idArray.put(i, selectedValue.get(i));
                        }
                        object1.put("valor", idArray);
                        // Empty lists are left out of the result.
                        if (idArray.length() > 0)
                            familyArr.put(object1);
                    } catch (JSONException ignored) {
                    }
                }
            }
        }

        object = new JSONObject();
        try
        {
            object.put("r", familyArr);
            resultJson = object.toString();
        }
        catch (JSONException ignored)
        {
        }

        // The launching intent is reused as the result data, so the original extras such as
        // "questions" go back with the new ones.
        getIntent().putExtra("extra_info",resultJson);
        getIntent().putExtra("barcode",this.barcode);
        getIntent().putExtra("cedula",cedula);
        getIntent().putExtra("cedula2",cedula2);
        setResult(RESULT_OK,getIntent());
        finish();
    }

    /**
     * Recursively turns the nested question format into `questions`. Each entry's "ps" array is
     * parsed as its sub-questions, with `parentId` set to the entry's id. Keys: "p" title, "d"
     * description, "t" type, "te" input type, "v" pattern, "o" required, "oc" parent option, "os"
     * options, "lc" length, "nlm"/"nlr" location levels.
     */
    private void parseQuestions(JSONArray qArray, int parentId, boolean isParentQuestion)
    {
        try
        {
            for (int i = 0; i < qArray.length(); i++)
            {
                JSONObject jsonObject = qArray.getJSONObject(i);
                Question2 question = new Question2();

                question.parentId = parentId;

                if(jsonObject.has("p"))
                    question.title = jsonObject.getString("p");

                if(jsonObject.has("id"))
                {
                    question.id = jsonObject.getInt("id");
                    // Top-level questions start visible whether or not they were answered.
                    if(isParentQuestion)
                    {
                        if (savedAnswers.containsKey(question.id))
                        {
                            question.visible = true;
                        }
                        else
                        {
                            question.visible = true;
                        }
                    }
                    else
                    {
                        // A sub-question starts visible only when it has a saved answer; restoring
                        // the parent's radio answer in `loadForm` then sets the final visibility.
                        if (savedAnswers.containsKey(question.id))
                        {
                            question.visible = true;
                        }
                        else
                        {
                            question.visible = false;
                        }
                    }
                }

                if(jsonObject.has("d"))
                    question.description = jsonObject.getString("d");

                if(jsonObject.has("t"))
                    question.type = jsonObject.getInt("t");

                if(jsonObject.has("te"))
                    question.inputType = jsonObject.getInt("te");

                if(jsonObject.has("v"))
                    question.pattern = jsonObject.getString("v");

                if(jsonObject.has("o"))
                    question.required = jsonObject.getInt("o");

                if(jsonObject.has("oc"))
                {
                    // `getString` returns a number's text, so the empty check works for numeric
                    // and string values alike, and an empty string leaves the parent option unset.
                    if(!jsonObject.getString("oc").isEmpty()) {
                        question.parentOptionId = jsonObject.getInt("oc");
                    }
                }

                if(jsonObject.has("os"))
                {
                    if(!jsonObject.getString("os").isEmpty()) {
                        if(!jsonObject.getString("os").equals("[]")) {
                            JSONArray optionsArray = jsonObject.getJSONArray("os");

                            for (int j = 0; j < optionsArray.length(); j++) {
                                JSONObject joOption = optionsArray.getJSONObject(j);
                                Option2 option = new Option2();

                                option.id = joOption.getInt("id");
                                option.label = joOption.getString("tx");
                                // Each option must carry an int "pl"; its value is not kept, but a
                                // missing "pl" throws and ends parsing of this array.
                                joOption.getInt("pl");

                                question.options.add(option);
                            }
                        }
                    }
                }

                if(jsonObject.has("lc"))
                    question.maxLength = jsonObject.getInt("lc");

                if(jsonObject.has("nlm"))
                    question.locationLevels = jsonObject.getInt("nlm");

                if(jsonObject.has("nlr"))
                    question.requiredLocationLevels = jsonObject.getInt("nlr");

                // The question is added before its sub-questions, which keeps parents ahead of
                // children in `questions`.
                questions.add(question);

                if (jsonObject.has("ps") && !jsonObject.getString("ps").isEmpty() && !jsonObject.getString("ps").contentEquals("[]"))
                {
                    // "ps" is read as text and parsed again, which works both for a nested array
                    // and for an array stored as a string.
                    JSONArray subQuestionsArray = new JSONArray(jsonObject.getString("ps"));
                    parseQuestions(subQuestionsArray, question.id, false);
                }
            }
        }
        catch (JSONException ignored)
        {
        }
    }


    /**
     * Returns true only for a visible question with "o" equal to 1. An unknown id gives false, and
     * the `Integer` argument is unboxed when it is compared.
     */
    private boolean isRequired(Integer id) {
        boolean isRequired = false;
        for (Question2 question : questions) {
            if (question.id == id && question.required == 1 && question.visible) {
                isRequired = true;
                break;
            }
        }
        return isRequired;
    }

    /**
     * Reads all extras and creates the collections and spacing values the rest of the activity
     * relies on, so it must run before `setupViews` and `loadForm`. Defaults: type -1, h -1,
     * is_questions 1.
     */
    private void readIntentExtras() {
        this.questionsJson = getIntent().getStringExtra("questions");
        this.cedula = getIntent().getStringExtra("cedula");
        this.cedula2 = getIntent().getStringExtra("cedula2");
        this.type = getIntent().getIntExtra("type", -1);
        this.mode = getIntent().getIntExtra("h", -1);
        this.isQuestions = getIntent().getIntExtra("is_questions", 1);
        barcode = getIntent().getStringExtra("barcode");
        this.registerId = getIntent().getStringExtra("register_id");
        this.color = getIntent().getStringExtra("color");

        this.editTexts = new ArrayList<>();

        this.resultJson = "";
        this.savedAnswers = new HashMap<>();
        selectedOptions = new HashMap<>();

        // Dp values become pixels for the current density, cut toward zero by the cast. Example: 5
        // dp at density 2.625 is 13.125 px and becomes 13.
        spacingLarge = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,getResources().getDisplayMetrics());
        spacingSmall = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,getResources().getDisplayMetrics());
        spacingTiny = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,getResources().getDisplayMetrics());
        spacingMedium = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,getResources().getDisplayMetrics());

        answerViews = new HashMap<>();
    }

    /**
     * Compiles the pattern on every call and requires the whole input to match. An invalid regex
     * throws `PatternSyntaxException` out to `submitAnswers`, which does not catch it there.
     */
    private boolean matchesPattern(String patternString, String input) {
        Pattern pattern = Pattern.compile(patternString);
        return pattern.matcher(input).matches();
    }
}
