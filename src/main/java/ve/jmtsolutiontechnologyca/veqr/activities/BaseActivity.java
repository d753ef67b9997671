package ve.jmtsolutiontechnologyca.veqr.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import ve.jmtsolutiontechnologyca.veqr.R;

/**
 * The launcher's logic. It reads the "reporte" extra that the report reminders send (1 opens the
 * report section) and the push flag, and shows the welcome screen with the two ways in: scanning
 * the ID card's QR code (patria=false) or the ID number and password (patria=true).
 */
public class BaseActivity extends AppCompatActivity {

    protected int reporte = 0;
    protected boolean firebaseMsg = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readExtras(getIntent());
        showWelcome();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        readExtras(intent);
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
        Intent intent = new Intent();
        intent.setClassName(this, getPackageName() + ".activities.accessUser.AccessActivity");
        intent.putExtra("patria", patria);
        startActivity(intent);
    }
}
