/*
 * Runs a barcode-scanning screen that records who has received a special bonus under one register
 * model, which is loaded by the id in the "registerModelId" intent extra. A scan passes through a
 * location check, then processBarcode, which looks in the local database for an earlier
 * registration under this model or under the s_bono register. If none is found, it asks the server
 * through VerifyTask when online, or goes straight to showRegisterResult when offline. The
 * server's "op" value, or the confirm setting, then leads to a dialog or to sendRegistration,
 * which stores the item and starts the upload service. The scanned person is shared between these
 * steps through Session.getInstance().user, and each outcome resumes the scanner either directly
 * or from a dialog button.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.bonoNinoJesus;

import thirdparty.html.HtmlParser;
import org.apache.commons.lang3.text.WordUtils;
import vendor.scan.vision.barcode.event.ScanEvent;
import vendor.scan.vision.barcode.result.ScanResult;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.location.LocationTracker;
import ve.jmtsolutiontechnologyca.veqr.listeners.BarcodeListener;
import ve.jmtsolutiontechnologyca.veqr.listeners.ScanCallback;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.services.Session;
import ve.jmtsolutiontechnologyca.veqr.services.UploadState;
import ve.jmtsolutiontechnologyca.veqr.model.NameRecord;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterItem2;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.ScannedPerson;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.utilities.ScannerController;

/**
 * Implements ScanCallback and BarcodeListener so that the ScannerController built in onCreate can
 * deliver scans to onBarcodeScanned and restart requests to restartScanner.
 */
