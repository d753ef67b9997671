/*
 * Runs a questionnaire that shows one question at a time. A JSON question tree from the launching
 * intent is flattened into a QuestionSet and handed to a QuestionStore, and each question is drawn
 * into a content container as radio buttons, checkboxes or a text field. onCreate must run
 * initData, initViews and loadQuestions in that order, because rendering needs the store, the
 * layout holder and its container. Every forward control goes through advanceOrSubmit, which
 * validates the answer, appends it to a shared JSONArray and asks the store for the next question.
 * Once no question is left, it returns the array as a string in the result intent, and answers
 * stored earlier for the same register item prefill the widgets.
 */
package ve.jmtsolutiontechnologyca.veqr.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import icons.drawable.core.IconDrawable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ve.jmtsolutiontechnologyca.veqr.QuestionStore;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.model.Option;
import ve.jmtsolutiontechnologyca.veqr.model.Question;
import ve.jmtsolutiontechnologyca.veqr.model.QuestionSet;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterItem2;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;

/**
 * Keeps all per-screen state in instance fields. The click and widget listeners read and write
 * currentQuestion, checkedOptions and selectedIds directly, so they act on the question most
 * recently rendered.
 */
public class ExtraInfoCondicionalActivity extends AppCompatActivity {


    /**
     * método que valida que la pregunta sea responsible
     * @return boolano con el resultado
     */
    private boolean isCurrentAnswerValid() {
        // Starts as valid, so questions that are not required, and any type outside 0 to 3, pass.
        // Only required questions can fail, and message becomes the toast text shown below.
        boolean isValid = true;
        String message = "";
        // tipos: 0 selección simple, 1 selección múltiple, 2 texto, 3 texto multilínea
        switch (currentQuestion.type) {
            case 0, 1 -> {
                if (currentQuestion.required == 1) {
                    // Single choice fails while checkedOptionId equals -1; the radio listener
                    // replaces it with the chosen option id.
                    if (currentQuestion.type == 0) {
                        if (currentQuestion.checkedOptionId == -1) {
                            isValid = false;
                            message = getString(R.string.select_option);
                        }
                    } else {
                        // Multiple choice reads the list that the checkbox listener keeps under
                        // this question id. renderQuestion seeds that key with null, so both null
                        // and an emptied list count as no selection.
                        if (checkedOptions.get(currentQuestion.id) == null || checkedOptions.get(currentQuestion.id).isEmpty()) {
                            isValid = false;
                            message = getString(R.string.select_option);
                        }
                    }
                }
            }
            case 2, 3 -> {
                // Text fails when empty, or when a non-empty validation regex does not match the
                // whole text; validation [0-9]{4} rejects 12345 and accepts 1234. The regex is
                // only checked for required questions.
                if (currentQuestion.required == 1 && (currentInput.getText().toString().isEmpty() || (!currentQuestion.validation.isEmpty() && !matchesPattern(currentQuestion.validation, currentInput.getText().toString())))) {
                    isValid = false;
                    message = getString(R.string.validate_general);
                }
            }
        }
        // The caller only advances on true, so after this toast the same question stays on screen.
        if (!isValid)
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        return isValid;
    }

    /**
     * método que parsea la json y carga las preguntas
     */
    private void loadQuestions() {
        // If the root string is not a JSON array, the empty catch below is reached, the store gets
        // no questions and nothing is rendered.
        try {
            QuestionSet questionSet = new QuestionSet();
            JSONArray questionsJSONArray = new JSONArray(questionsJson);
            // Root questions get parent id 0, and the recursion appends each question's children
            // right after it.
            parseQuestions(questionsJSONArray, questionSet, 0);
            // Logs the id and text of every flattened question at error level under the tag
            // MyDebug.
            for(int i = 0; i < questionSet.questions.size(); i++) {
                Log.e("MyDebug", questionSet.questions.get(i).id +"  P: " + questionSet.questions.get(i).text);
            }
            questionStore.setQuestions(questionSet);
            // This first call moves from the empty Question created in initData to the first
            // question the store returns, and renders it.
            advanceOrSubmit();
        } catch (JSONException e) {
        }
    }

