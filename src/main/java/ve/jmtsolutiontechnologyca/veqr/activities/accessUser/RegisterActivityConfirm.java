/*
 * Runs the screen where a user types or receives the six-character verification code, sends it
 * with their identity to one of two authentication endpoints, and on success stores the returned
 * profile and opens the main screen. onCreate reads the user type and wires six single-character
 * fields, each of which moves focus forward when filled and back when deleted. An SMS text passed
 * in the "sms" intent extra is parsed in onResume and spread across the fields. On submit,
 * collectCode writes the code into the shared Session user, and RegisterSubmitTask posts
 * buildRequest off the main thread and handles the response in onPostExecute. onStop saves the
 * Session user and the user type to preferences so they can be restored later.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.accessUser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import icons.drawable.core.IconDrawable;

import ve.jmtsolutiontechnologyca.veqr.AccountManager;
import ve.jmtsolutiontechnologyca.veqr.AppConfig;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.activities.MainActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.listSuscripcion.SubscriptionSync;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.ScannedPerson;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.services.Session;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;

/*
 * Interfaz gráfica para colocar el código, logica para guardar los datos de registro.
 */

public class RegisterActivityConfirm extends AppCompatActivity {

    /**
     * One field per code character: the first three form the first group and the last three the
     * second, joined by collectCode as "ABC DEF".
     */
    private EditText codeDigit1, codeDigit2, codeDigit3;
    private EditText codeDigit4, codeDigit5, codeDigit6;
    private TextView phoneText;
    /**
     * Picks the endpoint in submitRegistration: 0 posts to the carnet endpoint, 1 to the username
     * endpoint, and any other value never submits. It is read in loadUserType and saved in onStop.
     */
    private int userType;
    /**
     * Set only when a request is enqueued, so it may still be null when onPostExecute checks it.
     */
    private ProgressDialog progressDialog;
    /**
     * Boxed Boolean. loadUserType sets it to false before any lifecycle callback reads it, and it
     * becomes true only after a successful registration, which stops onStop from writing field
     * contents back into the cleared code.
     */
    private Boolean registrationDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs first so registrationDone and userType hold values before any later callback reads
        // them.
        loadUserType();
        setupViews();
        // Runs after setupViews because it writes into phoneText, which setupViews looks up.
        showPhone();
    }

    @Override
    public void onBackPressed() {
        //Elimina el boton back
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Skipped after success because collectCode would overwrite the code that
            // onPostExecute cleared with whatever is still in the fields.
            if (!registrationDone) {
                collectCode();
            }
            // Stores the Session user as encoded JSON under "RegisterUser", and onResume can read
            // it back when the session has lost its username. Any exception here is swallowed, so
            // a failed save does not interrupt stopping the activity.
            AppUtils.setPreference(this, "RegisterUser", AppUtils.encode(Session.getInstance().user.toJson()));
            AppUtils.saveInt(this, "isUserPatria", userType);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The extra comes from the intent set by onNewIntent when the activity is already running,
        // so a newly delivered SMS is seen on the next resume.
        String sms = getIntent().getStringExtra("sms");
        if (sms != null && !sms.isEmpty()) {
            //Validar el format del código.
            Pattern pattern = Pattern.compile("(.*) ([A-Z0-9]{3} [A-Z0-9]{3})(.*)");
            Matcher matcher = pattern.matcher(sms);

            if (matcher.find()) {
                String data = matcher.group(2);
                data = data.replace(" ", "").replace("-", "");

                // Runs only when the pattern matched. A text without such a code leaves the fields
                // as they are.
                fillCodeFromSms(data);
            }
            // Restores the user saved in onStop when the in-memory session has an empty username.
            // This check runs only on a resume that carries an SMS extra.
            if (Session.getInstance().user.username.isEmpty()) {
                Session.getInstance().user = ScannedPerson.fromJson(AppUtils.decode(AppUtils.getPreference(this, "RegisterUser")));
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets onResume, which follows onNewIntent, read the new "sms"
        // extra instead of the one that started the activity.
        setIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the activity started for request code 572 finishes with RESULT_OK, the result is
        // passed on to this screen's caller and this screen closes too.
        if (requestCode == 572 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, getIntent());
            finish();
        }
    }

    private void setupViews() {
        setContentView(R.layout.register_view_confirm);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");

        //Colocar botón back
        ImageView back = findViewById(R.id.toolbar_back);
        // The toolbar back icon closes the screen even though the system back button is disabled
        // in onBackPressed.
        back.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });

        //Field del continuar del toolbar
        ImageView accept_toolbar = findViewById(R.id.toolbar_accept);
        // The toolbar accept icon and the floating button both start the same submit flow.
        accept_toolbar.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                submitRegistration();
            }
        });

        //Field para continuar
        FloatingActionButton goFabButton = findViewById(R.id.button_continue);
        IconDrawable showIcon = new IconDrawable(this);
        showIcon.setIcon(IconResources.Icon.ic_arrow_rigth);
        showIcon.setColor(ColorStateList.valueOf(getResources().getColor(R.color.white)).getDefaultColor());
        showIcon.setSizeDp(28);
        goFabButton.setImageDrawable(showIcon);
        goFabButton.setOnClickListener(new SafeClickListener() {

            @Override
            public void onSafeClick(View v) {
                submitRegistration();
            }
        });

        //Campo del layout
        LinearLayout layout_main = findViewById(R.id.content_layout);
        // A tap on the empty layout area hides the soft keyboard.
        layout_main.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                AppUtils.hideKeyboard(RegisterActivityConfirm.this);
            }
        });

        phoneText = findViewById(R.id.textView_phone);

        //Campo text 1
        codeDigit1 = findViewById(R.id.textView_c1);
        // The same watcher pattern is repeated for fields 1 to 5, each pointing at the next field.
        // The field's text is saved before every edit so that a second character typed into a full
        // field can replace the first.
        codeDigit1.addTextChangedListener(new TextWatcher() {
            String previousText;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                //Limpiar underline
                UnderlineSpan[] spans = editable.getSpans(0, editable.length(), UnderlineSpan.class);
                for (UnderlineSpan span : spans) {
                    editable.removeSpan(span);
                }

                // If the field holds more than one character, the old text is removed and only the
                // new input remains. For example, previous "5" plus typed "7" gives "57", and
                // replaceFirst("5", "") leaves "7". The watcher is detached while setText runs so
                // this callback does not fire again for its own change.
                if (editable.toString().length() > 1) {
                    codeDigit1.removeTextChangedListener(this);
                    codeDigit1.setText(editable.toString().replaceFirst(previousText, ""));
                    codeDigit1.addTextChangedListener(this);
                }
                // A non-empty field moves focus to the next field, so typing six characters fills
                // the boxes in order. This also happens for each setText in fillCodeFromSms.
                if (!editable.toString().isEmpty()) {
                    codeDigit2.requestFocus();
                }
            }
        });
        // Returning true consumes the long press, so the default long-press action on the field
        // does not run.
        codeDigit1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        // On gaining focus the cursor moves to the end, so a new character goes after the existing
        // one, which is the order the replaceFirst step expects.
        codeDigit1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    codeDigit1.setSelection(codeDigit1.getText().toString().length());
                }
            }
        });


        //Campo text 2
        codeDigit2 = findViewById(R.id.textView_c2);
        codeDigit2.addTextChangedListener(new TextWatcher() {
            String previousText;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                //Limpiar underline
                UnderlineSpan[] spans = editable.getSpans(0, editable.length(), UnderlineSpan.class);
                for (UnderlineSpan span : spans) {
                    editable.removeSpan(span);
                }

                if (editable.toString().length() > 1) {
                    codeDigit2.removeTextChangedListener(this);
                    codeDigit2.setText(editable.toString().replaceFirst(previousText, ""));
                    codeDigit2.addTextChangedListener(this);
                }
                if (!editable.toString().isEmpty()) {
                    codeDigit3.requestFocus();
                }
            }
        });
        codeDigit2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        codeDigit2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    codeDigit2.setSelection(codeDigit2.getText().toString().length());
                }
            }
        });
        // Fields 2 to 6 share this back-navigation rule: Delete on an empty field moves focus to
        // the previous field. Delete key events are always consumed here. Field 1 has no such
        // listener because no field comes before it.
        codeDigit2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (codeDigit2.getText().toString().isEmpty()) {
                        codeDigit1.requestFocus();
                    }
                    return true;
                }
                return false;
            }
        });


        //Campo text 3
        codeDigit3 = findViewById(R.id.textView_c3);
        codeDigit3.addTextChangedListener(new TextWatcher() {
            String previousText;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                //Limpiar underline
                UnderlineSpan[] spans = editable.getSpans(0, editable.length(), UnderlineSpan.class);
                for (UnderlineSpan span : spans) {
                    editable.removeSpan(span);
                }

                if (editable.toString().length() > 1) {
                    codeDigit3.removeTextChangedListener(this);
                    codeDigit3.setText(editable.toString().replaceFirst(previousText, ""));
                    codeDigit3.addTextChangedListener(this);
                }
                if (!editable.toString().isEmpty()) {
                    codeDigit4.requestFocus();
                }
            }
        });
        codeDigit3.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        codeDigit3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    codeDigit3.setSelection(codeDigit3.getText().toString().length());
                }
            }
        });
        codeDigit3.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (codeDigit3.getText().toString().isEmpty()) {
                        codeDigit2.requestFocus();
                    }
                    return true;
                }
                return false;
            }
        });


        //Campo text 4
        codeDigit4 = findViewById(R.id.textView_c4);
        codeDigit4.addTextChangedListener(new TextWatcher() {
            String previousText;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                //Limpiar underline
                UnderlineSpan[] spans = editable.getSpans(0, editable.length(), UnderlineSpan.class);
                for (UnderlineSpan span : spans) {
                    editable.removeSpan(span);
                }

                if (editable.toString().length() > 1) {
                    codeDigit4.removeTextChangedListener(this);
                    codeDigit4.setText(editable.toString().replaceFirst(previousText, ""));
                    codeDigit4.addTextChangedListener(this);
                }
                if (!editable.toString().isEmpty()) {
                    codeDigit5.requestFocus();
                }
            }
        });
        codeDigit4.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        codeDigit4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    codeDigit4.setSelection(codeDigit4.getText().toString().length());
                }
            }
        });
        codeDigit4.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (codeDigit4.getText().toString().isEmpty()) {
                        codeDigit3.requestFocus();
                    }
                    return true;
                }
                return false;
            }
        });


        //Campo text 5
        codeDigit5 = findViewById(R.id.textView_c5);
        codeDigit5.addTextChangedListener(new TextWatcher() {
            String previousText;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                //Limpiar underline
                UnderlineSpan[] spans = editable.getSpans(0, editable.length(), UnderlineSpan.class);
                for (UnderlineSpan span : spans) {
                    editable.removeSpan(span);
                }

                if (editable.toString().length() > 1) {
                    codeDigit5.removeTextChangedListener(this);
                    codeDigit5.setText(editable.toString().replaceFirst(previousText, ""));
                    codeDigit5.addTextChangedListener(this);
                }
                if (!editable.toString().isEmpty()) {
                    codeDigit6.requestFocus();
                }
            }
        });
        codeDigit5.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        codeDigit5.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    codeDigit5.setSelection(codeDigit5.getText().toString().length());
                }
            }
        });
        codeDigit5.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (codeDigit5.getText().toString().isEmpty()) {
                        codeDigit4.requestFocus();
                    }
                    return true;
                }
                return false;
            }
        });


        //Campo text 6
        codeDigit6 = findViewById(R.id.textView_c6);
        codeDigit6.addTextChangedListener(new TextWatcher() {
            String previousText;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                //Limpiar underline
                UnderlineSpan[] spans = editable.getSpans(0, editable.length(), UnderlineSpan.class);
                for (UnderlineSpan span : spans) {
                    editable.removeSpan(span);
                }

                // The last field uses the same single-character replacement, but it has no next
                // field to move to.
                if (editable.toString().length() > 1) {
                    codeDigit6.removeTextChangedListener(this);
                    codeDigit6.setText(editable.toString().replaceFirst(previousText, ""));
                    codeDigit6.addTextChangedListener(this);
                }
                // Keeps the cursor after the single character so the next keystroke replaces it
                // through the rule above.
                codeDigit6.setSelection(codeDigit6.getText().toString().length());
            }
        });
        codeDigit6.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        codeDigit6.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    codeDigit6.setSelection(codeDigit6.getText().toString().length());
                }
            }
        });
        codeDigit6.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (codeDigit6.getText().toString().isEmpty()) {
                        codeDigit5.requestFocus();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Clears SubscriptionSync when a new user has just signed in. Any failure is ignored so it
     * cannot stop the move to the main screen.
     */
    private void clearSubscriptions() {
        try {
            SubscriptionSync.getInstance(this).clear();
        } catch (Exception e) {
        }
    }

    /**
     * Metodo para crear el Request.
     *
     * @param url con la dirección del request
     * @return un HttpResponse con los parametros de respuesta.
     */
    private HttpResponse buildRequest(String url) {
        // Every request carries the fixed screenname and a token from AppUtils.generateToken with
        // the same arguments, plus the current timestamp. A psn value is added only in the PLUS
        // edition.
        HashMap<String, String> params = new HashMap<>();
        params.put("screenname", "A" + "9999999");
        params.put("token", AppUtils.generateToken(this, "9999999", "A"));
        params.put("current_timestamp", AppUtils.getCurrentTimestamp());
        try {
            if (AppConfig.edition == AppUtils.Edition.PLUS) {
                params.put("psn", AccountManager.getInstance().getPsn());
            }
        } catch (Exception ignored) {
        }

        // The URL suffix chooses the parameter set and key names. The carnet endpoint sends
        // carnet, codigo, telefono, dispositivo and d. The username endpoint sends u, c, p, disp
        // and d_uuid. Any other suffix sends neither set.
        if (url.endsWith("autenticar/persona/carnet")) {
            //Autenticar con carnet
            params.put("carnet", Session.getInstance().user.carnet);
            // The session stores the code as "ABC DEF", so the space is removed before sending.
            // For example, "123 456" is sent as "123456".
            params.put("codigo", Session.getInstance().user.code.replace(" ", ""));
            params.put("telefono", Session.getInstance().user.phone);
            params.put("dispositivo", AppUtils.getDeviceId(this));
            params.put("d", AppUtils.getDeviceUuid(this));
        } else if (url.endsWith("autenticar/persona/username")) {
            //Autenticar con correo
            params.put("u", Session.getInstance().user.username);
            params.put("c", Session.getInstance().user.code.replace(" ", ""));
            params.put("p", Session.getInstance().user.token);
            params.put("disp", AppUtils.getDeviceId(this));
            params.put("d_uuid", AppUtils.getDeviceUuid(this));
        }
       try {
            // Reading this secure setting may return null or throw, so "dn" is added only when a
            // non-empty name is read.
            String bluetoothName = Settings.Secure.getString(getContentResolver(), "bluetooth_name");
            if (bluetoothName != null && !bluetoothName.isEmpty()) {
                params.put("dn", bluetoothName);
            }
        } catch (Exception ignored) {
        }
        params.put("df", String.valueOf(Build.MANUFACTURER));
        params.put("dm", String.valueOf(Build.MODEL));

        HttpClient httpClient = new HttpClient();
        // Posts the request and blocks until it finishes, so this must only run on the background
        // thread of RegisterSubmitTask.
        return httpClient.post(url, params);
    }

    /*
     *Tarea que envía el registro del usuario.
     */
    @SuppressLint("StaticFieldLeak")
    private class RegisterSubmitTask extends ServiceTask {

        @Override
        protected HttpResponse doInBackground(String... strings) {
            // strings[0] is used as the full endpoint URL, and buildRequest picks its parameters
            // from that URL's suffix.
            return buildRequest(strings[0]);
        }
        @Override
        protected void onPostExecute(HttpResponse response) {
            // Called before any UI work, so the base task is marked finished even when the method
            // returns early.
            super.finishTask();
            try {
                // If the activity is closing, nothing else runs: no toasts, no session changes,
                // and no dialog dismissal.
                if (isFinishing()) {
                    return;
                }
            } catch (Exception e) {
            }
            // An empty body is read from the status code alone: 426 shows the update prompt, 408
            // the slow-network message, and 403 the invalid-code message. Any other status shows a
            // service or connectivity message depending on whether a network is available.
            if (response.body.isEmpty()) {
                if (response.statusCode == 426) {
                    //Actualizar la aplicación.
                    AppUtils.showUpdateRequired(RegisterActivityConfirm.this);
                } else if (response.statusCode == 408) {
                    Toast.makeText(RegisterActivityConfirm.this,
                            getString(R.string.network_fast_required), Toast.LENGTH_LONG).show();
                } else if (response.statusCode == 403) {
                    Toast.makeText(RegisterActivityConfirm.this,
                            getString(R.string.validate_code), Toast.LENGTH_LONG).show();
                } else {
                    if (AppUtils.isNetworkAvailable(RegisterActivityConfirm.this)) {
                        Toast.makeText(RegisterActivityConfirm.this, getString(R.string.connection_service_error), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(RegisterActivityConfirm.this, getString(R.string.connection_error_message), Toast.LENGTH_LONG).show();
                    }
                }
            } else if (response.statusCode != 200 && response.statusCode != 400 && response.statusCode != 401) {
                //Mensaje de error de servicio
                Toast.makeText(RegisterActivityConfirm.this, getString(R.string.service_error), Toast.LENGTH_LONG).show();
            } else {
                // A 401 with a body means the code was rejected. The dialog is dismissed here
                // because the return skips the shared dismissal at the end.
                if (response.statusCode == 401) {
                    Toast.makeText(RegisterActivityConfirm.this,
                            getString(R.string.validate_code), Toast.LENGTH_LONG).show();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    return;
                }

                //Registro exitoso.
                try {
                    // A 200 or 400 response with a body reaches this parsing step. getString
                    // throws JSONException when any of the four keys is missing, which shows the
                    // failed-registration message and leaves the user on this screen.
                    JSONObject jsonObject = new JSONObject(response.body);

                    ScannedPerson me = Session.getInstance().user;
                    me.name = jsonObject.getString("nombres");
                    me.photoUpdated = jsonObject.getString("foto_updated");
                    me.id = jsonObject.getString("uuid");//uuid del usuario logueado
                    me.email = jsonObject.getString("email");//email del usuario logueado
                    // Clears the code and password once they are no longer needed. This is why
                    // onStop must not collect the code again after success.
                    me.code = "";
                    me.password = "";

                    //Borrar objetos del usuario anterior.
                    AppUtils.clearSession(RegisterActivityConfirm.this);

                    //Limpiar el carnet al ingresar un usuario nuevo
                    if (userType == 1) {
                        // For user type 1, the carnet is kept only when the cedula extracted from
                        // it matches the username, so a carnet from a different person is cleared.
                        if (!AppUtils.extractCedula(Session.getInstance().user.carnet, null).contentEquals(Session.getInstance().user.username)) {
                            me.carnet = "";
                        }
                        AppUtils.setPreference(RegisterActivityConfirm.this, "user_patria", "true");
                    }

                    // The updated user is written back after AppUtils.clearSession, so both
                    // Session and AppSession hold this same object, and AppSession saves it.
                    Session.getInstance().user = me;
                    AppSession.getInstance().user = me;
                    AppSession.getInstance().save();

                    // Set before finish so the onStop that follows does not repopulate the code.
                    registrationDone = Boolean.TRUE;

                    Intent mainIntent = new Intent(RegisterActivityConfirm.this, MainActivity.class);
                    startActivity(mainIntent);
                    // Reports success to the activity that started this screen, along with
                    // starting MainActivity.
                    setResult(Activity.RESULT_OK, getIntent());
                    clearSubscriptions();
                    finish();
                } catch (JSONException e) {
                    Toast.makeText(RegisterActivityConfirm.this,
                            getString(R.string.FAILS_REGISTER), Toast.LENGTH_LONG).show();
                }
            }
            // Dismisses the dialog on every path that gets here, including the error toasts and
            // the JSON failure.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    //Traer número de telefono desde sesión
    private void showPhone() {
        // Shows the session phone, or a fixed message when no phone is stored.
        if (!Session.getInstance().user.phone.isEmpty()) {
            phoneText.setText(Session.getInstance().user.phone);
        } else {
            phoneText.setText(getResources().getString(R.string.in_patria_register));
        }
    }

    private void submitRegistration() {
        // Must run first: validation and the request tag both read the code this writes into the
        // Session user.
        collectCode();
        RequestManager requestManager;
        ServiceRequest request;
        // The code is checked by AppUtils.isValidCode before any request. An invalid code, or a
        // userType other than 0 or 1, sends nothing and returns focus to the first field.
        if (AppUtils.isValidCode(this, Session.getInstance().user.code) && userType == 0) {
            //Registro con carnet
            this.progressDialog = ProgressDialog.show(this, getString(R.string.load_data_prog_title), getString(R.string.sending_register), true);
            this.progressDialog.setCancelable(true);
            requestManager = RequestManager.getInstance();
            // The request tag is the class name followed by the current code, which gives a
            // different tag for each code entered.
            request = new ServiceRequest(
                    new RegisterActivityConfirm.RegisterSubmitTask(),
                    RegisterActivityConfirm.class.getSimpleName() + Session.getInstance().user.code,
                    ServiceRequest.RequestPriority.MEDIUM,
                    getResources().getString(R.string.service_url) + "autenticar/persona/carnet");
        } else if (AppUtils.isValidCode(this, Session.getInstance().user.code) && userType == 1) {
            //Registro con usuario PATRIA
            this.progressDialog = ProgressDialog.show(this, getString(R.string.load_data_prog_title), getString(R.string.sending_register), true);
            this.progressDialog.setCancelable(true);
            requestManager = RequestManager.getInstance();
            request = new ServiceRequest(
                    new RegisterActivityConfirm.RegisterSubmitTask(),
                    RegisterActivityConfirm.class.getSimpleName() + Session.getInstance().user.code,
                    ServiceRequest.RequestPriority.MEDIUM,
                    getResources().getString(R.string.service_url) + "autenticar/persona/username");
        } else {
            codeDigit1.requestFocus();
            return;
        }
        // Both valid branches reach this point with requestManager and request assigned, because
        // the else branch returns first.
        requestManager.enqueue(request);
    }

    private void collectCode() {
        // The guard prevents a crash if onStop runs before setupViews has found all six fields.
        if (codeDigit1 != null && codeDigit2 != null && codeDigit3 != null && codeDigit4 != null && codeDigit5 != null && codeDigit6 != null) {
            // Joins the fields with one space after the third. For example,
            // "1","2","3","4","5","6" gives "123 456", and an empty second field gives "13 456",
            // which isValidCode then judges.
            Session.getInstance().user.code = codeDigit1.getText().toString() + codeDigit2.getText().toString() + codeDigit3.getText().toString() + " " + codeDigit4.getText().toString() + codeDigit5.getText().toString() + codeDigit6.getText().toString();
        }
    }

    private void fillCodeFromSms(String data) {
        // Characters after the sixth are ignored, and a shorter string fills only the leading
        // fields. Each setText triggers that field's watcher, which moves focus forward.
        for (int digit = 0; digit < data.length(); digit++) {
            switch (digit) {
                case 0:
                    codeDigit1.setText(String.valueOf(data.charAt(digit)));
                    break;
                case 1:
                    codeDigit2.setText(String.valueOf(data.charAt(digit)));
                    break;
                case 2:
                    codeDigit3.setText(String.valueOf(data.charAt(digit)));
                    break;
                case 3:
                    codeDigit4.setText(String.valueOf(data.charAt(digit)));
                    break;
                case 4:
                    codeDigit5.setText(String.valueOf(data.charAt(digit)));
                    break;
                case 5:
                    codeDigit6.setText(String.valueOf(data.charAt(digit)));
                    // After the last character, focus and the cursor settle at the end of the
                    // sixth field, so a keystroke replaces that character.
                    codeDigit6.requestFocus();
                    codeDigit6.setSelection(codeDigit6.getText().length());
                    break;
            }
        }
        // Refreshes the phone line, which may now come from the user that onResume restored.
        showPhone();
    }

    private void loadUserType() {
        // Starts each creation with registration not done, so onStop collects the code until a
        // success.
        registrationDone = false;
        int defaultValue = AppUtils.getInt(this, "isUserPatria");
        // An "isUser" extra takes priority. Without it, the value saved by onStop is used, so a
        // recreated activity keeps the same endpoint choice.
        userType = getIntent().getIntExtra("isUser", defaultValue);
    }
}
