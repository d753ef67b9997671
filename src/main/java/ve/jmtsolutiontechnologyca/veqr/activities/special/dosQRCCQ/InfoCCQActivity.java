/*
 * Shows an info screen for a stored register model, and the user can only go on through a floating
 * continue button. onCreate loads the model by the registerModelId extra and leaves with a toast
 * if none is found. It then builds the views, taking the title, intro text, corner image and
 * accent colors from the model and its config. The continue button starts hidden. It appears once
 * the opt-in checkbox is fully inside the scroll viewport, which is checked after the first layout
 * and after each touch release on the scroll view, or as soon as the checkbox is toggled.
 * Continuing either opens the item list for the same model or just closes, depending on the
 * from_qr extra.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.dosQRCCQ;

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
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;

public class InfoCCQActivity extends AppCompatActivity {
    /**
     * Set in onCreate; later methods read it without a null check because onCreate returns before
     * setupViews when it is null.
     */
    private RegisterModel registerModel;

    private ScrollView scrollView;
    private FloatingActionButton continueButton;
    /**
     * Read from the from_qr extra, false when absent; continueToNextScreen uses it to decide
     * whether the item list opens.
     */
    private Boolean fromQr;
    private CheckBox showInfoCheckBox;

    // Shows the continue button once the checkbox is scrolled fully into view.
    private void updateContinueButton() {
        // There is no else branch, so scrolling the checkbox back out of view leaves the button
        // showing.
        if (isViewFullyVisible(showInfoCheckBox)) {
            continueButton.show();
        }
    }

    /**
     * When not opened from a QR flow, the item list activity is started with the same
     * registerModelId. In both cases this screen finishes, so going back from the list skips it.
     */
    private void continueToNextScreen() {
        if (!fromQr) {
            Intent intent = new Intent(InfoCCQActivity.this, CcqRegisterItemListActivity.class);
            intent.putExtra("registerModelId", (registerModel.id));
            startActivity(intent);
        }

        finish();
    }

    private void loadRegisterModel() {
        // If no model is found for this id, registerModel stays null and onCreate shows the
        // expired-register toast.
        String registerModelId = getIntent().getStringExtra("registerModelId");
        registerModel = DatabaseProvider.getInstance(this)
                .getDao().getRegisterModel(registerModelId);
        fromQr = getIntent().getBooleanExtra("from_qr", false);
    }

    /**
     * Compares the scroll view's drawing rectangle, which is offset by the current scroll
     * position, with the view's vertical span. Example: scrolled to 300 with an 800 px viewport
     * gives 300..1100. A checkbox at y 1000 with height 60 ends at 1060 and counts as visible; one
     * at y 1060 ends at 1120 and does not. The strict comparisons also reject a view whose edge
     * sits exactly on the viewport edge.
     */
    private boolean isViewFullyVisible(View view) {
        Rect scrollBounds = new Rect();
        scrollView.getDrawingRect(scrollBounds);

        float top = view.getY();
        float bottom = top + view.getHeight();

        return scrollBounds.top < top && scrollBounds.bottom > bottom;
    }

    /**
     * Must run only after a model was loaded, since nearly every step dereferences registerModel
     * or its config. It also assigns continueButton, showInfoCheckBox and scrollView, which
     * updateContinueButton and the layout listener in onCreate rely on.
     */
    private void setupViews() {
        setContentView(R.layout.info_lay);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");

        ImageView backButton = findViewById(R.id.toolbar_back);

        IconDrawable iconDrawable = new IconDrawable(InfoCCQActivity.this);
        iconDrawable.setIcon(IconResources.Icon.ic_arrow_left);
        int color = ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor();
        iconDrawable.setColor(color);
        iconDrawable.setSizeDp(28);
        backButton.setImageDrawable(iconDrawable);

        backButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });

        TextView titleTextView = findViewById(R.id.textView_title);
        // Title and intro text are treated as HTML, so their markup is rendered rather than shown
        // literally.
        titleTextView.setText(Html.fromHtml(registerModel.title));

        ImageView topRightImageViewOver = findViewById(R.id.imageView_top_right_over);
        topRightImageViewOver.setVisibility(View.GONE);

        TextView infoTextView = findViewById(R.id.textView_text_intro);
        infoTextView.setText(Html.fromHtml(registerModel.config.info));

        ImageView topRightImageView = findViewById(R.id.imageView_top_right);

        // The decode runs only when config.ii is non-empty, but the bytes come from imageData. If
        // decoding yields no bitmap, the image view keeps its layout content and is still made
        // visible below.
        if (!registerModel.config.ii.isEmpty()) {
            byte[] decodedString = Base64.decode(registerModel.imageData, Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(
                    decodedString,
                    0,
                    decodedString.length
            );

            if (decodedByte != null) {
                // Scaling to the bitmap's own width and height keeps its size unchanged.
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(
                        decodedByte,
                        decodedByte.getWidth(),
                        decodedByte.getHeight(),
                        false
                );

                topRightImageView.setImageBitmap(scaledBitmap);
            }
        }

        topRightImageView.setVisibility(View.VISIBLE);

        continueButton = findViewById(R.id.button_continue);
        continueButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                continueToNextScreen();
            }
        });

        // Accent color for the title and the continue button. A non-empty config.cp, parsed by
        // Color.parseColor as a hex string such as #RRGGBB, wins for every type. Otherwise type 0
        // uses global, 1 personal, 2 special and any other value special_grupo.
        switch (registerModel.type) {
            case 0:
                if (!registerModel.config.cp.isEmpty()) {
                    titleTextView.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                    continueButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                } else {
                    titleTextView.setTextColor(getResources().getColor(R.color.global));
                    continueButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.global));
                }

                break;
            case 1:
                if (!registerModel.config.cp.isEmpty()) {
                    titleTextView.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                    continueButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                } else {
                    titleTextView.setTextColor(getResources().getColor(R.color.personal));
                    continueButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.personal));
                }
                break;
            case 2:
                if (!registerModel.config.cp.isEmpty()) {
                    titleTextView.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                    continueButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                } else {
                    titleTextView.setTextColor(getResources().getColor(R.color.special));
                    continueButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special));
                }
                break;
            default:
                if (!registerModel.config.cp.isEmpty()) {
                    titleTextView.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                    continueButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                } else {
                    titleTextView.setTextColor(getResources().getColor(R.color.special_grupo));
                    continueButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special_grupo));
                }
                break;
        }

        // Hidden only after its tint is set; from here on it appears through updateContinueButton
        // or the checkbox listener.
        continueButton.hide();

        IconDrawable iconDrawableContinue = new IconDrawable(this);
        iconDrawableContinue.setIcon(IconResources.Icon.ic_arrow_rigth);
        int colorIcon = ColorStateList.valueOf(getResources().getColor(R.color.white)).getDefaultColor();
        iconDrawableContinue.setColor(colorIcon);
        iconDrawableContinue.setSizeDp(28);
        continueButton.setImageDrawable(iconDrawableContinue);

        showInfoCheckBox = findViewById(R.id.checkBox_show);
        // With info_always 0 the checkbox is INVISIBLE rather than GONE, so it still takes up
        // layout space and the visibility test can still show the button when the user scrolls to
        // its spot.
        if (registerModel.config.info_always == 0) {
            showInfoCheckBox.setVisibility(View.INVISIBLE);
        } else {
            // The per-model preference key is info_show followed by the model id and holds "1" or
            // "0"; any other stored value reads as unchecked.
            boolean showCCQInfo = AppUtils.getPreference(this, "info_show" + registerModel.id).contentEquals("1");
            if (showCCQInfo) {
                showInfoCheckBox.setChecked(true);
            } else {
                showInfoCheckBox.setChecked(false);
            }

            // The listener is attached after the initial setChecked, so restoring the saved state
            // neither rewrites the preference nor shows the button; a real toggle does both.
            showInfoCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    String isShowInfo = isChecked ? "1" : "0";
                    AppUtils.setPreference(InfoCCQActivity.this, "info_show" + registerModel.id, isShowInfo);
                    continueButton.show();
                }
            });
        }

        scrollView = findViewById(R.id.scrollView_content);
        // The check runs when the finger lifts. Returning false lets the scroll view still receive
        // the touch and scroll normally.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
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

        loadRegisterModel();

        // Checked before setupViews, which dereferences the model throughout.
        if (registerModel == null) {
            Toast.makeText(this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        setupViews();

        final View rootView = getWindow().getDecorView().getRootView();
        // Runs after the first layout, when view positions are known, so the button appears right
        // away if the checkbox already fits on screen without scrolling. The listener then removes
        // itself, using the older method name on APIs below Jelly Bean.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateContinueButton();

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
