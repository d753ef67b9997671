/*
 * Shows the user's verification code and phone number for a register, then opens the drug
 * selection screen. onCreate loads the register model named by the intent's "registerModelId" and
 * ends with a message if it isn't found. The views are set up only after that check, because the
 * title is read from the model. The code and phone come from the Session user, not from the
 * register model.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.salud;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.services.Session;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;

public class SaludInverseCode extends AppCompatActivity {

    private RegisterModel registerModel;
    private TextView codeText;
    private TextView phoneText;

    private void openDrugSelect() {
        Intent intent = new Intent(this, SaludDrugSelect.class);

        // Only the id is passed on, and the drug selection screen loads the model again by that
        // id.
        intent.putExtra("registerModelId", registerModel.id);

        // 573 is the request code that onActivityResult checks.
        startActivityForResult(intent, 573);
    }

    private void showRegisterData() {
        // Both values are read from the user held by the Session singleton.
        codeText.setText(Session.getInstance().user.verificationCode);
        phoneText.setText(Session.getInstance().user.phone);
    }

    private void loadRegister() {
        registerModel = DatabaseProvider.getInstance(this).getDao().getRegisterModel(getIntent().getStringExtra("registerModelId"));
    }

    private void setupViews() {
        setContentView(R.layout.special_inverse_code);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        setTitle("");

        ImageView backView = findViewById(R.id.toolbar_back);

        backView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });

        TextView title = findViewById(R.id.textView_title);

        title.setTextColor(getResources().getColor(R.color.special_salud));

        // Needs a non-null registerModel, which onCreate checks before calling setupViews.
        title.setText(registerModel.title);

        FloatingActionButton continueButton = findViewById(R.id.button_continue);

        continueButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                openDrugSelect();
            }
        });

        continueButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special_salud));

        codeText = findViewById(R.id.textView_code);
        phoneText = findViewById(R.id.textView_phone);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK from the drug selection is passed up, so the confirm screen and the ones before it
        // close in turn.
        if (requestCode == 573 && resultCode == RESULT_OK) {
            setResult(RESULT_OK, getIntent());
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadRegister();

        if (registerModel == null) {
            Toast.makeText(this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();

            finish();

            return;
        }

        setupViews();
        // Runs after setupViews, because codeText and phoneText are assigned there.
        showRegisterData();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        // Every touch or key press on this screen restarts the shared inactivity timer.
        InactivityTimer.getInstance().reset();
    }
}