public class BonoNinoJesusQR extends AppCompatActivity
        implements ScanCallback, BarcodeListener {
    /**
     * Created in onCreate only after the register model has loaded, so it stays null when onCreate
     * finishes early.
     */
    private ScannerController scanner;

    /**
     * Loaded once in initFields. A null value makes onCreate and processBarcode show the expired
     * message and finish the activity.
     */
    private RegisterModel registerModel;
    /**
     * Holds the sum of saved and pending items for this model, refreshed by updateRegisterCount.
     * The list button opens the list only while this is above zero.
     */
    private long registerCount;


    /**
     * Becomes TRUE when the result for request 1113 arrives. The onResume that follows a
     * permission dialog therefore skips requestLocation once, and onResume then sets it back to
     * FALSE.
     */
    private Boolean permissionRequested;

    private TextView resultNameView;
    private RelativeLayout lectureInfoLayout;
    private TextView lectureText;
    /**
     * The handler and hideRunnable together hide the lecture banner three seconds after
     * showRegisterResult shows it.
     */
    private Handler handler;
    private Runnable hideRunnable;
    /**
     * Replaced on every requestLocation call after the previous tracker has been stopped.
     * sendRegistration and onBarcodeScanned read its last fix and its readiness.
     */
    private LocationTracker locationHelper;

    /**
     * The background step receives the two arguments enqueued by processBarcode: urlArr[0] is the
     * verify URL and urlArr[1] is the raw barcode.
     */
    private class VerifyTask extends ServiceTask {
        @Override
        protected HttpResponse doInBackground(String... urlArr) {
            return requestVerification(urlArr[0], urlArr[1]);
        }

        @Override
        protected void onPostExecute(HttpResponse httpResponse) {
            super.finishTask();

            // Stays 1 unless the body carries an op of 0, 1 or 2. A value of 1 at the end means
            // registering locally through showRegisterResult.
            int op = 1;
            // Only these three statuses are parsed. Any other status, such as 500, skips the block
            // and registers locally.
            if ((httpResponse.statusCode == 200) || (httpResponse.statusCode == 400) || (httpResponse.statusCode == 401)) {
                // A 401 ends handling here. Nothing is registered, no dialog is shown and the
                // scanner is resumed for the next code.
                if (httpResponse.statusCode == 401) {
                    scanner.resumeScanning();
                    return;
                }

                try {
                    // A malformed body, or one with no "op" key, throws JSONException. The
                    // exception is caught, op stays 1, and the person is registered locally.
                    JSONObject rootObject = new JSONObject(httpResponse.body);

                    // The server's name replaces the name found in the local database, so dialogs
                    // and the saved item use the server's spelling.
                    if (rootObject.has("nombres")) {
                        Session.getInstance().user.name = rootObject.getString("nombres");
                    }

                    // An op outside 0 to 2, for example 3, matches no case, leaves op at 1, and
                    // ends in showRegisterResult.
                    switch (rootObject.getInt("op")) {
                        case 0:
                            // Registro exitoso...
                            op = 0;
                            // op is set to 0 before this call so the fallback below does not run
                            // showRegisterResult a second time.
                            showRegisterResult();
                            break;
                        case 1:
                            // Ya recibio el bono especial
                            op = 0;
                            showRegisterDialog(1);
                            break;
                        case 2:
                            // Ya recibio la bonificacion navideña
                            op = 0;
                            showRegisterDialog(2);
                            break;
                    }
                } catch (JSONException e) {
                }
            }

            // Sin una respuesta reconocida del servidor se registra localmente
            if (op == 1) {
                showRegisterResult();
            }
        }
    }

    /**
     * Runs on the task's background thread. It builds the form fields and posts them with
     * HttpClient. screenname is "P" plus the logged-in app user's id, so id 42 gives "P42". That
     * user comes from AppSession, not from the scanned person held in Session.
     */
    private HttpResponse requestVerification(String url, String _barcode) {
        HashMap<String, String> params = new HashMap<>();
        params.put("screenname", "P" + AppSession.getInstance().user.id);
        params.put("token",
                AppUtils.generateToken(this,
                        AppSession.getInstance().user.id, "P"));
        params.put("current_timestamp", AppUtils.getCurrentTimestamp());
        params.put("carnet", _barcode);
        // Derived from the barcode with the same config as processBarcode, so the server and the
        // local lookups use the same cedula.
        params.put("cedula", AppUtils.extractCedula(_barcode, registerModel.config));

        return (new HttpClient()).post(url, params);
    }

    /**
     * Always builds a fresh tracker. If it has no fix yet, scanning stops and location is
     * requested with this activity passed in.
     */
    private void requestLocation() {
        // GPS...
        if (locationHelper != null) {
            locationHelper.stop();
        }

        locationHelper = new LocationTracker(this);

        if (!locationHelper.isReady()) {
            scanner.stopScanning();
            locationHelper.requestLocation(this);
        }
    }

    // Procesar el codigo de barras...
    private void processBarcode(String _barcode) {
        // Guards against a model that failed to load. The user sees the expired message and the
        // screen closes instead of registering against a null model.
        if (registerModel == null) {
            AppUtils.showMessage(this, getString(R.string.register_expired));
            finish();
            return;
        }

        if (AppUtils.isValidBarcode(_barcode, registerModel.config)) {
            // Barcode valido, mirar si ya existe previamente en la base de datos...
            Session.getInstance().user = new ScannedPerson();
            Session.getInstance().user.carnet = _barcode;
            Session.getInstance().user.cedula = AppUtils.extractCedula(_barcode, registerModel.config);

            // Looks up the locally stored name by cedula. If there is no record, the name stays as
            // the new ScannedPerson leaves it.
            NameRecord nameRecord = DatabaseProvider.getInstance(this).getDao().
                    findNameRecord(Session.getInstance().user.cedula);
            if (nameRecord != null) {
                Session.getInstance().user.name = nameRecord.name;
            }

            boolean showRegistered = false;

            // Si el boleto fue registrado previamente
            if (DatabaseProvider.getInstance(this).getDao().findRegisterItem(
                    registerModel.id, Session.getInstance().user.cedula) != null) {
                showRegistered = true;
                showRegisterDialog(1);
            } else {
                if (DatabaseProvider.getInstance(this).getDao().findRegisterItem(
                        getString(R.string.s_bono), Session.getInstance().user.cedula) != null) {
                    showRegistered = true;
                    showRegisterDialog(2);
                }
            }

            // When neither local check matched, an online device verifies with the server and an
            // offline device goes straight to showRegisterResult.
            if (!showRegistered) {
                if (AppUtils.isNetworkAvailable(this)) {
                    // The request name joins a fixed prefix with the cedula, so cedula 12345678
                    // gives "BonoNJverificar12345678". The URL and barcode become VerifyTask's two
                    // arguments.
                    RequestManager.getInstance()
                            .enqueue(new ServiceRequest(new VerifyTask(),
                                    "BonoNJverificar" + AppUtils.extractCedula(_barcode, registerModel.config),
                                    ServiceRequest.RequestPriority.HIGH,
                                    getResources().getString(R.string.service_url) + "registro/especial/verificar/bono", _barcode));
                } else {
                    showRegisterResult();
                }
            }

        } else {
            // El barcode es invalido por méritos propios...
            Toast.makeText(this, getString(R.string.not_valid_barcode), Toast.LENGTH_LONG).show();
            // An invalid barcode only shows a toast. Nothing is stored, and scanning resumes at
            // once.
            scanner.resumeScanning();
        }
    }

    /**
     * With confirm_register equal to 1, saving waits for the accept button of dialog 0. Any other
     * value saves at once, shows the cedula banner, refreshes the count and resumes scanning.
     */
    private void showRegisterResult() {
        if (registerModel.config.confirm_register == 1) {
            showRegisterDialog(0);
        } else {
            sendRegistration(Session.getInstance().user);

            // Mostrar mensaje al personal de registro...
            lectureInfoLayout.setVisibility(View.VISIBLE);
            lectureText.setText(Session.getInstance().user.cedula);

            // Removing the pending hide before posting restarts the three-second window. A second
            // scan at 2 s keeps the banner up until 5 s instead of hiding it at 3 s.
            if (handler != null) {
                if (hideRunnable != null) {
                    handler.removeCallbacks(hideRunnable);
                }
            }

            handler.postDelayed(hideRunnable, 3000);
            updateRegisterCount();
            scanner.resumeScanning();
        }
    }

    /**
     * Must run before setupViews, because setupViews reads registerModel.title and the views use
     * the handler fields.
     */
    private void initFields() {
        permissionRequested = Boolean.FALSE;

        // Obtenemos el modelo de registro
        registerModel = DatabaseProvider.getInstance(this).getDao().getRegisterModel(
                getIntent().getStringExtra("registerModelId"));

        registerCount = 0;

        // A Handler built with no arguments uses the current thread's looper, which here is the
        // main thread because onCreate calls this method, so hideRunnable can change views.
        handler = new Handler();
        hideRunnable = new Runnable() {
            @Override
            public void run() {
                lectureInfoLayout.setVisibility(View.GONE);
            }
        };
    }

    /**
     * Builds the stored item from the scanned person, this model's id and type, and the tracker's
     * last fix when there is one. It saves the item and starts the upload service.
     */
    private void sendRegistration(ScannedPerson _person) {
        RegisterItem2 item = new RegisterItem2();

        // Each call produces a new item id, so accepting the same person twice stores two items.
        item.id = AppUtils.generateId();

        item.registerId = registerModel.id;
        item.type = registerModel.type;

        item.name = _person.name;
        item.cedula = _person.cedula;
        item.carnet = _person.carnet;

        // When there is no tracker, or no fix yet, item.location is left unset.
        if (locationHelper != null) {
            Location location = locationHelper.getLastLocation();

            if (location != null) {
                item.location = new LatLng(location.getLatitude(), location.getLongitude());
            }
        }

        DatabaseProvider.getInstance(this).getDao().saveRegisterItem(item, 1);

        // Iniciar servicio de subida de registros...
        if (!UploadState.getInstance().running) {
            startService(new Intent(this, ve.jmtsolutiontechnologyca.veqr.uploadService.class));
        }
    }

    /**
     * Needs a non-null registerModel, so onCreate calls it only after the null check.
     */
    private void setupViews() {
        setContentView(R.layout.qr_scanner_register_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");

        ImageView toolbar_back = (ImageView) this.findViewById(R.id.toolbar_back);
        toolbar_back.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                BonoNinoJesusQR.this.finish();
            }
        });

        TextView textViewOption = (TextView) this.findViewById(R.id.textView_option_main);
        textViewOption.setText(HtmlParser.parse(registerModel.title).text());
        textViewOption.setTextColor(getResources().getColor(R.color.special_n_jesus));

        TextView textViewRegister = (TextView) this.findViewById(R.id.textView_register);
        textViewRegister.setText(getString(R.string.read_carnet));

        ImageView imageView_info = (ImageView) this.findViewById(R.id.imageView_info);
        imageView_info.setVisibility(View.VISIBLE);
        imageView_info.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent intent = new Intent(BonoNinoJesusQR.this, BonoNinoJesus.class);
                intent.putExtra("registerModelId", registerModel.id);
                intent.putExtra("from_qr", true);
                startActivity(intent);
            }
        });

        FloatingActionButton fab = (FloatingActionButton) this.findViewById(R.id.floatingCancelButton);
        fab.hide();

        TextView cedulaTextView = (TextView) this.findViewById(R.id.result_cedula);
        cedulaTextView.setVisibility(View.GONE);

        lectureInfoLayout = (RelativeLayout) this.findViewById(R.id.lecture_info_lay);
        lectureText = (TextView) this.findViewById(R.id.textView_lecture);
        lectureInfoLayout = (RelativeLayout) this.findViewById(R.id.lecture_info_lay);
        lectureInfoLayout.setVisibility(View.GONE);

        FloatingActionButton fabList = (FloatingActionButton) this.findViewById(R.id.floatingListButton);
        fabList.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.global));

        // Opens the list with request code 1 when at least one item has been counted. Otherwise a
        // toast says there are no elements.
        fabList.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (registerCount > 0) {
                    Intent intent = new Intent(BonoNinoJesusQR.this, BonoNinoJesusRegisterItemListActivity.class);
                    intent.putExtra("registerModelId", registerModel.id);

                    startActivityForResult(intent, 1);
                } else {
                    Toast.makeText(BonoNinoJesusQR.this, BonoNinoJesusQR.this.getString(R.string.not_elements), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Se oculta el campo para digitar manualmente el barcode
        ImageButton switch_barcode_manual = (ImageButton) this.findViewById(R.id.switch_scanner_manual);
        switch_barcode_manual.setVisibility(View.GONE);

        resultNameView = (TextView) this.findViewById(R.id.result_name);
    }

    /**
     * Mode 0 asks for confirmation and saves on accept. Mode 1 reports an existing registration
     * and shows only an accept button, which saves nothing. Mode 2 reports the Christmas bonus and
     * saves on accept, or skips on cancel.
     */
    private void showRegisterDialog(final int _mode) {
        // Skipped while the activity is finishing, because showing a dialog from a closing window
        // can fail.
        if (isFinishing()) {
            return;
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @SuppressLint("InflateParams") final View dialogView =
                inflater.inflate(R.layout.dialog_layout, null);

        LinearLayout lay_text = (LinearLayout) dialogView.findViewById(R.id.lay_text);
        lay_text.setVisibility(View.VISIBLE);

        LinearLayout lay_img = (LinearLayout) dialogView.findViewById(R.id.lay_img);
        lay_img.setVisibility(View.GONE);

        LinearLayout button_accept = (LinearLayout) dialogView.findViewById(R.id.button_accept_t);
        button_accept.setBackgroundColor(getResources().getColor(R.color.special_n_jesus));

        LinearLayout button_cancel = (LinearLayout) dialogView.findViewById(R.id.button_cancel_t);
        button_cancel.setVisibility(View.VISIBLE);

        String title = "";
        String message = "";
        // The info icon is used for modes 0 to 2. Only an unknown mode sets 0, which hides the
        // image.
        int imageResId = R.drawable.info_ico;             // por defecto....

        switch (_mode) {
            case 0:
                // Confirmar la entrega del bono...
                title = getString(R.string.information);
                // capitalizeFully turns a name such as "ANA PEREZ" into "Ana Perez" before the
                // cedula in parentheses is added.
                message = getString(R.string.bono_n_jesus_confirm) + " a " +
                        WordUtils.capitalizeFully(Session.getInstance().user.name) +
                        " (" + Session.getInstance().user.cedula + " )";
                break;
            case 1:
                title = getString(R.string.information);
                message = WordUtils.capitalizeFully(Session.getInstance().user.name) + " (" +
                        Session.getInstance().user.cedula + " ) " +
                        getString(R.string.bono_n_jesus_given);

                button_cancel.setVisibility(View.GONE);
                break;
            case 2:
                title = getString(R.string.information);
                message = WordUtils.capitalizeFully(Session.getInstance().user.name) + " (" +
                        Session.getInstance().user.cedula + " ) " +
                        getString(R.string.bono_navi_given) + "\n\n" +
                        getString(R.string.bono_n_jesus_confirm) + ".";
                break;
            default:
                imageResId = 0;
                break;
        }

        TextView textView_title = (TextView) dialogView.findViewById(R.id.textView_title);
        textView_title.setText(Html.fromHtml(title));

        TextView textView_message = (TextView) dialogView.findViewById(R.id.textView_message);
        textView_message.setText(Html.fromHtml(message));

        ImageView _imageView_img = (ImageView) dialogView.findViewById(R.id.imageView_img);
        if (imageResId != 0) {
            _imageView_img.setImageResource(imageResId);
        } else {
            _imageView_img.setVisibility(View.GONE);
        }

        // Se va introducir el mensaje en el dialogo emergente...
        AlertDialog.Builder _builder = new AlertDialog.Builder(this);
        _builder.setView(dialogView); //Pongo el mensaje personalizado...
        // The dialog cannot be dismissed from outside, so the operator has to press a button, and
        // in modes 0 to 2 that resumes scanning.
        _builder.setCancelable(false);

        final AlertDialog dialog = _builder.create();
        // ColorDrawable(0) is fully transparent, so only the inflated layout shows around its
        // content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.show();

        button_accept.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialog.dismiss();

                // Only modes 0 and 2 store the person and refresh the count. Mode 1 just closes
                // the dialog, and all three then resume scanning.
                switch (_mode) {
                    case 0:
                        // Bono registrado satisfactoriamente...
                        sendRegistration(Session.getInstance().user);
                        dialog.hide();
                        updateRegisterCount();
                        break;
                    case 1:
                        // Bono no válido, ya fue registrado...
                        dialog.hide();
                        break;
                    case 2:
                        // Ya recibio bono de navidad, se registra igualmente...
                        sendRegistration(Session.getInstance().user);
                        dialog.hide();
                        updateRegisterCount();
                        break;
                    default:
                        // An unknown mode returns before resumeScanning.
                        return;
                }

                scanner.resumeScanning();
            }
        });

        button_cancel.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialog.dismiss();
                scanner.resumeScanning();
            }
        });
    }

    /**
     * Adds the saved and pending counts for this model. For example, 5 saved and 2 pending give 7,
     * shown after the cont_register text.
     */
    private void updateRegisterCount() {
        // Obtenemos el conteo de registros
        registerCount =
                DatabaseProvider.getInstance(this).getDao().countRegisterItems(this.registerModel.id) +
                        DatabaseProvider.getInstance(this).getDao().countPendingRegisterItems(this.registerModel.id);

        resultNameView.setText(getString(R.string.cont_register) + ' ' + registerCount);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A result for request 573 with RESULT_OK also closes this screen.
        if (requestCode == 573) {
            if (resultCode == RESULT_OK) {
                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initFields();
        if (registerModel == null) {
            Toast.makeText(this,
                    getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            this.finish();
            return;
        }

        setupViews();
        // This activity is passed as both the context and the scan listener, and the scanner is
        // bound to the mlkit_scanner_content view.
        scanner = new ScannerController(this, this.findViewById(R.id.mlkit_scanner_content), this, 0);
        scanner.initialize();
        scanner.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // El escaner no existe si onCreate termino antes de crearlo
        if (scanner != null) {
            scanner.release();
        }
        if (locationHelper != null) {
            locationHelper.stop();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the scanner while the screen is in the background, and onResume resumes it.
        scanner.pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Forwarded first so the scanner can handle its own permission results before the 1113
        // check.
        scanner.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A denied or empty result for 1113 only shows a toast. The flag is still set, so the next
        // resume does not ask for location again right away.
        if (requestCode == 1113) {
            permissionRequested = Boolean.TRUE;
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, getString(R.string.not_permission_granted), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onResume() {
        // Asks for location when the model requires GPS, unless this resume follows a permission
        // result. It then resets the flag and refreshes the count.
        super.onResume();
        scanner.resume();

        if (!permissionRequested) {
            if (registerModel != null) {
                // Primero que todo hay que obtener el GPS...
                if (registerModel.config.gps == 1) {
                    requestLocation();
                }
            }
        }

        permissionRequested = Boolean.FALSE;
        updateRegisterCount();
    }

    @Override
    public void restartScanner() {
        scanner.resumeScanning();
    }

    @Override
    public void onScanEvent(ScanEvent event) {
    }

    @Override
    public void onBarcodeScanned(ScanResult result) {
        // Localización...
        if ((registerModel != null) && (registerModel.config.gps == 1) && !locationHelper.isReady()) {
            locationHelper.requestLocation(this);
            return;
        }

        processBarcode(result.getText());
    }
}