    /**
     * método que recibe la json parseada y la convierte en un objeto grupo de preguntas
     * @param questionsJson
     * @param questionSet
     * @param parentId
     */
    private void parseQuestions(JSONArray questionsJson, QuestionSet questionSet, int parentId) {
        // Flattens the tree depth first, adding each question before its children: for a root [A
        // with children B and C, D] the set becomes A, B, C, D. A JSONException stops the rest of
        // the current array, and questions already added stay in the set.
        try {
            for (int i = 0; i < questionsJson.length(); i++) {
                JSONObject question = questionsJson.getJSONObject(i);
                Question q = new Question();
                // Every key is optional, and a missing key keeps the Question default. The keys
                // map as p to text, id to id, d to description, t to type, te to keyboard type, v
                // to validation regex and o to the required flag.
                if (question.has("p"))
                    q.text = question.getString("p");
                if (question.has("id"))
                    q.id = (question.getInt("id"));
                if (question.has("d"))
                    q.description = (question.getString("d"));
                if (question.has("t"))
                    q.type = question.getInt("t");
                if (question.has("te"))
                    q.keyboardType = question.getInt("te");
                if (question.has("v"))
                    q.validation = (question.getString("v"));
                if (question.has("o"))
                    q.required = question.getInt("o");
                // oc is read only when its string form is non-empty, so an empty value leaves
                // conditionalOption at its default instead of failing in getInt.
                if (question.has("oc") && !question.getString("oc").isEmpty())
                    q.conditionalOption = question.getInt("oc");

                // Only the choice types, 0 single and 1 multiple, read an os option array;
                // getJSONArray throws when it is absent, which ends parsing at this level.
                switch (q.type) {
                    case 0, 1 -> {
                        boolean otherFound = false;
                        JSONArray options = question.getJSONArray("os");
                        for (int j = 0; j < options.length(); j++) {
                            JSONObject option = options.getJSONObject(j);
                            Option o = new Option();
                            o.id = option.getInt("id");
                            o.text = option.getString("tx");
                            o.placement = option.getInt("pl");
                            // Before the first option with placement 0, an extra option is
                            // inserted with id 0, the localized other text and placement 1, at
                            // most once per question. For placements 1, 0, 0 the list becomes
                            // first, other, second, third.
                            if (o.placement == 0 && !otherFound) {
                                Option other = new Option();
                                other.id = 0;
                                other.text = getString(R.string.question_other);
                                other.placement = 1;
                                q.options.add(other);
                                otherFound = true;
                            }
                            q.options.add(o);
                        }
                        // Reordering runs only when the extra option was added; lists with no
                        // placement 0 option keep their JSON order.
                        if (otherFound)
                            q.options = AppUtils.reorderOptions(q.options);
                    }
                }
                questionSet.questions.add(q);
                // ps may hold the child array itself or its string form, since getString yields
                // the array text in both cases. An empty string or [] means the question has no
                // children.
                if(question.has("ps") && !question.getString("ps").isEmpty() && !question.getString("ps").contentEquals("[]")) {
                    JSONArray p = new JSONArray(question.getString("ps"));
                    // Children are parsed with this question's id as their parent id.
                    parseQuestions(p, questionSet, q.id);
                }
            }
        } catch (JSONException e) {
        }
    }


    /**
     * método que acumula las respuestas para luego layer el JSon de la API
     */
    private void saveCurrentAnswer() {
        // Builds one entry with id and valor for the current question and appends it to answers,
        // which advanceOrSubmit serializes once the store runs out of questions. A JSONException
        // drops the answer for that question.
        JSONObject answer = new JSONObject();
        switch (currentQuestion.type){
            // Single choice stores checkedOptionId, which the radio listener sets to the picked
            // option id.
            case 0 ->{

                        try {
                            answer.put("id",  currentQuestion.id);
                            answer.put("valor",  currentQuestion.checkedOptionId);
                        } catch (JSONException e) {
                            return;
                        }


            }
            // Multiple choice writes one entry per key of checkedOptions instead of the answer
            // object. checkedOptions is recreated on each multiple-choice render, so it holds only
            // the current question id, and a null list (no box ever checked) writes nothing.
            // Checking 5 then 7 gives valor [7, 5], because the listener inserts at the front.
            case 1 ->{
                        try {
                            answer.put("id",  currentQuestion.id);

                            for (Map.Entry<Integer, List<Integer>> entry : checkedOptions.entrySet()){
                                if ((entry != null) && (entry.getValue() != null)) {
                                    JSONObject entryJson = new JSONObject();
                                    try {
                                        entryJson.put("id", entry.getKey());
                                        List<Integer> oks = entry.getValue();
                                        JSONArray values = new JSONArray();
                                        for (int p = 0; p < oks.size(); p++) {
                                            values.put(p, oks.get(p));
                                        }
                                        entryJson.put("valor", values);
                                    } catch (JSONException e) {
                                    }
                                    answers.put(entryJson);
                                }
                            }
                            // This return keeps the partly built answer object out of answers.
                            return;
                        } catch (JSONException e) {
                            return;
                        }



            }
            // Single-line and multiline text both store the typed string untrimmed.
            case 2 -> {
                        try {
                            answer.put("id",  currentQuestion.id);
                            answer.put("valor",  currentInput.getText().toString());
                        } catch (JSONException e) {
                            return;
                        }

            }
            case 3 ->{

                        try {
                            answer.put("id",  currentQuestion.id);
                            answer.put("valor",  currentInput.getText().toString());
                        } catch (JSONException e) {
                            return;
                        }


            }
            // Types outside 0 to 3 add nothing to answers.
            default -> {
                return;
            }
        }

        // Only types 0, 2 and 3 reach this append.
        answers.put(answer);

    }

