/*
 * Settings screen that reads and writes app preferences through AppUtils. It covers the scanner
 * beep and vibration toggles, the SMS deletion period in days (1 to 30, default 30), the
 * inactivity logout timeout in minutes (1 to 5, default 2), turning the PIN on, off or changing it
 * through PinActivity, and fingerprint login. onCreate builds every view in setupViews before the
 * sync methods run, because those methods use the views it looks up. On API 23 and up, fingerprint
 * enrolment goes through FingerPrintDialog and reports back through this activity's
 * FingerPrintCallback methods. Below API 23, only the PLUS edition offers it, through
 * lectorHelper.
 */
package ve.jmtsolutiontechnologyca.veqr.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import icons.drawable.core.IconDrawable;

import ve.jmtsolutiontechnologyca.veqr.AppConfig;
import ve.jmtsolutiontechnologyca.veqr.PlusCallback;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.activities.accessUser.PinActivity;
import ve.jmtsolutiontechnologyca.veqr.dialogs.FingerPrintDialog;
import ve.jmtsolutiontechnologyca.veqr.listeners.FingerPrintCallback;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.NumberPiker;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.veQrApp;

/**
 * Also acts as the FingerPrintCallback for the FingerPrintDialog it opens, so enrolment results
 * come back to the methods at the end of this class.
 */
public class SettingsActivity extends AppCompatActivity implements FingerPrintCallback {
    /**
     * Replaced with a new dialog each time the fingerprint switch is turned on (API 23+ path); the
     * callback methods dismiss this instance.
     */
    FingerPrintDialog fingerPrintDialog;
    private Switch bipSoundSwitch;
    private Switch vibratorSwitch;
    private Switch pinSwitch;
    private TextView numberDeleteView;
    private TextView logoutTimeView;
    private TextView pinChangeView;
    /**
     * Assigned only in the PLUS edition by initLectorHelper; in other editions it stays null and
     * is only used inside PLUS-gated code.
     */
    private AppConfig lectorHelper;
    /**
     * Set by the row click handlers just before showNumberPickerDialog. It decides whether the
     * shared picker edits the SMS deletion days (false) or the logout minutes (true).
     */
    private boolean logoutMode = false;
    private Switch fingerPrintSwitch;
    /**
     * Kept in a field so it can be detached and re-attached around programmatic setChecked calls,
     * which would otherwise open the enrolment or disable dialogs.
     */
    CompoundButton.OnCheckedChangeListener fingerPrintListener;

    /*** Sincroniza los switches de sonido y vibracion del escaner ***/
    private void syncBipSwitches() {
        // The switch listeners are already attached by setupViews, so when setChecked changes the
        // state here, the listener writes the same value straight back to the preference.
        boolean sndActive = AppUtils.getBoolean(SettingsActivity.this, "bip_scanner_sound");
        bipSoundSwitch.setChecked(sndActive);

        boolean vibrActive = AppUtils.getBoolean(SettingsActivity.this, "bip_scanner_vibrator");
        vibratorSwitch.setChecked(vibrActive);
    }

    /**
     * The PlusCallback is an empty anonymous subclass, so AppConfig gets whatever behaviour that
     * type has by default.
     */
    private void initLectorHelper() {
        PlusCallback callback = new PlusCallback() {
        };
        lectorHelper = new AppConfig(callback, this);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setupViews, whose pre-API-23 fingerprint branch calls
        // lectorHelper.isAvailable in the PLUS edition.
        if (AppConfig.edition == AppUtils.Edition.PLUS) {
            initLectorHelper();
        }
        // Order matters: setupViews looks up the switches and rows, and the two sync calls then
        // set them from the stored preferences.
        setupViews();
        syncBipSwitches();
        syncPinSwitch();
    }

