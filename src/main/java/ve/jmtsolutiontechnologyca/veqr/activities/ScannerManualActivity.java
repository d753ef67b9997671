/*
 * Collects one value by hand and returns it to the calling activity as an Intent result: a
 * prefixed identity number (cedula), a free-form code checked against the register's configured
 * regex, or a numeric EAN code in report or market mode. A press on the accept button or the
 * floating button runs submitCedula, which reads, validates and normalizes the input. It then
 * calls lookupPersonName, which takes a name from the local database or fetches it through
 * NameLookupTask, and after that showConfirmDialog and continueFlow. continueFlow may open the
 * titular-or-minor dialog or ExtraInfoActivity, and onActivityResult folds their answers back in
 * before returnResult. The fields cedulaPrefix, cedulaNumber, personName and extraInfo are
 * rewritten along this path and read at the end. registerModel must be loaded in onCreate before
 * any view is built.
 */
package ve.jmtsolutiontechnologyca.veqr.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.activities.validation.AddMenorValidacion;
import ve.jmtsolutiontechnologyca.veqr.listeners.BarcodeListener;
import ve.jmtsolutiontechnologyca.veqr.location.LocationTracker;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.NameRecord;
import ve.jmtsolutiontechnologyca.veqr.model.RegexScannerManualModel;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.model.Report;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.utilities.SpinnerAdapter;
import thirdparty.html.HtmlParser;
import org.apache.commons.lang3.text.WordUtils;
import icons.drawable.core.IconDrawable;

/**
 * Implements BarcodeListener, although nothing is scanned here; the value comes from typed input
 * and from child activities.
 */
public class ScannerManualActivity extends AppCompatActivity implements BarcodeListener {

    /**
     * Loaded by the id in the "registerModelId" extra. When it is null the activity finishes at
     * once, and its config fields (regexManualModel, gps, cp, pm, ccq, qtsp, e) decide almost
     * every branch below.
     */
    private RegisterModel registerModel;
    /**
     * Set only when the intent carries an "idreporte" extra, so it can be null even when
     * fromReport is true.
     */
    private Report reportModel;

    /**
     * Taken from the "lat" and "lon" extras with 0.0 as the default, and forwarded to
     * AddMenorValidacion only when both are nonzero.
     */
    private double latitude, longitude;
    /**
     * cedulaPrefix starts as "V". cedulaNumber holds the zero-padded digits in plain mode or the
     * raw code in regex mode. An empty personName means no name is known. extraInfo holds a JSON
     * string or "".
     */
    private String cedulaPrefix, personName, cedulaNumber, extraInfo, scannedEanCode;
    /**
     * Parallel lists indexed together: the picker shows the label at index i, and choosing it
     * stores the value at the same index as the prefix.
     */
    private List<String> cedulaTypeLabels, cedulaTypeValues;
    /**
     * cedulaEdit is read in plain mode and codeEdit when a regex model is configured.
     * cedulaTypeEdit only displays the chosen prefix.
     */
    private EditText cedulaTypeEdit, cedulaEdit, codeEdit;
    private ProgressDialog progressDialog;
    /**
     * fromReport switches the screen to EAN entry. locationPermissionGranted is a one-shot flag
     * that lets the onResume following a permission dialog skip a new location request.
     */
    private Boolean fromReport, locationPermissionGranted;
    /**
     * Stays null until requestLocation runs. A non-null value also lets the confirm and titular
     * buttons move past the location step.
     */
    private LocationTracker locationHelper;

    /**
     * Background lookup of a person's name. It expects its parameters in the order URL first and
     * cedula second, and on success caches the name in the local database before showing the
     * confirmation.
     */
    private class NameLookupTask extends ServiceTask {
        /**
         * Stays false for a non-200 status, a body that fails to parse, or an "op" other than 1,
         * so every one of these outcomes ends with an empty name.
         */
        boolean found = false;

        protected HttpResponse doInBackground(String... strings) {
            return sendNameRequest(strings[0], strings[1]);
        }

        @Override
        protected void onPostExecute(HttpResponse result) {
            // The task is finished before the result is handled.
            super.finishTask();
            if (result.statusCode == 200) {
                try {
                    JSONObject obj = new JSONObject(result.body);
                    if (obj.getInt("op") == 1) {
                        personName = obj.getString("nombres");
                        NameRecord nameRecord = new NameRecord();
                        // Stores the cedula in the same form lookupPersonName searches for: raw in
                        // regex mode and prefixed otherwise, for example "V01234567". This lets
                        // the next findNameRecord for the same person find the row and skip the
                        // network.
                        nameRecord.cedula = registerModel.config.regexManualModel != null ? cedulaNumber : cedulaPrefix + cedulaNumber;
                        nameRecord.name = personName;
                        nameRecord.date = AppUtils.getCurrentDate();
                        DatabaseProvider.getInstance(ScannerManualActivity.this).getDao().insertNameRecord(nameRecord);
                        found = true;
                    }
                } catch (Exception ignored) {}
            }
            // Clears any value left over, so the confirmation never shows a stale name.
            if (!found) personName = "";
            try {
                // Wrapped in try so that a failing dismiss can't prevent the confirmation dialog
                // from appearing.
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
            } catch (Exception ignored) {}
            // The confirmation is shown whether or not a name was found; without a name, the
            // message shows only the number.
            showConfirmDialog(0);
        }
    }

