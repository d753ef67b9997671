/*
 * Builds an answer form at runtime from a JSON list of questions passed in the launching intent,
 * checks the answers and returns them to the caller as a JSON array. onCreate reads the extras and
 * inflates the screen layout. It then creates one view block per question in contentLayout,
 * choosing widgets by question type and restoring any saved answers. Answers live in shared state:
 * the inputs list and the radioSelections, checkBoxSelections and locationAnswers collections. The
 * widget listeners update that state, clearDependentAnswers resets it when a choice hides
 * sub-questions, and submitAnswers validates and serialises it. Scanner fields start a separate
 * scan activity and receive its result in onActivityResult through pendingScanField, while a
 * location tracker is rebuilt on each resume and stopped on destroy.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.electrodomesticos.entrega;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.activities.QrScannerExtraInfoActivity;
import ve.jmtsolutiontechnologyca.veqr.listeners.BarcodeListener;
import ve.jmtsolutiontechnologyca.veqr.location.LocationTracker;
import ve.jmtsolutiontechnologyca.veqr.model.LocationSelection;
import ve.jmtsolutiontechnologyca.veqr.model.Option2;
import ve.jmtsolutiontechnologyca.veqr.model.Question2;
import ve.jmtsolutiontechnologyca.veqr.model.Region;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseHelper;
import ve.jmtsolutiontechnologyca.veqr.services.DisplayInfo;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;

import java.util.regex.Matcher;
import androidx.appcompat.content.res.AppCompatResources;
import icons.drawable.core.IconDrawable;

/**
 * Implements BarcodeListener, whose restartScanner callback is at the end of the class. Each
 * question gets a LinearLayout container whose view id equals the question id.
 * clearDependentAnswers uses that id to find the container, show or hide it and reach its inputs,
 * and submitAnswers uses it to tie each input back to its question. Nearly all state lives in
 * fields filled during onCreate and read again on submit.
 */
public class ExtraInfoEntregaActivity extends AppCompatActivity implements BarcodeListener {

    /**
     * Every parsed question, in parse order. For the nested format the order is depth-first, with
     * a parent added before its sub-questions. Lookups by id in this class take the first question
     * with that id.
     */
    private List<Question2> questions;
    /**
     * EditTexts of the free-text (types 2 and 3) and scanner (type 4) questions, in build order.
     * submitAnswers walks this list first and in this order, so the first failing field in it is
     * the one that gets flagged. clearDependentAnswers empties the first entry whose view id
     * matches a hidden question.
     */
    private List<EditText> inputs;
    /**
     * questionsJson is the raw question array from the intent; resultJson is set to the answer
     * array just before the activity finishes with RESULT_OK.
     */
    private String questionsJson, resultJson;
    private String identityNumber;
    private String registerId, personName;
    /**
     * Colour string from the intent, parsed with Color.parseColor wherever it is used. When it is
     * absent, the first location question (type 6) fills it from R.color.global, so scanner icons
     * built after that point and the exit dialog use that colour instead of the per-entry-type
     * colour.
     */
    String themeColor;
    /**
     * From the type extra, -1 when missing. It picks the title colour in initViews and the scanner
     * icon colour: 0, 1 and 2 have their own colours, and any other value, -1 included, takes the
     * default branch.
     */
    private int entryType;
    /**
     * 0 selects the nested short-key format read by parseQuestions. Any other value, including the
     * default 1 when the extra is missing, selects the flat format read inline in buildQuestions.
     */
    private int questionsFlag;
    private LinearLayout contentLayout;
    /**
     * Pixel margins, converted once from dp in readIntentExtras. Description views use
     * -bottomSpacing as their top margin to pull themselves up under the field above them.
     */
    private int bottomSpacing, topSpacing, sideSpacing, labelBottomSpacing;
    /**
     * Question id to chosen option id, for radio (type 0) and single-choice dropdown (type 5)
     * questions. -1 means no button is checked, -2 means the answer was cleared because the
     * question was hidden, and null means a dropdown with no choice yet. submitAnswers treats each
     * of these values differently.
     */
    Map<Integer, Integer> radioSelections;

    /**
     * Location helper, created on every resume through checkPermissions; onDestroy stops it and
     * restartScanner may drop it.
     */
    private LocationTracker permissionChecker;
    /**
     * Exit dialog last built by showExitDialog; its button listeners dismiss whatever this field
     * holds.
     */
    private AlertDialog dialog;
    /**
     * Value of the ide extra, -1 when missing, handed back unchanged in the result intent.
     */
    private int recordId;
    /**
     * One LocationSelection per location question (type 6), in build order, with the list created
     * lazily. Each entry holds the three input views and the selected region ids. Its active flag
     * decides whether submitAnswers checks and sends it.
     */
    private List<LocationSelection> locationAnswers;
    private ScrollView scrollView;
    /**
     * Text colours of a freshly created TextView, captured before any label colour is changed. The
     * listeners and clearDependentAnswers put labels back to these colours when a selection
     * changes.
     */
    private ColorStateList defaultTextColors;
    /**
     * Question id to the view that receives a required-answer error. For types 0 and 1 this is the
     * title TextView; for types 5 and 7 it is the dropdown EditText itself. Questions of types 0
     * and 1 without a title get no entry, so the lookup yields null for them.
     */
    private Map<Integer, View> labelViews;
    /**
     * Question id to the list of chosen option ids, for checkbox (type 1) and multi-choice (type
     * 7) questions. Each such question is first entered with null, meaning nothing is picked yet;
     * a question cleared by clearDependentAnswers holds an empty list.
     */
    Map<Integer, List<Integer>> checkBoxSelections;

    /**
     * Set when a permission answer arrives, so that the following onResume skips checkPermissions
     * once; onResume clears it again.
     */
    private boolean permissionRequested = false;

    /**
     * Scanner field whose QR button was tapped last. onActivityResult writes the scanned value
     * into it, so only one scan can be pending at a time and a later tap replaces the target.
     */
    private EditText pendingScanField;