    private void setupViews() {
        setContentView(R.layout.setting_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");

        // Back
        final ImageView imageView = findViewById(R.id.toolbar_back);
        final IconDrawable backIcon = new IconDrawable(veQrApp.getAppContext());
        backIcon.setIcon(IconResources.Icon.ic_arrow_left);
        backIcon.setColor(ColorStateList.valueOf(veQrApp.getAppContext().getResources().getColor(R.color.textColor)).getDefaultColor());
        backIcon.setSizeDp(24);
        imageView.setImageDrawable(backIcon);
        imageView.setOnClickListener(new SafeClickListener() {
            @Override public void onSafeClick(View v) {
                finish();
            }
        });

        // The PIN flag is stored as a string; Boolean.parseBoolean is true only for "true" in any
        // letter case, so a missing or empty value counts as PIN off.
        String pin = AppUtils.getPreference(SettingsActivity.this, "pin_active");
        final LinearLayout fingerPrint_layout = findViewById(R.id.fingerPrint_lay);
        // Hidden by default and shown only when the PIN is on and a usable fingerprint reader is
        // found.
        fingerPrint_layout.setVisibility(View.GONE);

        // config fingerPrint
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            final FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
            if (Boolean.parseBoolean(pin)) {
                // All five checks must pass for the row to appear: reader present, hardware
                // detected, USE_FINGERPRINT granted, at least one enrolled fingerprint, and a
                // secure lock screen. The switch below is wired even when the row stays hidden.
                if (fingerprintManager != null
                    && fingerprintManager.isHardwareDetected()
                    && ContextCompat.checkSelfPermission(SettingsActivity.this, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED
                    && fingerprintManager.hasEnrolledFingerprints() && keyguardManager.isKeyguardSecure()) {
                    fingerPrint_layout.setVisibility(View.VISIBLE);
                }
            }

            fingerPrintSwitch = SettingsActivity.this.findViewById(R.id.switch_fingerPrint);
            // Turning the switch on only opens FingerPrintDialog; "login_fingerPrint" is written
            // to true only in onFingerPrintSuccess. Turning it off asks for confirmation first.
            fingerPrintListener = new CompoundButton.OnCheckedChangeListener() {
                @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        fingerPrintDialog = new FingerPrintDialog(SettingsActivity.this, fingerprintManager, SettingsActivity.this);
                        fingerPrintDialog.show();
                    } else {
                        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SettingsActivity.this);
                        dialogBuilder.setTitle(R.string.notice);
                        dialogBuilder.setMessage(getString(R.string.disable_fingerPrint_des));
                        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Cancel leaves "login_fingerPrint" true, so the refresh flips the
                                // switch back on.
                                refreshFingerPrintSwitch();
                            }
                        });

