/*
 * Renders a notification's stored questionnaire as a form and saves the answers as a pending
 * response for upload. onCreate runs initFromIntent, then initViews, then buildForm, because
 * buildForm needs both the loaded notification and contentLayout. buildForm restores any earlier
 * response and flattens the question tree through recursiveQuestions. It then registers each
 * widget in the shared lists and maps: textInputs, choiceAnswers, multiSelectAnswers,
 * addressAnswers and questionViews. Widget listeners keep those maps current, and a radio change
 * runs clearDependentAnswers to show or hide child questions. Either accept button calls
 * ensureLocation and then submitAnswers, which reads the same maps; scanner results come back
 * through onActivityResult into scanTarget.
 */
package ve.jmtsolutiontechnologyca.veqr.activities;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import icons.drawable.core.IconDrawable;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.listeners.BarcodeListener;
import ve.jmtsolutiontechnologyca.veqr.location.LocationTracker;
import ve.jmtsolutiontechnologyca.veqr.model.LocationSelection;
import ve.jmtsolutiontechnologyca.veqr.model.Message;
import ve.jmtsolutiontechnologyca.veqr.model.NotificationItem;
import ve.jmtsolutiontechnologyca.veqr.model.Option2;
import ve.jmtsolutiontechnologyca.veqr.model.Question2;
import ve.jmtsolutiontechnologyca.veqr.model.Region;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseHelper;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.DisplayInfo;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.services.UploadState;
import ve.jmtsolutiontechnologyca.veqr.uploadService;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;

/**
 * Muestra las preguntas de una notificación como un formulario construido
 * dinámicamente (texto, selección simple, múltiple elección, lista, ubicación,
 * lector de QR, etc.), reevalúa la visibilidad de las preguntas dependientes a
 * medida que cambian las respuestas y, tras validarlas, guarda las respuestas
 * como un registro de envío pendiente que sube {@link uploadService}.
 */
