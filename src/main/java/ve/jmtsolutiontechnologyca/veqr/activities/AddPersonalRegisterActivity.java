/*
 * Collects a title and an optional description for a new register and hands them back to the
 * activity that started this one. initViews builds the layout; the toolbar back icon closes the
 * screen, while the toolbar check icon and the floating button both go through submit. submit
 * returns RESULT_OK only after validateTitle accepts the title; otherwise a message is shown and
 * the screen stays open. Every user interaction resets the shared inactivity timer.
 */
package ve.jmtsolutiontechnologyca.veqr.activities;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import icons.drawable.core.IconDrawable;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;

public class AddPersonalRegisterActivity extends AppCompatActivity {

    private EditText titleInput;
    private EditText descriptionInput;

    /**
     * The extras are written onto the intent that launched this activity, and that same intent is
     * passed back, so the caller reads "title" and "description" from the result. The description
     * is never checked and may be an empty string.
     */
    private void submit() {
        if(validateTitle()) {
            getIntent().putExtra("title", titleInput.getText().toString());
            getIntent().putExtra("description", descriptionInput.getText().toString());
            setResult(RESULT_OK, getIntent());
            finish();
        }
    }

    /**
     * Only emptiness is tested because the text is not trimmed, so a title of just spaces passes.
     * On failure the validation message is shown and false is returned.
     */
    private boolean validateTitle() {
        String title = titleInput.getText().toString();
        if (title.isEmpty()) {
            AppUtils.showMessage(this, getString(R.string.validate_register_title));
            return false;
        }
        return true;
    }

    private void initViews() {
        setContentView(R.layout.register_add_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");

        // Back
        ImageView iconBackView = findViewById(R.id.toolbar_back);
        IconDrawable backDrawable = new IconDrawable(this);
        backDrawable.setIcon(IconResources.Icon.ic_arrow_left);
        // A ColorStateList built from one color returns that same color as its default, so this is
        // simply the text color. The icon is then drawn at 28dp.
        int colorBack = ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor();
        backDrawable.setColor(colorBack);
        backDrawable.setSizeDp(28);
        iconBackView.setImageDrawable(backDrawable);
        iconBackView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // No result is set before finishing, so the caller receives RESULT_CANCELED and no
                // extras.
                finish();
            }
        });

        // Accept
        ImageView acceptView = findViewById(R.id.toolbar_accept);
        IconDrawable acceptDrawable = new IconDrawable(this);
        acceptDrawable.setIcon(IconResources.Icon.ic_check);
        int colorAccept = ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor();
        acceptDrawable.setColor(colorAccept);
        acceptDrawable.setSizeDp(28);
        acceptView.setImageDrawable(acceptDrawable);
        acceptView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                submit();
            }
        });

        // Floating Button
        FloatingActionButton fab = findViewById(R.id.floatingAddButton);
        IconDrawable fabDrawable = new IconDrawable(this);
        fabDrawable.setIcon(IconResources.Icon.ic_check);
        // Unlike the toolbar icons, the floating button's check icon is white.
        int colorWhite = ColorStateList.valueOf(getResources().getColor(R.color.white)).getDefaultColor();
        fabDrawable.setColor(colorWhite);
        fabDrawable.setSizeDp(28);
        fab.setImageDrawable(fabDrawable);
        fab.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                submit();
            }
        });

        // The inputs can be looked up after the listeners are attached because submit reads them
        // only on a click, which comes after initViews has returned.
        descriptionInput = findViewById(R.id.editText_description);
        titleInput = findViewById(R.id.editText_title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // onUserInteraction runs for each key, touch or trackball event sent to the activity, so
        // typing in the fields keeps the shared timer from running out.
        InactivityTimer.getInstance().reset();
    }

}
