/*
 * Activity that finishes immediately after base creation, so launching it returns at once without
 * showing anything.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.imprecionTicket;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class ToPrintTicketActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
