/*
 * Collects a 4- or 6-digit PIN on an on-screen keypad and either creates and confirms a new PIN or
 * verifies the stored one, depending on the "pin_active" preference and the "o" launch extra.
 * onCreate must call readInitialState before setupViews, because setupViews branches on pinMode,
 * launchMode and pin_positions. Keypad taps go through onClick into updateDots, which keeps
 * pin_input and the dot images in step. The OK key then calls startPinConfirmation, savePin or
 * verifyEnteredPin according to pinMode. Failed checks are counted in the "cont_pin_error"
 * preference, and in VERIFY_PIN mode onResume may also offer fingerprint login or hand a stored
 * value to the PLUS-edition helper.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.accessUser;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import crypto.text.CipherType;
import crypto.text.TextCipher;
import icons.drawable.core.IconDrawable;

import ve.jmtsolutiontechnologyca.veqr.AppConfig;
import ve.jmtsolutiontechnologyca.veqr.PlusCallback;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.activities.MainActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.MsgListActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.QrFragmentContainerActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.misQr.QrListActivity;
import ve.jmtsolutiontechnologyca.veqr.dialogs.FingerPrintDialog;
import ve.jmtsolutiontechnologyca.veqr.listeners.FingerPrintCallback;
import ve.jmtsolutiontechnologyca.veqr.model.ScannedPerson;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.MessageBadgeManager;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.PinChecker;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.veQrApp;

/**
 * The activity is its own click listener for the keypad, the delete icon and OK, and its own
 * FingerPrintCallback for the FingerPrintDialog it opens in onResume.
 */
public class PinActivity extends AppCompatActivity implements View.OnClickListener, FingerPrintCallback {

    /**
     * Created only in onResume when every fingerprint condition holds, so it stays null on other
     * paths; a new dialog is built on each qualifying resume.
     */
    private FingerPrintDialog fingerprintDialog;

    private TextView textView_pin1, textView_pin2, textView_pin3, textView_pin4, textView_pin5, textView_pin6, textView_pin7, textView_pin8, textView_pin9, textView_pin0, tvOk, textView_cambiar_pin, tvEliminarPin;
    private ImageView img_pin1, img_pin2, img_pin3, img_pin4, img_pin5, img_pin6, imgEliminar;
    /**
     * Number of wrong PINs, loaded from "cont_pin_error" so it survives closing the screen; after
     * each failure it is saved again, and the fifth failure clears the session user.
     */
    private int cont_error;
    /**
     * CREATE_PIN takes the first entry of a new PIN, CONFIRM_PIN takes the repeat entry, and
     * VERIFY_PIN checks the typed PIN against the stored one.
     */
    private PinMode pinMode;
    /**
     * pin_input holds the digits typed so far. pin_db holds the stored encrypted pinHash in
     * VERIFY_PIN, the plain first entry in CONFIRM_PIN, and is empty while creating. fpa_encrypted
     * receives the decrypted "fpa" preference in onResume.
     */
    private String pin_input, pin_db, fpa_encrypted;
    private RelativeLayout rrLoading;
    /**
     * Either 4 or 6; readInitialState replaces this default with the "cant_pin" preference, and
     * storePin writes it back so verification shows the same number of dots the PIN was created
     * with.
     */
    private int pin_positions = 4;
    /**
     * emptyFull is the hollow dot and circle the filled one; both are built once in the
     * constructor and the same two drawables are set on every dot ImageView.
     */
    private Drawable emptyFull, circle;
    /**
     * The full-screen QR dialog; a successful verification dismisses it before opening
     * MainActivity, and its dismiss listener restores the screen brightness.
     */
    private AlertDialog dialogBrightness;
    private TextView tv_titulo;
    /**
     * Holds the window brightness captured by raiseBrightness so restoreBrightness can put it
     * back; it keeps 1.0 until the QR dialog has been shown once.
     */
    private float BRIGHTNESS_DEFAULT_VALUE = 1.0F;
    /**
     * Read from the intent extras "firebase_msg" (default -1), "reporte" (default 0) and "o"
     * (default -1). On a verified PIN, launchMode 0 removes the PIN, 2 switches to creating a new
     * one, and 3 opens MainActivity. Only mode 3 shows the app bar shortcuts.
     */
    private int firebaseMsg, re, launchMode;
    /**
     * Only set in the PLUS edition; onResume, onStop and onDestroy touch it only under the same
     * edition check.
     */
    private AppConfig plusHelper;

    public enum PinMode {
        CREATE_PIN, CONFIRM_PIN, VERIFY_PIN
    }

