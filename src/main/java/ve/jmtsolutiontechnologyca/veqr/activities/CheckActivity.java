/*
 * Shows one person's data taken from the launching intent: "cedula" is displayed as given, and the
 * JSON string in "jsonForShow" supplies the name ("nombres") and a Base64 photo ("foto"). onCreate
 * must read the extras first, then build the views, and only then fill them, since
 * showPersonalData writes into views found by initViews. The back icon and the floating button
 * both just close the screen, and any touch resets the inactivity timer.
 */
package ve.jmtsolutiontechnologyca.veqr.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.json.JSONException;
import org.json.JSONObject;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import org.apache.commons.lang3.text.WordUtils;

public class CheckActivity extends AppCompatActivity {

    private TextView cedulaView;
    private TextView nameView;
    private ImageView carnetImageView;
    private String json;
    private String cedula;

    private void showPersonalData() {
        // With an empty JSON string the views keep their layout defaults.
        if(!json.isEmpty()) {
            try {
                JSONObject jObject = new JSONObject(json);
                String names = jObject.getString("nombres");
                // capitalizeFully lowercases each word and then capitalizes its first letter, so
                // "MARIA PEREZ" becomes "Maria Perez".
                names = WordUtils.capitalizeFully(names);
                cedulaView.setText(cedula);
                nameView.setText(names);

                String carnet = jObject.getString("foto");
                // Strip the data URI prefix before decoding the Base64 image
                String imgR;
                // Only two prefixes are removed. A value starting with "data:image/png" loses
                // "data:image/png;base64,", and any other value has "data:image/webp;base64,"
                // removed wherever it appears. For example, "data:image/webp;base64,ABC" becomes
                // "ABC", and a bare Base64 string passes through unchanged.
                if (carnet.startsWith("data:image/png")) {
                    imgR = "data:image/png;base64,";
                } else imgR = "data:image/webp;base64,";
                carnet = carnet.replace(imgR, "");
                if(!carnet.isEmpty()) {
                    byte[] data = Base64.decode(carnet, Base64.DEFAULT);
                    Bitmap fotoBitMap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    // decodeByteArray returns null when the bytes are not an image format it can
                    // read; in that case the image view keeps what the layout gave it.
                    if (fotoBitMap != null) {
                        BitmapDrawable bmd = new BitmapDrawable(getResources(), fotoBitMap);
                        carnetImageView.setImageDrawable(bmd);
                    }
                }
            } catch (JSONException e) {
                // Malformed JSON or a missing "nombres" or "foto" key shows the service error. If
                // only "foto" is missing, the cedula and name set above stay on screen. Base64
                // decoding errors go to the general catch below and show nothing.
                Toast.makeText(CheckActivity.this,getString(R.string.service_error),Toast.LENGTH_LONG).show();
            } catch (Exception et) {

            }
        }
    }

    private void readIntentExtras() {
        // Both values are kept in fields because they are used only after the views exist.
        json = getIntent().getStringExtra("jsonForShow");
        cedula = getIntent().getStringExtra("cedula");
    }

    private void initViews() {
        setContentView(R.layout.check_view);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");

        // Back
        ImageView iconBackView = findViewById(R.id.toolbar_back);
        iconBackView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });

        // Floating Button
        FloatingActionButton fab = findViewById(R.id.floatingContinueButton);
        fab.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });

        cedulaView = findViewById(R.id.result_cedula);
        nameView = findViewById(R.id.result_name);
        carnetImageView = findViewById(R.id.carnet_img);

        ImageView medal1 = findViewById(R.id.imageView_medal1);
        ImageView medal2 = findViewById(R.id.imageView_medal2);
        ImageView medal3 = findViewById(R.id.imageView_medal3);
        ImageView medal4 = findViewById(R.id.imageView_medal4);
        ImageView medal5 = findViewById(R.id.imageView_medal5);
        ImageView medal6 = findViewById(R.id.imageView_medal6);
        ImageView medal7 = findViewById(R.id.imageView_medal7);
        ImageView medal8 = findViewById(R.id.imageView_medal8);
        ImageView medal9 = findViewById(R.id.imageView_medal9);
        ImageView medal10 = findViewById(R.id.imageView_medal10);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readIntentExtras();
        initViews();
        showPersonalData();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Resetting here keeps the shared timer from running out while the user is on this screen.
        InactivityTimer.getInstance().reset();
    }

}
