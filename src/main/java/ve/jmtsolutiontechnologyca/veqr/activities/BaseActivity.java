package ve.jmtsolutiontechnologyca.veqr.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.activities.accessUser.AccessActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.accessUser.PinActivity;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;

/**
 * The launcher's logic. It reads the "reporte" extra that the report reminders send (1 opens the
 * report section) and the push flag. A signed-in user goes on to MainActivity, or first to
 * PinActivity (o=3) when a PIN is set; anyone else gets the welcome screen with the two ways in:
 * scanning the ID card's QR code (patria=false) or the ID number and password (patria=true).
 */
public class BaseActivity extends AppCompatActivity {

    protected int reporte = 0;
    protected boolean firebaseMsg = false;

    /** PinActivity answers this when five wrong PINs wiped the stored person. */
    static final int RESULT_PERSON_WIPED = 6666;
    static final int REQUEST_PIN = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readExtras(getIntent());
        route();
    }

    private void route() {
        if (AppSession.getInstance().user.id.isEmpty()) {
            showWelcome();
        } else if (Boolean.parseBoolean(AppUtils.getPreference(this, "pin_active"))) {
            Intent intent = new Intent(this, PinActivity.class);
            intent.putExtra("o", 3);
            intent.putExtra("reporte", reporte);
            // PinActivity takes the push flag as an int: -1 none, 0 opened from a push.
            intent.putExtra("firebase_msg", firebaseMsg ? 0 : -1);
            startActivityForResult(intent, REQUEST_PIN);
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("reporte", reporte);
            intent.putExtra("firebase_msg", firebaseMsg);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PIN) {
            if (resultCode == RESULT_PERSON_WIPED) {
                // The wiped person took the PIN along; a PIN left on would ask for one that can't
                // match at the next start.
                AppUtils.setPreference(this, "pin_active", String.valueOf(false));
                showWelcome();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        readExtras(intent);
        route();
    }

    private void readExtras(Intent intent) {
        reporte = intent.getIntExtra("reporte", 0);
        firebaseMsg = intent.getBooleanExtra("firebase_msg", false);
    }

    private void showWelcome() {
        setContentView(R.layout.intro_view);
        findViewById(R.id.button_scan_carnet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAccess(false);
            }
        });
        findViewById(R.id.button_user_pass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAccess(true);
            }
        });
    }

    private void openAccess(boolean patria) {
        Intent intent = new Intent(this, AccessActivity.class);
        intent.putExtra("patria", patria);
        startActivity(intent);
    }
}