    public void onBackPressed() {
        // The result is set before super finishes the activity, so the caller receives it.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initFromIntent must run before the null check, because it is what loads registerModel.
        // setupViews dereferences registerModel throughout, so it runs only in the else branch.
        super.onCreate(savedInstanceState);
        initFromIntent();
        if (registerModel == null) {
            Toast.makeText(this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            setupViews();
        }
    }

    protected void onDestroy() {
        // Closes a progress dialog opened by lookupPersonName that is still showing when the
        // activity goes away.
        super.onDestroy();
        try {
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        } catch (Exception ignored) {}
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For request 1113 the flag is set whatever the user chose, so the onResume that follows
        // the permission dialog doesn't ask again. A denial only shows a message.
        if (requestCode == 1113) {
            locationPermissionGranted = true;
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                AppUtils.showMessage(this, getString(R.string.not_permission_granted));
            }
        }
    }

    protected void onResume() {
        super.onResume();
        // When config.gps is 1, a new location request runs on every resume except the one right
        // after a permission result. The flag is cleared afterwards, so only that single resume is
        // skipped.
        if (!locationPermissionGranted && registerModel != null && registerModel.config.gps == 1) {
            requestLocation();
        }
        locationPermissionGranted = false;
    }

    public void onUserInteraction() {
        super.onUserInteraction();
        // Each touch or key press restarts the shared inactivity countdown.
        InactivityTimer.getInstance().reset();
    }

    /**
     * Manual entry has no camera preview, so this callback does nothing.
     */
    @Override
    public void restartScanner() {
    }

    /**
     * Posts the cedula and register id as form fields, together with a screen name and a token
     * that are both built from the session user's id with the letter "P" and a current timestamp.
     * It returns the response as is and is called only from NameLookupTask's background step.
     */
    private HttpResponse sendNameRequest(String url, String cedula) {
        HashMap<String, String> params = new HashMap<>();
        params.put("screenname", "P" + AppSession.getInstance().user.id);
        params.put("token", AppUtils.generateToken(this, AppSession.getInstance().user.id, "P"));
        params.put("current_timestamp", AppUtils.getCurrentTimestamp());
        params.put("cedula", cedula);
        params.put("rid", registerModel.id);
        params.put("carnet", "");
        HttpClient client = new HttpClient();
        return client.post(url, params);
    }

    private void requestLocation() {
        // The previous tracker is stopped first, so at most one runs at a time. While location
        // can't be had yet, the user is asked for what is missing.
        if (locationHelper != null) locationHelper.stop();
        locationHelper = new LocationTracker(this);
        if (!locationHelper.isReady()) locationHelper.requestLocation(this);
    }

    /**
     * Picks between three paths. In regex mode with isCedula other than 1 there is no name to look
     * up, so the confirmation opens directly. With no cached name and a network, a blocking
     * progress dialog opens and a NameLookupTask is queued. Otherwise the cached name, or "" when
     * there is none, is used, for example when the device is offline and the number is new.
     */
    private void lookupPersonName(String cedula) {
        personName = "";
        NameRecord existingRecord = DatabaseProvider.getInstance(this).getDao().findNameRecord(cedula);
        if (registerModel.config.regexManualModel != null && registerModel.config.regexManualModel.isCedula != 1) {
            showConfirmDialog(0);
        } else if ((existingRecord == null || existingRecord.name.isEmpty()) && AppUtils.isNetworkAvailable(this)) {
            // Made non-cancelable so the user can't act until the task's onPostExecute dismisses
            // it.
            progressDialog = ProgressDialog.show(this, getString(R.string.load_data_prog_title),
                    getString(R.string.checking_data), true);
            progressDialog.setCancelable(false);
            // The request tag joins a fixed text with the cedula, for example
            // "obtenerNameV01234567".
            RequestManager.getInstance().enqueue(
                    new ServiceRequest(
                            new NameLookupTask(), "obtenerName" + cedula,
                            ServiceRequest.RequestPriority.MEDIUM,
                            getResources().getString(R.string.service_url) + "registro/especial/obtener/nombres",
                            cedula
                    )
            );
        } else {
            if (existingRecord != null) personName = existingRecord.name;
            showConfirmDialog(0);
        }
    }