public class NotificationQuestionActivity extends AppCompatActivity
implements BarcodeListener {
    /**
     * Notification loaded by server id in initFromIntent. Its question field holds the JSON
     * question tree, and its serverId keys both the response restored in buildForm and the one
     * saved in submitAnswers.
     */
    private NotificationItem notification;
    /**
     * Container that buildForm fills with one group of views per question. clearDependentAnswers
     * and the final hide pass in buildForm look up question views in it by id.
     */
    private LinearLayout contentLayout;
    /**
     * Flat, depth-first list of every question built by recursiveQuestions, with each parent ahead
     * of its children. Its visible flags decide which questions count as required, and
     * clearDependentAnswers changes them as choices change.
     */
    private List<Question2> questions;
    /**
     * Field that the next scanner result is written into. A QR field's scan button sets it just
     * before starting the scanner, and onActivityResult reads it.
     */
    private EditText scanTarget;
    /**
     * Text colors of a freshly created TextView, captured before any title is recolored. They are
     * therefore the theme's default colors, not hintColor, and are used to reset a title after it
     * was flagged.
     */
    private ColorStateList defaultTextColors;
    /**
     * Scroll view that AppUtils.scrollToView moves so that the first failing field comes into
     * sight before its error is shown.
     */
    private ScrollView scrollContainer;
    /**
     * Maps a question id to the list of chosen option ids for checkbox (type 1) and picker (type
     * 7) questions. A null value means nothing has been chosen yet; an empty list is what clearing
     * a hidden question leaves. The map is created lazily in buildForm, so it stays null when the
     * form has no such question.
     */
    Map<Integer, List<Integer>> multiSelectAnswers;
    /**
     * Maps a question id to the chosen option id for radio (type 0) and list (type 5) questions.
     * -1 is what an unchecked RadioGroup reports, null marks a list with no choice, and -2 is
     * written when a parent's choice hides the question. The map stays null when the form has
     * neither type.
     */
    Map<Integer, Integer> choiceAnswers;
    /**
     * Set when the location permission result arrives, so that the onResume following the
     * permission dialog skips ensureLocation. onResume clears it every time.
     */
    private boolean permissionResultReceived;
    /**
     * Every free-text (types 2 and 3) and QR (type 4) EditText, in build order; submitAnswers
     * walks this list first. Each field's plain tag is its question's pattern. QR fields may carry
     * two more tags: the raw scanned code under extra_info_tag and the index of the matched
     * pattern under key -1.
     */
    private List<EditText> textInputs;
    /**
     * JSON array text of the answers, set only by submitAnswers just before it stores the
     * response.
     */
    private String answersJson;
    /**
     * One entry per location question (type 6), holding its three pickers, the chosen ids, and
     * which levels are shown and required. The list is null until the first location question is
     * built.
     */
    private List<LocationSelection> addressAnswers;
    /**
     * Current location tracker. ensureLocation replaces it on each call, and onDestroy stops it.
     */
    private LocationTracker locationHelper;
    /**
     * Maps a question id to the view used to flag it and scroll to it. That is the title TextView
     * for radio and checkbox questions and the picker EditText for types 5 and 7. A radio or
     * checkbox question with an empty title gets no entry.
     */
    private Map<Integer, View> questionViews;
    /**
     * Maps a question id to its saved answer text from an earlier pending response for the same
     * notification. It is filled before recursiveQuestions runs, because a saved answer decides
     * whether a child question starts visible.
     */
    private Map<Integer, String> savedAnswers;
    /**
     * Margins in pixels converted in initFromIntent from 20 dp (large), 10 dp (small), 15 dp
     * (medium) and 5 dp (tiny). For example, on a screen with density 2.0 they become 40, 20, 30
     * and 10 px.
     */
    private int spacingLarge;
    private int spacingSmall;
    private int spacingMedium;
    /**
     * spacingTiny is used as a negative left margin on text inputs and as the side margins of the
     * location pickers.
     */
    private int spacingTiny;

    /**
     * Prepara el helper de ubicación: libera uno anterior si existía, crea un
     * nuevo {@link LocationTracker} y, si no puede obtener la ubicación, le pide
     * los permisos al usuario.
     *
     * @return {@code true} si se puede obtener la ubicación, {@code false} si se
     * solicitaron los permisos y queda pendiente
     */
    private boolean ensureLocation() {
        // Each call replaces the tracker, and the old one gets stop() first. This
        // keeps calls from onResume and from both accept buttons from piling up trackers.
        LocationTracker locationTracker = this.locationHelper;
        if (locationTracker != null) {
            locationTracker.stop();
        }
        // The new tracker is kept even when it cannot get a location; the next call stops it.
        if (!(this.locationHelper = new LocationTracker(this)).isReady()) {
            // Returning false makes both accept buttons skip submitAnswers, so the user has to
            // press accept again once location can be obtained.
            this.locationHelper.requestLocation(this);
            return false;
        }
        return true;
    }

    /**
     * Cuando cambia el valor seleccionado en una pregunta padre, muestra las
     * preguntas hijas cuya condición coincide con la opción elegida y oculta y
     * limpia las demás, propagándolo recursivamente a sus descendientes.
     */
    private void clearDependentAnswers(int selectedValue, int parentId) {
        // The whole pass sits inside one try. An exception on any question stops the walk and
        // leaves the remaining questions and their descendants as they were.
        try {
            Iterator<Question2> iterator = this.questions.iterator();
            while (iterator.hasNext()) {
                Question2 question = iterator.next();
                // Only direct children of parentId are handled in this pass. Deeper levels are
                // reached through the recursive call at the end of the loop.
                if (parentId != question.parentId) continue;
                // A child is shown only when its parentOptionId equals the option just picked. For
                // example, if two children have parentOptionId 11 and 12, picking option 12 shows
                // the second child and hides and clears the first.
                if (question.parentOptionId == selectedValue) {
                    question.visible = true;
                    // Reactivating the location entry makes submitAnswers check and send it again;
                    // it was marked inactive when the question was last hidden.
                    if (question.type == 6 && this.addressAnswers != null && this.addressAnswers.size() > 0) {
                        Iterator<LocationSelection> locIterator = this.addressAnswers.iterator();
                        while (locIterator.hasNext()) {
                            LocationSelection locationInfo = locIterator.next();
                            if (locationInfo.questionId != question.id) continue;
                            locationInfo.active = true;
                            break;
                        }
                    }
                    // Only the view that carries the question id is made visible (0 is VISIBLE).
                    if (this.contentLayout.findViewById(question.id) != null) {
                        this.contentLayout.findViewById(question.id).setVisibility(0);
                    }
                    // A child that becomes visible keeps its current answers and is not recursed
                    // into, so its own children keep their current state.
                    continue;
                }
                // Clearing visible also makes isRequiredQuestion return false for this question,
                // so a hidden required question no longer blocks submission.
                question.visible = false;
                switch (question.type) {
                    case 0: {
                        LinearLayout radioLayout;
                        // A radio question's id sits on the RadioGroup built in buildForm, and
                        // RadioGroup is a LinearLayout, so clearCheck runs on it directly.
                        // RadioGroups nested one level inside are cleared as well.
                        if (this.contentLayout.findViewById(question.id) == null || !(this.contentLayout.findViewById(question.id) instanceof LinearLayout)) break;
                        radioLayout = (LinearLayout) this.contentLayout.findViewById(question.id);
                        if (radioLayout instanceof RadioGroup) {
                            ((RadioGroup) radioLayout).clearCheck();
                        }
                        for (int index = 0; index < radioLayout.getChildCount(); ++index) {
                            if (!(radioLayout.getChildAt(index) instanceof RadioGroup)) continue;
                            ((RadioGroup) radioLayout.getChildAt(index)).clearCheck();
                        }
                        // Restores the title color in case the title was flagged as missing.
                        if (this.questionViews.get(question.id) instanceof TextView) {
                            ((TextView) this.questionViews.get(question.id)).setTextColor(this.defaultTextColors);
                        }
                        if (this.choiceAnswers == null) break;
                        // -2 replaces any earlier choice. clearCheck above already sent -1 through
                        // onRadioChecked, and this overwrites it. Only null and -1 count as
                        // missing in submitAnswers, so -2 is sent as the value.
                        this.choiceAnswers.put(question.id, -2);
                        break;
                    }
                    case 7: {
                        try {
                            if (this.contentLayout.findViewById(question.id) != null && this.contentLayout.findViewById(question.id) instanceof LinearLayout) {
                                LinearLayout multiLayout = (LinearLayout) this.contentLayout.findViewById(question.id);
                                int multiIndex = 0;
                                while (multiIndex < multiLayout.getChildCount()) {
                                    if (multiLayout.getChildAt(multiIndex) instanceof TextInputLayout) {
                                        ((TextInputLayout) multiLayout.getChildAt(multiIndex)).setErrorEnabled(false);
                                        ((TextInputLayout) multiLayout.getChildAt(multiIndex)).setError(null);
                                    }
                                    ++multiIndex;
                                }
                            }
                            // Empties the picker's displayed labels and resets the selection list
                            // kept on the question.
                            if (this.questionViews.get(question.id) != null && this.questionViews.get(question.id) instanceof EditText) {
                                ((EditText) this.questionViews.get(question.id)).setText("");
                            }
                            question.selectedIndexes = new ArrayList<>();
                        }
                        catch (Exception ignored) {
                        }
                        if (this.multiSelectAnswers == null) break;
                        // Unlike null, an empty list is still sent by submitAnswers, as an empty
                        // array.
                        this.multiSelectAnswers.put(question.id, new ArrayList<Integer>());
                        break;
                    }
                    case 1: {
                        // Each checkbox id is its option id. Unchecking fires the listener set in
                        // buildForm, which removes the id from the list, and the list is then
                        // replaced by a new empty one.
                        Iterator<Option2> opIterator2 = question.options.iterator();
                        while (opIterator2.hasNext()) {
                            Option2 option = opIterator2.next();
                            if (this.contentLayout.findViewById(option.id) == null || !(this.contentLayout.findViewById(option.id) instanceof CheckBox)) continue;
                            ((CheckBox) this.contentLayout.findViewById(option.id)).setChecked(false);
                        }
                        try {
                            if (this.questionViews.get(question.id) instanceof TextView) {
                                ((TextView) this.questionViews.get(question.id)).setTextColor(this.defaultTextColors);
                            }
                            if (this.multiSelectAnswers != null) {
                                this.multiSelectAnswers.put(question.id, new ArrayList<Integer>());
                            }
                        }
                        catch (Exception ignored) {
                        }
                        break;
                    }
                    case 2: 
                    case 3: 
                    case 4: {
                        // Text and QR fields are found by view id in textInputs, and only the
                        // first field with this id is emptied.
                        Iterator<EditText> inputIterator = this.textInputs.iterator();
                        while (inputIterator.hasNext()) {
                            EditText input = inputIterator.next();
                            if (input.getId() != question.id) continue;
                            input.setText("");
                            break;
                        }
                        break;
                    }
                    case 5: {
                        if (this.contentLayout.findViewById(question.id) != null && this.contentLayout.findViewById(question.id) instanceof LinearLayout) {
                            LinearLayout selectLayout = (LinearLayout) this.contentLayout.findViewById(question.id);
                            for (int selectIndex = 0; selectIndex < selectLayout.getChildCount(); ++selectIndex) {
                                if (!(selectLayout.getChildAt(selectIndex) instanceof TextInputLayout)) continue;
                                ((TextInputLayout) selectLayout.getChildAt(selectIndex)).setErrorEnabled(false);
                                ((TextInputLayout) selectLayout.getChildAt(selectIndex)).setError(null);
                            }
                        }
                        // The list question is found through its picker EditText in questionViews;
                        // without that entry the stored choice is left as it was.
                        if (this.questionViews.get(question.id) == null || !(this.questionViews.get(question.id) instanceof EditText)) break;
                        ((EditText) this.questionViews.get(question.id)).setText("");
                        if (this.choiceAnswers == null) break;
                        this.choiceAnswers.put(question.id, -2);
                        break;
                    }
                    case 6: {
                        // Location questions are cleared through their addressAnswers entry,
                        // matched by question id, rather than by view id.
                        if (this.addressAnswers == null || this.addressAnswers.size() <= 0) break;
                        Iterator<LocationSelection> locIterator2 = this.addressAnswers.iterator();
                        while (locIterator2.hasNext()) {
                            LocationSelection locSel = locIterator2.next();
                            if (locSel.questionId != question.id) continue;
                            locSel.stateInput.setText("");
                            locSel.municipalityInput.setText("");
                            locSel.cityInput.setText("");
                            // Marking the entry inactive is what keeps it out of submission; the
                            // chosen ids themselves stay in the entry.
                            locSel.active = false;
                            break;
                        }
                        break;
                    }
                }
                // 8 is GONE, so the hidden view also stops taking up space in the layout.
                if (this.contentLayout.findViewById(question.id) != null) {
                    this.contentLayout.findViewById(question.id).setVisibility(8);
                }
                // Recurses with the hidden question as the parent, so its own descendants are
                // evaluated against the same selectedValue and hidden and cleared unless they
                // match it.
                this.clearDependentAnswers(selectedValue, question.id);
            }
            return;
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * Recolecta las respuestas ingresadas, valida las obligatorias y su formato
     * contra los patrones de cada campo, arma el JSON y lo guarda como un registro
     * de envío pendiente en la base de datos. Para los campos de QR/código acepta
     * tanto códigos en claro como codificados en base64.
     */
    private void submitAnswers() {
        // Answers are collected in a fixed order: text fields, location, single choice, then
        // multiple choice. The first failed check scrolls to the field, shows the error and
        // returns before anything is stored.
        JSONArray jsonArray = new JSONArray();
        for (int index = 0; index < this.textInputs.size(); ++index) {
            JSONArray exceptionPatterns;
            // The plain tag is the question's pattern. It is either a JSON array of objects with
            // "exp" and "des" keys or a single regular expression.
            String text = (String) this.textInputs.get(index).getTag();
            EditText editField = this.textInputs.get(index);
            String value = editField.getText().toString();
            // For a QR field, this tag holds the raw scanned or saved code, while the field itself
            // shows only the extracted part.
            String original = (String) this.textInputs.get(index).getTag(R.id.extra_info_tag);
            // The raw code replaces the shown text when a JSON pattern matched it (the -1 tag) or
            // when the shown text is its decoded form. For example, after a scan that produced raw
            // code R whose "data" group D is displayed, R is sent unless the checks below find the
            // text was edited.
            if (original != null && !original.isEmpty() && (this.textInputs.get(index).getTag(-1) != null || value.equals(AppUtils.decode(original, null)))) {
                value = original;
            }
            // The literal text "null" also counts as no pattern.
            boolean hasPattern = text != null && !text.isEmpty() && !text.contentEquals("null");
            // A required field that has a pattern is checked only against that pattern; the
            // empty-value check applies only to required fields without one.
            if (this.isRequiredQuestion(this.textInputs.get(index).getId())) {
                if (hasPattern) {
                    try {
                        // A pattern that is not a JSON array, or whose first item is not an
                        // object, falls through to the plain regular-expression check below.
                        exceptionPatterns = new JSONArray(text);
                        if (exceptionPatterns.getJSONObject(0) == null) {
                            exceptionPatterns = new JSONArray();
                        }
                    }
                    catch (Exception ignored) {
                        exceptionPatterns = new JSONArray();
                    }
                    if (exceptionPatterns.length() > 0) {
                        try {
                            boolean validated = false;
                            // Each "exp" is tried with find() on the displayed text, so a partial
                            // match is enough, and the first pattern that matches ends the loop. A
                            // missing "exp" compiles as an empty expression, which matches any
                            // text.
                            for (int i3 = 0; i3 < exceptionPatterns.length(); ++i3) {
                                JSONObject patternJson = exceptionPatterns.getJSONObject(i3);
                                String expressionText = patternJson.has("exp") ? patternJson.getString("exp") : "";
                                if (!Pattern.compile(expressionText).matcher(editField.getText().toString()).find()) continue;
                                try {
                                    // Matches the raw code against the pattern recorded at scan
                                    // time and compares its "data" group with the displayed text.
                                    // If the user has changed the text, the edited text is sent
                                    // instead of the raw code.
                                    if (original != null && !original.isEmpty() && this.textInputs.get(index).getTag(-1) != null) {
                                        JSONObject jSONObject = exceptionPatterns.getJSONObject((Integer) this.textInputs.get(index).getTag(-1));
                                        Pattern expressionParser = Pattern.compile(jSONObject.getString("exp"));
                                        // A "des" of 0 matches the raw code as it is; any other
                                        // value first base64-decodes it (flag 2 is NO_WRAP) and
                                        // matches the decoded text.
                                        if (jSONObject.optInt("des", 0) == 0) {
                                            Matcher result2 = expressionParser.matcher(original);
                                            if (result2.find()) {
                                                String extra = result2.group("data");
                                                if (extra != null && !extra.isEmpty() && !extra.contentEquals(editField.getText().toString())) {
                                                    value = editField.getText().toString();
                                                }
                                            }
                                        } else {
                                            byte[] dataDecript = Base64.decode(original, 2);
                                            Matcher extra2 = expressionParser.matcher(new String(dataDecript));
                                            if (extra2.find()) {
                                                String extra = extra2.group("data");
                                                if (extra != null && !extra.isEmpty() && !extra.contentEquals(editField.getText().toString())) {
                                                    value = editField.getText().toString();
                                                }
                                            }
                                        }
                                    }
                                }
                                catch (Exception ignored) {
                                }
                                // Any exception while comparing with the raw code is ignored, and
                                // the field still counts as validated.
                                validated = true;
                                break;
                            }
                            if (!validated) {
                                AppUtils.scrollToView(this.scrollContainer, editField);
                                AppUtils.showInvalidFormatError(this, editField);
                                return;
                            }
                        }
                        catch (Exception exp) {
                        }
                    } else if (!this.matchesPattern(text, value)) {
                        AppUtils.scrollToView(this.scrollContainer, editField);
                        AppUtils.showInvalidFormatError(this, editField);
                        return;
                    }
                } else if (value.isEmpty()) {
                    AppUtils.scrollToView(this.scrollContainer, editField);
                    AppUtils.showRequiredError(this, editField);
                    return;
                }
            } else if (!value.isEmpty() && hasPattern) {
                try {
                    exceptionPatterns = new JSONArray(text);
                }
                catch (Exception ignored) {
                    exceptionPatterns = new JSONArray();
                }
                // Runs the same checks as the required branch: find() against each "exp", then the
                // comparison with the raw code using the pattern recorded under the -1 tag.
                if (exceptionPatterns.length() > 0) {
                    try {
                        boolean validated = false;
                        for (int i4 = 0; i4 < exceptionPatterns.length(); ++i4) {
                            JSONObject patternJson = exceptionPatterns.getJSONObject(i4);
                            String expressionText = patternJson.has("exp") ? patternJson.getString("exp") : "";
                            if (!Pattern.compile(expressionText).matcher(editField.getText().toString()).find()) continue;
                            try {
                                if (original != null && !original.isEmpty() && this.textInputs.get(index).getTag(-1) != null) {
                                    JSONObject jSONObject = exceptionPatterns.getJSONObject((Integer) this.textInputs.get(index).getTag(-1));
                                    Pattern expressionParser = Pattern.compile(jSONObject.getString("exp"));
                                    if (jSONObject.optInt("des", 0) == 0) {
                                        Matcher result2 = expressionParser.matcher(original);
                                        if (result2.find()) {
                                            String extra = result2.group("data");
                                            if (extra != null && !extra.isEmpty() && !extra.contentEquals(editField.getText().toString())) {
                                                value = editField.getText().toString();
                                            }
                                        }
                                    } else {
                                        byte[] dataDecript = Base64.decode(original, 2);
                                        Matcher extra2 = expressionParser.matcher(new String(dataDecript));
                                        if (extra2.find()) {
                                            String extra = extra2.group("data");
                                            if (extra != null && !extra.isEmpty() && !extra.contentEquals(editField.getText().toString())) {
                                                value = editField.getText().toString();
                                            }
                                        }
                                    }
                                }
                            }
                            catch (Exception ignored) {
                            }
                            validated = true;
                            break;
                        }
                        if (!validated) {
                            AppUtils.scrollToView(this.scrollContainer, editField);
                            AppUtils.showInvalidFormatError(this, editField);
                            return;
                        }
                    }
                    catch (Exception exp) {
                    }
                } else if (!this.matchesPattern(text, value)) {
                    AppUtils.scrollToView(this.scrollContainer, editField);
                    AppUtils.showInvalidFormatError(this, editField);
                    return;
                }
            }
            // Each text answer is {"id": view id, "valor": text}, and the view id is the question
            // id set in buildForm.
            JSONObject answer = new JSONObject();
            try {
                answer.put("id", this.textInputs.get(index).getId());
                answer.put("valor", value);
            }
            catch (JSONException ignored) {}
            jsonArray.put(answer);
        }
        // Required levels are checked in order (state, municipality, city), and the first one
        // missing is reported. An id of 0 means nothing was picked. A location question hidden by
        // its parent's choice is neither checked nor sent.
        if (this.addressAnswers != null && !this.addressAnswers.isEmpty()) {
            for (LocationSelection locItem : this.addressAnswers) {
                if (!locItem.active) continue;
                if (locItem.requireState && locItem.stateId == 0) {
                    AppUtils.scrollToView(this.scrollContainer, locItem.stateInput);
                    AppUtils.showRequiredError(this, locItem.stateInput);
                    return;
                }
                if (locItem.requireMunicipality && locItem.municipalityId == 0) {
                    AppUtils.scrollToView(this.scrollContainer, locItem.municipalityInput);
                    AppUtils.showRequiredError(this, locItem.municipalityInput);
                    return;
                }
                if (locItem.requireCity && locItem.cityId == 0) {
                    AppUtils.scrollToView(this.scrollContainer, locItem.cityInput);
                    AppUtils.showRequiredError(this, locItem.cityInput);
                    return;
                }
                // Only the picked levels are written, under "e", "m" and "p", and buildForm reads
                // the same keys back when restoring. For example, state 3 and municipality 7 with
                // no city give {"e":3,"m":7}.
                JSONObject value = new JSONObject();
                try {
                    if (locItem.stateId > 0) {
                        value.put("e", locItem.stateId);
                    }
                    if (locItem.municipalityId > 0) {
                        value.put("m", locItem.municipalityId);
                    }
                    if (locItem.cityId > 0) {
                        value.put("p", locItem.cityId);
                    }
                }
                catch (JSONException jSONException) {
                    jSONException.printStackTrace();
                }
                // Unlike a text answer, the "valor" of a location answer is a nested object.
                JSONObject answer = new JSONObject();
                try {
                    answer.put("id", locItem.questionId);
                    answer.put("valor", value);
                }
                catch (JSONException locJson) {
                }
                jsonArray.put(answer);
            }
        }
        if (this.choiceAnswers != null) {
            // Entries come out in HashMap order, not form order. A required question whose value
            // is null (no list choice) or -1 (no radio checked) stops here, with the error shown
            // on its title or picker.
            for (Map.Entry<Integer, Integer> entry : this.choiceAnswers.entrySet()) {
                JSONObject json1 = new JSONObject();
                try {
                    json1.put("id", entry.getKey());
                    if (this.isRequiredQuestion(entry.getKey()) && (entry.getValue() == null || entry.getValue() == -1)) {
                        AppUtils.showRequiredError(this, this.questionViews.get(entry.getKey()));
                        AppUtils.scrollToView(this.scrollContainer, this.questionViews.get(entry.getKey()));
                        return;
                    }
                    // A hidden question's -2 and any optional value are sent as they are. org.json
                    // drops the key when the value is null, which leaves only the id.
                    json1.put("valor", entry.getValue());
                }
                catch (JSONException jSONException) {
                }
                jsonArray.put(json1);
            }
        }
        if (this.multiSelectAnswers != null) {
            for (Map.Entry<Integer, List<Integer>> multiEntry : this.multiSelectAnswers.entrySet()) {
                // A required multiple-choice question needs at least one chosen id.
                if (this.isRequiredQuestion(multiEntry.getKey()) && (multiEntry.getValue() == null || multiEntry.getValue().size() == 0)) {
                    AppUtils.showRequiredError(this, this.questionViews.get(multiEntry.getKey()));
                    AppUtils.scrollToView(this.scrollContainer, this.questionViews.get(multiEntry.getKey()));
                    return;
                }
                // Questions that were never touched still hold null and are left out of the array
                // entirely.
                if (multiEntry == null || multiEntry.getValue() == null) continue;
                JSONObject multiJson = new JSONObject();
                try {
                    multiJson.put("id", multiEntry.getKey());
                    List<Integer> tValues = multiEntry.getValue();
                    JSONArray items = new JSONArray();
                    for (int i5 = 0; i5 < tValues.size(); ++i5) {
                        // Copies the chosen option ids in the order they were checked or restored.
                        items.put(i5, tValues.get(i5));
                    }
                    multiJson.put("valor", items);
                }
                catch (JSONException iterator) {
                }
                jsonArray.put(multiJson);
            }
        }
        this.answersJson = jsonArray.toString();
        // The pending response keeps the notification's server id (status), the answers (text),
        // the pending flag 1 (priority) and the date (sender); uploadService sends it.
        Message submission = new Message();
        submission.status = this.notification.serverId;
        submission.priority = 1;
        submission.text = this.answersJson;
        submission.sender = AppUtils.getCurrentDate();
        DatabaseProvider.getInstance(this).getDao().insertNotificationResponse(submission);
        // The response row is already stored at this point, so it is in the database whether or
        // not a new service start happens.
        if (!UploadState.getInstance().running) {
            this.startService(new Intent(this, uploadService.class));
        }
        // finish() runs only on this success path; every failed check returns earlier and keeps
        // the form open.
        this.finish();
    }

    /**
     * Aplana recursivamente el árbol de preguntas (padre/hijo) respetando el orden y
     * carga el estado de visibilidad y las opciones desde el JSON.
     */
    private void recursiveQuestions(JSONArray tempquestionarray, int idPadre, boolean block) {
        // One try covers a whole level. A malformed question stops this level and its remaining
        // siblings, but questions already added stay in the list.
        try {
            for (int x = 0; x < tempquestionarray.length(); ++x) {
                JSONObject temppregunta = tempquestionarray.getJSONObject(x);
                Question2 question = new Question2();
                // Top-level questions get parent id 0.
                question.parentId = idPadre;
                if (temppregunta.has("p")) {
                    question.title = temppregunta.getString("p");
                }
                if (temppregunta.has("id")) {
                    question.id = temppregunta.getInt("id");
                    // block is true only for the top level, so top-level questions always start
                    // visible. A child starts visible only when an earlier response saved an
                    // answer for it.
                    question.visible = this.savedAnswers.containsKey(question.id) ? true : block;
                }
                if (temppregunta.has("d")) {
                    question.description = temppregunta.getString("d");
                }
                if (temppregunta.has("t")) {
                    question.type = temppregunta.getInt("t");
                }
                if (temppregunta.has("te")) {
                    question.inputType = temppregunta.getInt("te");
                }
                if (temppregunta.has("v")) {
                    question.pattern = temppregunta.getString("v");
                }
                if (temppregunta.has("o")) {
                    question.required = temppregunta.getInt("o");
                }
                // "oc" is read as a string first, so an empty value leaves parentOptionId at its
                // default.
                if (temppregunta.has("oc") && !temppregunta.getString("oc").isEmpty()) {
                    question.parentOptionId = temppregunta.getInt("oc");
                }
                // Options are skipped when "os" is empty or the text "[]".
                if (temppregunta.has("os") && !temppregunta.getString("os").isEmpty() && !temppregunta.getString("os").equals("[]")) {
                    JSONArray opcionesjson = temppregunta.getJSONArray("os");
                    for (int y = 0; y < opcionesjson.length(); ++y) {
                        JSONObject opcjson = opcionesjson.getJSONObject(y);
                        Option2 opcion = new Option2();
                        opcion.id = opcjson.getInt("id");
                        opcion.label = opcjson.getString("tx");
                        // "pl" is read but not kept, so an option missing that key throws and ends
                        // this level.
                        opcjson.getInt("pl");
                        question.options.add(opcion);
                    }
                }
                if (temppregunta.has("lc")) {
                    question.maxLength = temppregunta.getInt("lc");
                }
                if (temppregunta.has("nlm")) {
                    question.locationLevels = temppregunta.getInt("nlm");
                }
                if (temppregunta.has("nlr")) {
                    question.requiredLocationLevels = temppregunta.getInt("nlr");
                }
                // The question is added before its children are walked, so the list is depth-first
                // with each parent first; buildForm relies on this order to place child widgets
                // below their parent.
                this.questions.add(question);
                if (!temppregunta.has("ps") || temppregunta.getString("ps").isEmpty() || temppregunta.getString("ps").contentEquals("[]")) continue;
                // "ps" holds the children as JSON text, which is parsed here and walked with this
                // question as the parent.
                JSONArray hijosjson = new JSONArray(temppregunta.getString("ps"));
                this.recursiveQuestions(hijosjson, question.id, false);
            }
        }
        catch (JSONException exception) {
        }
    }

    /**
     * Construye el formulario dinámicamente: precarga las respuestas guardadas, las
     * aplana a una lista lineal y por cada pregunta crea su widget correspondiente
     * segun el tipo.
     */
    private void buildForm() {
        // Any earlier pending response for this notification seeds savedAnswers, so the form
        // reopens with the same answers.
        Message submission = DatabaseProvider.getInstance(this).getDao().getNotificationResponse(this.notification.serverId);
        if (submission != null) {
            String data = submission.text;
            // submission.text must not be null here. An empty string means there is nothing to
            // restore.
            if (!data.isEmpty()) {
                try {
                    JSONArray answers = new JSONArray(data);
                    for (int index = 0; index < answers.length(); ++index) {
                        JSONObject answer = answers.getJSONObject(index);
                        int id = answer.getInt("id");
                        // getString turns a nested object or array into its JSON text, which the
                        // location and multiple-choice builders parse again.
                        String value = answer.getString("valor");
                        this.savedAnswers.put(id, value);
                    }
                }
                catch (JSONException exception) {
                    // A parse error keeps the answers read so far and skips the rest.
                    exception.getMessage();
                }
            }
        }
        // questions is built here, so buildForm must run before submitAnswers, isRequiredQuestion
        // or clearDependentAnswers use it.
        this.questions = new ArrayList<>();
        try {
            this.recursiveQuestions(new JSONArray(this.notification.question), 0, true);
        }
        catch (JSONException exception) {
        }
        // Each question adds its views to contentLayout in list order, so children appear below
        // their parent.
        for (int index = 0; index < this.questions.size(); ++index) {
            Question2 question = this.questions.get(index);
            switch (question.type) {
                case 0: {
                    final Question2 radioQuestion = question;
                    if (this.choiceAnswers == null) {
                        this.choiceAnswers = new HashMap<>();
                    }
                    // A radio question with an empty title gets no questionViews entry, so a
                    // missing-answer error has no title to point at.
                    if (!radioQuestion.title.isEmpty()) {
                        TextView titulo = new TextView(this);
                        // Captured before setTextColor below, so this is the theme's default color
                        // set and not hintColor.
                        if (this.defaultTextColors == null) {
                            this.defaultTextColors = titulo.getTextColors();
                        }
                        this.questionViews.put(radioQuestion.id, titulo);
                        // Sizes are in sp (unit 2): titles get 18 sp on screens of 320 dpi or more
                        // and 16 sp on others.
                        titulo.setTextSize(2, (float) (DisplayInfo.getInstance().metrics.densityDpi >= 320 ? 18 : 16));
                        titulo.setTextColor(this.getResources().getColor(R.color.hintColor));
                        titulo.setText(radioQuestion.title);
                        this.contentLayout.addView(titulo);
                    }
                    if (!radioQuestion.description.isEmpty()) {
                        TextView descripcion = new TextView(this);
                        descripcion.setText(radioQuestion.description);
                        descripcion.setTextSize(2, (float) (DisplayInfo.getInstance().metrics.densityDpi >= 320 ? 16 : 12));
                        descripcion.setTextColor(this.getResources().getColor(R.color.hintColorClaro));
                        this.contentLayout.addView(descripcion);
                    }
                    // Without options no RadioGroup is built, and the question gets no
                    // choiceAnswers entry.
                    if (radioQuestion.options.isEmpty()) break;
                    RadioGroup radioGroup = new RadioGroup(this);
                    radioGroup.setId(radioQuestion.id);
                    // Each change goes through onRadioChecked, which stores the choice and updates
                    // which child questions are visible.
                    radioGroup.setOnCheckedChangeListener((group, checkedId) -> this.onRadioChecked(radioQuestion, group, checkedId));
                    for (int z = 0; z < radioQuestion.options.size(); ++z) {
                        Option2 opcion = radioQuestion.options.get(z);
                        RadioButton rb = new AppCompatRadioButton(this);
                        rb.setText(opcion.label);
                        // Each button takes its option's id as view id, so getCheckedRadioButtonId
                        // and the listener's checkedId are option ids.
                        rb.setId(opcion.id);
                        rb.setTextColor(AppCompatResources.getColorStateList(this, R.color.textColor));
                        if (this.savedAnswers.containsKey(radioQuestion.id)) {
                            try {
                                // A saved value that is not an integer is ignored, and no button
                                // is checked.
                                int savedValue = Integer.parseInt(this.savedAnswers.get(radioQuestion.id));
                                if (savedValue == opcion.id) {
                                    rb.setChecked(true);
                                }
                            }
                            catch (Exception exception) {
                            }
                        }
                        radioGroup.addView(rb);
                    }
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2, 1.0f);
                    lp.topMargin = this.spacingSmall;
                    lp.bottomMargin = this.spacingLarge;
                    this.contentLayout.addView(radioGroup, lp);
                    // Stores the restored option id, or -1 when no button is checked;
                    // submitAnswers treats -1 on a required question as missing.
                    this.choiceAnswers.put(radioQuestion.id, radioGroup.getCheckedRadioButtonId());
                    break;
                }
                case 1: {
                    Question2 multiQuestion = question;
                    if (this.multiSelectAnswers == null) {
                        this.multiSelectAnswers = new HashMap<>();
                    }
                    if (!multiQuestion.title.isEmpty()) {
                        TextView title = new TextView(this);
                        if (this.defaultTextColors == null) {
                            this.defaultTextColors = title.getTextColors();
                        }
                        this.questionViews.put(multiQuestion.id, title);
                        title.setText(multiQuestion.title);
                        title.setTextSize(2, (float) (DisplayInfo.getInstance().metrics.densityDpi >= 320 ? 18 : 16));
                        title.setTextColor(this.getResources().getColor(R.color.hintColor));
                        this.contentLayout.addView(title);
                    }
                    if (!multiQuestion.description.isEmpty()) {
                        TextView desc = new TextView(this);
                        desc.setText(multiQuestion.description);
                        desc.setTextSize(2, (float) (DisplayInfo.getInstance().metrics.densityDpi >= 320 ? 16 : 12));
                        desc.setTextColor(this.getResources().getColor(R.color.hintColorClaro));
                        this.contentLayout.addView(desc);
                    }
                    if (multiQuestion.options.isEmpty()) break;
                    LinearLayout checkLayout = new LinearLayout(this);
                    checkLayout.setOrientation(1);
                    checkLayout.setId(multiQuestion.id);
                    // Starts as null, meaning no choice yet, until a checkbox listener stores a
                    // list.
                    this.multiSelectAnswers.put(multiQuestion.id, null);
                    for (int j = 0; j < multiQuestion.options.size(); ++j) {
                        Option2 op = multiQuestion.options.get(j);
                        CheckBox opChk = new CheckBox(this);
                        opChk.setText(op.label);
                        opChk.setId(op.id);
                        // The listener is attached before the saved checks are restored below, so
                        // setChecked(true) runs it and the restored ids reach multiSelectAnswers.
                        opChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                View textViewQV = NotificationQuestionActivity.this.questionViews.get(multiQuestion.id);
                                if (textViewQV instanceof TextView) {
                                    ((TextView) textViewQV).setTextColor(NotificationQuestionActivity.this.defaultTextColors);
                                }
                                List multiSel = (List) NotificationQuestionActivity.this.multiSelectAnswers.get(multiQuestion.id);
                                if (multiSel == null) {
                                    multiSel = new ArrayList<>();
                                }
                                if (isChecked) {
                                    // contains() guards against duplicate ids.
                                    if (!multiSel.contains(buttonView.getId())) {
                                        multiSel.add(Integer.valueOf(buttonView.getId()));
                                    }
                                } else if (multiSel.contains(buttonView.getId())) {
                                    // remove() receives an Integer, so it removes the id by value
                                    // rather than treating it as a list index.
                                    multiSel.remove(Integer.valueOf(buttonView.getId()));
                                }
                                NotificationQuestionActivity.this.multiSelectAnswers.put(multiQuestion.id, multiSel);
                            }
                        });
                        if (this.savedAnswers.containsKey(multiQuestion.id)) {
                            try {
                                String savedData = this.savedAnswers.get(multiQuestion.id);
                                // The saved value is a JSON array of option ids, and every box
                                // whose id appears in it is checked.
                                JSONArray savedAnswers = new JSONArray(savedData);
                                for (int k = 0; k < savedAnswers.length(); ++k) {
                                    Integer number = savedAnswers.getInt(k);
                                    if (number != op.id) continue;
                                    opChk.setChecked(true);
                                }
                            }
                            catch (Exception exception) {
                            }
                        }
                        opChk.setTextColor(AppCompatResources.getColorStateList(this, R.color.textColor));
                        checkLayout.addView(opChk);
                    }
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2, 1.0f);
                    lp.topMargin = this.spacingSmall;
                    lp.bottomMargin = this.spacingLarge;
                    this.contentLayout.addView(checkLayout, lp);
                    if (this.multiSelectAnswers.get(multiQuestion.id) == null) break;
                    this.multiSelectAnswers.put(multiQuestion.id, this.multiSelectAnswers.get(multiQuestion.id));
                    break;
                }
                case 7: {
                    Question2 multiQuestion = question;
                    if (this.multiSelectAnswers == null) {
                        this.multiSelectAnswers = new HashMap<>();
                    }
                    // Type 7 is a read-only field that opens a multiple-choice picker. It carries
                    // the question's id and pattern tag but is not added to textInputs, so its
                    // answer comes only from multiSelectAnswers.
                    final TextInputLayout thisInputLayout3 = new TextInputLayout(this);
                    final EditText editTextSelect3 = new EditText(this);
                    this.questionViews.put(multiQuestion.id, editTextSelect3);
                    editTextSelect3.setId(multiQuestion.id);
                    editTextSelect3.setTag(multiQuestion.pattern);
                    // The field is not focusable, so the keyboard never opens and taps go to the
                    // click listener instead.
                    editTextSelect3.setFocusable(false);
                    editTextSelect3.setSingleLine();
                    IconDrawable icon = new IconDrawable(this);
                    icon.setIcon(IconResources.Icon.ic_menu_down);
                    icon.setColor(ColorStateList.valueOf(this.getResources().getColor(R.color.optionColorListItem)).getDefaultColor());
                    icon.setSizeDp(12);
                    editTextSelect3.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
                    // Consuming long clicks keeps the text selection and paste menu from appearing
                    // on this read-only field.
                    editTextSelect3.setOnLongClickListener(new View.OnLongClickListener(){

                        @Override
                        public boolean onLongClick(View v2) {
                            return true;
                        }
                    });
                    // selTemp holds the chosen option positions and checkedItems their checked
                    // flags. Both are handed to the picker listener, so a restored selection is
                    // already marked when it opens.
                    final List selTemp = new ArrayList<>();
                    final boolean[] checkedItems = new boolean[multiQuestion.options.size()];
                    final boolean[] tempcheckedItems = new boolean[multiQuestion.options.size()];
                    this.multiSelectAnswers.put(multiQuestion.id, null);
                    editTextSelect3.setOnClickListener(new MultiChoicePickerClickListener(this, multiQuestion, tempcheckedItems, checkedItems, thisInputLayout3, selTemp, editTextSelect3));
                    if (DisplayInfo.getInstance().metrics.densityDpi >= 320) {
                        editTextSelect3.setTextSize(2, 18.0f);
                    } else {
                        editTextSelect3.setTextSize(2, 16.0f);
                    }
                    thisInputLayout3.addView(editTextSelect3);
                    thisInputLayout3.setHint(multiQuestion.title);
                    if (this.savedAnswers.containsKey(multiQuestion.id)) {
                        try {
                            String savedData = this.savedAnswers.get(multiQuestion.id);
                            if (!savedData.isEmpty()) {
                                StringBuilder selectedText = new StringBuilder();
                                JSONArray savedAnswers = new JSONArray(savedData);
                                List<Integer> multiSel = new ArrayList<Integer>();
                                int y2 = 0;
                                // Restores a saved list of option ids. For example, with options
                                // 10, 20 and 30 labelled A, B and C and a saved value of [30,10],
                                // this gives positions [2,0], flags [true,false,true], ids [30,10]
                                // and the text "C, A". Ids that match no option, and repeated ids,
                                // are skipped.
                                while (y2 < savedAnswers.length()) {
                                    Integer number = savedAnswers.getInt(y2);
                                    int x = 0;
                                    while (x < multiQuestion.options.size()) {
                                        if (multiQuestion.options.get(x).id == number && !multiSel.contains(number)) {
                                            selTemp.add(Integer.valueOf(x));
                                            checkedItems[x] = true;
                                            multiSel.add(number);
                                            if (selectedText.length() > 0) {
                                                selectedText.append(", ");
                                            }
                                            selectedText.append(multiQuestion.options.get(x).label);
                                            break;
                                        }
                                        ++x;
                                    }
                                    ++y2;
                                }
                                editTextSelect3.setText(selectedText.toString());
                                this.multiSelectAnswers.put(multiQuestion.id, multiSel);
                            }
                        }
                        catch (Exception exception) {
                        }
                    }
                    LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(-1, -2, 1.0f);
                    lparams.bottomMargin = this.spacingLarge;
                    lparams.leftMargin = -this.spacingTiny;
                    this.contentLayout.addView(thisInputLayout3, lparams);
                    LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(-1, -2, 1.0f);
                    lp3.bottomMargin = this.spacingMedium;
                    lp3.leftMargin = 0;
                    lp3.rightMargin = 0;
                    // A top margin of minus spacingLarge cancels the field's bottom margin, so the
                    // description sits right under the field.
                    lp3.topMargin = -this.spacingLarge;
                    if (multiQuestion.description.isEmpty()) break;
                    TextView tDescription = new TextView(this);
                    tDescription.setText(multiQuestion.description);
                    tDescription.setLayoutParams(lp3);
                    tDescription.setTextSize(2, (float) (DisplayInfo.getInstance().metrics.densityDpi >= 320 ? 16 : 12));
                    tDescription.setTextColor(this.getResources().getColor(R.color.hintColorClaro));
                    this.contentLayout.addView(tDescription);
                    break;
                }
                case 2: {
                    final TextInputLayout thisInputLayout = new TextInputLayout(this);
                    final EditText editTextInput = new EditText(this);
                    editTextInput.setId(question.id);
                    editTextInput.setTag(question.pattern);
                    // Any edit clears the error shown on this field's input layout.
                    editTextInput.addTextChangedListener(new TextWatcher(){

                        @Override
                        public void afterTextChanged(Editable s2) {
                            thisInputLayout.setErrorEnabled(false);
                            thisInputLayout.setError(null);
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s2, int start2, int count2, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s2, int start2, int before, int count2) {
                        }
                    });
                    // Maps "te" to Android input types: 0 text with sentence capitals, 1 number, 2
                    // phone, 3 email address, 4 password, 5 signed decimal number, 6 text forced
                    // to upper case. Other values keep the EditText default.
                    switch (question.inputType) {
                        case 0: {
                            editTextInput.setInputType(16385);
                            break;
                        }
                        case 1: {
                            editTextInput.setInputType(2);
                            break;
                        }
                        case 2: {
                            editTextInput.setInputType(3);
                            break;
                        }
                        case 3: {
                            editTextInput.setInputType(1 | 32);
                            break;
                        }
                        case 4: {
                            editTextInput.setInputType(1 | 128);
                            break;
                        }
                        case 5: {
                            editTextInput.setInputType(12290);
                            break;
                        }
                        case 6: {
                            editTextInput.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
                            break;
                        }
                    }
                    if (question.maxLength != 0) {
                        // setFilters replaces the whole filter list, so for input type 6 the
                        // AllCaps filter is repeated next to the length limit. For example,
                        // maxLength 10 with type 6 gives both filters, while type 1 gives only the
                        // length limit.
                        editTextInput.setFilters(question.inputType == 6 ? new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(question.maxLength)} : new InputFilter[]{new InputFilter.LengthFilter(question.maxLength)});
                    }
                    if (DisplayInfo.getInstance().metrics.densityDpi >= 320) {
                        editTextInput.setTextSize(2, 18.0f);
                    } else {
                        editTextInput.setTextSize(2, 16.0f);
                    }
                    thisInputLayout.addView(editTextInput);
                    thisInputLayout.setHint(question.title);
                    if (this.savedAnswers.containsKey(question.id)) {
                        String savedData = this.savedAnswers.get(question.id);
                        if (!savedData.isEmpty()) {
                            editTextInput.setText(savedData);
                        }
                    }
                    // Adding the field to textInputs is what makes submitAnswers check and send
                    // it.
                    this.textInputs.add(editTextInput);
                    LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(-1, -2, 1.0f);
                    lp2.bottomMargin = this.spacingLarge;
                    lp2.leftMargin = -this.spacingTiny;
                    this.contentLayout.addView(thisInputLayout, lp2);
                    LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(-1, -2, 1.0f);
                    lp3.bottomMargin = this.spacingMedium;
                    lp3.leftMargin = 0;
                    lp3.rightMargin = 0;
                    lp3.topMargin = -this.spacingLarge;
                    if (question.description.isEmpty()) break;
                    TextView tDescription = new TextView(this);
                    tDescription.setText(question.description);
                    tDescription.setLayoutParams(lp3);
                    tDescription.setTextSize(2, (float) (DisplayInfo.getInstance().metrics.densityDpi >= 320 ? 16 : 12));
                    tDescription.setTextColor(this.getResources().getColor(R.color.hintColorClaro));
                    this.contentLayout.addView(tDescription);
                    break;
                }
                case 4: {
                    Question2 qrData = question;
                    // Type 4 inflates the scanner layout, a text input with a scan button, and
                    // gives its EditText the question's id and pattern tag.
                    LinearLayout qrLayout = (LinearLayout) ((LayoutInflater) this.getSystemService("layout_inflater")).inflate(R.layout.text_input_for_scanner_layout_view, null, false);
                    final TextInputLayout thisInputLayout2 = (TextInputLayout) qrLayout.findViewById(R.id.InpLayoutName);
                    final EditText editTextQR = (EditText) qrLayout.findViewById(R.id.editText);
                    editTextQR.setId(qrData.id);
                    editTextQR.setTag(qrData.pattern);
                    editTextQR.addTextChangedListener(new TextWatcher(){

                        @Override
                        public void afterTextChanged(Editable s2) {
                            thisInputLayout2.setErrorEnabled(false);
                            thisInputLayout2.setError(null);
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s2, int start2, int count2, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s2, int start2, int before, int count2) {
                        }
                    });
                    // The field is registered before its saved value is restored, and
                    // submitAnswers later reads the tags set below.
                    this.textInputs.add(editTextQR);
                    if (this.savedAnswers.containsKey(qrData.id)) {
                        String savedData = this.savedAnswers.get(qrData.id);
                        if (savedData != null && !savedData.isEmpty()) {
                            JSONArray patterns;
                            try {
                                // The same parse rules as in submitAnswers and onActivityResult: a
                                // pattern that is not a JSON array, or whose first item is not an
                                // object, means there is no pattern list.
                                patterns = new JSONArray(qrData.pattern);
                                if (patterns.getJSONObject(0) == null) {
                                    patterns = new JSONArray();
                                }
                            }
                            catch (Exception ignored) {
                                patterns = new JSONArray();
                            }
                            // Finds which pattern the saved raw code matches, so the field shows
                            // only its "data" group, the same way it did after the scan.
                            if (patterns.length() > 0) {
                                for (int k = 0; k < patterns.length(); ++k) {
                                    Pattern parser;
                                    Matcher result = null;
                                    String decoded = null;
                                    boolean matched;
                                    try {
                                        JSONObject value = patterns.getJSONObject(k);
                                        // A "des" of 0 means the pattern applies to the code as
                                        // stored; any other value means the code is decoded from
                                        // base64 (NO_WRAP) first.
                                        int des = value.has("des") ? value.getInt("des") : 0;
                                        String expression = value.has("exp") ? value.getString("exp") : "";
                                        parser = Pattern.compile(expression);
                                        if (des == 0) {
                                            result = parser.matcher(savedData);
                                            matched = result.find();
                                        } else {
                                            byte[] dataDecript = Base64.decode(savedData, 2);
                                            decoded = new String(dataDecript);
                                            matched = false;
                                        }
                                    }
                                    catch (Exception ignored) {
                                        // An invalid expression or invalid base64 text stops the
                                        // search, and the saved value is then shown as stored.
                                        break;
                                    }
                                    try {
                                        // Los códigos en base64 se validan ya decodificados
                                        if (decoded != null) {
                                            result = parser.matcher(decoded);
                                            matched = result.find();
                                        }
                                        if (!matched) continue;
                                        // group() throws when the expression has no group named
                                        // "data", and the catch treats that as a non-match.
                                        String extra = result.group("data");
                                        if (extra == null || extra.isEmpty()) continue;
                                        // On the first usable match, the raw code goes into the
                                        // extra tag and the pattern's index into the -1 tag, the
                                        // same as onActivityResult does after a scan.
                                        editTextQR.setTag(R.id.extra_info_tag, savedData);
                                        editTextQR.setTag(-1, k);
                                        savedData = extra;
                                        break;
                                    }
                                    catch (Exception ignored) {
                                    }
                                }
                            } else if (AppUtils.isEncoded(savedData)) {
                                editTextQR.setTag(R.id.extra_info_tag, savedData);
                                savedData = AppUtils.decode(savedData, null);
                            }
                            editTextQR.setText(savedData);
                        }
                    }
                    ImageView btnQR = (ImageView) qrLayout.findViewById(R.id.imageView_qr);
                    btnQR.setOnClickListener(new SafeClickListener(){

                        @Override
                        public void onSafeClick(View v) {
                            // The scanner activity receives type 3, an empty "cedula" and the
                            // field's pattern; the scanned code comes back through
                            // onActivityResult.
                            Intent intent = new Intent(NotificationQuestionActivity.this, QrScannerExtraInfoActivity.class);
                            intent.putExtra("type", 3);
                            intent.putExtra("cedula", "");
                            intent.putExtra("pattern", qrData.pattern);
                            // scanTarget is set before the scanner starts, so the result is
                            // written into this field rather than another QR field.
                            NotificationQuestionActivity.this.scanTarget = editTextQR;
                            NotificationQuestionActivity.this.startActivityForResult(intent, 2481);
                        }
                    });
                    IconDrawable icon = new IconDrawable(this);
                    icon.setIcon(IconResources.Icon.ic_scaner_lite);
                    int colorId;
                    switch (qrData.type) {
                        case 0: {
                            colorId = R.color.global;
                            break;
                        }
                        case 1: {
                            colorId = R.color.personal;
                            break;
                        }
                        case 2: {
                            colorId = R.color.special;
                            break;
                        }
                        default: {
                            colorId = R.color.special_grupo;
                        }
                    }
                    icon.setColor(this.getResources().getColor(colorId));
                    icon.setSizeDp(36);
                    btnQR.setImageDrawable(icon);
                    thisInputLayout2.setHint(qrData.title);
                    LinearLayout.LayoutParams lop = new LinearLayout.LayoutParams(-1, -2, 1.0f);
                    lop.bottomMargin = this.spacingLarge;
                    this.contentLayout.addView(qrLayout, lop);
                    LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(-1, -2, 1.0f);
                    lp3.bottomMargin = this.spacingMedium;
                    lp3.leftMargin = 0;
                    lp3.rightMargin = 0;
                    lp3.topMargin = -this.spacingLarge;
                    if (qrData.description.isEmpty()) break;
                    TextView tDescription = new TextView(this);
                    tDescription.setText(qrData.description);
                    tDescription.setLayoutParams(lp3);
                    tDescription.setTextSize(2, (float) (DisplayInfo.getInstance().metrics.densityDpi >= 320 ? 16 : 12));
                    tDescription.setTextColor(this.getResources().getColor(R.color.hintColorClaro));
                    this.contentLayout.addView(tDescription);
                    break;
                }
                // Type 3 is multi-line free text. Unlike type 2, it has no input type mapping and
                // only a length filter.
                case 3: {
                    final TextInputLayout thisInputLayout = new TextInputLayout(this);
                    final EditText editTextInput = new EditText(this);
                    editTextInput.setId(question.id);
                    editTextInput.setTag(question.pattern);
                    editTextInput.setSingleLine(false);
                    editTextInput.addTextChangedListener(new TextWatcher(){

                        @Override
                        public void afterTextChanged(Editable s2) {
                            thisInputLayout.setErrorEnabled(false);
                            thisInputLayout.setError(null);
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s2, int start2, int count2, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s2, int start2, int before, int count2) {
                        }
                    });
                    // IME_FLAG_NO_ENTER_ACTION: Enter on the keyboard inserts a new line instead
                    // of triggering an action.
                    editTextInput.setImeOptions(1073741824);
                    if (DisplayInfo.getInstance().metrics.densityDpi >= 320) {
                        editTextInput.setTextSize(2, 18.0f);
                    } else {
                        editTextInput.setTextSize(2, 16.0f);
                    }
                    thisInputLayout.addView(editTextInput);
                    this.textInputs.add(editTextInput);
                    thisInputLayout.setHint(question.title);
                    if (this.savedAnswers.containsKey(question.id)) {
                        String savedData = this.savedAnswers.get(question.id);
                        if (!savedData.isEmpty()) {
                            editTextInput.setText(savedData);
                        }
                    }
                    if (question.maxLength != 0) {
                        editTextInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(question.maxLength)});
                    }
                    LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(-1, -2, 1.0f);
                    lparams.bottomMargin = this.spacingLarge;
                    lparams.leftMargin = -this.spacingTiny;
                    this.contentLayout.addView(thisInputLayout, lparams);
                    LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(-1, -2, 1.0f);
                    lp3.bottomMargin = this.spacingMedium;
                    lp3.leftMargin = 0;
                    lp3.rightMargin = 0;
                    lp3.topMargin = -this.spacingLarge;
                    if (question.description.isEmpty()) break;
                    TextView tDescription = new TextView(this);
                    tDescription.setText(question.description);
                    tDescription.setLayoutParams(lp3);
                    tDescription.setTextSize(2, (float) (DisplayInfo.getInstance().metrics.densityDpi >= 320 ? 16 : 12));
                    tDescription.setTextColor(this.getResources().getColor(R.color.hintColorClaro));
                    this.contentLayout.addView(tDescription);
                    break;
                }
                // Type 5 is a read-only field that opens a single-choice list. It carries the
                // question's id and pattern tag but is not added to textInputs, so its answer is
                // only the option id in choiceAnswers.
                case 5: {
                    if (this.choiceAnswers == null) {
                        this.choiceAnswers = new HashMap<>();
                    }
                    final TextInputLayout thisInputLayout = new TextInputLayout(this);
                    final EditText editTextSelect = new EditText(this);
                    this.questionViews.put(question.id, editTextSelect);
                    // null marks no choice yet; a restored choice replaces it below.
                    this.choiceAnswers.put(question.id, null);
                    editTextSelect.setId(question.id);
                    editTextSelect.setTag(question.pattern);
                    editTextSelect.setFocusable(false);
                    editTextSelect.setSingleLine();
                    IconDrawable icon = new IconDrawable(this);
                    icon.setIcon(IconResources.Icon.ic_menu_down);
                    icon.setColor(ColorStateList.valueOf(this.getResources().getColor(R.color.optionColorListItem)).getDefaultColor());
                    icon.setSizeDp(12);
                    editTextSelect.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
                    editTextSelect.setOnLongClickListener(new View.OnLongClickListener(){

                        @Override
                        public boolean onLongClick(View v22) {
                            return true;
                        }
                    });
                    // Option labels in option order, handed to the list's click listener together
                    // with the question.
                    List selTemp = new ArrayList<>();
                    if (!question.options.isEmpty()) {
                        for (int y = 0; y < question.options.size(); ++y) {
                            selTemp.add(question.options.get(y).label);
                        }
                    }
                    editTextSelect.setOnClickListener(new ItemPickerClickListener(this, selTemp, thisInputLayout, editTextSelect, question));
                    if (DisplayInfo.getInstance().metrics.densityDpi >= 320) {
                        editTextSelect.setTextSize(2, 18.0f);
                    } else {
                        editTextSelect.setTextSize(2, 16.0f);
                    }
                    thisInputLayout.addView(editTextSelect);
                    thisInputLayout.setHint(question.title);
                    if (this.savedAnswers.containsKey(question.id)) {
                        String savedData = this.savedAnswers.get(question.id);
                        if (!savedData.isEmpty()) {
                            String selectedText = "";
                            try {
                                int z = 0;
                                while (z < question.options.size()) {
                                    // Restores by option id. For example, a saved "20" with
                                    // options 10 "Yes" and 20 "No" shows "No" and stores 20. An id
                                    // that matches no option leaves the text empty and the choice
                                    // null.
                                    if (question.options.get(z).id == Integer.valueOf(savedData).intValue()) {
                                        editTextSelect.setText(question.options.get(z).label);
                                        this.choiceAnswers.put(question.id, Integer.valueOf(savedData));
                                        selectedText = "".concat(question.options.get(z).label);
                                        break;
                                    }
                                    ++z;
                                }
                                editTextSelect.setText(selectedText);
                            }
                            catch (Exception exception) {
                            }
                        }
                    }
                    LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(-1, -2, 1.0f);
                    lparams.bottomMargin = this.spacingLarge;
                    lparams.leftMargin = -this.spacingTiny;
                    this.contentLayout.addView(thisInputLayout, lparams);
                    LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(-1, -2, 1.0f);
                    lp3.bottomMargin = this.spacingMedium;
                    lp3.leftMargin = 0;
                    lp3.rightMargin = 0;
                    lp3.topMargin = -this.spacingLarge;
                    if (question.description.isEmpty()) break;
                    TextView tDescription = new TextView(this);
                    tDescription.setText(question.description);
                    tDescription.setLayoutParams(lp3);
                    tDescription.setTextSize(2, (float) (DisplayInfo.getInstance().metrics.densityDpi >= 320 ? 16 : 12));
                    tDescription.setTextColor(this.getResources().getColor(R.color.hintColorClaro));
                    this.contentLayout.addView(tDescription);
                    break;
                }
                // Type 8 shows text only: a 1 dp divider line and an HTML-rendered title. It has
                // no input and adds nothing to any answer map.
                case 8: {
                    if (question.title.isEmpty()) break;
                    LinearLayout firmaLayout = new LinearLayout(this);
                    final LinearLayout firma = new LinearLayout(this);
                    // Full width, with a height of 1 dp converted to pixels.
                    firma.setLayoutParams(new LinearLayout.LayoutParams(-1, (int) TypedValue.applyDimension(1, 1.0f, this.getResources().getDisplayMetrics()), 1.0f));
                    firma.setBackgroundColor(ContextCompat.getColor(this, R.color.hintColorClaro));
                    this.contentLayout.addView(firma);
                    firmaLayout.setOrientation(1);
                    LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(-1, -2, 1.0f);
                    lp2.bottomMargin = this.spacingMedium;
                    lp2.leftMargin = 0;
                    lp2.rightMargin = 0;
                    lp2.topMargin = this.spacingMedium;
                    TextView tTitle = new TextView(this);
                    tTitle.setText(Html.fromHtml(question.title));
                    tTitle.setLayoutParams(lp2);
                    if (DisplayInfo.getInstance().metrics.densityDpi >= 320) {
                        tTitle.setTextSize(2, 16.0f);
                    } else {
                        tTitle.setTextSize(2, 12.0f);
                    }
                    tTitle.setTextColor(ContextCompat.getColor(this, R.color.hintColor));
                    tTitle.setLineSpacing(1.0f, 1.2f);
                    firmaLayout.addView(tTitle);
                    this.contentLayout.addView(firmaLayout);
                    break;
                }
                case 6: {
                    TextInputLayout inputLayout;
                    TextInputLayout inputLayout2;
                    TextInputLayout inputLayout3;
                    TextView titulo;
                    List<Region> stateArray;
                    EditText editTextSelect_state;
                    final LocationSelection locationSelection;
                    if (!question.title.isEmpty()) {
                        titulo = new TextView(this);
                        titulo.setText(question.title);
                        if (DisplayInfo.getInstance().metrics.densityDpi >= 320) {
                            titulo.setTextSize(2, 18.0f);
                        } else {
                            titulo.setTextSize(2, 16.0f);
                        }
                        titulo.setTextColor(this.getResources().getColor(R.color.hintColor));
                        this.contentLayout.addView(titulo);
                    }
                    if (!question.description.isEmpty()) {
                        TextView descripcion = new TextView(this);
                        descripcion.setText(question.description);
                        if (DisplayInfo.getInstance().metrics.densityDpi >= 320) {
                            descripcion.setTextSize(2, 16.0f);
                        } else {
                            descripcion.setTextSize(2, 12.0f);
                        }
                        descripcion.setTextColor(this.getResources().getColor(R.color.hintColorClaro));
                        this.contentLayout.addView(descripcion);
                    }
                    // Type 6 builds state, municipality and city pickers that are tied together
                    // through one LocationSelection.
                    locationSelection = new LocationSelection();
                    locationSelection.questionId = question.id;
                    // The entry starts active only if the question starts visible, so a hidden
                    // child location question is neither checked nor sent until its parent's
                    // choice shows it.
                    locationSelection.active = question.visible;
                    // An "nlm" of 1, 2 or 3 shows the first one, two or three levels, and "nlr"
                    // does the same for required levels. Any other value leaves those flags as
                    // LocationSelection sets them.
                    switch (question.locationLevels) {
                        case 1: {
                            locationSelection.showState = true;
                            locationSelection.showMunicipality = false;
                            locationSelection.showCity = false;
                            break;
                        }
                        case 2: {
                            locationSelection.showState = true;
                            locationSelection.showMunicipality = true;
                            locationSelection.showCity = false;
                            break;
                        }
                        case 3: {
                            locationSelection.showState = true;
                            locationSelection.showMunicipality = true;
                            locationSelection.showCity = true;
                            break;
                        }
                    }
                    switch (question.requiredLocationLevels) {
                        case 1: {
                            locationSelection.requireState = true;
                            locationSelection.requireMunicipality = false;
                            locationSelection.requireCity = false;
                            break;
                        }
                        case 2: {
                            locationSelection.requireState = true;
                            locationSelection.requireMunicipality = true;
                            locationSelection.requireCity = false;
                            break;
                        }
                        case 3: {
                            locationSelection.requireState = true;
                            locationSelection.requireMunicipality = true;
                            locationSelection.requireCity = true;
                            break;
                        }
                    }
                    inputLayout = new TextInputLayout(this);
                    editTextSelect_state = new EditText(this);
                    // All three pickers take the question id as their view id; the entry in
                    // addressAnswers is what tells them apart.
                    editTextSelect_state.setId(question.id);
                    editTextSelect_state.setFocusable(false);
                    IconDrawable icon = new IconDrawable(this);
                    icon.setIcon(IconResources.Icon.ic_menu_down);
                    icon.setColor(ColorStateList.valueOf(this.getResources().getColor(R.color.optionColorListItem)).getDefaultColor());
                    icon.setSizeDp(12);
                    editTextSelect_state.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
                    locationSelection.stateInput = editTextSelect_state;
                    inputLayout2 = new TextInputLayout(this);
                    final EditText editTextSelect_municipio = new EditText(this);
                    editTextSelect_municipio.setId(question.id);
                    editTextSelect_municipio.setFocusable(false);
                    // Municipality and city start disabled. Restoring a saved state or
                    // municipality below enables the next level.
                    editTextSelect_municipio.setEnabled(false);
                    IconDrawable iconM = new IconDrawable(this);
                    iconM.setIcon(IconResources.Icon.ic_menu_down);
                    iconM.setColor(ColorStateList.valueOf(this.getResources().getColor(R.color.optionColorListItem)).getDefaultColor());
                    iconM.setSizeDp(12);
                    editTextSelect_municipio.setCompoundDrawablesWithIntrinsicBounds(null, null, iconM, null);
                    locationSelection.municipalityInput = editTextSelect_municipio;
                    inputLayout3 = new TextInputLayout(this);
                    final EditText editTextSelect_city = new EditText(this);
                    editTextSelect_city.setId(question.id);
                    editTextSelect_city.setFocusable(false);
                    editTextSelect_city.setEnabled(false);
                    IconDrawable icon2 = new IconDrawable(this);
                    icon2.setIcon(IconResources.Icon.ic_menu_down);
                    icon2.setColor(ColorStateList.valueOf(this.getResources().getColor(R.color.optionColorListItem)).getDefaultColor());
                    icon2.setSizeDp(12);
                    editTextSelect_city.setCompoundDrawablesWithIntrinsicBounds(null, null, icon2, null);
                    locationSelection.cityInput = editTextSelect_city;
                    if (this.addressAnswers == null) {
                        this.addressAnswers = new ArrayList<>();
                    }
                    // Every location question gets an entry, even a hidden one. submitAnswers
                    // skips the entries that a parent's choice has hidden.
                    this.addressAnswers.add(locationSelection);
                    List<String> selTemp = new ArrayList<>();
                    List<String> selTempMunicipio = new ArrayList<>();
                    List<String> selTempCiudad = new ArrayList<>();
                    // The state list comes from the local database. The municipality and city
                    // lists start empty and are filled when a level is picked or restored.
                    stateArray = DatabaseHelper.getInstance(this).getDao().getStates(false);
                    ArrayList<Region> tempMunicipios = new ArrayList<Region>();
                    ArrayList<Region> tempCities = new ArrayList<Region>();
                    for (int idx = 0; idx < stateArray.size(); ++idx) {
                        selTemp.add(stateArray.get(idx).name);
                    }
                    // The three listeners share tempMunicipios, tempCities and their label lists,
                    // so the lists the next picker shows depend on the level chosen before it.
                    editTextSelect_state.setOnClickListener(new StatePickerClickListener(this, selTemp, inputLayout, stateArray, locationSelection, editTextSelect_state, editTextSelect_municipio, tempMunicipios, selTempMunicipio, editTextSelect_city, tempCities, selTempCiudad));
                    if (DisplayInfo.getInstance().metrics.densityDpi >= 320) {
                        editTextSelect_state.setTextSize(2, 18.0f);
                    } else {
                        editTextSelect_state.setTextSize(2, 16.0f);
                    }
                    inputLayout.addView(editTextSelect_state);
                    inputLayout.setHint(this.getString(R.string.states));
                    editTextSelect_municipio.setOnClickListener(new MunicipalityPickerClickListener(this, selTempMunicipio, inputLayout2, tempMunicipios, locationSelection, editTextSelect_municipio, editTextSelect_city, tempCities, selTempCiudad));
                    if (DisplayInfo.getInstance().metrics.densityDpi >= 320) {
                        editTextSelect_municipio.setTextSize(2, 18.0f);
                    } else {
                        editTextSelect_municipio.setTextSize(2, 16.0f);
                    }
                    inputLayout2.addView(editTextSelect_municipio);
                    inputLayout2.setHint(this.getString(R.string.municipality));
                    editTextSelect_city.setOnClickListener(new CityPickerClickListener(this, selTempCiudad, inputLayout3, tempCities, locationSelection, editTextSelect_city));
                    if (DisplayInfo.getInstance().metrics.densityDpi >= 320) {
                        editTextSelect_city.setTextSize(2, 18.0f);
                    } else {
                        editTextSelect_city.setTextSize(2, 16.0f);
                    }
                    inputLayout3.addView(editTextSelect_city);
                    inputLayout3.setHint(this.getString(R.string.cities));
                    // The saved value is the {"e","m","p"} object written by submitAnswers, stored
                    // as JSON text.
                    if (this.savedAnswers.containsKey(question.id)) {
                        JSONObject json;
                        try {
                            // A saved value that is not a JSON object leaves json null; the has()
                            // call below then throws into the outer catch, and nothing is
                            // restored.
                            json = new JSONObject(this.savedAnswers.get(question.id));
                        }
                        catch (JSONException exception) {
                            exception.printStackTrace();
                            json = null;
                        }
                        // Un error al restaurar el estado omite también municipio y ciudad
                        try {
                            // Saved numbers are region ids looked up in the dao's lists. For
                            // example, "e":3 selects the state whose id is 3. Ids not found are
                            // skipped.
                            int x = json.has("e") ? AppUtils.indexOfRegion(stateArray, json.getInt("e")) : -1;
                            try {
                                if (x > -1 && stateArray.size() > x) {
                                    Region stateBE = stateArray.get(x);
                                    locationSelection.stateId = stateBE.id;
                                    editTextSelect_state.setText(stateBE.name);
                                    editTextSelect_municipio.setEnabled(true);
                                    // The municipality list is reloaded for the restored state, so
                                    // the saved municipality id is looked up among that state's
                                    // municipalities only.
                                    tempMunicipios.clear();
                                    tempMunicipios.addAll(DatabaseHelper.getInstance(this).getDao().getMunicipalities(stateBE.id, false));
                                    selTempMunicipio.clear();
                                    for (int z = 0; z < tempMunicipios.size(); ++z) {
                                        selTempMunicipio.add(tempMunicipios.get(z).name);
                                    }
                                }
                                // Municipality and city are still tried when no state was
                                // restored, but their lists are empty then, so no id is found.
                                if (json.has("m")) {
                                    int y = AppUtils.indexOfRegion(tempMunicipios, json.getInt("m"));
                                    if (y > -1 && tempMunicipios.size() > y) {
                                        Region municipio = tempMunicipios.get(y);
                                        locationSelection.municipalityId = municipio.id;
                                        editTextSelect_municipio.setText(municipio.name);
                                        editTextSelect_city.setEnabled(true);
                                        tempCities.clear();
                                        // Cities are loaded using both the restored state id and
                                        // the municipality id.
                                        tempCities.addAll(DatabaseHelper.getInstance(this).getDao().getCities(locationSelection.stateId, municipio.id, false));
                                        selTempCiudad.clear();
                                        for (int k = 0; k < tempCities.size(); ++k) {
                                            selTempCiudad.add(tempCities.get(k).name);
                                        }
                                    }
                                }
                                if (json.has("p")) {
                                    int z = AppUtils.indexOfRegion(tempCities, json.getInt("p"));
                                    if (z > -1 && tempCities.size() > z) {
                                        Region ciudad = tempCities.get(z);
                                        locationSelection.cityId = ciudad.id;
                                        editTextSelect_city.setText(ciudad.name);
                                    }
                                }
                            }
                            catch (Exception municipio) {
                            }
                        }
                        catch (Exception state) {
                        }
                    }
                    LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(-1, -2, 1.0f);
                    lparams.bottomMargin = this.spacingLarge;
                    lparams.leftMargin = this.spacingTiny;
                    lparams.rightMargin = this.spacingTiny;
                    LinearLayout.LayoutParams lparams2 = new LinearLayout.LayoutParams(-1, -2, 1.0f);
                    lparams2.bottomMargin = this.spacingLarge;
                    lparams2.leftMargin = this.spacingTiny;
                    lparams2.rightMargin = this.spacingTiny;
                    lparams2.topMargin = this.spacingSmall;
                    // Only the levels that "nlm" asks for are added to the form; the other pickers
                    // are built but never shown.
                    if (locationSelection.showState) {
                        this.contentLayout.addView(inputLayout, lparams2);
                    }
                    if (locationSelection.showMunicipality) {
                        this.contentLayout.addView(inputLayout2, lparams);
                    }
                    if (!locationSelection.showCity) break;
                    this.contentLayout.addView(inputLayout3, lparams);
                    break;
                }
            }
            // Hides the questions that start invisible, by their view id; clearDependentAnswers
            // shows them again when their parent's matching option is chosen.
            if (!question.visible && this.contentLayout.findViewById(question.id) != null) {
                this.contentLayout.findViewById(question.id).setVisibility(8);
            }
        }
    }

    /**
     * Lee el id de la notificación desde el intent, la carga de la base de datos y
     * prepara las estructuras vacías. Si el intent no trae el id, cierra la
     * pantalla.
     */
    private void initFromIntent() {
        int notificationID = this.getIntent().getIntExtra("notification_id", -1);
        // finish() does not return, so the lookup below still runs; onCreate then stops if no
        // notification was found.
        if (notificationID == -1) {
            this.finish();
        }
        this.notification = DatabaseProvider.getInstance(this).getDao().getNotificationByServerId(notificationID);
        // textInputs, savedAnswers and questionViews are created here. choiceAnswers,
        // multiSelectAnswers and addressAnswers are created only when buildForm meets a question
        // that needs them.
        this.textInputs = new ArrayList<>();
        this.answersJson = "";
        this.savedAnswers = new HashMap<>();
        this.spacingLarge = (int) TypedValue.applyDimension(1, 20.0f, this.getResources().getDisplayMetrics());
        this.spacingSmall = (int) TypedValue.applyDimension(1, 10.0f, this.getResources().getDisplayMetrics());
        this.spacingMedium = (int) TypedValue.applyDimension(1, 15.0f, this.getResources().getDisplayMetrics());
        this.spacingTiny = (int) TypedValue.applyDimension(1, 5.0f, this.getResources().getDisplayMetrics());
        this.permissionResultReceived = false;
        this.questionViews = new HashMap<>();
    }

    /**
     * Indica si la pregunta con ese id está marcada como obligatoria.
     */
    private boolean isRequiredQuestion(Integer questionId) {
        Iterator<Question2> iterator = this.questions.iterator();
        while (iterator.hasNext()) {
            Question2 question = iterator.next();
            // Only "o" equal to 1 makes a question required, and only while it is shown: a child
            // hidden by its parent's choice is not asked. An unknown id returns false.
            if (question.id != questionId || question.required != 1 || !question.visible) continue;
            return true;
        }
        return false;
    }

    /**
     * Returns true only when the whole value matches the regular expression; elsewhere find() is
     * used, which accepts partial matches. An invalid expression throws PatternSyntaxException to
     * the caller.
     */
    private boolean matchesPattern(String pattern, String value) {
        Matcher matcher = Pattern.compile(pattern).matcher(value);
        return matcher.matches();
    }

    /**
     * Guarda la opción elegida, restaura el color del título de la pregunta y
     * evalúa la visibilidad de sus hijas.
     */
    private void onRadioChecked(Question2 question, RadioGroup group, int checkedId) {
        // checkedId is an option id, because each button takes its option's id. When
        // clearDependentAnswers clears a hidden group, this runs with -1 and hides that group's
        // children before -2 is stored.
        this.choiceAnswers.put(question.id, checkedId);
        View questionView = this.questionViews.get(question.id);
        if (questionView instanceof TextView) {
            ((TextView) questionView).setTextColor(this.defaultTextColors);
        }
        this.clearDependentAnswers(checkedId, question.id);
    }

    /**
     * Configura la toolbar y los botones. Los botones de confirmar llaman a
     * {@link #submitAnswers()} sólo si {@link #ensureLocation()} indica que se
     * puede obtener la ubicación.
     */
    private void initViews() {
        // Must run before buildForm, because it sets contentLayout and scrollContainer, which the
        // form and the error scrolling use.
        this.setContentView(R.layout.notification_question_view);
        this.setSupportActionBar((Toolbar) this.findViewById(R.id.toolbar));
        this.setTitle("");
        ImageView toolbar_back = (ImageView) this.findViewById(R.id.toolbar_back);
        IconDrawable icon = new IconDrawable(this);
        icon.setIcon(IconResources.Icon.ic_arrow_left);
        icon.setColor(ColorStateList.valueOf(this.getResources().getColor(R.color.textColor)).getDefaultColor());
        icon.setSizeDp(28);
        toolbar_back.setImageDrawable(icon);
        // The back arrow closes the screen without storing any answers.
        toolbar_back.setOnClickListener(new SafeClickListener(){

            @Override
            public void onSafeClick(View v) {
                NotificationQuestionActivity.this.finish();
            }
        });
        TextView textViewNotificaion_title = (TextView) this.findViewById(R.id.textView_title);
        TextView textViewNotificaion_body = (TextView) this.findViewById(R.id.textView_description);
        this.contentLayout = (LinearLayout) this.findViewById(R.id.content_data);
        this.scrollContainer = (ScrollView) this.findViewById(R.id.scrollView);
        ImageView toolbar_accept = (ImageView) this.findViewById(R.id.toolbar_accept);
        IconDrawable iconAccept = new IconDrawable(this);
        iconAccept.setIcon(IconResources.Icon.ic_check);
        iconAccept.setColor(ColorStateList.valueOf(this.getResources().getColor(R.color.textColor)).getDefaultColor());
        iconAccept.setSizeDp(28);
        toolbar_accept.setImageDrawable(iconAccept);
        // The toolbar check and the floating button run the same sequence: the location check
        // first, then submission.
        toolbar_accept.setOnClickListener(new SafeClickListener(){

            @Override
            public void onSafeClick(View v) {
                if (NotificationQuestionActivity.this.ensureLocation()) {
                    NotificationQuestionActivity.this.submitAnswers();
                }
            }
        });
        FloatingActionButton fabAccept = (FloatingActionButton) this.findViewById(R.id.floatingAddButton);
        IconDrawable icon2 = new IconDrawable(this);
        icon2.setIcon(IconResources.Icon.ic_check);
        icon2.setColor(ColorStateList.valueOf(this.getResources().getColor(R.color.white)).getDefaultColor());
        icon2.setSizeDp(28);
        fabAccept.setImageDrawable(icon2);
        fabAccept.setOnClickListener(new SafeClickListener(){

            @Override
            public void onSafeClick(View v) {
                if (NotificationQuestionActivity.this.ensureLocation()) {
                    NotificationQuestionActivity.this.submitAnswers();
                }
            }
        });
        textViewNotificaion_title.setTextColor(this.getResources().getColor(R.color.notification));
        fabAccept.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.notification));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 2481 is the request code the QR scan button uses, and -1 is RESULT_OK.
        if (requestCode == 2481 && resultCode == -1 && data.getExtras() != null) {
            JSONArray patterns;
            String code = data.getExtras().getString("barcode");
            String pattern = data.getExtras().getString("pattern");
            if (this.scanTarget != null) {
                // The raw code is shown first; the steps below replace it with the extracted part
                // or clear it.
                this.scanTarget.setText(code);
                boolean validated = false;
                try {
                    patterns = new JSONArray(pattern);
                    if (patterns.getJSONObject(0) == null) {
                        patterns = new JSONArray();
                    }
                }
                catch (Exception ignored) {
                    patterns = new JSONArray();
                }
                if (patterns.length() > 0) {
                    try {
                        // Follows the same rules as restoring a saved QR value: for each pattern,
                        // match the raw or base64-decoded code and take the first non-empty "data"
                        // group.
                        for (int i2 = 0; i2 < patterns.length(); ++i2) {
                            JSONObject value = patterns.getJSONObject(i2);
                            int des = value.has("des") ? value.getInt("des") : 0;
                            String expression = value.has("exp") ? value.getString("exp") : "";
                            Pattern parser = Pattern.compile(expression);
                            String extra;
                            if (des == 0) {
                                Matcher result = parser.matcher(code);
                                if (!result.find()) continue;
                                try {
                                    extra = result.group("data");
                                    if (extra == null || extra.isEmpty()) continue;
                                    this.scanTarget.setTag(R.id.extra_info_tag, code);
                                }
                                catch (Exception ignored) {
                                    continue;
                                }
                            } else {
                                try {
                                    byte[] dataDecript = Base64.decode(code, 2);
                                    Matcher result = parser.matcher(new String(dataDecript));
                                    if (!result.find()) continue;
                                    extra = result.group("data");
                                    if (extra == null || extra.isEmpty()) continue;
                                    this.scanTarget.setTag(R.id.extra_info_tag, code);
                                }
                                catch (Exception ignored) {
                                    continue;
                                }
                            }
                            try {
                                // The matched index goes into the -1 tag so that submitAnswers can
                                // reuse the same pattern to detect edits.
                                this.scanTarget.setTag(-1, i2);
                                code = extra;
                                validated = true;
                                break;
                            }
                            catch (Exception ignored) {
                            }
                        }
                        // A code that matches none of the patterns is rejected: the field ends up
                        // empty and both tags are cleared.
                        if (!validated) {
                            code = "";
                            this.scanTarget.setTag(R.id.extra_info_tag, "");
                            this.scanTarget.setTag(-1, null);
                        }
                    }
                    catch (Exception ignored) {
                    }
                } else if (AppUtils.isEncoded(code)) {
                    this.scanTarget.setTag(R.id.extra_info_tag, code);
                    code = AppUtils.decode(code, null);
                } else {
                    this.scanTarget.setTag(R.id.extra_info_tag, "");
                }
                // setText also fires the field's watcher, which clears any error, and the cursor
                // is then placed at the end.
                this.scanTarget.setText(code);
                this.scanTarget.requestFocus();
                this.scanTarget.setSelection(this.scanTarget.getText().toString().length());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initFromIntent must come first, because it loads the notification and creates the lists
        // and maps that buildForm fills.
        this.initFromIntent();
        // Without the stored notification there is no form to show.
        if (this.notification == null) {
            this.finish();
            return;
        }
        this.initViews();
        this.buildForm();
    }

    /**
     * Does nothing here: scanning runs in a separate activity started for result, so this screen
     * has no scanner to restart.
     */
    @Override
    public void restartScanner() {
    }

    @Override
    protected void onDestroy() {
        // Stops the last tracker that ensureLocation created.
        if (this.locationHelper != null) {
            this.locationHelper.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only results with request code 1113 are handled; other permission results are ignored.
        if (requestCode == 1113) {
            this.permissionResultReceived = true;
            // An empty result, or a first result other than granted (0), shows the not-granted
            // message. The form stays open, and ensureLocation asks again on the next accept.
            if (grantResults.length <= 0 || grantResults[0] != 0) {
                AppUtils.showMessage(this, this.getString(R.string.not_permission_granted));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checks location on every resume except the one right after a permission result, so a
        // denial does not immediately bring the request back.
        if (!this.permissionResultReceived) {
            this.ensureLocation();
        }
        this.permissionResultReceived = false;
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Any touch or key press on this screen restarts the shared inactivity timer.
        InactivityTimer.getInstance().reset();
    }
}
