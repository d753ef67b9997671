/*
 * Fallback screen that BonoNavidadConfirm opens when no code was entered after its countdown; it
 * displays the verification code and phone held by the shared Session user. Continue passes this
 * activity to BankAccountSaver, and the activity also implements ActionResultListener, whose
 * callbacks show the result dialog. Accepting the success dialog finishes with RESULT_OK, which
 * BonoNavidadConfirm passes on. The toolbar back button finishes without setting a result, so the
 * caller receives RESULT_CANCELED.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.bonoNavidad;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.listeners.ActionResultListener;
import ve.jmtsolutiontechnologyca.veqr.services.Session;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;

public class BonoNavidadInverseCode extends AppCompatActivity implements ActionResultListener {

    private TextView codeText;
    private TextView phoneText;

    /**
     * Uses the same saver that BonoNavidadConfirm calls after a successful validation, passing
     * this activity both to the constructor and to save.
     */
    private void onContinueClicked(){
        new BankAccountSaver(this).save(this);
    }

    /**
     * Reads verificationCode, not the code typed on the confirm screen, and must run after
     * initViews has assigned both text views.
     */
    private void showCodeAndPhone() {
        codeText.setText(Session.getInstance().user.verificationCode);
        phoneText.setText(Session.getInstance().user.phone);
    }

    private void initViews() {
        setContentView(R.layout.special_inverse_code);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");

        ImageView backButton = findViewById(R.id.toolbar_back);
        backButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });

        FloatingActionButton continueButton = findViewById(R.id.button_continue);
        continueButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                onContinueClicked();
            }
        });

        codeText = findViewById(R.id.textView_code);
        phoneText = findViewById(R.id.textView_phone);
    }

    /**
     * This is the same dialog as on the confirm screen: type 1 is the failure and type 2 the
     * success. Only accepting a success sets RESULT_OK and finishes, which answers the
     * onActivityResult waiting for request 573 in BonoNavidadConfirm.
     */
    private void showResultDialog(final int type) {
        if (this.isFinishing()) return;

        String    text      = "";
        String    message   = "";
        int       ico       = 0;

        switch (type){
            case 1:
                message = this.getString(R.string.FAILS) + ". " + this.getString(R.string.check_internet_connection);
                text    = this.getString(R.string.we_are_sorry);
                ico     = R.drawable.sad_ico;
                break;
            case 2:
                message = this.getString(R.string.register_item_add);
                text    = this.getString(R.string.information);
                ico     = R.drawable.happy_ico;
                break;
        }

        View layout = ((LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_layout, null);
        ((TextView)layout.findViewById(R.id.textView_title)).setText(Html.fromHtml(text));
        ((TextView)layout.findViewById(R.id.textView_message)).setText(Html.fromHtml(message));

        ImageView img = layout.findViewById(R.id.imageView_img);
        if(ico != 0) img.setImageResource(ico);
        else img.setVisibility(View.GONE);

        final ImageButton accept = layout.findViewById(R.id.button_accept);


        AlertDialog.Builder builder  = new AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();
        accept.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialog.dismiss();
                if(type == 2) {
                    BonoNavidadInverseCode.this.setResult(RESULT_OK);
                    BonoNavidadInverseCode.this.finish();
                }
            }
        });
    }

    @Override
    public void onSuccess() {
        showResultDialog(2);
    }

    @Override
    public void onFailure() {
        showResultDialog(1);
    }

    /**
     * initViews must come first, because showCodeAndPhone writes into the views it looks up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        showCodeAndPhone();
    }
}
