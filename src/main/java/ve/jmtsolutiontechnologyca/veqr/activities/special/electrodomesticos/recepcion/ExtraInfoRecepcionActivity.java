/*
 * Builds a questionnaire screen from a JSON list of questions passed in the launching intent,
 * restores stored answers into it and hands the answers back as a JSON array. onCreate calls
 * readIntentData, initViews and buildForm, because the form needs the extras, margins and content
 * container that the first two set. Answers live in four stores: editTexts for text and scan
 * fields, selectedOptions for radio and single-pick lists, multiSelections for checkboxes and
 * multi-pick lists, and locationSelections for location pickers. clearDependentAnswers keeps the
 * views and stores in step when a radio choice shows or hides child questions, and saveAnswers
 * checks all four stores before finishing with RESULT_OK.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.electrodomesticos.recepcion;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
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
import ve.jmtsolutiontechnologyca.veqr.location.LocationTracker;
import ve.jmtsolutiontechnologyca.veqr.listeners.BarcodeListener;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseHelper;
import ve.jmtsolutiontechnologyca.veqr.services.DisplayInfo;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.model.LocationSelection;
import ve.jmtsolutiontechnologyca.veqr.model.Option2;
import ve.jmtsolutiontechnologyca.veqr.model.Question2;
import ve.jmtsolutiontechnologyca.veqr.model.Region;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;

import java.util.regex.Matcher;
import androidx.appcompat.content.res.AppCompatResources;
import icons.drawable.core.IconDrawable;

/**
 * Activity that renders the dynamic form and returns its answers. It also receives the
 * restartScanner callback of BarcodeListener. All state lives in the fields below, is filled
 * during onCreate, and is then changed by the view listeners that buildForm attaches.
 */
public class ExtraInfoRecepcionActivity extends AppCompatActivity implements BarcodeListener {

    /**
     * Location tracker for this screen. startLocationTracker replaces it on each onResume that
     * does not follow a permission result, onDestroy stops it and clears it, and restartScanner
     * drops it when it is not ready.
     */
    private LocationTracker locationHelper;

    /**
     * Spacing in pixels, converted from dp in readIntentData. The values stay 0 until that runs,
     * so buildForm has to be called after readIntentData or every question is laid out with no
     * spacing.
     */
    private int sideMargin = 0;
    private int labelMargin = 0;
    private int fieldMargin = 0;
    private int groupMargin = 0;

    /**
     * Vertical container that receives one child layout per question. clearDependentAnswers also
     * searches it by question id to show, hide and reset those layouts.
     */
    private LinearLayout contentLayout;

    /**
     * One LocationSelection per location question (type 6), created lazily on the first one. Each
     * holds the three picker fields, the chosen region ids and the active flag, and saveAnswers
     * reads them to build the location answers.
     */
    private List<LocationSelection> locationSelections;

    /**
     * Flat list of all questions in parse order. In tree mode each parent comes before its own
     * subtree. isRequired, clearDependentAnswers and saveAnswers scan it linearly by id, so the
     * Question2 objects here are the single source of the visible flag.
     */
    private List<Question2> questions;
    /**
     * Question id mapped to the view used to show a required error and to reset colour. For radio
     * and checkbox questions this is the title TextView, added only when the title is not empty.
     * For single and multi pick lists it is the picker EditText. A titleless radio therefore has
     * no entry, and its error is shown against null.
     */
    private Map<Integer,View> viewsById;
    /**
     * Text, multi-line text and scan fields, in build order. saveAnswers validates them in this
     * order and reports only the first failure.
     */
    private List<EditText> editTexts;
    /**
     * Question id mapped to the chosen option id for radio groups (type 0) and single pick lists
     * (type 5). A null value means a list with nothing picked, -1 means a radio group with nothing
     * checked, and -2 means the question is hidden. saveAnswers treats all three as unanswered and
     * sends nothing for null or -2.
     */
    Map<Integer,Integer> selectedOptions;
    /**
     * Question id mapped to the list of checked option ids for checkbox groups (type 1) and multi
     * pick lists (type 7). A null or empty list counts as unanswered. An entry is put with null
     * when the question is built, and the list is created on the first change.
     */
    Map<Integer,List<Integer>> multiSelections;
    /**
     * Stock text colour, taken from the first freshly made title TextView before its colour is
     * changed. It is put back on a title once the user answers, so a title recoloured by an error
     * returns to the normal colour.
     */
    private ColorStateList defaultTextColors;
    private AlertDialog dialog;
    /**
     * Value of the "type" extra, -1 when absent. It picks the accent colour for the title, the add
     * button, the scan icons and the exit dialog whenever colorHex is null. Any value other than
     * 0, 1 or 2 uses the special_grupo colour.
     */
    private int formType ;
    /**
     * Raw JSON of the questions. readIntentData reads it and buildForm parses it.
     */
    private String questionsJson;
    private String personName;
    private String identityNumber;
    private String registerId;

    /**
     * Value of the "ide" extra, -1 when absent. saveAnswers returns it unchanged beside the
     * answers.
     */
    private int ide;

    /**
     * Field that opened the scanner. It is set just before startActivityForResult, so
     * onActivityResult knows where to put the barcode. Only the most recent field is remembered.
     */
    private EditText scanTarget;
    /**
     * Question id mapped to a stored answer string. buildForm restores each type from it: radio
     * and single pick lists use an integer option id, checkbox and multi pick lists a JSON array
     * of ids, location an object with e, m and p, and text the value itself. readIntentData
     * creates it empty, and a missing key leaves the field blank.
     */
    private Map<Integer,String> savedAnswers;
    private String answersJson;
    /**
     * Value of the "is_questions" extra. 0 selects the nested short-key format read by
     * parseQuestions, and any other value, including the default 1, selects the flat format parsed
     * inline in buildForm.
     */
    private int questionsMode;

    /**
     * Set by the permission callback so that the onResume which follows the permission dialog does
     * not restart the location tracker. onResume clears it again.
     */
    private boolean permissionRequested = false;

    private ScrollView scrollView;