    /**
     * Builds both dot drawables from the application context, since the activity's own context and
     * resources are not attached yet when its constructor runs.
     */
    public PinActivity() {
        IconDrawable emptyIcon = new IconDrawable(veQrApp.getAppContext());
        emptyIcon.setIcon(IconResources.Icon.ic_circle_radio);
        emptyIcon.setColor(veQrApp.getAppContext().getResources().getColor(R.color.textColor));
        emptyIcon.setSizeDp(20);
        emptyFull = emptyIcon;
        IconDrawable checkedIcon = new IconDrawable(veQrApp.getAppContext());
        checkedIcon.setIcon(IconResources.Icon.ic_circle_radio_check);
        checkedIcon.setColor(veQrApp.getAppContext().getResources().getColor(R.color.textColor));
        checkedIcon.setSizeDp(20);
        circle = checkedIcon;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // State has to be read first: setupViews chooses visibility, titles and dot count from the
        // fields readInitialState fills in.
        super.onCreate(savedInstanceState);
        readInitialState();
        setupViews();
        if (AppConfig.edition == AppUtils.Edition.PLUS)
            initPlusHelper();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The "login_fingerPrint" preference turns fingerprint login on from the settings.
        boolean fingerprint = AppUtils.getBoolean(this, "login_fingerPrint");// Verifica si el Fingerprint esta activo (configuraciones)
        // Fingerprint is offered only when verifying, on API 23 or later, and when launchMode is
        // neither 0 nor 2, so a missing "o" extra (-1) also qualifies. When this outer test passes
        // but the hardware checks below fail, the "fpa" branch is skipped as well.
        if (launchMode != 0 && launchMode != 2 && fingerprint && pinMode == PinMode.VERIFY_PIN && Build.VERSION.SDK_INT >= 23) {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);

            // Requires fingerprint hardware and the USE_FINGERPRINT permission, then enrolled
            // fingers and a secure lock screen, before the dialog is shown; otherwise the user
            // simply types the PIN.
            if (fingerprintManager.isHardwareDetected() && (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED)) {
                // Everything is ready for fingerprint authentication
                if (fingerprintManager.hasEnrolledFingerprints() && keyguardManager.isKeyguardSecure()) {
                    fingerprintDialog = new FingerPrintDialog(this, fingerprintManager, this);
                    fingerprintDialog.show();
                }
            }
        } else if (!AppUtils.getPreference(this, "fpa").isEmpty() && pinMode == PinMode.VERIFY_PIN && AppConfig.edition == AppUtils.Edition.PLUS) {
            TextCipher crypto = new TextCipher(CipherType.AES);
            // The preference is decrypted with AES and the app secret key, and the plain result is
            // passed to the helper's verify call.
            fpa_encrypted = crypto.decrypt(AppUtils.getPreference(this, "fpa"), veQrApp.getSecretKey());
            plusHelper.verify(fpa_encrypted);
        }
    }

    /**
     * Creates the PLUS helper with a callback that overrides nothing, so PlusCallback's own
     * methods decide how results are handled.
     */
    private void initPlusHelper() {
        PlusCallback callback = new PlusCallback() {
        };
        plusHelper = new AppConfig(callback, this);
    }


    /**
     * Inflates the layout and wires every view; it depends on readInitialState having set
     * launchMode, pinMode and pin_positions.
     */
    private void setupViews() {
        setContentView(R.layout.activity_pin);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");

        ImageView btnBack = findViewById(R.id.toolbar_back);
        IconDrawable icon = new IconDrawable(veQrApp.getAppContext());
        icon.setIcon(IconResources.Icon.ic_arrow_left);
        icon.setColor(ColorStateList.valueOf(veQrApp.getAppContext().getResources().getColor(R.color.textColor)).getDefaultColor());
        icon.setSizeDp(28);
        btnBack.setImageDrawable(icon);
        // Leaving by the toolbar arrow reports RESULT_CANCELED, the same as the system back key.
        btnBack.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        TextView tvVersionApk = findViewById(R.id.tvVersionApp);
        tvVersionApk.setText(getString(R.string.version) + " " + AppUtils.getVersionName(this));

        LinearLayout linearLayoutAppbar = findViewById(R.id.appbar_init);
        // Every mode except 3 hides the logo and the shortcut app bar and shows the back arrow;
        // mode 3 keeps the app bar and hides the back arrow.
        if (launchMode != 3) {
            findViewById(R.id.rlLogo).setVisibility(View.GONE);
            findViewById(R.id.toolbar_image).setVisibility(View.VISIBLE);
            btnBack.setVisibility(View.VISIBLE);
            linearLayoutAppbar.setVisibility(View.GONE);
        } else {
            btnBack.setVisibility(View.GONE);
        }
        // Estas variables son las que sirven para inicializar las imagenes de los pin_codes
        img_pin1 = findViewById(R.id.imgPing1);
        // All six dots start hollow; whether dots 5 and 6 are visible is decided further down from
        // pin_positions.
        img_pin1.setImageDrawable(emptyFull);
        img_pin2 = findViewById(R.id.imgPing2);
        img_pin2.setImageDrawable(emptyFull);
        img_pin3 = findViewById(R.id.imgPing3);
        img_pin3.setImageDrawable(emptyFull);
        img_pin4 = findViewById(R.id.imgPing4);
        img_pin4.setImageDrawable(emptyFull);
        img_pin5 = findViewById(R.id.imgPing5);
        img_pin5.setImageDrawable(emptyFull);
        img_pin6 = findViewById(R.id.imgPing6);
        img_pin6.setImageDrawable(emptyFull);
        ImageView imgQr = findViewById(R.id.imgQr);
        IconDrawable iconDrawable = new IconDrawable(this);
        iconDrawable.setIcon(IconResources.Icon.ic_qr);
        iconDrawable.setColor(Color.WHITE);
        iconDrawable.setSizeDp(32);
        imgQr.setImageDrawable(iconDrawable);

        ImageView imgMyQrs = findViewById(R.id.imgMyQrs);
        IconDrawable icon_scuare = new IconDrawable(this);
        icon_scuare.setIcon(IconResources.Icon.ic_scuar_scaner);
        icon_scuare.setColor(Color.WHITE);
        icon_scuare.setSizeDp(32);
        imgMyQrs.setImageDrawable(icon_scuare);

        ImageView imgScanner = findViewById(R.id.imgScanner);
        IconDrawable ic_scuare_qr = new IconDrawable(this);
        ic_scuare_qr.setIcon(IconResources.Icon.ic_scuare_qr);
        ic_scuare_qr.setColor(Color.WHITE);
        ic_scuare_qr.setSizeDp(32);
        imgScanner.setImageDrawable(ic_scuare_qr);

        ImageView imgMsg = findViewById(R.id.imgMsg);
        IconDrawable ic_msge = new IconDrawable(this);
        ic_msge.setIcon(IconResources.Icon.ic_messaje);
        ic_msge.setColor(Color.WHITE);
        ic_msge.setSizeDp(32);
        imgMsg.setImageDrawable(ic_msge);

        // The QR, my-QRs, messages and scanner shortcuts are wired only for launchMode 3, the only
        // mode where their app bar stays visible.
        if (launchMode == 3) {
            // A user with an empty carnet has no QR to show, so the whole QR shortcut is hidden
            // instead of being wired.
            if (AppSession.getInstance().user.carnet.isEmpty()) {
                RelativeLayout rlImgQr = findViewById(R.id.imgQrLay);
                rlImgQr.setVisibility(View.GONE);
            } else {
                imgQr.setOnClickListener(new SafeClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View layout = inflater.inflate(R.layout.dialogo_qr, null);
                        ImageView ivQr = layout.findViewById(R.id.imageView_qr_big);
                        final AlertDialog.Builder builder = new AlertDialog.Builder(PinActivity.this);
                        builder.setView(layout);
                        builder.setCancelable(true);
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                restoreBrightness();
                            }
                        });
                        // The dialog is kept in a field so that tapping the enlarged QR, and a
                        // later successful verification, can both dismiss it.
                        dialogBrightness = builder.create();
                        ivQr.setOnClickListener(new SafeClickListener() {
                            @Override
                            public void onSafeClick(View v) {
                                dialogBrightness.dismiss();
                            }
                        });
                        String content = AppSession.getInstance().user.carnet;


                        if (!content.isEmpty()) {
                            Bitmap bitmap;
                            try {
                                // The QR is rendered at 300 by 300 pixels from the carnet text. A
                                // null bitmap returns before the dialog is shown, so the
                                // brightness is never raised. Any exception is swallowed, and the
                                // tap then does nothing.
                                bitmap = AppUtils.createQrBitmap(content, 256, 300, 300);
                                if (bitmap == null) {
                                    return;
                                }
                                ivQr.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
                                dialogBrightness.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                dialogBrightness.show();
                                // Brightness is raised only after the dialog is shown;
                                // raiseBrightness first records the current value that the dismiss
                                // listener restores.
                                raiseBrightness();
                            } catch (Exception e) {
                            }

                        }
                    }
                });
            }

            imgMyQrs.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    Intent intent = new Intent(PinActivity.this, QrListActivity.class);
                    startActivity(intent);
                }
            });

            imgMsg.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    // The message badge is reset before the message list opens.
                    MessageBadgeManager.getInstance().reset(PinActivity.this, 1);
                    Intent intent = new Intent(PinActivity.this, MsgListActivity.class);
                    startActivity(intent);
                }
            });

            // The counter view must be given to the badge manager before init and refresh, so the
            // refreshed count is written into this screen's badge.
            MessageBadgeManager.getInstance().counterView = findViewById(R.id.textView_msg_cont);
            MessageBadgeManager.getInstance().init(this);
            MessageBadgeManager.getInstance().refresh(this);

            imgScanner.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    Intent intent = new Intent(PinActivity.this, QrFragmentContainerActivity.class);
                    startActivity(intent);
                }
            });
        }

        // With a 4-digit PIN, dots 5 and 6 are removed from the layout (GONE), so the four
        // remaining dots stay centred.
        if (pin_positions == 6) {
            img_pin5.setVisibility(View.VISIBLE);
            img_pin6.setVisibility(View.VISIBLE);
        } else {
            img_pin5.setVisibility(View.GONE);
            img_pin6.setVisibility(View.GONE);
        }

        imgEliminar = findViewById(R.id.imgDelete);
        IconDrawable eliminar = new IconDrawable(this);
        eliminar.setIcon(IconResources.Icon.ic_num_delete);
        eliminar.setColor(ColorStateList.valueOf(getResources().getColor(R.color.white)).getDefaultColor());
        eliminar.setSizeDp(48);
        imgEliminar.setImageDrawable(eliminar);
        imgEliminar.setOnClickListener(this);
        // Delete starts dimmed because nothing is typed yet; updateDots raises it to full opacity
        // on the first digit and dims it again when the input empties.
        imgEliminar.setAlpha(0.3f);
        tv_titulo = findViewById(R.id.tvPin);
        textView_pin1 = findViewById(R.id.tvNum1);
        textView_pin1.setOnClickListener(this);
        textView_pin2 = findViewById(R.id.tvNum2);
        textView_pin2.setOnClickListener(this);
        textView_pin3 = findViewById(R.id.tvNum3);
        textView_pin3.setOnClickListener(this);
        textView_pin4 = findViewById(R.id.tvNum4);
        textView_pin4.setOnClickListener(this);
        textView_pin5 = findViewById(R.id.tvNum5);
        textView_pin5.setOnClickListener(this);
        textView_pin6 = findViewById(R.id.tvNum6);
        textView_pin6.setOnClickListener(this);
        textView_pin7 = findViewById(R.id.tvNum7);
        textView_pin7.setOnClickListener(this);
        textView_pin8 = findViewById(R.id.tvNum8);
        textView_pin8.setOnClickListener(this);
        textView_pin9 = findViewById(R.id.tvNum9);
        textView_pin9.setOnClickListener(this);
        textView_pin0 = findViewById(R.id.tvNum0);
        textView_pin0.setOnClickListener(this);
        tvOk = findViewById(R.id.tvOk);
        // OK starts dimmed; from the first keypad tap onward updateDots enables it only when the
        // input length matches pin_positions exactly.
        tvOk.setAlpha(0.3f);
        tvOk.setOnClickListener(this);
        textView_cambiar_pin = findViewById(R.id.tvPinChange);
        tvEliminarPin = findViewById(R.id.tvEliminarPin);

        // While verifying, neither the length switch nor the delete-PIN link is offered. While
        // creating, delete-PIN stays INVISIBLE, which keeps its space in the layout.
        if (pinMode == PinMode.VERIFY_PIN) {
            textView_cambiar_pin.setVisibility(View.GONE);
            tvEliminarPin.setVisibility(View.GONE);
        }
        if (pinMode == PinMode.CREATE_PIN) {
            tvEliminarPin.setVisibility(View.INVISIBLE);
        }
        // Mode 2 forces VERIFY_PIN even if readInitialState chose CREATE_PIN, so the current PIN
        // has to be entered before a new one can be set.
        if (launchMode == 2) {
            pinMode = PinMode.VERIFY_PIN;
            textView_cambiar_pin.setVisibility(View.INVISIBLE);
            tvEliminarPin.setVisibility(View.INVISIBLE);
        }
        // Lo que te sale al fondo "cambiar a pin de 6 digitos"
        if (pin_positions == 6) {
            // The link always offers the other length: at 6 digits it offers 4, and at 4 it offers
            // 6.
            textView_cambiar_pin.setText(getString(R.string.pin_cuarto_digitos));
        } else if (pin_positions == 4) {
            textView_cambiar_pin.setText(getString(R.string.pin_seis_digitos));
        }
        textView_cambiar_pin.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Switching length discards the digits typed so far. updateDots(-1) on the empty
                // input then runs its length-0 branch, which redraws every dot hollow and dims
                // delete.
                if (pin_positions == 6) {
                    textView_cambiar_pin.setText(getString(R.string.pin_seis_digitos));
                    pin_positions = 4;
                    pin_input = "";
                    updateDots(-1);
                    img_pin5.setVisibility(View.GONE);
                    img_pin6.setVisibility(View.GONE);
                } else if (pin_positions == 4) {
                    textView_cambiar_pin.setText(getString(R.string.pin_cuarto_digitos));
                    pin_positions = 6;
                    pin_input = "";
                    updateDots(-1);
                    img_pin5.setImageDrawable(emptyFull);
                    img_pin6.setImageDrawable(emptyFull);
                    img_pin5.setVisibility(View.VISIBLE);
                    img_pin6.setVisibility(View.VISIBLE);
                }
            }
        });

        // Asks for confirmation in a non-cancelable dialog before the stored PIN is removed.
        tvEliminarPin.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                final String mensaje = getString(R.string.eliminar_pin_dialog);
                final String titulo = getString(R.string.alert);

                final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.dialog_layout, null);

                TextView tvTitulo = layout.findViewById(R.id.textView_title);
                tvTitulo.setText(Html.fromHtml(titulo));

                TextView tvMensaje = layout.findViewById(R.id.textView_message);
                tvMensaje.setText(Html.fromHtml(mensaje));

                ImageView ivImage = layout.findViewById(R.id.imageView_img);
                IconDrawable icon = new IconDrawable(PinActivity.this);
                icon.setIcon(IconResources.Icon.ic_warning_lite);
                icon.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
                icon.setSizeDp(50);
                ivImage.setImageDrawable(icon);

                CheckBox ckbox = layout.findViewById(R.id.checkBox_show);
                ckbox.setVisibility(View.GONE);

                layout.findViewById(R.id.lay_img).setVisibility(View.GONE);
                layout.findViewById(R.id.lay_text).setVisibility(View.VISIBLE);

                AlertDialog.Builder builder = new AlertDialog.Builder(PinActivity.this);
                builder.setView(layout);
                builder.setCancelable(false);

                final AlertDialog dialog = builder.create();
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.show();

                layout.findViewById(R.id.button_accept_t).setBackgroundColor(getResources().getColor(R.color.global));
                layout.findViewById(R.id.button_accept_t).setOnClickListener(new SafeClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        dialog.dismiss();
                        // Removing the PIN clears the session pinHash, sets "pin_active" to false
                        // and resets "cant_pin" to 4, so the next launch starts in CREATE_PIN with
                        // 4 digits; the caller receives RESULT_OK.
                        AppSession.getInstance().user.pinHash = "";
                        pin_input = "";
                        AppSession.getInstance().save();
                        AppUtils.setPreference(PinActivity.this, "pin_active", String.valueOf(false));
                        AppUtils.saveInt(PinActivity.this, "cant_pin", 4);
                        setResult(RESULT_OK);
                        finish();
                    }
                });

                layout.findViewById(R.id.button_cancel_t).setOnClickListener(new SafeClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        });

        // Titles come from two separate checks. CREATE_PIN gets firstPin from the first check,
        // VERIFY_PIN gets enter_pin, and any other mode gets firstPin only when launchMode is 1.
        if (pinMode == PinMode.CREATE_PIN)
            tv_titulo.setText(getString(R.string.firstPin));
        if (pinMode == PinMode.VERIFY_PIN)
            tv_titulo.setText(getString(R.string.enter_pin));
        else if (launchMode == 1)
            tv_titulo.setText(getString(R.string.firstPin));

        rrLoading = findViewById(R.id.rlSave);
        // The loading overlay takes an empty click handler so taps while it is visible are
        // consumed, and do not reach the keypad during the background check.
        rrLoading.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {

            }
        });
    }

    /**
     * Loads the persisted PIN state and the intent extras, and colours the status bar; it runs
     * before any view exists.
     */
    private void readInitialState() {
        pin_input = "";
        // A negative stored count is raised to 0, so the 3, 4 and 5 thresholds in verifyEnteredPin
        // always count from zero or more.
        cont_error = Math.max(0, AppUtils.getInt(this, "cont_pin_error"));
        // Only the exact string "true" (any letter case) selects VERIFY_PIN with the stored hash;
        // a missing or other value means no PIN is set yet, so creation starts.
        if (Boolean.parseBoolean(AppUtils.getPreference(this, "pin_active"))) {
            pin_db = AppSession.getInstance().user.pinHash;
            pinMode = PinMode.VERIFY_PIN;
        } else {
            pin_db = "";
            pinMode = PinMode.CREATE_PIN;
        }

        Intent intent = getIntent();
        firebaseMsg = intent.getIntExtra("firebase_msg", -1);
        re = intent.getIntExtra("reporte", 0);
        launchMode = intent.getIntExtra("o", -1);

        // Verification reuses the stored PIN length, while a new PIN always starts at 4 digits
        // whatever "cant_pin" holds.
        pin_positions = AppUtils.getInt(this, "cant_pin");
        if (pinMode == PinMode.CREATE_PIN) {
            pin_positions = 4;
        }
        // The status bar colour API exists only from Lollipop on, so older devices keep their
        // default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.global));
        }
    }

    /**
     * Keeps the first entry in plain form in pin_db and clears the input for the repeat entry,
     * which onClick compares on the next OK. The length and delete links are hidden so the length
     * cannot change between the two entries.
     */
    private void startPinConfirmation() {
        pin_db = pin_input;
        tv_titulo.setText(getString(R.string.verficandoPin));
        pinMode = PinMode.CONFIRM_PIN;
        pin_input = "";
        updateDots(-1);
        textView_cambiar_pin.setVisibility(View.INVISIBLE);
        tvEliminarPin.setVisibility(View.INVISIBLE);
    }

    /**
     * Checks the typed PIN against pin_db. The first attempt runs on the UI thread; if it throws,
     * the check is repeated with PinChecker on a background task behind the loading overlay. A
     * match in that second path first stores the PIN again in the current encrypted form
     * (storePin), then goes on by launch mode as the first path does.
     */
    @SuppressLint("StaticFieldLeak")
    private void verifyEnteredPin() {
        String input = pin_input;
        TextCipher crypto = new TextCipher(CipherType.AES);
        try {
            // The stored hash is decrypted and compared as plain text. If anything in this block
            // throws, for instance a stored value that is not TextCipher output, the catch branch
            // runs the check again through PinChecker.
            String verifyPin = crypto.decrypt(pin_db, veQrApp.getSecretKey());

            if (verifyPin.contentEquals(input)) {
                // A correct PIN clears the stored failure count before the launch-mode action.
                resetErrorCount();

                // Mode 0 verifies and then removes the PIN, exactly as the delete-PIN dialog does,
                // and reports RESULT_OK.
                if (launchMode == 0) {
                    AppSession.getInstance().user.pinHash = "";
                    pin_input = "";
                    AppSession.getInstance().save();
                    AppUtils.setPreference(PinActivity.this, "pin_active", String.valueOf(false));
                    AppUtils.saveInt(PinActivity.this, "cant_pin", 4);

                    setResult(RESULT_OK);

                } else if (launchMode == 2) {

                    pin_input = "";
                    // Called from onClick, which is already on the UI thread, so this runnable
                    // runs at once: it resets the views for creating a new 4-digit PIN. The fields
                    // below then put the screen into CREATE_PIN with launchMode 1, and the early
                    // return keeps the activity open.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // do stuff on UI thread
                            tv_titulo.setText(R.string.firstPin);
                            textView_cambiar_pin.setText(R.string.pin_seis_digitos);
                            textView_cambiar_pin.setVisibility(View.VISIBLE);
                            tvEliminarPin.setVisibility(View.VISIBLE);
                            img_pin5.setVisibility(View.GONE);
                            img_pin6.setVisibility(View.GONE);
                            updateDots(-1);
                        }
                    });
                    launchMode = 1;
                    pin_positions = 4;
                    pin_input = "";
                    pin_db = "";
                    pinMode = PinMode.CREATE_PIN;
                    return;

                } else if (launchMode == 3) {
                    Intent intent = new Intent(this, MainActivity.class);
                    // A "firebase_msg" extra other than -1 forwards a notification flag to
                    // MainActivity, and the value 0 also adds "notification" = 1; "reporte" is
                    // forwarded only when it was 1.
                    if (firebaseMsg != -1) {
                        intent.putExtra("firebase_msg", true);
                        if (firebaseMsg == 0) {
                            intent.putExtra("notification", 1);
                        }
                    } else {
                        intent = new Intent(this, MainActivity.class);
                    }

                    if (dialogBrightness != null)
                        dialogBrightness.dismiss();

                    if (re == 1) {
                        intent.putExtra("reporte", re);
                    }
                    startActivity(intent);
                } else {
                    // For any other launch mode, such as -1 or 1, a correct PIN only resets the
                    // counter and the screen stays open.
                    return;
                }

            } else {
                // Trace from a count of 0: failures 1 and 2 show pinIncorrecto, failure 3 and
                // failure 4 each show their own warning text, and failure 5 clears the user
                // instead.
                cont_error++;
                if (cont_error == 5) {
                    // too many failed attempts: the stored user data is cleared
                    resetErrorCount();
                    // On the fifth failure the session user is replaced by an empty ScannedPerson
                    // and saved. The stored count goes back to 0, and the caller receives result
                    // code 6666 when the finish below runs.
                    AppSession.getInstance().user = new ScannedPerson();
                    pin_input = "";
                    AppSession.getInstance().save();
                    setResult(6666);

                } else {
                    // The count is persisted before the message, so closing and reopening the
                    // screen does not reset the number of tries.
                    AppUtils.saveInt(PinActivity.this, "cont_pin_error", cont_error);
                    if (cont_error < 3)
                        AppUtils.showMessage(PinActivity.this, getString(R.string.pinIncorrecto));
                    else if (cont_error == 3)
                        AppUtils.showMessage(PinActivity.this, getString(R.string.pinIncorrectodosintentos));
                    else if (cont_error == 4)
                        AppUtils.showMessage(PinActivity.this, getString(R.string.pinIncorrectounintentos));
                    pin_input = "";
                    updateDots(-1);
                    return;
                }
            }
            // Reached after a correct PIN in modes 0 and 3 and after the fifth failure; the other
            // outcomes returned earlier.
            finish();
        } catch (Exception e) {
            // Fallback check on a background task. The overlay is shown first on the UI thread,
            // and all view and counter changes from the worker are posted back with runOnUiThread.
            new AsyncTask<Void, Void, Boolean>() {
                protected void onPreExecute() {
                    rrLoading.setVisibility(View.VISIBLE);
                }

                protected Boolean doInBackground(Void... unused) {

                    try {
                        // It reads the pin_input field, not the local copy taken above.
                        if (PinChecker.matches(pin_input, pin_db)) {
                            resetErrorCount();
                            // After PinChecker accepts, storePin writes the PIN again through
                            // TextCipher: it encrypts the typed pin_input unless pin_db itself is
                            // 4 or 6 characters long. The next verification can then succeed on
                            // the decrypt path.
                            storePin();

                            // Mode 0 here runs the same PIN removal as the first path, but from
                            // the worker thread, and finishes immediately.
                            if (launchMode == 0) {
                                AppSession.getInstance().user.pinHash = "";
                                pin_input = "";
                                AppSession.getInstance().save();
                                AppUtils.setPreference(PinActivity.this, "pin_active", String.valueOf(false));
                                AppUtils.saveInt(PinActivity.this, "cant_pin", 4);
                                setResult(RESULT_OK);
                                finish();
                            } else if (launchMode == 2) {


                                // Unlike the first path, the field resets happen inside the posted
                                // runnable as well, so state and views change together on the UI
                                // thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // do stuff on UI thread
                                        pin_input = "";
                                        launchMode = 1;
                                        pin_positions = 4;
                                        pin_db = "";
                                        pinMode = PinMode.CREATE_PIN;
                                        tv_titulo.setText(R.string.firstPin);
                                        textView_cambiar_pin.setText(R.string.pin_seis_digitos);
                                        textView_cambiar_pin.setVisibility(View.VISIBLE);
                                        tvEliminarPin.setVisibility(View.VISIBLE);
                                        img_pin5.setVisibility(View.GONE);
                                        img_pin6.setVisibility(View.GONE);
                                        updateDots(-1);
                                    }
                                });

                            } else if (launchMode == 3) {
                                Intent intent = new Intent(PinActivity.this, MainActivity.class);
                                if (firebaseMsg != -1) {
                                    // Only this path adds NEW_TASK and CLEAR_TOP to the
                                    // MainActivity intent when a notification extra is present.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("firebase_msg", true);
                                    if (firebaseMsg == 0) {
                                        intent.putExtra("notification", 1);
                                    }
                                } else {
                                    intent = new Intent(PinActivity.this, MainActivity.class);
                                }

                                if (dialogBrightness != null)
                                    dialogBrightness.dismiss();

                                if (re == 1) {
                                    intent.putExtra("reporte", re);
                                }
                                startActivity(intent);
                                finish();
                            }

                        } else {
                            // A mismatch is counted on the UI thread with the same 3, 4 and 5
                            // thresholds as the first path, but it reports through Toast directly
                            // and finishes inside the runnable on the fifth failure.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    cont_error++;
                                    if (cont_error == 5) {
                                        resetErrorCount();
                                        AppSession.getInstance().user = new ScannedPerson();
                                        pin_input = "";
                                        AppSession.getInstance().save();
                                        setResult(6666);
                                        finish();
                                    } else {
                                        AppUtils.saveInt(PinActivity.this, "cont_pin_error", cont_error);
                                        if (cont_error < 3)
                                            Toast.makeText(PinActivity.this, getString(R.string.pinIncorrecto), Toast.LENGTH_SHORT).show();
                                        else if (cont_error == 3)
                                            Toast.makeText(PinActivity.this, getString(R.string.pinIncorrectodosintentos), Toast.LENGTH_SHORT).show();
                                        else if (cont_error == 4)
                                            Toast.makeText(PinActivity.this, getString(R.string.pinIncorrectounintentos), Toast.LENGTH_SHORT).show();
                                        pin_input = "";
                                        updateDots(-1);
                                    }
                                }
                            });
                        }

                    } catch (Exception e1) {
                        // An exception from PinChecker also counts as a failed attempt, with the
                        // same thresholds, so an unreadable stored value cannot be retried without
                        // limit.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                cont_error++;
                                if (cont_error == 5) {
                                    resetErrorCount();
                                    AppSession.getInstance().user = new ScannedPerson();
                                    pin_input = "";
                                    AppSession.getInstance().save();
                                    setResult(6666);
                                    finish();
                                } else {
                                    AppUtils.saveInt(PinActivity.this, "cont_pin_error", cont_error);
                                    if (cont_error < 3)
                                        Toast.makeText(PinActivity.this, getString(R.string.pinIncorrecto), Toast.LENGTH_SHORT).show();
                                    else if (cont_error == 3)
                                        Toast.makeText(PinActivity.this, getString(R.string.pinIncorrectodosintentos), Toast.LENGTH_SHORT).show();
                                    else if (cont_error == 4)
                                        Toast.makeText(PinActivity.this, getString(R.string.pinIncorrectounintentos), Toast.LENGTH_SHORT).show();
                                    pin_input = "";
                                    updateDots(-1);
                                }
                            }
                        });

                    }
                    // The returned value is never inspected; onPostExecute only hides the overlay.
                    return true;
                }

                protected void onPostExecute(Boolean result) {
                    rrLoading.setVisibility(View.GONE);
                }

            }.execute();

        }
    }

    /**
     * Stores the PIN and returns RESULT_OK.
     */
    private void savePin() {
        // Called only when the confirmation matches, so pin_db and pin_input hold the same plain
        // PIN; the caller receives RESULT_OK and the screen closes.
        storePin();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Encrypts the PIN with AES and the app secret key, then writes it to the session user and the
     * "pin_hash" preference. It sets "pin_active" to true so the next launch verifies, and stores
     * pin_positions as "cant_pin". Example: a confirmed "1234" has length 4, so pin_db is
     * encrypted and "cant_pin" becomes 4.
     */
    private void storePin() {

        TextCipher crypto = new TextCipher(CipherType.AES);

        if (pin_db.length() == 4 || pin_db.length() == 6) {
            AppSession.getInstance().user.pinHash = crypto.encrypt(pin_db, veQrApp.getSecretKey());
        } else {
            AppSession.getInstance().user.pinHash = crypto.encrypt(pin_input, veQrApp.getSecretKey());
        }
        AppUtils.setPreference(PinActivity.this, "pin_hash", AppSession.getInstance().user.pinHash);
        AppSession.getInstance().save();
        AppUtils.setPreference(PinActivity.this, "pin_active", String.valueOf(true));
        AppUtils.saveInt(PinActivity.this, "cant_pin", pin_positions);
    }

    private void raiseBrightness() {
        try {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // The current value is saved first so that restoreBrightness returns the window to it,
            // including the value -1, which means the window follows the system setting. The
            // window is then set to full brightness for easier QR scanning.
            BRIGHTNESS_DEFAULT_VALUE = lp.screenBrightness;
            lp.screenBrightness = 1.0F;
            getWindow().setAttributes(lp);
        } catch (Exception e) {
        }
    }

    /**
     * Puts back the brightness saved by raiseBrightness; it runs from the QR dialog's dismiss
     * listener, and failures are ignored.
     */
    private void restoreBrightness() {
        try {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.screenBrightness = BRIGHTNESS_DEFAULT_VALUE;
            getWindow().setAttributes(lp);
        } catch (Exception e) {
        }
    }

    /**
     * Updates the entered pin and the dots that show how many digits it has
     *
     * @param value digit to append, or -1 to remove the last one
     */
    private void updateDots(int value) {
        // Removing from an empty input changes nothing. When the last digit is removed, delete is
        // dimmed and given a do-nothing listener, and the next digit restores this activity as its
        // listener. Example: "12" becomes "1", then "", and delete goes inactive.
        if (value == -1) {
            if (!pin_input.isEmpty()) {
                pin_input = pin_input.substring(0, pin_input.length() - 1);
                if (pin_input.isEmpty()) {
                    imgEliminar.setAlpha(0.3f);
                    imgEliminar.setOnClickListener(new SafeClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                        }
                    });

                }
            }
        } else {
            // Digits past the chosen length are dropped: with 4 positions and "1234" typed,
            // tapping 5 leaves "1234", although delete is still shown active.
            if (((pin_input.length() < 4) && (pin_positions == 4)) || ((pin_input.length() < 6) && (pin_positions == 6)))
                pin_input = pin_input + value;
            imgEliminar.setAlpha(1.0f);
            imgEliminar.setOnClickListener(this);
        }

        // OK becomes active only at exactly the chosen length; otherwise it is disabled and given
        // a do-nothing listener, so a partial PIN cannot be submitted.
        if (((pin_input.length() == 4) && (pin_positions == 4)) || ((pin_input.length() == 6) && (pin_positions == 6))) {
            tvOk.setAlpha(1.0f);
            tvOk.setEnabled(true);
            tvOk.setOnClickListener(this);
        } else {
            tvOk.setAlpha(0.3f);
            tvOk.setEnabled(false);
            tvOk.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                }
            });
        }
        // The first n dots are filled for an input of length n. In 4-digit mode every branch keeps
        // dots 5 and 6 GONE, and the empty case also dims delete.
        switch (pin_input.length()) {
            case 0:
                pin_input = "";
                img_pin1.setImageDrawable(emptyFull);
                img_pin2.setImageDrawable(emptyFull);
                img_pin3.setImageDrawable(emptyFull);
                img_pin4.setImageDrawable(emptyFull);

                if (pin_positions == 6) {
                    img_pin5.setImageDrawable(emptyFull);
                    img_pin6.setImageDrawable(emptyFull);
                } else {
                    img_pin5.setVisibility(View.GONE);
                    img_pin6.setVisibility(View.GONE);
                }
                imgEliminar.setAlpha(0.3f);
                break;
            case 1:
                img_pin1.setImageDrawable(circle);
                img_pin2.setImageDrawable(emptyFull);
                img_pin3.setImageDrawable(emptyFull);
                img_pin4.setImageDrawable(emptyFull);
                if (pin_positions == 6) {
                    img_pin5.setImageDrawable(emptyFull);
                    img_pin6.setImageDrawable(emptyFull);
                } else {
                    img_pin5.setVisibility(View.GONE);
                    img_pin6.setVisibility(View.GONE);
                }
                break;
            case 2:
                img_pin1.setImageDrawable(circle);
                img_pin2.setImageDrawable(circle);
                img_pin3.setImageDrawable(emptyFull);
                img_pin4.setImageDrawable(emptyFull);
                if (pin_positions == 6) {
                    img_pin5.setImageDrawable(emptyFull);
                    img_pin6.setImageDrawable(emptyFull);
                } else {
                    img_pin5.setVisibility(View.GONE);
                    img_pin6.setVisibility(View.GONE);
                }
                break;
            case 3:
                img_pin1.setImageDrawable(circle);
                img_pin2.setImageDrawable(circle);
                img_pin3.setImageDrawable(circle);
                img_pin4.setImageDrawable(emptyFull);
                if (pin_positions == 6) {
                    img_pin5.setImageDrawable(emptyFull);
                    img_pin6.setImageDrawable(emptyFull);
                } else {
                    img_pin5.setVisibility(View.GONE);
                    img_pin6.setVisibility(View.GONE);
                }
                break;
            case 4:
                img_pin1.setImageDrawable(circle);
                img_pin2.setImageDrawable(circle);
                img_pin3.setImageDrawable(circle);
                img_pin4.setImageDrawable(circle);
                if (pin_positions == 6) {
                    img_pin5.setImageDrawable(emptyFull);
                    img_pin6.setImageDrawable(emptyFull);
                } else {
                    img_pin5.setVisibility(View.GONE);
                    img_pin6.setVisibility(View.GONE);
                }
                break;
            case 5:
                img_pin1.setImageDrawable(circle);
                img_pin2.setImageDrawable(circle);
                img_pin3.setImageDrawable(circle);
                img_pin4.setImageDrawable(circle);
                if (pin_positions == 6) {
                    img_pin5.setImageDrawable(circle);
                    img_pin6.setImageDrawable(emptyFull);
                } else {
                    img_pin5.setVisibility(View.GONE);
                    img_pin6.setVisibility(View.GONE);
                }
                break;
            case 6:
                img_pin1.setImageDrawable(circle);
                img_pin2.setImageDrawable(circle);
                img_pin3.setImageDrawable(circle);
                img_pin4.setImageDrawable(circle);
                if (pin_positions == 6) {
                    img_pin5.setImageDrawable(circle);
                    img_pin6.setImageDrawable(circle);
                } else {
                    img_pin5.setVisibility(View.GONE);
                    img_pin6.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears only the persisted counter that readInitialState loads on the next launch; the
     * cont_error field keeps its value.
     */
    private void resetErrorCount() {
        AppUtils.saveInt(this, "cont_pin_error", 0);
    }

    @Override
    @TargetApi(23)
    public void onFingerPrintSuccess() {
        // Fingerprint success resets the stored failure count and opens MainActivity without the
        // notification or report extras. The dialog is dismissed if still showing, and the screen
        // finishes.
        resetErrorCount();

        Intent intent = new Intent(PinActivity.this, MainActivity.class);
        startActivity(intent);

        if (fingerprintDialog != null && fingerprintDialog.isShowing()) {
            fingerprintDialog.dismiss();
        }

        finish();
    }

    @Override
    @TargetApi(23)
    public void onFingerPrintError() {
        // The lockout message is shown only if the dialog was still open; the user can still type
        // the PIN.
        if (fingerprintDialog.isShowing()) {
            fingerprintDialog.dismiss();
            Toast.makeText(PinActivity.this, getString(R.string.lockout_fingerPrint_error), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    @TargetApi(23)
    public void onFingerPrintFailed() {
        // A failed fingerprint closes the dialog and leaves the keypad for PIN entry.
        if (fingerprintDialog.isShowing()) {
            fingerprintDialog.dismiss();
        }

    }

    @Override
    @TargetApi(23)
    public void onFingerPrintHelp() {
        // A help event stops the dialog's authentication, without dismissing the dialog.
        if (fingerprintDialog != null) {
            fingerprintDialog.stopAuthentication();
        }
    }

    @Override
    public void onBackPressed() {
        // The system back key reports RESULT_CANCELED, like the toolbar arrow.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onClick(View v) {
        // Digit keys append their value and delete removes the last digit, both through
        // updateDots. OK picks the next step from pinMode.
        switch (v.getId()) {
            case R.id.tvNum0:
                updateDots(0);
                break;
            case R.id.tvNum1:
                updateDots(1);
                break;
            case R.id.tvNum2:
                updateDots(2);
                break;
            case R.id.tvNum3:
                updateDots(3);
                break;
            case R.id.tvNum4:
                updateDots(4);
                break;
            case R.id.tvNum5:
                updateDots(5);
                break;
            case R.id.tvNum6:
                updateDots(6);
                break;
            case R.id.tvNum7:
                updateDots(7);
                break;
            case R.id.tvNum8:
                updateDots(8);
                break;
            case R.id.tvNum9:
                updateDots(9);
                break;
            case R.id.imgDelete:
                updateDots(-1);
                break;
            case R.id.tvOk:
                // CREATE_PIN moves to confirmation; a matching repeat saves the PIN; a different
                // repeat restarts creation; VERIFY_PIN runs the check.
                if (pinMode == PinMode.CREATE_PIN)
                    startPinConfirmation();
                else if ((pinMode == PinMode.CONFIRM_PIN) && pin_db.contentEquals(pin_input))
                    savePin();
                else if ((pinMode == PinMode.CONFIRM_PIN) && (!pin_db.contentEquals(pin_input))) {
                    // After a mismatch, creation restarts with the length already chosen. The dot
                    // count and switch text are re-applied, the input is cleared, and the links
                    // hidden by startPinConfirmation are shown again.
                    pinMode = PinMode.CREATE_PIN;
                    if (pin_positions == 4) {
                        textView_cambiar_pin.setText(getString(R.string.pin_seis_digitos));
                        pin_positions = 4;
                        img_pin5.setVisibility(View.GONE);
                        img_pin6.setVisibility(View.GONE);
                    } else if (pin_positions == 6) {
                        textView_cambiar_pin.setText(getString(R.string.pin_cuarto_digitos));
                        pin_positions = 6;
                        img_pin5.setVisibility(View.VISIBLE);
                        img_pin6.setVisibility(View.VISIBLE);
                    }
                    imgEliminar.setAlpha(0.3f);
                    pin_input = "";
                    updateDots(-1);

                    tv_titulo.setText(getString(R.string.firstPin));
                    tvEliminarPin.setVisibility(View.VISIBLE);
                    textView_cambiar_pin.setVisibility(View.VISIBLE);
                    Toast.makeText(PinActivity.this, getString(R.string.pinIncorrecto), Toast.LENGTH_SHORT).show();
                } else if (pinMode == PinMode.VERIFY_PIN)
                    verifyEnteredPin();
                break;
        }
    }

    @Override
    protected void onStop() {
        // The dialog is closed when the screen stops, because each qualifying onResume creates and
        // shows a new one.
        if (fingerprintDialog != null && fingerprintDialog.isShowing()) {
            fingerprintDialog.dismiss();
        }

        // In the PLUS edition the helper is released here and again in onDestroy, which normally
        // follows onStop, so release can run twice for one screen.
        if (AppConfig.edition == AppUtils.Edition.PLUS)
            plusHelper.release();

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Dismisses a fingerprint dialog that is still showing when the activity is destroyed.
        if (fingerprintDialog != null && fingerprintDialog.isShowing()) {
            fingerprintDialog.dismiss();
        }

        if (AppConfig.edition == AppUtils.Edition.PLUS)
            plusHelper.release();

        super.onDestroy();
    }

}
