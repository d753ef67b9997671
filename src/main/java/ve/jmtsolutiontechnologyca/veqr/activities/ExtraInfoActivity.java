/*
 * Builds a question form at runtime from JSON, fills it from earlier answers and turns the user's
 * input into a JSON array of {"id","valor"} objects. onCreate must call readIntentExtras,
 * setupToolbar and buildQuestionForm in that order, because the form builder reads the extras,
 * margins and views the first two set up. While the form is open, widgets write into shared
 * collections (inputFields, radioSelections, checkBoxSelections, locationGroups), and radio
 * changes show or hide dependent questions through clearDependentQuestions. submitForm validates
 * those collections and then stores a record locally, posts a report through SubmitTask, sends
 * through ReportSender and continues in startWithExtras, or returns the answers to the caller.
 */
package ve.jmtsolutiontechnologyca.veqr.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.location.Location;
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
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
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

import ve.jmtsolutiontechnologyca.veqr.AlarmaReporteService;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.SyncAlarmCheckReporte;
import ve.jmtsolutiontechnologyca.veqr.database.RegionDao;
import ve.jmtsolutiontechnologyca.veqr.location.LocationTracker;
import ve.jmtsolutiontechnologyca.veqr.listeners.BarcodeListener;
import ve.jmtsolutiontechnologyca.veqr.listeners.ReportCallback;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;
import ve.jmtsolutiontechnologyca.veqr.network.ReportSender;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseHelper;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.DisplayInfo;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.model.AlarmEntry;
import ve.jmtsolutiontechnologyca.veqr.model.BarcodeInfo;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.LocationSelection;
import ve.jmtsolutiontechnologyca.veqr.model.NameRecord;
import ve.jmtsolutiontechnologyca.veqr.model.Option2;
import ve.jmtsolutiontechnologyca.veqr.model.Question2;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterItem2;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.model.Region;
import ve.jmtsolutiontechnologyca.veqr.model.Report;
import ve.jmtsolutiontechnologyca.veqr.model.ReportDetails;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.veQrApp;
import icons.drawable.core.IconDrawable;
import androidx.appcompat.content.res.AppCompatResources;
import java.util.regex.Matcher;
import org.apache.commons.lang3.text.WordUtils;

/**
 * ReportSender is given this activity as its callback target, so the overridden showError,
 * restartScanner and startWithExtras are where a send in qtsp mode reports back to the form.
 */
public class ExtraInfoActivity extends AppCompatActivity implements BarcodeListener, ReportCallback {

    /**
     * Every parsed question in form order; with the nested config source each child directly
     * follows its parent. The visible flags on these objects, not the views, are what
     * isVisibleRequired, clearDependentQuestions and submitForm read, so a question's state must
     * be changed here as well as on screen.
     */
    private List<Question2> questions;
    /**
     * One entry per location question, in form order. Its active flag mirrors the question's
     * visibility.
     */
    private List<LocationSelection> locationGroups;
    /**
     * Container every question block is added to. Each block carries its question id as view id,
     * so findViewById with a question id finds the block when visibility changes or fields must be
     * cleared.
     */
    private LinearLayout contentLayout;
    /**
     * EditTexts of text, multi-line and scanner questions (types 2, 3 and 4) in form order. Each
     * has its question id as view id and the question's pattern as plain tag; submitForm validates
     * and serializes exactly these fields, in this order.
     */
    private List<EditText> inputFields;
    /**
     * Text colours of the first question title created, captured lazily; used to restore a title's
     * colour once its radio or checkbox question gets an answer or is cleared.
     */
    private ColorStateList defaultTextColor;
    /**
     * Flat question list from the "questions" extra, used only when neither the report nor the
     * register model supplies questions.
     */
    private String questionsJson;
    /**
     * Identifier from the "cedula" extra. When a "cth" index is given it is suffixed in
     * readIntentExtras, so stored records are looked up by the suffixed form.
     */
    private String cedula;
    private String barcode;
    /**
     * Value of the "type" extra, -1 when absent. It picks the title, button and scan-icon colours
     * when no colour string is given, and it is forwarded to the scanner screen.
     */
    private int scanType;
    /**
     * Id from the "register_id" extra, used to load registerModel and to look up the stored
     * register item for cedula.
     */
    private String registerId;
    /**
     * JSON text built by submitForm; read afterwards by buildApiRequest, SubmitTask,
     * startWithExtras and the saved or returned record, so it must be set before any of those run.
     */
    private String answersJson;
    private ScrollView scrollView;
    /**
     * -1 when the "cth" extra is missing. In the ocrMode 0 branch it decides the shape of the
     * stored answers: -1 means extraInfo is the answer array itself, any other value means an
     * object whose "r" holds the array.
     */
    private int cthIndex;
    /**
     * Earlier answers by question id, each the string stored in its "valor". Filled before
     * questions are parsed, so parseQuestions can start answered child questions visible and every
     * block can restore its value.
     */
    private Map<Integer, String> savedAnswers;
    /**
     * Radio and dropdown answers by question id, holding the chosen option id. null means a
     * dropdown never chosen, -1 is what RadioGroup reports with nothing checked, and -2 marks an
     * answer cleared by clearDependentQuestions; submitForm treats all three as unanswered for a
     * required question.
     */
    Map<Integer, Integer> radioSelections;
    /**
     * Checkbox and multi-select answers by question id as lists of option ids. A null list means
     * never touched and an empty list means cleared; both fail a required check and neither is
     * written out.
     */
    Map<Integer, List<Integer>> checkBoxSelections;
    /**
     * Pixel sizes of 10, 15, 20 and 5 dp, computed in readIntentExtras before any view is built.
     */
    private int marginSmall;
    private int marginMedium;
    private int marginLarge;
    private int marginXs;
    /**
     * Created on resume or submit when GPS is required. submitForm uses null as the signal to
     * start tracking, and restartScanner sets it back to null when no location arrived, so the
     * next submit starts over.
     */
    private LocationTracker locationTracker;
    /**
     * View used for errors and colour resets per question id: the title TextView for radio and
     * checkbox questions, the picker EditText for dropdown and multi-select questions.
     */
    private Map<Integer, View> questionViews;
    /**
     * Loaded from registerId and null in report mode. Its config drives the question source (e),
     * the OCR hint (ocr_t), GPS, network, send mode (qtsp) and record-limit rules.
     */
    private RegisterModel registerModel;
    /**
     * 1 adds a leading ocrInput field and makes submitForm save a record locally; read from the
     * "ocr" extra with 0 as default.
     */
    private int ocrMode;
    private EditText ocrInput;
    private TextView titleView;
    private TextView cedulaView;
    /**
     * Accent colour as a string for Color.parseColor, from the "color" extra. A location question
     * fills it with the global colour when it is still null, and it is forwarded to the scanner
     * and the next screen.
     */
    String color;
    /**
     * The colour of the picker dialogs' titles ("#rrggbb" or "#aarrggbb"), resolved by the first
     * single- or multi-choice picker opened and read by the location pickers.
     */
    String titleColor;
    /**
     * Non-null in report mode, loaded from the "idreporte" extra; in that mode the register extras
     * are not read and registerModel stays null.
     */
    private Report report;
    /**
     * Shown while ReportSender runs in qtsp mode; dismissed by showError, startWithExtras and
     * onDestroy.
     */
    private ProgressDialog progressDialog;
    /**
     * Scanner field whose button was pressed last. onActivityResult writes the scan result into
     * it, so only the most recently opened scan has a target.
     */
    private EditText pendingScanInput;