                        dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                // After this, the refresh reads false and the switch stays off.
                                AppUtils.putBoolean(SettingsActivity.this, "login_fingerPrint", false);
                                refreshFingerPrintSwitch();
                            }
                        });
                        Dialog dialog = dialogBuilder.create();
                        dialog.show();
                        //Personalización del fondo y ancho del dialogo
                        dialog.getWindow().setBackgroundDrawableResource(R.drawable.background_radius);
                        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
                        wmlp.copyFrom(dialog.getWindow().getAttributes());
                        // Dialog width is 90% of the screen width, for example 1080 px becomes 972
                        // px; the height is kept from the window's current attributes.
                        wmlp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
                        dialog.getWindow().setLayout(wmlp.width, wmlp.height);
                    }
                }
            };

            fingerPrintSwitch.setOnCheckedChangeListener(fingerPrintListener);
            // Sets the initial state from "login_fingerPrint" without firing the listener.
            refreshFingerPrintSwitch();
        } else {
            // This branch is gated on the PLUS edition, just like onCreate, so lectorHelper has
            // been created. The switch is only looked up and wired here when the PIN is on.
            if (Boolean.parseBoolean(pin) && AppConfig.edition == AppUtils.Edition.PLUS) {
                boolean available = lectorHelper.isAvailable();
                if (available) {
                    fingerPrint_layout.setVisibility(View.VISIBLE);
                }

                fingerPrintSwitch = SettingsActivity.this.findViewById(R.id.switch_fingerPrint);
                fingerPrintListener = new CompoundButton.OnCheckedChangeListener() {
                    @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            // When the reader is not ready, the switch is put back off with the
                            // listener detached, so the uncheck branch and its confirmation dialog
                            // do not run. When it is ready, nothing is stored here.
                            if (!lectorHelper.isReady()) {
                                AppUtils.showMessage(SettingsActivity.this, getString(R.string.fail_lector_biometrico));
                                fingerPrintSwitch.setOnCheckedChangeListener(null);
                                fingerPrintSwitch.setChecked(false);
                                fingerPrintSwitch.setOnCheckedChangeListener(fingerPrintListener);
                            }
                        } else {
                            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SettingsActivity.this);
                            dialogBuilder.setTitle(R.string.notice);
                            dialogBuilder.setMessage(getString(R.string.disable_fingerPrint_des));
                            dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Restores the checked state with the listener detached, so
                                    // the disable confirmation is not raised again.
                                    fingerPrintSwitch.setOnCheckedChangeListener(null);
                                    if (fingerPrintSwitch != null) {
                                        fingerPrintSwitch.setChecked(true);
                                    }
                                    fingerPrintSwitch.setOnCheckedChangeListener(fingerPrintListener);
                                }
                            });

                            dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    // Disabling is left to lectorHelper; the switch stays off
                                    // because it was already unchecked.
                                    lectorHelper.disable();
                                    dialog.dismiss();
                                }
                            });

                            Dialog dialog = dialogBuilder.create();
                            dialog.show();
                            //Personalización del fondo y ancho del dialogo
                            dialog.getWindow().setBackgroundDrawableResource(R.drawable.background_radius);
                            WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
                            wmlp.copyFrom(dialog.getWindow().getAttributes());
                            wmlp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
                            dialog.getWindow().setLayout(wmlp.width, wmlp.height);
                        }
                    }
                };

                // The switch starts on when the "fpa" preference is non-empty. It is set before
                // the listener is attached so the initial state fires nothing.
                boolean fpActive = AppUtils.getPreference(SettingsActivity.this, "fpa").isEmpty() ? false : true;
                fingerPrintSwitch.setChecked(fpActive);
                fingerPrintSwitch.setOnCheckedChangeListener(fingerPrintListener);
            }
        }

        // bip sounds
        bipSoundSwitch = SettingsActivity.this.findViewById(R.id.switch_bip_sound);
        // Each toggle is saved immediately; there is no separate save step on this screen.
        bipSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppUtils.putBoolean(SettingsActivity.this, "bip_scanner_sound", isChecked);
            }
        });

        LinearLayout vibrator_layout = findViewById(R.id.vibrator_lay);
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // The vibration row is hidden on devices without a vibrator, but its switch below is still
        // wired.
        boolean isVibrator = vibrator.hasVibrator();
        if (!isVibrator) {
            vibrator_layout.setVisibility(View.GONE);
        }

        // bip vibrator
        vibratorSwitch = SettingsActivity.this.findViewById(R.id.switch_vibrator);
        vibratorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppUtils.putBoolean(SettingsActivity.this, "bip_scanner_vibrator", isChecked);
            }
        });

        // time to delete sms
        LinearLayout content_number = findViewById(R.id.content_lay_number);
        LinearLayout content_logout = findViewById(R.id.content_lay_logout);

        // The logout timeout only applies with a PIN, so its row is hidden while the PIN is off.
        if (!Boolean.parseBoolean(pin)) {
            content_logout.setVisibility(View.GONE);
        }
        content_number.setOnClickListener(new SafeClickListener() {
            @Override public void onSafeClick(View v) {
                // The flag must be set before the dialog is built, because showNumberPickerDialog
                // reads it to choose range, default and preference key.
                logoutMode = false;
                showNumberPickerDialog();
            }
        });

        content_logout.setOnClickListener(new SafeClickListener() {
            @Override public void onSafeClick(View v) {
                logoutMode = true;
                showNumberPickerDialog();
            }
        });

        pinSwitch = SettingsActivity.this.findViewById(R.id.switchPin);
        // This uses a click listener instead of a checked-change listener. A CompoundButton has
        // already toggled when its click listener runs, so isChecked is the requested new state: 1
        // asks PinActivity to enable the PIN, 0 to disable it. syncPinSwitch later resets the
        // switch to whatever PinActivity stored.
        pinSwitch.setOnClickListener(new SafeClickListener() {
            @Override public void onSafeClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, PinActivity.class);
                intent.putExtra("o", pinSwitch.isChecked() ? 1 : 0);
                startActivityForResult(intent, 321);
            }
        });

        numberDeleteView = SettingsActivity.this.findViewById(R.id.tvNumberDelete);
        logoutTimeView = SettingsActivity.this.findViewById(R.id.tvNumberLoguot);
        // Days are stored as a decimal string; empty means never set, shown as the 30-day default.
        // "1" takes the singular unit, for example "1" gives "1 day" and "7" gives "7 days".
        String date = AppUtils.getPreference(SettingsActivity.this, "dateDeleteSmsTime");

        if (date.isEmpty()) {
            //Por default en 1 mes
            numberDeleteView.setText("30 " + getString(R.string.days));
        } else {
            if (date.contentEquals("1")) {
                numberDeleteView.setText(date + " " + getString(R.string.day));
            } else {
                numberDeleteView.setText(date + " " + getString(R.string.days));
            }
        }

        // A value of 0 is treated as unset and shown as the 2-minute default; 1 takes the singular
        // unit.
        int timeLogout = AppUtils.getInt(SettingsActivity.this, "time_logout");

        if (timeLogout == 0) {
            logoutTimeView.setText("2 " + getString(R.string.minutos));
        } else if (timeLogout == 1) {
            logoutTimeView.setText(timeLogout + " " + getString(R.string.minuto));
        } else {
            logoutTimeView.setText(timeLogout + " " + getString(R.string.minutos));
        }

        pinChangeView = SettingsActivity.this.findViewById(R.id.tvPinChange);
        pinChangeView.setOnClickListener(new SafeClickListener() {
            @Override public void onSafeClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, PinActivity.class);
                // Mode 2 asks PinActivity to change the PIN. syncPinSwitch shows this row only
                // while the PIN is on.
                intent.putExtra("o", 2);
                startActivityForResult(intent, 321);
            }
        });
    }

    /***
     * Muestra un dialogo generado para el numberPicker
     */
    private void showNumberPickerDialog() {
        // A new dialog view is inflated on each call, so no picker state carries over between
        // openings.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") final View dialogView = inflater.inflate(R.layout.dialogo_number_piker, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SettingsActivity.this);
        dialogBuilder.setView(dialogView);

        dialogBuilder.setCancelable(true);

        final AlertDialog dialog = dialogBuilder.create();
        // The transparent window background lets the inflated layout's own background show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();

        final NumberPiker picker = dialogView.findViewById(R.id.numberPiker);
        // Days mode: range 1 to 30, default 30. The stored string goes through Integer.parseInt
        // and is only ever written from a picker value in this method.
        if (!logoutMode) {
            picker.setMaxValue(30);
            picker.setMinValue(1);

            String dateDelete = AppUtils.getPreference(this, "dateDeleteSmsTime");
            if (dateDelete.isEmpty()) {
                picker.setValue(30);
            } else {
                if (Integer.parseInt(dateDelete) == 1) {
                    ((TextView) dialogView.findViewById(R.id.tvUnidadT)).setText(getString(R.string.day));
                }
                picker.setValue(Integer.parseInt(dateDelete));
            }
        } else if (logoutMode) {
            // Minutes mode swaps the day unit label for the minute label and limits the range to 1
            // to 5; a stored 0 means unset and opens at 2.
            dialogView.findViewById(R.id.tvUnidadT).setVisibility(View.GONE);
            dialogView.findViewById(R.id.tvUnidadM).setVisibility(View.VISIBLE);
            ((TextView) dialogView.findViewById(R.id.tvUnidadM)).setText(getString(R.string.minutos));

            picker.setMaxValue(5);
            picker.setMinValue(1);
            int timeLogout = AppUtils.getInt(this, "time_logout");
            if (timeLogout == 0) {
                picker.setValue(2);
            } else {
                picker.setValue(timeLogout);
            }
            if (timeLogout == 1) {
                ((TextView) dialogView.findViewById(R.id.tvUnidadM)).setText(getString(R.string.minuto));
            }
        }

        // Keeps the unit label singular or plural as the wheel moves, for example 1 shows the
        // singular minute or day label and 2 shows the plural.
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (newVal == 1) {
                    if (logoutMode) {
                        ((TextView) dialogView.findViewById(R.id.tvUnidadM)).setText(getString(R.string.minuto));
                    } else {
                        ((TextView) dialogView.findViewById(R.id.tvUnidadT)).setText(getString(R.string.day));
                    }
                } else {
                    if (logoutMode) {
                        ((TextView) dialogView.findViewById(R.id.tvUnidadM)).setText(getString(R.string.minutos));
                    } else {
                        ((TextView) dialogView.findViewById(R.id.tvUnidadT)).setText(getString(R.string.days));
                    }
                }
            }
        });

        ImageView buttonSelect = dialogView.findViewById(R.id.button_accept);
        buttonSelect.setOnClickListener(new SafeClickListener() {
            @Override public void onSafeClick(View view) {
                // The value is saved only when the accept button is pressed; cancelling the dialog
                // leaves the stored value and the row text unchanged.
                dialog.dismiss();
                if (!logoutMode) {
                    AppUtils.setPreference(SettingsActivity.this, "dateDeleteSmsTime", String.valueOf(picker.getValue()));
                    if (picker.getValue() == 1) {
                        numberDeleteView.setText(picker.getValue() + " " + getString(R.string.day));
                    } else {
                        numberDeleteView.setText(picker.getValue() + " " + getString(R.string.days));
                    }
                } else {
                    //son minutos
                    if (!logoutMode) {
                        return;
                    }
                    // Besides being saved, the new timeout is pushed into the shared
                    // InactivityTimer so it applies at once, not just the next time it is read.
                    AppUtils.saveInt(SettingsActivity.this, "time_logout", picker.getValue());
                    InactivityTimer.getInstance().setTimeout(picker.getValue());

                    if (picker.getValue() == 1) {
                        logoutTimeView.setText(picker.getValue() + " " + getString(R.string.minuto));
                    } else {
                        logoutTimeView.setText(picker.getValue() + " " + getString(R.string.minutos));
                    }
                }
            }
        });
    }

    /**
     * The listener is detached while the switch is set so this programmatic change does not open
     * FingerPrintDialog or the disable confirmation, then it is re-attached. Only the API 23+ path
     * uses this method.
     */
    private void refreshFingerPrintSwitch() {
        boolean fingerPrintExist = AppUtils.getBoolean(SettingsActivity.this, "login_fingerPrint");
        fingerPrintSwitch.setOnCheckedChangeListener(null);
        fingerPrintSwitch.setChecked(fingerPrintExist);
        fingerPrintSwitch.setOnCheckedChangeListener(fingerPrintListener);
    }

    @Override
    @TargetApi(23) public void onFingerPrintSuccess() {
        // The only place that sets "login_fingerPrint" to true; the refresh then shows the switch
        // as on.
        AppUtils.putBoolean(SettingsActivity.this, "login_fingerPrint", true);
        fingerPrintDialog.dismiss();
        refreshFingerPrintSwitch();

    }

    @Override
    @TargetApi(23) public void onFingerPrintError() {
        // The lockout message is shown only if the dialog is still open. Either way the switch
        // returns to the stored value, which stays off if enrolment never succeeded.
        if (fingerPrintDialog.isShowing()) {
            fingerPrintDialog.dismiss();
            Toast.makeText(SettingsActivity.this, getString(R.string.lockout_fingerPrint_error), Toast.LENGTH_LONG).show();
        }
        refreshFingerPrintSwitch();
    }

    @Override
    @TargetApi(23) public void onFingerPrintFailed() {
        // A failed read does not change the preference; the switch is reset to the stored value.
        if (fingerPrintDialog.isShowing()) {
            fingerPrintDialog.dismiss();
        }
        refreshFingerPrintSwitch();
    }

    @Override
    @TargetApi(23) public void onFingerPrintHelp() {
        // Forwards the help event to the open dialog, if there is one, so it can show guidance.
        if (fingerPrintDialog != null) {
            fingerPrintDialog.onHelp();
        }
        refreshFingerPrintSwitch();
    }

    /**
     * Both PinActivity launches use request code 321, and neither code nor result is checked: any
     * return re-reads "pin_active".
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        syncPinSwitch();
    }

    /**
     * Sets the PIN switch and the change-PIN row from "pin_active", on open and after PinActivity.
     */
    private void syncPinSwitch() {
        // The switch label names the action it would take next. Calling setChecked here does not
        // start PinActivity, because pinSwitch uses a click listener and no checked-change
        // listener.
        boolean pinActive = Boolean.parseBoolean(AppUtils.getPreference(SettingsActivity.this, "pin_active"));
        if (pinActive) {
            pinSwitch.setText(getString(R.string.disable_pin));
            pinSwitch.setChecked(true);
            pinChangeView.setVisibility(View.VISIBLE);
        } else {
            pinSwitch.setText(getString(R.string.enable_pin));
            pinSwitch.setChecked(false);
            pinChangeView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        InactivityTimer.getInstance().reset();
    }
}
