/*
 * Shows the information screen for a health register loaded by id from the local database, and
 * holds back the continue button until the user reaches the confirmation checkbox. The button
 * stays hidden until updateContinueButton finds the checkbox fully inside the scroll view's
 * visible area, or until the checkbox is toggled. The visibility check runs once after the first
 * layout and again after each touch release on the scroll view. The checkbox state is stored in
 * the "salud_show" preference as "1" or "0". Continuing opens SaludQR for the same register unless
 * the screen was opened with "from_qr", and the activity finishes in both cases.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.salud;

import icons.drawable.core.IconDrawable;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;

public class Salud extends AppCompatActivity {

    private ScrollView scrollView;
    private FloatingActionButton continueButton;
    private CheckBox confirmCheckBox;
    private RegisterModel register;
    /**
     * Read from the "from_qr" extra, defaulting to false; when true, proceed only closes this
     * screen.
     */
    private Boolean fromQr;

    // Shows the continue button once the checkbox is fully visible in the scroll area
    private void updateContinueButton() {
        // show is the only call made here, never hide, so once revealed the button stays visible
        // even if the user scrolls back up.
        if(isViewFullyVisible(this.confirmCheckBox)) {
            continueButton.show();
        }
    }

    private void proceed() {
        if (!fromQr) {
            Intent intent = new Intent(Salud.this, SaludQR.class);
            intent.putExtra("registerModelId", register.id);
            startActivity(intent);
        }
        finish();
    }

    private void loadRegister() {
        // Null when the id is missing or no longer stored; onCreate checks this before any view
        // reads register.
        this.register = DatabaseProvider.getInstance(this).getDao().getRegisterModel(getIntent().getStringExtra("registerModelId"));
        this.fromQr = getIntent().getBooleanExtra("from_qr", false);
    }

    /**
     * Requires strict containment of the view's top and bottom within the scroll view's drawing
     * rectangle, which is offset by the current scroll position. Example: scrolled to 0 with an
     * 800 px viewport, a checkbox at y 700 that is 50 px tall gives 0 < 700 and 800 > 750, so
     * true. The same checkbox at y 780 ends at 830 and gives false. A view whose top is exactly at
     * the viewport top also gives false.
     */
    private boolean isViewFullyVisible(View view) {
        Rect scrollBounds = new Rect();
        this.scrollView.getDrawingRect(scrollBounds);

        float viewTop = view.getY();
        float viewBottom = viewTop + view.getHeight();

        return scrollBounds.top < viewTop && scrollBounds.bottom > viewBottom;
    }

    private void setupViews() {
        setContentView(R.layout.info_lay);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("");
        ImageView mRight = findViewById(R.id.toolbar_back);
        IconDrawable drawable =  new IconDrawable((AppCompatActivity)this);
        drawable.setIcon(IconResources.Icon.ic_arrow_left);
        drawable.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        drawable.setSizeDp(28);
        mRight.setImageDrawable(drawable);
        mRight.setOnClickListener(new SafeClickListener() {

            @Override
            public void onSafeClick(View v) {
                Salud.this.finish();
            }
        });
        TextView title = findViewById(R.id.textView_title);
        title.setText(register.title);
        title.setTextColor(getResources().getColor(R.color.special_salud));
        findViewById(R.id.imageView_top_right_over).setVisibility(View.GONE);
        TextView text_intro = findViewById(R.id.textView_text_intro);
        text_intro.setText(Html.fromHtml(register.config.info));
        ImageView top_img = findViewById(R.id.imageView_top_right);
        top_img.setImageResource(R.drawable.salud_intro);
        top_img.setVisibility(View.VISIBLE);
        continueButton = (FloatingActionButton) findViewById(R.id.button_continue);
        IconDrawable drawablec =  new IconDrawable((AppCompatActivity)this);
        drawablec.setIcon(IconResources.Icon.ic_arrow_rigth);
        drawablec.setColor(ColorStateList.valueOf(getResources().getColor(R.color.white)).getDefaultColor());
        drawablec.setSizeDp(28);
        continueButton.setImageDrawable(drawablec);
        continueButton.setOnClickListener(new SafeClickListener() {

            @Override
            public void onSafeClick(View v) {
                Salud.this.proceed();
            }
        });
        continueButton.setBackgroundTintList(ContextCompat.getColorStateList(this,R.color.special_salud));
        continueButton.hide();
        confirmCheckBox = findViewById(R.id.checkBox_show);
        // With info_always set to 1 the checkbox is INVISIBLE rather than GONE, so it still takes
        // layout space and the visibility test in updateContinueButton keeps working on its
        // position.
        if(register.config.info_always == 1) {
            confirmCheckBox.setVisibility(View.INVISIBLE);
        } else {
            // The stored state is applied before the listener is attached, so restoring it neither
            // rewrites the preference nor reveals the button.
            if(AppUtils.getPreference(Salud.this,"salud_show").contentEquals("1")) {
                confirmCheckBox.setChecked(true);
            } else {
                confirmCheckBox.setChecked(false);
            }
            confirmCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    String state = null;
                    if(b) {
                        state = "1";
                    } else {
                        state = "0";
                    }
                    AppUtils.setPreference(Salud.this,"salud_show",state);
                    // Any toggle reveals the button, even when the checkbox is not yet fully
                    // scrolled into view.
                    continueButton.show();
                }
            });
        }
        scrollView = findViewById(R.id.scrollView_content);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only finger release triggers a check; returning false leaves the touch to the
                // scroll view so scrolling still works.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    updateContinueButton();
                }
                return false;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadRegister();
        // A missing or expired register ends the screen before setupViews, which reads
        // register.title and register.config.
        if (register == null) {
            Toast.makeText(this, this.getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        setupViews();
        final View rootView = getWindow().getDecorView().getRootView();
        ViewTreeObserver viewTreeObserver = rootView.getViewTreeObserver();
        // View positions and heights are not set until layout, so the first visibility check waits
        // for the first global layout. Content that fits without scrolling reveals the button at
        // once.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateContinueButton();
                // The listener removes itself after its first call, using the API 16 method name
                // or the older one, so the check runs once rather than on every layout pass.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        InactivityTimer.getInstance().reset();
    }
}
