/*
 * Builds a questionnaire screen at run time from a JSON question list in the launching intent,
 * pre-fills it from answers stored for a family member, and returns the answers as JSON holding an
 * "r" array of id/valor entries. onCreate reads the extras and styles the toolbar, then
 * loadQuestions parses the list, flat or nested, and creates one view block per question. Answers
 * are held in editTexts, radioAnswers, checkBoxAnswers and locations, and radio choices show or
 * hide dependent questions through resetDependent. Scan fields round-trip through
 * QrScannerExtraInfoActivity into pendingEditText, and submitAnswers validates everything before
 * finishing with RESULT_OK.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.dosQRCCQ;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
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
import ve.jmtsolutiontechnologyca.veqr.model.Question2;
import ve.jmtsolutiontechnologyca.veqr.model.LocationSelection;
import ve.jmtsolutiontechnologyca.veqr.model.FamilyMember;
import ve.jmtsolutiontechnologyca.veqr.model.Region;
import ve.jmtsolutiontechnologyca.veqr.model.Option2;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;

/**
 * Launched for a result. submitAnswers finishes with RESULT_OK after putting extra_info, barcode,
 * cedula and cedula2 into the launching intent, while the toolbar back arrow and the back key
 * finish with RESULT_CANCELED and no data. onCreate must run readIntentExtras, setupViews and
 * loadQuestions in that order, because each step reads fields the previous one set.
 */
public class ExtraInfoCCQActivity extends AppCompatActivity {
    /**
     * Sent back unchanged in the result, and sent to the scanner when non-null. Together with
     * registerId and cedula2 it keys the findFamilyMember lookup that supplies stored answers.
     */
    private String cedula;
    private String cedula2;
    /**
     * Raw question list from the "questions" extra. loadQuestions parses it once, and isQuestions
     * decides whether it is read in the flat format or by parseQuestionsArray in the nested one.
     */
    private String questionsJson;
    /**
     * From the "register_id" extra. It is used in the stored-answer lookup and passed to the
     * scanner as "registerModelId".
     */
    private String registerId;
    /**
     * From the "barcode" extra. Only submitAnswers reads it, and it copies it into the result
     * unchanged; onActivityResult uses a local of the same name for the scanned text.
     */
    private String barcode;
    /**
     * The scan field whose icon was tapped last. It is set just before the scanner starts and read
     * in onActivityResult; a result that arrives while it is null is dropped.
     */
    private EditText pendingEditText;
    /**
     * All parsed questions in display order, parents before their dependents. Besides driving the
     * build, it is searched by id in isRequired, resetDependent and submitAnswers, so the visible
     * flags held here decide what is validated and sent.
     */
    private List<Question2> questions;
    private TextView cedulaView;
    /**
     * Every text and scan field (types 2, 3 and 4) in creation order. Each EditText's id is its
     * question id and its plain tag is the pattern string. submitAnswers walks this list first, so
     * the top-most invalid field is the one reported.
     */
    private List<EditText> editTexts;
    /**
     * Question id to chosen option id, for radio groups (type 0) and single pickers (type 5). A
     * null value means nothing picked yet, -1 is an unchecked RadioGroup, and -2 marks a hidden or
     * cleared question that submitAnswers neither requires nor sends.
     */
    Map<Integer, Integer> radioAnswers;
    /**
     * Question id to the list of ticked option ids, for checkbox groups (type 1) and multi pickers
     * (type 7). The value stays null until a box changes or an answer is restored; resetDependent
     * replaces it with an empty list.
     */
    Map<Integer, List<Integer>> checkBoxAnswers;
    /**
     * From "is_questions", default 1. Non-zero means the flat format with "pregunta",
     * "descripcion" and "tipo" keys; zero sends the list through parseQuestionsArray, which reads
     * short keys and nested "ps" children.
     */
    private int isQuestions;
    /**
     * Stored answers by question id, each "valor" kept in its string form: a number as "14", a
     * checkbox list as "[3,5]", a location as its JSON object text. It is filled before parsing,
     * because parseQuestionsArray uses it to decide visibility.
     */
    private Map<Integer, String> savedAnswers;
    /**
     * From the "type" extra, default -1. It picks the fallback theme colour (0, 1, 2, or anything
     * else) when color is null, and it is forwarded to the scanner.
     */
    private int type;
    /**
     * Pixel sizes of 20, 10, 5 and 15 dp, computed once in readIntentExtras and used for margins
     * throughout the generated form.
     */
    private int spacingLarge;
    private int spacingSmall;
    private int spacingTiny;
    private int spacingMedium;
    /**
     * Optional colour string from the "color" extra, parsed with Color.parseColor wherever it is
     * used, so it must be a form that method accepts. When a location question is built while it
     * is null, it is filled with the global colour, and blocks built later and scanner launches
     * then see that value.
     */
    String color;
    /** Colour of the picker dialogs' titles, chosen by the pickers on first use. */
    String titleColor;
    /**
     * Holds two different strings. During loadQuestions it holds the stored "r" array text, and
     * submitAnswers overwrites it with the full result object before sending it as extra_info.
     */
    private String resultJson;
    private LinearLayout contentLayout;
    private ScrollView scrollView;
    /**
     * Question id to the view that receives required-field errors and colour resets. For radio and
     * checkbox groups this is the title TextView, and only when the title is non-empty; for
     * pickers it is the EditText.
     */
    private Map<Integer, View> answerViews;
    /**
     * One LocationSelection per location question (type 6), with the list created on first use.
     * Each entry links the three inputs with the chosen region ids and the show and require flags;
     * submitAnswers reads the ids rather than the input text.
     */
    private List<LocationSelection> locations;
    /**
     * Default text colours of a freshly created TextView. They are captured on the first labelled
     * radio or checkbox question and restored on labels whenever an answer changes or a question
     * is reset.
     */
    private ColorStateList hintTextColors;

    /**
     * Compiles the pattern on every call and requires the whole input to match, unlike the
     * find-based checks used for pattern arrays. For example "\\d{3}" accepts "123" but rejects
     * "1234" and "a123". An invalid pattern makes Pattern.compile throw PatternSyntaxException.
     */
    private boolean matches(String pattern, String s) {
        // Create a Pattern object
        Pattern r = Pattern.compile(pattern);

        // Now create matcher object.
        Matcher m = r.matcher(s);
        return m.matches();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readIntentExtras();
        setupViews();
        loadQuestions();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Inflates extra_info_view, wires the back arrow, the toolbar check and the floating button,
     * and tints the title and floating button from color or from the type colour. It also stores
     * cedulaView, contentLayout and scrollView for the build and for scrolling to errors.
     */
    private void setupViews() {
        setContentView(R.layout.extra_info_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        ImageView toolbar_back = findViewById(R.id.toolbar_back);
        IconDrawable eyeImage = new IconDrawable(this);
        eyeImage.setIcon(IconResources.Icon.ic_arrow_left);
        eyeImage.setColor(getResources().getColor(R.color.colorPrimaryDark));
        eyeImage.setSizeDp(36);
        toolbar_back.setImageDrawable(eyeImage);
        // Cancels without data, the same as onBackPressed, so any answers on screen are discarded.
        toolbar_back.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        cedulaView = findViewById(R.id.textView_cedula);
        TextView textViewTitle = findViewById(R.id.textView_title);
        contentLayout = findViewById(R.id.content_data);
        scrollView = findViewById(R.id.scrollView);
        ImageView toolbar_accept = findViewById(R.id.toolbar_accept);
        IconDrawable checkImage = new IconDrawable(this);
        checkImage.setIcon(IconResources.Icon.ic_check);
        checkImage.setColor(getResources().getColor(R.color.colorPrimaryDark));
        checkImage.setSizeDp(36);
        toolbar_accept.setImageDrawable(checkImage);
        toolbar_accept.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                submitAnswers();
            }
        });

