/*
 * Shows an information screen for one stored register record before its delivery step. The record
 * is looked up by the id passed in the intent, and if it is missing a toast is shown and the
 * screen closes. Otherwise the views are built and the continue button stays hidden until the
 * checkbox is fully inside the scroll view's visible area or is toggled. The visibility test runs
 * once after the first layout and again each time a touch on the scroll view ends. Continuing
 * either starts QrScannerEntregaVipActivity with the record id or, when the screen was opened from
 * a QR scan, just closes it.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.electrodomesticos.asignacion;

import android.app.Activity;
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

import thirdparty.html.HtmlParser;

public class InfoEntregaVipActivity extends AppCompatActivity {

    private ScrollView contentScrollView;
    private FloatingActionButton continueButton;
    private CheckBox showInfoCheckBox;
    private RegisterModel registerModel;
    /**
     * Boxed flag read from the from_qr extra, which defaults to false; it is always set before any
     * click can reach onContinueClicked.
     */
    private Boolean fromQrScan;

    // Shows the continue button once the checkbox is fully scrolled into view
    private void updateContinueButton() {
        if (isViewFullyVisible(showInfoCheckBox)) {
            continueButton.show();
        }
    }

    /**
     * Does nothing when no record is loaded; otherwise it finishes this screen in both branches,
     * so returning from the scanner does not land back here.
     */
    private void onContinueClicked() {
        if(registerModel!=null ){
            if(!fromQrScan) {
                Intent startIntent = new Intent(InfoEntregaVipActivity.this, QrScannerEntregaVipActivity.class);
                // The scanner receives the record id under "idregister", not under the
                // "registerModelId" key this screen reads.
                startIntent.putExtra("idregister", registerModel.id);
                startActivity(startIntent);
            }
            finish();
        }

    }

    /**
     * Must run before setupViews, which reads registerModel; a null result from the DAO is treated
     * as an expired register in onCreate.
     */
    private void loadRegisterModel() {
        fromQrScan = getIntent().getBooleanExtra("from_qr", false);
        DatabaseProvider databaseProvider = DatabaseProvider.getInstance(this);
        registerModel = databaseProvider.getDao().getRegisterModel(getIntent().getStringExtra("registerModelId"));
    }

    /**
     * getDrawingRect gives the visible region in scrolled content coordinates, so scrolled by 300
     * with an 800 px viewport it spans 300 to 1100. A checkbox at y 1050 and 40 px tall ends at
     * 1090 and counts as visible. Strict comparisons mean a view touching either edge does not
     * count.
     */
    private boolean isViewFullyVisible(View view) {
        Rect scrollBounds = new Rect();
        contentScrollView.getDrawingRect(scrollBounds);

        float top = view.getY();
        float bottom = top + view.getHeight();

        return scrollBounds.top < top && scrollBounds.bottom > bottom;
    }

    private void setupViews() {
        // The layout must be inflated before any findViewById call below, or they return null.
        setContentView(R.layout.info_lay);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");

        ImageView backImageView = findViewById(R.id.toolbar_back);
        IconDrawable backIconDrawable = new IconDrawable(InfoEntregaVipActivity.this);
        backIconDrawable.setIcon(IconResources.Icon.ic_arrow_left);
        backIconDrawable.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        backIconDrawable.setSizeDp(28);
        backImageView.setImageDrawable(backIconDrawable);
        backImageView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });

        TextView titleTextView = findViewById(R.id.textView_title);
        TextView introductionTextView = findViewById(R.id.textView_text_intro);
        continueButton = findViewById(R.id.button_continue);
        IconDrawable continueIconDrawable = new IconDrawable(InfoEntregaVipActivity.this);
        continueIconDrawable.setIcon(IconResources.Icon.ic_arrow_rigth);
        continueIconDrawable.setColor(ColorStateList.valueOf(getResources().getColor(R.color.white)).getDefaultColor());
        continueIconDrawable.setSizeDp(28);
        continueButton.setImageDrawable(continueIconDrawable);
        continueButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                onContinueClicked();
            }
        });

        // Hidden until the checkbox is scrolled into full view or toggled, so the user sees the
        // whole text first.
        continueButton.hide();
        showInfoCheckBox = findViewById(R.id.checkBox_show);

        if(registerModel!=null) {
            // The title is set from the text() of the parsed HTML title, while the intro keeps its
            // HTML formatting through Html.fromHtml.
            titleTextView.setText(HtmlParser.parse(registerModel.title).text());
            introductionTextView.setText(Html.fromHtml(registerModel.config.info));

            // INVISIBLE keeps the checkbox's size and position, so the scroll check still reveals
            // the button when the checkbox is hidden.
            if (registerModel.config.info_always == 0) {
                showInfoCheckBox.setVisibility(View.INVISIBLE);
            } else {
                showInfoCheckBox.setVisibility(View.VISIBLE);
                // The preference key is per record, so each register remembers its own choice;
                // only the stored value "1" leaves the box checked.
                String valueStore = AppUtils.getPreference(this, "info_show" + registerModel.id);
                if (valueStore.contentEquals("1")) {
                    showInfoCheckBox.setChecked(true);
                } else {
                    showInfoCheckBox.setChecked(false);
                }
                // The listener is attached after the stored state is restored, so restoring it
                // neither writes the preference nor shows the button.
                showInfoCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                        String value = isChecked ? "1" : "0";
                        AppUtils.setPreference(InfoEntregaVipActivity.this, "info_show" + registerModel.id, value);
                        // Toggling in either direction counts as having read the info and reveals
                        // the button.
                        continueButton.show();
                    }
                });
            }
        }

        // Must be assigned before updateContinueButton runs; the touch and layout listeners are
        // its only callers and both are set up here or later.
        contentScrollView = findViewById(R.id.scrollView_content);
        contentScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    updateContinueButton();
                }
                // Returning false leaves the event unconsumed so the ScrollView still scrolls
                // normally.
                return false;
            }
        });

        ImageView rightImageSmallImageView = findViewById(R.id.imageView_top_right_over);
        if(registerModel!=null ){
            rightImageSmallImageView.setVisibility(View.GONE);
        }
        ImageView rightImageImageView = findViewById(R.id.imageView_top_right);
        // Whether the image is shown depends on config.ii, but the bitmap comes from imageData.
        // If that data does not decode, the view is still made visible with no image.
        if(registerModel!=null && !registerModel.config.ii.isEmpty()){
            byte[] decodedString = Base64.decode(registerModel.imageData, Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            if (decodedByte != null) {
                decodedByte = Bitmap.createScaledBitmap(decodedByte, decodedByte.getWidth(), decodedByte.getHeight(), false);
                rightImageImageView.setImageBitmap(decodedByte);
            }
            rightImageImageView.setVisibility(View.VISIBLE);
        }
        else {
            rightImageImageView.setVisibility(View.GONE);
        }

        if (registerModel != null) {

            // Each type has its own default colour: 0 uses global, 1 personal, 2 special, and any
            // other value special_grupo.
            switch (registerModel.type) {

                case 0:
                    // A non-empty config.cp overrides the per-type default colour.
                    // Color.parseColor throws IllegalArgumentException for text it cannot parse,
                    // such as anything not in a form like "#RRGGBB".
                    if (!registerModel.config.cp.isEmpty()) {
                        titleTextView.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                        continueButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                    }else{
                        titleTextView.setTextColor(getResources().getColor(R.color.global));
                        continueButton.setBackgroundTintList(ContextCompat.getColorStateList(InfoEntregaVipActivity.this, R.color.global));
                    }
                    break;

                case 1:
                    if (!registerModel.config.cp.isEmpty()) {
                        titleTextView.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                        continueButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                    }else{
                        titleTextView.setTextColor(getResources().getColor(R.color.personal));
                        continueButton.setBackgroundTintList(ContextCompat.getColorStateList(InfoEntregaVipActivity.this, R.color.personal));
                    }
                    break;

                case 2:
                    if (!registerModel.config.cp.isEmpty()) {
                        titleTextView.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                        continueButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                    }else{
                        titleTextView.setTextColor(getResources().getColor(R.color.special));
                        continueButton.setBackgroundTintList(ContextCompat.getColorStateList(InfoEntregaVipActivity.this, R.color.special));
                    }
                    break;
                default:
                    if (!registerModel.config.cp.isEmpty()) {
                        titleTextView.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                        continueButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                    }else{
                        titleTextView.setTextColor(getResources().getColor(R.color.special_grupo));
                        continueButton.setBackgroundTintList(ContextCompat.getColorStateList(InfoEntregaVipActivity.this, R.color.special_grupo));
                    }
                    break;
            }
        }

        IconDrawable continueIconDrawable2 = new IconDrawable(InfoEntregaVipActivity.this);
        continueIconDrawable2.setIcon(IconResources.Icon.ic_arrow_rigth);
        continueIconDrawable2.setColor(ColorStateList.valueOf(this.getResources().getColor(R.color.white)).getDefaultColor());
        continueIconDrawable2.setSizeDp(28);
        // Replaces the continue drawable set earlier with an identical white arrow after the
        // background tint is applied.
        continueButton.setImageDrawable(continueIconDrawable2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with request code 770 reports RESULT_OK to this screen's caller and closes it;
        // other request codes are ignored.
        if(requestCode==770) {
            setResult(Activity.RESULT_OK);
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

        // The intent extras are read first so the null check below sees the lookup result.
        loadRegisterModel();
        if (registerModel == null) {
            Toast.makeText(this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            finish();
            // Returning here keeps setupViews from running without a record.
            return;
        }

        setupViews();
        View content = getWindow().getDecorView().getRootView();
        // After the first layout the checkbox has its real position and size, so short content
        // reveals the button without any scrolling.
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateContinueButton();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // The listener removes itself so it runs only once; the older method name is
                    // used below API 16.
                    content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    content.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every key or touch event on this screen resets the shared inactivity timer.
        InactivityTimer.getInstance().reset();
    }

}
