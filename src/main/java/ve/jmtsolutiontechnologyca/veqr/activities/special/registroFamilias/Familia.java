/*
 * Shows an information screen for a register model whose id arrives in the launching intent. It
 * renders the title and intro as HTML, an optional base64 image and colours chosen by register
 * type. The continue button starts hidden. It appears once the checkbox has been scrolled fully
 * into view, checked after the first layout and on each touch release, or once the checkbox is
 * toggled. Continue opens the item list unless the screen came from a QR scan, and then closes
 * this screen. loadIntentData must run before setupViews, which must run before any visibility
 * check, because each step reads fields the previous one sets.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.registroFamilias;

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

import icons.drawable.core.IconDrawable;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;

public class Familia extends AppCompatActivity {
    /**
     * Boxed flag set in loadIntentData; false when the intent carries no from_qr extra.
     */
    private Boolean fromQr;
    /**
     * Assigned near the end of setupViews; isViewFullyVisible needs it, so no visibility check may
     * run before setupViews.
     */
    private ScrollView scrollContent;
    private CheckBox showCheckBox;
    private FloatingActionButton continueButton;
    private RegisterModel registerModel;

    // The continue button appears once the checkbox has been scrolled fully into view
    private void refreshContinueButton() {
        // Only ever shows the button, never hides it, so once revealed it stays for the life of
        // the screen.
        if(isViewFullyVisible(showCheckBox))  continueButton.show();
    }

    private void goToRegisterItems() {
        // A QR launch skips the item list entirely. finish() runs in both cases, so pressing back
        // from the item list does not return here.
        if(!fromQr){
            Intent intent = new Intent(this, FamiliaRegisterItemListActivity.class);
            intent.putExtra("registerModelId", registerModel.id);
            startActivity(intent);
        }

        finish();
    }

    private void loadIntentData(){
        // The lookup result may be null; onCreate checks for that before any view code
        // dereferences registerModel.
        registerModel = DatabaseProvider.getInstance(this).getDao().getRegisterModel(getIntent().getStringExtra("registerModelId"));
        fromQr = getIntent().getBooleanExtra("from_qr",false);
    }

    /**
     * For a ScrollView, getDrawingRect gives the visible window in content coordinates, offset by
     * the scroll position. Example: scrollY 300 and height 800 give 300..1100, so a checkbox at y
     * 1000 with height 60 (bottom 1060) passes. The comparisons are strict, so a view touching
     * either edge fails.
     */
    private boolean isViewFullyVisible(View view) {
        Rect bounds = new Rect();
        scrollContent.getDrawingRect(bounds);

        float top = view.getY();
        float bottom = top + view.getHeight();

        return bounds.top < top && bounds.bottom > bottom;
    }
    private void setupViews() {
        setContentView(R.layout.info_lay);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        ImageView toolBarBack = findViewById(R.id.toolbar_back);
        IconDrawable backIcon = new IconDrawable(this);
        backIcon.setIcon(IconResources.Icon.ic_arrow_left);
        // Wrapping the colour in a ColorStateList and reading its default colour yields the same
        // int that getColor returned.
        int iconColor = ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor();
        backIcon.setColor(iconColor);
        backIcon.setSizeDp(28);

        toolBarBack.setImageDrawable(backIcon);

        toolBarBack.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });

        TextView textViewTitle = findViewById(R.id.textView_title);
        // Both the title and the intro are stored as HTML markup and rendered with Html.fromHtml,
        // not shown as raw text.
        textViewTitle.setText(Html.fromHtml(registerModel.title));

        ImageView imageView_topRightOver = findViewById(R.id.imageView_top_right_over);
        imageView_topRightOver.setVisibility(View.GONE);

        TextView textViewIntro = findViewById(R.id.textView_text_intro);
        textViewIntro.setText(Html.fromHtml(registerModel.config.info));

        ImageView imageView = findViewById(R.id.imageView_top_right);

        // The emptiness of config.ii decides whether the image is shown, while the bytes
        // themselves come from imageData.
        if(!registerModel.config.ii.isEmpty()){
            byte[] imageAsBytes = Base64.decode(registerModel.imageData, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
            // If decoding fails, the image is left unchanged but is still made visible.
            if(bitmap != null) {
                Bitmap bitmapScaled = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), false);
                imageView.setImageBitmap(bitmapScaled);
            }
            imageView.setVisibility(View.VISIBLE);
        } else {
            // A register without an image (config.ii empty) shows none.
            imageView.setVisibility(View.GONE);
        }

        continueButton = findViewById(R.id.button_continue);
        continueButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                goToRegisterItems();
            }
        });

        // Type 0 uses global, 1 personal, 2 special and any other value special_grupo as the
        // default colour. In every branch, a non-empty config.cp is parsed with Color.parseColor
        // and overrides the default for both the title and the button tint.
        switch(registerModel.type){
            case 0:
                if(registerModel.config.cp.isEmpty()) {
                    textViewTitle.setTextColor(getResources().getColor(R.color.global));
                    continueButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.global));
                } else {
                    textViewTitle.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                    continueButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                }
                break;
            case 1:
                if(registerModel.config.cp.isEmpty()) {
                    textViewTitle.setTextColor(getResources().getColor(R.color.personal));
                    continueButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.personal));
                } else {
                    textViewTitle.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                    continueButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                }
                break;
            case 2:
                if(registerModel.config.cp.isEmpty()) {
                    textViewTitle.setTextColor(getResources().getColor(R.color.special));
                    continueButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special));
                } else {
                    textViewTitle.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                    continueButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                }
                break;
            default:
                if(registerModel.config.cp.isEmpty()) {
                    textViewTitle.setTextColor(getResources().getColor(R.color.special_grupo));
                    continueButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special_grupo));
                } else {
                    textViewTitle.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                    continueButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                }
                break;
        }
        // Hidden only after its tint is set, so when refreshContinueButton or the checkbox later
        // shows it, it appears already coloured.
        continueButton.hide();

        IconDrawable forwardIcon = new IconDrawable(this);
        forwardIcon.setIcon(IconResources.Icon.ic_arrow_rigth);
        int forwardIconColor = ColorStateList.valueOf(getResources().getColor(R.color.white)).getDefaultColor();
        forwardIcon.setColor(forwardIconColor);
        forwardIcon.setSizeDp(28);

        continueButton.setImageDrawable(forwardIcon);

        showCheckBox = findViewById(R.id.checkBox_show);
        // INVISIBLE rather than GONE keeps the checkbox's space and position. isViewFullyVisible
        // ignores visibility, so the hidden checkbox still gates the continue button.
        if(this.registerModel.config.info_always == 0){
            showCheckBox.setVisibility(View.INVISIBLE);
        } else {
            // Only the stored value "1" counts as checked. The initial state is set before the
            // listener is attached, so it neither writes the preference back nor reveals the
            // button.
            if(AppUtils.getPreference(this, "familia_show").contentEquals("1")) {
                showCheckBox.setChecked(true);
            } else {
                showCheckBox.setChecked(false);
            }

            // Assigned before scrollContent, but it runs only on user input, after setupViews has
            // completed.
            showCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    String value = "0";
                    if(isChecked) value = "1";
                    AppUtils.setPreference(Familia.this, "familia_show", value);
                    // Toggling either way reveals the button, whatever the scroll position.
                    continueButton.show();
                }
            });
        }

        scrollContent = findViewById(R.id.scrollView_content);
        // The check runs when the finger lifts, which covers the end of a drag.
        scrollContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    refreshContinueButton();
                }
                // Returning false leaves the event unconsumed, so the ScrollView still scrolls
                // normally.
                return false;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadIntentData();

        // Return immediately so setupViews never dereferences a null model; the toast explains why
        // the screen closed.
        if(registerModel == null) {
            Toast.makeText(this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        setupViews();

        final View rootView = getWindow().getDecorView().getRootView();
        // Layout sizes and positions are known only after the first layout pass. That pass decides
        // whether short content already shows the checkbox, so the button appears without any
        // scrolling.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        refreshContinueButton();

                        // removeOnGlobalLayoutListener exists from API 16 on; older releases only
                        // have the removeGlobalOnLayoutListener name. Removing the listener makes
                        // this check run once.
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
        // Every touch or key interaction on this screen resets the shared InactivityTimer
        // instance.
        InactivityTimer.getInstance().reset();
    }
}