    /**
     * Accent colour as a colour string, or null for the per-formType resource colour. buildForm
     * fills it when it meets a location question, and every later colour choice then follows it.
     */
    String colorHex;
    /**
     * Build the extra info form
     */
    private void buildForm(){

        // Only JSONException is caught. A malformed question or a missing mandatory key ends the
        // build at that point, and the question views already added stay on screen.
        try {

            LinearLayout frag;
            questions = new ArrayList<>();
            // Tree mode hands the whole array to parseQuestions, with parent id 0 and the top
            // level visible. The flat branch reads one question per element, with no children.
            if(questionsMode == 0) {
                JSONArray questionsArr = new JSONArray(questionsJson);
                parseQuestions(questionsArr,0,true);
            }else{
                JSONArray questionsArr = new JSONArray(questionsJson);

                // Flat format. id, pregunta, descripcion and tipo are read with getInt or
                // getString, so an element missing any of them throws and no views are built. te,
                // lc, o, pattern, opciones, nlm and nlr are optional, and each option needs id and
                // label.
                for (int i=0;i<questionsArr.length();i++) {
                    Question2 q = new Question2();
                    JSONObject obj = questionsArr.getJSONObject(i);
                    q.id = obj.getInt("id");
                    if (obj.has("te")) {
                        q.inputType = obj.getInt("te");
                    }
                    if(obj.has("lc")){
                        q.maxLength = obj.getInt("lc");
                    }
                    q.title = obj.getString("pregunta");
                    q.description = obj.getString("descripcion");
                    q.type = obj.getInt("tipo");
                    if (obj.has("o")) {
                        q.required = obj.getInt("o");
                    }
                    if (obj.has("pattern")) {
                        q.pattern = obj.getString("pattern");
                    }
                    if (obj.has("opciones")) {
                        JSONArray opcArr = obj.getJSONArray("opciones");
                        for (int j = 0; j < opcArr.length(); j++) {
                            Option2 opc = new Option2();
                            JSONObject optObj = opcArr.getJSONObject(j);
                            opc.id = optObj.getInt("id");
                            opc.label = optObj.getString("label");
                            q.options.add(opc);
                        }
                    }
                    if (obj.has("nlm")) {
                        q.locationLevels = obj.getInt("nlm");
                    }
                    if (obj.has("nlr")) {
                        q.requiredLocationLevels = obj.getInt("nlr");
                    }
                    questions.add(q);
                }
            }

            // Builds one vertical container per question, keyed by q.type. Each container takes
            // the question id as its view id and takes its visibility from q.visible, which is how
            // clearDependentAnswers finds and toggles it later. Types with no case, and type 8,
            // produce no answer.
            for(int i = 0;i < questions.size();i ++ ){
                final Question2 q = questions.get(i);
                switch (q.type ){
                    case 0:
                        final LinearLayout lRadioGroup = new LinearLayout(this);
                        lRadioGroup.setOrientation(LinearLayout.VERTICAL);
                        final int pId = q.id;
                        lRadioGroup.setId(pId);
                        lRadioGroup.setVisibility(q.visible ? View.VISIBLE: View.GONE);
                        // selectedOptions is already created in readIntentData. This guard only
                        // matters if that method did not run first.
                        if (selectedOptions == null){
                            selectedOptions = new HashMap<Integer,Integer>();
                        }

                        if (!q.title.isEmpty()) {
                            TextView textPregunta = new TextView(this);
                            if (defaultTextColors == null){
                                defaultTextColors = textPregunta.getTextColors();
                            }
                            viewsById.put(q.id,textPregunta);

                            // Titles are 18sp on screens of 320 dpi (xhdpi) or more and 16sp below
                            // that. The same threshold sets every other text size in this method.
                            float pixelsQuestionPregunta = 18;
                            if (DisplayInfo.getInstance().metrics.densityDpi >= 320) {
                                pixelsQuestionPregunta = 18;
                            } else {
                                pixelsQuestionPregunta = 16;
                            }
                            textPregunta.setTextSize(TypedValue.COMPLEX_UNIT_SP, pixelsQuestionPregunta);
                            textPregunta.setTextColor(getResources().getColor(R.color.hintColor));

                            textPregunta.setText(q.title);
                            lRadioGroup.addView(textPregunta);
                        }

                        if (!q.description.isEmpty()) {
                            TextView textPregunta = new TextView(this);
                            textPregunta.setText(q.description);

                            float pixelsQuestionDescripcion = 12;

                            if (DisplayInfo.getInstance().metrics.densityDpi >= 320) {
                                pixelsQuestionDescripcion = 16;
                            } else {
                                pixelsQuestionDescripcion = 12;
                            }

                            textPregunta.setTextSize(TypedValue.COMPLEX_UNIT_SP, pixelsQuestionDescripcion);
                            textPregunta.setTextColor(getResources().getColor(R.color.hintColorClaro));
                            lRadioGroup.addView(textPregunta);
                        }

                        // The radio group is built only when the question has options. Without
                        // options no selectedOptions entry is made, so the question is never
                        // checked as required and sends nothing.
                        if (!q.options.isEmpty()) {
                            RadioGroup rg = new RadioGroup(this); //create the RadioGroup
                            rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(RadioGroup group, int checkedId) {
                                    // Stores the new choice, puts the title colour back and
                                    // updates child questions. When the group is cleared checkedId
                                    // is -1, so only children whose parentOptionId is -1 would
                                    // stay shown and the rest are hidden and reset.
                                    selectedOptions.put(pId,checkedId);
                                    View obj = viewsById.get(pId);
                                    if (obj instanceof TextView){
                                        ((TextView)obj).setTextColor( defaultTextColors );
                                    }
                                    clearDependentAnswers(checkedId,pId);
                                }
                            });
                            for (int j = 0; j < q.options.size(); j++) {
                                final Option2 opt = q.options.get(j);
                                RadioButton rb = new AppCompatRadioButton(this);
                                rb.setText(opt.label);
                                // The option id becomes the button's view id, so the checkedId
                                // that the group reports is directly the option id that is stored
                                // and sent.
                                rb.setId(opt.id);
                                rb.setTextColor(AppCompatResources.getColorStateList(this, R.color.textColor));
                                // Restore step. A saved value such as "7" checks the button whose
                                // option id is 7. A non-numeric saved value throws inside the try
                                // and is skipped, which leaves the group unchecked.
                                if(savedAnswers.containsKey(q.id)) {
                                    try {
                                        int x = Integer.parseInt(savedAnswers.get(q.id));
                                        if (x == opt.id) {
                                            try {
                                                rb.setChecked(true);
                                            } catch (Exception ex) {

                                            }

                                        }
                                    } catch (Exception ex) {
                                    }
                                }
                                rg.addView(rb);
                            }

                            // Wraps the group in place, with weight 1, a group margin above and a
                            // field margin below, and then adds the whole container to the form.
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
                            layoutParams.topMargin = groupMargin;
                            layoutParams.bottomMargin = fieldMargin;
                            lRadioGroup.addView(rg, layoutParams); //add RadioGroup to layout
                            contentLayout.addView(lRadioGroup);

                            // Seeds the answer with -1 when nothing was restored, or -2 while the
                            // question is hidden, so a required question left alone fails on save.
                            selectedOptions.put(pId, q.visible ? rg.getCheckedRadioButtonId() : -2);

                        }

                        break;
                    case 1:
                        // Checkbox question. It uses the same title and description layout as the
                        // radio case, but its answers go to multiSelections as a list.
                        final LinearLayout lCheckGroup = new LinearLayout(this);
                        lCheckGroup.setOrientation(LinearLayout.VERTICAL);
                        lCheckGroup.setId(q.id);
                        lCheckGroup.setVisibility(q.visible ? View.VISIBLE: View.GONE);
                        if (multiSelections == null){
                            multiSelections = new HashMap<Integer,List<Integer>>();
                        }
                        if (!q.title.isEmpty()) {
                            TextView textPregunta = new TextView(this);
                            if (defaultTextColors == null) {
                                defaultTextColors = textPregunta.getTextColors();
                            }
                            viewsById.put(q.id, textPregunta);
                            textPregunta.setText(q.title);
                            float pixelsQuestionPregunta = 18;
                            if (DisplayInfo.getInstance().metrics.densityDpi >= 320) {
                                pixelsQuestionPregunta = 18;
                            } else {
                                pixelsQuestionPregunta = 16;
                            }
                            textPregunta.setTextSize(TypedValue.COMPLEX_UNIT_SP, pixelsQuestionPregunta);
                            textPregunta.setTextColor(getResources().getColor(R.color.hintColor));
                            lCheckGroup.addView(textPregunta);
                        }

                        if (!q.description.isEmpty()) {
                            TextView textPregunta = new TextView(this);
                            textPregunta.setText(q.description);
                            float pixelsQuestionDescripcion = 12;
                            if (DisplayInfo.getInstance().metrics.densityDpi >= 320) {
                                pixelsQuestionDescripcion = 16;
                            } else {
                                pixelsQuestionDescripcion = 12;
                            }
                            textPregunta.setTextSize(TypedValue.COMPLEX_UNIT_SP, pixelsQuestionDescripcion);
                            textPregunta.setTextColor(getResources().getColor(R.color.hintColorClaro));
                            lCheckGroup.addView(textPregunta);
                        }

                        if (!q.options.isEmpty()) {
                            LinearLayout mainll = new LinearLayout(this);
                            mainll.setOrientation(LinearLayout.VERTICAL);
                            // The null entry registers the question, so saveAnswers sees it even
                            // if no box is ever ticked and can raise the required error.
                            multiSelections.put(q.id,null);
                            for (int j = 0; j < q.options.size(); j++) {
                                final Option2 opt = q.options.get(j);
                                CheckBox rb = new CheckBox(this);
                                rb.setText(opt.label);
                                rb.setId(opt.id);
                                // The listener is attached before the restore loop below calls
                                // setChecked. Restored ticks therefore pass through it and fill
                                // multiSelections exactly like user ticks.
                                rb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView,
                                                                 boolean isChecked) {
                                        View obj = viewsById.get(q.id);
                                        if (obj instanceof TextView) {
                                            ((TextView) obj).setTextColor(defaultTextColors);
                                        }
                                        List<Integer> l = multiSelections.get(q.id);
                                        if (l == null) {
                                            l = new ArrayList<Integer>();
                                        }

                                        if (isChecked) {
                                            if (!l.contains(buttonView.getId())) {
                                                l.add(buttonView.getId());
                                            }
                                        } else {
                                            if (l.contains(buttonView.getId())) {
                                                // Integer.valueOf makes this remove by value.
                                                // Passing the plain int would select List.remove(int
                                                // index) and remove by position instead.
                                                l.remove(Integer.valueOf(buttonView.getId()));
                                            }
                                        }

                                        multiSelections.put(q.id, l);

                                    }
                                });
                                // A saved value such as "[4,9]" ticks the boxes for options 4 and
                                // 9. Text that is not a JSON array is ignored, which leaves every
                                // box unticked.
                                if(savedAnswers.containsKey(q.id)) {
                                    try {
                                        String str = savedAnswers.get(q.id);
                                        JSONArray ja = new JSONArray(str);
                                        for (int i1 = 0; i1 < ja.length(); i1++) {
                                            int x = Integer.valueOf(ja.getInt(i1));
                                            if (x == opt.id) {
                                                rb.setChecked(true);
                                            }
                                        }
                                    } catch (Exception ex) {
                                    }
                                }

                                rb.setTextColor(AppCompatResources.getColorStateList(this,R.color.textColor));
                                mainll.addView(rb);
                            }
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
                            layoutParams.topMargin = groupMargin;
                            layoutParams.bottomMargin = fieldMargin;
                            lCheckGroup.addView(mainll, layoutParams);
                            contentLayout.addView(lCheckGroup);
                            if (multiSelections.get(q.id) != null){
                                multiSelections.put(q.id, multiSelections.get(q.id));
                            }
                        }
                        break;
                    case 2:
                        // Single-line text question: a TextInputLayout holding an EditText, with
                        // an optional description underneath.
                        frag = new LinearLayout(this);
                        frag.setOrientation(LinearLayout.VERTICAL);
                        frag.setId(q.id);
                        frag.setVisibility(q.visible ? View.VISIBLE: View.GONE);

                        final TextInputLayout textInputLayout2 = new TextInputLayout(this);
                        final EditText edittext2 = new EditText(this);
                        edittext2.setId(q.id);
                        // The view id carries the question id and the tag carries the validation
                        // pattern. saveAnswers reads both from editTexts.
                        edittext2.setTag(q.pattern);
                        edittext2.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                            }

                            @Override
                            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                            }

                            @Override
                            public void afterTextChanged(Editable editable) {
                                // Any edit clears the error shown by a failed save, so the message
                                // disappears as soon as the user starts fixing the field.
                                textInputLayout2.setErrorEnabled(false);
                                textInputLayout2.setError(null);
                            }
                        });
                        // Maps te to an Android input type. Value 6 keeps the default input type
                        // and forces upper case through a filter. Any value not listed leaves the
                        // EditText defaults.
                        switch (q.inputType){
                            case 0:
                                // Normal text

                                edittext2.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                                break;
                            case 1:
                                // Numeros enteros integer
                                edittext2.setInputType(InputType.TYPE_CLASS_NUMBER);
                                break;
                            case 2:
                                // Telefono
                                edittext2.setInputType(InputType.TYPE_CLASS_PHONE);
                                break;
                            case 3:
                                // Email
                                edittext2.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                                break;
                            case 4:
                                // Password
                                edittext2.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                break;
                            case 5:
                                // Numeros decimales con signo
                                edittext2.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_NUMBER_FLAG_SIGNED);
                                break;
                            case 6:
                                // Texto mayusculas
                                edittext2.setFilters(new InputFilter[] { new InputFilter.AllCaps()});

                                break;
                            default:
                                break;
                        }
                        // setFilters replaces the whole filter array, so for te 6 the caps filter
                        // has to be repeated here next to the length filter. Otherwise the length
                        // limit would remove upper casing. A maxLength of 0 means no limit.
                        if (q.maxLength != 0){
                            if (q.inputType == 6) {
                                edittext2.setFilters(new InputFilter[] {new InputFilter.AllCaps(), new InputFilter.LengthFilter(q.maxLength)});
                            } else {
                                edittext2.setFilters(new InputFilter[] {new InputFilter.LengthFilter(q.maxLength)});
                            }
                        }

                        float pixels = 18;
                        if (DisplayInfo.getInstance().metrics.densityDpi >= 320) {
                            pixels = 18;
                        } else {
                            pixels = 16;
                        }
                        edittext2.setTextSize(TypedValue.COMPLEX_UNIT_SP, pixels);
                        textInputLayout2.addView(edittext2);
                        textInputLayout2.setHint(q.title);
                        // Restores the saved text. An empty saved string leaves the field
                        // untouched.
                        if(savedAnswers.containsKey(q.id)) {
                            String x = savedAnswers.get(q.id);
                            if (!x.isEmpty()) {
                                edittext2.setText(x);
                            }
                        }
                        editTexts.add(edittext2);
                        // The input spans the width with a field margin below and is pulled left
                        // by sideMargin to line up with the text. At density 2.0 this is 40px
                        // below and -10px on the left.
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
                        layoutParams.bottomMargin = fieldMargin;
                        layoutParams.leftMargin = -sideMargin;


                        frag.addView(textInputLayout2,layoutParams);
                        // Description params. The top margin of -fieldMargin cancels the input's
                        // bottom margin, so at density 2.0 the +40px and -40px leave the
                        // description flush under the field, with labelMargin (30px) before the
                        // next question.
                        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
                        layoutParams.bottomMargin = labelMargin;
                        layoutParams.leftMargin = 0;
                        layoutParams.rightMargin = 0;
                        layoutParams.topMargin = -fieldMargin;

                        if (!q.description.isEmpty()) {
                            TextView textPregunta = new TextView(this);
                            textPregunta.setText(q.description);
                            textPregunta.setLayoutParams(layoutParams);
                            float pixelsQuestionDescripcion = 12;
                            if (DisplayInfo.getInstance().metrics.densityDpi >= 320) {
                                pixelsQuestionDescripcion = 16;
                            } else {
                                pixelsQuestionDescripcion = 12;
                            }
                            textPregunta.setTextSize(TypedValue.COMPLEX_UNIT_SP, pixelsQuestionDescripcion);
                            textPregunta.setTextColor(getResources().getColor(R.color.hintColorClaro));
                            frag.addView(textPregunta);
                        }

                        contentLayout.addView(frag);
                        break;
                    case 3:
                        // Multi-line text question. It has the same structure, tagging and error
                        // clearing as the single-line case, but no input type mapping, so only
                        // maxLength limits it.
                        final LinearLayout frag_multitext = new LinearLayout(this);
                        frag_multitext.setOrientation(LinearLayout.VERTICAL);
                        frag_multitext.setId(q.id);
                        frag_multitext.setVisibility(q.visible ? View.VISIBLE: View.GONE);
                        final TextInputLayout textInputLayout_m = new TextInputLayout(this);
                        final EditText edittext_m = new EditText(this);
                        edittext_m.setId(q.id);
                        edittext_m.setTag(q.pattern);
                        edittext_m.setSingleLine(false);
                        edittext_m.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                            }

                            @Override
                            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                            }

                            @Override
                            public void afterTextChanged(Editable editable) {
                                textInputLayout_m.setErrorEnabled(false);
                                textInputLayout_m.setError(null);
                            }
                        });
                        // Asks the keyboard not to show an action in place of Enter, so Enter can
                        // insert line breaks in this multi-line field.
                        edittext_m.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);

                        float pixels_m = 18;
                        if (DisplayInfo.getInstance().metrics.densityDpi >= 320) {
                            pixels_m = 18;
                        } else {
                            pixels_m = 16;
                        }
                        edittext_m.setTextSize(TypedValue.COMPLEX_UNIT_SP, pixels_m);
                        textInputLayout_m.addView(edittext_m);
                        editTexts.add(edittext_m);
                        textInputLayout_m.setHint(q.title);
                        if(savedAnswers.containsKey(q.id)) {
                            String x = savedAnswers.get(q.id);
                            if (!x.isEmpty()) {
                                edittext_m.setText(x);
                            }
                        }
                        // The length filter is added after the saved text is set. As with the
                        // single-line case, a value of 0 means no limit.
                        if (q.maxLength != 0){
                            edittext_m.setFilters(new InputFilter[] {new InputFilter.LengthFilter(q.maxLength)});
                        }

                        LinearLayout.LayoutParams layoutParams_m = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
                        layoutParams_m.bottomMargin = fieldMargin;
                        layoutParams_m.leftMargin = -sideMargin;
                        frag_multitext.addView(textInputLayout_m,layoutParams_m);
                        layoutParams_m = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
                        layoutParams_m.bottomMargin = labelMargin;
                        layoutParams_m.leftMargin = 0;
                        layoutParams_m.rightMargin = 0;
                        layoutParams_m.topMargin = -fieldMargin;

                        if (!q.description.isEmpty()) {
                            TextView textPregunta = new TextView(this);
                            textPregunta.setText(q.description);
                            textPregunta.setLayoutParams(layoutParams_m);
                            float pixelsQuestionDescripcion = 12;
                            if (DisplayInfo.getInstance().metrics.densityDpi >= 320) {
                                pixelsQuestionDescripcion = 16;
                            } else {
                                pixelsQuestionDescripcion = 12;
                            }
                            textPregunta.setTextSize(TypedValue.COMPLEX_UNIT_SP, pixelsQuestionDescripcion);
                            textPregunta.setTextColor(getResources().getColor(R.color.hintColorClaro));
                            frag_multitext.addView(textPregunta);
                        }
                        contentLayout.addView(frag_multitext);
                        break;
                    case 4:
                        // Scan question. A text field whose value can come from the scanner
                        // activity. It is tagged with the pattern, and any raw scanned text is
                        // kept under extra tags.
                        final LinearLayout frag_scan = new LinearLayout(this);
                        frag_scan.setOrientation(LinearLayout.VERTICAL);
                        frag_scan.setId(q.id);
                        frag_scan.setVisibility(q.visible ? View.VISIBLE: View.GONE);

                        // The layout comes from a resource that holds the TextInputLayout, the
                        // EditText and the scan icon, looked up below by their resource ids.
                        final LinearLayout leditText = (LinearLayout) ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout
                                .text_input_for_scanner_layout_view, null,false);
                        final TextInputLayout textInputLayout3 =  leditText.findViewById(R.id.InpLayoutName);
                        final EditText edittext3 =  leditText.findViewById(R.id.editText);
                        edittext3.setId(q.id);
                        edittext3.setTag(q.pattern);
                        edittext3.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                            }

                            @Override
                            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                            }

                            @Override
                            public void afterTextChanged(Editable editable) {
                                textInputLayout3.setErrorEnabled(false);
                                textInputLayout3.setError(null);
                            }
                        });
                        editTexts.add(edittext3);

                        // Restores a scanned value. When the pattern holds rules, the field shows
                        // the part a rule extracts, while the full saved text goes under
                        // extra_info_tag and the rule's index under key -1. saveAnswers uses those
                        // tags to send the full text.
                        if(savedAnswers.containsKey(q.id)) {
                            String x = savedAnswers.get(q.id);
                            if (x != null && !x.isEmpty()) {

                                // The pattern is tried as a JSON array of rule objects. Plain
                                // regex text or an empty pattern fails to parse and gives an empty
                                // rule list, which sends the restore to the isEncoded branch.
                                JSONArray rulesArr = null;
                                try {
                                    rulesArr = new JSONArray(q.pattern);
                                    JSONObject jObj = rulesArr.getJSONObject(0);
                                    if (jObj == null){
                                        rulesArr = new JSONArray();
                                    }
                                } catch (Exception ex) {
                                    rulesArr = new JSONArray();
                                }

                                if (rulesArr.length() > 0) {
                                    try {
                                        for (int i1 = 0; i1 < rulesArr.length(); i1++) {
                                            JSONObject ruleObj = rulesArr.getJSONObject(i1);
                                            // des selects how a rule reads the input. 0, which is
                                            // also the value when the key is missing, matches the
                                            // text as it is. Any other value Base64-decodes the
                                            // text first and matches the result.
                                            int dec = 0;
                                            if (ruleObj.has("des")){
                                                dec = ruleObj.getInt("des");
                                            }
                                            // A rule without "exp" is built from "". Rules are
                                            // applied by the Pattern object; success comes from
                                            // c() and the extracted part from a("data").
                                            Pattern exp = Pattern.compile( ruleObj.has("exp") ? ruleObj.getString("exp") : "" );

                                            String data;
                                            // Example: with rule exp "(?<data>\d+)" and saved text
                                            // "abc123", find() matches, data is "123", the field
                                            // shows "123", extra_info_tag keeps "abc123", and key
                                            // -1 keeps 0.
                                            if (dec == 0){
                                                Matcher er = exp.matcher(x);
                                                if (!er.find()) {
                                                    continue;
                                                }
                                                try {
                                                    // group("data") throws when the expression has no
                                                    // group named data. The catch then passes silently
                                                    // to the next rule, and an empty capture is skipped
                                                    // in the same way.
                                                    data = er.group("data");
                                                    if (data == null || data.isEmpty()) {
                                                        continue;
                                                    }
                                                    edittext3.setTag(R.id.extra_info_tag,x);
                                                    edittext3.setTag(-1,i1);
                                                    x = data;
                                                    break;
                                                } catch (Exception ex2) {

                                                }
                                            }else{
                                                /*
                                                    Si des es distinto de 0 se decodifica x en Base64 y se evalua
                                                 */
                                                byte [] decodedBytes = Base64.decode(x, Base64.NO_WRAP);
                                                // The decoded bytes become a string in the platform
                                                // default charset, and the rule then runs on that
                                                // text rather than on the Base64 form.
                                                String strDecoded = new String(decodedBytes);

                                                try {
                                                    Matcher er = exp.matcher(strDecoded);
                                                    if (!er.find()) {
                                                        continue;
                                                    }
                                                    data = er.group("data");
                                                    if (data == null || data.isEmpty()) {
                                                        continue;
                                                    }
                                                    edittext3.setTag(R.id.extra_info_tag,x);
                                                    edittext3.setTag(-1,i1);
                                                    x = data;
                                                    break;
                                                } catch (Exception ex2) {

                                                }
                                            }
                                        }
                                    } catch (Exception ex) {

                                    }
                                } else if (AppUtils.isEncoded(x)) {
                                    // With no usable rules, text that AppUtils.isEncoded accepts
                                    // is shown decoded and kept raw under extra_info_tag. No rule
                                    // index is stored, so saveAnswers sends the raw text only
                                    // while the field still equals the decoded form.
                                    edittext3.setTag(R.id.extra_info_tag, x);
                                    x = AppUtils.decode(x, null);
                                }
                                // This sets the shown text, whether extracted, decoded or
                                // unchanged, and fires the watcher that clears any error.
                                edittext3.setText(x);
                            }
                        }

                        ImageView scanner = leditText.findViewById(R.id.imageView_qr);
                        // SafeClickListener handles the tap that opens the scanner activity. The
                        // extras pass the form type, the identity number when present, the colour,
                        // the register id and this question's pattern.
                        scanner.setOnClickListener(new SafeClickListener() {
                            @Override
                            public void onSafeClick(View v) {

                                Intent i = new Intent(ExtraInfoRecepcionActivity.this, QrScannerExtraInfoActivity.class);
                                i.putExtra("type",formType);
                                if (identityNumber != null){
                                    i.putExtra("cedula",identityNumber);
                                }
                                i.putExtra("color",colorHex);
                                // Remembered here so that onActivityResult writes the barcode into
                                // this field and not into another scan field.
                                scanTarget = edittext3;
                                i.putExtra("registerModelId",registerId);
                                i.putExtra("pattern", q.pattern);
                                // 2481 is the request code that onActivityResult checks before it
                                // reads the barcode.
                                startActivityForResult(i,2481);
                            }
                        });

                        final IconDrawable icon = new IconDrawable(this);
                        // Colours the 36dp scan icon. A colorHex set from the intent, or by an
                        // earlier location question, wins. Otherwise the colour resource follows
                        // formType, and any value beyond 2 falls to special_grupo.
                        switch (formType) {
                            case 0: {
                                if (colorHex == null) {
                                    icon.setIcon(IconResources.Icon.ic_scaner_lite);
                                    icon.setColor(getResources().getColor(R.color.global));
                                    icon.setSizeDp(36);
                                    scanner.setImageDrawable(icon);
                                } else {
                                    ColorStateList stateList = ColorStateList.valueOf(Color.parseColor(colorHex));
                                    icon.setIcon(IconResources.Icon.ic_scaner_lite);
                                    icon.setColor(stateList.getDefaultColor());
                                    icon.setSizeDp(36);
                                    scanner.setImageDrawable(icon);
                                }
                            }
                            break;
                            case 1: {
                                if (colorHex == null) {
                                    icon.setIcon(IconResources.Icon.ic_scaner_lite);
                                    icon.setColor(getResources().getColor(R.color.personal));
                                    icon.setSizeDp(36);
                                    scanner.setImageDrawable(icon);
                                } else {
                                    ColorStateList stateList = ColorStateList.valueOf(Color.parseColor(colorHex));
                                    icon.setIcon(IconResources.Icon.ic_scaner_lite);
                                    icon.setColor(stateList.getDefaultColor());
                                    icon.setSizeDp(36);
                                    scanner.setImageDrawable(icon);
                                }
                            }
                            break;
                            case 2: {


                                if (colorHex == null) {
                                    icon.setIcon(IconResources.Icon.ic_scaner_lite);
                                    icon.setColor(getResources().getColor(R.color.special));
                                    icon.setSizeDp(36);
                                    scanner.setImageDrawable(icon);
                                } else {
                                    ColorStateList stateList = ColorStateList.valueOf(Color.parseColor(colorHex));
                                    icon.setIcon(IconResources.Icon.ic_scaner_lite);
                                    icon.setColor(stateList.getDefaultColor());
                                    icon.setSizeDp(36);
                                    scanner.setImageDrawable(icon);
                                }
                            }
                            break;
                            default: {
                                if (colorHex == null) {
                                    icon.setIcon(IconResources.Icon.ic_scaner_lite);
                                    icon.setColor(getResources().getColor(R.color.special_grupo));
                                    icon.setSizeDp(36);
                                    scanner.setImageDrawable(icon);
                                } else {
                                    ColorStateList stateList = ColorStateList.valueOf(Color.parseColor(colorHex));
                                    icon.setIcon(IconResources.Icon.ic_scaner_lite);
                                    icon.setColor(stateList.getDefaultColor());
                                    icon.setSizeDp(36);
                                    scanner.setImageDrawable(icon);
                                }
                            }
                            break;
                        }
                        // The question title becomes the floating hint of the input, and the
                        // description goes in a separate TextView below, as in the text cases.
                        textInputLayout3.setHint(q.title);
                        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
                        layoutParams3.bottomMargin = fieldMargin;
                        frag_scan.addView(leditText,layoutParams3);
                        layoutParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
                        layoutParams3.bottomMargin = labelMargin;
                        layoutParams3.leftMargin = 0;
                        layoutParams3.rightMargin = 0;
                        layoutParams3.topMargin = -fieldMargin;

                        if (!q.description.isEmpty()) {
                            TextView textPregunta = new TextView(this);
                            textPregunta.setText(q.description);
                            textPregunta.setLayoutParams(layoutParams3);
                            float pixelsQuestionDescripcion = 12;
                            if (DisplayInfo.getInstance().metrics.densityDpi >= 320) {
                                pixelsQuestionDescripcion = 16;
                            } else {
                                pixelsQuestionDescripcion = 12;
                            }
                            textPregunta.setTextSize(TypedValue.COMPLEX_UNIT_SP, pixelsQuestionDescripcion);
                            textPregunta.setTextColor(getResources().getColor(R.color.hintColorClaro));
                            frag_scan.addView(textPregunta);
                        }
                        contentLayout.addView(frag_scan);
                        break;
                    case 5:
                        // Single pick list (type 5). A non-focusable field that opens a picker on
                        // tap, with its answer kept in selectedOptions.
                        final LinearLayout frag_list = new LinearLayout(this);
                        frag_list.setOrientation(LinearLayout.VERTICAL);
                        frag_list.setId(q.id);
                        frag_list.setVisibility(q.visible ? View.VISIBLE: View.GONE);
                        if (selectedOptions == null) {
                            selectedOptions = new HashMap<Integer,Integer>();
                        }
                        final TextInputLayout textInputList = new TextInputLayout(this);
                        final EditText txtName = new EditText(this);
                        viewsById.put(q.id,txtName);
                        // A null answer marks the list as unanswered, so a required list with
                        // nothing picked fails in saveAnswers.
                        selectedOptions.put(q.id,null);
                        txtName.setId(q.id);
                        txtName.setTag(q.pattern);
                        // Not focusable, so tapping never opens the keyboard and the click
                        // listener decides the value.
                        txtName.setFocusable(false);
                        txtName.setSingleLine();
                        final IconDrawable iDraw = new IconDrawable(this);
                        iDraw.setIcon(IconResources.Icon.ic_menu_down);
                        iDraw.setColor(ColorStateList.valueOf(getResources().getColor(R.color.optionColorListItem)).getDefaultColor());
                        iDraw.setSizeDp(12);
                        txtName.setCompoundDrawablesWithIntrinsicBounds(null,null,iDraw,null);

                        // Returning true consumes long presses, so the field's default long-press
                        // handling does not run.
                        txtName.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                return true;
                            }
                        });

                        // The labels are collected in option order, so a position in optList
                        // matches the same position in q.options.
                        final List<String> optList = new ArrayList<String>();

                        if (!q.options.isEmpty()) {
                            for(int i1 = 0; i1 < q.options.size();i1++) {
                                optList.add(q.options.get(i1).label);
                            }
                        }

                        // The picker handler receives the label list, the layout, the field and
                        // the question itself.
                        txtName.setOnClickListener(new SimplePickerClick(this, optList,textInputList,txtName,q));
                        float pixelsList = 18;
                        if (DisplayInfo.getInstance().metrics.densityDpi >= 320) {
                            pixelsList = 18;
                        } else {
                            pixelsList = 16;
                        }

                        txtName.setTextSize(TypedValue.COMPLEX_UNIT_SP, pixelsList);
                        textInputList.addView(txtName);
                        textInputList.setHint(q.title);

                        // Restore: the saved value is read as an option id. Example: saved "12"
                        // with options of id 10 and 12 shows the second label and stores 12. Text
                        // that is not a number throws NumberFormatException, is caught, and leaves
                        // the field blank and the answer null.
                        if(savedAnswers.containsKey(q.id)) {
                            String x = savedAnswers.get(q.id);
                            if (!x.isEmpty()){
                                String selectedLabel = "";
                                try {
                                    for(int i1 = 0; i1 < q.options.size();i1++) {
                                        if (q.options.get(i1).id == Integer.valueOf(x)) {
                                            txtName.setText(q.options.get(i1).label);
                                            selectedOptions.put(q.id, Integer.valueOf(x));
                                            selectedLabel = "".concat(q.options.get(i1).label);
                                            break;
                                        }
                                    }
                                    // This sets the field to the found label, or to an empty
                                    // string when no option id matched.
                                    txtName.setText(selectedLabel);
                                } catch (Exception ex) {

                                }
                            }
                        }

                        LinearLayout.LayoutParams layoutParamsList = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
                        layoutParamsList.bottomMargin = fieldMargin;
                        layoutParamsList.leftMargin = -sideMargin;
                        frag_list.addView(textInputList,layoutParamsList);
                        layoutParamsList = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
                        layoutParamsList.bottomMargin = labelMargin;
                        layoutParamsList.leftMargin = 0;
                        layoutParamsList.rightMargin = 0;
                        layoutParamsList.topMargin = -fieldMargin;

                        if (!q.description.isEmpty()) {
                            TextView textPregunta = new TextView(this);
                            textPregunta.setText(q.description);
                            textPregunta.setLayoutParams(layoutParamsList);
                            float pixelsQuestionDescripcion = 12;
                            if (DisplayInfo.getInstance().metrics.densityDpi >= 320) {
                                pixelsQuestionDescripcion = 16;
                            } else {
                                pixelsQuestionDescripcion = 12;
                            }
                            textPregunta.setTextSize(TypedValue.COMPLEX_UNIT_SP, pixelsQuestionDescripcion);
                            textPregunta.setTextColor(getResources().getColor(R.color.hintColorClaro));
                            frag_list.addView(textPregunta);
                        }

                        contentLayout.addView(frag_list);

                        break;
                    case 6:
                        // Location question (type 6). It adds up to three chained pickers for
                        // state, municipality and city, backed by a LocationSelection.
                        final LinearLayout frag_location = new LinearLayout(this);

                        frag_location.setOrientation(LinearLayout.VERTICAL);
                        frag_location.setId(q.id);
                        frag_location.setVisibility(q.visible ? View.VISIBLE: View.GONE);

                        if (!q.title.isEmpty()) {
                            TextView textPregunta = new TextView(this);
                            textPregunta.setText(q.title);
                            float pixelsQuestionPregunta = 18;
                            if (DisplayInfo.getInstance().metrics.densityDpi >= 320) {
                                pixelsQuestionPregunta = 18;
                            } else {
                                pixelsQuestionPregunta = 16;
                            }
                            textPregunta.setTextSize(TypedValue.COMPLEX_UNIT_SP, pixelsQuestionPregunta);
                            textPregunta.setTextColor(getResources().getColor(R.color.hintColor));
                            frag_location.addView(textPregunta);
                        }


                        if (!q.description.isEmpty()) {
                            TextView textPregunta = new TextView(this);
                            textPregunta.setText(q.description);
                            float pixelsQuestionDescripcion = 12;

                            if (DisplayInfo.getInstance().metrics.densityDpi >= 320) {
                                pixelsQuestionDescripcion = 16;
                            } else {
                                pixelsQuestionDescripcion = 12;
                            }

                            textPregunta.setTextSize(TypedValue.COMPLEX_UNIT_SP, pixelsQuestionDescripcion);
                            textPregunta.setTextColor(getResources().getColor(R.color.hintColorClaro));
                            frag_location.addView(textPregunta);

                        }

                        // With no accent colour, the global colour resource is written as a hex
                        // string, for example 0xFF336699 becomes "#ff336699". Because colorHex is
                        // no longer null after this, the scan icons and the exit dialog built
                        // later also take this colour.
                        if (colorHex == null){
                            try {
                                int color = ContextCompat.getColor(this, R.color.global);
                                colorHex = "#" + Integer.toHexString(color);
                            }catch (Exception ex){
                                colorHex = "#e12907";
                            }
                        }

                        // active starts as the question's visibility. saveAnswers checks and sends
                        // only active selections, and clearDependentAnswers switches the flag.
                        final LocationSelection locationSelection = new LocationSelection();
                        locationSelection.questionId = q.id;
                        locationSelection.active = q.visible;
                        // Niveles visibles: estado, municipio, ciudad
                        if (q.locationLevels == 1) {
                            locationSelection.showState = true;
                            locationSelection.showMunicipality = false;
                            locationSelection.showCity = false;
                        } else if (q.locationLevels == 2) {
                            locationSelection.showState = true;
                            locationSelection.showMunicipality = true;
                            locationSelection.showCity = false;
                        } else if (q.locationLevels == 3) {
                            locationSelection.showState = true;
                            locationSelection.showMunicipality = true;
                            locationSelection.showCity = true;
                        }
                        // Niveles obligatorios
                        if (q.requiredLocationLevels == 1) {
                            locationSelection.requireState = true;
                            locationSelection.requireMunicipality = false;
                            locationSelection.requireCity = false;
                        } else if (q.requiredLocationLevels == 2) {
                            locationSelection.requireState = true;
                            locationSelection.requireMunicipality = true;
                            locationSelection.requireCity = false;
                        } else if (q.requiredLocationLevels == 3) {
                            locationSelection.requireState = true;
                            locationSelection.requireMunicipality = true;
                            locationSelection.requireCity = true;
                        }

                        // All three fields take the question id as view id. A search of
                        // contentLayout by that id meets the enclosing container first, since a
                        // view group's own id is checked before its children.
                        final TextInputLayout stateInputLayout = new TextInputLayout(this);
                        final EditText stateField = new EditText(this);
                        stateField.setId(q.id);
                        stateField.setFocusable(false);
                        final IconDrawable stateIcon = new IconDrawable(this);
                        stateIcon.setIcon(IconResources.Icon.ic_menu_down);
                        stateIcon.setColor(ColorStateList.valueOf(getResources().getColor(R.color.optionColorListItem)).getDefaultColor());
                        stateIcon.setSizeDp(12);
                        stateField.setCompoundDrawablesWithIntrinsicBounds(null,null,stateIcon,null);
                        locationSelection.stateInput = stateField;

                        final TextInputLayout municipalityInputLayout = new TextInputLayout(this);
                        final EditText municipalityField = new EditText(this);
                        municipalityField.setId(q.id);
                        municipalityField.setFocusable(false);
                        // Municipality and city start disabled. The restore code below, or a
                        // selection in the parent picker, enables them.
                        municipalityField.setEnabled(false);
                        final IconDrawable municipalityIcon = new IconDrawable(this);
                        municipalityIcon.setIcon(IconResources.Icon.ic_menu_down);
                        municipalityIcon.setColor(ColorStateList.valueOf(getResources().getColor(R.color.optionColorListItem)).getDefaultColor());
                        municipalityIcon.setSizeDp(12);
                        municipalityField.setCompoundDrawablesWithIntrinsicBounds(null,null,municipalityIcon,null);
                        locationSelection.municipalityInput = municipalityField;

                        final TextInputLayout cityInputLayout = new TextInputLayout(this);
                        final EditText cityField = new EditText(this);
                        cityField.setId(q.id);
                        cityField.setFocusable(false);
                        cityField.setEnabled(false);
                        final IconDrawable cityIcon = new IconDrawable(this);
                        cityIcon.setIcon(IconResources.Icon.ic_menu_down);
                        cityIcon.setColor(ColorStateList.valueOf(getResources().getColor(R.color.optionColorListItem)).getDefaultColor());
                        cityIcon.setSizeDp(12);
                        cityField.setCompoundDrawablesWithIntrinsicBounds(null,null,cityIcon,null);
                        locationSelection.cityInput = cityField;

                        if (locationSelections == null) {
                            locationSelections = new ArrayList<>();
                        }
                        locationSelections.add(locationSelection);

                        // These lists are shared. The same objects go to the three pickers and are
                        // refilled by the restore code, so a refill is seen by every picker of
                        // this question.
                        final List<String> stateNames = new ArrayList<String>();
                        final List<String> municipalityNames = new ArrayList<String>();
                        final List<String> cityNames = new ArrayList<String>();
                        // States come from the local database, one query per location question.
                        final List<Region> states = DatabaseHelper.getInstance(this).getDao().getStates(false);
                        final List<Region> municipalities = new ArrayList<Region>();
                        final List<Region> cities = new ArrayList<Region>();
                        for (int i1 = 0; i1 < states.size(); i1++) {
                            stateNames.add(states.get(i1).name);
                        }

                        float pixelsLocation = 18;
                        if (DisplayInfo.getInstance().metrics.densityDpi >= 320) {
                            pixelsLocation = 18;
                        } else {
                            pixelsLocation = 16;
                        }

                        stateField.setOnClickListener(new StatePickerClick(this, stateNames, stateInputLayout, states, locationSelection,
                                stateField, municipalityField, municipalities, municipalityNames, cityField, cityNames, cities));
                        stateField.setTextSize(TypedValue.COMPLEX_UNIT_SP, pixelsLocation);
                        stateInputLayout.addView(stateField);
                        stateInputLayout.setHint(getString(R.string.states));

                        municipalityField.setOnClickListener(new MunicipalityPickerClick(this, municipalityNames, municipalityInputLayout,
                                municipalities, locationSelection, municipalityField, cityField, cities, cityNames));
                        municipalityField.setTextSize(TypedValue.COMPLEX_UNIT_SP, pixelsLocation);
                        municipalityInputLayout.addView(municipalityField);
                        municipalityInputLayout.setHint(getString(R.string.municipality));

                        cityField.setOnClickListener(new CityPickerClick(this, cityNames, cityInputLayout, cities,
                                locationSelection, cityField));
                        cityField.setTextSize(TypedValue.COMPLEX_UNIT_SP, pixelsLocation);
                        cityInputLayout.addView(cityField);
                        cityInputLayout.setHint(getString(R.string.cities));

                        // Restore. e, m and p are read as 1-based positions in the lists loaded
                        // here, so e=3 selects states.get(2). Each level loads the next level's
                        // list, and an out-of-range position stops filling at that level.
                        if (savedAnswers.containsKey(q.id)) {
                            JSONObject savedLocation = new JSONObject(savedAnswers.get(q.id));
                            try {
                                if (savedLocation.has("e")) {
                                    int stateIndex = savedLocation.getInt("e") - 1;
                                    if (stateIndex > -1 && states.size() > stateIndex) {
                                        Region state = states.get(stateIndex);
                                        locationSelection.stateId = state.id;
                                        stateField.setText(state.name);
                                        municipalityField.setEnabled(true);
                                        municipalities.clear();
                                        municipalities.addAll(DatabaseHelper.getInstance(this).getDao().getMunicipalities(state.id, false));
                                        municipalityNames.clear();
                                        for (int i1 = 0; i1 < municipalities.size(); i1++) {
                                            municipalityNames.add(municipalities.get(i1).name);
                                        }
                                    }
                                }
                                if (savedLocation.has("m")) {
                                    int municipalityIndex = savedLocation.getInt("m") - 1;
                                    if (municipalityIndex > -1 && municipalities.size() > municipalityIndex) {
                                        Region municipality = municipalities.get(municipalityIndex);
                                        locationSelection.municipalityId = municipality.id;
                                        municipalityField.setText(municipality.name);
                                        cityField.setEnabled(true);
                                        cities.clear();
                                        // Cities are queried by both the restored state id and the
                                        // municipality id, so a city is restored only after its
                                        // municipality.
                                        cities.addAll(DatabaseHelper.getInstance(this).getDao().getCities(locationSelection.stateId, municipality.id, false));
                                        cityNames.clear();
                                        for (int i1 = 0; i1 < cities.size(); i1++) {
                                            cityNames.add(cities.get(i1).name);
                                        }
                                    }
                                }
                                if (savedLocation.has("p")) {
                                    int cityIndex = savedLocation.getInt("p") - 1;
                                    if (cityIndex > -1 && cities.size() > cityIndex) {
                                        Region city = cities.get(cityIndex);
                                        locationSelection.cityId = city.id;
                                        cityField.setText(city.name);
                                    }
                                }
                            } catch (Exception ex) {

                            }
                        }

                        // The first visible picker also gets groupMargin above it, while the
                        // others only get side and bottom margins.
                        LinearLayout.LayoutParams locationParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
                        locationParams.bottomMargin = fieldMargin;
                        locationParams.leftMargin = sideMargin;
                        locationParams.rightMargin = sideMargin;
                        LinearLayout.LayoutParams firstLocationParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
                        firstLocationParams.bottomMargin = fieldMargin;
                        firstLocationParams.leftMargin = sideMargin;
                        firstLocationParams.rightMargin = sideMargin;
                        firstLocationParams.topMargin = groupMargin;
                        // Only the levels allowed by nlm are added. The fields for hidden levels
                        // still exist in the LocationSelection, so the require flags can still
                        // refer to them.
                        if (locationSelection.showState) {
                            frag_location.addView(stateInputLayout, firstLocationParams);
                        }
                        if (locationSelection.showMunicipality) {
                            frag_location.addView(municipalityInputLayout, locationParams);
                        }
                        if (locationSelection.showCity) {
                            frag_location.addView(cityInputLayout, locationParams);
                        }

                        contentLayout.addView(frag_location);
                        break;
                    case 7:
                        // Multi pick list (type 7). It works like the single pick list, but its
                        // answers go to multiSelections as a list of option ids.
                        final LinearLayout frag_multi_list = new LinearLayout(this);
                        frag_multi_list.setOrientation(LinearLayout.VERTICAL);
                        frag_multi_list.setId(q.id);
                        frag_multi_list.setVisibility(q.visible ? View.VISIBLE: View.GONE);
                        if (multiSelections == null){
                            multiSelections = new HashMap<Integer,List<Integer>>();
                        }
                        TextInputLayout textInputMultiList = new TextInputLayout(this);
                        final EditText mtxtName = new EditText(this);
                        viewsById.put(q.id, mtxtName);
                        mtxtName.setId(q.id);
                        mtxtName.setTag(q.pattern);
                        mtxtName.setFocusable(false);
                        mtxtName.setSingleLine();
                        final IconDrawable iDraw2 = new IconDrawable(this);
                        iDraw2.setIcon(IconResources.Icon.ic_menu_down);
                        iDraw2.setColor(ColorStateList.valueOf(getResources().getColor(R.color.optionColorListItem)).getDefaultColor());
                        iDraw2.setSizeDp(12);
                        mtxtName.setCompoundDrawablesWithIntrinsicBounds(null,null,iDraw2,null);
                        mtxtName.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                return true;
                            }
                        });

                        // Two flags per option, indexed like q.options. The restore code below
                        // sets selection for saved ids, and selection2 starts all false. Both go
                        // to MultiChoiceClick.
                        boolean[] selection = new boolean[q.options.size()];
                        boolean [] selection2 = new boolean[q.options.size()];
                        multiSelections.put(q.id,null);

                        mtxtName.setOnClickListener(new MultiChoiceClick(this,q,selection2,selection,textInputMultiList,mtxtName));

                        float pixelsQuestionPregunta = 18;
                        if (DisplayInfo.getInstance().metrics.densityDpi >= 320) {
                            pixelsQuestionPregunta = 18;
                        } else {
                            pixelsQuestionPregunta = 16;
                        }

                        mtxtName.setTextSize(TypedValue.COMPLEX_UNIT_SP, pixelsQuestionPregunta);

                        textInputMultiList.addView(mtxtName);
                        textInputMultiList.setHint(q.title);

                        // Restore. Example: saved "[5,8,5]" with options 5 "Red" and 8 "Blue"
                        // marks both, skips the repeated 5, shows "Red, Blue" and stores [5,8].
                        // Ids with no matching option are dropped.
                        if(savedAnswers.containsKey(q.id)) {
                            try {
                                String x = savedAnswers.get(q.id);
                                if (!x.isEmpty()) {
                                    JSONArray savedIds = new JSONArray(x);
                                    List<Integer> checkedIds = new ArrayList<Integer>();
                                    String description = "";
                                    for (int i1 = 0; i1 < savedIds.length(); i1++) {
                                        Integer optionId = savedIds.getInt(i1);
                                        for (int i2 = 0; i2 < q.options.size(); i2++) {
                                            if (q.options.get(i2).id == optionId.intValue() && !checkedIds.contains(optionId)) {
                                                q.selectedIndexes.add(Integer.valueOf(i2));
                                                selection[i2] = true;
                                                checkedIds.add(optionId);
                                                if (!description.isEmpty()) {
                                                    description = description.concat(", ");
                                                }
                                                description = description.concat(q.options.get(i2).label);
                                                break;
                                            }
                                        }
                                    }
                                    mtxtName.setText(description);
                                    multiSelections.put(q.id, checkedIds);
                                }
                            } catch (Exception ex) {

                            }
                        }

                        LinearLayout.LayoutParams layoutParamsMultiList = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
                        layoutParamsMultiList.bottomMargin = fieldMargin;
                        layoutParamsMultiList.leftMargin = -sideMargin;
                        frag_multi_list.addView(textInputMultiList,layoutParamsMultiList);
                        layoutParamsMultiList = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
                        layoutParamsMultiList.bottomMargin = labelMargin;
                        layoutParamsMultiList.leftMargin = 0;
                        layoutParamsMultiList.rightMargin = 0;
                        layoutParamsMultiList.topMargin = -fieldMargin;

                        if (!q.description.isEmpty()) {
                            TextView textPregunta = new TextView(this);
                            textPregunta.setText(q.description);
                            textPregunta.setLayoutParams(layoutParamsMultiList);
                            float pixelsQuestionDescripcion = 12;

                            if (DisplayInfo.getInstance().metrics.densityDpi >= 320) {
                                pixelsQuestionDescripcion = 16;
                            } else {
                                pixelsQuestionDescripcion = 12;
                            }

                            textPregunta.setTextSize(TypedValue.COMPLEX_UNIT_SP, pixelsQuestionDescripcion);
                            textPregunta.setTextColor(getResources().getColor(R.color.hintColorClaro));
                            frag_multi_list.addView(textPregunta);

                        }

                        contentLayout.addView(frag_multi_list);
                        break;
                    // Notice (type 8). A 1dp separator and HTML text are added straight to
                    // contentLayout. Neither gets an id, and no answer is recorded.
                    case 8:
                        if (!q.title.isEmpty()) {
                            LinearLayout llhtml = new LinearLayout(this);
                            LinearLayout separator = new LinearLayout(this);
                            // The separator is 1dp, converted to pixels, tall and the full width.
                            separator.setLayoutParams(new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()),
                                    1));
                            separator.setBackgroundColor(
                                    ContextCompat.getColor(this, R.color.hintColorClaro));
                            contentLayout.addView(separator);
                            llhtml.setOrientation( LinearLayout.VERTICAL );
                            LinearLayout.LayoutParams layoutParamsTextAviso = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
                            layoutParamsTextAviso.bottomMargin = labelMargin;
                            layoutParamsTextAviso.leftMargin = 0;
                            layoutParamsTextAviso.rightMargin = 0;
                            layoutParamsTextAviso.topMargin = labelMargin;

                            TextView textHtml = new TextView(this);
                            // The title is rendered as HTML, so markup in the question data is
                            // shown with formatting and not as tags.
                            Spanned span = Html.fromHtml(q.title);
                            textHtml.setText( span );
                            textHtml.setLayoutParams(layoutParamsTextAviso);

                            float pixelsHtml = 16;

                            if (DisplayInfo.getInstance().metrics.densityDpi >= 320) {
                                pixelsHtml = 16;
                            } else {
                                pixelsHtml = 12;
                            }

                            textHtml.setTextSize(TypedValue.COMPLEX_UNIT_SP, pixelsHtml);
                            textHtml.setTextColor(ContextCompat.getColor(this, R.color.hintColor));
                            textHtml.setLineSpacing(1f, 1.2f);
                            llhtml.addView(textHtml);
                            contentLayout.addView(llhtml);
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (JSONException e) {
        }

    }

    /**
     * Read the data received in the intent and initialize the form state
     */
    private void readIntentData() {
        // Reads the extras. A missing type gives -1, a missing is_questions gives 1 (flat format),
        // and a missing ide gives -1. The string extras may be null.
        questionsJson = getIntent().getStringExtra("questions");
        identityNumber = getIntent().getStringExtra("cedula");
        formType = getIntent().getIntExtra("type", -1);
        questionsMode = getIntent().getIntExtra("is_questions", 1);
        registerId = getIntent().getStringExtra("register_id");
        colorHex = getIntent().getStringExtra("color");
        personName = getIntent().getStringExtra("name");
        ide = getIntent().getIntExtra("ide", -1);
        getIntent().getStringExtra("lat");
        getIntent().getStringExtra("lon");
        // New empty stores for each onCreate. buildForm and the listeners fill them.
        editTexts = new ArrayList<>();
        answersJson = "";
        savedAnswers = new HashMap<>();
        selectedOptions = new HashMap<>();
        // Spacing in pixels from dp. At density 2.0 fieldMargin is 40, groupMargin 20, sideMargin
        // 10 and labelMargin 30. The cast truncates any fraction.
        fieldMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        groupMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        sideMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        labelMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
        viewsById = new HashMap<>();
    }

    /**
     * A question is required when it is marked as mandatory and is currently visible
     */
    private boolean isRequired(Integer questionId) {
        // A question counts as required only when required equals 1 and it is visible, so hidden
        // questions skip every required check. An unknown id gives false.
        for (Question2 question : questions) {
            if (question.id == questionId.intValue() && question.required == 1 && question.visible) {
                return true;
            }
        }
        return false;
    }

    private boolean matchesPattern(String pattern, String value) {
        // Uses matches(), so the regex must cover the whole value. Example: "\d+" accepts "123"
        // but rejects "12a". An invalid regex throws PatternSyntaxException.
        return Pattern.compile(pattern).matcher(value).matches();
    }

    private void initViews() {
        // Inflates the screen and wires the toolbar and the add button. This must run before
        // buildForm, which adds views to contentLayout.
        setContentView(R.layout.extra_info_view);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("");
        ImageView backButton = findViewById(R.id.toolbar_back);
        IconDrawable backIcon = new IconDrawable(this);
        backIcon.setIcon(IconResources.Icon.ic_arrow_left);
        backIcon.setColor(getResources().getColor(R.color.colorPrimaryDark));
        backIcon.setSizeDp(36);
        backButton.setImageDrawable(backIcon);
        // Back in the toolbar sets the cancelled result first and then asks for confirmation. The
        // result only matters if the dialog's exit is chosen, because a later save replaces it.
        backButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                setResult(RESULT_CANCELED);
                showExitDialog();
            }
        });
        TextView nameView = findViewById(R.id.textView_cedula);
        // The name comes from the "name" extra. When it is missing, the view keeps the text from
        // its layout.
        if (personName != null) {
            nameView.setText(personName);
        }
        TextView titleView = findViewById(R.id.textView_title);
        contentLayout = findViewById(R.id.content_data);
        scrollView = findViewById(R.id.scrollView);
        ImageView acceptButton = findViewById(R.id.toolbar_accept);
        IconDrawable acceptIcon = new IconDrawable(this);
        acceptIcon.setIcon(IconResources.Icon.ic_check);
        acceptIcon.setColor(getResources().getColor(R.color.colorPrimaryDark));
        acceptIcon.setSizeDp(36);
        acceptButton.setImageDrawable(acceptIcon);
        // The toolbar accept icon and the floating button both run saveAnswers, so either one
        // validates and returns the answers.
        acceptButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                saveAnswers();
            }
        });
        FloatingActionButton addButton = findViewById(R.id.floatingAddButton);
        IconDrawable addIcon = new IconDrawable(this);
        addIcon.setIcon(IconResources.Icon.ic_check);
        addIcon.setColor(getResources().getColor(R.color.white));
        addIcon.setSizeDp(36);
        addButton.setImageDrawable(addIcon);
        addButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                saveAnswers();
            }
        });
        // The colour in colorHex is applied to the title and the floating button. When it is null,
        // the colour follows formType, with special_grupo for any value other than 0, 1 or 2.
        if (colorHex != null) {
            ColorStateList stateList = ColorStateList.valueOf(Color.parseColor(colorHex));
            titleView.setTextColor(stateList);
            addButton.setBackgroundTintList(stateList);
        } else {
            int colorRes;
            switch (formType) {
                case 0:
                    colorRes = R.color.global;
                    break;
                case 1:
                    colorRes = R.color.personal;
                    break;
                case 2:
                    colorRes = R.color.special;
                    break;
                default:
                    colorRes = R.color.special_grupo;
                    break;
            }
            titleView.setTextColor(ContextCompat.getColorStateList(this, colorRes));
            addButton.setBackgroundTintList(ContextCompat.getColorStateList(this, colorRes));
        }
    }

    private void showExitDialog() {
        // Confirmation dialog for leaving without saving. Accept dismisses it and finishes the
        // activity, and cancel only dismisses it.
        String message = getString(R.string.back_extrainfo_electrodomesticos);
        String title = getString(R.string.alert);
        View dialogView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.dialog_layout, null);
        TextView titleView = dialogView.findViewById(R.id.textView_title);
        titleView.setText(title);
        TextView messageView = dialogView.findViewById(R.id.textView_message);
        messageView.setMovementMethod(new ScrollingMovementMethod());
        messageView.setText(message);
        ImageView imageView = dialogView.findViewById(R.id.imageView_img);
        IconDrawable warningIcon = new IconDrawable(this);
        warningIcon.setIcon(IconResources.Icon.ic_warning_lite);
        warningIcon.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        warningIcon.setSizeDp(50);
        imageView.setImageDrawable(warningIcon);
        ((CheckBox) dialogView.findViewById(R.id.checkBox_show)).setVisibility(View.GONE);
        dialogView.findViewById(R.id.lay_text).setVisibility(View.VISIBLE);
        dialogView.findViewById(R.id.lay_img).setVisibility(View.INVISIBLE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        // Not cancelable, so only the two buttons close it, not a back press or a tap outside.
        builder.setCancelable(false);
        dialog = builder.create();
        // A transparent window background lets the inflated dialog layout show its own shape and
        // background.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        ((TextView) dialogView.findViewById(R.id.textViewCancel)).setText(getString(R.string.regresar));
        int color;
        if (colorHex == null) {
            dialogView.findViewById(R.id.button_accept_t).setBackgroundColor(getResources().getColor(R.color.global));
            color = getResources().getColor(R.color.global);
        } else {
            dialogView.findViewById(R.id.button_accept_t).setBackgroundColor(Color.parseColor(colorHex));
            color = Color.parseColor(colorHex);
        }
        titleView.setTextColor(color);
        // Exit finishes the activity with whatever result was set last, which from both back paths
        // is RESULT_CANCELED.
        dialogView.findViewById(R.id.button_accept_t).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        ((TextView) dialogView.findViewById(R.id.textViewAccept)).setText(getString(R.string.exit));
        dialogView.findViewById(R.id.button_cancel_t).setVisibility(View.VISIBLE);
        dialogView.findViewById(R.id.button_cancel_t).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private void startLocationTracker() {
        // Any previous tracker is stopped before a new one is made, so repeated resumes do not
        // leave several running. Location is requested only if the tracker is not ready.
        if (locationHelper != null) {
            locationHelper.stop();
        }
        locationHelper = new LocationTracker(this);
        if (!locationHelper.isReady()) {
            locationHelper.requestLocation(this);
        }
    }

    /**
     * Shows the questions that depend on the checked option and hides and clears the rest,
     * recursively for their own dependent questions
     */
    private void clearDependentAnswers(int checkedId, int parentId) {
        // Handles the radio group whose question is parentId after its checked option changed. A
        // direct child whose parentOptionId equals checkedId is shown. Every other direct child is
        // hidden, its answer is reset by type, and its own children are processed recursively. Any
        // exception ends the pass silently.
        try {
            for (Question2 question : questions) {
                // Only direct children of parentId are handled at this level. Deeper levels are
                // reached through the recursive call at the end.
                if (parentId != question.parentId) {
                    continue;
                }
                // Shows the matching child. A location child is also made active so saveAnswers
                // checks it again. No recursion happens here, so grandchildren keep their current
                // state until the child's own choice changes.
                if (question.parentOptionId == checkedId) {
                    question.visible = true;
                    if (question.type == 6 && locationSelections != null && locationSelections.size() > 0) {
                        for (LocationSelection selection : locationSelections) {
                            if (selection.questionId == question.id) {
                                selection.active = true;
                                break;
                            }
                        }
                    }
                    // The search by question id meets the question's container before any child
                    // view that shares the id, so the whole block is shown.
                    if (contentLayout.findViewById(question.id) != null) {
                        contentLayout.findViewById(question.id).setVisibility(View.VISIBLE);
                    }
                    continue;
                }
                // The child is hidden, so isRequired ignores it from now on. The type switch below
                // wipes its answer so nothing stale is sent.
                question.visible = false;
                switch (question.type) {
                    case 0:
                        if (contentLayout.findViewById(question.id) != null
                                && contentLayout.findViewById(question.id) instanceof LinearLayout) {
                            LinearLayout layout = (LinearLayout) contentLayout.findViewById(question.id);
                            for (int i = 0; i < layout.getChildCount(); i++) {
                                if (layout.getChildAt(i) instanceof RadioGroup) {
                                    ((RadioGroup) layout.getChildAt(i)).clearCheck();
                                }
                            }
                            View label = viewsById.get(question.id);
                            if (label instanceof TextView) {
                                ((TextView) label).setTextColor(defaultTextColors);
                            }
                            if (selectedOptions != null) {
                                // -2 marks a hidden radio question, so saveAnswers sends nothing
                                // for it.
                                selectedOptions.put(question.id, -2);
                            }
                        }
                        break;
                    case 1:
                        for (Option2 option : question.options) {
                            if (contentLayout.findViewById(option.id) != null
                                    && contentLayout.findViewById(option.id) instanceof CheckBox) {
                                ((CheckBox) contentLayout.findViewById(option.id)).setChecked(false);
                            }
                        }
                        try {
                            View label = viewsById.get(question.id);
                            if (label instanceof TextView) {
                                ((TextView) label).setTextColor(defaultTextColors);
                            }
                            if (multiSelections != null) {
                                multiSelections.put(question.id, new ArrayList<Integer>());
                            }
                        } catch (Exception ex) {
                            Log.d("MyDebug", ex.getMessage() + "      checkBoxGroupMap");
                        }
                        break;
                    case 2:
                    case 3:
                    case 4:
                        // Clears the first text field whose id is the question id. Setting empty
                        // text also fires its watcher, which clears any error.
                        for (EditText field : editTexts) {
                            if (field.getId() == question.id) {
                                field.setText("");
                                break;
                            }
                        }
                        break;
                    case 5:
                        if (contentLayout.findViewById(question.id) != null
                                && contentLayout.findViewById(question.id) instanceof LinearLayout) {
                            LinearLayout layout = (LinearLayout) contentLayout.findViewById(question.id);
                            for (int i = 0; i < layout.getChildCount(); i++) {
                                if (layout.getChildAt(i) instanceof TextInputLayout) {
                                    ((TextInputLayout) layout.getChildAt(i)).setErrorEnabled(false);
                                    ((TextInputLayout) layout.getChildAt(i)).setError(null);
                                }
                            }
                        }
                        if (viewsById.get(question.id) != null && viewsById.get(question.id) instanceof EditText) {
                            ((EditText) viewsById.get(question.id)).setText("");
                            if (selectedOptions != null) {
                                selectedOptions.put(question.id, -2);
                            }
                        }
                        break;
                    case 6:
                        if (locationSelections != null && locationSelections.size() > 0) {
                            for (LocationSelection selection : locationSelections) {
                                if (selection.questionId != question.id) {
                                    continue;
                                }
                                // Clears the shown names and the chosen ids of the matching
                                // selection, makes it inactive, and disables the lower pickers
                                // again, just as they start in buildForm.
                                selection.stateInput.setText("");
                                selection.municipalityInput.setText("");
                                selection.cityInput.setText("");
                                selection.active = false;
                                selection.stateId = 0;
                                selection.municipalityId = 0;
                                selection.cityId = 0;
                                selection.municipalityInput.setFocusable(false);
                                selection.municipalityInput.setEnabled(false);
                                selection.cityInput.setFocusable(false);
                                selection.cityInput.setEnabled(false);
                                break;
                            }
                            if (contentLayout.findViewById(question.id) != null
                                    && contentLayout.findViewById(question.id) instanceof LinearLayout) {
                                LinearLayout layout = (LinearLayout) contentLayout.findViewById(question.id);
                                for (int i = 0; i < layout.getChildCount(); i++) {
                                    if (layout.getChildAt(i) instanceof TextInputLayout) {
                                        ((TextInputLayout) layout.getChildAt(i)).setErrorEnabled(false);
                                        ((TextInputLayout) layout.getChildAt(i)).setError(null);
                                    }
                                }
                            }
                        }
                        break;
                    case 7:
                        try {
                            if (contentLayout.findViewById(question.id) != null
                                    && contentLayout.findViewById(question.id) instanceof LinearLayout) {
                                LinearLayout layout = (LinearLayout) contentLayout.findViewById(question.id);
                                for (int i = 0; i < layout.getChildCount(); i++) {
                                    if (layout.getChildAt(i) instanceof TextInputLayout) {
                                        ((TextInputLayout) layout.getChildAt(i)).setErrorEnabled(false);
                                        ((TextInputLayout) layout.getChildAt(i)).setError(null);
                                    }
                                }
                            }
                            if (viewsById.get(question.id) != null && viewsById.get(question.id) instanceof EditText) {
                                ((EditText) viewsById.get(question.id)).setText("");
                            }
                            // Drops the restored or picked indexes of the multi list, so a new
                            // pick starts from nothing.
                            question.selectedIndexes = new ArrayList<>();
                        } catch (Exception ex) {
                            Log.d("MyDebug", ex.getMessage() + "         EditText");
                        }
                        if (multiSelections != null) {
                            multiSelections.put(question.id, new ArrayList<Integer>());
                        }
                        break;
                    default:
                        break;
                }
                // Hides the child's container. A type 8 notice has no view with this id and is not
                // affected.
                if (contentLayout.findViewById(question.id) != null) {
                    contentLayout.findViewById(question.id).setVisibility(View.GONE);
                }
                // Recurses with this child as the parent but with the same checkedId. Example:
                // choosing option 30 on question 1 hides child 2, and then any child of 2 stays
                // shown only if its parentOptionId is also 30.
                clearDependentAnswers(checkedId, question.id);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Validate the answers and return them to the caller as a JSON array
     */
    private void saveAnswers() {
        // Checks the text fields, then the locations, then the single choices, then the multi
        // choices. The first failure scrolls to its view, shows the error and returns without
        // finishing. So a text error is reported before a missing choice higher on the screen.
        JSONArray answers = new JSONArray();
        for (int i1 = 0; i1 < editTexts.size(); i1++) {
            String pattern = (String) editTexts.get(i1).getTag();
            String value = editTexts.get(i1).getText().toString();
            String rawValue = (String) editTexts.get(i1).getTag(R.id.extra_info_tag);
            // The value sent is the raw scanned text when one is stored and the field is not
            // empty. Validation below still runs against the text the user sees.
            if (rawValue != null && !rawValue.isEmpty() && !value.isEmpty()
                    && (editTexts.get(i1).getTag(-1) != null || value.equals(AppUtils.decode(rawValue, null)))) {
                // Example: the scan "abc123" is shown as "123", with the rule index stored. While
                // the field is not empty, value becomes "abc123", and the rule loop below puts the
                // shown text back if the user edited it.
                value = rawValue;
            }
            // A JSON null read with getString arrives as the text "null", so that text also counts
            // as no pattern.
            boolean hasPattern = pattern != null && !pattern.isEmpty() && !pattern.contentEquals("null");
            // The pattern is tried as a JSON array of rule objects first. When that does not
            // parse, it is used as one whole-value regex.
            if (isRequired(editTexts.get(i1).getId())) {
                if (hasPattern) {
                    JSONArray rules;
                    try {
                        rules = new JSONArray(pattern);
                        if (rules.getJSONObject(0) == null) {
                            rules = new JSONArray();
                        }
                    } catch (Exception ex) {
                        rules = new JSONArray();
                    }
                    if (rules.length() > 0) {
                        try {
                            boolean matched = false;
                            // A rule passes when its exp finds a match in the shown text, not in
                            // the raw value. So a rule that extracts part of a scan must also
                            // match that part on its own. A missing exp compiles to an empty
                            // regex.
                            for (int j = 0; j < rules.length(); j++) {
                                JSONObject rule = rules.getJSONObject(j);
                                if (!Pattern.compile(rule.has("exp") ? rule.getString("exp") : "")
                                        .matcher(editTexts.get(i1).getText().toString()).find()) {
                                    continue;
                                }
                                try {
                                    // Example: with stored rule 0 "(?<data>\d+)" and raw "abc123",
                                    // the data is "123". If the field now reads "124", the data
                                    // differs, so value becomes "124" and the raw scan is dropped.
                                    if (rawValue != null && !rawValue.isEmpty() && editTexts.get(i1).getTag(-1) != null) {
                                        JSONObject usedRule = rules.getJSONObject((Integer) editTexts.get(i1).getTag(-1));
                                        Pattern usedExp = Pattern.compile(usedRule.getString("exp"));
                                        if (usedRule.optInt("des", 0) == 0) {
                                            Matcher result = usedExp.matcher(rawValue);
                                            if (result.find()) {
                                                String data = result.group("data");
                                                if (data != null && !data.isEmpty()
                                                        && !data.contentEquals(editTexts.get(i1).getText().toString())) {
                                                    value = editTexts.get(i1).getText().toString();
                                                }
                                            }
                                        } else {
                                            byte[] decodedBytes = Base64.decode(rawValue, Base64.NO_WRAP);
                                            Matcher result = usedExp.matcher(new String(decodedBytes));
                                            if (result.find()) {
                                                String data = result.group("data");
                                                if (data != null && !data.isEmpty()
                                                        && !data.contentEquals(editTexts.get(i1).getText().toString())) {
                                                    value = editTexts.get(i1).getText().toString();
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                }
                                matched = true;
                                break;
                            }
                            // No rule found a match in the shown text, so the field is marked as
                            // an invalid format and the save stops.
                            if (!matched) {
                                AppUtils.scrollToView(scrollView, editTexts.get(i1));
                                AppUtils.showInvalidFormatError(this, editTexts.get(i1));
                                return;
                            }
                        } catch (Exception ex) {
                        }
                    } else if (!matchesPattern(pattern, value)) {
                        // A plain regex pattern has to match the whole value, which may be the raw
                        // scanned text when one is stored.
                        AppUtils.scrollToView(scrollView, editTexts.get(i1));
                        AppUtils.showInvalidFormatError(this, editTexts.get(i1));
                        return;
                    }
                } else if (value.isEmpty()) {
                    // A required field without a pattern only has to be non-empty.
                    AppUtils.scrollToView(scrollView, editTexts.get(i1));
                    AppUtils.showRequiredError(this, editTexts.get(i1));
                    return;
                }
            } else if (!value.isEmpty() && hasPattern) {
                // Optional fields are checked only when they hold text and have a pattern, using
                // the same rule logic as required fields. Empty optional fields pass.
                JSONArray rules;
                try {
                    rules = new JSONArray(pattern);
                    if (rules.getJSONObject(0) == null) {
                        rules = new JSONArray();
                    }
                } catch (Exception ex) {
                    rules = new JSONArray();
                }
                if (rules.length() > 0) {
                    try {
                        boolean matched = false;
                        for (int j = 0; j < rules.length(); j++) {
                            JSONObject rule = rules.getJSONObject(j);
                            if (!Pattern.compile(rule.has("exp") ? rule.getString("exp") : "")
                                    .matcher(editTexts.get(i1).getText().toString()).find()) {
                                continue;
                            }
                            try {
                                if (rawValue != null && !rawValue.isEmpty() && editTexts.get(i1).getTag(-1) != null) {
                                    JSONObject usedRule = rules.getJSONObject((Integer) editTexts.get(i1).getTag(-1));
                                    Pattern usedExp = Pattern.compile(usedRule.getString("exp"));
                                    if (usedRule.optInt("des", 0) == 0) {
                                        Matcher result = usedExp.matcher(rawValue);
                                        if (result.find()) {
                                            String data = result.group("data");
                                            if (data != null && !data.isEmpty()
                                                    && !data.contentEquals(editTexts.get(i1).getText().toString())) {
                                                value = editTexts.get(i1).getText().toString();
                                            }
                                        }
                                    } else {
                                        byte[] decodedBytes = Base64.decode(rawValue, Base64.NO_WRAP);
                                        Matcher result = usedExp.matcher(new String(decodedBytes));
                                        if (result.find()) {
                                            String data = result.group("data");
                                            if (data != null && !data.isEmpty()
                                                    && !data.contentEquals(editTexts.get(i1).getText().toString())) {
                                                value = editTexts.get(i1).getText().toString();
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                            }
                            matched = true;
                            break;
                        }
                        if (!matched) {
                            AppUtils.scrollToView(scrollView, editTexts.get(i1));
                            AppUtils.showInvalidFormatError(this, editTexts.get(i1));
                            return;
                        }
                    } catch (Exception ex) {
                    }
                } else if (!matchesPattern(pattern, value)) {
                    AppUtils.scrollToView(scrollView, editTexts.get(i1));
                    AppUtils.showInvalidFormatError(this, editTexts.get(i1));
                    return;
                }
            }
            // The answer is sent only for a visible question. Hidden fields were emptied by
            // clearDependentAnswers and are left out.
            JSONObject answer = new JSONObject();
            try {
                boolean visible = false;
                for (Question2 question : questions) {
                    if (question.id == editTexts.get(i1).getId()) {
                        visible = question.visible;
                        break;
                    }
                }
                if (visible) {
                    answer.put("id", editTexts.get(i1).getId());
                    answer.put("valor", value);
                    answers.put(answer);
                }
            } catch (JSONException ex) {
            }
        }
        // Active selections are checked level by level against the require flags, so a missing
        // state is reported before a missing municipality. Inactive, hidden ones are skipped
        // entirely.
        if (locationSelections != null && !locationSelections.isEmpty()) {
            for (LocationSelection selection : locationSelections) {
                if (selection.active) {
                    if (selection.requireState && selection.stateId == 0) {
                        AppUtils.scrollToView(scrollView, selection.stateInput);
                        AppUtils.showRequiredError(this, selection.stateInput);
                        return;
                    }
                    if (selection.requireMunicipality && selection.municipalityId == 0) {
                        AppUtils.scrollToView(scrollView, selection.municipalityInput);
                        AppUtils.showRequiredError(this, selection.municipalityInput);
                        return;
                    }
                    if (selection.requireCity && selection.cityId == 0) {
                        AppUtils.scrollToView(scrollView, selection.cityInput);
                        AppUtils.showRequiredError(this, selection.cityInput);
                        return;
                    }
                    // Only chosen levels are written. Example: state 7 and no municipality, with
                    // municipality not required, gives {"e":7}.
                    JSONObject location = new JSONObject();
                    try {
                        if (selection.stateId > 0) {
                            location.put("e", selection.stateId);
                        }
                        if (selection.municipalityId > 0) {
                            location.put("m", selection.municipalityId);
                        }
                        if (selection.cityId > 0) {
                            location.put("p", selection.cityId);
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    JSONObject answer = new JSONObject();
                    try {
                        answer.put("id", selection.questionId);
                        answer.put("valor", location);
                    } catch (JSONException ex) {
                    }
                    answers.put(answer);
                }
            }
        }
        // Single choices. Order follows HashMap iteration, so it neither follows the form order
        // nor sets which missing answer is reported first. -1 fails only when the question is
        // required. Otherwise it is sent as the value, while null and -2 send nothing.
        if (selectedOptions != null) {
            for (Map.Entry<Integer, Integer> entry : selectedOptions.entrySet()) {
                JSONObject answer = new JSONObject();
                try {
                    answer.put("id", entry.getKey());
                    if (isRequired(entry.getKey()) && (entry.getValue() == null || entry.getValue().intValue() == -1
                            || entry.getValue().intValue() == -2)) {
                        AppUtils.showRequiredError(this, viewsById.get(entry.getKey()));
                        AppUtils.scrollToView(scrollView, viewsById.get(entry.getKey()));
                        return;
                    }
                    if (entry.getValue() != null && entry.getValue().intValue() != -2) {
                        answer.put("id", entry.getKey());
                        answer.put("valor", entry.getValue());
                        answers.put(answer);
                    }
                } catch (JSONException ex) {
                }
            }
        }
        // Multi choices. A required entry with a null or empty list fails. Empty lists are never
        // sent, and the ids are sent as a JSON array, for example [4,9].
        if (multiSelections != null) {
            for (Map.Entry<Integer, List<Integer>> entry : multiSelections.entrySet()) {
                if (isRequired(entry.getKey()) && (entry.getValue() == null || entry.getValue().size() == 0)) {
                    AppUtils.showRequiredError(this, viewsById.get(entry.getKey()));
                    AppUtils.scrollToView(scrollView, viewsById.get(entry.getKey()));
                    return;
                }
                if (entry != null && entry.getValue() != null) {
                    JSONObject answer = new JSONObject();
                    try {
                        answer.put("id", entry.getKey());
                        List<Integer> checkedIds = entry.getValue();
                        JSONArray values = new JSONArray();
                        for (int i1 = 0; i1 < checkedIds.size(); i1++) {
                            values.put(i1, checkedIds.get(i1));
                        }
                        answer.put("valor", values);
                        if (values.length() > 0) {
                            answers.put(answer);
                        }
                    } catch (JSONException ex) {
                    }
                }
            }
        }
        // The answers go into the intent that started this activity, under extra_info next to ide,
        // and that intent is returned as the RESULT_OK data.
        answersJson = answers.toString();
        getIntent().putExtra("extra_info", answersJson);
        getIntent().putExtra("ide", ide);
        setResult(RESULT_OK, getIntent());
        finish();
    }

    /**
     * Parse the questions tree, the children ("ps") depend on the option of their parent
     */
    private void parseQuestions(JSONArray questionsArr, int parentId, boolean visible) {
        // Reads the nested format into the flat questions list, recording each question's parent
        // id. p, d, t, te, v, o, oc, os, lc, nlm and nlr are optional, and each option needs id,
        // tx and pl. A JSONException ends the parse at that point and keeps what was already
        // added.
        try {
            for (int i = 0; i < questionsArr.length(); i++) {
                JSONObject obj = questionsArr.getJSONObject(i);
                Question2 q = new Question2();
                q.parentId = parentId;
                if (obj.has("p")) {
                    q.title = obj.getString("p");
                }
                if (obj.has("id")) {
                    q.id = obj.getInt("id");
                    // A question with a saved answer is shown even if its parent's choice would
                    // hide it, so a restored answer is not left out of sight.
                    if (savedAnswers.containsKey(q.id)) {
                        q.visible = true;
                    } else {
                        q.visible = visible;
                    }
                }
                if (obj.has("d")) {
                    q.description = obj.getString("d");
                }
                if (obj.has("t")) {
                    q.type = obj.getInt("t");
                }
                if (obj.has("te")) {
                    q.inputType = obj.getInt("te");
                }
                if (obj.has("v")) {
                    q.pattern = obj.getString("v");
                }
                if (obj.has("o")) {
                    q.required = obj.getInt("o");
                }
                // oc is the parent option that reveals this question. An empty string leaves
                // parentOptionId as Question2 sets it.
                if (obj.has("oc") && !obj.getString("oc").isEmpty()) {
                    q.parentOptionId = obj.getInt("oc");
                }
                // getString returns the JSON text of the array, so an empty array shows up as "[]"
                // and is skipped. Each option's tx becomes its label.
                if (obj.has("os") && !obj.getString("os").isEmpty()
                        && !obj.getString("os").equals("[]")) {
                    JSONArray opcArr = obj.getJSONArray("os");
                    for (int j = 0; j < opcArr.length(); j++) {
                        JSONObject optObj = opcArr.getJSONObject(j);
                        Option2 opc = new Option2();
                        opc.id = optObj.getInt("id");
                        opc.label = optObj.getString("tx");
                        optObj.getInt("pl");
                        q.options.add(opc);
                    }
                }
                if (obj.has("lc")) {
                    q.maxLength = obj.getInt("lc");
                }
                if (obj.has("nlm")) {
                    q.locationLevels = obj.getInt("nlm");
                }
                if (obj.has("nlr")) {
                    q.requiredLocationLevels = obj.getInt("nlr");
                }
                // The question is added before its children, so the list is in pre-order: a
                // parent, then its whole subtree, then the next sibling.
                questions.add(q);
                if (obj.has("ps") && !obj.getString("ps").isEmpty()
                        && !obj.getString("ps").contentEquals("[]")) {
                    // Children start hidden unless they have saved answers. They are made visible
                    // when the parent's matching radio option is chosen in clearDependentAnswers.
                    parseQuestions(new JSONArray(obj.getString("ps")), q.id, false);
                }
            }
        } catch (JSONException e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the scanner result for request 2481. The rules come from the result's pattern
        // extra, not from the field's tag. Other request codes and cancelled results are ignored,
        // apart from the call to super.
        if (requestCode == 2481 && resultCode == RESULT_OK && data.getExtras() != null) {
            String barcode = data.getExtras().getString("barcode");
            String pattern = data.getExtras().getString("pattern");
            if (scanTarget != null) {
                // The raw barcode is shown first and replaced at the end by the extracted, decoded
                // or raw value. Each setText also clears the field's error through its watcher.
                scanTarget.setText(barcode);
                boolean matched = false;
                JSONArray rules;
                try {
                    rules = new JSONArray(pattern);
                    if (rules.getJSONObject(0) == null) {
                        rules = new JSONArray();
                    }
                } catch (Exception ex) {
                    rules = new JSONArray();
                }
                // Rules are tried in order, and the first one whose data group matches is used.
                // Example: "(?<data>\d+)" on "abc123" leaves "123" for the field and "abc123"
                // under extra_info_tag.
                if (rules.length() > 0) {
                    try {
                        for (int j = 0; j < rules.length(); j++) {
                            JSONObject rule = rules.getJSONObject(j);
                            int dec = rule.has("des") ? rule.getInt("des") : 0;
                            Pattern exp = Pattern.compile(rule.has("exp") ? rule.getString("exp") : "");
                            String extracted;
                            if (dec == 0) {
                                Matcher result = exp.matcher(barcode);
                                if (!result.find()) {
                                    continue;
                                }
                                try {
                                    extracted = result.group("data");
                                    if (extracted == null || extracted.isEmpty()) {
                                        continue;
                                    }
                                    scanTarget.setTag(R.id.extra_info_tag, barcode);
                                } catch (Exception ex) {
                                    continue;
                                }
                            } else {
                                try {
                                    byte[] decodedBytes = Base64.decode(barcode, Base64.NO_WRAP);
                                    Matcher result = exp.matcher(new String(decodedBytes));
                                    if (!result.find()) {
                                        continue;
                                    }
                                    extracted = result.group("data");
                                    if (extracted == null || extracted.isEmpty()) {
                                        continue;
                                    }
                                    scanTarget.setTag(R.id.extra_info_tag, barcode);
                                } catch (Exception ex) {
                                    continue;
                                }
                            }
                            try {
                                // The index of the matching rule is kept under key -1. saveAnswers
                                // uses it to find the same rule and check whether the shown text
                                // still equals what the rule extracts.
                                scanTarget.setTag(-1, j);
                                barcode = extracted;
                                matched = true;
                                break;
                            } catch (Exception ex) {
                            }
                        }
                        // No rule matched, so the field ends up empty and the user has to scan
                        // again or type a value.
                        if (!matched) {
                            barcode = "";
                        }
                    } catch (Exception ex) {
                    }
                } else if (AppUtils.isEncoded(barcode)) {
                    // Shown decoded and kept raw under extra_info_tag, which saveAnswers sends.
                    scanTarget.setTag(R.id.extra_info_tag, barcode);
                    barcode = AppUtils.decode(barcode, null);
                } else {
                    // A plain barcode stores an empty raw tag, so saveAnswers sends the text as
                    // shown.
                    scanTarget.setTag(R.id.extra_info_tag, "");
                }
                scanTarget.setText(barcode);
                scanTarget.requestFocus();
                // Focus and the cursor go to the end of the new text, ready for any edit.
                scanTarget.setSelection(scanTarget.getText().toString().length());
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The system back button behaves like the toolbar back: it marks the result as cancelled
        // and asks for confirmation before leaving.
        setResult(RESULT_CANCELED);
        showExitDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: the extras and margins come first, then the layout that provides
        // contentLayout, then the form that fills it.
        super.onCreate(savedInstanceState);
        readIntentData();
        initViews();
        buildForm();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request 1113 sets permissionRequested so the coming onResume skips restarting the
        // tracker. A missing or non-zero first result, where 0 is PERMISSION_GRANTED, shows the
        // not-granted message.
        if (requestCode == 1113) {
            permissionRequested = true;
            if (grantResults.length <= 0 || grantResults[0] != 0) {
                AppUtils.showMessage(this, getString(R.string.not_permission_granted));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The tracker restarts on each resume except the one right after a permission answer, and
        // the flag is cleared so the following resume restarts it again.
        if (!permissionRequested) {
            startLocationTracker();
        }
        permissionRequested = false;
    }

    @Override
    protected void onDestroy() {
        // Stops location updates before the activity goes away and clears the reference.
        if (locationHelper != null) {
            locationHelper.stop();
            locationHelper = null;
        }
        super.onDestroy();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Each touch or key press resets the shared inactivity timer.
        InactivityTimer.getInstance().reset();
    }

    @Override
    public void restartScanner() {
        // BarcodeListener callback. It only drops a location tracker that is not ready, and
        // startLocationTracker makes a new one on the next resume.
        if (!locationHelper.isReady()) {
            locationHelper = null;
        }
    }

}