        // The toolbar check and this button both call submitAnswers, which either shows one error
        // and stays on screen, or finishes with the result.
        FloatingActionButton floatingAddButton = findViewById(R.id.floatingAddButton);
        IconDrawable checkImage1 = new IconDrawable(this);
        checkImage1.setIcon(IconResources.Icon.ic_check);
        checkImage1.setColor(getResources().getColor(R.color.white));
        checkImage1.setSizeDp(36);
        floatingAddButton.setImageDrawable(checkImage1);
        floatingAddButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                submitAnswers();
            }
        });
        ColorStateList colorStateList;
        // color overrides the theme in every arm; only the fallback differs by type. For example,
        // type 1 with no color uses the personal colour, type 7 or the default -1 uses
        // special_grupo, and any type with color "#00AA00" uses that colour.
        switch (type) {
            case 0:
                if (color != null) {
                    colorStateList = ColorStateList.valueOf(Color.parseColor(color));
                    textViewTitle.setTextColor(colorStateList);
                    floatingAddButton.setBackgroundTintList(colorStateList);
                }else {
                    textViewTitle.setTextColor(getResources().getColor(R.color.global));
                    floatingAddButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.global));
                }
                break;
            case 1:
                if (color != null) {
                    colorStateList = ColorStateList.valueOf(Color.parseColor(color));
                    textViewTitle.setTextColor(colorStateList);
                    floatingAddButton.setBackgroundTintList(colorStateList);
                }else {
                    textViewTitle.setTextColor(getResources().getColor(R.color.personal));
                    floatingAddButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.personal));
                }
                break;
            case 2:
                if (color != null) {
                    colorStateList = ColorStateList.valueOf(Color.parseColor(color));
                    textViewTitle.setTextColor(colorStateList);
                    floatingAddButton.setBackgroundTintList(colorStateList);
                }else {
                    textViewTitle.setTextColor(getResources().getColor(R.color.special));
                    floatingAddButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special));
                }
                break;
            default:
                if (color != null) {
                    colorStateList = ColorStateList.valueOf(Color.parseColor(color));
                    textViewTitle.setTextColor(colorStateList);
                    floatingAddButton.setBackgroundTintList(colorStateList);
                } else {
                    textViewTitle.setTextColor(getResources().getColor(R.color.special_grupo));
                    floatingAddButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special_grupo));
                }
        }
    }

    /**
     * Restores stored answers into savedAnswers, parses the question list into questions, then
     * creates one block per question in contentLayout and records each answer holder. Parsing
     * finishes before any view is created, and both run inside one try. A JSONException while
     * parsing therefore leaves the form empty, while one during building stops the build at the
     * question that raised it.
     */
    private void loadQuestions() {
        // cedula2 is the person the answers are about (cedula is the family head's).
        cedulaView.setText(cedula2);
        // The lookup uses the register id and both person fields. When no record exists,
        // savedAnswers stays empty and every field starts blank.
        FamilyMember familyMember = DatabaseProvider.getInstance(this).getDao().findFamilyMember(registerId, cedula, cedula2);
        if (familyMember != null) {
            // extraInfo must be a JSON object with an "r" array. Any failure, including no "r"
            // key, leaves resultJson empty so nothing is restored.
            try {
                JSONObject particular = new JSONObject(familyMember.extraInfo);
                resultJson = particular.getJSONArray("r").toString();
            } catch (Exception e) {
                resultJson = "";
            }
            // Each entry needs an int "id" and a "valor". getString turns numbers, arrays and
            // objects into text, so {"id":7,"valor":[3,5]} stores "[3,5]" under 7. A later entry
            // with the same id replaces an earlier one, and a malformed entry ends the loop but
            // keeps the entries read before it.
            if (!resultJson.isEmpty()) {
                try {
                    JSONArray jsonArray = new JSONArray(resultJson);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObjectAnswer = jsonArray.getJSONObject(i);
                        int idAnswer = jsonObjectAnswer.getInt("id");
                        String valueAnswer = jsonObjectAnswer.getString("valor");
                        savedAnswers.put(idAnswer, valueAnswer);
                    }
                } catch (JSONException e) {
                }
            }
        }
        // Starts a fresh list, since parseQuestionsArray and the flat loop below only append to
        // it.
        questions = new ArrayList<>();
        try {
            // Flat format: each element has "id", "pregunta", "descripcion" and "tipo", read with
            // getters that throw when a key is absent. visible is not set in this branch, so each
            // question keeps Question2's default.
            if (isQuestions != 0) {
                JSONArray questionsArray = new JSONArray(questionsJson);
                for (int i = 0; i < questionsArray.length(); i++) {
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
                    // The flat format names the pattern "pattern", where the nested format uses
                    // "v". Both end up in question.pattern and later in the EditText's tag.
                    if (jsonObject.has("pattern")) {
                        question.pattern = jsonObject.getString("pattern");
                    }
                    // Options here use "id" and "label". The order of the array is the order of
                    // the radio buttons, checkboxes and picker entries.
                    if (jsonObject.has("opciones")) {
                        JSONArray options = jsonObject.getJSONArray("opciones");
                        for (int j = 0; j < options.length(); j++) {
                            Option2 option = new Option2();
                            JSONObject optionJsonObject = options.getJSONObject(j);
                            option.id = optionJsonObject.getInt("id");
                            option.label = optionJsonObject.getString("label");
                            question.options.add(option);
                        }
                    }
                    // "nlm" sets how many of state, municipality and city are shown, and "nlr"
                    // sets how many are required. Each is handled as 1 to 3 in the build below.
                    if (jsonObject.has("nlm")) {
                        question.locationLevels = jsonObject.getInt("nlm");
                    }
                    if (jsonObject.has("nlr")) {
                        question.requiredLocationLevels = jsonObject.getInt("nlr");
                    }
                    this.questions.add(question);
                }
            } else {
                // Nested format: roots get parent 0 and visible true, and dependents are appended
                // right after their parent.
                parseQuestionsArray(new JSONArray(questionsJson), 0, true);
            }
            // Blocks are added to contentLayout in list order, so nested dependents appear
            // directly below the question that controls them.
            for (int i = 0; i < questions.size(); i++) {
                Question2 question = questions.get(i);
                // Types handled: 0 radio group, 1 checkboxes, 2 single-line text, 3 multi-line
                // text, 4 text with scanner, 5 single-choice picker, 6 location, 7 multi-choice
                // picker, 8 HTML text block. Other type values create nothing.
                switch (question.type) {
                    case 0: {
                        // radioAnswers is already created in readIntentExtras; checkBoxAnswers and
                        // locations are the ones created lazily below.
                        if (radioAnswers == null) radioAnswers = new HashMap<>();
                        LinearLayout horizontalLayout = new LinearLayout(this);
                        horizontalLayout.setOrientation(LinearLayout.VERTICAL);
                        // The container's id is the question id, so resetDependent can find it
                        // with findViewById and toggle its visibility. findViewById returns the
                        // first view in tree order with that id, so option ids used as button ids
                        // should differ from question ids.
                        horizontalLayout.setId(question.id);
                        if (question.visible) {
                            horizontalLayout.setVisibility(View.VISIBLE);
                        } else {
                            horizontalLayout.setVisibility(View.GONE);
                        }
                        // Only a non-empty title creates the label and its answerViews entry;
                        // without one, answerViews has no entry for this question.
                        if (!question.title.isEmpty()) {
                            TextView textViewPregunta = new TextView(this);
                            // Read before setTextColor below, so it captures the theme default
                            // rather than hintColor.
                            if (hintTextColors == null) {
                                hintTextColors = textViewPregunta.getTextColors();
                            }
                            answerViews.put(question.id, textViewPregunta);
                            // Screens at or above DENSITY_XHIGH (320 dpi) get larger text: 18 sp
                            // titles and 16 sp descriptions instead of 16 and 12. The same density
                            // test sets text sizes in the other blocks.
                            if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
                                textViewPregunta.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                            } else {
                                textViewPregunta.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            }
                            textViewPregunta.setTextColor(getResources().getColor(R.color.hintColor));
                            textViewPregunta.setText(question.title);
                            horizontalLayout.addView(textViewPregunta);
                        }
                        if (!question.description.isEmpty()) {
                            TextView textViewDescription = new TextView(this);
                            textViewDescription.setText(question.description);
                            if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
                                textViewDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            } else {
                                textViewDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            }
                            textViewDescription.setTextColor(getResources().getColor(R.color.hintColorClaro));
                            horizontalLayout.addView(textViewDescription);
                        }
                        // The container is added to contentLayout, and the question registered in
                        // radioAnswers, only inside this block. A radio question without options
                        // therefore produces no view and no answer.
                        if (!question.options.isEmpty()) {
                            RadioGroup radioGroup = new RadioGroup(this);
                            // Stores the new choice, restores the label colour and re-evaluates
                            // dependents. The listener is attached before the buttons are added,
                            // and RadioGroup.addView adopts an already-checked button and reports
                            // it. A restored answer therefore also runs this code and updates
                            // dependent visibility during the build.
                            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(RadioGroup group, int checkedId) {
                                    radioAnswers.put(question.id, checkedId);
                                    View view = answerViews.get(question.id);
                                    if (view instanceof TextView) {
                                        ((TextView) view).setTextColor(hintTextColors);
                                    }
                                    resetDependent(checkedId, question.id);
                                }
                            });
                            for (int j = 0; j < question.options.size(); j++) {
                                Option2 option = question.options.get(j);
                                RadioButton radioButton = new AppCompatRadioButton(this);
                                radioButton.setText(option.label);
                                radioButton.setId(option.id);
                                radioButton.setTextColor(AppCompatResources.getColorStateList(this, R.color.textColor));
                                // The saved value is compared as an integer with the option id; a
                                // value that is not an integer is ignored and leaves the buttons
                                // unchecked.
                                if (savedAnswers.containsKey(question.id)) {
                                    try {
                                        if (Integer.parseInt(savedAnswers.get(question.id)) == option.id) {
                                            radioButton.setChecked(true);
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                                radioGroup.addView(radioButton);
                            }
                            ViewGroup.LayoutParams viewGroupParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                            ((LinearLayout.LayoutParams) viewGroupParams).topMargin = this.spacingSmall;
                            ((LinearLayout.LayoutParams) viewGroupParams).bottomMargin = this.spacingLarge;
                            horizontalLayout.addView(radioGroup, viewGroupParams);
                            contentLayout.addView(horizontalLayout);
                            // Overwrites whatever the listener stored during the build. A visible
                            // question gets the group's checked id, or -1 when nothing is checked,
                            // and a hidden one gets -2 so submitAnswers skips it.
                            radioAnswers.put(question.id, question.visible ? radioGroup.getCheckedRadioButtonId() : -2);
                        }
                    }
                    break;
                    case 1: {
                        LinearLayout verticalLayout = new LinearLayout(this);
                        verticalLayout.setOrientation(LinearLayout.VERTICAL);
                        verticalLayout.setId(question.id);
                        if (question.visible) {
                            verticalLayout.setVisibility(View.VISIBLE);
                        } else {
                            verticalLayout.setVisibility(View.GONE);
                        }
                        if (checkBoxAnswers == null) {
                            checkBoxAnswers = new HashMap<>();
                        }

                        if (!question.title.isEmpty()) {
                            TextView textViewPregunta = new TextView(this);
                            if (hintTextColors == null) {
                                hintTextColors = textViewPregunta.getTextColors();
                            }
                            answerViews.put(question.id, textViewPregunta);
                            textViewPregunta.setText(question.title);
                            if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
                                textViewPregunta.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                            } else {
                                textViewPregunta.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            }
                            textViewPregunta.setTextColor(getResources().getColor(R.color.hintColor));
                            verticalLayout.addView(textViewPregunta);
                        }
                        if (!question.description.isEmpty()) {
                            TextView textViewDescription = new TextView(this);
                            textViewDescription.setText(question.description);
                            if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
                                textViewDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            } else {
                                textViewDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            }
                            textViewDescription.setTextColor(getResources().getColor(R.color.hintColorClaro));
                            verticalLayout.addView(textViewDescription);
                        }
                        if (!question.options.isEmpty()) {
                            LinearLayout verticalLayout1 = new LinearLayout(this);
                            verticalLayout1.setOrientation(LinearLayout.VERTICAL);
                            // Registers the question with a null list, which submitAnswers treats
                            // as unanswered until the first tick replaces it.
                            checkBoxAnswers.put(question.id, null);
                            for (int j = 0; j < question.options.size(); j++) {
                                Option2 option = question.options.get(j);
                                CheckBox checkBox = new CheckBox(this);
                                checkBox.setText(option.label);
                                checkBox.setId(option.id);
                                // Keeps the ticked ids without duplicates, in tick order: ticking
                                // 12 then 15 gives [12, 15], and unticking 12 leaves [15].
                                // Integer.valueOf makes remove drop the value rather than the
                                // element at that index. Checkbox changes do not call
                                // resetDependent.
                                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        View view = answerViews.get(question.id);
                                        if (view instanceof TextView) {
                                            ((TextView) view).setTextColor(hintTextColors);
                                        }
                                        List<Integer> checkedIds = checkBoxAnswers.get(question.id);
                                        if (checkedIds == null) {
                                            checkedIds = new ArrayList<>();
                                        }
                                        if (isChecked) {
                                            if (!checkedIds.contains(buttonView.getId())) {
                                                checkedIds.add(buttonView.getId());
                                            }
                                        } else {
                                            if (checkedIds.contains(buttonView.getId())) {
                                                checkedIds.remove(Integer.valueOf(buttonView.getId()));
                                            }
                                        }
                                        checkBoxAnswers.put(question.id, checkedIds);
                                    }
                                });
                                // The saved value must be a JSON array of ints, and each box whose
                                // id appears in it is ticked. The listener is already attached, so
                                // the tick fills checkBoxAnswers too. Any parse error leaves the
                                // box unticked.
                                if (savedAnswers.containsKey(question.id)) {
                                    try {
                                        String values = savedAnswers.get(question.id);
                                        JSONArray savedVals = new JSONArray(values);
                                        for (int k = 0; k < savedVals.length(); k++) {
                                            Integer savedVal = savedVals.getInt(k);
                                            if (savedVal.intValue() == option.id) {
                                                checkBox.setChecked(true);
                                            }
                                        }
                                    } catch (Exception e) {
                                    }


                                }
                                checkBox.setTextColor(AppCompatResources.getColorStateList(this, R.color.textColor));
                                verticalLayout1.addView(checkBox);
                            }
                            ViewGroup.LayoutParams viewGroupParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                            ((LinearLayout.LayoutParams) viewGroupParams).topMargin = this.spacingSmall;
                            ((LinearLayout.LayoutParams) viewGroupParams).bottomMargin = this.spacingLarge;
                            verticalLayout.addView(verticalLayout1, viewGroupParams);
                            contentLayout.addView(verticalLayout);
                            if (checkBoxAnswers.get(question.id) != null) {
                                checkBoxAnswers.put(question.id, checkBoxAnswers.get(question.id));
                            }
                        }
                    }
                        break;
                    // An HTML block from question.title under a 1dp divider. It has no id and no
                    // answer, and it is skipped when the text is empty.
                    case 8:
                        if (!question.title.isEmpty()) {
                            LinearLayout verticalLayout2 = new LinearLayout(this);
                            LinearLayout lineView = new LinearLayout(this);
                            // A full-width rule 1 dp high, converted to pixels and added straight
                            // to contentLayout, outside the text container.
                            LinearLayout.LayoutParams paramsTopView = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()), 1);
                            lineView.setLayoutParams(paramsTopView);
                            lineView.setBackgroundColor(ContextCompat.getColor(this, R.color.hintColorClaro));
                            contentLayout.addView(lineView);
                            verticalLayout2.setOrientation(LinearLayout.VERTICAL);
                            ViewGroup.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                            ((LinearLayout.LayoutParams) params2).bottomMargin = spacingMedium;
                            ((LinearLayout.LayoutParams) params2).leftMargin = 0;
                            ((LinearLayout.LayoutParams) params2).rightMargin = 0;
                            ((LinearLayout.LayoutParams) params2).topMargin = spacingMedium;
                            TextView descriptionTextView = new TextView(this);
                            // The title is read as HTML, so markup such as <b> renders as styling
                            // rather than as literal tags.
                            Spanned result = Html.fromHtml(question.title);
                            descriptionTextView.setText(result);
                            descriptionTextView.setLayoutParams(params2);
                            if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
                                descriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            } else {
                                descriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            }
                            descriptionTextView.setTextColor(ContextCompat.getColor(this, R.color.hintColor));
                            descriptionTextView.setLineSpacing(1.0f, 1.2f);
                            verticalLayout2.addView(descriptionTextView);
                            contentLayout.addView(verticalLayout2);
                        }
                        break;

                    // Text answers. Type 4 builds its own block from an inflated layout with a
                    // scan icon and leaves with the break inside that block, so the shared code
                    // after it serves only types 2 and 3.
                    case 2:
                    case 3:
                    case 4: {
                        final LinearLayout verticalLayout2 = new LinearLayout(this);
                        verticalLayout2.setOrientation(LinearLayout.VERTICAL);
                        verticalLayout2.setId(question.id);
                        if (question.visible) {
                            verticalLayout2.setVisibility(View.VISIBLE);
                        } else {
                            verticalLayout2.setVisibility(View.GONE);
                        }
                        if (question.type == 4) {
                            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            LinearLayout rootLayout = (LinearLayout) inflater.inflate(R.layout.text_input_for_scanner_layout_view, null, false);
                            final TextInputLayout mInpLayout = (TextInputLayout) rootLayout.findViewById(R.id.InpLayoutName);
                            final EditText mInputView = (EditText) rootLayout.findViewById(R.id.editText);
                            // Field identity used later. The id is the question id, which
                            // resetDependent and submitAnswers match on, and the plain tag holds
                            // the pattern text. R.id.extra_info_tag keeps the raw stored or
                            // scanned value, and key -1 keeps the index of the expression that
                            // extracted the shown text.
                            mInputView.setId(question.id);
                            mInputView.setTag(question.pattern);
                            // Any edit removes the error shown on this field, so an error from
                            // submitAnswers disappears once the user types.
                            mInputView.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    mInpLayout.setErrorEnabled(false);
                                    mInpLayout.setError(null);
                                }
                            });
                            // Added before the saved value is restored, which keeps editTexts in
                            // screen order.
                            editTexts.add(mInputView);
                            if (savedAnswers.containsKey(question.id)) {
                                String idValue = savedAnswers.get(question.id);
                                if (idValue != null && !idValue.isEmpty()) {
                                    JSONArray regExpArray;
                                    try {
                                        // A pattern counts as an expression list only when it
                                        // parses as a JSON array whose first element is an object.
                                        // A plain regex, null or an empty array all fall back to
                                        // the empty list.
                                        regExpArray = new JSONArray(question.pattern);
                                        if (regExpArray.getJSONObject(0) == null) {
                                            regExpArray = new JSONArray();
                                        }
                                    } catch (Exception e) {
                                        regExpArray = new JSONArray();
                                    }
                                    // With no expression list, an encoded saved value is shown
                                    // decoded. The raw form is kept in the tag, so submitAnswers
                                    // can send it back unchanged if the text is not edited.
                                    if (regExpArray.length() == 0) {
                                        if (AppUtils.isEncoded(idValue)) {
                                            mInputView.setTag(R.id.extra_info_tag, idValue);
                                            idValue = AppUtils.decode(idValue, null);
                                        }
                                    } else {
                                        // The first expression that extracts "data" from the saved value wins
                                        for (int k = 0; k < regExpArray.length(); k++) {
                                            int typeTemp;
                                            Pattern parser2;
                                            Matcher res = null;
                                            String text = null;
                                            try {
                                                JSONObject obj = regExpArray.getJSONObject(k);
                                                // Each element is {"exp": regex, "des": flag}. With
                                                // "des" 0 or absent, the regex is searched in the
                                                // raw value; with any other "des", the value is
                                                // Base64-decoded first and the regex is searched in
                                                // the decoded text. The regex must define a named
                                                // group "data".
                                                typeTemp = obj.has("des") ? obj.getInt("des") : 0;
                                                parser2 = Pattern.compile(obj.has("exp") ? obj.getString("exp") : "");
                                                if (typeTemp == 0) {
                                                    res = parser2.matcher(idValue);
                                                    if (!res.find()) {
                                                        continue;
                                                    }
                                                } else {
                                                    byte[] data = Base64.decode(idValue, Base64.NO_WRAP);
                                                    text = new String(data);
                                                }
                                            } catch (Exception ex) {
                                                // A bad element, an invalid regex or undecodable
                                                // Base64 ends the whole search, while a miss or an
                                                // empty "data" group moves on to the next
                                                // expression. If nothing extracts, the raw value is
                                                // shown as saved and no tags are set.
                                                break;
                                            }
                                            String data2;
                                            try {
                                                if (typeTemp != 0) {
                                                    res = parser2.matcher(text);
                                                    if (!res.find()) {
                                                        continue;
                                                    }
                                                }
                                                // Example: expression "ID=(?<data>\\d+)" on the
                                                // saved value "ID=123;X" finds "123", so the field
                                                // shows 123 while the tag keeps ID=123;X. A regex
                                                // without a "data" group makes group throw, and the
                                                // next expression is tried.
                                                data2 = res.group("data");
                                                if (data2 == null || data2.isEmpty()) {
                                                    continue;
                                                }
                                                mInputView.setTag(R.id.extra_info_tag, idValue);
                                            } catch (Exception ex) {
                                                continue;
                                            }
                                            try {
                                                // Records which expression matched. submitAnswers
                                                // uses this index to re-extract from the raw value
                                                // and tell whether the user changed the text.
                                                mInputView.setTag(-1, Integer.valueOf(k));
                                                idValue = data2;
                                                break;
                                            } catch (Exception ex) {
                                            }
                                        }
                                    }
                                    // Setting the text fires the watcher above, which only clears
                                    // the error.
                                    mInputView.setText(idValue);
                                }
                            }
                            ImageView imgView = (ImageView) rootLayout.findViewById(R.id.imageView_qr);
                            imgView.setOnClickListener(new SafeClickListener() {
                                @Override
                                public void onSafeClick(View v) {
                                    // Remembers this field in pendingEditText before starting the
                                    // scanner, so onActivityResult knows where the scan goes. The
                                    // question's pattern is sent along, and onActivityResult
                                    // parses the "pattern" it finds in the result extras.
                                    Intent intent = new Intent(ExtraInfoCCQActivity.this, QrScannerExtraInfoActivity.class);
                                    intent.putExtra("type", type);
                                    // cedula is sent only when non-null, whereas color is always
                                    // put, possibly as null. 2481 is the request code that
                                    // onActivityResult checks.
                                    if (cedula != null) {
                                        intent.putExtra("cedula", cedula);
                                    }
                                    intent.putExtra("color", color);
                                    pendingEditText = mInputView;
                                    intent.putExtra("registerModelId", registerId);
                                    intent.putExtra("pattern", question.pattern);
                                    startActivityForResult(intent, 2481);
                                }
                            });
                            ColorStateList colorStateList;
                            IconDrawable imgViewIcon;
                            // question.type is 4 inside this branch, so the default arm is the one
                            // that runs: the scan icon takes color when it is set, otherwise
                            // special_grupo.
                            switch (question.type) {
                                case 0:
                                    if (color == null) {
                                        imgViewIcon = new IconDrawable(this);
                                        imgViewIcon.setIcon(IconResources.Icon.ic_scaner_lite);
                                        imgViewIcon.setColor(getResources().getColor(R.color.global));
                                        imgViewIcon.setSizeDp(36);
                                        imgView.setImageDrawable(imgViewIcon);
                                    } else {
                                        colorStateList = ColorStateList.valueOf(Color.parseColor(color));
                                        imgViewIcon = new IconDrawable(this);
                                        imgViewIcon.setIcon(IconResources.Icon.ic_scaner_lite);
                                        imgViewIcon.setColor(colorStateList.getDefaultColor());
                                        imgViewIcon.setSizeDp(36);
                                        imgView.setImageDrawable(imgViewIcon);
                                    }
                                    break;
                                case 1:
                                    if (color == null) {
                                        imgViewIcon = new IconDrawable(this);
                                        imgViewIcon.setIcon(IconResources.Icon.ic_scaner_lite);
                                        imgViewIcon.setColor(getResources().getColor(R.color.personal));
                                        imgViewIcon.setSizeDp(36);
                                        imgView.setImageDrawable(imgViewIcon);
                                    } else {
                                        colorStateList = ColorStateList.valueOf(Color.parseColor(color));
                                        imgViewIcon = new IconDrawable(this);
                                        imgViewIcon.setIcon(IconResources.Icon.ic_scaner_lite);
                                        imgViewIcon.setColor(colorStateList.getDefaultColor());
                                        imgViewIcon.setSizeDp(36);
                                        imgView.setImageDrawable(imgViewIcon);
                                    }
                                    break;
                                case 2:
                                    if (color == null) {
                                        imgViewIcon = new IconDrawable(this);
                                        imgViewIcon.setIcon(IconResources.Icon.ic_scaner_lite);
                                        imgViewIcon.setColor(getResources().getColor(R.color.special));
                                        imgViewIcon.setSizeDp(36);
                                        imgView.setImageDrawable(imgViewIcon);
                                    } else {
                                        colorStateList = ColorStateList.valueOf(Color.parseColor(color));
                                        imgViewIcon = new IconDrawable(this);
                                        imgViewIcon.setIcon(IconResources.Icon.ic_scaner_lite);
                                        imgViewIcon.setColor(colorStateList.getDefaultColor());
                                        imgViewIcon.setSizeDp(36);
                                        imgView.setImageDrawable(imgViewIcon);
                                    }
                                    break;
                                default:
                                    if (color == null) {
                                        imgViewIcon = new IconDrawable(this);
                                        imgViewIcon.setIcon(IconResources.Icon.ic_scaner_lite);
                                        imgViewIcon.setColor(getResources().getColor(R.color.special_grupo));
                                        imgViewIcon.setSizeDp(36);
                                        imgView.setImageDrawable(imgViewIcon);
                                    } else {
                                        colorStateList = ColorStateList.valueOf(Color.parseColor(color));
                                        imgViewIcon = new IconDrawable(this);
                                        imgViewIcon.setIcon(IconResources.Icon.ic_scaner_lite);
                                        imgViewIcon.setColor(colorStateList.getDefaultColor());
                                        imgViewIcon.setSizeDp(36);
                                        imgView.setImageDrawable(imgViewIcon);
                                    }
                                    break;

                            }

                            // The title becomes the floating hint of the input rather than a
                            // separate label.
                            mInpLayout.setHint(question.title);
                            ViewGroup.LayoutParams viewGroupParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT, 1);

                            ((LinearLayout.LayoutParams) viewGroupParams).bottomMargin = spacingLarge;
                            verticalLayout2.addView(rootLayout, viewGroupParams);


                            // A negative top margin of one spacingLarge cancels the input's 20 dp
                            // bottom margin, pulling the description right under the field. Its
                            // own 15 dp bottom margin then separates the next block. At density
                            // 2.0 that is -40 px on top and 30 px below.
                            ViewGroup.LayoutParams lParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                            ((LinearLayout.LayoutParams) lParam).bottomMargin = spacingMedium;
                            ((LinearLayout.LayoutParams) lParam).leftMargin = 0;
                            ((LinearLayout.LayoutParams) lParam).rightMargin = 0;
                            ((LinearLayout.LayoutParams) lParam).topMargin = -spacingLarge;
                            if (!question.description.isEmpty()) {
                                TextView textViewPregunta = new TextView(this);
                                textViewPregunta.setText(question.description);
                                textViewPregunta.setLayoutParams(lParam);
                                if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
                                    textViewPregunta.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                } else {
                                    textViewPregunta.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                }
                                textViewPregunta.setTextColor(getResources().getColor(R.color.hintColorClaro));
                                verticalLayout2.addView(textViewPregunta);
                            }
                            contentLayout.addView(verticalLayout2);
                            break;
                        }
                        // Types 2 and 3 build the input in code instead of inflating a layout.
                        final TextInputLayout mInpLayout = new TextInputLayout(this);
                        EditText mInputView = new EditText(this);
                        mInputView.setId(question.id);
                        mInputView.setTag(question.pattern);
                        // Type 3 allows several lines of text.
                        if (question.type == 3) {
                            mInputView.setSingleLine(false);
                        }
                        mInputView.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                mInpLayout.setErrorEnabled(false);
                                mInpLayout.setError(null);
                            }
                        });
                        // Type 2 maps "te" to a keyboard: 0 capitalised text, 1 digits, 2 phone, 3
                        // email, 4 hidden password, 5 signed decimal, and 6 an upper-case filter
                        // with the default keyboard. Other values keep the EditText default.
                        if (question.type == 2) {
                            switch (question.inputType) {
                                case 0:
                                    mInputView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                                    break;
                                case 1:
                                    mInputView.setInputType(InputType.TYPE_CLASS_NUMBER);
                                    break;
                                case 2:
                                    mInputView.setInputType(InputType.TYPE_CLASS_PHONE);
                                    break;
                                case 3:
                                    mInputView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                                    break;
                                case 4:
                                    mInputView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                    break;
                                case 5:
                                    mInputView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                                            | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                                    break;
                                case 6:
                                    mInputView.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
                                    break;
                            }
                            // setFilters replaces the whole filter array, so when a length limit
                            // is added the upper-case filter for input type 6 is listed again. For
                            // example, "lc" 10 with "te" 6 gives AllCaps plus a 10-character
                            // limit.
                            if (question.maxLength != 0){
                                mInputView.setFilters(question.inputType == 6
                                        ? new InputFilter[] { new InputFilter.AllCaps(), new InputFilter.LengthFilter(question.maxLength) }
                                        : new InputFilter[] { new InputFilter.LengthFilter(question.maxLength) });
                            }
                        } else {
                            // For multi-line answers, the Enter key inserts a new line instead of
                            // triggering an editor action.
                            mInputView.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                        }

                        if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
                            mInputView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        } else {
                            mInputView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        }
                        mInpLayout.addView(mInputView);
                        mInpLayout.setHint(question.title);
                        // The stored text is shown as it is; text fields of types 2 and 3 do no
                        // decoding or extraction.
                        if (savedAnswers.containsKey(question.id)) {
                            String idValue = savedAnswers.get(question.id);
                            if (!idValue.isEmpty()) {
                                mInputView.setText(idValue);
                            }
                        }
                        editTexts.add(mInputView);
                        // Multi-line answers get their length limit after the saved text is restored
                        if (question.type == 3 && question.maxLength != 0) {
                            // Filters also run on setText, so setting the limit only now keeps a
                            // restored answer that is longer than the limit intact. Only later
                            // typing is capped.
                            mInputView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(question.maxLength) });
                        }
                        LinearLayout.LayoutParams lParamInputEdit = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                        lParamInputEdit.bottomMargin = spacingLarge;
                        lParamInputEdit.leftMargin = -spacingTiny;
                        verticalLayout2.addView(mInpLayout, lParamInputEdit);

                        ViewGroup.LayoutParams lParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                        ((LinearLayout.LayoutParams) lParam).bottomMargin = spacingMedium;
                        ((LinearLayout.LayoutParams) lParam).leftMargin = 0;
                        ((LinearLayout.LayoutParams) lParam).rightMargin = 0;
                        ((LinearLayout.LayoutParams) lParam).topMargin = -spacingLarge;
                        if (!question.description.isEmpty()) {
                            TextView textViewPregunta = new TextView(this);
                            textViewPregunta.setText(question.description);
                            textViewPregunta.setLayoutParams(lParam);
                            if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
                                textViewPregunta.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            } else {
                                textViewPregunta.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            }
                            textViewPregunta.setTextColor(getResources().getColor(R.color.hintColorClaro));
                            verticalLayout2.addView(textViewPregunta);
                        }
                        contentLayout.addView(verticalLayout2);
                    }
                    break;
                    // Single choice shown as a read-only field. The chosen option id lives in
                    // radioAnswers, not in the field text, which only shows its label.
                    case 5: {
                        LinearLayout verticalLayout2 = new LinearLayout(this);
                        verticalLayout2.setOrientation(LinearLayout.VERTICAL);
                        verticalLayout2.setId(question.id);
                        if (question.visible) {
                            verticalLayout2.setVisibility(View.VISIBLE);
                        } else {
                            verticalLayout2.setVisibility(View.GONE);
                        }
                        if (radioAnswers == null) radioAnswers = new HashMap<>();
                        final TextInputLayout mInpLayout = new TextInputLayout(this);
                        final EditText mInputView = new EditText(this);
                        // The field itself receives required errors for this question.
                        answerViews.put(question.id, mInputView);
                        // Stays null until something is picked or restored. submitAnswers reports
                        // a required question with null and skips an optional one.
                        radioAnswers.put(question.id, null);
                        mInputView.setId(question.id);
                        mInputView.setTag(question.pattern);
                        // Not focusable, so a tap reaches the click listener instead of opening a
                        // keyboard. The long-click handler below consumes long presses, so no
                        // text-selection menu appears.
                        mInputView.setFocusable(false);
                        mInputView.setSingleLine();
                        IconDrawable imgViewIcon1 = new IconDrawable(this);
                        imgViewIcon1.setIcon(IconResources.Icon.ic_menu_down);
                        imgViewIcon1.setColor(ColorStateList.valueOf(getResources().getColor(R.color.optionColorListItem)).getDefaultColor());
                        imgViewIcon1.setSizeDp(12);
                        mInputView.setCompoundDrawablesWithIntrinsicBounds(null, null, imgViewIcon1, null);
                        mInputView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                return true;
                            }
                        });
                        // Labels are in option order, so position j in this list corresponds to
                        // question.options.get(j).
                        final List<String> answers = new ArrayList<>();
                        if (!question.options.isEmpty()) {
                            for (int j = 0; j < question.options.size(); j++) {
                                answers.add(question.options.get(j).label);
                            }
                        }
                        mInputView.setOnClickListener(new ListPickerClick(this, answers, mInpLayout, mInputView, question));
                        if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
                            mInputView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        } else {
                            mInputView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        }

                        mInpLayout.addView(mInputView);
                        mInpLayout.setHint(question.title);

                        // The saved value is an option id. Example: saved "14" with options 13
                        // "Yes" and 14 "No" shows No and stores 14 in radioAnswers. An id matching
                        // no option leaves the text empty and the answer null, and a non-number is
                        // ignored.
                        if (savedAnswers.containsKey(question.id)) {
                            String savedAnswerString = savedAnswers.get(question.id);
                            if (!savedAnswerString.isEmpty()) {
                                String str = "";
                                try {
                                    for (int j = 0; j < question.options.size(); j++) {
                                        if (question.options.get(j).id == Integer.valueOf(savedAnswerString).intValue()) {
                                            mInputView.setText(question.options.get(j).label);
                                            radioAnswers.put(question.id, Integer.valueOf(savedAnswerString));
                                            str = "".concat(question.options.get(j).label);
                                            break;
                                        }
                                    }
                                    mInputView.setText(str);
                                } catch (Exception e) {
                                }
                            }
                        }

                        ViewGroup.LayoutParams viewGroupParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT, 1);

                        ((LinearLayout.LayoutParams) viewGroupParams).bottomMargin = spacingLarge;
                        ((LinearLayout.LayoutParams) viewGroupParams).leftMargin = -spacingTiny;
                        verticalLayout2.addView(mInpLayout, viewGroupParams);


                        ViewGroup.LayoutParams lParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                        ((LinearLayout.LayoutParams) lParam).bottomMargin = spacingMedium;
                        ((LinearLayout.LayoutParams) lParam).leftMargin = 0;
                        ((LinearLayout.LayoutParams) lParam).rightMargin = 0;
                        ((LinearLayout.LayoutParams) lParam).topMargin = -spacingLarge;
                        if (!question.description.isEmpty()) {
                            TextView textViewPregunta = new TextView(this);
                            textViewPregunta.setText(question.description);
                            textViewPregunta.setLayoutParams(lParam);
                            if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
                                textViewPregunta.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            } else {
                                textViewPregunta.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            }
                            textViewPregunta.setTextColor(getResources().getColor(R.color.hintColorClaro));
                            verticalLayout2.addView(textViewPregunta);
                        }
                        contentLayout.addView(verticalLayout2);
                    }
                        break;
                    // Location block: up to three read-only picker fields for state, municipality
                    // and city, linked through one LocationSelection. The municipality and city
                    // fields start disabled, and the restore code enables each once the level
                    // above is filled.
                    case 6: {
                        LinearLayout verticalLayout2 = new LinearLayout(this);
                        verticalLayout2.setOrientation(LinearLayout.VERTICAL);
                        verticalLayout2.setId(question.id);
                        if (question.visible) {
                            verticalLayout2.setVisibility(View.VISIBLE);
                        } else {
                            verticalLayout2.setVisibility(View.GONE);
                        }
                        if (!question.title.isEmpty()) {
                            TextView textViewPregunta = new TextView(this);
                            textViewPregunta.setText(question.title);
                            if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
                                textViewPregunta.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                            } else {
                                textViewPregunta.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            }
                            textViewPregunta.setTextColor(getResources().getColor(R.color.hintColor));

                            verticalLayout2.addView(textViewPregunta);
                        }
                        if (!question.description.isEmpty()) {
                            TextView textViewDescription = new TextView(this);
                            textViewDescription.setText(question.description);
                            if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
                                textViewDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            } else {
                                textViewDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            }
                            textViewDescription.setTextColor(getResources().getColor(R.color.hintColorClaro));
                            verticalLayout2.addView(textViewDescription);
                        }
                        // A null color is filled from the global theme colour, written as hex from
                        // the ARGB int; for example 0xFF3366CC becomes "#ff3366cc". The assignment
                        // persists, so blocks built later and scanner launches use it too.
                        try {
                            if (color == null) {
                                color = "#" + Integer.toHexString(ContextCompat.getColor(this, R.color.global));
                            }
                        } catch (Exception ex) {
                            color = "#e12907";
                        }

                        LocationSelection locationSelection = new LocationSelection();
                        locationSelection.questionId = question.id;
                        locationSelection.active = question.visible;
                        // nlm 1 shows only the state, 2 adds the municipality, and 3 adds the
                        // city. Any other value leaves the show flags at LocationSelection's
                        // defaults.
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
                        // nlr sets the required levels the same way. submitAnswers checks state,
                        // municipality and city in that order against these flags.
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

                        TextInputLayout mInpLayout = new TextInputLayout(this);
                        EditText mInputView = new EditText(this);
                        // All three inputs share the question id. findViewById on contentLayout
                        // returns this block's container for that id, because a parent is checked
                        // before its children.
                        mInputView.setId(question.id);
                        mInputView.setFocusable(false);
                        IconDrawable imgViewIcon1 = new IconDrawable(this);
                        imgViewIcon1.setIcon(IconResources.Icon.ic_menu_down);
                        imgViewIcon1.setColor(ColorStateList.valueOf(getResources().getColor(R.color.optionColorListItem)).getDefaultColor());
                        imgViewIcon1.setSizeDp(12);
                        mInputView.setCompoundDrawablesWithIntrinsicBounds(null, null, imgViewIcon1, null);
                        locationSelection.stateInput = mInputView;

                        TextInputLayout mInpLayout1 = new TextInputLayout(this);
                        EditText mInputView1 = new EditText(this);
                        mInputView1.setId(question.id);
                        mInputView1.setFocusable(false);
                        // Municipality and city start disabled; the restore code below enables a
                        // level once the level above it has been resolved.
                        mInputView1.setEnabled(false);
                        IconDrawable imgViewIcon2 = new IconDrawable(this);
                        imgViewIcon2.setIcon(IconResources.Icon.ic_menu_down);
                        imgViewIcon2.setColor(ColorStateList.valueOf(getResources().getColor(R.color.optionColorListItem)).getDefaultColor());
                        imgViewIcon2.setSizeDp(12);
                        mInputView1.setCompoundDrawablesWithIntrinsicBounds(null, null, imgViewIcon2, null);
                        locationSelection.municipalityInput = mInputView1;

                        TextInputLayout mInpLayout2 = new TextInputLayout(this);
                        EditText mInputView2 = new EditText(this);
                        mInputView2.setId(question.id);
                        mInputView2.setFocusable(false);
                        mInputView2.setEnabled(false);
                        IconDrawable imgViewIcon3 = new IconDrawable(this);
                        imgViewIcon3.setIcon(IconResources.Icon.ic_menu_down);
                        imgViewIcon3.setColor(ColorStateList.valueOf(getResources().getColor(R.color.optionColorListItem)).getDefaultColor());
                        imgViewIcon3.setSizeDp(12);
                        mInputView2.setCompoundDrawablesWithIntrinsicBounds(null, null, imgViewIcon3, null);
                        locationSelection.cityInput = mInputView2;
                        if (locations == null) {
                            locations = new ArrayList<>();
                        }
                        // Registered even when the question starts hidden. active mirrors
                        // question.visible, and only active selections are validated and sent.
                        locations.add(locationSelection);
                        // The name lists and region lists for municipality and city start empty
                        // and are passed to the picker listeners. The restore code fills them in
                        // place with clear and addAll, so the listeners hold the same list
                        // objects.
                        List<String> listEntidades = new ArrayList<>();
                        final List<String> listMunicipios = new ArrayList<>();
                        final List<String> listParroquias = new ArrayList<>();
                        // States are loaded through DatabaseHelper once per location question, and
                        // listEntidades holds their names in the same order as listE.
                        final List<Region> listE = DatabaseHelper.getInstance(this).getDao().getStates(false);
                        final List<Region> listM = new ArrayList<>();
                        final List<Region> listP = new ArrayList<>();
                        for (int j = 0; j < listE.size(); j++) {
                            listEntidades.add(listE.get(j).name);
                        }

                        mInputView.setOnClickListener(new StatePickerClick(this, listEntidades, mInpLayout, listE,
                                locationSelection, mInputView, mInputView1, listM, listMunicipios, mInputView2, listP, listParroquias));

                        if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
                            mInputView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        } else {
                            mInputView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        }
                        mInpLayout.addView(mInputView);
                        mInpLayout.setHint(getString(R.string.states));
                        if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
                            mInputView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        } else {
                            mInputView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        }
                        mInputView1.setOnClickListener(new MunicipalityPickerClick(this, listMunicipios, mInpLayout1,
                                listM, locationSelection, mInputView1, mInputView2, listP, listParroquias));
                        mInpLayout1.addView(mInputView1);
                        mInpLayout1.setHint(getString(R.string.municipality));
                        if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
                            mInputView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        } else {
                            mInputView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        }

                        mInputView2.setOnClickListener(new CityPickerClick(this, listParroquias, mInpLayout2,
                                listP, locationSelection, mInputView2));
                        mInpLayout2.addView(mInputView2);
                        mInpLayout2.setHint(getString(R.string.cities));

                        // Restore runs level by level. Municipalities are looked up only in the
                        // list loaded for the restored state, and parishes only in the list for
                        // the restored municipality. Example: with {"e":5,"m":40}, finding state 5
                        // loads its municipalities and 40 is searched there; if state 5 is absent,
                        // listM stays empty and the municipality is not restored either.
                        if (savedAnswers.containsKey(question.id)) {
                            String idSelection = savedAnswers.get(question.id);
                            JSONObject jsonObject = new JSONObject(idSelection);
                            try {
                                if (jsonObject.has("e")) {
                                    int entidadInt = jsonObject.getInt("e");
                                    // Saved "e", "m" and "p" values are region ids, as
                                    // submitAnswers writes them; each is looked up in its region
                                    // list. An id that is not in the list leaves that level empty.
                                    entidadInt = AppUtils.indexOfRegion(listE, entidadInt);
                                    if (entidadInt > -1) {
                                        if (listE.size() > entidadInt) {
                                            Region region = listE.get(entidadInt);
                                            mInputView.setText(region.name);
                                            locationSelection.stateId = region.id;
                                            mInputView1.setEnabled(true);
                                            listM.clear();
                                            // Loading the next level here is what lets the
                                            // following "m" lookup find its region.
                                            listM.addAll(DatabaseHelper.getInstance(this).getDao().getMunicipalities(region.id, false));
                                            listMunicipios.clear();
                                            for (int j = 0; j < listM.size(); j++) {
                                                listMunicipios.add(listM.get(j).name);
                                            }
                                        }
                                    }
                                }
                                if (jsonObject.has("m")) {
                                    int entidadInt = jsonObject.getInt("m");
                                    entidadInt = AppUtils.indexOfRegion(listM, entidadInt);
                                    if (entidadInt > -1) {
                                        if (listM.size() > entidadInt) {
                                            Region region = listM.get(entidadInt);
                                            mInputView1.setText(region.name);
                                            locationSelection.municipalityId = region.id;
                                            mInputView2.setEnabled(true);
                                            listP.clear();
                                            // Parishes are queried with both the restored state id
                                            // and this municipality id.
                                            listP.addAll(DatabaseHelper.getInstance(this).getDao().getParishes(locationSelection.stateId, region.id, false));
                                            listParroquias.clear();
                                            for (int j = 0; j < listP.size(); j++) {
                                                listParroquias.add(listP.get(j).name);
                                            }
                                        }
                                    }
                                }
                                if (jsonObject.has("p")) {
                                    int entidadInt = jsonObject.getInt("p");
                                    entidadInt = AppUtils.indexOfRegion(listP, entidadInt);
                                    if (entidadInt > -1) {
                                        if (listP.size() > entidadInt) {
                                            Region region = listP.get(entidadInt);
                                            mInputView2.setText(region.name);
                                            locationSelection.cityId = region.id;
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                            }
                        }
                        // The municipality and city inputs share these params: 5 dp on both sides
                        // and 20 dp below. The state input uses the same margins plus 10 dp on
                        // top.
                        ViewGroup.LayoutParams viewGroupParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT, 1);

                        ((LinearLayout.LayoutParams) viewGroupParams).bottomMargin = spacingLarge;
                        ((LinearLayout.LayoutParams) viewGroupParams).rightMargin =
                                ((LinearLayout.LayoutParams) viewGroupParams).leftMargin = this.spacingTiny;

                        ViewGroup.LayoutParams viewGroupParamsTop = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                        ((LinearLayout.LayoutParams) viewGroupParamsTop).bottomMargin = spacingLarge;
                        ((LinearLayout.LayoutParams) viewGroupParamsTop).rightMargin =
                                ((LinearLayout.LayoutParams) viewGroupParamsTop).leftMargin = this.spacingTiny;
                        ((LinearLayout.LayoutParams) viewGroupParamsTop).topMargin = this.spacingSmall;

                        // Inputs whose level is not shown are still created and kept in the
                        // LocationSelection; they are just not added to the layout.
                        if (locationSelection.showState) {
                            verticalLayout2.addView(mInpLayout, viewGroupParamsTop);
                        }
                        if (locationSelection.showMunicipality) {
                            verticalLayout2.addView(mInpLayout1, viewGroupParams);
                        }
                        if (locationSelection.showCity) {
                            verticalLayout2.addView(mInpLayout2, viewGroupParams);
                        }
                        contentLayout.addView(verticalLayout2);

                    }
                    break;


                    // Multiple choice shown as one read-only field listing the chosen labels; the
                    // chosen option ids live in checkBoxAnswers.
                    case 7: {
                        LinearLayout verticalLayout2 = new LinearLayout(this);
                        verticalLayout2.setOrientation(LinearLayout.VERTICAL);
                        verticalLayout2.setId(question.id);
                        if (question.visible) {
                            verticalLayout2.setVisibility(View.VISIBLE);
                        } else {
                            verticalLayout2.setVisibility(View.GONE);
                        }
                        if (checkBoxAnswers == null) checkBoxAnswers = new HashMap<>();
                        final TextInputLayout mInpLayout = new TextInputLayout(this);
                        final EditText mInputView = new EditText(this);
                        answerViews.put(question.id, mInputView);
                        mInputView.setId(question.id);
                        mInputView.setTag(question.pattern);
                        mInputView.setFocusable(false);
                        mInputView.setSingleLine();
                        IconDrawable imgViewIcon1 = new IconDrawable(this);
                        imgViewIcon1.setIcon(IconResources.Icon.ic_menu_down);
                        imgViewIcon1.setColor(ColorStateList.valueOf(getResources().getColor(R.color.optionColorListItem)).getDefaultColor());
                        imgViewIcon1.setSizeDp(12);
                        mInputView.setCompoundDrawablesWithIntrinsicBounds(null, null, imgViewIcon1, null);
                        mInputView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                return true;
                            }
                        });
                        // Both arrays are sized to the option count and passed to the picker
                        // listener. The restore code below marks selectedItems for each saved
                        // option.
                        final boolean[] selectedItems = new boolean[question.options.size()];
                        final boolean[] selectedItemsTemp = new boolean[question.options.size()];
                        // Registered with a null list, which counts as unanswered until a
                        // selection is restored or made.
                        checkBoxAnswers.put(question.id, null);
                        mInputView.setOnClickListener(new MultiChoicePickerClick(this, question, selectedItemsTemp,
                                selectedItems, mInpLayout, mInputView));

                        if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
                            mInputView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        } else {
                            mInputView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        }
                        mInpLayout.addView(mInputView);
                        mInpLayout.setHint(question.title);
                        // The saved value is a JSON array of option ids. Each id is matched once,
                        // labels are joined with ", " in saved order, and the ids go to
                        // checkBoxAnswers and their indexes to question.selectedIndexes. Example:
                        // saved [5,3,5] with options 3 "A" and 5 "B" shows "B, A", stores [5, 3]
                        // and adds indexes [1, 0].
                        if (savedAnswers.containsKey(question.id)) {
                            String values = savedAnswers.get(question.id);
                            JSONArray savedVals = null;
                            try {
                                savedVals = new JSONArray(values);
                                String str = "";
                                List<Integer> listInt = new ArrayList<>();
                                for (int k = 0; k < savedVals.length(); k++) {
                                    Integer savedVal = savedVals.getInt(k);
                                    for (int j = 0; j < question.options.size(); j++) {
                                        if (question.options.get(j).id == savedVal && !listInt.contains(savedVal)) {
                                            question.selectedIndexes.add(Integer.valueOf(j));
                                            selectedItems[j] = true;
                                            listInt.add(savedVal);
                                            if (!str.isEmpty()) {
                                                str = str.concat(", ");
                                            }
                                            str = str.concat(question.options.get(j).label);
                                            break;
                                        }
                                    }
                                }
                                mInputView.setText(str);
                                checkBoxAnswers.put(question.id, listInt);

                            } catch (Exception e) {
                            }


                        }

                        ViewGroup.LayoutParams viewGroupParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT, 1);

                        ((LinearLayout.LayoutParams) viewGroupParams).bottomMargin = spacingLarge;
                        ((LinearLayout.LayoutParams) viewGroupParams).leftMargin = -spacingTiny;
                        verticalLayout2.addView(mInpLayout, viewGroupParams);


                        ViewGroup.LayoutParams lParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                        ((LinearLayout.LayoutParams) lParam).bottomMargin = spacingMedium;
                        ((LinearLayout.LayoutParams) lParam).leftMargin = 0;
                        ((LinearLayout.LayoutParams) lParam).rightMargin = 0;
                        ((LinearLayout.LayoutParams) lParam).topMargin = -spacingLarge;
                        if (!question.description.isEmpty()) {
                            TextView textViewPregunta = new TextView(this);
                            textViewPregunta.setText(question.description);
                            textViewPregunta.setLayoutParams(lParam);
                            if (DisplayInfo.getInstance().metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
                                textViewPregunta.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            } else {
                                textViewPregunta.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            }
                            textViewPregunta.setTextColor(getResources().getColor(R.color.hintColorClaro));
                            verticalLayout2.addView(textViewPregunta);
                        }
                        contentLayout.addView(verticalLayout2);

                    }
                    break;

                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Reads the nested question format recursively and appends to questions in pre-order, each
     * question right before its own "ps" children. indexRoot becomes parentId, and response is the
     * visibility of questions without a saved answer: true for roots, false for children. A
     * JSONException stops the remaining siblings at that level only, since each recursive call has
     * its own catch.
     */
    private void parseQuestionsArray(JSONArray jsonArray, int indexRoot, boolean response) {
        try {
            JSONArray questionsArray = jsonArray;
            for (int i = 0; i < questionsArray.length(); i++) {
                JSONObject jsonObject = questionsArray.getJSONObject(i);
                Question2 question = new Question2();
                question.parentId = indexRoot;
                // Keys: "p" title, "d" description, "t" type, "te" input type, "v" pattern, "o"
                // required flag, "oc" controlling option id, "os" options, "lc" length limit,
                // "nlm"/"nlr" location levels, "ps" children. Absent keys keep Question2's
                // defaults.
                if (jsonObject.has("p")) {
                    question.title = jsonObject.getString("p");
                }
                if (jsonObject.has("id")) {
                    // A question with a stored answer is shown even when it is a child, so a
                    // previously answered dependent reappears with its value. Without an "id" key,
                    // visible keeps its default.
                    question.id = jsonObject.getInt("id");
                    if (savedAnswers.containsKey(question.id)) {
                        question.visible = true;
                    } else {
                        question.visible = response;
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
                // "oc" may be a number or a numeric string, since getString turns 7 into "7". An
                // empty string is skipped, leaving parentOptionId at its default.
                if (jsonObject.has("oc") && !jsonObject.getString("oc").isEmpty()) {
                    question.parentOptionId = jsonObject.getInt("oc");
                }
                if (jsonObject.has("os")) {
                    // "os" is skipped when empty or "[]". Otherwise it must be a real JSON array
                    // of objects with "id", "tx" and an integer "pl"; an absent "pl" throws and
                    // stops this level.
                    if (!jsonObject.getString("os").isEmpty() && !jsonObject.getString("os").equals("[]")) {
                        JSONArray options = jsonObject.getJSONArray("os");
                        for (int j = 0; j < options.length(); j++) {
                            JSONObject ooption = options.getJSONObject(j);
                            Option2 option = new Option2();
                            option.id = ooption.getInt("id");
                            option.label = ooption.getString("tx");
                            ooption.getInt("pl");
                            question.options.add(option);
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
                // Added before recursing, which is what places a parent above its dependents on
                // screen.
                questions.add(question);
                // "ps" is read with getString and reparsed, so it may be either a JSON array or a
                // string holding one. An empty string or "[]" means no children.
                if (jsonObject.has("ps")) {
                    if (!jsonObject.getString("ps").isEmpty() && !jsonObject.getString("ps").contentEquals("[]")) {
                        parseQuestionsArray(new JSONArray(jsonObject.getString("ps")), question.id, false);
                    }
                }
            }
        } catch (JSONException ex) {

        }

    }

    /**
     * Called when a radio answer changes. Each question whose parent is questionId is shown if its
     * controlling option equals answerId. Every other dependent is hidden, its answer is cleared
     * according to its type, and its own dependents are processed recursively with the same
     * answerId. Example: choosing option 11 on question 1 shows child 2 (oc 11) and hides and
     * clears child 3 (oc 12).
     */
    private void resetDependent(int answerId, int questionId) {
        try {
            for (Question2 q : this.questions) {
                // Only direct dependents of questionId are handled in this pass; deeper levels are
                // reached through the recursive call below.
                if (questionId != q.parentId) {
                    continue;
                }

                // A shown child is only made visible, and its own dependents are left as they are.
                // A location child is reactivated so submitAnswers validates it again.
                if (q.parentOptionId == answerId) {
                    q.visible = true;
                    if (q.type == 6 && this.locations != null && this.locations.size() > 0) {
                        for (LocationSelection locationSelection : this.locations) {
                            if (locationSelection.questionId == q.id) {
                                locationSelection.active = true;
                                break;
                            }
                        }
                    }
                    if (this.contentLayout.findViewById(q.id) != null) {
                        this.contentLayout.findViewById(q.id).setVisibility(View.VISIBLE);
                    }
                    continue;
                }

                q.visible = false;
                switch (q.type) {
                    // clearCheck fires the group's listener with -1, which records -1 and
                    // re-evaluates this child's own dependents. The put below then replaces -1
                    // with -2, so the hidden question is neither required nor sent.
                    case 0:
                        if (contentLayout.findViewById(q.id) != null && contentLayout.findViewById(q.id) instanceof LinearLayout) {
                            LinearLayout linearLayout = (LinearLayout) contentLayout.findViewById(q.id);
                            for (int i = 0; i < linearLayout.getChildCount(); i++) {
                                if (linearLayout.getChildAt(i) instanceof RadioGroup) {
                                    ((RadioGroup) linearLayout.getChildAt(i)).clearCheck();
                                }
                            }
                            View view = answerViews.get(q.id);
                            if (view instanceof TextView) {
                                ((TextView) view).setTextColor(hintTextColors);
                            }
                            if (radioAnswers != null) {
                                radioAnswers.put(q.id, -2);
                            }
                        }
                        break;
                    // Unticking each box fires its listener, which removes the id. The list is
                    // then replaced by an empty one, so nothing is sent.
                    case 1:
                        for (Option2 o : q.options) {
                            if (contentLayout.findViewById(o.id) != null
                                    && contentLayout.findViewById(o.id) instanceof CheckBox) {
                                ((CheckBox) contentLayout.findViewById(o.id)).setChecked(false);
                            }
                        }
                        try {
                            View view2 = answerViews.get(q.id);
                            if (view2 instanceof TextView) {
                                ((TextView) view2).setTextColor(hintTextColors);
                            }
                            if (checkBoxAnswers != null) {
                                checkBoxAnswers.put(q.id, new ArrayList<>());
                            }
                        } catch (Exception e) {
                            Log.d("MyDebug", e.getMessage() + "      checkBoxGroupMap");
                        }
                        break;
                    // Only the first field with the question's id is cleared. Clearing fires its
                    // watcher, which removes any error.
                    case 2:
                    case 3:
                    case 4:
                        for (EditText editText : this.editTexts) {
                            if (editText.getId() == q.id) {
                                editText.setText("");
                                break;
                            }
                        }
                        break;
                    // Single picker: clears errors, empties the field and marks the answer -2 so
                    // submitAnswers skips it.
                    case 5:
                        if (this.contentLayout.findViewById(q.id) != null
                                && this.contentLayout.findViewById(q.id) instanceof LinearLayout) {
                            LinearLayout linearLayout = (LinearLayout) this.contentLayout.findViewById(q.id);
                            for (int i = 0; i < linearLayout.getChildCount(); i++) {
                                if (linearLayout.getChildAt(i) instanceof TextInputLayout) {
                                    ((TextInputLayout) linearLayout.getChildAt(i)).setErrorEnabled(false);
                                    ((TextInputLayout) linearLayout.getChildAt(i)).setError(null);
                                }
                            }
                        }
                        if (this.answerViews.get(q.id) != null && this.answerViews.get(q.id) instanceof EditText) {
                            ((EditText) answerViews.get(q.id)).setText("");
                            if (this.radioAnswers != null) {
                                this.radioAnswers.put(q.id, -2);
                            }
                        }
                        break;
                    // Location: empties all three fields, zeroes the ids, deactivates the
                    // selection so submitAnswers ignores it, and disables the lower levels again.
                    case 6:
                        if (this.locations != null && this.locations.size() > 0) {
                            for (LocationSelection locationSelection : this.locations) {
                                if (locationSelection.questionId == q.id) {
                                    locationSelection.stateInput.setText("");
                                    locationSelection.municipalityInput.setText("");
                                    locationSelection.cityInput.setText("");
                                    locationSelection.active = false;
                                    locationSelection.stateId = 0;
                                    locationSelection.municipalityId = 0;
                                    locationSelection.cityId = 0;
                                    locationSelection.municipalityInput.setFocusable(false);
                                    locationSelection.municipalityInput.setEnabled(false);
                                    locationSelection.cityInput.setFocusable(false);
                                    locationSelection.cityInput.setEnabled(false);
                                    break;
                                }
                            }
                            if (this.contentLayout.findViewById(q.id) != null
                                    && this.contentLayout.findViewById(q.id) instanceof LinearLayout) {
                                LinearLayout linearLayout = (LinearLayout) this.contentLayout.findViewById(q.id);
                                for (int i = 0; i < linearLayout.getChildCount(); i++) {
                                    if (linearLayout.getChildAt(i) instanceof TextInputLayout) {
                                        ((TextInputLayout) linearLayout.getChildAt(i)).setErrorEnabled(false);
                                        ((TextInputLayout) linearLayout.getChildAt(i)).setError(null);
                                    }
                                }
                            }
                        }

                        break;
                    // Multi picker: clears errors and text, resets the selected indexes and stores
                    // an empty list, which submitAnswers does not send.
                    case 7:
                        try {
                            if (this.contentLayout.findViewById(q.id) != null
                                    && this.contentLayout.findViewById(q.id) instanceof LinearLayout) {
                                LinearLayout linearLayout = (LinearLayout) this.contentLayout.findViewById(q.id);
                                for (int i = 0; i < linearLayout.getChildCount(); i++) {
                                    if (linearLayout.getChildAt(i) instanceof TextInputLayout) {
                                        ((TextInputLayout) linearLayout.getChildAt(i)).setErrorEnabled(false);
                                        ((TextInputLayout) linearLayout.getChildAt(i)).setError(null);
                                    }
                                }
                            }
                            if (this.answerViews.get(q.id) != null && this.answerViews.get(q.id) instanceof EditText) {
                                ((EditText) answerViews.get(q.id)).setText("");
                            }
                            q.selectedIndexes = new ArrayList<>();
                        } catch (Exception e) {
                            Log.d("MyDebug", e.getMessage() + "         EditText");
                        }
                        if (this.checkBoxAnswers != null) {
                            this.checkBoxAnswers.put(q.id, new ArrayList<>());
                        }
                        break;
                }

                // Hides the container found by question id. A question whose block was never
                // built, such as a radio group without options, has no view, so only its flags
                // change.
                if (this.contentLayout.findViewById(q.id) != null) {
                    this.contentLayout.findViewById(q.id).setVisibility(View.GONE);
                }

                // Dependents of the hidden child are processed with the same answerId, so they are
                // hidden and cleared unless their controlling option equals that id.
                this.resetDependent(answerId, q.id);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Validates and collects answers in a fixed order: text and scan fields in screen order, then
     * active locations, then the radio and checkbox maps in HashMap iteration order. The first
     * failure scrolls to the field, shows an error and returns without a result. Otherwise the
     * answers are wrapped as {"r": [...]} and the activity finishes with RESULT_OK.
     */
    private void submitAnswers() {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < editTexts.size(); i++) {
            // The plain tag holds the question's pattern text, possibly null or an expression-list
            // JSON array.
            String regExp = (String) editTexts.get(i).getTag();
            String idValue = editTexts.get(i).getText().toString();

            // Chooses the raw value over the shown text when the field holds an extracted or
            // decoded value. Example: saved "ID=123;X" shown as "123" is sent as "ID=123;X". An
            // empty field stays empty, and a decoded field that was edited keeps the edited text.
            Object tagValue = editTexts.get(i).getTag(R.id.extra_info_tag);
            if (tagValue != null && !tagValue.toString().isEmpty()) {
                if (!idValue.isEmpty() && (editTexts.get(i).getTag(-1) != null
                        || idValue.equals(AppUtils.decode(tagValue.toString(), null)))) {
                    idValue = tagValue.toString();
                }
            }
            // JSON null read through getString arrives as the text "null", so it also counts as no
            // pattern.
            boolean isRegExEmpty = regExp == null || regExp.isEmpty() || regExp.contentEquals("null");
            EditText currentInput = editTexts.get((int) i);

            // Required means the question has "o" set to 1 and is currently visible, so a hidden
            // required question passes.
            if (isRequired(currentInput.getId())) {
                if (!isRegExEmpty) {
                    JSONArray regExpArray;
                    try {
                        regExpArray = new JSONArray(regExp);
                        if (regExpArray.getJSONObject(0) == null) {
                            regExpArray = new JSONArray();
                        }
                    } catch (Exception e) {
                        regExpArray = new JSONArray();
                    }
                    // A plain regex must match the whole value. It is checked on idValue, which
                    // may already be the raw saved form. Example: "\\d{6,8}" accepts "1234567" and
                    // rejects "12a".
                    if (regExpArray.length() == 0) {
                        if (!this.matches(regExp, idValue)) {
                            AppUtils.scrollToView(scrollView, editTexts.get(i));
                            AppUtils.showInvalidFormatError(this, editTexts.get(i));
                            return;
                        }
                    } else {
                        // With an expression list, the shown text passes if any "exp" is found
                        // anywhere in it. find does not require a full match, so an expression
                        // must anchor itself to demand one.
                        try {
                            boolean matchRegEx = false;
                            for (int k = 0; k < regExpArray.length(); k++) {
                                JSONObject obj = regExpArray.getJSONObject(k);
                                Matcher res = Pattern.compile(obj.has("exp") ? obj.getString("exp") : "")
                                        .matcher(editTexts.get(i).getText().toString());
                                if (res.find()) {
                                    matchRegEx = true;
                                    break;
                                }
                            }
                            // After a match, a field whose text came from extraction re-runs its
                            // recorded expression on the raw value. If the extracted "data"
                            // differs from the text, the user edited it and the text is sent
                            // instead of the raw value. Example: raw "ID=123;X" extracted as "123"
                            // and edited to "124" sends "124"; left at "123", it sends the raw
                            // value.
                            if (matchRegEx) {
                                try {
                                    if (tagValue != null && !tagValue.toString().isEmpty()) {
                                        if (editTexts.get((int) i).getTag(-1) != null) {
                                            JSONObject temObj = regExpArray.getJSONObject((Integer) editTexts.get((int) i).getTag(-1));
                                            String sqlExp = temObj.getString("exp");
                                            Pattern parser2 = Pattern.compile(sqlExp);
                                            int typeTemp = temObj.has("des") ? temObj.getInt("des") : 0;
                                            if (typeTemp == 0) {
                                                Matcher result = parser2.matcher(tagValue.toString());
                                                if (result.find()) {
                                                    String data = result.group("data");
                                                    if (data != null && !data.isEmpty()) {
                                                        if (!data.contentEquals(editTexts.get((int) i).getText().toString())) {
                                                            idValue = editTexts.get((int) i).getText().toString();
                                                        }
                                                    }
                                                }
                                            } else {
                                                byte[] data = Base64.decode(tagValue.toString(), Base64.NO_WRAP);
                                                String text = new String(data);
                                                Matcher result = parser2.matcher(text);
                                                if (result.find()) {
                                                    String data2 = result.group("data");
                                                    if (data2 != null && !data2.isEmpty()) {
                                                        if (!data2.contentEquals(editTexts.get((int) i).getText().toString())) {
                                                            idValue = editTexts.get((int) i).getText().toString();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }
                            // No expression matched the shown text, so the error is shown and
                            // submission stops.
                            if (!matchRegEx) {
                                AppUtils.scrollToView(scrollView, editTexts.get(i));
                                AppUtils.showInvalidFormatError(this, editTexts.get(i));
                                return;
                            }
                        } catch (Exception ex) {
                        }
                    }

                } else {
                    // Without a pattern, only emptiness is checked.
                    if (idValue.isEmpty()) {
                        AppUtils.scrollToView(scrollView, editTexts.get(i));
                        AppUtils.showRequiredError(this, editTexts.get(i));
                        return;
                    }
                }
            } else {
                // Optional fields are checked only when they hold text and have a pattern, with
                // the same rules as required ones. An empty optional field passes.
                if (!idValue.isEmpty() && !isRegExEmpty) {
                    JSONArray regExpArray;
                    try {
                        regExpArray = new JSONArray(regExp);
                        if (regExpArray.getJSONObject(0) == null) {
                            regExpArray = new JSONArray();
                        }
                    } catch (Exception e) {
                        regExpArray = new JSONArray();
                    }
                    if (regExpArray.length() == 0) {
                        if (!this.matches(regExp, idValue)) {
                            AppUtils.scrollToView(scrollView, editTexts.get(i));
                            AppUtils.showInvalidFormatError(this, editTexts.get(i));
                            return;
                        }
                    } else {
                        try {
                            boolean matchRegEx = false;
                            for (int k = 0; k < regExpArray.length(); k++) {
                                JSONObject obj = regExpArray.getJSONObject(k);
                                Matcher res = Pattern.compile(obj.has("exp") ? obj.getString("exp") : "")
                                        .matcher(editTexts.get(i).getText().toString());
                                if (res.find()) {
                                    matchRegEx = true;
                                    break;
                                }
                            }
                            if (matchRegEx) {
                                try {
                                    if (tagValue != null && !tagValue.toString().isEmpty()) {
                                        if (editTexts.get((int) i).getTag(-1) != null) {
                                            JSONObject temObj = regExpArray.getJSONObject((Integer) editTexts.get((int) i).getTag(-1));
                                            String sqlExp = temObj.getString("exp");
                                            Pattern parser2 = Pattern.compile(sqlExp);
                                            int typeTemp = temObj.has("des") ? temObj.getInt("des") : 0;
                                            if (typeTemp == 0) {
                                                Matcher result = parser2.matcher(tagValue.toString());
                                                if (result.find()) {
                                                    String data = result.group("data");
                                                    if (data != null && !data.isEmpty()) {
                                                        if (!data.contentEquals(editTexts.get((int) i).getText().toString())) {
                                                            idValue = editTexts.get((int) i).getText().toString();
                                                        }
                                                    }
                                                }
                                            } else {
                                                byte[] data = Base64.decode(tagValue.toString(), Base64.NO_WRAP);
                                                String text = new String(data);
                                                Matcher result = parser2.matcher(text);
                                                if (result.find()) {
                                                    String data2 = result.group("data");
                                                    if (data2 != null && !data2.isEmpty()) {
                                                        if (!data2.contentEquals(editTexts.get((int) i).getText().toString())) {
                                                            idValue = editTexts.get((int) i).getText().toString();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }
                            if (!matchRegEx) {
                                AppUtils.scrollToView(scrollView, editTexts.get(i));
                                AppUtils.showInvalidFormatError(this, editTexts.get(i));
                                return;
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
            }

            // Only visible questions are sent, so text left in a hidden field is dropped. A field
            // whose id matches no question is dropped as well.
            JSONObject jsonAnswer = new JSONObject();
            try {
                Boolean add = false;
                for (Question2 question : questions) {
                    if (question.id == editTexts.get(i).getId()) {
                        add = question.visible;
                        break;
                    }
                }
                if (add) {
                    jsonAnswer.put("id", editTexts.get(i).getId());
                    jsonAnswer.put("valor", idValue);
                    jsonArray.put(jsonAnswer);
                }
            } catch (JSONException e) {
            }
        }
        // Only active selections are checked and sent. Required levels are checked top-down, so an
        // unset state is reported before an unset municipality.
        if (locations != null && !locations.isEmpty()) {
            for (LocationSelection location : locations) {
                if (location.active) {
                    if (location.requireState && location.stateId == 0) {
                        AppUtils.scrollToView(scrollView, location.stateInput);
                        AppUtils.showRequiredError(this, location.stateInput);
                        return;
                    }
                    if (location.requireMunicipality && location.municipalityId == 0) {
                        AppUtils.scrollToView(scrollView, location.municipalityInput);
                        AppUtils.showRequiredError(this, location.municipalityInput);
                        return;
                    }
                    if (location.requireCity && location.cityId == 0) {
                        AppUtils.scrollToView(scrollView, location.cityInput);
                        AppUtils.showRequiredError(this, location.cityInput);
                        return;
                    }
                    // Ids above 0 are written as "e", "m" and "p", and the object itself becomes
                    // "valor". Example: state 5, municipality 40 and no city give
                    // {"id":9,"valor":{"e":5,"m":40}} for question 9.
                    JSONObject jsonObject = new JSONObject();
                    try {
                        if (location.stateId > 0) {
                            jsonObject.put("e", location.stateId);
                        }
                        if (location.municipalityId > 0) {
                            jsonObject.put("m", location.municipalityId);
                        }
                        if (location.cityId > 0) {
                            jsonObject.put("p", location.cityId);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    JSONObject jsonAnswer = new JSONObject();
                    try {
                        jsonAnswer.put("id", location.questionId);
                        jsonAnswer.put("valor", jsonObject);
                    } catch (JSONException e) {
                    }
                    jsonArray.put(jsonAnswer);
                }
            }
        }
        // For radio groups and single pickers, null, -1 or -2 on a required question is an error.
        // Otherwise every value except null and -2 is sent, so an optional visible radio group
        // with nothing checked is sent as -1.
        if (radioAnswers != null) {
            for (Map.Entry<Integer, Integer> entry : radioAnswers.entrySet()) {
                JSONObject jsonAnswer = new JSONObject();
                try {
                    jsonAnswer.put("id", entry.getKey());
                    if (isRequired(entry.getKey()) && (entry.getValue() == null || entry.getValue() == -1 || entry.getValue() == -2)) {
                        AppUtils.showRequiredError(this, answerViews.get(entry.getKey()));
                        AppUtils.scrollToView(scrollView, answerViews.get(entry.getKey()));
                        return;
                    } else if (entry.getValue() != null && entry.getValue() != -2) {
                        jsonAnswer.put("id", entry.getKey());
                        jsonAnswer.put("valor", entry.getValue());
                        jsonArray.put(jsonAnswer);
                    }
                } catch (JSONException e) {
                }
            }
        }
        // A required checkbox or multi-pick question fails with a null or empty list. Otherwise a
        // non-empty list is sent as a JSON array in tick order, for example
        // {"id":4,"valor":[12,15]}.
        if (checkBoxAnswers != null) {
            for (Map.Entry<Integer, List<Integer>> entry : checkBoxAnswers.entrySet()) {
                if (isRequired(entry.getKey()) && (entry.getValue() == null || entry.getValue().size() == 0)) {
                    AppUtils.showRequiredError(this, answerViews.get(entry.getKey()));
                    AppUtils.scrollToView(scrollView, answerViews.get(entry.getKey()));
                    return;
                } else if (entry != null && entry.getValue() != null) {
                    JSONObject jsonAnswer = new JSONObject();
                    try {
                        jsonAnswer.put("id", entry.getKey());
                        List<Integer> listdata = entry.getValue();
                        JSONArray jsonArray1 = new JSONArray();
                        for (int i = 0; i < listdata.size(); i++) {
                            jsonArray1.put(i, listdata.get(i));
                        }
                        jsonAnswer.put("valor", jsonArray1);

                        if (jsonArray1.length() > 0) {
                            jsonArray.put(jsonAnswer);
                        }
                    } catch (JSONException e) {
                    }
                }
            }
        }
        // The result reuses the launching intent, so the caller gets its launch extras back along
        // with extra_info, barcode, cedula and cedula2.
        JSONObject temObject = new JSONObject();
        try {
            temObject.put("r", jsonArray);
            resultJson = temObject.toString();
        } catch (JSONException e) {
        }
        getIntent().putExtra("extra_info", resultJson);
        getIntent().putExtra("barcode", barcode);
        getIntent().putExtra("cedula", cedula);
        getIntent().putExtra("cedula2", cedula2);
        setResult(RESULT_OK, getIntent());
        finish();
    }

    /**
     * True only for a question with this id whose "o" value is 1 and which is currently visible.
     * An unknown id gives false.
     */
    private boolean isRequired(Integer id) {
        for (Question2 question : this.questions) {
            if (question.id == id && question.required == 1 && question.visible) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the launch extras and creates the collections and spacings that the other methods
     * assume exist. checkBoxAnswers and locations are left null until a question needs them.
     */
    private void readIntentExtras() {
        questionsJson = getIntent().getStringExtra("questions");
        cedula = getIntent().getStringExtra("cedula");
        cedula2 = getIntent().getStringExtra("cedula2");
        // A type of -1 selects the default colour arm, and is_questions defaults to 1, the flat
        // question format.
        type = getIntent().getIntExtra("type", -1);
        isQuestions = getIntent().getIntExtra("is_questions", 1);
        barcode = getIntent().getStringExtra("barcode");
        registerId = getIntent().getStringExtra("register_id");
        this.color = getIntent().getStringExtra("color");
        editTexts = new ArrayList<>();
        resultJson = "";
        savedAnswers = new HashMap<>();
        radioAnswers = new HashMap<>();
        // Converts dp to pixels, truncated by the int cast. At density 3.0 these are 60, 30, 15
        // and 45 px; at 1.5 the 5 dp spacing is 7.5 and becomes 7.
        this.spacingLarge = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        this.spacingSmall = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        this.spacingTiny = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        this.spacingMedium = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
        this.answerViews = new HashMap<Integer, View>();
    }

    /**
     * The back key cancels just like the toolbar arrow, discarding the form.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Runs on each key, touch or trackball event delivered to this activity and restarts the
     * shared InactivityTimer, so time spent filling the form counts as activity.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        InactivityTimer.getInstance().reset();
    }

    /**
     * Handles only the scanner request 2481 with RESULT_OK. The scanned text goes into
     * pendingEditText after the same extraction rules used on restore, using the "pattern" extra
     * from the result. An extracted value sets the raw-value and index tags that submitAnswers
     * relies on.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        if (requestCode == 2481) {
            if (resultCode == RESULT_OK) {
                Bundle extras = resultIntent.getExtras();
                if (extras != null) {
                    String barcode = extras.getString("barcode");
                    String regExp = extras.getString("pattern");
                    // The result is dropped when no field is pending, for example after the
                    // activity was recreated, since pendingEditText is not saved.
                    if (pendingEditText != null) {
                        // The raw scan is shown immediately and then replaced below by the decoded
                        // or extracted value.
                        pendingEditText.setText(barcode);
                        JSONArray regExpArray;
                        String idValue = barcode;


                        boolean matchRegEx = false;
                        try {
                            regExpArray = new JSONArray(regExp);
                            if (regExpArray.getJSONObject(0) == null) {
                                regExpArray = new JSONArray();
                            }
                        } catch (Exception e) {
                            regExpArray = new JSONArray();
                        }
                        // With no expression list, an encoded scan is shown decoded with the raw
                        // form in the tag. Otherwise the tag is set to "", which clears the raw
                        // value of an earlier scan so submitAnswers sends the text as shown.
                        if (regExpArray.length() == 0) {
                            if (AppUtils.isEncoded(idValue)) {
                                pendingEditText.setTag(R.id.extra_info_tag, idValue);
                                idValue = AppUtils.decode(idValue, null);
                            } else {
                                pendingEditText.setTag(R.id.extra_info_tag, "");
                            }
                        } else {
                            try {
                                // The first expression that extracts "data" from the scanned value wins
                                for (int k = 0; k < regExpArray.length(); k++) {
                                    JSONObject obj = regExpArray.getJSONObject(k);
                                    // Same rules as on restore: "des" 0 or absent searches the raw
                                    // scan, and any other value Base64-decodes it first. Here a
                                    // decoding failure or a miss moves on to the next expression.
                                    int typeTemp = obj.has("des") ? obj.getInt("des") : 0;
                                    Pattern parser2 = Pattern.compile(obj.has("exp") ? obj.getString("exp") : "");
                                    String data;
                                    if (typeTemp == 0) {
                                        Matcher res = parser2.matcher(idValue);
                                        if (!res.find()) {
                                            continue;
                                        }
                                        try {
                                            data = res.group("data");
                                            if (data == null || data.isEmpty()) {
                                                continue;
                                            }
                                            // The raw scan is kept so submitAnswers can send it in
                                            // place of the extracted part.
                                            pendingEditText.setTag(R.id.extra_info_tag, barcode);
                                        } catch (Exception ex) {
                                            continue;
                                        }
                                    } else {
                                        try {
                                            byte[] bytes = Base64.decode(idValue, Base64.NO_WRAP);
                                            String text = new String(bytes);
                                            Matcher res = parser2.matcher(text);
                                            if (!res.find()) {
                                                continue;
                                            }
                                            data = res.group("data");
                                            if (data == null || data.isEmpty()) {
                                                continue;
                                            }
                                            pendingEditText.setTag(R.id.extra_info_tag, barcode);
                                        } catch (Exception ex) {
                                            continue;
                                        }
                                    }
                                    try {
                                        // Records the matching expression's index and shows only
                                        // the extracted "data" group.
                                        pendingEditText.setTag(-1, Integer.valueOf(k));
                                        idValue = data;
                                        matchRegEx = true;
                                        break;
                                    } catch (Exception ex) {
                                    }
                                }
                                // A scan that no expression extracts from leaves the field empty,
                                // so a required field then fails in submitAnswers.
                                if (!matchRegEx) {
                                    idValue = "";
                                }
                            } catch (Exception ex) {
                            }
                        }
                        pendingEditText.setText(idValue);
                        // Focuses the field and puts the cursor after the inserted text.
                        pendingEditText.requestFocus();
                        pendingEditText.setSelection(pendingEditText.getText().toString().length());
                    }
                }
            }
        }
    }
}