    /**
     * método que inicializa variables iniciales
     */
    private void initData(){
        // Everything is read from the launching intent. Missing string extras come back null, and
        // missing int extras fall back to -1.
        questionStore = new QuestionStore();
        questionsJson = getIntent().getStringExtra("questions");
        cedula = getIntent().getStringExtra("cedula");
        type = getIntent().getIntExtra("type", -1);
        barcode = getIntent().getStringExtra("barcode");
        String formId = getIntent().getStringExtra("register_id");
        colorHex = getIntent().getStringExtra("color");
        // A cth extra adds a suffix to cedula, so cedula 123 with cth 2 becomes 123_2. That
        // suffixed value is used in the lookup below and returned in the result.
        copyIndex = getIntent().getIntExtra("cth",-1);
        if (copyIndex !=-1)
            cedula += "_" + copyIndex;
        // selectedOption and selectedIds are the inputs the store uses to pick what follows the
        // current question.
        selectedOption = 0;
        editTexts = new ArrayList<>();
        answersJson = "";
        savedValues = new HashMap<>();
        checkedRadios = new HashMap<>();
        // Margins are converted from dp to whole pixels once; at a density factor of 2.0, 20 dp
        // gives 40 px and 1 dp gives 2 px, and the int cast drops any fraction.
        marginLarge = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        marginSmall = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        marginMedium = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
        marginHairline = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        marginSection = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, getResources().getDisplayMetrics());
        // currentQuestion starts as an empty Question, so the first advanceOrSubmit call has an
        // object to validate and save.
        currentQuestion = new Question();
        layoutHolder = new LayoutHolder();
        answers = new JSONArray();
        selectedIds = new ArrayList<>();
        // The form is looked up by register_id; when none is found, a message is shown and the
        // activity finishes.
        form = DatabaseProvider.getInstance(this).getDao().getRegisterModel(formId);
        if(form == null){
            AppUtils.showMessage(this, getString(R.string.register_expired));
            finish();
            return;
        }
        // When a barcode was passed, the saved item is found by the cedula extracted from it with
        // the form config; otherwise it is found by cedula, including any copy suffix. Its
        // extraInfo prefills answers in renderQuestion.
        registerItem = barcode != null ? DatabaseProvider.getInstance(this).getDao().findRegisterItem(formId, AppUtils.extractCedula(barcode, form.config)) :  DatabaseProvider.getInstance(this).getDao().findRegisterItem(formId, cedula);
    }

    /**
     * método que inicializa la vista
     */
    private void initViews(){
        // Sets up the toolbar icons and listeners, tints the floating button and title by type,
        // and stores the container that renderQuestion fills.
        setContentView(R.layout.extra_info_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        ImageView back = findViewById(R.id.toolbar_back);
        IconDrawable backIcon = new IconDrawable(this);
        backIcon.setIcon(IconResources.Icon.ic_arrow_left);
        backIcon.setColor(getResources().getColor(R.color.textColor));
        backIcon.setSizeDp(36);
        back.setImageDrawable(backIcon);
        // The toolbar back arrow cancels without returning answers, like onBackPressed.
        back.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        TextView cedulaTv = findViewById(R.id.textView_cedula);
        cedulaTv.setText(cedula);
        TextView title = findViewById(R.id.textView_title);
        LinearLayout contentData = findViewById(R.id.content_data);
        // The content_data block of the layout is hidden on this screen.
        contentData.setVisibility(View.GONE);
        nextButton = findViewById(R.id.toolbar_next);
        sendButton = findViewById(R.id.toolbar_send);
        IconDrawable sendIcon = new IconDrawable(this);
        sendIcon.setIcon(IconResources.Icon.ic_send);
        sendIcon.setColor(getResources().getColor(R.color.textColor));
        sendIcon.setSizeDp(20);
        sendButton.setImageDrawable(sendIcon);
        IconDrawable nextIcon = new IconDrawable(this);
        nextIcon.setIcon(IconResources.Icon.ic_arrow_rigth);
        nextIcon.setColor(getResources().getColor(R.color.textColor));
        nextIcon.setSizeDp(36);
        nextButton.setImageDrawable(nextIcon);
        // Next, send and the floating button all run advanceOrSubmit, so whichever one is visible
        // behaves the same.
        nextButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                advanceOrSubmit();
            }
        });

        sendButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                advanceOrSubmit();
            }
        });

        fab = findViewById(R.id.floatingAddButton);
        IconDrawable addIcon = new IconDrawable(this);
        addIcon.setIcon(IconResources.Icon.ic_arrow_rigth);
        addIcon.setColor(getResources().getColor(R.color.white));
        addIcon.setSizeDp(36);
        fab.setImageDrawable(addIcon);
        fab.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                advanceOrSubmit();
            }
        });

        ColorStateList color;
        // type picks the default tint: 0 global, 1 personal, 2 special, and any other value
        // special_grupo. A color extra overrides it; Color.parseColor accepts forms such as
        // #RRGGBB and throws IllegalArgumentException for text it cannot parse.
        switch (type){
            case 0 -> {
                if(colorHex == null){
                    color = ContextCompat.getColorStateList(this, R.color.global);
                    title.setTextColor(getResources().getColor(R.color.global));
                } else{
                    color = ColorStateList.valueOf(Color.parseColor(colorHex));
                    title.setTextColor(color);
                }
                fab.setBackgroundTintList(color);
            }
            case 1 -> {
                if(colorHex == null){
                    color = ContextCompat.getColorStateList(this, R.color.personal);
                    title.setTextColor(getResources().getColor(R.color.personal));
                }else{
                    color = ColorStateList.valueOf(Color.parseColor(colorHex));
                    title.setTextColor(color);
                }
                fab.setBackgroundTintList(color);
            }
            case 2 -> {
                if(colorHex == null){
                    color = ContextCompat.getColorStateList(this, R.color.special);
                    title.setTextColor(getResources().getColor(R.color.special));
                }else{
                    color = ColorStateList.valueOf(Color.parseColor(colorHex));
                    title.setTextColor(color);
                }
                fab.setBackgroundTintList(color);
            }
            default -> {
                if(colorHex == null){
                    color = ContextCompat.getColorStateList(this, R.color.special_grupo);
                    title.setTextColor(getResources().getColor(R.color.special_grupo));
                }else{
                    color = ColorStateList.valueOf(Color.parseColor(colorHex));
                    title.setTextColor(color);
                }
                fab.setBackgroundTintList(color);
            }
        }
        // This must be set before the first renderQuestion, which loadQuestions triggers right
        // after this method.
        layoutHolder.contentLayout =  findViewById(R.id.content_lay);
    }


    /**
     * método que avanza o envía la pregunta dependiendo si tiene hijos o no
     */
    private void advanceOrSubmit(){
        // Nothing happens while the current answer is invalid; the toast from isCurrentAnswerValid
        // is the only feedback.
        if (isCurrentAnswerValid()) {
            if (currentQuestion != null) {
                // The answer is saved before the store is asked for the next question, so answers
                // keeps the order in which questions were shown.
                saveCurrentAnswer();
            }
            if (currentQuestion == null) {
                currentQuestion = new Question();
            }
            // The store picks the next question from the checked radio id and the checked checkbox
            // ids; null means the questionnaire is finished.
            currentQuestion = questionStore.nextQuestion(selectedOption, selectedIds);
            if (currentQuestion != null) {
                renderQuestion();
                // Asks with the same inputs whether anything follows the question just drawn. If
                // nothing does, the floating button switches to a white send icon.
                if(questionStore.peekNextQuestion(selectedOption, selectedIds) == null){
                    FloatingActionButton fab = this.fab;
                    IconDrawable sendIcon = new IconDrawable(this);
                    sendIcon.setIcon(IconResources.Icon.ic_send);
                    sendIcon.setColor(getResources().getColor(R.color.white));
                    sendIcon.setSizeDp(36);
                    fab.setImageDrawable(sendIcon);
                    DisplayMetrics dm = new DisplayMetrics();
                    getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
                    // On screens below 240 dpi, the toolbar send icon replaces the next arrow;
                    // denser screens keep the toolbar as it was.
                    if(dm.densityDpi < 240){
                        sendButton.setVisibility(View.VISIBLE);
                        nextButton.setVisibility(View.GONE);
                    }
                }
            } else {//Send results
                // On submit, the answer array is serialized and put on this activity's own intent
                // with barcode and cedula, and that intent becomes the RESULT_OK data. For one
                // answer with id 3 and valor 5, extra_info is the text [{"id":3,"valor":5}].
                ProgressDialog progressDialog = ProgressDialog.show(this,
                        getString(R.string.load_data_prog_title),
                        getString(R.string.sending_register), true);
                progressDialog.setCancelable(true);
                answersJson = answers.toString();
                getIntent().putExtra("extra_info", answersJson);
                getIntent().putExtra("barcode", barcode);
                getIntent().putExtra("cedula", cedula);
                // The dialog is dismissed in the same call that opened it, before the activity
                // finishes.
                if(progressDialog.isShowing())
                    progressDialog.dismiss();
                setResult(RESULT_OK, getIntent());
                finish();
            }
        }
    }

    /**
     * método que valida si coincide o no la respuesta con el patrón recibido
     * @param pattern regex a evaluar
     * @param input input a evaluar
     * @return boolean con el resultad de la evaluación
     */
    private boolean matchesPattern(String pattern, String input) {
        // Compiles the pattern on every call and uses matches, so the pattern must cover the
        // entire input: [0-9]+ accepts 123 but rejects 12a. An invalid pattern throws
        // PatternSyntaxException.
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(input);
        return m.matches();
    }


    /**
     * método que construye la vista de la pregunta actual
     */
    private void renderQuestion(){
        // Reloads stored answers into savedValues, keyed by question id, before drawing. Without a
        // copy index, extraInfo is the answer array itself; for a copy, it is an object whose r
        // member holds that array.
        if((registerItem != null) && (!registerItem.extraInfo.isEmpty())) {
            JSONArray results = null;
            try {
                String r2 = "";
                if (copyIndex == -1){
                    r2 = registerItem.extraInfo;
                } else {
                    try {
                        JSONObject s = new JSONObject(registerItem.extraInfo);
                        // If a copy's extraInfo has no r array, r2 stays empty, the parse below
                        // throws, and savedValues is left unchanged.
                        r2 = s.getJSONArray("r").toString();
                    }catch (Exception ignore){}
                }
                String r = r2;
                results = new JSONArray(r);
                for(int i = 0; i < results.length(); i++){
                    JSONObject a = results.getJSONObject(i);
                    int id = a.getInt("id");
                    // getString turns any valor into text, so the number 5 becomes 5 and an array
                    // becomes its JSON text such as [3,7]; the widgets below parse it back.
                    String val = a.getString("valor");
                    savedValues.put(id, val);
                }
            } catch (JSONException e) {
            }
        }
        // Each render replaces the previous question's views, so only one question is on screen at
        // a time.
        layoutHolder.contentLayout.removeAllViews();
        // params serves titles and inputs, paramsG the option group, paramsC every option after
        // the first and the field inside its TextInputLayout, paramsT descriptions under a title,
        // paramsI the first option, and paramsF the multiline block.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);//MATCH_PARENT Y WRAP_CONTENT
        params.rightMargin = params.leftMargin = params.topMargin = marginLarge;
        LinearLayout.LayoutParams paramsG = new LinearLayout.LayoutParams(-1, -2);//MATCH_PARENT Y WRAP_CONTENT
        paramsG.rightMargin  = paramsG.bottomMargin = marginLarge;
        paramsG.leftMargin = marginMedium;
        LinearLayout.LayoutParams paramsC = new LinearLayout.LayoutParams(-1, -2);//MATCH_PARENT Y WRAP_CONTENT
        paramsC.rightMargin = paramsC.leftMargin = paramsC.bottomMargin = 0;
        paramsC.topMargin = marginHairline;
        LinearLayout.LayoutParams paramsT = new LinearLayout.LayoutParams(-2, -2);//WRAP_CONTENT Y WRAP_CONTENT
        paramsT.leftMargin = paramsT.rightMargin = marginLarge;
        paramsT.topMargin = marginSection;
        LinearLayout.LayoutParams paramsI = new LinearLayout.LayoutParams(-1, -2);//MATCH_PARENT Y WRAP_CONTENT
        paramsI.bottomMargin  = 0;
        paramsI.topMargin = marginSmall;
        LinearLayout.LayoutParams paramsF = new LinearLayout.LayoutParams(-1, -2);//MATCH_PARENT Y WRAP_CONTENT
        paramsF.rightMargin = paramsF.topMargin = marginLarge;
        paramsF.leftMargin = marginMedium;
        // Overrides the top margin set on the line above, so marginSection is the top margin that
        // applies.
        paramsF.topMargin = marginSection;
        // Type 0 draws radio buttons, 1 checkboxes, 2 a single-line field and 3 a multiline field;
        // any other type leaves the container empty.
        switch (currentQuestion.type){
            case 0 -> {
                if (!currentQuestion.text.isEmpty()){
                    TextView title = new TextView(this);
                    title.setText(currentQuestion.text);
                    title.setTextColor(Color.BLACK);
                    layoutHolder.contentLayout.addView(title, params);
                }

                if(!currentQuestion.description.isEmpty()) {
                    TextView description = new TextView(this);
                    description.setText(currentQuestion.description);
                    layoutHolder.contentLayout.addView(description, paramsT);
                }
                if(!currentQuestion.options.isEmpty()) {
                    RadioButton radioButton;
                    RadioGroup rg = new RadioGroup(this);
                    // The listener receives the checked radio's view id, which is the option id,
                    // or -1 when the group is cleared, and stores it as the branch input for the
                    // store.
                    rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup radioGroup, int i) {
                            checkedRadios.put(currentQuestion.id, i);
                            selectedOption = i;
                            // Id 0 is the added other option. Checking it hides that radio, shows
                            // the rest, and re-checks the radio matching checkedOptionId if there
                            // is one, which runs this listener again with that id. Any other id
                            // becomes the question's checkedOptionId.
                            if(i == 0){
                                int checked = currentQuestion.checkedOptionId;
                                for(int p = 0; p < radioGroup.getChildCount(); p++) {
                                    if(radioGroup.getChildAt(p).getId() == 0) {
                                        radioGroup.getChildAt(p).setVisibility(View.GONE);
                                    }else{
                                        radioGroup.getChildAt(p).setVisibility(View.VISIBLE);
                                    }
                                    if (radioGroup.getChildAt(p).getId() == checked) {
                                        radioGroup.check(checked);
                                    }
                                }
                            }else{
                                currentQuestion.checkedOptionId = i;
                            }

                        }
                    });
                    for(int i = 0; i < currentQuestion.options.size(); i++){
                        Option o = currentQuestion.options.get(i);
                        radioButton = new AppCompatRadioButton(this);
                        radioButton.setText(o.text);
                        // The option id becomes the view id, so the group reports option ids
                        // directly.
                        radioButton.setId(o.id);
                        // A saved value that parses to this option's id checks the radio; saved
                        // text that is not a number is ignored.
                        if(savedValues.containsKey(currentQuestion.id)){
                            try {
                                if (Integer.parseInt(savedValues.get(currentQuestion.id)) == o.id)
                                    radioButton.setChecked(true);
                            }catch (Exception ignore){}
                        }
                        // The first option gets paramsI with its top margin, and the rest sit one
                        // hairline apart.
                        if(i == 0){
                            rg.addView(radioButton, paramsI);
                        }else{
                            rg.addView(radioButton, paramsC);
                        }
                    }
                    layoutHolder.contentLayout.addView(rg, paramsG);
                    // Records the checked id after restoring, which is -1 when no saved value
                    // matched.
                    checkedRadios.put(currentQuestion.id, rg.getCheckedRadioButtonId());
                }
            }
            case 3 -> {
                // Each render creates a fresh EditText, and currentInput is the field that
                // validation and saving read.
                currentInput = new EditText(this);
                if(!currentQuestion.description.isEmpty()) {
                    TextView description = new TextView(this);
                    description.setText(currentQuestion.description);
                    layoutHolder.contentLayout.addView(description, params);
                }
                TextInputLayout textInputLayout = new TextInputLayout(this);
                currentInput.setId(currentQuestion.id);
                currentInput.setTag(currentQuestion.validation);
                currentInput.setSingleLine(false);
                currentInput.requestFocus();
                // IME_FLAG_NO_ENTER_ACTION keeps the Enter key inserting line breaks instead of
                // running an editor action.
                currentInput.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                currentInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.standar10));
                textInputLayout.addView(currentInput, paramsC);
                editTexts.add(currentInput);
                textInputLayout.setHint(currentQuestion.text);
                // A non-empty saved answer is put back as the field text.
                if(savedValues.containsKey(currentQuestion.id)){
                    String validation =  savedValues.get(currentQuestion.id);
                    if (!validation.isEmpty()) {
                        currentInput.setText(validation);
                    }
                }
                layoutHolder.contentLayout.addView(textInputLayout, paramsF);
            }
            case 2 -> {
                currentInput = new EditText(this);
                if(!currentQuestion.description.isEmpty()) {
                    TextView description = new TextView(this);
                    description.setText(currentQuestion.description);
                    layoutHolder.contentLayout.addView(description, params);
                }
                TextInputLayout textInputLayout = new TextInputLayout(this);
                currentInput.setId(currentQuestion.id);
                currentInput.setTag(currentQuestion.validation);
                // Keyboard type 0 gives sentence-capitalized text, 1 numbers, 2 phone, 3 email and
                // 4 hidden password; any other value keeps the EditText default.
                switch (currentQuestion.keyboardType) {
                    case 0 ->
                            currentInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    case 1 ->
                            currentInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    case 2 ->
                            currentInput.setInputType(InputType.TYPE_CLASS_PHONE);
                    case 3 ->
                            currentInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    case 4 ->
                            currentInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                currentInput.requestFocus();
                currentInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.standar10));
                textInputLayout.addView(currentInput, paramsC);
                textInputLayout.setHint(currentQuestion.text);
                if (savedValues.containsKey(currentQuestion.id)) {
                    String validation = savedValues.get(currentQuestion.id);
                    if (!validation.isEmpty()) {
                        currentInput.setText(validation);
                    }
                }
                layoutHolder.contentLayout.addView(textInputLayout, params);
            }
            case 1 -> {
                // A new map on each multiple-choice render, so only this question's selections
                // reach saveCurrentAnswer and the store.
                checkedOptions = new HashMap<>();
                if (!currentQuestion.text.isEmpty()){
                    TextView title = new TextView(this);
                    title.setTextColor(Color.BLACK);
                    title.setText(currentQuestion.text);
                    layoutHolder.contentLayout.addView(title, params);
                }
                if (!currentQuestion.description.isEmpty()) {
                    TextView description = new TextView(this);
                    description.setText(currentQuestion.description);
                    layoutHolder.contentLayout.addView(description, paramsT);
                }
                if(!currentQuestion.options.isEmpty()) {
                    CheckBox checkBox;
                    LinearLayout cg = new LinearLayout(this);
                    cg.setOrientation(LinearLayout.VERTICAL);
                    // The null entry marks the question as having no selection yet.
                    checkedOptions.put(currentQuestion.id, null);
                    for (int i = 0; i < currentQuestion.options.size(); i++) {
                        Option o = currentQuestion.options.get(i);
                        checkBox = new CheckBox(this);
                        checkBox.setText(o.text);
                        checkBox.setId(o.id);
                        // The listener shares one list between checkedOptions and selectedIds. It
                        // inserts newly checked ids at the front and removes unchecked ones by
                        // value, since a boxed Integer selects remove by object rather than by
                        // index. Checking 3 then 8 gives [8, 3].
                        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                                selectedIds = checkedOptions.get(currentQuestion.id);
                                if(selectedIds == null)
                                    selectedIds = new ArrayList<>();
                                if (isChecked) {
                                    if(!selectedIds.contains(compoundButton.getId()))
                                        selectedIds.add(0, compoundButton.getId());
                                } else
                                {
                                    if (selectedIds.contains(compoundButton.getId()))
                                        selectedIds.remove(new Integer(compoundButton.getId()));
                                }
                                checkedOptions.put(currentQuestion.id, selectedIds);
                            }
                        });
                        // Restoring happens after the listener is attached, so setChecked runs it
                        // and rebuilds the list from the saved JSON array; saved [3,8] checks
                        // boxes 3 and 8, leaving the list as [8, 3].
                        if(savedValues.containsKey(currentQuestion.id)){
                            try {
                                JSONArray ids = new JSONArray(savedValues.get(currentQuestion.id));
                                for(int p = 0; p < ids.length(); p++) {
                                    if (ids.getInt(p) == o.id)
                                        checkBox.setChecked(true);
                                }
                            }catch (Exception ignore){}
                        }
                        if (i == 0) {
                            cg.addView(checkBox, paramsI);
                        } else {
                            cg.addView(checkBox, paramsC);
                        }
                    }
                    layoutHolder.contentLayout.addView(cg, paramsG);
                    if(checkedOptions.get(currentQuestion.id) != null)
                        checkedOptions.put(currentQuestion.id, checkedOptions.get(currentQuestion.id));
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 2481 with RESULT_OK is handled, and the scanned text arrives in the
        // barcode extra.
        if (requestCode == 2481) {
            if (resultCode == RESULT_OK) {
                String result = data.getExtras().getString("barcode");
                if (barcodeField != null) {
                    barcodeField.setText(result);
                    // A code valid for the form config keeps the full scan in the scanner_id tag
                    // and shows the cedula extracted from it. Otherwise the tag is cleared and the
                    // raw scan stays as the text.
                    if(AppUtils.isValidBarcode(result, form.config)){
                        barcodeField.setTag(R.string.scanner_id, result);
                        result = AppUtils.extractCedula(result, form.config);
                    }else{
                        barcodeField.setTag(R.string.scanner_id, "");
                    }
                    barcodeField.setText(result);
                    barcodeField.requestFocus();
                    // Puts the cursor at the end of the shown text.
                    barcodeField.setSelection(barcodeField.getText().toString().length());
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back cancels the whole questionnaire, and answers collected so far are not returned.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
        initViews();
        loadQuestions();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Each touch, key or trackball event restarts the shared inactivity timer.
        InactivityTimer.getInstance().reset();
    }

    //region VARIABLES
    private QuestionStore questionStore;
    //data
    private String cedula;
    private String barcode;
    private String questionsJson;
    private String colorHex;
    /**
     * Holds the collected answer objects, one per answered question or per checked-option entry,
     * serialized on submit.
     */
    private JSONArray answers;
    private String answersJson;
    /**
     * Value of the type extra, which chooses the default tint in initViews.
     */
    private int type;
    /**
     * Value of the cth extra, or -1 when absent; it also decides how extraInfo is read in
     * renderQuestion.
     */
    private int copyIndex;
    //content
    private List<EditText> editTexts;
    private LayoutHolder layoutHolder;
    private EditText barcodeField;
    /**
     * Text field of the current type 2 or 3 question, read by validation and saving.
     */
    private EditText currentInput;
    /**
     * Maps each question id to its checked radio id, updated by the radio listener.
     */
    private Map<Integer, Integer> checkedRadios;
    /**
     * Maps the id of the multiple-choice question on screen to its checked option ids.
     */
    private Map<Integer, List<Integer>> checkedOptions;
    /**
     * Once a box changes, this is the same list object as the current entry of checkedOptions; it
     * is passed to the store to pick the next question.
     */
    private List<Integer> selectedIds;
    /**
     * Maps each question id to the saved valor text from registerItem.extraInfo.
     */
    private Map<Integer, String> savedValues;
//FABS
    private FloatingActionButton fab;
    private ImageView nextButton;
    private ImageView sendButton;
//DB
    private RegisterItem2 registerItem;
    private RegisterModel form;
//DATA
    private Question currentQuestion;
    /**
     * Id of the last checked radio, or -1 after the group is cleared; it starts at 0.
     */
    private int selectedOption;
//PARAMS
    private int marginLarge;
    private int marginSmall;
    private int marginMedium;
    private int marginHairline;
    private int marginSection;

    /**
     * Holds the container that every question is drawn into.
     */
    private static class LayoutHolder {
        private LinearLayout contentLayout;
    }
    //endregion
}
