package ve.jmtsolutiontechnologyca.veqr.dialogs;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.listeners.FingerPrintCallback;

/**
 * Asks for a fingerprint: show() opens a small dialog and starts listening on the sensor through
 * FingerprintManager (API 23). Results go to the FingerPrintCallback; the callback decides when
 * the dialog closes. Closing the dialog stops listening. Cancelling it (back or its button)
 * counts as a failure.
 */
@TargetApi(23)
public class FingerPrintDialog {
    private final Context context;
    private final FingerprintManager fingerprintManager;
    private final FingerPrintCallback callback;
    private AlertDialog dialog;
    private TextView statusView;
    private CancellationSignal cancellationSignal;
    private CharSequence helpText;

    public FingerPrintDialog(Context context, FingerprintManager fingerprintManager, FingerPrintCallback callback) {
        this.context = context;
        this.fingerprintManager = fingerprintManager;
        this.callback = callback;
    }

    public void show() {
        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_fingerprint, null);
        statusView = layout.findViewById(R.id.textView_fingerprint_status);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(layout);
        builder.setCancelable(true);
        dialog = builder.create();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                callback.onFingerPrintFailed();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                stopAuthentication();
            }
        });
        layout.findViewById(R.id.button_fingerprint_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
        startAuthentication();
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Shows the sensor's last help text (or a plain "try again") in the dialog.
     */
    public void onHelp() {
        if (statusView != null) {
            statusView.setText(helpText != null ? helpText : context.getString(R.string.fingerprint_try_again));
        }
    }

    /**
     * Stops listening on the sensor; the dialog stays as it is.
     */
    public void stopAuthentication() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    private void startAuthentication() {
        cancellationSignal = new CancellationSignal();
        fingerprintManager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                callback.onFingerPrintSuccess();
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // Our own stopAuthentication ends in this error code; it is no failure to report.
                if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                    return;
                }
                callback.onFingerPrintError();
            }

            @Override
            public void onAuthenticationFailed() {
                callback.onFingerPrintFailed();
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                helpText = helpString;
                callback.onFingerPrintHelp();
            }
        }, null);
    }
}
