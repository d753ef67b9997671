/*
 * Shows the info page of one register, loaded by the id in the intent, and keeps the continue
 * button hidden until the bottom checkbox has been scrolled fully into view or toggled. onCreate
 * loads the register before setupViews runs, because almost every setup step reads it. If no
 * register matches, the screen closes with a toast. Visibility is checked once after the first
 * layout pass and again each time a finger lifts from the scroll view. Continue opens the delivery
 * QR scanner for the register, or just closes when this page was opened from that scanner.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.electrodomesticos.entrega;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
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
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;

import thirdparty.html.HtmlParser;
import icons.drawable.core.IconDrawable;

public class InfoEntregaActivity extends AppCompatActivity {

    /**
     * Assigned in setupViews. isViewFullyVisible reads its drawing rect, so visibility checks must
     * not run before setupViews.
     */
    private ScrollView scrollView;
    private FloatingActionButton continueButton;
    private RegisterModel registerModel;
    private CheckBox showInfoCheckBox;
    /**
     * True when the scanner's info icon opened this page, so continue closes it instead of
     * stacking a second scanner. Comes from the from_qr extra, which defaults to false.
     */
    private Boolean fromQr;

    /**
     * Only ever shows the button and never hides it. Once revealed, it stays visible even if the
     * user scrolls back up.
     */
    private void updateContinueButton() {
        if (isViewFullyVisible(showInfoCheckBox))
            continueButton.show();
    }

    /**
     * Does nothing when the register is null. The scanner receives the id under the idregister
     * extra, which is the key QrScannerEntregaActivity reads, not registerModelId.
     */
    private void continueToScanner() {
        if (registerModel != null) {
            if(!fromQr) {
                Intent intent = new Intent(this, QrScannerEntregaActivity.class);
                intent.putExtra("idregister", registerModel.id);
                startActivity(intent);
            }
            finish();
        }
    }

    /**
     * registerModel stays null when the DAO finds no register for the id, and onCreate treats that
     * as an expired register.
     */
    private void loadRegisterFromIntent() {
        fromQr = getIntent().getBooleanExtra("from_qr", false);
        String registerId = getIntent().getStringExtra("registerModelId");
        registerModel = DatabaseProvider.getInstance(this).getDao().getRegisterModel(registerId);
    }

    /**
     * Compares the view's top (getY, in its parent's coordinates) and bottom with the scroll
     * view's visible rect, which shifts with the scroll offset. The comparisons are strict, so
     * touching an edge counts as not visible. E.g. with the rect spanning 300..1300, a checkbox at
     * y 1200 with height 80 ends at 1280 and returns true; at y 1250 it ends at 1330 and returns
     * false.
     */
    private boolean isViewFullyVisible(final View view) {
        Rect scrollBounds = new Rect();
        scrollView.getDrawingRect(scrollBounds);
        float top = view.getY();
        float bottom = top + view.getHeight();
        return scrollBounds.top < top && scrollBounds.bottom > bottom;
    }

    private void setupViews() {
        setContentView(R.layout.info_lay);

        // Set a Toolbar to act as the ActionBar for this Activity window.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Clears the activity title so the action bar shows no default title text.
        setTitle("");

        // find toolbar elements
        ImageView toolbarBack = findViewById(R.id.toolbar_back);
        IconDrawable leftArrowIcon = new IconDrawable(this);
        leftArrowIcon.setIcon(IconResources.Icon.ic_arrow_left);
        leftArrowIcon.setColor(ColorStateList.valueOf(
                getResources().getColor(R.color.textColor)).getDefaultColor());
        leftArrowIcon.setSizeDp(28);
        toolbarBack.setImageDrawable(leftArrowIcon);
        // The back arrow closes this page without setting a result.
        toolbarBack.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });

        // Find Text View
        TextView title = findViewById(R.id.textView_title);
        TextView textDescription = findViewById(R.id.textView_text_intro);

        // Floating Button
        continueButton = findViewById(R.id.button_continue);

        IconDrawable nextArrowIcon = new IconDrawable(this);
        nextArrowIcon.setIcon(IconResources.Icon.ic_arrow_rigth);
        nextArrowIcon.setColor(ColorStateList.valueOf(
                getResources().getColor(R.color.white)).getDefaultColor());
        nextArrowIcon.setSizeDp(28);
        continueButton.setImageDrawable(nextArrowIcon);
        continueButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                continueToScanner();
            }
        });
        // The button starts hidden. updateContinueButton or the checkbox listener reveal it later.
        continueButton.hide();

        showInfoCheckBox = findViewById(R.id.checkBox_show);
        if (registerModel != null) {
            title.setText(HtmlParser.parse(registerModel.title).text());
            textDescription.setText(Html.fromHtml(registerModel.config.info));
            // info_always 0 makes the checkbox INVISIBLE rather than GONE, so it keeps its layout
            // position and can still be scrolled into view to unlock the button.
            if (registerModel.config.info_always == 0)
                showInfoCheckBox.setVisibility(View.INVISIBLE);
            else {
                showInfoCheckBox.setVisibility(View.VISIBLE);
                // The preference key is per register: register id 42 gives info_show42. A stored
                // value of 1 checks the box, and any other value unchecks it.
                String isShowInfo = AppUtils.getPreference(this, "info_show" + registerModel.id);
                if (isShowInfo.contentEquals("1"))
                    showInfoCheckBox.setChecked(true);
                else
                    showInfoCheckBox.setChecked(false);
                // The listener is attached after setChecked, so restoring the saved state neither
                // writes the preference nor shows the button. Each toggle stores 1 or 0 and
                // reveals continue.
                showInfoCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                        String isShow = checked ? "1" : "0";
                        AppUtils.setPreference(InfoEntregaActivity.this, "info_show" + registerModel.id, isShow);
                        continueButton.show();
                    }
                });
            }
        }

        scrollView = (ScrollView) findViewById(R.id.scrollView_content);
        // Returning false lets the scroll view still handle the touch and scroll. The check runs
        // on ACTION_UP, after the gesture has moved the content.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    updateContinueButton();
                }
                return false;
            }
        });

        ImageView imageView2 = findViewById(R.id.imageView_top_right_over);
        // The overlay image is hidden whenever a register is loaded.
        if(registerModel != null) {
            imageView2.setVisibility(View.GONE);
        }

        ImageView imageView = findViewById(R.id.imageView_top_right);
        // config.ii only decides whether the header image is shown. The image itself
        // comes from imageData.
        if(registerModel == null || registerModel.config.ii.isEmpty()) {
            imageView.setVisibility(View.GONE);
        } else {
            // Obtiene el código de la imagen del registro encontrado
            String img = registerModel.imageData;
            // Decodifica la imagen
            byte[] decodedString = Base64.decode(img, Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

            if(decodedByte != null) {
                // Copia la imagen del encabezado con su tamaño original
                Bitmap resized = Bitmap.createScaledBitmap(decodedByte, decodedByte.getWidth(), decodedByte.getHeight(), false);
                imageView.setImageBitmap(resized);
            }
            imageView.setVisibility(View.VISIBLE);
        }

        // Tints the title and continue button. A non-empty config.cp is parsed with
        // Color.parseColor and overrides the per-type color. Otherwise type 0 uses global, 1 uses
        // personal, 2 uses special, and any other type uses special_grupo. parseColor throws
        // IllegalArgumentException on an unrecognised color string.
        if(registerModel != null) {
            // Set Colors by Type
            switch (registerModel.type) {
                // Global
                case 0:
                    if (!registerModel.config.cp.isEmpty()) {
                        title.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                        continueButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                    } else {
                        title.setTextColor(getResources().getColor(R.color.global));
                        continueButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.global));
                    }
                    break;
                // Personal
                case 1:
                    if (!registerModel.config.cp.isEmpty()) {
                        title.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                        continueButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                    } else {
                        title.setTextColor(getResources().getColor(R.color.personal));
                        continueButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.personal));
                    }
                    break;
                // Especial y Especial Grupo
                default:
                    boolean isColorEmpty = registerModel.config.cp.isEmpty();
                    // Grupo
                    if (registerModel.type != 2) {
                        if (!isColorEmpty) {
                            title.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                            continueButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                        } else {
                            title.setTextColor(getResources().getColor(R.color.special_grupo));
                            continueButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special_grupo));
                        }
                        // Especial
                    } else {
                        if (!isColorEmpty) {
                            title.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                            continueButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                        } else {
                            title.setTextColor(getResources().getColor(R.color.special));
                            continueButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special));
                        }
                    }
            }
        }

        IconDrawable icont = new IconDrawable(this);
        icont.setIcon(IconResources.Icon.ic_arrow_rigth);
        icont.setColor(ColorStateList.valueOf(
                getResources().getColor(R.color.white)).getDefaultColor());
        icont.setSizeDp(28);
        continueButton.setImageDrawable(icont);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result for request code 770, whatever its resultCode or data, finishes this page
        // with RESULT_OK.
        if (requestCode == 770) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setupViews, since the view setup reads registerModel throughout.
        loadRegisterFromIntent();
        if (registerModel == null) {
            Toast.makeText(this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setupViews();

        // Update the continue button once the layout is drawn
        final View decorView = getWindow().getDecorView().getRootView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateContinueButton();
                // Remove the listener after the first layout
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    decorView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    /**
     * Dispatch onUserInteraction to the registered InactivityTimer.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Each touch or key event resets the shared InactivityTimer singleton.
        InactivityTimer.getInstance().reset();
    }
}
