package ve.jmtsolutiontechnologyca.veqr.activities.validation;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ve.jmtsolutiontechnologyca.veqr.R;

/**
 * The pending bonos of a bono_transferir register, which CodigoConfirm opens (request 573) with the
 * server's reply in "json" ({nombres, bonos [{nombre, monto}]}) and the extras "telf", "carnet",
 * "cedula", "lat", "lon", "registerModelId", "c" and "color". It lists the person's bonos; Accept
 * returns RESULT_OK, back the Activity's RESULT_CANCELED (CodigoConfirm closes on either).
 */
public class BonosList extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bonos_list);
        JSONObject reply;
        try {
            reply = new JSONObject(getIntent().getStringExtra("json"));
        } catch (JSONException | NullPointerException e) {
            reply = new JSONObject();
        }
        ((TextView) findViewById(R.id.tvName)).setText(reply.optString("nombres"));
        ((TextView) findViewById(R.id.tvCedula)).setText(getIntent().getStringExtra("cedula"));
        LinearLayout list = findViewById(R.id.bonos_list);
        JSONArray bonos = reply.optJSONArray("bonos");
        for (int i = 0; bonos != null && i < bonos.length(); i++) {
            JSONObject bono = bonos.optJSONObject(i);
            TextView row = new TextView(this);
            row.setTextColor(getResources().getColor(R.color.textColor));
            row.setTextSize(16);
            row.setPadding(0, 8, 0, 8);
            row.setText(bono.optString("nombre") + ": " + bono.optString("monto"));
            list.addView(row);
        }
        if (list.getChildCount() == 0) {
            findViewById(R.id.bonos_empty).setVisibility(View.VISIBLE);
        }
        View accept = findViewById(R.id.button_accept);
        // "color" is the register's settings.cp, sent only when it is set.
        String color = getIntent().getStringExtra("color");
        accept.setBackgroundColor(color != null ? Color.parseColor(color)
                : AppCompatResources.getColorStateList(this, R.color.global).getDefaultColor());
        accept.setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });
    }
}
