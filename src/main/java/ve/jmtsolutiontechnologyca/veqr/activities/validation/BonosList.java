package ve.jmtsolutiontechnologyca.veqr.activities.validation;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The pending bonos of a bono_transferir register, which CodigoConfirm opens (request 573) with the
 * server's reply in "json" and the extras "telf", "carnet", "cedula", "lat", "lon",
 * "registerModelId", "c" and "color". No file of the app holds this screen's content, so, like the
 * other screens the app holds only as shells, it closes as soon as it is created.
 */
public class BonosList extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
