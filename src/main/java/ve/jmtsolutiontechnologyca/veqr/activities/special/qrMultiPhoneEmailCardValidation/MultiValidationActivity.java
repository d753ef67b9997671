/*
 * An activity that closes itself as soon as it is created, so starting it shows nothing and
 * returns at once.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.qrMultiPhoneEmailCardValidation;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class MultiValidationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.finish();
    }
}