    /**
     * Runs after the user confirms. pm == 1 asks titular-or-minor first. Otherwise, when questions
     * or config.e (the form questions) hold anything besides "[]" and ccq is 0, ExtraInfoActivity collects answers
     * under request 8924. In every other case the result is returned at once.
     */
    private void continueFlow() {
        if (registerModel.config.pm == 1) {
            // The cedula handed on is raw in regex mode and prefix plus number otherwise, matching
            // what returnResult reports.
            showMinorDialog(registerModel.config.regexManualModel != null ? cedulaNumber : cedulaPrefix + cedulaNumber);
        } else if ((!registerModel.questions.isEmpty() && !registerModel.questions.contentEquals("[]")
                || !registerModel.config.e.isEmpty() && !registerModel.config.e.contentEquals("[]"))
                && registerModel.config.ccq == 0) {
            Intent intent = new Intent(this, ExtraInfoActivity.class);
            // config.e wins over questions when both are present. is_questions tells
            // ExtraInfoActivity which one it got: 0 for config.e, 1 for questions.
            if (!registerModel.config.e.isEmpty() && !registerModel.config.e.contentEquals("[]")) {
                intent.putExtra("questions", registerModel.config.e);
                intent.putExtra("is_questions", 0);
            } else {
                intent.putExtra("questions", registerModel.questions);
                intent.putExtra("is_questions", 1);
            }
            intent.putExtra("cedula", registerModel.config.regexManualModel != null ? cedulaNumber : cedulaPrefix + cedulaNumber);
            intent.putExtra("type", registerModel.type);
            intent.putExtra("register_id", registerModel.id);
            // The register color is passed on only when cp is set, so ExtraInfoActivity otherwise
            // keeps its own colors.
            if (!registerModel.config.cp.isEmpty()) intent.putExtra("color", registerModel.config.cp);
            startActivityForResult(intent, 8924);
        } else {
            returnResult();
        }
    }

    /**
     * The steps run in order. Input is read first, then validateInput may rewrite cedulaNumber,
     * for example by padding it, and only the validated form is looked up. The prefix is added
     * only in plain mode.
     */
    private void submitCedula() {
        readCedulaInput();
        if (validateInput()) {
            lookupPersonName(registerModel.config.regexManualModel == null
                    ? cedulaPrefix + cedulaNumber : cedulaNumber);
        }
    }

    /**
     * Left-pads to at least 8 characters: "1234567" becomes "01234567", an empty string becomes
     * "00000000", and strings of 8 or more come back unchanged.
     */
    private String padWithZeros(String cedula) {
        while (cedula.length() < 8) cedula = "0" + cedula;
        return cedula;
    }

    private void readCedulaInput() {
        // Plain mode pads the typed digits to 8. Regex mode keeps the code exactly as typed, so
        // the regex sees the raw text.
        cedulaNumber = registerModel.config.regexManualModel == null
                ? padWithZeros(cedulaEdit.getText().toString())
                : codeEdit.getText().toString();
    }

