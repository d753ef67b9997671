/*
 * Activity that finishes in onCreate without a layout or result, so a caller starting it for a
 * result gets RESULT_CANCELED.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.qrTelefonoCorreoValidacion;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class QrTelefonoSmsCorreoValidateRegisterPhoneActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
