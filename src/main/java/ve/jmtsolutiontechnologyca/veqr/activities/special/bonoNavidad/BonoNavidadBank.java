/*
 * Collects the user's bank, account number and account type for the bonus, checks them locally and
 * sends the account to the service for validation. submitBankAccount copies the typed number into
 * the BankAccount, validates it, shows a progress dialog and queues a ValidateTask, which posts
 * the form built by buildRequestParams. In onPostExecute, op 0 reports that the account is not
 * associated. Op 1 stores the account in the session and then either saves it through
 * BankAccountSaver, passing this activity whose onSuccess and onFailure show the result dialogs,
 * or starts BonoNavidadRegisterPhone with request code 573. Closing the success dialog, or
 * RESULT_OK from the phone screen, sets RESULT_OK and finishes.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.bonoNavidad;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import org.apache.commons.lang3.text.WordUtils;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.listeners.ActionResultListener;
import ve.jmtsolutiontechnologyca.veqr.model.BankAccount;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.services.Session;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.utilities.SpinnerAdapter;

public class BonoNavidadBank extends AppCompatActivity implements ActionResultListener {
    /**
     * Parallel to bankCodes: index i in one list matches index i in the other, so the vnz_bank and
     * vnz_bank_code arrays must keep the same length and order.
     */
    private List<String> bankNames;
    private List<String> bankCodes;

    /*********************************
     * OBJECTS
     ********************************/
    private BankAccount bankAccount;


    /*********************************
     * VIEWS
     ********************************/
    private EditText bankField, accountNumberField;
    private TextInputLayout bankLayout;
    private TextView titularText, cedulaText, preferenceText;
    /**
     * Shown during the request and cancelable by the user, so every dismissal checks isShowing
     * first.
     */
    private ProgressDialog progressDialog;


    /**
     * Called from ValidateTask.doInBackground with the request URL and returns the HttpClient
     * response. screenname prefixes the app user id with P, the token is generated for that id and
     * prefix, the cedula is encoded, and cuenta is the number read at submit time.
     */
    private HttpResponse buildRequestParams(String url) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("screenname", "P"+AppSession.getInstance().user.id);
        params.put("token", AppUtils.generateToken(BonoNavidadBank.this, AppSession.getInstance().user.id, "P"));
        params.put("current_timestamp", AppUtils.getCurrentTimestamp());
        params.put("cedula", AppUtils.encode(Session.getInstance().user.cedula));
        params.put("cuenta", bankAccount.number);

        return new HttpClient().post(url, params);
    }


    /**
     * The number must be copied from the field before validateInput reads bankAccount.number; when
     * validation fails nothing is sent.
     */
    private void submitBankAccount() {
        readAccountNumber();

        if (validateInput()) {
            progressDialog = ProgressDialog.show(BonoNavidadBank.this, getString(R.string.load_data_prog_title), getString(R.string.sending_register), true);
            progressDialog.setCancelable(true);

            // The URL becomes the task's first parameter, which doInBackground hands to
            // buildRequestParams; the string before the priority is built from the session user
            // id.
            RequestManager.getInstance().enqueue(new ServiceRequest(new ValidateTask(), "BonoNavBank" + Session.getInstance().user.id, ServiceRequest.RequestPriority.MEDIUM,
                    getResources().getString(R.string.service_url) + "registro/especial/validar/cuenta"));
        }
    }


    private void readAccountNumber() {
        bankAccount.number = accountNumberField.getText().toString();
    }


    private void showUserInfo() {
        // capitalizeFully lowercases each word and then capitalizes its first letter, so "JOHN
        // DOE" is shown as "John Doe".
        titularText.setText(WordUtils.capitalizeFully(Session.getInstance().user.name));
        cedulaText.setText(Session.getInstance().user.cedula);
        preferenceText.setText(Html.fromHtml(getString(R.string.vnz_bank_preference)));
    }


    private void loadBankLists() {
        String[] banksArray = getResources().getStringArray(R.array.vnz_bank);
        bankNames = new ArrayList<String>(Arrays.asList(banksArray));
        String[] banksCodeArray = getResources().getStringArray(R.array.vnz_bank_code);
        bankCodes = new ArrayList<String>(Arrays.asList(banksCodeArray));

        // The single account being edited: bankCode is set from the bank dialog, accountType from
        // the radio group and number just before submit. It is created here, before setupViews
        // attaches the listeners that write to it.
        bankAccount = new BankAccount();
    }


    /**
     * Checks the bank, a non-empty number, the number's format for the chosen bank code and then
     * the account type, and stops at the first failure with a message; the two number checks also
     * focus the number field. An accountType of -1 counts as not chosen.
     */
    private boolean validateInput() {
        if (bankAccount.bankCode.isEmpty()) {
            AppUtils.showMessage(BonoNavidadBank.this, getString(R.string.validate_bank));
            return false;
        }

        if (bankAccount.number.isEmpty()) {
            AppUtils.showMessage(BonoNavidadBank.this, getString(R.string.validate_bank_number_empty));
            accountNumberField.requestFocus();
            return false;
        }

        if (!AppUtils.isValidAccount(bankAccount.number, bankAccount.bankCode)) {
            AppUtils.showMessage(BonoNavidadBank.this, getString(R.string.validate_bank_number));
            accountNumberField.requestFocus();
            return false;
        }

        if (bankAccount.accountType == -1) {
            AppUtils.showMessage(BonoNavidadBank.this, getString(R.string.validate_account_type));
            return false;
        }

        return true;
    }


    private void setupViews() {
        setContentView(R.layout.bono_nav_bank);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");

        ImageView backView = (ImageView) findViewById(R.id.toolbar_back);
        backView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });

        FloatingActionButton continueButton = (FloatingActionButton) findViewById(R.id.button_continue);
        continueButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                submitBankAccount();
            }
        });

        // Same condition as the op 1 branch in onPostExecute that saves the account here instead
        // of opening the phone screen; in that case the button shows the accept icon.
        if(AppSession.getInstance().user.username.contentEquals(Session.getInstance().user.cedula))
            continueButton.setImageResource(R.drawable.accept);

        bankLayout = (TextInputLayout) findViewById(R.id.InpLayoutBank);
        bankField = (EditText) findViewById(R.id.editText_bank);
        // Returns false so the click listener below still fires after the field takes focus.
        bankField.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                bankField.requestFocus();
                return false;
            }
        });
        bankField.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Hides the keyboard before the bank list dialog opens.
                AppUtils.hideKeyboard(BonoNavidadBank.this);

                SpinnerAdapter adapter = new SpinnerAdapter(BonoNavidadBank.this,
                        R.layout.adapter_spinner_row, bankNames, getString(R.string.bank_default));

                AlertDialog.Builder adb = new AlertDialog.Builder(BonoNavidadBank.this);
                adb.setTitle(Html.fromHtml("<font color='#70d1c5'>" + getString(R.string.bank_default) + "</font>"));
                adb.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the row index in bankNames, and the same index picks the code
                        // from bankCodes.
                        bankLayout.setHint(getString(R.string.bank));
                        bankField.setText(bankNames.get(which));
                        bankAccount.bankCode = bankCodes.get(which);
                        dialog.dismiss();
                    }
                });

                AlertDialog alert = adb.create();
                alert.show();
            }
        });

        accountNumberField = (EditText) findViewById(R.id.editText_bank_number);
        titularText = (TextView) findViewById(R.id.textView_titular);
        cedulaText = (TextView) findViewById(R.id.textView_cedula);
        preferenceText = (TextView) findViewById(R.id.vnz_bank_preference);

        RadioGroup accountTypeGroup = (RadioGroup) findViewById(R.id.account_radio_g);
        // Checking stores 1 and saving stores 0; any other id leaves accountType as it was.
        accountTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group,
                                         int checkedId) {
                switch (checkedId) {
                    case R.id.radioButton_checking:
                        bankAccount.accountType = 1;
                        break;
                    case R.id.radioButton_saving:
                        bankAccount.accountType = 0;
                        break;
                }
            }
        });
    }


    /**
     * Result codes: 0 means not associated, 1 means failure with a connection hint, 2 means
     * success with the happy icon; any other value leaves the title and message empty and hides
     * the image. Returns early when the activity is finishing, so no dialog opens for a closing
     * screen.
     */
    private void showResultDialog(final int result) {
        if (BonoNavidadBank.this.isFinishing()) return;

        String info = "";
        String title = "";
        int image = R.drawable.sad_ico;
        switch (result) {
            case 0:
                info = getString(R.string.validate_bank_no_associate);
                title = getString(R.string.we_are_sorry);
                break;
            case 1:
                info = getString(R.string.FAILS) + ". " + getString(R.string.check_internet_connection);
                title = getString(R.string.we_are_sorry);
                break;
            case 2:
                info = getString(R.string.register_item_add);
                title = getString(R.string.information);
                image = R.drawable.happy_ico;
                break;
            default:
                image = 0;
                break;
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.dialog_layout, null);

        TextView infoText = (TextView) layout.findViewById(R.id.textView_title);
        infoText.setText(Html.fromHtml(title));

        TextView mensajeText = (TextView) layout.findViewById(R.id.textView_message);
        mensajeText.setText(Html.fromHtml(info));

        ImageView imageView_img = (ImageView) layout.findViewById(R.id.imageView_img);
        if (image != 0)
            imageView_img.setImageResource(image);
        else
            imageView_img.setVisibility(View.GONE);

        ImageButton closeButton = (ImageButton) layout.findViewById(R.id.button_accept);

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setView(layout);
        // Not cancelable, so only the close button dismisses it.
        adb.setCancelable(false);

        final AlertDialog dialog = adb.create();
        // A transparent window background leaves only the inflated layout visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();

        // Only the success dialog sets RESULT_OK and closes the screen; the error dialogs leave
        // the form open for another try.
        closeButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialog.dismiss();
                if (result == 2) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
    }


    @Override
    public void onSuccess() {
        showResultDialog(2);
    }


    @Override
    public void onFailure() {
        showResultDialog(1);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 573 is the request code used to start BonoNavidadRegisterPhone; its RESULT_OK is passed
        // on to this screen's caller, and any other result leaves this screen open.
        if (requestCode == 573 && resultCode == RESULT_OK) {
            setResult(RESULT_OK, getIntent());
            finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // showUserInfo needs the text views that setupViews finds, so it runs last.
        loadBankLists();
        setupViews();
        showUserInfo();
    }


    /**
     * Queued by submitBankAccount; doInBackground makes the network call and onPostExecute turns
     * the response into UI feedback.
     */
    private class ValidateTask extends ServiceTask {

        @Override
        protected HttpResponse doInBackground(String... params) {
            return buildRequestParams(params[0]);
        }

        @Override
        protected void onPostExecute(HttpResponse result) {
            super.finishTask();

            // An empty body is mapped from the status code: 426 asks for an update, 408 reports a
            // slow network, 403 shows the validate_code message, and any other code gives a
            // message chosen by whether a network is available.
            if (result.body.isEmpty()) {
                if (result.statusCode == 426) {
                    AppUtils.showUpdateRequired(BonoNavidadBank.this);
                } else if (result.statusCode == 408) {
                    AppUtils.showMessage(BonoNavidadBank.this, getString(R.string.network_fast_required));
                } else if (result.statusCode == 403) {
                    AppUtils.showMessage(BonoNavidadBank.this, getString(R.string.validate_code));
                } else if (AppUtils.isNetworkAvailable(BonoNavidadBank.this)) {
                    AppUtils.showMessage(BonoNavidadBank.this, getString(R.string.connection_service_error));
                } else {
                    AppUtils.showMessage(BonoNavidadBank.this, getString(R.string.connection_error_message));
                }
            } else if (result.statusCode == 200 || result.statusCode == 400 || result.statusCode == 401) {
                // A 401 returns here with no message; only the progress dialog is closed.
                if (result.statusCode == 401) {
                    if (progressDialog.isShowing()) progressDialog.dismiss();
                    return;
                }
                // Set when the body is not valid JSON, "op" is missing or not an int, or an op 1
                // action throws; a service error toast follows.
                boolean error = false;

                try {
                    JSONObject jObject = new JSONObject(result.body);
                    int option = jObject.getInt("op");
                    // An op other than 0 or 1 does nothing except close the progress dialog.
                    switch (option) {
                        case 0:
                            showResultDialog(0);
                            break;
                        case 1:
                            // Stored in the session before either follow-up path runs.
                            Session.getInstance().user.bankAccount = bankAccount;

                            if(AppSession.getInstance().user.username.contentEquals(Session.getInstance().user.cedula)) {
                                new BankAccountSaver(BonoNavidadBank.this)
                                            .save(BonoNavidadBank.this);
                                break;
                            }

                            // Otherwise the phone registration screen follows, and its result
                            // returns to onActivityResult with request code 573.
                            Intent intentProva = new Intent(BonoNavidadBank.this, BonoNavidadRegisterPhone.class);
                            startActivityForResult(intentProva, 573);
                            break;
                    }
                } catch (Exception e) {
                    error = true;
                }

                if (error) {
                    Toast.makeText(BonoNavidadBank.this, getString(R.string.service_error), Toast.LENGTH_LONG).show();
                }
            } else {
                // Any other status with a non-empty body counts as a service error.
                Toast.makeText(BonoNavidadBank.this, getString(R.string.service_error), Toast.LENGTH_LONG).show();
            }

            // Reached on every path except 401, which dismisses the dialog and returns earlier.
            if (progressDialog.isShowing()) progressDialog.dismiss();
        }
    }
}