    /**
     * Question id to a previously given answer as text. The format depends on the type: an option
     * id for types 0 and 5, a JSON array of option ids for types 1 and 7, a JSON object with keys
     * e, m and p for type 6, and plain text otherwise. In the nested format, having an entry also
     * makes a sub-question start visible.
     */
    private Map<Integer, String> savedAnswers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The order matters: readIntentExtras creates the collections and spacings that
        // buildQuestions uses, and initViews sets contentLayout, to which buildQuestions adds
        // every question block.
        this.readIntentExtras();
        this.initViews();
        this.buildQuestions();
    }

    /**
     * Copies the launch extras into fields and creates the per-screen collections. Extras that are
     * absent stay null or take the defaults given here.
     */
    private void readIntentExtras() {
        this.questionsJson = this.getIntent().getStringExtra("questions");
        this.identityNumber = this.getIntent().getStringExtra("cedula");
        this.entryType = this.getIntent().getIntExtra("type", -1);
        this.questionsFlag = this.getIntent().getIntExtra("is_questions", 1);
        this.registerId = this.getIntent().getStringExtra("register_id");
        this.themeColor = this.getIntent().getStringExtra("color");
        this.personName = this.getIntent().getStringExtra("name");
        this.recordId = this.getIntent().getIntExtra("ide", -1);
        this.inputs = new ArrayList<>();
        this.resultJson = "";
        this.savedAnswers = new HashMap<>();
        this.radioSelections = new HashMap<>();
        // dp values are multiplied by the display density and truncated to int. At density 1.5,
        // for example, bottomSpacing is 30, topSpacing 15, sideSpacing 7 (from 7.5) and
        // labelBottomSpacing 22 (from 22.5).
        this.bottomSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, this.getResources().getDisplayMetrics());
        this.topSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.getResources().getDisplayMetrics());
        this.sideSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, this.getResources().getDisplayMetrics());
        this.labelBottomSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, this.getResources().getDisplayMetrics());
        this.labelViews = new HashMap<>();
    }

    /**
     * Parses the question JSON into Question2 objects, then builds one view block per question and
     * adds it to contentLayout. Any JSONException, from parsing or from a saved location answer,
     * ends the whole method silently, so questions after the failing one get no views. In the
     * nested format, parseQuestions catches its own errors, so a bad entry there only shortens the
     * list.
     */
    private void buildQuestions() {
        LinearLayout parentLayout;

        try {
            // The list is rebuilt from scratch on each call.
            this.questions = new ArrayList<>();
            if (this.questionsFlag == 0) {
                JSONArray questionsArray = new JSONArray(this.questionsJson);
                this.parseQuestions(questionsArray, 0, true);
            } else {
                JSONArray questionsArray = new JSONArray(this.questionsJson);
                for (int i = 0; i < questionsArray.length(); ++i) {
                    Question2 question = new Question2();
                    JSONObject jsonObject = questionsArray.getJSONObject(i);
                    question.id = jsonObject.getInt("id");
                    if (jsonObject.has("te")) {
                        question.inputType = jsonObject.getInt("te");
                    }
                    if (jsonObject.has("lc")) {
                        question.maxLength = jsonObject.getInt("lc");
                    }
                    question.title = jsonObject.getString("pregunta");
                    question.description = jsonObject.getString("descripcion");
                    question.type = jsonObject.getInt("tipo");
                    if (jsonObject.has("o")) {
                        question.required = jsonObject.getInt("o");
                    }
                    if (jsonObject.has("pattern")) {
                        question.pattern = jsonObject.getString("pattern");
                    }
                    // Each option needs an integer id and a label. Options keep their JSON order,
                    // which is the order in which the buttons or list items appear.
                    if (jsonObject.has("opciones")) {
                        JSONArray optionsArray = jsonObject.getJSONArray("opciones");
                        for (int j = 0; j < optionsArray.length(); j++) {
                            Option2 option = new Option2();
                            JSONObject jsonObject1 = optionsArray.getJSONObject(j);
                            option.id = jsonObject1.getInt("id");
                            option.label = jsonObject1.getString("label");
                            question.options.add(option);
                        }
                    }
                    if (jsonObject.has("nlm")) {
                        question.locationLevels = jsonObject.getInt("nlm");
                    }
                    if (jsonObject.has("nlr")) {
                        question.requiredLocationLevels = jsonObject.getInt("nlr");
                    }
                    this.questions.add(question);
                }
            }
            // Second pass, one block per question in list order. Every block except type 8 gives
            // its container the question id as view id and starts it hidden (GONE) when the
            // question is not visible, so clearDependentAnswers can reveal it later.
            for (int i = 0; i < this.questions.size(); i++) {
                Question2 question = this.questions.get(i);

                switch (question.type) {
                    // Radio question: a title label, an optional description and a RadioGroup. The
                    // container and the radioSelections entry are only added when the question has
                    // options, so a radio question without options gets neither.
                    case 0: {
                        if (this.radioSelections == null) {
                            this.radioSelections = new HashMap<>();
                        }
                        parentLayout = new LinearLayout(this);
                        parentLayout.setOrientation(LinearLayout.VERTICAL);
                        parentLayout.setId(question.id);
                        if (question.visible) {
                            parentLayout.setVisibility(View.VISIBLE);
                        } else {
                            parentLayout.setVisibility(View.GONE);
                        }
                        if (!question.title.isEmpty()) {
                            TextView parentTwoInput = new TextView(this);

                            // The first label ever created supplies the default colours before its
                            // own colour is changed below; all later labels reuse them.
                            if (this.defaultTextColors == null) {
                                this.defaultTextColors = parentTwoInput.getTextColors();
                            }
                            this.labelViews.put(question.id, parentTwoInput);

                            // Text size follows screen density: titles are 18sp on xhdpi or denser
                            // screens and 16sp below, while descriptions use 16sp and 12sp.
                            if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH)
                                parentTwoInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                            else
                                parentTwoInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            parentTwoInput.setTextColor(this.getResources().getColor(R.color.hintColor));
                            parentTwoInput.setText(question.title);
                            parentLayout.addView(parentTwoInput);
                        }
                        if (!question.description.isEmpty()) {
                            TextView parentTwoInput = new TextView(this);
                            parentTwoInput.setText(question.description);
                            if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH)
                                parentTwoInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            else
                                parentTwoInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            parentTwoInput.setTextColor(this.getResources().getColor(R.color.hintColorClaro));
                            parentLayout.addView(parentTwoInput);
                        }

                        if (!question.options.isEmpty()) {

                            RadioGroup radioGroup = new RadioGroup(this);
                            // On every change the choice is stored and the label goes back to its
                            // default colours. clearDependentAnswers then shows the sub-questions
                            // tied to the new option and hides and clears the others. clearCheck
                            // on this group calls this listener too, with -1.
                            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(RadioGroup group, int checkedId) {
                                    radioSelections.put(question.id, checkedId);
                                    View labelView = labelViews.get(question.id);
                                    if (labelView instanceof TextView) {
                                        ((TextView) labelView).setTextColor(defaultTextColors);
                                    }
                                    clearDependentAnswers(checkedId, question.id);
                                }
                            });

                            for (int k = 0; k < question.options.size(); ++k) {
                                Option2 option = question.options.get(k);
                                AppCompatRadioButton radioButton = new AppCompatRadioButton(this);
                                radioButton.setText(option.label);
                                // The button id is the option id, so getCheckedRadioButtonId and
                                // the listener report option ids directly.
                                radioButton.setId(option.id);
                                radioButton.setTextColor(AppCompatResources.getColorStateList(this, R.color.textColor));

                                // The saved answer is compared as an integer option id. A value
                                // that does not parse is ignored and leaves the button unchecked.
                                if (this.savedAnswers.containsKey(question.id)) {
                                    try {
                                        if (Integer.parseInt(savedAnswers.get(question.id)) == option.id) {
                                            radioButton.setChecked(true);
                                        }
                                    } catch (Exception ignored) {
                                    }
                                }
                                radioGroup.addView(radioButton);
                            }
                            LinearLayout.LayoutParams parent5 = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                            parent5.topMargin = topSpacing;
                            parent5.bottomMargin = bottomSpacing;
                            parentLayout.addView(radioGroup, parent5);
                            this.contentLayout.addView(parentLayout);
                            // Records the initial state: the restored option id, or -1 when no
                            // button is checked, which submitAnswers reports as missing if the
                            // question is required.
                            this.radioSelections.put(question.id, radioGroup.getCheckedRadioButtonId());
                        }
                        break;
                    }
                    // Checkbox question: one CheckBox per option, stacked vertically. Its
                    // selection list starts as null and is built up by the box listeners. As with
                    // radio questions, nothing is added when the question has no options.
                    case 1: {
                        parentLayout = new LinearLayout(this);
                        parentLayout.setOrientation(LinearLayout.VERTICAL);
                        parentLayout.setId(question.id);
                        if (question.visible) {
                            parentLayout.setVisibility(View.VISIBLE);
                        } else {
                            parentLayout.setVisibility(View.GONE);
                        }
                        if (this.checkBoxSelections == null) {
                            this.checkBoxSelections = new HashMap<>();
                        }

                        if (!question.title.isEmpty()) {
                            TextView parentOneInput = new TextView(this);
                            if (defaultTextColors == null) {
                                defaultTextColors = parentOneInput.getTextColors();
                            }
                            labelViews.put(question.id, parentOneInput);
                            parentOneInput.setText(question.title);
                            if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH)
                                parentOneInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                            else
                                parentOneInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            parentOneInput.setTextColor(this.getResources().getColor(R.color.hintColor));
                            parentLayout.addView(parentOneInput);
                        }
                        if (!question.description.isEmpty()) {
                            TextView parentOneInput = new TextView(this);
                            parentOneInput.setText(question.description);
                            if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH)
                                parentOneInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            else
                                parentOneInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            parentOneInput.setTextColor(this.getResources().getColor(R.color.hintColorClaro));
                            parentLayout.addView(parentOneInput);
                        }

                        if (!question.options.isEmpty()) {

                            LinearLayout linearLayout = new LinearLayout(this);
                            linearLayout.setOrientation(LinearLayout.VERTICAL);
                            checkBoxSelections.put(question.id, null);

                            for (int k = 0; k < question.options.size(); ++k) {
                                Option2 option = question.options.get(k);
                                CheckBox checkBox = new CheckBox(this);
                                checkBox.setText(option.label);
                                checkBox.setId(option.id);

                                // Keeps the question's list of checked option ids in step with the
                                // boxes: an id is added once on check and removed on uncheck.
                                // Removing with Integer.valueOf removes the id as a value, where
                                // remove(int) would treat it as a position.
                                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        View labelView = labelViews.get(question.id);
                                        if (labelView instanceof TextView) {
                                            ((TextView) labelView).setTextColor(defaultTextColors);
                                        }
                                        List<Integer> selectedTags = checkBoxSelections.get(question.id);
                                        if (selectedTags == null) {
                                            selectedTags = new ArrayList<>();
                                        }
                                        if (isChecked) {
                                            if (!selectedTags.contains(buttonView.getId())) {
                                                selectedTags.add(buttonView.getId());
                                            }
                                        } else {
                                            if (selectedTags.contains(buttonView.getId())) {
                                                selectedTags.remove(Integer.valueOf(buttonView.getId()));
                                            }
                                        }
                                        checkBoxSelections.put(question.id, selectedTags);
                                    }
                                });

                                // The saved answer is a JSON array of option ids. The listener is
                                // attached above, before setChecked runs, so checking a restored
                                // box also records its id in checkBoxSelections. Answers that do
                                // not parse are ignored.
                                if (this.savedAnswers.containsKey(question.id)) {
                                    try {
                                        String answer = savedAnswers.get(question.id);
                                        JSONArray selectedJsonArray = new JSONArray(answer);
                                        for (int s = 0; s < selectedJsonArray.length(); s++) {
                                            Integer selectedId = selectedJsonArray.getInt(s);
                                            if (selectedId == option.id) {
                                                checkBox.setChecked(true);
                                            }
                                        }
                                    } catch (Exception ignored) {
                                    }
                                }

                                checkBox.setTextColor(AppCompatResources.getColorStateList(this, R.color.textColor));
                                linearLayout.addView(checkBox);
                            }
                            LinearLayout.LayoutParams parent1 = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                            parent1.topMargin = topSpacing;
                            parent1.bottomMargin = bottomSpacing;
                            parentLayout.addView(linearLayout, parent1);
                            this.contentLayout.addView(parentLayout);
                            if (this.checkBoxSelections.get(question.id) != null) {
                                this.checkBoxSelections.put(question.id, this.checkBoxSelections.get(question.id));
                            }
                        }
                        break;
                    }
                    // Single-line text question inside a TextInputLayout whose floating hint is
                    // the question title. Both the container and the EditText take the question id
                    // as view id. The EditText also carries the pattern string as its tag, which
                    // submitAnswers reads back.
                    case 2: {
                        parentLayout = new LinearLayout(this);
                        parentLayout.setOrientation(LinearLayout.VERTICAL);
                        parentLayout.setId(question.id);
                        if (question.visible) {
                            parentLayout.setVisibility(View.VISIBLE);
                        } else {
                            parentLayout.setVisibility(View.GONE);
                        }

                        TextInputLayout textInput = new TextInputLayout(this);
                        EditText editText = new EditText(this);
                        editText.setId(question.id);
                        editText.setTag(question.pattern);
                        // Any edit removes an error shown on the surrounding TextInputLayout.
                        editText.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                textInput.setErrorEnabled(false);
                                textInput.setError(null);
                            }
                        });
                        // te values 0 to 5 pick keyboard types: sentence-capitalised text, number,
                        // phone, email, password and signed decimal. Value 6 keeps the default
                        // keyboard and forces capitals through a filter; other values keep the
                        // EditText defaults.
                        switch (question.inputType) {
                            case 0:
                                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                                break;
                            case 1:
                                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                                break;
                            case 2:
                                editText.setInputType(InputType.TYPE_CLASS_PHONE);
                                break;
                            case 3:
                                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                                break;
                            case 4:
                                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                break;
                            case 5:
                                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                                break;
                            case 6:
                                editText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
                                break;
                        }
                        // setFilters replaces the whole filter array, so with a non-zero maxLength
                        // the LengthFilter is set together with AllCaps for inputType 6.
                        if (question.maxLength != 0) {
                            editText.setFilters(question.inputType == 6 ? new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(question.maxLength)} : new InputFilter[]{new InputFilter.LengthFilter(question.maxLength)});
                        }
                        if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH)
                            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        else
                            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        textInput.addView(editText);

                        textInput.setHint(question.title);

                        // The length filter above is already in place when the saved value is
                        // written, so setText passes this value through it as well.
                        if (this.savedAnswers.containsKey(question.id)) {
                            String value = this.savedAnswers.get(question.id);
                            if (!value.isEmpty()) {
                                editText.setText(value);
                            }
                        }

                        // Added to inputs after its saved value is set, so submitAnswers and
                        // clearDependentAnswers see every text field in build order.
                        this.inputs.add(editText);

                        // The negative left margin shifts the field left by sideSpacing. The
                        // description below uses topMargin -bottomSpacing, which cancels the
                        // field's bottom margin, so the text sits directly under the field with
                        // labelBottomSpacing after it.
                        LinearLayout.LayoutParams parent1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                        parent1.bottomMargin = bottomSpacing;
                        parent1.leftMargin = -sideSpacing;
                        parentLayout.addView(textInput, parent1);

                        LinearLayout.LayoutParams parentThreeInput = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                        parentThreeInput.bottomMargin = labelBottomSpacing;
                        parentThreeInput.leftMargin = 0;
                        parentThreeInput.rightMargin = 0;
                        parentThreeInput.topMargin = -bottomSpacing;
                        if (!question.description.isEmpty()) {
                            TextView text = new TextView(this);
                            text.setText(question.description);
                            text.setLayoutParams(parentThreeInput);
                            if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH)
                                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            else
                                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            text.setTextColor(this.getResources().getColor(R.color.hintColorClaro));
                            parentLayout.addView(text);
                        }
                        this.contentLayout.addView(parentLayout);
                        break;
                    }
                    // Types 3 and 4 share a container: 3 is a multi-line text field and 4 a text
                    // field with a QR scan button.
                    case 3:
                    case 4: {
                        parentLayout = new LinearLayout(this);
                        parentLayout.setOrientation(LinearLayout.VERTICAL);
                        parentLayout.setId(question.id);

                        if (question.visible) {
                            parentLayout.setVisibility(View.VISIBLE);
                        } else {
                            parentLayout.setVisibility(View.GONE);
                        }
                        if (question.type == 3) {
                            TextInputLayout parentTwoInput = new TextInputLayout(this);
                            EditText editText = new EditText(this);
                            editText.setId(question.id);
                            editText.setTag(question.pattern);

                            // Multi-line input; IME_FLAG_NO_ENTER_ACTION keeps the keyboard's
                            // enter key from being turned into an editor action.
                            editText.setSingleLine(false);

                            editText.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    parentTwoInput.setErrorEnabled(false);
                                    parentTwoInput.setError(null);
                                }
                            });

                            editText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                            if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH)
                                editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                            else
                                editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                            parentTwoInput.addView(editText);
                            this.inputs.add(editText);

                            parentTwoInput.setHint(question.title);
                            if (this.savedAnswers.containsKey(question.id)) {
                                String value = this.savedAnswers.get(question.id);
                                if (!value.isEmpty()) {
                                    editText.setText(value);
                                }
                            }

                            // This length filter is installed after the saved value was written,
                            // so it limits only later edits and leaves that value as it is.
                            // setFilters also replaces any earlier filters on the field.
                            if (question.maxLength != 0) {
                                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(question.maxLength)});
                            }

                            LinearLayout.LayoutParams parentThreeInput = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                            parentThreeInput.bottomMargin = bottomSpacing;
                            parentThreeInput.leftMargin = -sideSpacing;
                            parentLayout.addView(parentTwoInput, parentThreeInput);

                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                            lp.bottomMargin = labelBottomSpacing;
                            lp.leftMargin = 0;
                            lp.rightMargin = 0;
                            lp.topMargin = -bottomSpacing;
                            if (!question.description.isEmpty()) {
                                TextView descTwo = new TextView(this);
                                descTwo.setText(question.description);
                                descTwo.setLayoutParams(lp);
                                if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH)
                                    descTwo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                else
                                    descTwo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                descTwo.setTextColor(this.getResources().getColor(R.color.hintColorClaro));
                                parentLayout.addView(descTwo);
                            }

                            this.contentLayout.addView(parentLayout);
                        } else {
                            // Type 4 inflates a prepared layout holding a TextInputLayout, an
                            // EditText and a QR icon. The EditText's layout id is replaced by the
                            // question id, so the views are used through the local references
                            // captured here rather than found again by their layout ids.
                            LayoutInflater mInflater = (LayoutInflater)
                                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            LinearLayout parent = (LinearLayout) mInflater.inflate(R.layout.text_input_for_scanner_layout_view, null, false);
                            TextInputLayout parentLayoutTextInputOne = parent.findViewById(R.id.InpLayoutName);
                            EditText edittextOne = parent.findViewById(R.id.editText);
                            edittextOne.setId(question.id);
                            edittextOne.setTag(question.pattern);
                            edittextOne.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    parentLayoutTextInputOne.setErrorEnabled(false);
                                    parentLayoutTextInputOne.setError(null);
                                }
                            });
                            // Scanner fields join inputs before their saved value is restored, so
                            // they are validated and sent like other text fields.
                            this.inputs.add(edittextOne);

                            // Restoring a saved scanner value mirrors onActivityResult. With a
                            // JSON list of patterns, the field shows only the value's data group;
                            // otherwise an encoded value is shown decoded. When the value is
                            // recognised, its raw form is kept under R.id.extra_info_tag so that
                            // submitAnswers can send it.
                            if (this.savedAnswers.containsKey(question.id)) {
                                String value = this.savedAnswers.get(question.id);
                                if (value != null && !value.isEmpty()) {
                                    JSONArray patterns;
                                    // The pattern must be a JSON array whose first element is an
                                    // object. A plain regex, the text null, an empty array or any
                                    // other shape throws here and leaves an empty list, which
                                    // selects the branch without patterns. getJSONObject throws on
                                    // a missing or non-object element, so that case reaches the
                                    // catch.
                                    try {
                                        patterns = new JSONArray(question.pattern);
                                        if (patterns.getJSONObject(0) == null) {
                                            patterns = new JSONArray();
                                        }
                                    } catch (Exception ex) {
                                        patterns = new JSONArray();
                                    }
                                    if (patterns.length() > 0) {
                                        try {
                                            // Patterns are tried in order, and the first one whose
                                            // named group data captures non-empty text wins. The
                                            // field then shows that group, the raw value goes
                                            // under R.id.extra_info_tag and the winning index
                                            // under key -1. For example, with exp (?<data>\d{3})
                                            // and a saved value ID:123, the field shows 123, the
                                            // raw tag is ID:123 and the index is 0.
                                            for (int l = 0; l < patterns.length(); l++) {
                                                JSONObject jo = patterns.getJSONObject(l);
                                                int description = 0;
                                                if (jo.has("des")) {
                                                    description = jo.getInt("des");
                                                }
                                                String xpression = "";
                                                if (jo.has("exp")) {
                                                    xpression = jo.getString("exp");
                                                }
                                                // exp defaults to an empty regex and des to 0,
                                                // meaning the value is matched as it stands. A
                                                // pattern without a data group makes group throw,
                                                // and the inner catch moves on to the next pattern.
                                                Pattern parser = Pattern.compile(xpression);
                                                if (description == 0) {
                                                    //Texto Normal
                                                    Matcher result = parser.matcher(value);
                                                    if (result.find()) {
                                                        try {
                                                            String data = result.group("data");
                                                            if (data != null && !data.isEmpty()) {
                                                                edittextOne.setTag(R.id.extra_info_tag, value);
                                                                edittextOne.setTag(-1, l);
                                                                value = data;
                                                                break;
                                                            }
                                                        } catch (Exception ignored) {
                                                        }
                                                    }
                                                } else {
                                                    //Base64
                                                    byte[] data2 = Base64.decode(value, Base64.NO_WRAP);
                                                    try {
                                                        Matcher result2 = parser.matcher(new String(data2));
                                                        if (result2.find()) {
                                                            String data2xx = result2.group("data");
                                                            if (data2xx != null && !data2xx.isEmpty()) {
                                                                edittextOne.setTag(R.id.extra_info_tag, value);
                                                                edittextOne.setTag(-1, l);
                                                                value = data2xx;
                                                                break;
                                                            }
                                                        }
                                                    } catch (Exception ignored) {
                                                    }
                                                }
                                            }
                                        } catch (Exception ignored) {
                                        }
                                    } else {
                                        // Without usable patterns, a value that AppUtils.isEncoded
                                        // accepts is shown as AppUtils.decode returns it, with the
                                        // raw value kept under R.id.extra_info_tag; any other
                                        // value is shown as saved.
                                        if (AppUtils.isEncoded(value)) {
                                            edittextOne.setTag(R.id.extra_info_tag, value);
                                            value = AppUtils.decode(value, null);
                                        }
                                    }
                                    edittextOne.setText(value);
                                }
                            }

                            ImageView buttonQr = parent.findViewById(R.id.imageView_qr);
                            // Before the scanner starts, the field is remembered in
                            // pendingScanField and the question's pattern is passed along.
                            // onActivityResult uses the pattern extra that comes back in the
                            // result. Request code 2481 is the one that onActivityResult checks.
                            buttonQr.setOnClickListener(new SafeClickListener() {
                                @Override
                                public void onSafeClick(View view) {
                                    Intent intent = new Intent(ExtraInfoEntregaActivity.this, QrScannerExtraInfoActivity.class);
                                    intent.putExtra("type", entryType);
                                    if (identityNumber != null) {
                                        intent.putExtra("cedula", identityNumber);
                                    }
                                    intent.putExtra("color", themeColor);
                                    pendingScanField = edittextOne;
                                    intent.putExtra("registerModelId", registerId);
                                    intent.putExtra("pattern", question.pattern);
                                    startActivityForResult(intent, 2481);
                                }
                            });

                            // Scan icon colour: the intent colour when one is set, otherwise the
                            // colour of the entry type, with the same mapping as the title colour
                            // in initViews.
                            switch (this.entryType) {
                                case 0:
                                    if (this.themeColor == null) {
                                        IconDrawable ic = new IconDrawable(this);
                                        ic.setIcon(IconResources.Icon.ic_scaner_lite);
                                        ic.setColor(this.getResources().getColor(R.color.global));
                                        ic.setSizeDp(36);
                                        buttonQr.setImageDrawable(ic);
                                    } else {
                                        ColorStateList list2 = ColorStateList.valueOf(Color.parseColor(this.themeColor));
                                        IconDrawable ic = new IconDrawable(this);
                                        ic.setIcon(IconResources.Icon.ic_scaner_lite);
                                        ic.setColor(list2.getDefaultColor());
                                        ic.setSizeDp(36);
                                        buttonQr.setImageDrawable(ic);
                                    }
                                    break;
                                case 1:
                                    if (this.themeColor == null) {
                                        IconDrawable ic = new IconDrawable(this);
                                        ic.setIcon(IconResources.Icon.ic_scaner_lite);
                                        ic.setColor(this.getResources().getColor(R.color.personal));
                                        ic.setSizeDp(36);
                                        buttonQr.setImageDrawable(ic);
                                    } else {
                                        ColorStateList list2 = ColorStateList.valueOf(Color.parseColor(this.themeColor));
                                        IconDrawable ic = new IconDrawable(this);
                                        ic.setIcon(IconResources.Icon.ic_scaner_lite);
                                        ic.setColor(list2.getDefaultColor());
                                        ic.setSizeDp(36);
                                        buttonQr.setImageDrawable(ic);
                                    }
                                    break;
                                case 2:
                                    if (this.themeColor == null) {
                                        IconDrawable ic = new IconDrawable(this);
                                        ic.setIcon(IconResources.Icon.ic_scaner_lite);
                                        ic.setColor(this.getResources().getColor(R.color.special));
                                        ic.setSizeDp(36);
                                        buttonQr.setImageDrawable(ic);
                                    } else {
                                        ColorStateList list2 = ColorStateList.valueOf(Color.parseColor(this.themeColor));
                                        IconDrawable ic = new IconDrawable(this);
                                        ic.setIcon(IconResources.Icon.ic_scaner_lite);
                                        ic.setColor(list2.getDefaultColor());
                                        ic.setSizeDp(36);
                                        buttonQr.setImageDrawable(ic);
                                    }
                                    break;
                                default:
                                    if (this.themeColor == null) {
                                        IconDrawable ic = new IconDrawable(this);
                                        ic.setIcon(IconResources.Icon.ic_scaner_lite);
                                        ic.setColor(this.getResources().getColor(R.color.special_grupo));
                                        ic.setSizeDp(36);
                                        buttonQr.setImageDrawable(ic);
                                    } else {
                                        ColorStateList list2 = ColorStateList.valueOf(Color.parseColor(this.themeColor));
                                        IconDrawable ic = new IconDrawable(this);
                                        ic.setIcon(IconResources.Icon.ic_scaner_lite);
                                        ic.setColor(list2.getDefaultColor());
                                        ic.setSizeDp(36);
                                        buttonQr.setImageDrawable(ic);
                                    }
                                    break;
                            }

                            // The title becomes the floating hint; this block is added with only a
                            // bottom margin, without the negative left margin that the other text
                            // fields use.
                            parentLayoutTextInputOne.setHint(question.title);
                            LinearLayout.LayoutParams parentThreeInput = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                            parentThreeInput.bottomMargin = bottomSpacing;
                            parentLayout.addView(parent, parentThreeInput);

                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                            lp.bottomMargin = labelBottomSpacing;
                            lp.leftMargin = 0;
                            lp.rightMargin = 0;
                            lp.topMargin = -bottomSpacing;
                            if (!question.description.isEmpty()) {
                                TextView descOne = new TextView(this);
                                descOne.setText(question.description);
                                descOne.setLayoutParams(lp);
                                if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH)
                                    descOne.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                else
                                    descOne.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                descOne.setTextColor(this.getResources().getColor(R.color.hintColorClaro));
                                parentLayout.addView(descOne);
                            }

                            this.contentLayout.addView(parentLayout);
                        }
                        break;
                    }
                    // Single-choice dropdown: a non-focusable EditText that opens a list through
                    // OptionClickListener instead of taking typed text. The EditText itself is
                    // stored in labelViews, so required errors are shown on it. It is not added to
                    // inputs; its answer travels through radioSelections.
                    case 5: {
                        parentLayout = new LinearLayout(this);
                        parentLayout.setOrientation(LinearLayout.VERTICAL);
                        parentLayout.setId(question.id);
                        if (question.visible) {
                            parentLayout.setVisibility(View.VISIBLE);
                        } else {
                            parentLayout.setVisibility(View.GONE);
                        }
                        if (this.radioSelections == null) {
                            this.radioSelections = new HashMap<>();
                        }

                        TextInputLayout parentTwoInput = new TextInputLayout(this);
                        EditText textAutoCompleteTextViewTwo = new EditText(this);
                        labelViews.put(question.id, textAutoCompleteTextViewTwo);
                        // null marks an unanswered dropdown; a restored answer below replaces it.
                        this.radioSelections.put(question.id, null);
                        textAutoCompleteTextViewTwo.setId(question.id);
                        textAutoCompleteTextViewTwo.setTag(question.pattern);
                        textAutoCompleteTextViewTwo.setFocusable(false);
                        textAutoCompleteTextViewTwo.setSingleLine();

                        IconDrawable b = new IconDrawable(this);
                        b.setIcon(IconResources.Icon.ic_menu_down);
                        b.setColor(ColorStateList.valueOf(this.getResources().getColor(R.color.optionColorListItem)).getDefaultColor());
                        b.setSizeDp(12);

                        textAutoCompleteTextViewTwo.setCompoundDrawablesWithIntrinsicBounds(null, null, b, null);

                        // Returning true consumes the long press, so the field's default
                        // long-press handling does not run on this read-only input.
                        textAutoCompleteTextViewTwo.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                return true;
                            }
                        });
                        // Labels are listed in option order, so position k in this list matches
                        // entry k of question.options.
                        List<String> listTwoItems = new ArrayList<>();

                        if (!question.options.isEmpty()) {
                            for (int k = 0; k < question.options.size(); ++k) {
                                listTwoItems.add(question.options.get(k).label);
                            }
                        }
                        textAutoCompleteTextViewTwo.setOnClickListener(new OptionClickListener(this, listTwoItems, parentTwoInput, textAutoCompleteTextViewTwo, question));
                        if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH)
                            textAutoCompleteTextViewTwo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        else
                            textAutoCompleteTextViewTwo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        parentTwoInput.addView(textAutoCompleteTextViewTwo);

                        parentTwoInput.setHint(question.title);

                        // The saved answer is an option id. The matching option's label is shown
                        // and its id stored; when no option matches, the text ends up empty and
                        // the selection stays null. A value that is not a number throws, and the
                        // catch ignores it.
                        if (this.savedAnswers.containsKey(question.id)) {
                            String result = this.savedAnswers.get(question.id);
                            if (!result.isEmpty()) {
                                String selectedLabel = "";
                                try {
                                    for (int k = 0; k < question.options.size(); k++) {
                                        if (question.options.get(k).id == Integer.valueOf(result)) {
                                            textAutoCompleteTextViewTwo.setText(question.options.get(k).label);
                                            radioSelections.put(question.id, Integer.valueOf(result));
                                            selectedLabel = "".concat(question.options.get(k).label);
                                            break;
                                        }
                                    }
                                    textAutoCompleteTextViewTwo.setText(selectedLabel);
                                } catch (Exception ignored) {
                                }
                            }
                        }

                        LinearLayout.LayoutParams parent1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                        parent1.bottomMargin = bottomSpacing;
                        parent1.leftMargin = -sideSpacing;

                        parentLayout.addView(parentTwoInput, parent1);

                        LinearLayout.LayoutParams parentThreeInput = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                        parentThreeInput.bottomMargin = labelBottomSpacing;
                        parentThreeInput.leftMargin = 0;
                        parentThreeInput.rightMargin = 0;
                        parentThreeInput.topMargin = -bottomSpacing;
                        if (!question.description.isEmpty()) {
                            TextView text = new TextView(this);
                            text.setText(question.description);
                            text.setLayoutParams(parentThreeInput);
                            if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH)
                                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            else
                                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            text.setTextColor(this.getResources().getColor(R.color.hintColorClaro));
                            parentLayout.addView(text);
                        }

                        this.contentLayout.addView(parentLayout);
                        break;
                    }
                    // Location question: up to three chained dropdowns for state, municipality and
                    // city, filled from the local database. Its answer is not kept in any of the
                    // maps but in a LocationSelection added to locationAnswers.
                    case 6: {
                        parentLayout = new LinearLayout(this);
                        parentLayout.setOrientation(LinearLayout.VERTICAL);
                        parentLayout.setId(question.id);

                        if (question.visible) {
                            parentLayout.setVisibility(View.VISIBLE);
                        } else {
                            parentLayout.setVisibility(View.GONE);
                        }

                        if (!question.title.isEmpty()) {
                            TextView parentOneInput = new TextView(this);
                            parentOneInput.setText(question.title);

                            if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH)
                                parentOneInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                            else
                                parentOneInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            parentOneInput.setTextColor(this.getResources().getColor(R.color.hintColor));
                            parentLayout.addView(parentOneInput);

                        }
                        if (!question.description.isEmpty()) {
                            TextView parentOneInput = new TextView(this);
                            parentOneInput.setText(question.description);

                            if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH)
                                parentOneInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            else
                                parentOneInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            parentOneInput.setTextColor(this.getResources().getColor(R.color.hintColorClaro));
                            parentLayout.addView(parentOneInput);
                        }

                        // A missing intent colour is replaced here by R.color.global written as
                        // #AARRGGBB text; for example 0xFF336699 becomes #ff336699, which
                        // Color.parseColor reads back. This changes themeColor for the rest of the
                        // screen, including later scanner icons and the exit dialog, but not the
                        // title coloured earlier in initViews.
                        try {
                            if (this.themeColor == null) {
                                this.themeColor = "#" + Integer.toHexString(ContextCompat.getColor(this, R.color.global));
                            }
                        } catch (Exception ex) {
                            this.themeColor = "#e12907";
                        }

                        // The entry starts active when the question is visible.
                        // clearDependentAnswers flips active as the parent choice changes, and
                        // submitAnswers skips inactive entries.
                        LocationSelection locationSelection = new LocationSelection();
                        locationSelection.questionId = question.id;
                        locationSelection.active = question.visible;

                        // nlm values 1, 2 and 3 show the first one, two or three levels, and any
                        // other value leaves the flags as LocationSelection sets them. nlr does
                        // the same for which levels must be chosen.
                        switch (question.locationLevels) {
                            case 1:
                                locationSelection.showState = true;
                                locationSelection.showMunicipality = false;
                                locationSelection.showCity = false;
                                break;
                            case 2:
                                locationSelection.showState = true;
                                locationSelection.showMunicipality = true;
                                locationSelection.showCity = false;
                                break;
                            case 3:
                                locationSelection.showState = true;
                                locationSelection.showMunicipality = true;
                                locationSelection.showCity = true;
                                break;
                        }

                        switch (question.requiredLocationLevels) {
                            case 1:
                                locationSelection.requireState = true;
                                locationSelection.requireMunicipality = false;
                                locationSelection.requireCity = false;
                                break;
                            case 2:
                                locationSelection.requireState = true;
                                locationSelection.requireMunicipality = true;
                                locationSelection.requireCity = false;
                                break;
                            case 3:
                                locationSelection.requireState = true;
                                locationSelection.requireMunicipality = true;
                                locationSelection.requireCity = true;
                                break;
                        }

                        // All three inputs take the question id as view id and are not focusable,
                        // so they only react to clicks. The municipality and city inputs start
                        // disabled until the level above has a value.
                        TextInputLayout parentLayoutOne = new TextInputLayout(this);
                        EditText textAutoCompleteTextViewOne = new EditText(this);
                        textAutoCompleteTextViewOne.setId(question.id);
                        textAutoCompleteTextViewOne.setFocusable(false);

                        IconDrawable b = new IconDrawable(this);
                        b.setIcon(IconResources.Icon.ic_menu_down);
                        b.setColor(ColorStateList.valueOf(this.getResources().getColor(R.color.optionColorListItem)).getDefaultColor());
                        b.setSizeDp(12);

                        textAutoCompleteTextViewOne.setCompoundDrawablesWithIntrinsicBounds(null, null, b, null);
                        locationSelection.stateInput = textAutoCompleteTextViewOne;

                        TextInputLayout parentLayoutTwo = new TextInputLayout(this);
                        EditText textAutoCompleteTextViewTwo = new EditText(this);
                        textAutoCompleteTextViewTwo.setId(question.id);
                        textAutoCompleteTextViewTwo.setFocusable(false);
                        textAutoCompleteTextViewTwo.setEnabled(false);

                        b = new IconDrawable(this);
                        b.setIcon(IconResources.Icon.ic_menu_down);
                        b.setColor(ColorStateList.valueOf(this.getResources().getColor(R.color.optionColorListItem)).getDefaultColor());
                        b.setSizeDp(12);

                        textAutoCompleteTextViewTwo.setCompoundDrawablesWithIntrinsicBounds(null, null, b, null);
                        locationSelection.municipalityInput = textAutoCompleteTextViewTwo;

                        TextInputLayout parentLayoutThree = new TextInputLayout(this);
                        EditText textAutoCompleteTextViewThree = new EditText(this);
                        textAutoCompleteTextViewThree.setId(question.id);
                        textAutoCompleteTextViewThree.setFocusable(false);
                        textAutoCompleteTextViewThree.setEnabled(false);

                        b = new IconDrawable(this);
                        b.setIcon(IconResources.Icon.ic_menu_down);
                        b.setColor(ColorStateList.valueOf(this.getResources().getColor(R.color.optionColorListItem)).getDefaultColor());
                        b.setSizeDp(12);

                        textAutoCompleteTextViewThree.setCompoundDrawablesWithIntrinsicBounds(null, null, b, null);
                        locationSelection.cityInput = textAutoCompleteTextViewThree;

                        if (this.locationAnswers == null) {
                            this.locationAnswers = new ArrayList<>();
                        }
                        this.locationAnswers.add(locationSelection);

                        // The municipality and city lists are created empty and shared by
                        // reference with the click listeners and the restore code below, which
                        // fill them in place with clear and addAll. Replacing these objects
                        // instead of changing them would leave the listeners holding other lists.
                        List<String> listOneItems = new ArrayList<>();
                        List<String> listTwoItems = new ArrayList<>();
                        List<String> listThreeItems = new ArrayList<>();
                        // States come from the local database through DatabaseHelper's DAO; their
                        // names, in the same order, form the first dropdown.
                        List<Region> dataRegion = DatabaseHelper.getInstance(this).getDao().getStates(false);
                        List<Region> regionOasList = new ArrayList<>();
                        List<Region> cityRegions = new ArrayList<>();

                        //Estados
                        for (int k = 0; k < dataRegion.size(); k++) {
                            listOneItems.add(dataRegion.get(k).name);
                        }
                        textAutoCompleteTextViewOne.setOnClickListener(new StateClickListener(this, listOneItems, parentLayoutOne, dataRegion, locationSelection, textAutoCompleteTextViewOne, textAutoCompleteTextViewTwo, regionOasList, listTwoItems, textAutoCompleteTextViewThree, cityRegions, listThreeItems));
                        if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH)
                            textAutoCompleteTextViewOne.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        else
                            textAutoCompleteTextViewOne.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        parentLayoutOne.addView(textAutoCompleteTextViewOne);

                        parentLayoutOne.setHint(this.getString(R.string.states));

                        textAutoCompleteTextViewTwo.setOnClickListener(new MunicipalityClickListener(this, listTwoItems, parentLayoutTwo, regionOasList, locationSelection, textAutoCompleteTextViewTwo, textAutoCompleteTextViewThree, cityRegions, listThreeItems));
                        if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH)
                            textAutoCompleteTextViewTwo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        else
                            textAutoCompleteTextViewTwo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        parentLayoutTwo.addView(textAutoCompleteTextViewTwo);
                        parentLayoutTwo.setHint(this.getString(R.string.municipality));

                        textAutoCompleteTextViewThree.setOnClickListener(new CityClickListener(this, listThreeItems, parentLayoutThree, cityRegions, locationSelection, textAutoCompleteTextViewThree));
                        if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH)
                            textAutoCompleteTextViewThree.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        else
                            textAutoCompleteTextViewThree.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        parentLayoutThree.addView(textAutoCompleteTextViewThree);
                        parentLayoutThree.setHint(this.getString(R.string.cities));

                        // The saved answer is parsed as JSON outside the inner try, so a malformed
                        // one throws JSONException out to buildQuestions and stops the remaining
                        // questions from being built.
                        if (this.savedAnswers.containsKey(question.id)) {
                            JSONObject savedLocation = new JSONObject(this.savedAnswers.get(question.id));
                            try {
                                // e, m and p are read as 1-based positions in the state,
                                // municipality and city lists, and each is applied only when in
                                // range. Each level loads the list for the next level and enables
                                // its input. For example, e 3 with m 1 picks the third state,
                                // loads its municipalities, picks the first of them, then enables
                                // the city input with that municipality's cities.
                                if (savedLocation.has("e")) {
                                    int ide = savedLocation.getInt("e") - 1;
                                    if (ide > -1) {
                                        if (dataRegion.size() > ide) {
                                            Region tmp = dataRegion.get(ide);
                                            locationSelection.stateId = tmp.id;
                                            textAutoCompleteTextViewOne.setText(tmp.name);

                                            textAutoCompleteTextViewTwo.setEnabled(true);

                                            regionOasList.clear();
                                            regionOasList.addAll(DatabaseHelper.getInstance(this).getDao().getMunicipalities(tmp.id, false));

                                            listTwoItems.clear();
                                            for (int m = 0; m < regionOasList.size(); m++) {
                                                listTwoItems.add(regionOasList.get(m).name);
                                            }
                                        }
                                    }
                                }

                                if (savedLocation.has("m")) {
                                    int ide = savedLocation.getInt("m") - 1;
                                    if (ide > -1) {
                                        if (regionOasList.size() > ide) {
                                            Region tmp = regionOasList.get(ide);
                                            locationSelection.municipalityId = tmp.id;
                                            textAutoCompleteTextViewTwo.setText(tmp.name);
                                            textAutoCompleteTextViewThree.setEnabled(true);

                                            cityRegions.clear();
                                            cityRegions.addAll(DatabaseHelper.getInstance(this).getDao().getCities(locationSelection.stateId, tmp.id, false));
                                            listThreeItems.clear();
                                            for (int m = 0; m < cityRegions.size(); m++) {
                                                listThreeItems.add(cityRegions.get(m).name);
                                            }
                                        }
                                    }
                                }

                                if (savedLocation.has("p")) {
                                    int ide = savedLocation.getInt("p") - 1;
                                    if (ide > -1) {
                                        if (cityRegions.size() > ide) {
                                            Region tmp = cityRegions.get(ide);
                                            locationSelection.cityId = tmp.id;
                                            textAutoCompleteTextViewThree.setText(tmp.name);
                                        }
                                    }
                                }

                            } catch (Exception ignored) {

                            }
                        }

                        // parent2, with the extra top margin, goes to the state input and parent1
                        // to the others. Levels whose show flag is off are never added, although
                        // their inputs still exist in the LocationSelection.
                        LinearLayout.LayoutParams parent1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                        parent1.bottomMargin = bottomSpacing;
                        parent1.rightMargin = parent1.leftMargin = sideSpacing;

                        LinearLayout.LayoutParams parent2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                        parent2.bottomMargin = bottomSpacing;
                        parent2.rightMargin = parent2.leftMargin = sideSpacing;
                        parent2.topMargin = topSpacing;

                        if (locationSelection.showState) {
                            parentLayout.addView(parentLayoutOne, parent2);
                        }
                        if (locationSelection.showMunicipality) {
                            parentLayout.addView(parentLayoutTwo, parent1);
                        }

                        if (locationSelection.showCity) {
                            parentLayout.addView(parentLayoutThree, parent1);
                        }

                        this.contentLayout.addView(parentLayout);
                        break;
                    }
                    // Multi-choice dropdown: like type 5, but MultiChoiceClickListener picks
                    // several options. Two boolean arrays with one slot per option are handed to
                    // that listener, and the restore code below marks restored options in
                    // countryCode.
                    case 7: {
                        parentLayout = new LinearLayout(this);
                        parentLayout.setOrientation(LinearLayout.VERTICAL);
                        parentLayout.setId(question.id);
                        if (question.visible) {
                            parentLayout.setVisibility(View.VISIBLE);
                        } else {
                            parentLayout.setVisibility(View.GONE);
                        }
                        if (this.checkBoxSelections == null) {
                            this.checkBoxSelections = new HashMap<>();
                        }

                        TextInputLayout parentTwoInput = new TextInputLayout(this);
                        EditText textAutoCompleteTextViewTwo = new EditText(this);
                        labelViews.put(question.id, textAutoCompleteTextViewTwo);
                        textAutoCompleteTextViewTwo.setId(question.id);
                        textAutoCompleteTextViewTwo.setTag(question.pattern);
                        textAutoCompleteTextViewTwo.setFocusable(false);
                        textAutoCompleteTextViewTwo.setSingleLine();

                        IconDrawable b = new IconDrawable(this);
                        b.setIcon(IconResources.Icon.ic_menu_down);
                        b.setColor(ColorStateList.valueOf(this.getResources().getColor(R.color.optionColorListItem)).getDefaultColor());
                        b.setSizeDp(12);

                        textAutoCompleteTextViewTwo.setCompoundDrawablesWithIntrinsicBounds(null, null, b, null);

                        textAutoCompleteTextViewTwo.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                return true;
                            }
                        });

                        final boolean[] countryCode = new boolean[question.options.size()];
                        final boolean[] bChcode = new boolean[question.options.size()];
                        // null marks nothing chosen yet; a restored answer below replaces it with
                        // the list of option ids.
                        this.checkBoxSelections.put(question.id, null);
                        MultiChoiceClickListener listener = new MultiChoiceClickListener(this, question, bChcode, countryCode, parentTwoInput, textAutoCompleteTextViewTwo);
                        textAutoCompleteTextViewTwo.setOnClickListener(listener);

                        if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH)
                            textAutoCompleteTextViewTwo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        else
                            textAutoCompleteTextViewTwo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        parentTwoInput.addView(textAutoCompleteTextViewTwo);
                        parentTwoInput.setHint(question.title);


                        // The saved answer is a JSON array of option ids. Each id marks its first
                        // matching option in question.selectedIndexes and countryCode and adds
                        // that option's label to a comma-separated text; repeated ids are skipped.
                        // With options 3 (A) and 5 (B) and answer [5,3,5], the field shows B, A
                        // and the stored selection is [5,3]. usedIndexes holds option ids, not
                        // positions.
                        if (this.savedAnswers.containsKey(question.id)) {
                            try {
                                String answer = savedAnswers.get(question.id);
                                if (!answer.isEmpty()) {
                                    JSONArray selectedJsonArray = new JSONArray(answer);
                                    List<Integer> usedIndexes = new ArrayList<>();
                                    String result = "";
                                    for (int s = 0; s < selectedJsonArray.length(); s++) {
                                        Integer selectedId = selectedJsonArray.getInt(s);
                                        for (int m = 0; m < question.options.size(); m++) {
                                            if (question.options.get(m).id == selectedId && !usedIndexes.contains(selectedId)) {
                                                question.selectedIndexes.add(m);
                                                countryCode[m] = true;
                                                usedIndexes.add(selectedId);
                                                if (!result.isEmpty()) {
                                                    result = result + ", ";
                                                }
                                                result = result + question.options.get(m).label;
                                                break;
                                            }
                                        }
                                    }
                                    textAutoCompleteTextViewTwo.setText(result);
                                    this.checkBoxSelections.put(question.id, usedIndexes);
                                }
                            } catch (Exception ignored) {

                            }
                        }

                        LinearLayout.LayoutParams parent1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                        parent1.bottomMargin = bottomSpacing;
                        parent1.leftMargin = -sideSpacing;
                        parentLayout.addView(parentTwoInput, parent1);

                        LinearLayout.LayoutParams parentThreeInput = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                        parentThreeInput.bottomMargin = labelBottomSpacing;
                        parentThreeInput.leftMargin = 0;
                        parentThreeInput.rightMargin = 0;
                        parentThreeInput.topMargin = -bottomSpacing;
                        if (!question.description.isEmpty()) {
                            TextView text = new TextView(this);
                            text.setText(question.description);
                            text.setLayoutParams(parentThreeInput);
                            if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH)
                                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            else
                                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            text.setTextColor(this.getResources().getColor(R.color.hintColorClaro));
                            parentLayout.addView(text);
                        }

                        this.contentLayout.addView(parentLayout);
                        break;
                    }
                    // Information block: a 1dp divider added straight to contentLayout, followed
                    // by the title rendered as HTML. It gets no view id and no visibility
                    // handling, so parent selections never hide it. Nothing is built when the
                    // title is empty.
                    case 8: {
                        if (!question.title.isEmpty()) {
                            parentLayout = new LinearLayout(this);
                            LinearLayout parent2 = new LinearLayout(this);
                            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
                            params2.weight = 1.0f;
                            parent2.setLayoutParams(params2);
                            parent2.setBackgroundColor(ContextCompat.getColor(this, R.color.hintColorClaro));
                            this.contentLayout.addView(parent2);

                            parentLayout.setOrientation(LinearLayout.VERTICAL);
                            LinearLayout.LayoutParams parent1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                            parent1.bottomMargin = labelBottomSpacing;
                            parent1.leftMargin = 0;
                            parent1.rightMargin = 0;
                            parent1.topMargin = labelBottomSpacing;
                            TextView text = new TextView(this);
                            // The title is parsed as HTML, so markup in it is rendered rather than
                            // shown as text.
                            text.setText(Html.fromHtml(question.title));
                            text.setLayoutParams(parent1);

                            if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH)
                                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            else
                                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            text.setTextColor(ContextCompat.getColor(this, R.color.hintColor));
                            text.setLineSpacing(1, 1.2f);
                            parentLayout.addView(text);
                            this.contentLayout.addView(parentLayout);
                        }
                        break;
                    }
                }
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * True only for a question marked required (o is 1) that is currently visible, so hidden
     * sub-questions never block submission. The first question with the given id decides, and an
     * id with no question counts as optional.
     */
    private boolean isRequiredQuestion(Integer questionId) {
        for (int i = 0; i < this.questions.size(); i++) {
            Question2 question = this.questions.get(i);
            if (question.id == questionId && question.required == 1 && question.visible) {
                return true;
            }
        }
        return false;
    }

    /**
     * Visibility of the first question with this id. An unknown id counts as hidden, which keeps
     * its answer out of the result.
     */
    private boolean isVisibleQuestion(Integer questionId) {
        for (Question2 question : this.questions) {
            if (question.id == questionId) {
                return question.visible;
            }
        }
        return false;
    }

    /**
     * Whole-string match of a plain regex, compiled on each call. JSON pattern lists use find()
     * instead, which also accepts a match inside a longer text.
     */
    private boolean matchesPattern(String pattern, String input) {
        return Pattern.compile(pattern).matcher(input).matches();
    }

    /**
     * Sets up the static layout: a toolbar with back and accept icons, the name header, the
     * content container and scroll view, and a floating button that also submits. The title and
     * the button colour come from the intent colour when present, otherwise from the entry type.
     */
    private void initViews() {

        this.setContentView(R.layout.extra_info_view);

        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(toolBar);
        this.setTitle("");

        ImageView ivBack = (ImageView) findViewById(R.id.toolbar_back);
        IconDrawable ic = new IconDrawable(this);
        ic.setIcon(IconResources.Icon.ic_arrow_left);
        ic.setColor(this.getResources().getColor(R.color.colorPrimaryDark));
        ic.setSizeDp(36);
        ivBack.setImageDrawable(ic);

        // Going back sets RESULT_CANCELED first, so leaving through the exit dialog returns a
        // cancelled result.
        ivBack.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                ExtraInfoEntregaActivity.this.setResult(RESULT_CANCELED);
                ExtraInfoEntregaActivity.this.showExitDialog();
            }
        });

        TextView cedula = (TextView) this.findViewById(R.id.textView_cedula);
        if (this.personName != null) {
            cedula.setText(this.personName);
        }
        TextView tittle = (TextView) this.findViewById(R.id.textView_title);
        LinearLayout content = (LinearLayout) this.findViewById(R.id.content_data);
        // contentLayout must be set here, before buildQuestions adds question blocks to it.
        this.contentLayout = content;
        this.scrollView = (ScrollView) this.findViewById(R.id.scrollView);

        ImageView ivAccept = (ImageView) findViewById(R.id.toolbar_accept);
        ic = new IconDrawable(this);
        ic.setIcon(IconResources.Icon.ic_check);
        ic.setColor(this.getResources().getColor(R.color.colorPrimaryDark));
        ic.setSizeDp(36);
        ivAccept.setImageDrawable(ic);

        // The accept icon and the floating button both run submitAnswers.
        ivAccept.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                ExtraInfoEntregaActivity.this.submitAnswers();
            }
        });

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.floatingAddButton);
        ic = new IconDrawable(this);
        ic.setIcon(IconResources.Icon.ic_check);
        ic.setColor(this.getResources().getColor(R.color.white));
        ic.setSizeDp(36);
        fab.setImageDrawable(ic);

        fab.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                ExtraInfoEntregaActivity.this.submitAnswers();
            }
        });

        // themeColor is read before buildQuestions may fill it. Without an intent colour the title
        // follows the entry type: 0 gives global, 1 personal and 2 special, and anything else,
        // including the -1 default, gives special_grupo.
        if (this.themeColor != null) {
            ColorStateList list = ColorStateList.valueOf(Color.parseColor(this.themeColor));
            tittle.setTextColor(list);
            fab.setBackgroundTintList(list);
        } else {
            int themeId;
            switch (this.entryType) {
                case 0:
                    themeId = R.color.global;
                    break;
                case 1:
                    themeId = R.color.personal;
                    break;
                case 2:
                    themeId = R.color.special;
                    break;
                default:
                    themeId = R.color.special_grupo;
                    break;
            }
            tittle.setTextColor(ContextCompat.getColorStateList(this, themeId));
            fab.setBackgroundTintList(ContextCompat.getColorStateList(this, themeId));

        }
    }

    /**
     * Back does not finish directly; the result is set to cancelled, and the user must confirm in
     * the exit dialog.
     */
    @Override
    public void onBackPressed() {
        this.setResult(RESULT_CANCELED);
        this.showExitDialog();
    }

    /**
     * Builds a non-cancellable confirmation dialog from dialog_layout, so only its buttons close
     * it. button_accept_t dismisses the dialog and finishes the activity, while button_cancel_t
     * only dismisses it. textViewCancel and textViewAccept get R.string.regresar and
     * R.string.exit. The title text and button_accept_t take the intent colour, or R.color.global
     * when there is none.
     */
    private void showExitDialog() {
        String message = this.getString(R.string.back_extrainfo_electrodomesticos);
        String title = this.getString(R.string.alert);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View messageLayout = inflater.inflate(R.layout.dialog_layout, null);
        TextView t = messageLayout.findViewById(R.id.textView_title);
        t.setText(title);
        TextView m = messageLayout.findViewById(R.id.textView_message);
        m.setMovementMethod(new ScrollingMovementMethod());
        m.setText(message);
        ImageView iconWarning = messageLayout.findViewById(R.id.imageView_img);
        IconDrawable ic = new IconDrawable(this);
        ic.setIcon(IconResources.Icon.ic_warning_lite);
        ic.setColor(ColorStateList.valueOf(this.getResources().getColor(R.color.textColor)).getDefaultColor());
        ic.setSizeDp(50);
        iconWarning.setImageDrawable(ic);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The checkbox area of the shared dialog layout is removed. lay_img is INVISIBLE rather
        // than GONE, so it still takes up its space.
        messageLayout.findViewById(R.id.checkBox_show).setVisibility(View.GONE);
        messageLayout.findViewById(R.id.lay_text).setVisibility(View.VISIBLE);
        messageLayout.findViewById(R.id.lay_img).setVisibility(View.INVISIBLE);
        builder.setView(messageLayout);
        builder.setCancelable(false);
        this.dialog = builder.create();
        // The transparent window background leaves only the inflated layout's own drawing visible.
        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        this.dialog.show();

        TextView textView = messageLayout.findViewById(R.id.textViewCancel);
        textView.setText(this.getString(R.string.regresar));

        int themeColor;
        if (this.themeColor == null) {
            messageLayout.findViewById(R.id.button_accept_t).setBackgroundColor(this.getResources().getColor(R.color.global));
            themeColor = this.getResources().getColor(R.color.global);
        } else {
            messageLayout.findViewById(R.id.button_accept_t).setBackgroundColor(Color.parseColor(this.themeColor));
            themeColor = Color.parseColor(this.themeColor);
        }
        t.setTextColor(themeColor);

        messageLayout.findViewById(R.id.button_accept_t).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                dialog.dismiss();
                finish();
            }
        });

        textView = messageLayout.findViewById(R.id.textViewAccept);
        textView.setText(this.getString(R.string.exit));

        messageLayout.findViewById(R.id.button_cancel_t).setVisibility(View.VISIBLE);
        messageLayout.findViewById(R.id.button_cancel_t).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Only request code 1113 is handled. The flag stops the next onResume from starting a new
     * permission check, and a denied or empty result shows R.string.not_permission_granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == 1113) {
            this.permissionRequested = true;
            if (grantResults.length <= 0
                    || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                AppUtils.showMessage(this, this.getString(R.string.not_permission_granted));
            }
        }
    }

    /**
     * Rebuilds the location tracker on each resume unless a permission answer has just arrived;
     * clearing the flag afterwards limits the skip to one resume.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (!this.permissionRequested) {
            this.checkPermissions();
        }
        this.permissionRequested = false;
    }

    /**
     * Stops the tracker before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        if (this.permissionChecker != null) {
            this.permissionChecker.stop();
        }
        super.onDestroy();
    }

    /**
     * Every touch or key event restarts the shared InactivityTimer.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        InactivityTimer.getInstance().reset();
    }

    /**
     * Stops any previous tracker, creates a new one, and asks for location only when the new
     * tracker is not ready yet.
     */
    private void checkPermissions() {
        if (this.permissionChecker != null) {
            this.permissionChecker.stop();
        }
        this.permissionChecker = new LocationTracker(this);
        if (!this.permissionChecker.isReady()) {
            this.permissionChecker.requestLocation(this);
        }
    }

    // Shows the sub-questions of parentId that depend on option id and hides (and clears) the others.
    // A selection cleared this way is stored as -2.
    private void clearDependentAnswers(int id, int parentId) {
        try {
            for (int i = 0; i < this.questions.size(); i++) {
                Question2 question = this.questions.get(i);
                // Only direct children of parentId are handled. A child tied to the chosen option
                // becomes visible, and for a location question its LocationSelection is
                // reactivated; its earlier input is left as it was.
                if (parentId == question.parentId) {
                    if (question.parentOptionId == id) {
                        question.visible = true;
                        if (question.type == 6) {
                            if (this.locationAnswers != null && this.locationAnswers.size() > 0) {
                                for (int s = 0; s < this.locationAnswers.size(); s++) {
                                    if (this.locationAnswers.get(s).questionId == question.id) {
                                        this.locationAnswers.get(s).active = true;
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        // Every other child is hidden and its answer cleared according to its
                        // type. contentLayout.findViewById returns the container rather than the
                        // inner input with the same id, because the search checks a view before
                        // its children.
                        question.visible = false;
                        switch (question.type) {
                            case 0:

                                // clearCheck fires the group's listener with -1, which stores -1
                                // and runs this method for that question. The -2 written
                                // afterwards overwrites it, so submitAnswers can tell a cleared
                                // answer from an unanswered one.
                                if (this.contentLayout.findViewById(question.id) != null) {
                                    if (this.contentLayout.findViewById(question.id) instanceof LinearLayout) {
                                        LinearLayout v = (LinearLayout) this.contentLayout.findViewById(question.id);
                                        for (int s = 0; s < v.getChildCount(); s++) {
                                            if (v.getChildAt(s) instanceof RadioGroup)
                                                ((RadioGroup) v.getChildAt(s)).clearCheck();
                                        }
                                        View labelView = labelViews.get(question.id);
                                        if (labelView instanceof TextView) {
                                            ((TextView) labelView).setTextColor(defaultTextColors);
                                        }

                                        if (radioSelections != null) {
                                            this.radioSelections.put(question.id, -2);
                                        }
                                    }
                                }
                                break;
                            case 1:
                                // Unchecking each box through its option id runs the box listener,
                                // which removes the id; the list is then replaced by an empty one.
                                for (Option2 option : question.options) {
                                    if (this.contentLayout.findViewById(option.id) != null) {
                                        if (this.contentLayout.findViewById(option.id) instanceof CheckBox) {
                                            ((CheckBox) this.contentLayout.findViewById(option.id)).setChecked(false);
                                        }
                                    }
                                }

                                try {
                                    View labelView = labelViews.get(question.id);
                                    if (labelView instanceof TextView) {
                                        ((TextView) labelView).setTextColor(defaultTextColors);
                                    }
                                    if (this.checkBoxSelections != null) {
                                        this.checkBoxSelections.put(question.id, new ArrayList<Integer>());
                                    }
                                } catch (Exception e) {
                                    Log.d("MyDebug", e.getMessage() + "      checkBoxGroupMap");
                                }
                                break;
                            case 2:
                            case 3:
                            case 4:
                                // Empties the first input with the question's id, and its text
                                // watcher then removes any error. A scanned raw value under
                                // R.id.extra_info_tag stays, but submitAnswers sends the shown
                                // text whenever the field is empty.
                                for (int s = 0; s < this.inputs.size(); s++) {
                                    EditText input = this.inputs.get(s);
                                    if (input.getId() == question.id) {
                                        input.setText("");
                                        break;
                                    }
                                }
                                break;
                            // The dropdown keeps its chosen option only in radioSelections, so
                            // emptying the EditText and writing -2 clears it. Errors are removed
                            // from TextInputLayouts that are direct children of the container.
                            case 5: {
                                if (this.contentLayout.findViewById(question.id) != null) {
                                    if (this.contentLayout.findViewById(question.id) instanceof LinearLayout) {
                                        LinearLayout v = (LinearLayout) this.contentLayout.findViewById(question.id);
                                        for (int s = 0; s < v.getChildCount(); s++) {
                                            if (v.getChildAt(s) instanceof TextInputLayout) {
                                                ((TextInputLayout) v.getChildAt(s)).setErrorEnabled(false);
                                                ((TextInputLayout) v.getChildAt(s)).setError(null);
                                            }
                                        }
                                    }
                                }
                                View labelView = labelViews.get(question.id);
                                if (labelView instanceof EditText) {
                                    ((EditText) labelView).setText("");
                                    if (this.radioSelections != null) {
                                        this.radioSelections.put(question.id, -2);
                                    }
                                }
                                break;
                            }
                            // Resets the shown texts and the chosen ids to 0, marks the entry
                            // inactive so that submitAnswers skips it, and disables the lower
                            // levels again until a state is picked.
                            case 6:
                                if (this.locationAnswers != null && this.locationAnswers.size() > 0) {
                                    for (int s = 0; s < this.locationAnswers.size(); s++) {
                                        if (this.locationAnswers.get(s).questionId == question.id) {
                                            this.locationAnswers.get(s).stateInput.setText("");
                                            this.locationAnswers.get(s).municipalityInput.setText("");
                                            this.locationAnswers.get(s).cityInput.setText("");
                                            this.locationAnswers.get(s).active = false;
                                            this.locationAnswers.get(s).stateId = 0;
                                            this.locationAnswers.get(s).municipalityId = 0;
                                            this.locationAnswers.get(s).cityId = 0;
                                            this.locationAnswers.get(s).municipalityInput.setFocusable(false);
                                            this.locationAnswers.get(s).municipalityInput.setEnabled(false);
                                            this.locationAnswers.get(s).cityInput.setFocusable(false);
                                            this.locationAnswers.get(s).cityInput.setEnabled(false);
                                            break;
                                        }
                                    }
                                    if (this.contentLayout.findViewById(question.id) != null) {
                                        if (this.contentLayout.findViewById(question.id) instanceof LinearLayout) {
                                            LinearLayout v = (LinearLayout) this.contentLayout.findViewById(question.id);
                                            for (int s = 0; s < v.getChildCount(); s++) {
                                                if (v.getChildAt(s) instanceof TextInputLayout) {
                                                    ((TextInputLayout) v.getChildAt(s)).setErrorEnabled(false);
                                                    ((TextInputLayout) v.getChildAt(s)).setError(null);
                                                }
                                            }
                                        }
                                    }
                                }
                                break;
                            // Clears the shown text and question.selectedIndexes and stores an
                            // empty selection list, so a hidden multi-choice question sends
                            // nothing.
                            case 7:
                                try {
                                    if (this.contentLayout.findViewById(question.id) != null) {
                                        if (this.contentLayout.findViewById(question.id) instanceof LinearLayout) {
                                            LinearLayout v = (LinearLayout) this.contentLayout.findViewById(question.id);
                                            for (int s = 0; s < v.getChildCount(); s++) {
                                                if (v.getChildAt(s) instanceof TextInputLayout) {
                                                    ((TextInputLayout) v.getChildAt(s)).setErrorEnabled(false);
                                                    ((TextInputLayout) v.getChildAt(s)).setError(null);
                                                }
                                            }
                                        }
                                    }
                                    View labelView = labelViews.get(question.id);
                                    if (labelView instanceof EditText) {
                                        ((EditText) labelView).setText("");
                                    }
                                    question.selectedIndexes = new ArrayList<Integer>();
                                } catch (Exception e) {
                                    Log.d("MyDebug", e.getMessage() + "         EditText");
                                }
                                if (this.checkBoxSelections != null) {
                                    this.checkBoxSelections.put(question.id, new ArrayList<Integer>());
                                }
                                break;
                        }
                    }
                    // Applies the new visibility to the question's container.
                    if (this.contentLayout.findViewById(question.id) != null) {
                        this.contentLayout.findViewById(question.id).setVisibility(question.visible ? View.VISIBLE : View.GONE);
                    }
                    // A hidden question's own sub-questions are processed next, with the same
                    // option id and this question as parent, so hiding and clearing run down the
                    // tree. Newly shown questions are not descended into.
                    if (!question.visible) {
                        this.clearDependentAnswers(id, question.id);
                    }
                }

            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Checks every answer and, when all pass, returns them as a JSON array of objects with id and
     * valor. Four passes run in order: text and scanner inputs, location questions, radio and
     * dropdown choices, then checkbox and multi-choice lists. The first failing check scrolls to
     * the field, shows an error and returns without setting a result. A valid form may give, for
     * example,
     * [{"id":12,"valor":"abc"},{"id":20,"valor":{"e":5}},{"id":7,"valor":4},{"id":9,"valor":[2,3]}].
     */
    private void submitAnswers() {
        JSONObject value;
        JSONArray values = new JSONArray();
        for (int i = 0; i < this.inputs.size(); i++) {
            // The tag holds the question's pattern as set at build time.
            String pattern = (String) this.inputs.get(i).getTag();
            String value_result = this.inputs.get(i).getText().toString();

            // A field filled from a scan or a saved answer shows only the extracted part and keeps
            // the raw value under R.id.extra_info_tag. The raw value is what gets sent unless an
            // edit check replaces it.
            String value_result_tag = (String) this.inputs.get(i).getTag(R.id.extra_info_tag);
            if (value_result_tag != null && !value_result_tag.isEmpty()) {
                value_result = value_result_tag;
                // The shown text replaces the raw value when the field is empty. It also replaces
                // it when no pattern index is stored and the text differs from AppUtils.decode of
                // the raw value, as after editing a decoded scan.
                if (this.inputs.get(i).getText().toString().isEmpty() || (this.inputs.get(i).getTag(-1) == null
                        && !this.inputs.get(i).getText().toString().equals(AppUtils.decode(value_result_tag, null)))) {
                    value_result = this.inputs.get(i).getText().toString();
                }
            }
            boolean havePattern = false;
            // The literal text null counts as no pattern, as do null and an empty string.
            if (pattern != null && !pattern.isEmpty() && !pattern.contentEquals("null")) {
                havePattern = true;
            }

            // Required inputs: with a pattern, the pattern alone decides, even for empty text;
            // without one, the value only has to be non-empty.
            if (this.isRequiredQuestion(this.inputs.get(i).getId())) {
                if (havePattern) {
                    JSONArray patterns;
                    try {
                        patterns = new JSONArray(pattern);
                        if (patterns.getJSONObject(0) == null) {
                            patterns = new JSONArray();
                        }
                    } catch (Exception e) {
                        patterns = new JSONArray();
                    }
                    // Each pattern is tried on the shown text with find(), and the first match
                    // accepts the field. If the field holds a raw value with a stored pattern
                    // index, the data group is extracted again from the raw value with that
                    // pattern. When it differs from the shown text, the shown text is sent
                    // instead. For example, raw ID:123 shown as 123 sends ID:123, but after an
                    // edit to 456 it sends 456.
                    if (patterns.length() > 0) {
                        try {
                            boolean matchPattern = false;
                            for (int l = 0; l < patterns.length(); l++) {
                                JSONObject jo = patterns.getJSONObject(l);
                                String xpression = "";
                                if (jo.has("exp")) {
                                    xpression = jo.getString("exp");
                                }
                                Pattern parser = Pattern.compile(xpression);

                                Matcher result = parser.matcher(this.inputs.get(i).getText().toString());
                                if (result.find()) {
                                    try {
                                        if (value_result_tag != null && !value_result_tag.isEmpty()
                                                && this.inputs.get(i).getTag(-1) != null) {
                                            JSONObject jo2 = patterns.getJSONObject((Integer) this.inputs.get(i).getTag(-1));
                                            Pattern parser2 = Pattern.compile(jo2.getString("exp"));
                                            int description = jo2.optInt("des", 0);
                                            if (description == 0) {
                                                //Texto Normal
                                                Matcher result2 = parser2.matcher(value_result_tag);
                                                if (result2.find()) {
                                                    String value_tag_temp = result2.group("data");
                                                    if (value_tag_temp != null && !value_tag_temp.isEmpty()) {
                                                        if (!value_tag_temp.contentEquals(this.inputs.get(i).getText().toString())) {
                                                            value_result = this.inputs.get(i).getText().toString();
                                                        }
                                                    }
                                                }
                                            } else {
                                                //Base64
                                                byte[] data2 = Base64.decode(value_result_tag, Base64.NO_WRAP);
                                                Matcher result2 = parser2.matcher(new String(data2));
                                                if (result2.find()) {
                                                    String value_tag_temp = result2.group("data");
                                                    if (value_tag_temp != null && !value_tag_temp.isEmpty()) {
                                                        if (!value_tag_temp.contentEquals(this.inputs.get(i).getText().toString())) {
                                                            value_result = this.inputs.get(i).getText().toString();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception ignored) {
                                    }
                                    matchPattern = true;
                                    break;
                                }
                            }
                            // No pattern in the list matched the shown text.
                            if (!matchPattern) {
                                AppUtils.scrollToView(this.scrollView, this.inputs.get(i));
                                AppUtils.showInvalidFormatError(this, this.inputs.get(i));
                                return;
                            }
                        } catch (Exception ignored) {
                        }
                    } else {
                        // A pattern that is not a JSON list is used as a single regex that must
                        // match the whole value, and that value may be the raw tag value rather
                        // than the shown text.
                        if (!this.matchesPattern(pattern, value_result)) {
                            AppUtils.scrollToView(this.scrollView, this.inputs.get(i));
                            AppUtils.showInvalidFormatError(this, this.inputs.get(i));
                            return;
                        }
                    }
                } else {
                    if (value_result.isEmpty()) {
                        AppUtils.scrollToView(this.scrollView, this.inputs.get(i));
                        AppUtils.showRequiredError(this, this.inputs.get(i));
                        return;
                    }
                }
            } else {
                // Optional inputs go through the same pattern checks, but only when they hold a
                // value. An empty optional field passes and is still sent below, with an empty
                // valor, when its question is visible.
                if (!value_result.isEmpty()) {
                    if (havePattern) {
                        JSONArray patterns;
                        try {
                            patterns = new JSONArray(pattern);
                            if (patterns.getJSONObject(0) == null) {
                                patterns = new JSONArray();
                            }
                        } catch (Exception e) {
                            patterns = new JSONArray();
                        }
                        if (patterns.length() > 0) {
                            try {
                                boolean matchPattern = false;
                                for (int l = 0; l < patterns.length(); l++) {
                                    JSONObject jo = patterns.getJSONObject(l);
                                    String xpression = "";
                                    if (jo.has("exp")) {
                                        xpression = jo.getString("exp");
                                    }
                                    Pattern parser = Pattern.compile(xpression);

                                    Matcher result = parser.matcher(this.inputs.get(i).getText().toString());
                                    if (result.find()) {
                                        try {
                                            if (value_result_tag != null && !value_result_tag.isEmpty()
                                                    && this.inputs.get(i).getTag(-1) != null) {
                                                JSONObject jo2 = patterns.getJSONObject((Integer) this.inputs.get(i).getTag(-1));
                                                Pattern parser2 = Pattern.compile(jo2.getString("exp"));
                                                int description = jo2.optInt("des", 0);
                                                if (description == 0) {
                                                    //Texto Normal
                                                    Matcher result2 = parser2.matcher(value_result_tag);
                                                    if (result2.find()) {
                                                        String value_tag_temp = result2.group("data");
                                                        if (value_tag_temp != null && !value_tag_temp.isEmpty()) {
                                                            if (!value_tag_temp.contentEquals(this.inputs.get(i).getText().toString())) {
                                                                value_result = this.inputs.get(i).getText().toString();
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    //Base64
                                                    byte[] data2 = Base64.decode(value_result_tag, Base64.NO_WRAP);
                                                    Matcher result2 = parser2.matcher(new String(data2));
                                                    if (result2.find()) {
                                                        String value_tag_temp = result2.group("data");
                                                        if (value_tag_temp != null && !value_tag_temp.isEmpty()) {
                                                            if (!value_tag_temp.contentEquals(this.inputs.get(i).getText().toString())) {
                                                                value_result = this.inputs.get(i).getText().toString();
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (Exception ignored) {
                                        }
                                        matchPattern = true;
                                        break;
                                    }
                                }
                                if (!matchPattern) {
                                    AppUtils.scrollToView(this.scrollView, this.inputs.get(i));
                                    AppUtils.showInvalidFormatError(this, this.inputs.get(i));
                                    return;
                                }
                            } catch (Exception ignored) {
                            }
                        } else {
                            if (!this.matchesPattern(pattern, value_result)) {
                                AppUtils.scrollToView(this.scrollView, this.inputs.get(i));
                                AppUtils.showInvalidFormatError(this, this.inputs.get(i));
                                return;
                            }
                        }
                    }
                }
            }

            value = new JSONObject();
            try {

                // Only answers of visible questions are sent; the first question with the input's
                // id decides.
                boolean isQuesVisible = false;
                for (int s = 0; s < this.questions.size(); s++) {
                    if (this.questions.get(s).id == this.inputs.get(i).getId()) {
                        isQuesVisible = this.questions.get(s).visible;
                        break;
                    }
                }
                if (isQuesVisible) {
                    value.put("id", this.inputs.get(i).getId());
                    value.put("valor", value_result);
                    values.put(value);
                }
            } catch (JSONException ignored) {
            }
        }

        // Each active location entry must have an id for every required level, checked from state
        // down to city. Only levels with an id above 0 go into the valor object, so an optional
        // empty level is left out and an entry with nothing chosen sends an empty object.
        if (this.locationAnswers != null && !this.locationAnswers.isEmpty()) {
            JSONObject dataPart;
            for (LocationSelection result : this.locationAnswers) {
                if (result.active) {
                    if (result.requireState) {
                        if (result.stateId == 0) {
                            AppUtils.scrollToView(this.scrollView, result.stateInput);
                            AppUtils.showRequiredError(this, result.stateInput);
                            return;
                        }
                    }
                    if (result.requireMunicipality) {
                        if (result.municipalityId == 0) {
                            AppUtils.scrollToView(this.scrollView, result.municipalityInput);
                            AppUtils.showRequiredError(this, result.municipalityInput);
                            return;
                        }
                    }
                    if (result.requireCity) {
                        if (result.cityId == 0) {
                            AppUtils.scrollToView(this.scrollView, result.cityInput);
                            AppUtils.showRequiredError(this, result.cityInput);
                            return;
                        }
                    }
                    dataPart = new JSONObject();
                    try {
                        if (result.stateId > 0) {
                            dataPart.put("e", result.stateId);
                        }
                        if (result.municipalityId > 0) {
                            dataPart.put("m", result.municipalityId);
                        }
                        if (result.cityId > 0) {
                            dataPart.put("p", result.cityId);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // For a location question, valor is an object rather than text.
                    value = new JSONObject();
                    try {
                        value.put("id", result.questionId);
                        value.put("valor", dataPart);
                    } catch (JSONException ignored) {
                    }
                    values.put(value);
                }
            }

        }

        // Covers radio groups and single-choice dropdowns, which share radioSelections.
        if (this.radioSelections != null && !this.radioSelections.isEmpty()) {
            for (Map.Entry<Integer, Integer> data : this.radioSelections.entrySet()) {
                value = new JSONObject();
                try {
                    value.put("id", data.getKey());

                    // A required, visible question fails on null (dropdown never chosen), -1 (no
                    // radio button checked) or -2 (cleared). HashMap iteration order, not screen
                    // order, decides which of several missing choices is reported first.
                    if (this.isRequiredQuestion(data.getKey()) && (
                            data.getValue() == null || data.getValue() == -1 || data.getValue() == -2
                    )) {
                        AppUtils.showRequiredError(this, labelViews.get(data.getKey()));
                        AppUtils.scrollToView(this.scrollView, labelViews.get(data.getKey()));
                        return;
                    } else {
                        // Null, -2 and hidden questions are left out here, so a visible optional
                        // question holding -1 is still sent with valor -1.
                        if (data.getValue() != null && data.getValue() != -2 && this.isVisibleQuestion(data.getKey())) {
                            value.put("id", data.getKey());
                            value.put("valor", data.getValue());
                            values.put(value);
                        }
                    }
                } catch (JSONException ignored) {
                }
            }
        }

        // Covers checkbox groups and multi-choice dropdowns, which share checkBoxSelections.
        if (this.checkBoxSelections != null && !this.checkBoxSelections.isEmpty()) {

            for (Map.Entry<Integer, List<Integer>> data : this.checkBoxSelections.entrySet()) {
                // A required, visible question fails when its list is null (never touched) or
                // empty.
                if (this.isRequiredQuestion(data.getKey()) && (
                        data.getValue() == null || data.getValue().size() == 0)) {
                    AppUtils.showRequiredError(this, labelViews.get(data.getKey()));
                    AppUtils.scrollToView(this.scrollView, labelViews.get(data.getKey()));
                    return;
                }

                value = new JSONObject();
                try {
                    // Lists are sent in their stored order; null and empty lists are left out.
                    if (data != null && data.getValue() != null) {
                        value.put("id", data.getKey());
                        List<Integer> arrayList = data.getValue();
                        JSONArray values_data = new JSONArray();
                        for (int s = 0; s < arrayList.size(); s++) {
                            values_data.put(s, arrayList.get(s));
                        }
                        value.put("valor", values_data);
                        if (values_data.length() > 0) {
                            values.put(value);
                        }
                    }
                } catch (JSONException ignored) {
                }
            }
        }

        // The answers go into the intent that started this activity, which is then handed back, so
        // the caller also receives its original extras alongside extra_info and ide.
        this.resultJson = values.toString();
        this.getIntent().putExtra("extra_info", this.resultJson);
        this.getIntent().putExtra("ide", this.recordId);
        this.setResult(RESULT_OK, this.getIntent());
        this.finish();
    }

    /**
     * Recursively reads the nested short-key format. Each object is one question, and a non-empty
     * ps holds its sub-questions, parsed with this question's id as parentId and os false. Parents
     * are added before their children, giving depth-first order: for [{id 1, ps [{id 2},{id
     * 3}]},{id 4}] the list is 1, 2, 3, 4 with parents 0, 1, 1, 0. A JSONException stops only the
     * current level, so earlier siblings stay and the caller's level carries on.
     */
    private void parseQuestions(JSONArray questions, int parentId, boolean os) {
        try {
            for (int i = 0; i < questions.length(); ++i) {
                JSONObject jsonObject = questions.getJSONObject(i);
                Question2 question = new Question2();

                question.parentId = parentId;

                if (jsonObject.has("p")) {
                    question.title = jsonObject.getString("p");
                }
                if (jsonObject.has("id")) {
                    question.id = jsonObject.getInt("id");

                    // A question with a saved answer starts visible even as a sub-question, so its
                    // restored answer is shown. Otherwise top-level questions start visible and
                    // sub-questions hidden.
                    if (this.savedAnswers.containsKey(question.id)) {
                        question.visible = true;
                    } else {
                        question.visible = os;
                    }
                }
                if (jsonObject.has("d")) {
                    question.description = jsonObject.getString("d");
                }
                if (jsonObject.has("t")) {
                    question.type = jsonObject.getInt("t");
                }
                if (jsonObject.has("te")) {
                    question.inputType = jsonObject.getInt("te");
                }
                if (jsonObject.has("v")) {
                    question.pattern = jsonObject.getString("v");
                }
                if (jsonObject.has("o")) {
                    question.required = jsonObject.getInt("o");
                }
                // oc is the parent's option that reveals this question; an empty string leaves the
                // Question2 default.
                if (jsonObject.has("oc")) {
                    if (!jsonObject.getString("oc").isEmpty()) {
                        question.parentOptionId = jsonObject.getInt("oc");
                    }
                }
                // os may be an array or text, and an empty string or [] means no options. Each
                // option needs id, tx and an integer pl; pl is read but not stored, and a missing
                // pl throws and ends parsing at this level.
                if (jsonObject.has("os")) {
                    if (!jsonObject.getString("os").isEmpty()) {
                        if (!jsonObject.getString("os").equals("[]")) {
                            JSONArray optionsArray = jsonObject.getJSONArray("os");
                            for (int j = 0; j < optionsArray.length(); j++) {
                                JSONObject jsonObject1 = optionsArray.getJSONObject(j);
                                Option2 option = new Option2();
                                option.id = jsonObject1.getInt("id");
                                option.label = jsonObject1.getString("tx");
                                jsonObject1.getInt("pl");
                                question.options.add(option);
                            }
                        }
                    }
                }
                if (jsonObject.has("lc")) {
                    question.maxLength = jsonObject.getInt("lc");
                }
                if (jsonObject.has("nlm")) {
                    question.locationLevels = jsonObject.getInt("nlm");
                }
                if (jsonObject.has("nlr")) {
                    question.requiredLocationLevels = jsonObject.getInt("nlr");
                }

                this.questions.add(question);
                // ps is read as text and parsed again, so it may be either a nested array or a
                // string holding one.
                if (jsonObject.has("ps")) {

                    if (!jsonObject.getString("ps").isEmpty()) {
                        if (!jsonObject.getString("ps").contentEquals("[]")) {
                            JSONArray subQuestionArray = new JSONArray(jsonObject.getString("ps"));
                            this.parseQuestions(subQuestionArray, question.id, false);
                        }
                    }

                }
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Handles the scanner result for pendingScanField. The scanned text is written first and then
     * replaced by the value to display. That is the data group of the first matching pattern, an
     * empty field when patterns exist but none matches, or the decoded text of an encoded value
     * when no patterns are given.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2481) {
            if (resultCode == RESULT_OK) {
                if (data.getExtras() != null) {
                    String barcode = data.getExtras().getString("barcode");
                    // The pattern list comes back from the scanner activity in the result extras,
                    // not from the question.
                    String patterns = data.getExtras().getString("pattern");
                    // The result is ignored unless a scanner field is pending.
                    if (this.pendingScanField != null) {
                        this.pendingScanField.setText(barcode);
                        JSONArray patterns2;
                        try {
                            patterns2 = new JSONArray(patterns);
                            if (patterns2.getJSONObject(0) == null) {
                                patterns2 = new JSONArray();
                            }
                        } catch (Exception e) {
                            patterns2 = new JSONArray();
                        }
                        // Same matching as restoring a saved value, except that a Base64 decode
                        // failure here only skips that pattern. With des 1, for example, the scan
                        // is decoded first and the pattern runs on the decoded text, while the raw
                        // scan is what goes into the tag.
                        if (patterns2.length() > 0) {
                            boolean putScanner = false;
                            try {
                                for (int l = 0; l < patterns2.length(); l++) {
                                    JSONObject jo = patterns2.getJSONObject(l);
                                    int description = 0;
                                    if (jo.has("des")) {
                                        description = jo.getInt("des");
                                    }
                                    String xpression = "";
                                    if (jo.has("exp")) {
                                        xpression = jo.getString("exp");
                                    }
                                    Pattern parser = Pattern.compile(xpression);
                                    if (description == 0) {
                                        //Texto Normal
                                        Matcher result = parser.matcher(barcode);
                                        if (result.find()) {
                                            try {
                                                String data2 = result.group("data");
                                                if (data2 != null && !data2.isEmpty()) {
                                                    this.pendingScanField.setTag(R.id.extra_info_tag, barcode);
                                                    this.pendingScanField.setTag(-1, l);
                                                    barcode = data2;
                                                    putScanner = true;
                                                    break;
                                                }
                                            } catch (Exception ignored) {
                                            }
                                        }
                                    } else {
                                        //Base64
                                        try {
                                            byte[] data2 = Base64.decode(barcode, Base64.NO_WRAP);
                                            Matcher result2 = parser.matcher(new String(data2));
                                            if (result2.find()) {
                                                String data2xx = result2.group("data");
                                                if (data2xx != null && !data2xx.isEmpty()) {
                                                    this.pendingScanField.setTag(R.id.extra_info_tag, barcode);
                                                    this.pendingScanField.setTag(-1, l);
                                                    barcode = data2xx;
                                                    putScanner = true;
                                                    break;
                                                }
                                            }
                                        } catch (Exception ignored) {
                                        }
                                    }
                                }
                                // With patterns present and none matching, the field is emptied
                                // and both tags are cleared, so no earlier raw value survives a
                                // rejected scan.
                                if (!putScanner) {
                                    barcode = "";
                                    this.pendingScanField.setTag(R.id.extra_info_tag, "");
                                    this.pendingScanField.setTag(-1, null);
                                }
                            } catch (Exception ignored) {
                            }
                        } else {
                            // Without patterns, a recognised scanner code is shown decoded and
                            // kept raw under R.id.extra_info_tag, which is what gets sent unless
                            // the shown text is edited.
                            if (AppUtils.isEncoded(barcode)) {
                                this.pendingScanField.setTag(R.id.extra_info_tag, barcode);
                                barcode = AppUtils.decode(barcode, null);
                            } else {
                                this.pendingScanField.setTag(R.id.extra_info_tag, "");
                            }
                        }
                        // Focus moves to the field, with the cursor after the last character.
                        this.pendingScanField.setText(barcode);
                        EditText input = this.pendingScanField;
                        input.requestFocus();
                        input.setSelection(input.getText().toString().length());
                    }
                }
            }
        }
    }

    /**
     * Called through BarcodeListener. When the tracker is not ready its reference is dropped, and
     * the next resume builds a new one through checkPermissions.
     */
    @Override
    public void restartScanner() {
        if (!this.permissionChecker.isReady()) {
            this.permissionChecker = null;
        }
    }
}