    /**
     * Checks for null and isShowing, so it can be called whether or not a dialog was ever shown or
     * is still on screen.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Turns the nested "e" config into Question2 objects, appending each question before its
     * children so the list follows form order. Children come from "ps", get this question's id as
     * parentId and start hidden unless savedAnswers holds an answer for them; the top-level call
     * passes parentId 0 and visibility true. A JSONException stops the walk at that entry, keeping
     * the questions already added.
     */
    private void parseQuestions(JSONArray array, int parentId, boolean visibility) {
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject q = array.getJSONObject(i);
                Question2 question = new Question2();
                question.parentId = parentId;
                if (q.has("p"))
                    question.title = q.getString("p");

                if (q.has("id")) {
                    question.id = q.getInt("id");

                    // A stored answer makes the question start visible whatever visibility was
                    // passed in, so a previously answered child is shown and prefilled.
                    if (savedAnswers.containsKey(question.id)) {
                        question.visible = true;
                    } else {
                        question.visible = visibility;
                    }
                }


                if (q.has("d"))
                    question.description = q.getString("d");

                if (q.has("t"))
                    question.type = q.getInt("t");

                if (q.has("te"))
                    question.inputType = q.getInt("te");

                if (q.has("v"))
                    question.pattern = q.getString("v");

                if (q.has("o"))
                    question.required = q.getInt("o");

                // "oc" is the option id of the parent question that reveals this question; an
                // empty string leaves the field at its default.
                if (q.has("oc") && !q.getString("oc").isEmpty())
                    question.parentOptionId = q.getInt("oc");

                // Options are read only when "os" is a non-empty array; "" and "[]" are skipped
                // before getJSONArray, which throws on a plain string.
                if (q.has("os") && !q.getString("os").isEmpty() && !q.getString("os").equals("[]")) {
                    JSONArray options = q.getJSONArray("os");

                    for (int j = 0; j < options.length(); j++) {
                        JSONObject op = options.getJSONObject(j);
                        Option2 option = new Option2();
                        option.id = op.getInt("id");
                        option.label = op.getString("tx");
                        op.getInt("pl");
                        question.options.add(option);
                    }
                }
                if (q.has("lc"))
                    question.maxLength = q.getInt("lc");

                if (q.has("nlm"))
                    question.locationLevels = q.getInt("nlm");

                if (q.has("nlr"))
                    question.requiredLocationLevels = q.getInt("nlr");

                questions.add(question);

                // getString on a nested array returns its JSON text, so "ps" is accepted either as
                // an embedded array or as a string holding one. The recursion passes this
                // question's id as parent and false as default visibility.
                if (q.has("ps") && !q.getString("ps").isEmpty() && !q.getString("ps").contentEquals("[]")) {
                    JSONArray optionQuestions = new JSONArray(q.getString("ps"));
                    parseQuestions(optionQuestions, question.id, false);
                }
            }
        } catch (JSONException e) {

        }
    }

    /**
     * Runs once from onCreate after setupToolbar. It first loads earlier answers into
     * savedAnswers, then reads the questions from one source, then adds one view block per
     * question to contentLayout and registers each answerable widget in inputFields,
     * radioSelections, checkBoxSelections, locationGroups or questionViews. A JSONException
     * escaping any step ends the build, leaving the blocks already added.
     */
    private void buildQuestionForm() {
        try {

            // Register mode. A qtsp model, or the model whose id equals the info_chapa_cedula
            // string, stores answers under "r" in the record's extraInfo; otherwise, with ocrMode
            // 0, cthIndex decides the shape.
            if (report == null) {

                if (registerModel.config.qtsp == 1 || registerModel.id.contentEquals(ExtraInfoActivity.this.getString(R.string.info_chapa_cedula))) {
                    cedulaView.setText(cedula);

                    // Looks up the record saved earlier for this register and cedula; no record
                    // means the form starts empty.
                    RegisterItem2 registerItem = DatabaseProvider.getInstance(this).getDao().findRegisterItem(registerId, cedula);

                    if (registerItem != null) {

                        String detallesJson = "";

                        // Any parse failure leaves detallesJson empty, which skips prefilling
                        // instead of ending the build.
                        try {
                            JSONObject jsonRespuestas = new JSONObject(registerItem.extraInfo);

                            detallesJson = jsonRespuestas.getJSONArray("r").toString();

                        } catch (Exception exc) {

                        }

                        if (!detallesJson.isEmpty()) {
                            try {
                                JSONArray detallesArray = new JSONArray(detallesJson);

                                for (int i2 = 0; i2 < detallesArray.length(); i2++) {


                                    JSONObject detalle = detallesArray.getJSONObject(i2);

                                    int id = detalle.getInt("id");
                                    String valor = detalle.getString("valor");

                                    // Each entry maps a question id to its valor as text; a later
                                    // entry with the same id overwrites the earlier one.
                                    savedAnswers.put(id, valor);

                                }
                            } catch (JSONException exc) {

                            }

                        }
                    }

                } else if (ocrMode == 0) {
                    cedulaView.setText(cedula);

                    RegisterItem2 registerItem = DatabaseProvider.getInstance(this).getDao().findRegisterItem(registerId, cedula);
                    if (registerItem != null) {
                        String respuestas = "";
                        // With cthIndex -1 the stored extraInfo is taken as the answer array
                        // itself; otherwise it is an object and the array sits under "r".
                        if (cthIndex == -1) {
                            respuestas = registerItem.extraInfo;
                        } else {
                            try {
                                JSONObject jsonRespuestas = new JSONObject(registerItem.extraInfo);

                                respuestas = jsonRespuestas.getJSONArray("r").toString();

                            } catch (Exception exc) {

                            }
                        }

                        if (!respuestas.isEmpty()) {
                            try {
                                JSONArray respuestasArray = new JSONArray(respuestas);

                                for (int i2 = 0; i2 < respuestasArray.length(); i2++) {


                                    JSONObject respuesta = respuestasArray.getJSONObject(i2);

                                    int id = respuesta.getInt("id");
                                    String valor = respuesta.getString("valor");

                                    savedAnswers.put(id, valor);

                                }
                            } catch (JSONException exc) {

                            }

                        }
                    }

                }

            } else {
                // Report mode. Answers in report.details are used when that string is non-empty;
                // report.answers is used only when details exists with an empty answer string. The
                // identifier line is hidden in this mode.
                if (report.details != null && report.details.answers != null) {
                    cedulaView.setVisibility(View.GONE);

                    if (!report.details.answers.isEmpty()) {
                        try {
                            JSONArray respuestasArray = new JSONArray(report.details.answers);

                            for (int i2 = 0; i2 < respuestasArray.length(); i2++) {


                                JSONObject detalle = respuestasArray.getJSONObject(i2);

                                int id = detalle.getInt("id");
                                String valor = detalle.getString("valor");

                                savedAnswers.put(id, valor);

                            }
                        } catch (JSONException exc) {

                        }

                    } else if (report.answers != null && !report.answers.isEmpty()) {
                        try {
                            JSONArray respuestasArray = new JSONArray(report.answers);

                            for (int i2 = 0; i2 < respuestasArray.length(); i2++) {


                                JSONObject respuesta = respuestasArray.getJSONObject(i2);

                                int id = respuesta.getInt("id");
                                String valor = respuesta.getString("valor");

                                savedAnswers.put(id, valor);

                            }
                        } catch (JSONException exc) {

                        }

                    }
                }

                // Report mode replaces the title text and gives it a 20 dp left and 10 dp bottom
                // margin.
                titleView.setText("Reportes");
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                param.leftMargin = marginLarge;
                param.bottomMargin = marginSmall;
                titleView.setLayoutParams(param);
            }

            // Questions come from exactly one source, in this order of preference: the report's
            // questions, the model's nested "e" config, then the flat "questions" extra. The
            // report source uses "p", "de", "t", "os" and "tx", while the extra uses "pregunta",
            // "descripcion", "tipo", "opciones" and "label".
            questions = new ArrayList<>();
            if (report != null && report.questions != null) {

                // Report questions are read without "oc" or "ps", so they carry no trigger option
                // and no nested children.
                JSONArray jsonArray = new JSONArray(report.questions);

                for (int i = 0; i < jsonArray.length(); i++) {

                    Question2 question = new Question2();

                    JSONObject qx = jsonArray.getJSONObject(i);

                    question.id = qx.getInt("id");

                    if (qx.has("te"))
                        question.inputType = qx.getInt("te");

                    question.title = qx.getString("p");

                    if (qx.has("de"))
                        question.description = qx.getString("de");

                    if (qx.has("t"))
                        question.type = qx.getInt("t");

                    if (qx.has("o"))
                        question.required = qx.getInt("o");

                    if (qx.has("pattern"))
                        question.pattern = qx.getString("pattern");

                    if (qx.has("os")) {
                        JSONArray currentOptionsArray = qx.getJSONArray("os");
                        for (int j = 0; j < currentOptionsArray.length(); j++) {
                            Option2 option = new Option2();
                            JSONObject currentInnerObject = currentOptionsArray.getJSONObject(j);

                            option.id = currentInnerObject.getInt("id");
                            option.label = currentInnerObject.getString("tx");

                            question.options.add(option);
                        }
                    }

                    questions.add(question);
                }

            } else if (registerModel != null && registerModel.config.e != null && !registerModel.config.e.isEmpty() && !registerModel.config.e.contentEquals("[]")) {
                // Only the nested source goes through parseQuestions, which sets parent links and
                // initial visibility.
                parseQuestions(new JSONArray(registerModel.config.e), 0, true);
            } else if (questionsJson != null && !questionsJson.isEmpty()) {
                // Here title, description and type are mandatory keys; a missing one throws and
                // ends the build with the blocks added so far.
                JSONArray jsonArray = new JSONArray(questionsJson);

                for (int i = 0; i < jsonArray.length(); i++) {

                    Question2 question = new Question2();

                    JSONObject qx = jsonArray.getJSONObject(i);

                    question.id = qx.getInt("id");

                    if (qx.has("te"))
                        question.inputType = qx.getInt("te");

                    if (qx.has("lc"))
                        question.maxLength = qx.getInt("lc");

                    question.title = qx.getString("pregunta");
                    question.description = qx.getString("descripcion");
                    question.type = qx.getInt("tipo");

                    if (qx.has("o"))
                        question.required = qx.getInt("o");

                    if (qx.has("pattern"))
                        question.pattern = qx.getString("pattern");

                    if (qx.has("opciones")) {
                        JSONArray currentOptionsArray = qx.getJSONArray("opciones");
                        for (int j = 0; j < currentOptionsArray.length(); j++) {
                            Option2 option = new Option2();
                            JSONObject currentInnerObject = currentOptionsArray.getJSONObject(j);

                            option.id = currentInnerObject.getInt("id");
                            option.label = currentInnerObject.getString("label");

                            question.options.add(option);
                        }
                    }


                    if (qx.has("nlm"))
                        question.locationLevels = qx.getInt("nlm");

                    if (qx.has("nlr"))
                        question.requiredLocationLevels = qx.getInt("nlr");


                    questions.add(question);

                }

            }

            // In OCR mode a free-text field for the scanned identifier comes first, prefilled with
            // cedula when it is non-empty; submitForm reads it through ocrInput.
            if (ocrMode == 1 && registerModel != null) {
                LinearLayout ocrLayout = new LinearLayout(this);
                TextInputLayout InpLayoutName = new TextInputLayout(this);

                ocrInput = new EditText(this);
                ocrInput.setInputType(InputType.TYPE_CLASS_TEXT);

                DisplayMetrics metrics = DisplayInfo.getInstance().metrics;
                if (metrics.densityDpi >= 320) {
                    ocrInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                } else {
                    ocrInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                }

                InpLayoutName.addView(ocrInput);
                // Clearing the error on every edit removes the message left by a failed submit as
                // soon as the user types; the text, multi-line and scanner fields below attach the
                // same watcher.
                ocrInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        InpLayoutName.setErrorEnabled(false);
                        InpLayoutName.setError(null);
                    }
                });


                InpLayoutName.setHint(this.registerModel.config.ocr_t);
                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                params2.bottomMargin = marginLarge;
                params2.leftMargin = -marginXs;

                if (!cedula.isEmpty()) {
                    ocrInput.setText(cedula);
                }

                ocrLayout.setOrientation(LinearLayout.VERTICAL);
                ocrLayout.addView(InpLayoutName, params2);
                contentLayout.addView(ocrLayout);
            }
            // Each question becomes one block chosen by type: 0 radio, 1 checkboxes, 2 text, 3
            // multi-line text, 4 text with scanner, 5 single-choice picker, 6 state, municipality
            // and city pickers, 7 multi-choice picker, 8 HTML note. A type outside these adds
            // nothing.
            for (int i = 0; i < questions.size(); i++) {

                final Question2 currentQuestion = questions.get(i);

                switch (currentQuestion.type) {
                    // Radio block. The block carries the question id so dependents can find it,
                    // and each button carries its option id, so the checked id the group reports
                    // is the option id itself.
                    case 0: {
                        final LinearLayout RadioLayout = new LinearLayout(this);
                        RadioLayout.setOrientation(LinearLayout.VERTICAL);
                        RadioLayout.setId(currentQuestion.id);
                        RadioLayout.setVisibility(currentQuestion.visible ? View.VISIBLE : View.GONE);

                        if (this.radioSelections == null) {
                            this.radioSelections = new HashMap<>();
                        }

                        if (!currentQuestion.title.isEmpty()) {
                            TextView QuestionView = new TextView(this);
                            if (this.defaultTextColor == null) {
                                this.defaultTextColor = QuestionView.getTextColors();
                            }


                            // The title is the view submitForm marks and scrolls to when a
                            // required radio is left empty.
                            this.questionViews.put(currentQuestion.id, QuestionView);

                            DisplayMetrics metrics = DisplayInfo.getInstance().metrics;
                            // Text sizes step up at 320 dpi and above: titles and inputs from 16
                            // to 18 sp, descriptions from 12 to 16 sp. Every block below uses the
                            // same rule.
                            if (metrics.densityDpi >= 320) {
                                QuestionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                            } else {
                                QuestionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            }

                            QuestionView.setTextColor(getResources().getColor(R.color.hintColor));
                            QuestionView.setText(currentQuestion.title);
                            RadioLayout.addView(QuestionView);
                        }

                        if (!currentQuestion.description.isEmpty()) {
                            TextView QuestionView = new TextView(this);
                            QuestionView.setText(currentQuestion.description);

                            DisplayMetrics metrics = DisplayInfo.getInstance().metrics;
                            if (metrics.densityDpi >= 320) {
                                QuestionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            } else {
                                QuestionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            }

                            QuestionView.setTextColor(getResources().getColor(R.color.hintColorClaro));
                            RadioLayout.addView(QuestionView);
                        }

                        if (!currentQuestion.options.isEmpty()) {
                            RadioGroup rg = new RadioGroup(this);
                            // The listener is attached before the buttons are added. Adding an
                            // already checked button makes the group report it, so a restored
                            // answer runs onRadioChecked and sets its dependents' visible flags
                            // while the form is built, before later children create their blocks.
                            rg.setOnCheckedChangeListener((group, checkedId) -> onRadioChecked(currentQuestion, group, checkedId));

                            for (int i2 = 0; i2 < currentQuestion.options.size(); i2++) {
                                Option2 option = currentQuestion.options.get(i2);
                                RadioButton rb = new AppCompatRadioButton(this);
                                rb.setText(option.label);

                                rb.setId(option.id);


                                rb.setTextColor(AppCompatResources.getColorStateList(ExtraInfoActivity.this, R.color.textColor));

                                if (savedAnswers.containsKey(currentQuestion.id)) {

                                    try {
                                        // The saved valor must parse as an integer option id; any
                                        // other text leaves the button unchecked.
                                        if (Integer.parseInt(savedAnswers.get(currentQuestion.id)) == option.id) {
                                            rb.setChecked(true);
                                        }
                                    } catch (Exception exc) {

                                    }

                                }


                                rg.addView(rb);
                            }

                            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                            params2.topMargin = marginSmall;
                            params2.bottomMargin = marginLarge;
                            RadioLayout.addView(rg, params2);
                            // The block is added only when the question has options, so an
                            // option-less radio question has no view and no radioSelections entry.
                            contentLayout.addView(RadioLayout);

                            // Records the restored option id, or -1 when nothing was restored, so
                            // a required question left untouched fails submit.
                            this.radioSelections.put(currentQuestion.id, rg.getCheckedRadioButtonId());
                        }
                        break;
                    }
                    // Checkbox block; its answer is kept as a list in checkBoxSelections, and like
                    // the radio block it is added to the form only when there are options.
                    case 1: {
                        if (this.checkBoxSelections == null) {
                            this.checkBoxSelections = new HashMap<>();
                        }

                        LinearLayout checkboxLayout = new LinearLayout(this);
                        checkboxLayout.setOrientation(LinearLayout.VERTICAL);
                        checkboxLayout.setId(currentQuestion.id);
                        checkboxLayout.setVisibility(currentQuestion.visible ? View.VISIBLE : View.GONE);

                        if (!currentQuestion.title.isEmpty()) {
                            TextView QuestionView = new TextView(this);

                            if (this.defaultTextColor == null) {
                                this.defaultTextColor = QuestionView.getTextColors();
                            }

                            this.questionViews.put(currentQuestion.id, QuestionView);
                            QuestionView.setText(currentQuestion.title);

                            DisplayMetrics metrics = DisplayInfo.getInstance().metrics;
                            if (metrics.densityDpi >= 320) {
                                QuestionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                            } else {
                                QuestionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            }

                            QuestionView.setTextColor(getResources().getColor(R.color.hintColor));
                            checkboxLayout.addView(QuestionView);
                        }

                        if (!currentQuestion.description.isEmpty()) {
                            TextView QuestionView = new TextView(this);
                            QuestionView.setText(currentQuestion.description);

                            DisplayMetrics metrics = DisplayInfo.getInstance().metrics;
                            if (metrics.densityDpi >= 320) {
                                QuestionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            } else {
                                QuestionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            }

                            QuestionView.setTextColor(getResources().getColor(R.color.hintColorClaro));
                            checkboxLayout.addView(QuestionView);
                        }

                        if (!currentQuestion.options.isEmpty()) {
                            final LinearLayout checkBoxGroupLayout = new LinearLayout(this);
                            checkBoxGroupLayout.setOrientation(LinearLayout.VERTICAL);

                            // Starts as null, so an untouched checkbox question counts as
                            // unanswered.
                            this.checkBoxSelections.put(currentQuestion.id, null);

                            for (int i2 = 0; i2 < currentQuestion.options.size(); i2++) {
                                Option2 option = currentQuestion.options.get(i2);
                                CheckBox cb = new CheckBox(this);
                                cb.setText(option.label);
                                cb.setId(option.id);
                                // Keeps the selection list in step with each toggle without
                                // duplicates and restores the title colour. It is attached before
                                // restoring, so checking saved options below fills the list too.
                                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        View questionView = questionViews.get(currentQuestion.id);

                                        if (questionView instanceof TextView) {
                                            ((TextView) questionView).setTextColor(defaultTextColor);
                                        }

                                        List<Integer> selectedValues = checkBoxSelections.get(currentQuestion.id);

                                        if (selectedValues == null) {
                                            selectedValues = new ArrayList<>();
                                        }

                                        if (isChecked) {
                                            if (!selectedValues.contains(buttonView.getId())) {
                                                selectedValues.add(buttonView.getId());
                                            }
                                        } else {
                                            if (selectedValues.contains(buttonView.getId())) {
                                                // remove with an Integer removes by value; an int
                                                // argument would remove by index.
                                                selectedValues.remove(Integer.valueOf(buttonView.getId()));
                                            }
                                        }

                                        checkBoxSelections.put(currentQuestion.id, selectedValues);
                                    }
                                });


                                if (savedAnswers.containsKey(currentQuestion.id)) {
                                    try {
                                        String selectedValuesStr = savedAnswers.get(currentQuestion.id);
                                        // Saved checkbox answers are a JSON array of option ids;
                                        // for example [7,9] checks the boxes with ids 7 and 9. A
                                        // malformed value leaves every box unchecked.
                                        JSONArray jsArray = new JSONArray(selectedValuesStr);

                                        for (int i3 = 0; i3 < jsArray.length(); i3++) {
                                            Integer currentOption = jsArray.getInt(i3);

                                            if (currentOption == option.id) {
                                                cb.setChecked(true);
                                            }
                                        }

                                    } catch (Exception exc) {

                                    }
                                }

                                cb.setTextColor(AppCompatResources.getColorStateList(ExtraInfoActivity.this, R.color.textColor));
                                checkBoxGroupLayout.addView(cb);
                            }

                            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                            params2.topMargin = marginSmall;
                            params2.bottomMargin = marginLarge;
                            checkboxLayout.addView(checkBoxGroupLayout, params2);
                            contentLayout.addView(checkboxLayout);

                            if (this.checkBoxSelections.get(currentQuestion.id) != null) {
                                this.checkBoxSelections.put(currentQuestion.id, this.checkBoxSelections.get(currentQuestion.id));
                            }
                        }

                        break;
                    }
                    // Single-line text block. The EditText carries the question id and, as plain
                    // tag, the pattern string submitForm validates against.
                    case 2: {
                        LinearLayout InptLayout = new LinearLayout(this);
                        InptLayout.setOrientation(LinearLayout.VERTICAL);
                        InptLayout.setId(currentQuestion.id);
                        InptLayout.setVisibility(currentQuestion.visible ? View.VISIBLE : View.GONE);


                        final TextInputLayout InpLayoutName = new TextInputLayout(this);
                        final EditText EditText = new EditText(this);
                        EditText.setId(currentQuestion.id);
                        EditText.setTag(currentQuestion.pattern);

                        EditText.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                InpLayoutName.setErrorEnabled(false);
                                InpLayoutName.setError(null);
                            }
                        });

                        // "te" selects the keyboard: 0 text with sentence caps, 1 integer, 2
                        // phone, 3 e-mail, 4 password, 5 signed decimal, 6 an upper-case filter on
                        // the default keyboard. Other values keep the EditText defaults.
                        switch (currentQuestion.inputType) {
                            case 0:
                                EditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);
                                break;
                            case 1:
                                EditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                                break;
                            case 2:
                                EditText.setInputType(InputType.TYPE_CLASS_PHONE);
                                break;
                            case 3:
                                EditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                                break;
                            case 4:
                                EditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                break;
                            case 5:
                                EditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                                break;
                            case 6:
                                EditText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
                                break;
                        }

                        // setFilters replaces the previous filter list, so for type 6 the
                        // upper-case filter is set again beside the length filter; with lc 10 on
                        // type 6 both apply.
                        if (currentQuestion.maxLength != 0) {
                            EditText.setFilters(currentQuestion.inputType == 6
                                    ? new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(currentQuestion.maxLength)}
                                    : new InputFilter[]{new InputFilter.LengthFilter(currentQuestion.maxLength)});
                        }

                        DisplayMetrics metrics = DisplayInfo.getInstance().metrics;
                        if (metrics.densityDpi >= 320) {
                            EditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        } else {
                            EditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        }
                        InpLayoutName.addView(EditText);
                        InpLayoutName.setHint(currentQuestion.title);

                        // The filters are set before the restored text, so the stored value also
                        // passes through them; with lc 5, a stored "abcdefg" shows as "abcde".
                        if (savedAnswers.containsKey(currentQuestion.id)) {


                            String valor = savedAnswers.get(currentQuestion.id);

                            if (!valor.isEmpty()) {
                                EditText.setText(valor);
                            }
                        }


                        // Position in inputFields sets the order in which text answers are
                        // validated and written.
                        this.inputFields.add(EditText);

                        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                        param.bottomMargin = marginLarge;
                        param.leftMargin = -marginXs;
                        InptLayout.addView(InpLayoutName, param);

                        // The negative top margin pulls the description up under the text field.
                        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

                        params2.bottomMargin = marginMedium;
                        params2.leftMargin = 0;
                        params2.rightMargin = 0;
                        params2.topMargin = -marginLarge;

                        if (!currentQuestion.description.isEmpty()) {
                            TextView dTextView = new TextView(this);
                            dTextView.setText(currentQuestion.description);
                            dTextView.setLayoutParams(params2);

                            DisplayMetrics metrics2 = DisplayInfo.getInstance().metrics;
                            if (metrics2.densityDpi >= 320) {
                                dTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            } else {
                                dTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            }
                            dTextView.setTextColor(getResources().getColor(R.color.hintColorClaro));

                            InptLayout.addView(dTextView);
                        }

                        contentLayout.addView(InptLayout);
                        break;
                    }
                    // Multi-line text block: same handling as type 2 without a keyboard mapping;
                    // IME_FLAG_NO_ENTER_ACTION lets enter insert a line break.
                    case 3: {
                        LinearLayout InptLayout = new LinearLayout(this);
                        InptLayout.setOrientation(LinearLayout.VERTICAL);
                        InptLayout.setId(currentQuestion.id);
                        InptLayout.setVisibility(currentQuestion.visible ? View.VISIBLE : View.GONE);


                        final TextInputLayout InpLayoutName = new TextInputLayout(this);
                        final EditText EditText = new EditText(this);
                        EditText.setId(currentQuestion.id);
                        EditText.setTag(currentQuestion.pattern);
                        EditText.setSingleLine(false);

                        EditText.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                InpLayoutName.setErrorEnabled(false);
                                InpLayoutName.setError(null);
                            }
                        });

                        EditText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);

                        DisplayMetrics metrics = DisplayInfo.getInstance().metrics;
                        if (metrics.densityDpi >= 320) {
                            EditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        } else {
                            EditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        }

                        InpLayoutName.addView(EditText);
                        this.inputFields.add(EditText);
                        InpLayoutName.setHint(currentQuestion.title);

                        if (savedAnswers.containsKey(currentQuestion.id)) {


                            String valor = savedAnswers.get(currentQuestion.id);

                            if (!valor.isEmpty()) {
                                EditText.setText(valor);
                            }
                        }

                        if (currentQuestion.maxLength != 0) {
                            EditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(currentQuestion.maxLength)});
                        }

                        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                        param.bottomMargin = marginLarge;
                        param.leftMargin = -marginXs;
                        InptLayout.addView(InpLayoutName, param);
                        contentLayout.addView(InptLayout);


                        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                        params2.bottomMargin = marginMedium;
                        params2.leftMargin = 0;
                        params2.rightMargin = 0;
                        params2.topMargin = -marginLarge;

                        if (!currentQuestion.description.isEmpty()) {
                            TextView dTextView = new TextView(this);
                            dTextView.setText(currentQuestion.description);
                            dTextView.setLayoutParams(params2);

                            DisplayMetrics metrics2 = DisplayInfo.getInstance().metrics;
                            if (metrics2.densityDpi >= 320) {
                                dTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            } else {
                                dTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            }
                            dTextView.setTextColor(getResources().getColor(R.color.hintColorClaro));

                            InptLayout.addView(dTextView);
                        }

                        break;
                    }
                    // Scanner block from an inflated layout. The field holds three tags: the
                    // pattern as plain tag, the raw scanned or stored value under extra_info_tag,
                    // and the index of the pattern that matched under key -1. submitForm reads all
                    // three to decide what to save.
                    case 4: {

                        LinearLayout scannerLayout = new LinearLayout(this);
                        scannerLayout.setOrientation(LinearLayout.VERTICAL);
                        scannerLayout.setId(currentQuestion.id);
                        scannerLayout.setVisibility(currentQuestion.visible ? View.VISIBLE : View.GONE);

                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        LinearLayout InputPickerLayout = (LinearLayout) inflater.inflate(R.layout.text_input_for_scanner_layout_view, null, false);

                        final TextInputLayout InpLayoutName = InputPickerLayout.findViewById(R.id.InpLayoutName);
                        final EditText EditText = InputPickerLayout.findViewById(R.id.editText);

                        EditText.setId(currentQuestion.id);
                        EditText.setTag(currentQuestion.pattern);

                        EditText.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                InpLayoutName.setErrorEnabled(false);
                                InpLayoutName.setError(null);
                            }
                        });

                        this.inputFields.add(EditText);

                        // Restoring shows the part a pattern extracts from the stored raw value,
                        // not the raw value itself.
                        if (savedAnswers.containsKey(currentQuestion.id)) {
                            String valor = savedAnswers.get(currentQuestion.id);
                            if (valor != null && !valor.isEmpty()) {
                                JSONArray patterns;
                                try {

                                    // A pattern that is not a JSON array of objects falls back to
                                    // an empty list, and the stored value is then treated as a
                                    // plain barcode.
                                    patterns = new JSONArray(currentQuestion.pattern);

                                    JSONObject firstJson = patterns.getJSONObject(0);
                                    if (firstJson == null) {
                                        patterns = new JSONArray();
                                    }
                                } catch (Exception exc) {
                                    patterns = new JSONArray();

                                }

                                if (patterns.length() > 0) {
                                    // Each pattern object has "exp", a regex with a named group
                                    // "data", and "des": 0 matches the stored text, any other
                                    // value matches its Base64 decoding. The first pattern with a
                                    // non-empty data group wins. Example:
                                    // [{"des":0,"exp":"ID:(?<data>\\d+)"}] with stored "ID:123"
                                    // shows "123", keeps "ID:123" as extra tag and 0 as pattern
                                    // index.
                                    for (int i2 = 0; i2 < patterns.length(); i2++) {

                                        int destination;
                                        Pattern expressionParser;
                                        Matcher expressionResult = null;
                                        String parsedValor = null;

                                        // Errors while reading the pattern definition end the search
                                        try {
                                            JSONObject patternObj = patterns.getJSONObject(i2);

                                            destination = patternObj.has("des") ? patternObj.getInt("des") : 0;

                                            String expression = patternObj.has("exp") ? patternObj.getString("exp") : "";

                                            expressionParser = Pattern.compile(expression);

                                            if (destination == 0) {
                                                expressionResult = expressionParser.matcher(valor);
                                                if (!expressionResult.find()) {
                                                    continue;
                                                }
                                            } else {
                                                // A value that is not valid Base64 throws here,
                                                // which in this first block ends the search.
                                                byte[] data = Base64.decode(valor, Base64.NO_WRAP);
                                                parsedValor = new String(data);
                                            }
                                        } catch (Exception exc) {
                                            break;
                                        }

                                        // Errors while matching skip to the next pattern
                                        try {
                                            if (destination != 0) {
                                                expressionResult = expressionParser.matcher(parsedValor);
                                                if (!expressionResult.find()) {
                                                    continue;
                                                }
                                            }

                                            // group("data") throws when the expression has no such
                                            // group; the catch then moves on to the next pattern.
                                            String pattern = expressionResult.group("data");

                                            if (pattern != null && !pattern.isEmpty()) {
                                                EditText.setTag(R.id.extra_info_tag, valor);
                                                EditText.setTag(-1, i2);
                                                valor = pattern;
                                                break;
                                            }
                                        } catch (Exception exc) {

                                        }
                                    }
                                } else if (AppUtils.isValidBarcode(valor, null)) {
                                    // Without usable patterns, a value AppUtils accepts as a
                                    // barcode is shown as the identifier extracted with the model
                                    // config, and the raw value is kept as extra tag.
                                    EditText.setTag(R.id.extra_info_tag, valor);
                                    valor = AppUtils.extractCedula(valor, this.registerModel.config);
                                }

                                // When patterns exist but none matched, the stored value is shown
                                // unchanged and no scan tags are set.
                                EditText.setText(valor);

                            }
                        }

                        ImageView imageViewQr = (ImageView) InputPickerLayout.findViewById(R.id.imageView_qr);
                        // Remembers this field in pendingScanInput and opens the scanner with
                        // request code 2481, passing type, cedula, colour, pattern and register
                        // id; onActivityResult fills the field with the result.
                        imageViewQr.setOnClickListener(new SafeClickListener() {
                            @Override
                            public void onSafeClick(View v) {
                                Intent iQr = new Intent(ExtraInfoActivity.this, QrScannerExtraInfoActivity.class);
                                iQr.putExtra("type", scanType);
                                if (cedula != null) {
                                    iQr.putExtra("cedula", cedula);
                                }
                                iQr.putExtra("color", color);
                                pendingScanInput = EditText;
                                iQr.putExtra("pattern", currentQuestion.pattern);
                                iQr.putExtra("registerModelId", registerId);
                                startActivityForResult(iQr, 2481);
                            }
                        });
                        IconDrawable icon;
                        // The icon colour follows scanType, with its own resource colour for 2, 1,
                        // 0 and any other value, unless a colour string was passed, which then
                        // applies to every type.
                        switch (scanType) {


                            case 2:
                                if (color == null) {

                                    icon = new IconDrawable(this);
                                    icon.setIcon(IconResources.Icon.ic_scaner_lite);
                                    icon.setColor(getResources().getColor(R.color.special));
                                    icon.setSizeDp(36);
                                    imageViewQr.setImageDrawable(icon);
                                } else {
                                    ColorStateList colorTint = ColorStateList.valueOf(Color.parseColor(color));
                                    icon = new IconDrawable(this);
                                    icon.setIcon(IconResources.Icon.ic_scaner_lite);
                                    icon.setColor(colorTint.getDefaultColor());
                                    icon.setSizeDp(36);
                                    imageViewQr.setImageDrawable(icon);
                                }
                                break;
                            case 1:
                                if (color == null) {

                                    icon = new IconDrawable(this);
                                    icon.setIcon(IconResources.Icon.ic_scaner_lite);
                                    icon.setColor(getResources().getColor(R.color.personal));
                                    icon.setSizeDp(36);
                                    imageViewQr.setImageDrawable(icon);
                                } else {
                                    ColorStateList colorTint = ColorStateList.valueOf(Color.parseColor(color));
                                    icon = new IconDrawable(this);
                                    icon.setIcon(IconResources.Icon.ic_scaner_lite);
                                    icon.setColor(colorTint.getDefaultColor());
                                    icon.setSizeDp(36);
                                    imageViewQr.setImageDrawable(icon);
                                }
                                break;
                            case 0:
                                if (color == null) {

                                    icon = new IconDrawable(this);
                                    icon.setIcon(IconResources.Icon.ic_scaner_lite);
                                    icon.setColor(getResources().getColor(R.color.global));
                                    icon.setSizeDp(36);
                                    imageViewQr.setImageDrawable(icon);
                                } else {
                                    ColorStateList colorTint = ColorStateList.valueOf(Color.parseColor(color));
                                    icon = new IconDrawable(this);
                                    icon.setIcon(IconResources.Icon.ic_scaner_lite);
                                    icon.setColor(colorTint.getDefaultColor());
                                    icon.setSizeDp(36);
                                    imageViewQr.setImageDrawable(icon);
                                }
                                break;

                            default:
                                if (color == null) {

                                    icon = new IconDrawable(this);
                                    icon.setIcon(IconResources.Icon.ic_scaner_lite);
                                    icon.setColor(getResources().getColor(R.color.special_grupo));
                                    icon.setSizeDp(36);
                                    imageViewQr.setImageDrawable(icon);
                                } else {
                                    ColorStateList colorTint = ColorStateList.valueOf(Color.parseColor(color));
                                    icon = new IconDrawable(this);
                                    icon.setIcon(IconResources.Icon.ic_scaner_lite);
                                    icon.setColor(colorTint.getDefaultColor());
                                    icon.setSizeDp(36);
                                    imageViewQr.setImageDrawable(icon);
                                }
                                break;
                        }

                        InpLayoutName.setHint(currentQuestion.title);

                        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                        param.bottomMargin = marginLarge;
                        scannerLayout.addView(InputPickerLayout, param);
                        contentLayout.addView(scannerLayout);


                        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                        params2.bottomMargin = marginMedium;
                        params2.leftMargin = 0;
                        params2.rightMargin = 0;
                        params2.topMargin = -marginLarge;

                        if (!currentQuestion.description.isEmpty()) {
                            TextView dTextView = new TextView(this);
                            dTextView.setText(currentQuestion.description);
                            dTextView.setLayoutParams(params2);

                            DisplayMetrics metrics = DisplayInfo.getInstance().metrics;
                            if (metrics.densityDpi >= 320) {
                                dTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            } else {
                                dTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            }
                            dTextView.setTextColor(getResources().getColor(R.color.hintColorClaro));

                            scannerLayout.addView(dTextView);
                        }
                        break;
                    }
                    // Single-choice picker: a non-focusable EditText whose click goes to
                    // SpinnerPickerListener with the option labels. The answer lives in
                    // radioSelections and starts as null, so an untouched required picker fails
                    // submit.
                    case 5: {

                        if (this.radioSelections == null) {
                            this.radioSelections = new HashMap<>();
                        }

                        LinearLayout dropdownLayout = new LinearLayout(this);
                        dropdownLayout.setOrientation(LinearLayout.VERTICAL);
                        dropdownLayout.setId(currentQuestion.id);
                        dropdownLayout.setVisibility(currentQuestion.visible ? View.VISIBLE : View.GONE);

                        TextInputLayout InpLayoutName2 = new TextInputLayout(this);
                        final EditText EditText2 = new EditText(this);
                        this.questionViews.put(currentQuestion.id, EditText2);
                        this.radioSelections.put(currentQuestion.id, null);
                        EditText2.setId(currentQuestion.id);
                        EditText2.setTag(currentQuestion.pattern);
                        EditText2.setFocusable(false);
                        EditText2.setSingleLine();
                        IconDrawable icon = new IconDrawable(this);
                        icon.setIcon(IconResources.Icon.ic_menu_down);
                        icon.setColor(ColorStateList.valueOf(getResources().getColor(R.color.optionColorListItem)).getDefaultColor());
                        icon.setSizeDp(12);
                        EditText2.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);

                        // Returning true consumes the long click on the read-only field, so
                        // nothing else handles it.
                        EditText2.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                return true;
                            }
                        });

                        List<String> options = new ArrayList<>();
                        if (!currentQuestion.options.isEmpty()) {
                            for (int i2 = 0; i2 < currentQuestion.options.size(); i2++) {
                                options.add(currentQuestion.options.get(i2).label);
                            }
                        }

                        // The labels list is built in option order, so a label's position matches
                        // the option's index in currentQuestion.options.
                        EditText2.setOnClickListener(new SpinnerPickerListener(this, options, InpLayoutName2, EditText2, currentQuestion));

                        DisplayMetrics metrics = DisplayInfo.getInstance().metrics;
                        if (metrics.densityDpi >= 320) {
                            EditText2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        } else {
                            EditText2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        }

                        InpLayoutName2.addView(EditText2);
                        InpLayoutName2.setHint(currentQuestion.title);
                        if (savedAnswers.containsKey(currentQuestion.id)) {

                            String valor = savedAnswers.get(currentQuestion.id);

                            // The saved valor is an option id: the field shows that option's label
                            // and radioSelections gets the id. A non-numeric value throws in
                            // Integer.valueOf and stops the search; an id with no option also
                            // leaves the field empty and the entry null.
                            if (!valor.isEmpty()) {
                                EditText2.setText("");
                                for (int j = 0; j < currentQuestion.options.size(); j++) {
                                    try {
                                        if (currentQuestion.options.get(j).id == Integer.valueOf(valor)) {
                                            EditText2.setText(currentQuestion.options.get(j).label);
                                            radioSelections.put(currentQuestion.id, Integer.valueOf(valor));

                                            valor = currentQuestion.options.get(j).label;

                                            EditText2.setText(valor);
                                            break;

                                        }
                                    } catch (Exception exc) {
                                        break;
                                    }
                                }

                            }


                        }


                        LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                        param2.bottomMargin = marginLarge;
                        param2.leftMargin = -marginXs;
                        dropdownLayout.addView(InpLayoutName2, param2);

                        LinearLayout.LayoutParams params2a = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

                        params2a.bottomMargin = marginMedium;
                        params2a.leftMargin = 0;
                        params2a.rightMargin = 0;
                        params2a.topMargin = -marginLarge;

                        if (!currentQuestion.description.isEmpty()) {
                            TextView dTextView = new TextView(this);
                            dTextView.setText(currentQuestion.description);
                            dTextView.setLayoutParams(params2a);

                            DisplayMetrics metrics2 = DisplayInfo.getInstance().metrics;
                            if (metrics2.densityDpi >= 320) {
                                dTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            } else {
                                dTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            }
                            dTextView.setTextColor(getResources().getColor(R.color.hintColorClaro));

                            dropdownLayout.addView(dTextView);
                        }

                        contentLayout.addView(dropdownLayout);
                        break;
                    }

                    // Location block: up to three cascading pickers bound to one
                    // LocationSelection. The region and name lists are mutable lists shared with
                    // the three listeners, so what this code loads into them while restoring is
                    // what the pickers offer afterwards.
                    case 6: {
                        LinearLayout infoLayout = new LinearLayout(this);
                        infoLayout.setOrientation(LinearLayout.VERTICAL);
                        infoLayout.setId(currentQuestion.id);
                        infoLayout.setVisibility(currentQuestion.visible ? View.VISIBLE : View.GONE);

                        String infoText = currentQuestion.title;

                        if (!infoText.isEmpty()) {
                            TextView dTextView = new TextView(this);
                            dTextView.setText(infoText);

                            DisplayMetrics metrics2 = DisplayInfo.getInstance().metrics;
                            if (metrics2.densityDpi >= 320) {
                                dTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                            } else {
                                dTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            }
                            dTextView.setTextColor(getResources().getColor(R.color.hintColor));

                            infoLayout.addView(dTextView);
                        }

                        infoText = currentQuestion.description;
                        if (!infoText.isEmpty()) {
                            TextView dTextView = new TextView(this);
                            dTextView.setText(infoText);
                            DisplayMetrics metrics2 = DisplayInfo.getInstance().metrics;
                            if (metrics2.densityDpi >= 320) {
                                dTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            } else {
                                dTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            }
                            dTextView.setTextColor(getResources().getColor(R.color.hintColorClaro));

                            infoLayout.addView(dTextView);
                        }

                        // Fall back to the global accent color when none was passed in
                        try {
                            if (color == null) {
                                color = "#" + Integer.toHexString(ContextCompat.getColor(this, R.color.global));
                            }
                        } catch (Exception exc) {
                            color = "#e12907";
                        }

                        // locationGroups gets one entry per location question in form order; its
                        // active flag starts as the question's visibility.
                        if (this.locationGroups == null) {
                            this.locationGroups = new ArrayList<>();
                        }

                        LocationSelection locationGroup = new LocationSelection();
                        List<LocationSelection> selections = this.locationGroups;
                        locationGroup.questionId = currentQuestion.id;
                        locationGroup.active = currentQuestion.visible;
                        selections.add(locationGroup);

                        // "nlm" sets the shown levels: 1 state, 2 adds municipality, 3 adds city.
                        // Other values leave LocationSelection's defaults.
                        switch (currentQuestion.locationLevels) {
                            case 1:
                                locationGroup.showState = true;
                                locationGroup.showMunicipality = false;
                                locationGroup.showCity = false;
                                break;
                            case 2:
                                locationGroup.showState = true;
                                locationGroup.showMunicipality = true;
                                locationGroup.showCity = false;
                                break;
                            case 3:
                                locationGroup.showState = true;
                                locationGroup.showMunicipality = true;
                                locationGroup.showCity = true;
                                break;
                        }

                        // "nlr" likewise sets how many levels submitForm requires, counted from
                        // the state down.
                        switch (currentQuestion.requiredLocationLevels) {
                            case 1:
                                locationGroup.requireState = true;
                                locationGroup.requireMunicipality = false;
                                locationGroup.requireCity = false;
                                break;
                            case 2:
                                locationGroup.requireState = true;
                                locationGroup.requireMunicipality = true;
                                locationGroup.requireCity = false;
                                break;
                            case 3:
                                locationGroup.requireState = true;
                                locationGroup.requireMunicipality = true;
                                locationGroup.requireCity = true;
                                break;
                        }
                        final TextInputLayout InpLayoutState = new TextInputLayout(this);
                        EditText InpStateLayoutName = new EditText(this);
                        // All three fields carry the question id, the same id as the block.
                        InpStateLayoutName.setId(currentQuestion.id);
                        InpStateLayoutName.setFocusable(false);
                        IconDrawable icon = new IconDrawable(this);
                        icon.setIcon(IconResources.Icon.ic_menu_down);
                        icon.setColor(ColorStateList.valueOf(getResources().getColor(R.color.optionColorListItem)).getDefaultColor());
                        icon.setSizeDp(12);
                        InpStateLayoutName.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
                        locationGroup.stateInput = InpStateLayoutName;

                        final TextInputLayout InpLayoutMun = new TextInputLayout(this);
                        EditText InpMunLayoutName = new EditText(this);
                        InpMunLayoutName.setId(currentQuestion.id);
                        InpMunLayoutName.setFocusable(false);
                        // Municipality and city start disabled; the restore code below enables
                        // each one once the level above it has a value.
                        InpMunLayoutName.setEnabled(false);
                        IconDrawable icon2 = new IconDrawable(this);
                        icon2.setIcon(IconResources.Icon.ic_menu_down);
                        icon2.setColor(ColorStateList.valueOf(getResources().getColor(R.color.optionColorListItem)).getDefaultColor());
                        icon2.setSizeDp(12);
                        InpMunLayoutName.setCompoundDrawablesWithIntrinsicBounds(null, null, icon2, null);

                        locationGroup.municipalityInput = InpMunLayoutName;

                        final TextInputLayout InpLayoutParish = new TextInputLayout(this);
                        EditText InpParLayoutName = new EditText(this);
                        InpParLayoutName.setId(currentQuestion.id);
                        InpParLayoutName.setFocusable(false);
                        InpParLayoutName.setEnabled(false);
                        IconDrawable icon3 = new IconDrawable(this);
                        icon3.setIcon(IconResources.Icon.ic_menu_down);
                        icon3.setColor(ColorStateList.valueOf(getResources().getColor(R.color.optionColorListItem)).getDefaultColor());
                        icon3.setSizeDp(12);
                        InpParLayoutName.setCompoundDrawablesWithIntrinsicBounds(null, null, icon3, null);

                        locationGroup.cityInput = InpParLayoutName;

                        List<String> statesTexts = new ArrayList<>();
                        List<String> municipalitiesTexts = new ArrayList<>();
                        List<String> parishesTexts = new ArrayList<>();
                        RegionDao daoRegion = DatabaseHelper.getInstance(this).getDao();

                        // getStates(false) supplies the state list, and statesTexts holds the
                        // names in the same order, so a position in one list means the same region
                        // in the other.
                        List<Region> statesRegions = daoRegion.getStates(false);
                        List<Region> municipalitiesRegions = new ArrayList<>();
                        List<Region> parishesRegions = new ArrayList<>();

                        for (int i3 = 0; i3 < statesRegions.size(); i3++) {
                            statesTexts.add(statesRegions.get(i3).name);
                        }

                        InpStateLayoutName.setOnClickListener(new StateSpinnerListener(this, statesTexts, InpLayoutState,
                                statesRegions, locationGroup, InpStateLayoutName, InpMunLayoutName, municipalitiesRegions,
                                municipalitiesTexts, InpParLayoutName, parishesRegions, parishesTexts));

                        DisplayMetrics metrics = DisplayInfo.getInstance().metrics;
                        if (metrics.densityDpi >= 320) {
                            InpStateLayoutName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        } else {
                            InpStateLayoutName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        }

                        InpLayoutState.addView(InpStateLayoutName);
                        InpLayoutState.setHint(getString(R.string.states));


                        InpMunLayoutName.setOnClickListener(new MunicipalitySpinnerListener(this, municipalitiesTexts, InpLayoutMun,
                                municipalitiesRegions, locationGroup, InpMunLayoutName, InpParLayoutName, parishesRegions, parishesTexts));

                        if (metrics.densityDpi >= 320) {
                            InpMunLayoutName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        } else {
                            InpMunLayoutName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        }

                        InpLayoutMun.addView(InpMunLayoutName);
                        InpLayoutMun.setHint(getString(R.string.municipality));

                        InpParLayoutName.setOnClickListener(new CitySpinnerListener(this, parishesTexts, InpLayoutParish,
                                parishesRegions, locationGroup, InpParLayoutName));

                        if (metrics.densityDpi >= 320) {
                            InpParLayoutName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        } else {
                            InpParLayoutName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        }

                        InpLayoutParish.addView(InpParLayoutName);
                        InpLayoutParish.setHint(getString(R.string.cities));


                        // Saved location answers are an object of region ids under "e", "m" and
                        // "p". indexOfRegion turns each id into a list position, and each level
                        // found loads the next level's list. Example: {"e":5,"m":12} selects state
                        // 5, loads its municipalities, selects 12 and loads its cities, leaving
                        // the city empty.
                        if (savedAnswers.containsKey(currentQuestion.id)) {
                            JSONObject savedAnswersItem = new JSONObject(savedAnswers.get(currentQuestion.id));
                            try {
                                if (savedAnswersItem.has("e")) {
                                    int estado = savedAnswersItem.getInt("e");

                                    // The stored "e" is a region id, looked up in statesRegions.
                                    // An id not in the list leaves the state empty.
                                    estado = AppUtils.indexOfRegion(statesRegions, estado);

                                    if (estado > -1) {

                                        if (statesRegions.size() > estado) {

                                            Region regEstado = statesRegions.get(estado);
                                            locationGroup.stateId = regEstado.id;
                                            InpStateLayoutName.setText(regEstado.name);

                                            InpMunLayoutName.setEnabled(true);

                                            municipalitiesRegions.clear();
                                            // Municipalities are loaded by state id; cities
                                            // further down are loaded by both state and
                                            // municipality id.
                                            municipalitiesRegions.addAll(DatabaseHelper.getInstance(this).getDao().getMunicipalities(regEstado.id, false));
                                            municipalitiesTexts.clear();
                                            for (int i3 = 0; i3 < municipalitiesRegions.size(); i3++) {
                                                municipalitiesTexts.add(municipalitiesRegions.get(i3).name);
                                            }
                                        }
                                    }
                                }

                                if (savedAnswersItem.has("m")) {
                                    int municipio = savedAnswersItem.getInt("m");


                                    municipio = AppUtils.indexOfRegion(municipalitiesRegions, municipio);

                                    if (municipio > -1) {

                                        if (municipalitiesRegions.size() > municipio) {
                                            Region regMunicipio = municipalitiesRegions.get(municipio);

                                            locationGroup.municipalityId = regMunicipio.id;
                                            InpMunLayoutName.setText(regMunicipio.name);

                                            InpParLayoutName.setEnabled(true);
                                            parishesRegions.clear();
                                            parishesRegions.addAll(DatabaseHelper.getInstance(this).getDao().getParishes(locationGroup.stateId, regMunicipio.id, false));
                                            parishesTexts.clear();
                                            for (int i3 = 0; i3 < parishesRegions.size(); i3++) {
                                                parishesTexts.add(parishesRegions.get(i3).name);
                                            }
                                        }
                                    }
                                }

                                if (savedAnswersItem.has("p")) {
                                    int parroquia = savedAnswersItem.getInt("p");


                                    parroquia = AppUtils.indexOfRegion(parishesRegions, parroquia);

                                    if (parroquia > -1) {

                                        if (parishesRegions.size() > parroquia) {
                                            Region regParroquias = parishesRegions.get(parroquia);

                                            locationGroup.cityId = regParroquias.id;
                                            InpParLayoutName.setText(regParroquias.name);
                                        }
                                    }

                                }
                            } catch (Exception exc) {

                            }


                        }


                        LinearLayout.LayoutParams paramS = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                        paramS.bottomMargin = marginLarge;
                        paramS.leftMargin = marginXs;
                        paramS.rightMargin = marginXs;
                        LinearLayout.LayoutParams paramM = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                        paramM.bottomMargin = marginLarge;
                        paramM.leftMargin = marginXs;
                        paramM.rightMargin = marginXs;
                        paramM.topMargin = marginSmall;

                        // A level that is not shown is never added, but its EditText still exists
                        // in locationGroup.
                        if (locationGroup.showState) {
                            infoLayout.addView(InpLayoutState, paramM);
                        }

                        if (locationGroup.showMunicipality) {
                            infoLayout.addView(InpLayoutMun, paramS);
                        }

                        if (locationGroup.showCity) {
                            infoLayout.addView(InpLayoutParish, paramS);
                        }

                        contentLayout.addView(infoLayout);

                        break;
                    }

                    // Multi-choice picker: a read-only field whose click goes to
                    // MultiSelectListener with two boolean arrays sized to the options. Only
                    // checkData is filled from the saved answer here, and the selection list
                    // starts as null.
                    case 7: {
                        if (this.checkBoxSelections == null) {
                            this.checkBoxSelections = new HashMap<>();
                        }

                        LinearLayout multiSelectLayout = new LinearLayout(this);
                        multiSelectLayout.setOrientation(LinearLayout.VERTICAL);
                        multiSelectLayout.setId(currentQuestion.id);
                        multiSelectLayout.setVisibility(currentQuestion.visible ? View.VISIBLE : View.GONE);

                        final TextInputLayout InpLayoutName3 = new TextInputLayout(this);
                        final EditText EditText3 = new EditText(this);
                        this.questionViews.put(currentQuestion.id, EditText3);
                        EditText3.setId(currentQuestion.id);
                        EditText3.setTag(currentQuestion.pattern);
                        EditText3.setFocusable(false);
                        EditText3.setSingleLine();
                        IconDrawable icon = new IconDrawable(this);
                        icon.setIcon(IconResources.Icon.ic_menu_down);
                        icon.setColor(ColorStateList.valueOf(getResources().getColor(R.color.optionColorListItem)).getDefaultColor());
                        icon.setSizeDp(12);
                        EditText3.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);

                        EditText3.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                return true;
                            }
                        });

                        boolean[] checkDataNew = new boolean[currentQuestion.options.size()];
                        boolean[] checkData = new boolean[currentQuestion.options.size()];
                        this.checkBoxSelections.put(currentQuestion.id, null);
                        EditText3.setOnClickListener(new MultiSelectListener(this, currentQuestion, checkDataNew, checkData, InpLayoutName3, EditText3));

                        DisplayMetrics metrics = DisplayInfo.getInstance().metrics;
                        if (metrics.densityDpi >= 320) {
                            EditText3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        } else {
                            EditText3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        }

                        InpLayoutName3.addView(EditText3);
                        InpLayoutName3.setHint(currentQuestion.title);
                        if (savedAnswers.containsKey(currentQuestion.id)) {

                            try {
                                String valor = savedAnswers.get(currentQuestion.id);
                                // Saved valor is a JSON array of option ids. Each id found among
                                // the options is taken once: its index goes into selectedIndexes
                                // and checkData, its id into the list and its label into the text.
                                // Example: options 1:A, 2:B, 3:C with saved [3,1] show "C, A", set
                                // checkData[2] and checkData[0] and store [3,1].
                                if (!valor.isEmpty()) {
                                    String valorTexto = "";
                                    JSONArray jsArray = new JSONArray(valor);
                                    List<Integer> selectedValues = new ArrayList<>();
                                    for (int i3 = 0; i3 < jsArray.length(); i3++) {
                                        Integer currentOption = jsArray.getInt(i3);

                                        for (int j = 0; j < currentQuestion.options.size(); j++) {
                                            try {
                                                if (currentQuestion.options.get(j).id == currentOption) {
                                                    if (!selectedValues.contains(currentOption)) {
                                                        currentQuestion.selectedIndexes.add(j);
                                                        selectedValues.add(currentOption);
                                                        checkData[j] = true;
                                                        if (!valorTexto.isEmpty()) {
                                                            valorTexto += ", ";
                                                        }
                                                        valorTexto += currentQuestion.options.get(j).label;
                                                    }


                                                    break;

                                                }
                                            } catch (Exception exc) {

                                            }
                                        }
                                    }

                                    EditText3.setText(valorTexto);
                                    // Stored only after the whole array parsed; a parse error
                                    // leaves the entry null and the field empty.
                                    checkBoxSelections.put(currentQuestion.id, selectedValues);
                                }

                            } catch (Exception exc) {

                            }


                        }


                        LinearLayout.LayoutParams param3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                        param3.bottomMargin = marginLarge;
                        param3.leftMargin = -marginXs;
                        multiSelectLayout.addView(InpLayoutName3, param3);


                        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

                        params3.bottomMargin = marginMedium;
                        params3.leftMargin = 0;
                        params3.rightMargin = 0;
                        params3.topMargin = -marginLarge;

                        if (!currentQuestion.description.isEmpty()) {
                            TextView dTextView = new TextView(this);
                            dTextView.setText(currentQuestion.description);
                            dTextView.setLayoutParams(params3);

                            DisplayMetrics metrics3 = DisplayInfo.getInstance().metrics;
                            if (metrics3.densityDpi >= 320) {
                                dTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            } else {
                                dTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            }
                            dTextView.setTextColor(getResources().getColor(R.color.hintColorClaro));

                            multiSelectLayout.addView(dTextView);
                        }

                        contentLayout.addView(multiSelectLayout);
                    }
                    break;
                    // Note block: only a non-empty title produces output, a 1 dp divider line
                    // followed by the title rendered as HTML. Nothing is registered, so a note is
                    // never validated or submitted.
                    case 8: {
                        String infoText = currentQuestion.title;
                        if (!infoText.isEmpty()) {


                            LinearLayout infoLayout = new LinearLayout(this);
                            LinearLayout pLayout = new LinearLayout(this);
                            pLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()), 1));
                            pLayout.setBackgroundColor(ContextCompat.getColor(ExtraInfoActivity.this,
                                    R.color.hintColorClaro));

                            contentLayout.addView(pLayout);
                            infoLayout.setOrientation(LinearLayout.VERTICAL);


                            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                            param.bottomMargin = marginMedium;
                            param.leftMargin = 0;
                            param.rightMargin = 0;
                            param.topMargin = marginMedium;


                            TextView dTextView = new TextView(ExtraInfoActivity.this);
                            dTextView.setText(Html.fromHtml(infoText));
                            dTextView.setLayoutParams(param);

                            DisplayMetrics metrics = DisplayInfo.getInstance().metrics;
                            if (metrics.densityDpi >= 320) {
                                dTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            } else {
                                dTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            }

                            dTextView.setTextColor(ContextCompat.getColor(ExtraInfoActivity.this,
                                    R.color.hintColor));


                            dTextView.setLineSpacing(1f, 1.2f);
                            infoLayout.addView(dTextView);
                            contentLayout.addView(infoLayout);
                        }
                        break;
                    }

                }


            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the activity's inputs. An "idreporte" extra selects report mode and only loads that
     * report; otherwise the register extras and model are read. Both paths then reset the per-form
     * collections and compute the margins that buildQuestionForm needs.
     */
    private void readIntentExtras() {
        String reportId = getIntent().getStringExtra("idreporte");
        if (reportId != null) {
            report = DatabaseProvider.getInstance(this).getDao().getReport(reportId);

        } else {

            questionsJson = getIntent().getStringExtra("questions");
            cedula = getIntent().getStringExtra("cedula");
            scanType = getIntent().getIntExtra("type", -1);
            barcode = getIntent().getStringExtra("barcode");
            getIntent().getStringExtra("matcher");
            registerId = getIntent().getStringExtra("register_id");
            this.registerModel = DatabaseProvider.getInstance(this).getDao().getRegisterModel(registerId);
            color = getIntent().getStringExtra("color");
            ocrMode = getIntent().getIntExtra("ocr", 0);
            cthIndex = getIntent().getIntExtra("cth", -1);

            // Example: cedula "A1" with cth 2 becomes "A1_2", the key used to find the stored
            // record and sent on submit.
            if (cthIndex != -1) {
                cedula = cedula + "_" + cthIndex;
            }
        }

        inputFields = new ArrayList<>();
        answersJson = "";
        savedAnswers = new HashMap<>();

        // applyDimension scales dp by the screen density; 20 dp at density 2.0 gives 40 px, and
        // the cast drops any fraction.
        marginLarge = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, this.getResources().getDisplayMetrics());
        marginSmall = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.getResources().getDisplayMetrics());
        marginXs = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, this.getResources().getDisplayMetrics());
        marginMedium = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, this.getResources().getDisplayMetrics());

        questionViews = new HashMap<>();
    }

    /**
     * Linear search over questions: true only for a question with this id that has required 1 and
     * is currently visible, so hidden required questions are not enforced. An id with no question
     * gives false.
     */
    private boolean isVisibleRequired(Integer questionId) {
        boolean visibleRequired = false;
        for (Question2 q : this.questions) {
            if (q.id == questionId.intValue() && q.required == 1 && q.visible) {
                visibleRequired = true;
                break;
            }
        }
        return visibleRequired;
    }

    /**
     * Whole-string match: "\\d{3}" accepts "123" but rejects "1234". An invalid expression throws
     * PatternSyntaxException to the caller.
     */
    private boolean matchesPattern(String pattern, String valor) {
        return Pattern.compile(pattern).matcher(valor).matches();
    }

    /**
     * Radio listener: records the option id, restores the title colour, then shows or hides the
     * questions that depend on this question.
     */
    private void onRadioChecked(Question2 currentQuestion, RadioGroup group, int checkedId) {
        this.radioSelections.put(currentQuestion.id, checkedId);
        View textView = this.questionViews.get(currentQuestion.id);
        if (textView instanceof TextView) {
            ((TextView) textView).setTextColor(this.defaultTextColor);
        }
        clearDependentQuestions(checkedId, currentQuestion.id);
    }


    /**
     * Sets the content view and looks up the views buildQuestionForm writes to, so it must run
     * first. The accept icon and the floating button both submit; back cancels. Colours come from
     * the report in report mode, otherwise from color or scanType.
     */
    private void setupToolbar() {

        setContentView(R.layout.extra_info_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");

        ImageView backButton = findViewById(R.id.toolbar_back);
        IconDrawable icon = new IconDrawable(this);
        icon.setIcon(IconResources.Icon.ic_arrow_left);
        icon.setColor(getResources().getColor(R.color.colorPrimaryDark));
        icon.setSizeDp(36);
        backButton.setImageDrawable(icon);

        cedulaView = (TextView) findViewById(R.id.textView_cedula);

        titleView = (TextView) findViewById(R.id.textView_title);

        contentLayout = (LinearLayout) findViewById(R.id.content_data);
        scrollView = (ScrollView) findViewById(R.id.scrollView);

        ImageView acceptButton = findViewById(R.id.toolbar_accept);
        IconDrawable icon2 = new IconDrawable(this);
        icon2.setIcon(IconResources.Icon.ic_check);
        icon2.setColor(getResources().getColor(R.color.colorPrimaryDark));
        icon2.setSizeDp(36);
        acceptButton.setImageDrawable(icon2);

        backButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {

                // Cancels the same way as the system back button.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        acceptButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                submitForm();
            }
        });

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.floatingAddButton);


        IconDrawable icon3 = new IconDrawable(this);
        icon3.setIcon(IconResources.Icon.ic_check);
        icon3.setColor(getResources().getColor(R.color.white));
        icon3.setSizeDp(36);
        fab.setImageDrawable(icon3);

        fab.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                submitForm();
            }
        });

        // In register mode a colour string wins over the per-scanType resource colour;
        // Color.parseColor throws on a malformed string.
        ColorStateList colorTint = null;

        if (report == null) {
            switch (scanType) {
                case 0:
                    if (color == null) {
                        titleView.setTextColor(getResources().getColor(R.color.global));
                        colorTint = ContextCompat.getColorStateList(this, R.color.global);

                    } else {
                        colorTint = ColorStateList.valueOf(Color.parseColor(color));
                        titleView.setTextColor(ColorStateList.valueOf(Color.parseColor(color)));
                    }


                    break;
                case 1:
                    if (color == null) {
                        titleView.setTextColor(getResources().getColor(R.color.personal));
                        colorTint = ContextCompat.getColorStateList(this, R.color.personal);
                    } else {
                        colorTint = ColorStateList.valueOf(Color.parseColor(color));
                        titleView.setTextColor(ColorStateList.valueOf(Color.parseColor(color)));
                    }
                    break;
                case 2:
                    if (color == null) {
                        titleView.setTextColor(getResources().getColor(R.color.special));
                        colorTint = ContextCompat.getColorStateList(this, R.color.special);
                    } else {
                        colorTint = ColorStateList.valueOf(Color.parseColor(color));
                        titleView.setTextColor(ColorStateList.valueOf(Color.parseColor(color)));
                    }
                    break;
                default:
                    if (color == null) {
                        titleView.setTextColor(getResources().getColor(R.color.special_grupo));
                        colorTint = ContextCompat.getColorStateList(this, R.color.special_grupo);
                    } else {
                        colorTint = ColorStateList.valueOf(Color.parseColor(color));
                        titleView.setTextColor(ColorStateList.valueOf(Color.parseColor(color)));
                    }

            }
            fab.setBackgroundTintList(colorTint);
        } else {
            // Report colour preference: the details colour, then the report colour, then the group
            // resource colour.
            if (report.details != null && report.details.color != null && !report.details.color.isEmpty()) {
                colorTint = ColorStateList.valueOf(Color.parseColor(report.details.color));
                titleView.setTextColor(ColorStateList.valueOf(Color.parseColor(report.details.color)));
            } else if (report.color == null || report.color.isEmpty()) {
                titleView.setTextColor(getResources().getColor(R.color.special_grupo));
                colorTint = ContextCompat.getColorStateList(this, R.color.special_grupo);
            } else {
                colorTint = ColorStateList.valueOf(Color.parseColor(report.color));
                titleView.setTextColor(ColorStateList.valueOf(Color.parseColor(report.color)));
            }
            fab.setBackgroundTintList(colorTint);

            // The info button appears only when the report has info text, and opens InfoActivity
            // for this report.
            if (report.info != null && !report.info.isEmpty()) {
                ImageView infoImageView = (ImageView) findViewById(R.id.imageView_info);
                infoImageView.setVisibility(View.VISIBLE);
                infoImageView.setOnClickListener(new SafeClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        Intent infoIntent = new Intent(ExtraInfoActivity.this, InfoActivity.class);
                        infoIntent.putExtra("idreporte", report.id);
                        infoIntent.putExtra("from_qr", true);
                        startActivity(infoIntent);
                    }
                });
            }
        }
    }


    /**
     * Runs inside SubmitTask. Posts the report id, the answers built by submitForm and the current
     * time, identified by the user id with a "P" prefix and a token from AppUtils. Coordinates are
     * added only when the tracker has a location, so a report can be sent without them.
     */
    private HttpResponse buildApiRequest(String endpoint) {
        HashMap<String, String> params = new HashMap<>();
        params.put("screenname", "P" + AppSession.getInstance().user.id);
        params.put("token", AppUtils.generateToken(ExtraInfoActivity.this,
                AppSession.getInstance().user.id, "P"));
        params.put("current_timestamp", AppUtils.getCurrentTimestamp());
        params.put("id", report.id);
        params.put("datos", answersJson);
        params.put("fecha", AppUtils.getCurrentDateTime());

        if (locationTracker != null && locationTracker.isReady()) {
            params.put("lat", String.valueOf(locationTracker.getLatitude()));
            params.put("lon", String.valueOf(locationTracker.getLongitude()));
        }

        return new HttpClient().post(endpoint, params);
    }


    /**
     * Stops any previous tracker before replacing it, so only one tracker runs at a time; a new
     * tracker without a location asks for one with this activity.
     */
    private void startLocationTracking() {
        if (locationTracker != null) {
            locationTracker.stop();
        }
        locationTracker = new LocationTracker(this);
        if (!locationTracker.isReady()) {
            locationTracker.requestLocation(this);
        }
    }


    /**
     * Applies a radio choice to the questions whose parent is questionId: those whose trigger
     * option equals currentOptionId are shown, the others hidden and cleared. Only hidden
     * questions recurse, passing the same option id, so their own dependents are hidden too unless
     * their trigger has that id. Example: choosing option 101 on question 10 clears a child
     * waiting for 100 and shows one waiting for 101.
     */
    private void clearDependentQuestions(int currentOptionId, int questionId) {
        try {


            for (Question2 question : this.questions) {
                if (questionId != question.parentId) {
                    continue;
                }
                if (question.parentOptionId == currentOptionId) {
                    question.visible = true;

                    // Showing a location question reactivates its LocationSelection so submitForm
                    // validates and writes it again.
                    if (question.type == 6) {
                        if (this.locationGroups != null && this.locationGroups.size() > 0) {
                            for (LocationSelection state : this.locationGroups) {
                                if (state.questionId == question.id) {
                                    state.active = true;
                                    break;
                                }
                            }
                        }
                    }

                    if (this.contentLayout.findViewById(question.id) != null) {
                        this.contentLayout.findViewById(question.id).setVisibility(View.VISIBLE);
                    }
                } else {
                    question.visible = false;
                    switch (question.type) {
                        // clearCheck makes the group report -1 to onRadioChecked, which records -1
                        // and cascades to this question's dependents; -2 is written afterwards, so
                        // the cleared marker is the value kept.
                        case 0:


                            if (this.contentLayout.findViewById(question.id) != null && this.contentLayout.findViewById(question.id) instanceof LinearLayout) {
                                LinearLayout rLayout = this.contentLayout.findViewById(question.id);
                                for (int j = 0; j < rLayout.getChildCount(); j++) {
                                    if (rLayout.getChildAt(j) instanceof RadioGroup) {
                                        RadioGroup rGroup = (RadioGroup) rLayout.getChildAt(j);
                                        rGroup.clearCheck();
                                    }
                                }

                                View v = this.questionViews.get(question.id);
                                if (v instanceof TextView) {
                                    ((TextView) v).setTextColor(this.defaultTextColor);
                                }

                                if (radioSelections != null) {
                                    this.radioSelections.put(question.id, -2);
                                }

                            }
                            break;

                        case 2:
                        case 3:
                        case 4:
                            // Text, multi-line and scanner fields are found by view id in
                            // inputFields and emptied.
                            for (EditText editText : this.inputFields) {
                                if (editText.getId() == question.id) {
                                    editText.setText("");
                                    break;
                                }
                            }
                            break;

                        case 1: {
                            // Unchecking each box runs its listener, which removes the id from the
                            // list; an empty list is then stored so the hidden question writes
                            // nothing.
                            for (Option2 option : question.options) {
                                if (this.contentLayout.findViewById(option.id) != null && this.contentLayout.findViewById(option.id) instanceof CheckBox) {
                                    CheckBox checkBox = this.contentLayout.findViewById(option.id);
                                    checkBox.setChecked(false);
                                }
                            }
                            try {
                                View v = this.questionViews.get(question.id);
                                if (v instanceof TextView) {
                                    ((TextView) v).setTextColor(this.defaultTextColor);
                                }

                                if (checkBoxSelections != null) {
                                    this.checkBoxSelections.put(question.id, new ArrayList<Integer>());
                                }

                            } catch (Exception exc) {

                                Log.d("MyDebug", exc.getMessage() + "      checkBoxGroupMap");
                            }
                        }
                        break;

                        // Clears the picker's error and text and stores -2 as its answer.
                        case 5:
                            if (this.contentLayout.findViewById(question.id) != null && this.contentLayout.findViewById(question.id) instanceof LinearLayout) {
                                LinearLayout iLayout = (LinearLayout) this.contentLayout.findViewById(question.id);
                                for (int j = 0; j < iLayout.getChildCount(); j++) {
                                    if (iLayout.getChildAt(j) instanceof TextInputLayout) {
                                        TextInputLayout tiLayout = (TextInputLayout) iLayout.getChildAt(j);
                                        tiLayout.setErrorEnabled(false);
                                        tiLayout.setError(null);
                                    }
                                }

                            }

                            if (this.questionViews.get(question.id) != null && this.questionViews.get(question.id) instanceof EditText) {
                                EditText editText = (EditText) this.questionViews.get(question.id);
                                editText.setText("");
                                if (this.radioSelections != null) {
                                    this.radioSelections.put(question.id, -2);
                                }
                            }
                            break;

                        case 6:

                            if (this.locationGroups != null && this.locationGroups.size() > 0) {
                                for (LocationSelection state : this.locationGroups) {
                                    if (state.questionId == question.id) {
                                        state.stateInput.setText("");
                                        state.municipalityInput.setText("");
                                        state.cityInput.setText("");
                                        // Only the texts and the active flag are reset.
                                        // submitForm skips every group whose active flag is
                                        // false.
                                        state.active = false;
                                        break;
                                    }
                                }
                            }

                            break;

                        // Clears the multi-select's error, text and selectedIndexes, then stores
                        // an empty selection list.
                        case 7:
                            try {

                                if (this.contentLayout.findViewById(question.id) != null && this.contentLayout.findViewById(question.id) instanceof LinearLayout) {
                                    LinearLayout iLayout = (LinearLayout) this.contentLayout.findViewById(question.id);
                                    for (int j = 0; j < iLayout.getChildCount(); j++) {
                                        if (iLayout.getChildAt(j) instanceof TextInputLayout) {
                                            TextInputLayout tiLayout = (TextInputLayout) iLayout.getChildAt(j);
                                            tiLayout.setErrorEnabled(false);
                                            tiLayout.setError(null);
                                        }
                                    }

                                }


                                if (this.questionViews.get(question.id) != null && this.questionViews.get(question.id) instanceof EditText) {
                                    EditText editText = (EditText) this.questionViews.get(question.id);
                                    editText.setText("");
                                }
                                question.selectedIndexes = new ArrayList<>();
                            } catch (Exception ex2) {
                                Log.d("MyDebug", ex2.getMessage() + "         EditText");
                            }

                            if (this.checkBoxSelections != null) {
                                this.checkBoxSelections.put(question.id, new ArrayList<Integer>());
                            }
                            break;

                    }

                    // Hides the block found by the question id after its value was reset.
                    if (this.contentLayout.findViewById(question.id) != null) {
                        this.contentLayout.findViewById(question.id).setVisibility(View.GONE);
                    }


                    // Recursion passes the hidden question's id with the same option id, clearing
                    // the next level down.
                    clearDependentQuestions(currentOptionId, question.id);

                }
            }

        } catch (Exception exc) {

        }

    }

    /**
     * Validates and serializes the form, then dispatches by mode. If GPS is required and no
     * tracker exists it only starts tracking and returns, so the user submits again once tracking
     * runs. A failed check scrolls to the field, shows an error and returns without saving.
     * Answers are collected as text fields, then active location groups, then radios and pickers,
     * then checkbox and multi-select lists.
     */
    private void submitForm() {
        if (registerModel != null) {
            if (registerModel.config.gps == 1 && locationTracker == null) {
                startLocationTracking();
                return;
            }
        } else if (report != null) {
            if (report.gpsRequired == 1 && locationTracker == null) {
                startLocationTracking();
                return;
            }

        }

        // Collects one {"id","valor"} object per answer, e.g.
        // [{"id":3,"valor":"abc"},{"id":6,"valor":{"e":5}},{"id":1,"valor":100},{"id":2,"valor":[7,8]}].
        JSONArray obj2 = new JSONArray();
        int numInputs = this.inputFields.size();
        for (int i = 0; i < numInputs; i++) {
            String valorTextoInputInicial = "";
            String patronInput = (String) this.inputFields.get(i).getTag();
            String valorInput = this.inputFields.get(i).getText().toString();
            // Picks the value to save: the raw scanned value when a pattern extracted the shown
            // text (tag -1 set) or when the shown text still equals the identifier extracted from
            // the raw value; otherwise the typed text. Editing a barcode-derived field by hand
            // therefore saves the edit.
            String tagExtraInfo = (String) this.inputFields.get(i).getTag(R.id.extra_info_tag);
            if (tagExtraInfo != null && !tagExtraInfo.isEmpty() && (this.inputFields.get(i).getTag(-1) != null
                    || valorInput.equals(AppUtils.extractCedula(tagExtraInfo, this.registerModel.config)))) {
                valorTextoInputInicial = tagExtraInfo;
            } else {
                valorTextoInputInicial = valorInput;
            }

            boolean matcher = false;

            // True when the field has a pattern other than the text "null".
            boolean level2 = patronInput != null && !patronInput.isEmpty() && !patronInput.contentEquals("null");
            // Visible required fields must pass; fields that are optional or hidden are checked
            // only when they hold text.
            if (isVisibleRequired(this.inputFields.get(i).getId())) {

                if (level2) {
                    JSONArray patterns;
                    try {

                        // A JSON pattern list accepts the field when any "exp" is found in the
                        // shown text. If the raw value came from a pattern match, it is matched
                        // again with the pattern at tag -1; when that data group differs from the
                        // shown text, the shown text is saved instead. An error while reading the
                        // list skips the check.
                        patterns = new JSONArray(patronInput);

                        JSONObject firstJson = patterns.getJSONObject(0);
                        if (firstJson == null) {
                            patterns = new JSONArray();
                        }
                    } catch (Exception exc) {
                        patterns = new JSONArray();
                    }

                    if (patterns.length() > 0) {
                        try {

                            for (int i2 = 0; i2 < patterns.length(); i2++) {

                                JSONObject patternObj = patterns.getJSONObject(i2);

                                String expression = patternObj.has("exp") ? patternObj.getString("exp") : "";

                                Pattern ep = Pattern.compile(expression);

                                Matcher res = ep.matcher(this.inputFields.get(i).getText().toString());
                                if (res.find()) {
                                    try {
                                        if (tagExtraInfo != null && !tagExtraInfo.isEmpty() && this.inputFields.get(i).getTag(-1) != null) {

                                            int patternIndex = (Integer) this.inputFields.get(i).getTag(-1);
                                            patternObj = patterns.getJSONObject(patternIndex);
                                            expression = patternObj.getString("exp");
                                            ep = Pattern.compile(expression);
                                            if (patternObj.optInt("des", 0) == 0) {
                                                res = ep.matcher(tagExtraInfo);


                                                if (res.find()) {
                                                    String textofinal = res.group("data");
                                                    if (textofinal != null && !textofinal.isEmpty()
                                                            && !textofinal.contentEquals(this.inputFields.get(i).getText().toString())) {
                                                        valorTextoInputInicial = this.inputFields.get(i).getText().toString();
                                                    }


                                                }
                                            } else {
                                                byte[] data = Base64.decode(tagExtraInfo, Base64.NO_WRAP);
                                                String parsedValor = new String(data);
                                                res = ep.matcher(parsedValor);
                                                if (res.find()) {
                                                    String textofinal = res.group("data");
                                                    if (textofinal != null && !textofinal.isEmpty()
                                                            && !textofinal.contentEquals(this.inputFields.get(i).getText().toString())) {
                                                        valorTextoInputInicial = this.inputFields.get(i).getText().toString();
                                                    }


                                                }
                                            }
                                        }


                                    } catch (Exception exc) {

                                    }
                                    matcher = true;
                                    break;
                                }
                            }

                            if (!matcher) {
                                AppUtils.scrollToView(scrollView, this.inputFields.get(i));
                                AppUtils.showInvalidFormatError(this, this.inputFields.get(i));
                                return;
                            }

                        } catch (Exception exc) {

                        }
                    } else if (!matchesPattern(patronInput, valorTextoInputInicial)) {
                        // A plain, non-JSON pattern must match the whole chosen value.
                        AppUtils.scrollToView(scrollView, this.inputFields.get(i));
                        AppUtils.showInvalidFormatError(this, this.inputFields.get(i));
                        return;
                    }

                } else if (valorTextoInputInicial.isEmpty()) {
                    // Without a pattern a required field only needs to be non-empty.
                    AppUtils.scrollToView(scrollView, this.inputFields.get(i));
                    AppUtils.showRequiredError(this, this.inputFields.get(i));
                    return;
                }
            } else if (!valorTextoInputInicial.isEmpty()) {
                // A non-empty optional field goes through the same pattern checks as a required
                // one.
                if (level2) {
                    JSONArray patterns;
                    try {

                        patterns = new JSONArray(patronInput);

                    } catch (Exception exc) {
                        patterns = new JSONArray();
                    }

                    if (patterns.length() > 0) {
                        try {

                            for (int i2 = 0; i2 < patterns.length(); i2++) {

                                JSONObject patternObj = patterns.getJSONObject(i2);

                                String expression = patternObj.has("exp") ? patternObj.getString("exp") : "";

                                Pattern ep = Pattern.compile(expression);

                                Matcher res = ep.matcher(this.inputFields.get(i).getText().toString());
                                if (res.find()) {
                                    try {
                                        if (tagExtraInfo != null && !tagExtraInfo.isEmpty() && this.inputFields.get(i).getTag(-1) != null) {

                                            int patternIndex = (Integer) this.inputFields.get(i).getTag(-1);
                                            patternObj = patterns.getJSONObject(patternIndex);
                                            expression = patternObj.getString("exp");
                                            ep = Pattern.compile(expression);
                                            if (patternObj.optInt("des", 0) == 0) {
                                                res = ep.matcher(tagExtraInfo);


                                                if (res.find()) {
                                                    String textofinal = res.group("data");
                                                    if (textofinal != null && !textofinal.isEmpty()
                                                            && !textofinal.contentEquals(this.inputFields.get(i).getText().toString())) {
                                                        valorTextoInputInicial = this.inputFields.get(i).getText().toString();
                                                    }


                                                }
                                            } else {
                                                byte[] data = Base64.decode(tagExtraInfo, Base64.NO_WRAP);
                                                String parsedValor = new String(data);
                                                res = ep.matcher(parsedValor);
                                                if (res.find()) {
                                                    String textofinal = res.group("data");
                                                    if (textofinal != null && !textofinal.isEmpty()
                                                            && !textofinal.contentEquals(this.inputFields.get(i).getText().toString())) {
                                                        valorTextoInputInicial = this.inputFields.get(i).getText().toString();
                                                    }


                                                }
                                            }
                                        }


                                    } catch (Exception exc) {

                                    }
                                    matcher = true;
                                    break;
                                }
                            }

                            if (!matcher) {
                                AppUtils.scrollToView(scrollView, this.inputFields.get(i));
                                AppUtils.showInvalidFormatError(this, this.inputFields.get(i));
                                return;
                            }

                        } catch (Exception exc) {

                        }
                    } else if (!matchesPattern(patronInput, valorTextoInputInicial)) {
                        AppUtils.scrollToView(scrollView, this.inputFields.get(i));
                        AppUtils.showInvalidFormatError(this, this.inputFields.get(i));
                        return;
                    }

                }
            }
            // Only fields of visible questions are written. Hidden fields were emptied by
            // clearDependentQuestions, so they normally skip validation too.
            try {
                boolean visible = false;
                for (Question2 question2 : this.questions) {
                    if (question2.id == this.inputFields.get(i).getId()) {
                        visible = question2.visible;
                        break;
                    }
                }
                if (visible) {
                    JSONObject obj = new JSONObject();
                    obj.put("id", this.inputFields.get(i).getId());
                    obj.put("valor", valorTextoInputInicial);
                    obj2.put(obj);
                }

            } catch (JSONException e) {
            }
        }

        // Each active group is checked from the state down, so the first missing required level is
        // the one reported. Only positive region ids are written; state 5 and municipality 12 give
        // {"e":5,"m":12}.
        if (this.locationGroups != null && !this.locationGroups.isEmpty()) {
            for (LocationSelection state : this.locationGroups) {
                if (state.active) {
                    if (state.requireState && state.stateId == 0) {
                        AppUtils.scrollToView(scrollView, state.stateInput);
                        AppUtils.showRequiredError(this, state.stateInput);
                        return;
                    } else if (state.requireMunicipality && state.municipalityId == 0) {
                        AppUtils.scrollToView(scrollView, state.municipalityInput);
                        AppUtils.showRequiredError(this, state.municipalityInput);
                        return;
                    } else if (state.requireCity && state.cityId == 0) {
                        AppUtils.scrollToView(scrollView, state.cityInput);
                        AppUtils.showRequiredError(this, state.cityInput);
                        return;
                    }


                    JSONObject locationValue = new JSONObject();

                    try {
                        if (state.stateId > 0) {
                            locationValue.put("e", state.stateId);
                        }

                        if (state.municipalityId > 0) {
                            locationValue.put("m", state.municipalityId);
                        }

                        if (state.cityId > 0) {
                            locationValue.put("p", state.cityId);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    JSONObject propertiesJsonObj = new JSONObject();

                    try {
                        propertiesJsonObj.put("id", state.questionId);
                        propertiesJsonObj.put("valor", locationValue);
                    } catch (JSONException e) {

                    }
                    obj2.put(propertiesJsonObj);
                }
            }
        }

        // Radio and picker answers: a visible required entry that is null, -1 or -2 stops
        // submission at its title or picker; other entries are written unless null or -2. HashMap
        // iteration, not form order, decides which missing answer is reported first.
        if (this.radioSelections != null) {
            for (Map.Entry<Integer, Integer> entry : this.radioSelections.entrySet()) {

                JSONObject obj = new JSONObject();
                try {
                    if (isVisibleRequired(entry.getKey())) {

                        if (entry.getValue() == null || entry.getValue().intValue() == -1 || entry.getValue().intValue() == -2) {
                            AppUtils.showRequiredError(this, (View) this.questionViews.get(entry.getKey()));
                            AppUtils.scrollToView(scrollView, (View) this.questionViews.get(entry.getKey()));
                            return;
                        } else if (entry.getValue() != null && entry.getValue().intValue() != -2) {
                            obj.put("id", entry.getKey());
                            obj.put("valor", entry.getValue());
                            obj2.put(obj);
                        }
                    } else if (entry.getValue() != null && entry.getValue().intValue() != -2) {
                        obj.put("id", entry.getKey());
                        obj.put("valor", entry.getValue());
                        obj2.put(obj);
                    }
                } catch (JSONException e2) {
                }
            }
        }

        // Checkbox and multi-select answers: a visible required entry needs at least one id.
        // Non-empty lists are written as arrays of option ids in selection order; HashMap order
        // again decides which error comes first.
        if (this.checkBoxSelections != null) {
            for (Map.Entry<Integer, List<Integer>> entry : this.checkBoxSelections.entrySet()) {

                if (isVisibleRequired(entry.getKey())) {
                    if (entry.getValue() == null || entry.getValue().size() == 0) {
                        AppUtils.showRequiredError(this, (View) this.questionViews.get(entry.getKey()));
                        AppUtils.scrollToView(scrollView, (View) this.questionViews.get(entry.getKey()));
                        return;
                    }
                }

                if (!(entry == null || entry.getValue() == null)) {
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("id", entry.getKey());
                        List<Integer> selectedValues = entry.getValue();
                        JSONArray array = new JSONArray();
                        for (int j = 0; j < selectedValues.size(); j++) {
                            // put at index j with j counting up from 0 appends each id in turn.
                            array.put(j, selectedValues.get(j));
                        }
                        obj.put("valor", array);

                        if (array.length() > 0) {
                            obj2.put(obj);
                        }

                    } catch (JSONException e3) {
                    }

                }
            }
        }
        this.answersJson = obj2.toString();
        // OCR mode saves a new record locally from the ocrInput text. The extracted identifier
        // must be non-empty, config red 1 needs a network connection and gps 1 needs a location
        // before anything is stored.
        if (ocrMode == 1) {
            String text = ocrInput.getText().toString();
            String textoFinalPicker = AppUtils.extractCedula(text, registerModel.config);
            if (textoFinalPicker.isEmpty()) {
                AppUtils.scrollToView(scrollView, ocrInput);
                AppUtils.showInvalidFormatError(this, ocrInput);
                return;
            }

            if (registerModel.config.red == 1) {
                boolean connected = AppUtils.isNetworkAvailable(this);
                if (!connected) {
                    AppUtils.showMessage(this, getString(R.string.network_connection_required));
                    return;
                }
            }


            if (registerModel.config.gps == 1 && locationTracker == null) {
                startLocationTracking();

                // Tracking was only just started here, so without an immediate location the user
                // is told GPS is required and must submit again.
                if (!locationTracker.isReady()) {
                    AppUtils.showMessage(this, getString(R.string.gps_requerido));
                    return;
                }
            }

            NameRecord nombrePersona = DatabaseProvider.getInstance(this).getDao().findNameRecord(textoFinalPicker);
            RegisterItem2 registerItem = new RegisterItem2();
            registerItem.date = AppUtils.getCurrentDateTime();
            if (nombrePersona != null)
                registerItem.name = nombrePersona.name;
            registerItem.cedula = textoFinalPicker;
            // barcodeType is -1 when the text matches no configured barcode type.
            BarcodeInfo barcodeInfo = AppUtils.findBarcodeInfo(text, registerModel.config);
            registerItem.barcodeType = barcodeInfo != null ? barcodeInfo.type : -1;

            registerItem.registerId = registerModel.id;
            registerItem.type = registerModel.type;
            registerItem.extraInfo = this.answersJson;
            if (locationTracker != null) {
                Location location = locationTracker.getLastLocation();
                if (location != null) {
                    registerItem.location = new LatLng(location.getLatitude(),
                            location.getLongitude());
                }
            }

            // capitalizeFully lower-cases and capitalises each word, so "ANA PEREZ" becomes "Ana
            // Perez"; a null name stays null.
            registerItem.name = WordUtils.capitalizeFully(registerItem.name);
            DatabaseProvider.getInstance(this).getDao().saveRegisterItem(registerItem, 1);
            AppUtils.notifyRecordSaved(this);

            // The model hides itself once stored plus pending records reach cont_limit. For example,
            // with cont_limit 50, 30 stored and 20 pending records hide it.
            if (registerModel.config.hide_at_limit == 1) {
                long totalGlobal = DatabaseProvider.getInstance(this).getDao().countRegisterItems(registerModel.id);
                long totalPorGrupo = DatabaseProvider.getInstance(this).getDao().countPendingRegisterItems(registerModel.id);
                if (registerModel.config.cont_limit <= (totalGlobal + totalPorGrupo)) {
                    AppUtils.showMessage(this, getString(R.string.hide_at_limit));
                    DatabaseProvider.getInstance(this).getDao().deleteRegister(registerModel.id);
                }
            }

            setResult(RESULT_OK);

        } else if (this.report != null) {
            // Report mode hands the post to RequestManager and returns without finishing;
            // SubmitTask closes the screen once the server accepts the report.
            if (report.gpsRequired == 1 && locationTracker == null) {
                startLocationTracking();
                return;
            }

            RequestManager.getInstance().enqueue(new ServiceRequest(new SubmitTask(),
                    "Reporte" + this.report.id,
                    ServiceRequest.RequestPriority.MEDIUM,
                    getResources().getString(R.string.service_url) + "persona/reporte/new"));
            return;

        } else if (registerModel.config.qtsp == 1) {

            // qtsp mode: tracking is started if needed, but a tracker without a location stops the
            // submit with a GPS message.
            if (registerModel.config.gps == 1) {
                if (locationTracker == null) {
                    startLocationTracking();
                }

                if (locationTracker != null) {
                    if (!locationTracker.isReady()) {
                        AppUtils.showMessage(this, getString(R.string.gps_requerido));
                        return;
                    }
                }
            }

            if (registerModel.config.red == 1) {
                boolean connected = AppUtils.isNetworkAvailable(this);
                if (!connected) {
                    AppUtils.showMessage(this, getString(R.string.network_connection_required));
                    return;
                }
            }

            // The dialog can be cancelled by the user; showError, startWithExtras and onDestroy
            // dismiss it otherwise.
            progressDialog = ProgressDialog.show(this, getString(R.string.load_data_prog_title), getString(R.string.sending_data), true);

            progressDialog.setCancelable(true);

            ReportSender reportSender = new ReportSender(this, this);
            // The barcode is sent when present, otherwise cedula; the screen stays open until a
            // callback arrives.
            reportSender.send(registerModel, this.barcode != null && !this.barcode.isEmpty() ? this.barcode : this.cedula);


            return;
        } else {

            // Default mode returns the answers, barcode, cedula and register id to the caller on
            // the activity's own intent.
            Log.d("MyDebug", this.answersJson);

            getIntent().putExtra("extra_info", this.answersJson);
            getIntent().putExtra("barcode", this.barcode);
            getIntent().putExtra("cedula", this.cedula);
            getIntent().putExtra("register_id", this.registerId);
            setResult(RESULT_OK, getIntent());

        }
        // Reached only by the OCR and default paths; the report and qtsp paths return earlier and
        // finish later, if at all.
        finish();


    }

    @Override
    public void showError(String messageException) {
        dismissProgressDialog();
        AppUtils.showMessage(ExtraInfoActivity.this, messageException);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 2481) {


            if (resultCode == RESULT_OK) {
                if (intent.getExtras() != null) {
                    String barcode = intent.getExtras().getString("barcode");
                    String pattern = intent.getExtras().getString("pattern");
                    if (this.pendingScanInput != null) {
                        this.pendingScanInput.setText(barcode);
                        String valor = barcode;
                        boolean foundPattern = false;
                        JSONArray patterns;
                        try {
                            patterns = new JSONArray(pattern);

                            JSONObject firstJson = patterns.getJSONObject(0);
                            if (firstJson == null) {
                                patterns = new JSONArray();
                            }
                        } catch (Exception exc) {
                            patterns = new JSONArray();
                        }

                        // With patterns, the first one whose data group is non-empty sets the
                        // shown text, the raw tag and the pattern index. When none matches, the
                        // text and both tags are cleared, so a scan that fits no pattern leaves
                        // the field empty.
                        if (patterns.length() > 0) {
                            try {
                                for (int i = 0; i < patterns.length(); i++) {

                                    JSONObject patternObj = patterns.getJSONObject(i);

                                    int destination = 0;
                                    if (patternObj.has("des")) {
                                        destination = patternObj.getInt("des");
                                    }

                                    Pattern ep = Pattern.compile(patternObj.has("exp") ? patternObj.getString("exp") : "");

                                    String textofinal;
                                    if (destination == 0) {
                                        Matcher res = ep.matcher(barcode);
                                        if (!res.find()) {
                                            continue;
                                        }
                                        try {
                                            textofinal = res.group("data");
                                            if (textofinal == null || textofinal.isEmpty()) {
                                                continue;
                                            }
                                            this.pendingScanInput.setTag(R.id.extra_info_tag, barcode);
                                        } catch (Exception exc) {
                                            continue;
                                        }
                                    } else {
                                        try {
                                            byte[] data = Base64.decode(barcode, Base64.NO_WRAP);

                                            String parsedValor = new String(data);
                                            Matcher res = ep.matcher(parsedValor);
                                            if (!res.find()) {
                                                continue;
                                            }
                                            textofinal = res.group("data");
                                            if (textofinal == null || textofinal.isEmpty()) {
                                                continue;
                                            }
                                            this.pendingScanInput.setTag(R.id.extra_info_tag, barcode);
                                        } catch (Exception exc) {
                                            continue;
                                        }
                                    }

                                    try {
                                        pendingScanInput.setTag(-1, i);
                                        valor = textofinal;
                                        foundPattern = true;
                                        break;
                                    } catch (Exception exc) {

                                    }

                                }

                                if (!foundPattern) {
                                    valor = "";
                                    pendingScanInput.setTag(R.id.extra_info_tag, "");
                                    pendingScanInput.setTag(-1, null);
                                }

                            } catch (Exception exc) {

                            }
                        } else if (AppUtils.isValidBarcode(barcode, null)) {
                            // Without patterns, a valid barcode shows its extracted identifier and
                            // keeps the raw value; any other scan is shown as read with an empty
                            // raw tag.
                            this.pendingScanInput.setTag(R.id.extra_info_tag, barcode);
                            valor = AppUtils.extractCedula(barcode, this.registerModel.config);
                        } else {
                            pendingScanInput.setTag(R.id.extra_info_tag, "");
                        }
                        pendingScanInput.setText(valor);
                        // Focus and a cursor at the end let the user correct the scanned text
                        // directly.
                        pendingScanInput.requestFocus();
                        pendingScanInput.setSelection(pendingScanInput.getText().toString().length());
                    }
                }
            }
        } else if (requestCode == 2444) {
            // The next screen succeeded, so this form reports success and closes too; a cancelled
            // next screen leaves the form open.
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Reports RESULT_CANCELED, discarding the answers on screen.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The three steps must stay in this order: extras and collections, then content view and
        // view lookups, then the form that uses both.
        super.onCreate(savedInstanceState);
        readIntentExtras();
        setupToolbar();
        buildQuestionForm();
    }

    @Override
    protected void onDestroy() {
        // Dismissing the dialog first avoids a window left attached to a destroyed activity;
        // stopping the tracker ends location updates.
        dismissProgressDialog();
        if (locationTracker != null) {
            locationTracker.stop();
        }
        super.onDestroy();
    }

    /**
     * Set by the permission result for request code 1113 so that the following onResume does not
     * start tracking again; onResume clears it.
     */
    private boolean permissionRequestedFlag = false;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // A denied or empty result only shows a message; tracking resumes on a later resume.
        if (requestCode == 1113) {
            permissionRequestedFlag = true;
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                AppUtils.showMessage(ExtraInfoActivity.this, getString(R.string.not_permission_granted));
            }
        }
    }

    @Override
    protected void onResume() {
        // Starts tracking on each resume when the report or model requires GPS, skipping only the
        // resume right after a permission result.
        super.onResume();

        if (!this.permissionRequestedFlag) {
            if (report != null && report.gpsRequired == 1) {
                startLocationTracking();
            } else if (registerModel != null && registerModel.config.gps == 1) {
                startLocationTracking();
            }
        }

        permissionRequestedFlag = false;
    }


    @Override
    public void onUserInteraction() {
        // Every touch or key event restarts the shared inactivity timer.
        super.onUserInteraction();
        InactivityTimer.getInstance().reset();
    }

    @Override
    public void restartScanner() {

        // Drops a tracker that still has no location, so the next submit starts tracking again
        // because submitForm checks for a null tracker.
        if (!locationTracker.isReady()) {
            locationTracker.stop();
            locationTracker = null;
        }
    }


    @Override
    public void startWithExtras(Intent extras) {
        // Success callback of the qtsp send: closes the dialog and, for qtsp models only, opens
        // the given intent with the answers, model id, colour and a "qr" value, using request code
        // 2444 so that its success closes this form.
        dismissProgressDialog();

        if (registerModel.config.qtsp == 1) {
            try {
                // "qr" is barcode when an identifier can be extracted from it, otherwise cedula;
                // an exception during extraction also falls back to cedula.
                String query = this.barcode != null && !this.barcode.isEmpty() && !AppUtils.extractCedula(this.barcode, registerModel.config).isEmpty() ? this.barcode : this.cedula;
                extras.putExtra("qr", query);
            } catch (Exception exc) {
                extras.putExtra("qr", this.cedula);
            }
            // Both coordinates go as doubles, the type the phone-check screen reads them with.
            if (locationTracker != null && locationTracker.isReady()) {
                extras.putExtra("lat", locationTracker.getLatitude());
                extras.putExtra("lon", locationTracker.getLongitude());
            }
            extras.putExtra("extra_info", this.answersJson);
            extras.putExtra("registerModelId", registerModel.id);
            extras.putExtra("color", this.color);
            startActivityForResult(extras, 2444);
        }

    }


    /**
     * Report-mode post queued by submitForm through RequestManager. doInBackground runs
     * buildApiRequest, and onPostExecute turns the response into either a closed screen or a
     * message.
     */
    private class SubmitTask extends ServiceTask {
        @Override
        protected HttpResponse doInBackground(String... uri) {
            // uri[0] is the endpoint to post to.
            return buildApiRequest(uri[0]);
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            // finishTask runs before any early return below.
            super.finishTask();

            String dialogText;

            // An empty body is judged by status: 426 opens the update prompt and stops, 408 asks
            // for a faster connection, 400 reports a service error, and any other code reports a
            // service error or a missing connection depending on network state.
            if (response.body.isEmpty()) {
                if (response.statusCode == 426) {
                    AppUtils.showUpdateRequired(ExtraInfoActivity.this);
                    return;
                }

                if (response.statusCode == 408) {
                    dialogText = getString(R.string.network_fast_required);
                } else {
                    if (response.statusCode != 400) {

                        if (AppUtils.isNetworkAvailable(ExtraInfoActivity.this)) {
                            dialogText = getString(R.string.connection_service_error);
                        } else {
                            dialogText = getString(R.string.network_connection_required);
                        }
                    } else {
                        dialogText = getString(R.string.connection_service_error);
                    }
                }
            } else {
                // With a body, only 200, 400 and 401 are parsed, and 401 ends silently. Other
                // codes, op 0 and parse errors all end in the generic service error message.
                if (response.statusCode == 200 || response.statusCode == 400 || response.statusCode == 401) {

                    if (response.statusCode == 401) {
                        return;
                    }


                    try {
                        JSONObject jsonObject = new JSONObject(response.body);
                        // op 1 means accepted: with "o" the report's answers, date and alarm are
                        // updated before the screen closes with RESULT_OK. Any op other than 0 and
                        // 1 returns without a message.
                        switch (jsonObject.getInt("op")) {
                            case 0:
                                break;
                            case 1:
                                if (jsonObject.has("o")) {


                                    DatabaseProvider.getInstance(ExtraInfoActivity.this).getDao().updateReportAnswers(jsonObject.getInt("o"),
                                            answersJson, report.id);

                                    DatabaseProvider.getInstance(ExtraInfoActivity.this).getDao().updateReportDate(report.id, AppUtils.getCurrentDateTime());
                                    // The ReportDetails for "o" decide the alarm: a positive
                                    // alarmInterval stores a new AlarmEntry and starts
                                    // AlarmaReporteService, passing the previous entry's request
                                    // code as "rq" when one existed.
                                    ReportDetails rd = DatabaseProvider.getInstance(ExtraInfoActivity.this).getDao().getReportDetails(String.valueOf(jsonObject.getInt("o")));

                                    AlarmEntry reporte = DatabaseProvider.getInstance(veQrApp.getAppContext()).getDao().getAlarm(report.id);
                                    if (rd.alarmInterval > 0) {


                                        Intent iEvent = new Intent(veQrApp.getAppContext(), AlarmaReporteService.class);

                                        AlarmEntry reporte2 = new AlarmEntry();
                                        reporte2.reportId = report.id;
                                        reporte2.intervalHours = rd.alarmInterval;
                                        reporte2.repeatCount = rd.alarmFrequency;
                                        reporte2.requestCode = AppUtils.getCurrentDateTime();


                                        DatabaseProvider.getInstance(ExtraInfoActivity.this).getDao().insertAlarm(reporte2);
                                        if (reporte != null) {
                                            iEvent.putExtra("rq", reporte.requestCode);
                                        }
                                        startService(iEvent);


                                    } else {

                                        // A zero interval cancels the existing alarm: a
                                        // PendingIntent rebuilt for the same service and request
                                        // code matches the scheduled one, so AlarmManager.cancel
                                        // removes it, and the stored entry is deleted.
                                        if (reporte != null) {
                                            Intent intentSync = new Intent(veQrApp.getAppContext(), SyncAlarmCheckReporte.class);
                                            PendingIntent pendingIntentSync = PendingIntent.getService(veQrApp.getAppContext(),
                                                    Integer.parseInt(reporte.requestCode),
                                                    intentSync,
                                                    PendingIntent.FLAG_CANCEL_CURRENT);
                                            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                                            alarmManager.cancel(pendingIntentSync);

                                            DatabaseProvider.getInstance(veQrApp.getAppContext()).getDao().deleteAlarm(reporte.reportId);
                                        }
                                    }
                                }
                                // op 1 closes the screen with RESULT_OK even without "o", skipping
                                // the local updates.
                                setResult(RESULT_OK);
                                finish();
                                return;
                            default:
                                return;
                        }
                    } catch (Exception e) {

                    }
                }
                dialogText = getString(R.string.service_error);
            }
            AppUtils.showMessage(ExtraInfoActivity.this, dialogText);

        }

    }

}