    /**
     * Resets all per-screen state from the launching intent and resources. registerModel can come
     * back null here, which onCreate treats as an expired register.
     */
    private void initFromIntent() {
        cedulaTypeLabels = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.cedula_type_array)));
        cedulaTypeValues = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.cedula_type_array_value)));
        fromReport = getIntent().getBooleanExtra("from_qr_reporte", false);
        cedulaPrefix = "V";
        extraInfo = "";
        personName = "";
        latitude = getIntent().getDoubleExtra("lat", 0.0);
        longitude = getIntent().getDoubleExtra("lon", 0.0);
        registerModel = DatabaseProvider.getInstance(this).getDao().getRegisterModel(getIntent().getStringExtra("registerModelId"));
        scannedEanCode = "";
        String reportId = getIntent().getStringExtra("idreporte");
        if (reportId != null) reportModel = DatabaseProvider.getInstance(this).getDao().getReport(reportId);
        locationPermissionGranted = false;
    }

    @SuppressLint("DefaultLocale")
    private boolean validateInput() {
        if (registerModel.config.regexManualModel != null) {
            if (!Pattern.compile(registerModel.config.regexManualModel.expression).matcher(cedulaNumber).matches()) {
                AppUtils.showMessage(this, getString(R.string.validate_general));
                codeEdit.requestFocus();
                return false;
            }
            try {
                if (registerModel.config.regexManualModel.isCedula == 1) {
                    // A value that doesn't start with V or E gets the prefix that
                    // AppUtils.getCedulaPrefix returns for it, prepended.
                    if (cedulaNumber.charAt(0) != 'V' && cedulaNumber.charAt(0) != 'E') {
                        cedulaNumber = AppUtils.getCedulaPrefix(cedulaNumber).concat(cedulaNumber);
                    }
                    // Pads the digits after the letter to 8. For example "V123456" (7 characters)
                    // becomes "V" + "00123456" = "V00123456". Any exception, such as from an empty
                    // value or a non-numeric tail, is swallowed and leaves cedulaNumber as it
                    // stood at that point.
                    if (cedulaNumber.length() < 9) {
                        cedulaNumber = cedulaNumber.substring(0, 1)
                                .concat(String.format("%08d", Integer.valueOf(cedulaNumber.substring(1))));
                    }
                }
            } catch (Exception ignored) {}
        } else if (!AppUtils.isValidCedula(cedulaPrefix, cedulaNumber)) {
            AppUtils.showMessage(this, getString(R.string.validate_cedula));
            cedulaEdit.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Returns false so the touch is not consumed and the field's click listener still opens the
     * type picker.
     */
    private boolean onCedulaTypeTouch(View v, MotionEvent event) {
        cedulaTypeEdit.requestFocus();
        return false;
    }

    private void returnResult() {
        // Results are written onto the intent that launched this activity, and that intent is
        // returned as the RESULT_OK data. "name" is added only when non-empty. "extra_info" is
        // always present, possibly as "".
        if (registerModel.config.regexManualModel == null)
            getIntent().putExtra("cedula", cedulaPrefix + cedulaNumber);
        else
            getIntent().putExtra("cedula", cedulaNumber);
        if (!personName.isEmpty()) {
            getIntent().putExtra("name", personName);
        }
        getIntent().putExtra("extra_info", extraInfo);
        setResult(RESULT_OK, getIntent());
        finish();
    }

    private void setupViews() {
        // Builds the toolbar buttons, picks which of the three input panels (EAN, cedula, regex
        // code) is visible, and tints the controls by report color, register type and cp.
        setContentView(R.layout.scanner_manual_view);
        Toolbar appBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(appBar);
        setTitle("");

        ImageView backButton = (ImageView) findViewById(R.id.toolbar_back);
        IconDrawable backIcon = new IconDrawable(this);
        backIcon.setIcon(IconResources.Icon.ic_arrow_left);
        backIcon.setColor(getResources().getColor(R.color.textColor));
        backIcon.setSizeDp(36);
        backButton.setImageDrawable(backIcon);
        // Cancels the same way as the system back key.
        backButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        ImageView qrButton = (ImageView) findViewById(R.id.imageView_qr);
        // Tints the scanner icon with the report color, else the register's cp color, else the
        // global color. The blocks further down replace this icon in every branch except register
        // type 2 with cp set.
        if (fromReport) {
            if (reportModel == null || reportModel.color == null || reportModel.color.isEmpty()) {
                IconDrawable qrIcon = new IconDrawable(this);
                qrIcon.setIcon(IconResources.Icon.ic_scaner_lite);
                qrIcon.setColor(getResources().getColor(R.color.global));
                qrIcon.setSizeDp(36);
                qrButton.setImageDrawable(qrIcon);
            } else {
                IconDrawable qrIcon2 = new IconDrawable(this);
                qrIcon2.setIcon(IconResources.Icon.ic_scaner_lite);
                qrIcon2.setColor(ColorStateList.valueOf(Color.parseColor(reportModel.color)).getDefaultColor());
                qrIcon2.setSizeDp(36);
                qrButton.setImageDrawable(qrIcon2);
            }
        } else if (registerModel.config.cp.isEmpty()) {
            IconDrawable qrIcon3 = new IconDrawable(this);
            qrIcon3.setIcon(IconResources.Icon.ic_scaner_lite);
            qrIcon3.setColor(getResources().getColor(R.color.global));
            qrIcon3.setSizeDp(36);
            qrButton.setImageDrawable(qrIcon3);
        } else {
            IconDrawable qrIcon4 = new IconDrawable(this);
            qrIcon4.setIcon(IconResources.Icon.ic_scaner_lite);
            qrIcon4.setColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)).getDefaultColor());
            qrIcon4.setSizeDp(36);
            qrButton.setImageDrawable(qrIcon4);
        }
        qrButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Finishes with result code 3 and no data.
                setResult(3);
                finish();
            }
        });

        ImageView acceptButton = (ImageView) findViewById(R.id.toolbar_accept);
        IconDrawable acceptIcon = new IconDrawable(this);
        acceptIcon.setIcon(IconResources.Icon.ic_check);
        acceptIcon.setColor(getResources().getColor(R.color.textColor));
        acceptIcon.setSizeDp(36);
        acceptButton.setImageDrawable(acceptIcon);
        // In report mode, and for the register whose id equals the mercado string, the EAN field
        // is read. Every other register goes through the cedula path.
        acceptButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (fromReport) {
                    EditText editText = (EditText) ScannerManualActivity.this.findViewById(R.id.editText_codeEan);
                    scannedEanCode = editText.getText().toString();
                    finishWithEanCode(scannedEanCode);
                } else if (registerModel.id.contentEquals(getString(R.string.mercado))) {
                    EditText editText2 = (EditText) ScannerManualActivity.this.findViewById(R.id.editText_codeEan);
                    scannedEanCode = editText2.getText().toString();
                    finishWithEanCode(scannedEanCode);
                } else {
                    submitCedula();
                }
            }
        });

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.floatingAddButton);
        // Performs the same action as the toolbar accept button.
        fab.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (fromReport) {
                    EditText editText = (EditText) ScannerManualActivity.this.findViewById(R.id.editText_codeEan);
                    scannedEanCode = editText.getText().toString();
                    finishWithEanCode(scannedEanCode);
                } else if (registerModel.id.contentEquals(getString(R.string.mercado))) {
                    EditText editText2 = (EditText) ScannerManualActivity.this.findViewById(R.id.editText_codeEan);
                    scannedEanCode = editText2.getText().toString();
                    finishWithEanCode(scannedEanCode);
                } else {
                    submitCedula();
                }
            }
        });

        cedulaTypeEdit = (EditText) findViewById(R.id.cedulaType_edit);
        cedulaTypeEdit.setOnTouchListener((v, event) -> onCedulaTypeTouch(v, event));
        // Hides the keyboard and lists the labels. Choosing row "which" puts the value at that
        // index into both the field and cedulaPrefix.
        cedulaTypeEdit.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                AppUtils.hideKeyboard(ScannerManualActivity.this);
                SpinnerAdapter adapter = new SpinnerAdapter(ScannerManualActivity.this,
                        R.layout.adapter_spinner_row, cedulaTypeLabels, cedulaTypeLabels.get(0));
                AlertDialog.Builder builder = new AlertDialog.Builder(ScannerManualActivity.this);
                builder.setTitle(Html.fromHtml("<font color='#70d1c5'>"
                        + ScannerManualActivity.this.getString(R.string.cedulatype_default) + "</font>"));
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cedulaTypeEdit.setText(cedulaTypeValues.get(which));
                        cedulaPrefix = cedulaTypeValues.get(which);
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });
        // The field shows the first value at start. cedulaPrefix is set separately in
        // initFromIntent, and the picker or the watcher below can change it later.
        cedulaTypeEdit.setText(cedulaTypeValues.get(0));

        cedulaEdit = (EditText) findViewById(R.id.editText_cedula);
        codeEdit = (EditText) findViewById(R.id.editText_code);
        cedulaEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Typing "85000000", for example, switches the type to "E" when the values list
            // contains it. Lower numbers leave the current type as it is.
            public void afterTextChanged(Editable s) {
                String cedula = s.toString();
                // Numbers from 80000000 up switch the type to "E"
                if (!cedula.isEmpty() && Integer.parseInt(cedula) >= 80000000) {
                    // indexOf returns -1 when "E" is not among the values, and then nothing
                    // changes.
                    int idx = cedulaTypeValues.indexOf("E");
                    if (idx != -1) {
                        cedulaTypeEdit.setText(cedulaTypeValues.get(idx));
                        cedulaPrefix = cedulaTypeValues.get(idx);
                    }
                }
            }
        });

        TextView headerTitle = (TextView) findViewById(R.id.textView_header_title);
        TextView headerDesc = (TextView) findViewById(R.id.textView_header_description);

        // In report mode the report color, or global when the report or its color is missing,
        // tints the floating button, the header title and the scanner icon.
        if (fromReport) {
            if (reportModel == null || reportModel.color == null || reportModel.color.isEmpty()) {
                fab.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.global));
                headerTitle.setTextColor(getResources().getColor(R.color.global));
                IconDrawable qrIcon2 = new IconDrawable(this);
                qrIcon2.setIcon(IconResources.Icon.ic_scaner_lite);
                qrIcon2.setColor(getResources().getColor(R.color.global));
                qrIcon2.setSizeDp(36);
                qrButton.setImageDrawable(qrIcon2);
            } else {
                ColorStateList colorTint = ColorStateList.valueOf(Color.parseColor(reportModel.color));
                fab.setBackgroundTintList(colorTint);
                headerTitle.setTextColor(colorTint.getDefaultColor());
                IconDrawable qrIcon3 = new IconDrawable(this);
                qrIcon3.setIcon(IconResources.Icon.ic_scaner_lite);
                qrIcon3.setColor(colorTint.getDefaultColor());
                qrIcon3.setSizeDp(36);
                qrButton.setImageDrawable(qrIcon3);
            }
        } else {
            // Without a report, the register type picks the default color: 0 global, 1 personal, 2
            // special, any other value special_grupo. A non-empty cp overrides the button and
            // title colors.
            switch (registerModel.type) {
                case 0:
                    if (registerModel.config.cp.isEmpty()) {
                        fab.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.global));
                        headerTitle.setTextColor(getResources().getColor(R.color.global));
                    } else {
                        ColorStateList c = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                        fab.setBackgroundTintList(c);
                        headerTitle.setTextColor(c.getDefaultColor());
                    }
                    IconDrawable qrIconGlobal = new IconDrawable(this);
                    qrIconGlobal.setIcon(IconResources.Icon.ic_scaner_lite);
                    qrIconGlobal.setColor(getResources().getColor(R.color.global));
                    qrIconGlobal.setSizeDp(36);
                    qrButton.setImageDrawable(qrIconGlobal);
                    headerTitle.setText(R.string.main_global);
                    break;
                case 1:
                    if (registerModel.config.cp.isEmpty()) {
                        fab.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.personal));
                        headerTitle.setTextColor(getResources().getColor(R.color.personal));
                    } else {
                        ColorStateList c2 = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                        fab.setBackgroundTintList(c2);
                        headerTitle.setTextColor(c2.getDefaultColor());
                    }
                    IconDrawable qrIconPersonal = new IconDrawable(this);
                    qrIconPersonal.setIcon(IconResources.Icon.ic_scaner_lite);
                    qrIconPersonal.setColor(getResources().getColor(R.color.personal));
                    qrIconPersonal.setSizeDp(36);
                    qrButton.setImageDrawable(qrIconPersonal);
                    headerTitle.setText(R.string.main_personal);
                    break;
                case 2:
                    if (registerModel.config.cp.isEmpty()) {
                        // For the familia register only the scanner icon is tinted; the floating
                        // button and title keep the layout's colors.
                        if (registerModel.id.contentEquals(getString(R.string.familia))) {
                            IconDrawable qrIconSpecial = new IconDrawable(this);
                            qrIconSpecial.setIcon(IconResources.Icon.ic_scaner_lite);
                            qrIconSpecial.setColor(getResources().getColor(R.color.special_familia));
                            qrIconSpecial.setSizeDp(36);
                            qrButton.setImageDrawable(qrIconSpecial);
                        } else {
                            fab.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special));
                            headerTitle.setTextColor(getResources().getColor(R.color.special));
                            IconDrawable qrIconSpecial2 = new IconDrawable(this);
                            qrIconSpecial2.setIcon(IconResources.Icon.ic_scaner_lite);
                            qrIconSpecial2.setColor(getResources().getColor(R.color.special));
                            qrIconSpecial2.setSizeDp(36);
                            qrButton.setImageDrawable(qrIconSpecial2);
                        }
                    } else {
                        ColorStateList c3 = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                        fab.setBackgroundTintList(c3);
                        headerTitle.setTextColor(c3.getDefaultColor());
                    }
                    headerTitle.setText(R.string.main_global);
                    break;
                default:
                    if (registerModel.config.cp.isEmpty()) {
                        fab.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special_grupo));
                        headerTitle.setTextColor(getResources().getColor(R.color.special_grupo));
                        IconDrawable qrIcon5 = new IconDrawable(this);
                        qrIcon5.setIcon(IconResources.Icon.ic_scaner_lite);
                        qrIcon5.setColor(getResources().getColor(R.color.special_grupo));
                        qrIcon5.setSizeDp(36);
                        qrButton.setImageDrawable(qrIcon5);
                    } else {
                        ColorStateList c4 = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                        fab.setBackgroundTintList(c4);
                        headerTitle.setTextColor(c4.getDefaultColor());
                        IconDrawable qrIcon6 = new IconDrawable(this);
                        qrIcon6.setIcon(IconResources.Icon.ic_scaner_lite);
                        qrIcon6.setColor(c4.getDefaultColor());
                        qrIcon6.setSizeDp(36);
                        qrButton.setImageDrawable(qrIcon6);
                    }
                    break;
            }
        }

        if (fromReport) {
            // Without an "idreporte" extra there is no report, and the description stays empty.
            if (reportModel != null) headerDesc.setText(HtmlParser.parse(reportModel.description).text());
            headerTitle.setText(getString(R.string.reportes));
            findViewById(R.id.ll_code_ean).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_cedula).setVisibility(View.GONE);
        } else {
            // For the mercado register the EAN panel replaces the cedula panel. When a regex model
            // is also set, the block below hides the EAN panel again and shows the code panel
            // instead.
            if (registerModel.id.contentEquals(getString(R.string.mercado))) {
                headerTitle.setText(getString(R.string.reportes));
                findViewById(R.id.ll_code_ean).setVisibility(View.VISIBLE);
                findViewById(R.id.ll_cedula).setVisibility(View.GONE);
            }
            if (registerModel.config.regexManualModel != null) {
                TextInputLayout textInputLayout = (TextInputLayout) findViewById(R.id.til_code);
                textInputLayout.setHint(registerModel.config.regexManualModel.text);
                // typeKeyboard values 0 to 5 choose the keyboard for the code field. Any other
                // value leaves the layout's input type.
                switch (registerModel.config.regexManualModel.typeKeyboard) {
                    case 0:
                        codeEdit.setInputType(InputType.TYPE_CLASS_TEXT
                                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                        break;
                    case 1:
                        codeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                        break;
                    case 2:
                        codeEdit.setInputType(InputType.TYPE_CLASS_PHONE);
                        break;
                    case 3:
                        codeEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                        break;
                    case 4:
                        codeEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        break;
                    case 5:
                        codeEdit.setInputType(InputType.TYPE_CLASS_NUMBER
                                | InputType.TYPE_NUMBER_FLAG_SIGNED
                                | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        break;
                }
                findViewById(R.id.ll_code_ean).setVisibility(View.GONE);
                findViewById(R.id.ll_cedula).setVisibility(View.GONE);
                findViewById(R.id.ll_code).setVisibility(View.VISIBLE);
                // A limit of 0 means no length filter is installed.
                if (registerModel.config.regexManualModel.limitesCaracteres != 0) {
                    codeEdit.setFilters(new InputFilter[]{
                            new InputFilter.LengthFilter(registerModel.config.regexManualModel.limitesCaracteres)
                    });
                }
            }
            // The register description arrives as HTML and is shown as plain text.
            headerDesc.setText(HtmlParser.parse(registerModel.description).text());
        }
    }

    private void showConfirmDialog(int type) {
        // Skips building a dialog once the activity is finishing, for example when a name lookup
        // completes after the user has left.
        if (isFinishing()) return;
        View dialogView = ((LayoutInflater) getSystemService("layout_inflater")).inflate(R.layout.dialog_layout, null);
        dialogView.findViewById(R.id.lay_img).setVisibility(View.GONE);
        dialogView.findViewById(R.id.lay_text).setVisibility(View.VISIBLE);
        LinearLayout btnAccept = (LinearLayout) dialogView.findViewById(R.id.button_accept_t);
        LinearLayout btnCancel = (LinearLayout) dialogView.findViewById(R.id.button_cancel_t);
        btnCancel.setVisibility(View.VISIBLE);
        String message = "";
        String title = "";
        int imgRes = 0;

        switch (type) {
            // Only type 0 builds a message. In plain mode the text is the confirm string, the
            // fully capitalized name, and the prefix plus number in parentheses. In regex mode
            // with isCedula 1 the number already starts with its letter, so no prefix is added. A
            // regex code that is not a cedula is shown without any name.
            case 0:
                if (registerModel.config.regexManualModel != null && registerModel.config.regexManualModel.isCedula != 1) {
                    message = getString(R.string.manual_confirm_general) + " (" + cedulaNumber + ") ?";
                } else {
                    String cedulaDisplay = registerModel.config.regexManualModel == null
                            ? " (" + cedulaPrefix
                            : " (";
                    message = getString(R.string.manual_confirm) + " " + WordUtils.capitalizeFully(personName) + cedulaDisplay + cedulaNumber + ") ?";
                }
                title = getString(R.string.confirm);
                imgRes = R.drawable.info_ico;
                break;
        }

        TextView titleView = (TextView) dialogView.findViewById(R.id.textView_title);
        titleView.setText(title);
        // Colors the accept button and title by register type, using cp when it is set. Every
        // branch ends with its own break.
        switch (registerModel.type) {
            case 0:
                if (registerModel.config.cp.isEmpty()) {
                    btnAccept.setBackgroundColor(getResources().getColor(R.color.global));
                    titleView.setTextColor(getResources().getColor(R.color.global));
                    break;
                } else {
                    ColorStateList c = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                    btnAccept.setBackgroundColor(c.getDefaultColor());
                    titleView.setTextColor(c);
                    break;
                }
            case 1:
                if (registerModel.config.cp.isEmpty()) {
                    btnAccept.setBackgroundColor(getResources().getColor(R.color.personal));
                    titleView.setTextColor(getResources().getColor(R.color.personal));
                    break;
                } else {
                    ColorStateList c2 = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                    btnAccept.setBackgroundColor(c2.getDefaultColor());
                    titleView.setTextColor(c2);
                    break;
                }
            case 2:
                if (registerModel.config.cp.isEmpty()) {
                    btnAccept.setBackgroundColor(getResources().getColor(R.color.special));
                    titleView.setTextColor(getResources().getColor(R.color.special));
                    break;
                } else {
                    ColorStateList c3 = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                    btnAccept.setBackgroundColor(c3.getDefaultColor());
                    titleView.setTextColor(c3);
                    break;
                }
            default:
                if (registerModel.config.cp.isEmpty()) {
                    btnAccept.setBackgroundColor(getResources().getColor(R.color.special_grupo));
                    titleView.setTextColor(getResources().getColor(R.color.special_grupo));
                    break;
                } else {
                    ColorStateList c4 = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                    btnAccept.setBackgroundColor(c4.getDefaultColor());
                    titleView.setTextColor(c4);
                    break;
                }
        }

        ((TextView) dialogView.findViewById(R.id.textView_message)).setText(Html.fromHtml(message));
        ImageView imgView = (ImageView) dialogView.findViewById(R.id.imageView_img);
        if (imgRes != 0) {
            imgView.setImageResource(imgRes);
        } else {
            imgView.setVisibility(View.GONE);
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);
        AlertDialog dialog = dialogBuilder.create();
        // A transparent window background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnAccept.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialog.dismiss();
                if (type == 0) {
                    dialog.dismiss();
                    // When gps is 1 and no tracker exists yet, confirming only starts location
                    // tracking and the flow stops. A later confirmation, once locationHelper is
                    // set, goes on to continueFlow.
                    if (registerModel.config.gps == 1 && locationHelper == null) {
                        requestLocation();
                    } else {
                        continueFlow();
                    }
                }
            }
        });

        btnCancel.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Cancel only closes the dialog; the typed values stay on screen for editing.
                dialog.dismiss();
            }
        });
    }

    /**
     * Asks whether the entry is for the titular or for a person without a cedula. "Titular" goes
     * on like continueFlow but ignores config.ccq, while "No Cedulado" opens AddMenorValidacion
     * under request 1234.
     */
    private void showMinorDialog(String cedula) {
        String message = getString(R.string.selectionMenor);
        String title = getString(R.string.information);

        View dialogView = ((LayoutInflater) getSystemService("layout_inflater")).inflate(R.layout.dialog_pregunta_menor, null);
        TextView titleView = (TextView) dialogView.findViewById(R.id.textView_title);
        titleView.setText(HtmlParser.parse(title).text());
        ((TextView) dialogView.findViewById(R.id.textView_message)).setText(message);

        ImageView imgView = (ImageView) dialogView.findViewById(R.id.imageView_img);
        IconDrawable infoIcon = new IconDrawable(this);
        infoIcon.setIcon(IconResources.Icon.ic_info_lite_2);
        infoIcon.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        infoIcon.setSizeDp(50);
        imgView.setImageDrawable(infoIcon);
        dialogView.findViewById(R.id.lay_img).setVisibility(View.GONE);
        dialogView.findViewById(R.id.lay_text).setVisibility(View.VISIBLE);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);
        AlertDialog dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        if (registerModel.config.cp.isEmpty()) {
            dialogView.findViewById(R.id.button_accept_t).setBackgroundColor(getResources().getColor(R.color.global));
            titleView.setTextColor(getResources().getColor(R.color.global));
        } else {
            titleView.setTextColor(Color.parseColor(registerModel.config.cp));
            dialogView.findViewById(R.id.button_accept_t).setBackgroundColor(Color.parseColor(registerModel.config.cp));
        }

        ((TextView) dialogView.findViewById(R.id.textViewAccept)).setText("Titular");
        dialogView.findViewById(R.id.button_accept_t).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialog.dismiss();
                // Repeats the gps gate of the confirm dialog, so with no tracker this button only
                // starts location tracking.
                if (registerModel.config.gps == 1 && locationHelper == null) {
                    requestLocation();
                } else if (!registerModel.questions.isEmpty() && !registerModel.questions.contentEquals("[]")
                        || !registerModel.config.e.isEmpty() && !registerModel.config.e.contentEquals("[]")) {
                    Intent intent = new Intent(ScannerManualActivity.this, ExtraInfoActivity.class);
                    if (!registerModel.config.e.isEmpty() && !registerModel.config.e.contentEquals("[]")) {
                        intent.putExtra("questions", registerModel.config.e);
                        intent.putExtra("is_questions", 0);
                    } else {
                        intent.putExtra("questions", registerModel.questions);
                        intent.putExtra("is_questions", 1);
                    }
                    intent.putExtra("register_id", registerModel.id);
                    intent.putExtra("cedula", cedula);
                    intent.putExtra("type", registerModel.type);
                    if (!registerModel.config.cp.isEmpty()) {
                        intent.putExtra("color", registerModel.config.cp);
                    }
                    ScannerManualActivity.this.startActivityForResult(intent, 8924);
                } else {
                    returnResult();
                }
            }
        });

        TextView cedulaTxt = (TextView) dialogView.findViewById(R.id.textViewCancel);
        cedulaTxt.setVisibility(View.VISIBLE);
        cedulaTxt.setText("No Cedulado");
        dialogView.findViewById(R.id.button_cancel_t).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(ScannerManualActivity.this, AddMenorValidacion.class);
                intent.putExtra("registerModelId", registerModel.id);
                // Coordinates are sent only when both are nonzero, so a point with one zero
                // coordinate is dropped.
                if (latitude != 0.0 && longitude != 0.0) {
                    intent.putExtra("lat", latitude);
                    intent.putExtra("lon", longitude);
                }
                intent.putExtra("cedula", cedula);
                ScannerManualActivity.this.startActivityForResult(intent, 1234);
            }
        });
    }

    private void finishWithEanCode(String eanCode) {
        // Accepts 5 to 15 digits and nothing else. For example, a 13-digit code returns at once,
        // while "1234" or any value containing letters shows a message and keeps the screen open.
        if (!eanCode.matches("^[0-9]{5,15}$")) {
            AppUtils.showMessage(this, getString(R.string.code_fail));
        } else {
            getIntent().putExtra("eanCode", eanCode);
            setResult(RESULT_OK, getIntent());
            finish();
        }
    }

    /**
     * Folds child results back into this screen's state. Only an OK from the minor activity
     * (result 955) and an OK from ExtraInfoActivity without qtsp reach returnResult at the bottom;
     * every other combination returns or finishes early.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1234:
                if (resultCode == RESULT_OK) {
                    // On RESULT_OK the minor activity's outcome is passed up as result code 1234,
                    // without data.
                    setResult(1234);
                    finish();
                    return;
                } else if (resultCode == 955) {
                    // Result 955 brings back a cedula, a name and extra_info from the minor
                    // activity, and these replace the current values.
                    String cedula = data.getExtras().getString("cedula");
                    try {
                        JSONObject outerObj = new JSONObject();
                        JSONObject innerObj = new JSONObject(data.getExtras().getString("extra_info"));
                        // The answers are stored under a "d" key. For example {"a":1} becomes
                        // {"d":{"a":1}}, while an object that already has "d" is kept unchanged. A
                        // parse failure leaves extraInfo as it was.
                        if (innerObj.has("d")) {
                            extraInfo = innerObj.toString();
                        } else {
                            outerObj.put("d", new JSONObject(data.getExtras().getString("extra_info")));
                            extraInfo = outerObj.toString();
                        }
                    } catch (Exception ignored) {}
                    personName = data.getExtras().getString("name");
                    // The first character always becomes the prefix. In plain mode the rest
                    // becomes the number, for example "V01234567" gives "V" and "01234567", while
                    // regex mode keeps the whole string as the number.
                    cedulaNumber = registerModel.config.regexManualModel != null ? cedula : cedula.substring(1);
                    cedulaPrefix = cedula.substring(0, 1);
                } else {
                    return;
                }
                break;
            case 8924:
                // Cancelling the extra questions keeps this screen open and only shows a message,
                // so the user can try again.
                if (resultCode == RESULT_CANCELED) {
                    AppUtils.showMessage(this, getString(R.string.extra_info_need));
                    return;
                } else if (resultCode == RESULT_OK) {
                    // With qtsp 1, the activity finishes with RESULT_OK and no data at all, so the
                    // caller receives no cedula.
                    if (registerModel != null && registerModel.config.qtsp == 1) {
                        setResult(RESULT_OK);
                        finish();
                        return;
                    }
                    extraInfo = data.getExtras().getString("extra_info");
                    break;
                } else {
                    return;
                }
            // Results for other request codes are ignored.
            default:
                return;
        }

        returnResult();
    }
}
