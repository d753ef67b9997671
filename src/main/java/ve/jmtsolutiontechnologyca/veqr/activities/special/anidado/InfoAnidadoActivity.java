/*
 * Shows a stored register's info text before the user may continue. onCreate loads the register
 * from the "registerModelId" extra. If none is found it shows a toast and finishes; otherwise it
 * builds the views. setupViews must run before any visibility check, because it assigns checkBox,
 * continueButton and scrollView. The continue button starts hidden and appears once the checkbox
 * lies fully inside the scroll viewport (checked after the first layout or when a touch on the
 * scroll view ends) or once the checkbox is toggled. Continuing opens one of two item lists, or
 * just closes the screen when it was opened from a QR flow.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.anidado;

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

public class InfoAnidadoActivity extends AppCompatActivity {

    /**
     * Loaded once in loadRegisterModel; null means the id was not found, and setupViews then never
     * runs.
     */
    private RegisterModel registerModel;
    private CheckBox checkBox;
    /**
     * Read from the "from_qr" extra, false when the extra is absent; when true, continuing only
     * closes this screen.
     */
    private Boolean fromQr;
    private FloatingActionButton continueButton;
    private ScrollView scrollView;

    /**
     * Only ever shows the button, never hides it, so once revealed it stays visible even if the
     * checkbox is scrolled back out of view.
     */
    private void updateContinueButton() {
        if (isViewFullyVisible(checkBox)) {
            continueButton.show();
        }
    }

    private void openNextScreen() {
        // When opened from a QR flow, no list is opened and the finish below returns to the
        // caller.
        if (!fromQr) {
            Intent intent;
            // A register whose id equals config.id_padre goes to the jefe list and any other to
            // the register list; both receive the same id extra.
            if (registerModel.id.contentEquals(registerModel.config.id_padre)) {
                intent = new Intent(this, AnidadoJefeItemListActivity.class);
            } else {
                intent = new Intent(this, AnidadoRegisterItemListActivity.class);
            }
            intent.putExtra("registerModelId", registerModel.id);
            startActivity(intent);
        }
        // Runs on both paths, so this screen does not stay on the back stack after continuing.
        finish();
    }

    private void loadRegisterModel() {
        String registerModelId = getIntent().getStringExtra("registerModelId");

        // A null result for an unknown or expired id is checked in onCreate before any view is
        // touched.
        registerModel = DatabaseProvider.getInstance(this).getDao().getRegisterModel(registerModelId);
        fromQr = getIntent().getBooleanExtra("from_qr", false);
    }

    /**
     * Compares the view's Y position with the scroll view's drawing rect, whose top and bottom
     * move with the scroll offset, and requires both edges to be strictly inside. Example:
     * scrolled to 0 with an 800 px viewport, a 48 px checkbox at Y 700 ends at 748, so 0 < 700 and
     * 748 < 800 give true; at Y 760 it ends at 808 and gives false.
     */
    private boolean isViewFullyVisible(View view) {
        Rect scrollBounds = new Rect();
        scrollView.getDrawingRect(scrollBounds);

        float top = view.getY();
        float bottom = top + view.getHeight();
        return !(scrollBounds.top >= top || scrollBounds.bottom <= bottom);
    }

    private void setupViews() {
        setContentView(R.layout.info_lay);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");

        ImageView backButton = findViewById(R.id.toolbar_back);
        IconDrawable backIcon = new IconDrawable(this);
        backIcon.setIcon(IconResources.Icon.ic_arrow_left);
        backIcon.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        backIcon.setSizeDp(28);
        backButton.setImageDrawable(backIcon);
        backButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                finish();
            }
        });

        TextView title = findViewById(R.id.textView_title);
        // Title and info are HTML strings, rendered through Html.fromHtml rather than shown as raw
        // markup.
        title.setText(Html.fromHtml(registerModel.title));

        ImageView topRightOver = findViewById(R.id.imageView_top_right_over);
        topRightOver.setVisibility(View.GONE);

        TextView content = findViewById(R.id.textView_text_intro);
        content.setText(Html.fromHtml(registerModel.config.info));

        ImageView imageView = findViewById(R.id.imageView_top_right);
        // The config.ii field decides whether an image is shown, but the pixels come from
        // imageData as Base64.
        if (!registerModel.config.ii.isEmpty()) {
            byte[] decodedString = Base64.decode(registerModel.imageData, Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            // decodeByteArray returns null for bytes it cannot decode; the view is then still made
            // visible, with no bitmap set.
            if (decodedByte != null) {
                imageView.setImageBitmap(Bitmap.createScaledBitmap(decodedByte, decodedByte.getWidth(), decodedByte.getHeight(), false));
            }
            imageView.setVisibility(View.VISIBLE);
        } else {
            // A register without an image (config.ii empty) shows none.
            imageView.setVisibility(View.GONE);
        }

        continueButton = findViewById(R.id.button_continue);
        continueButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                openNextScreen();
            }
        });
        // Every branch gives the title and the button the same color. That is config.cp when it is
        // non-empty, parsed by Color.parseColor, which throws IllegalArgumentException on a string
        // it cannot parse. Otherwise it is a palette color chosen by type: 0 global, 1 personal, 2
        // special, any other value special_grupo.
        switch (registerModel.type) {
            case 0:
                if (!registerModel.config.cp.isEmpty()) {
                    title.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                    continueButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                } else {
                    title.setTextColor(getResources().getColor(R.color.global));
                    continueButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.global));
                }
                break;
            case 1:
                if (!registerModel.config.cp.isEmpty()) {
                    title.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                    continueButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                } else {
                    title.setTextColor(getResources().getColor(R.color.personal));
                    continueButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.personal));
                }
                break;
            case 2:
                if (!registerModel.config.cp.isEmpty()) {
                    title.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                    continueButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                } else {
                    title.setTextColor(getResources().getColor(R.color.special));
                    continueButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special));
                }
                break;
            default:
                if (!registerModel.config.cp.isEmpty()) {
                    title.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                    continueButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                } else {
                    title.setTextColor(getResources().getColor(R.color.special_grupo));
                    continueButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special_grupo));
                }
                break;
        }
        // Hidden after tinting, so it appears only through updateContinueButton or a checkbox
        // change.
        continueButton.hide();
        IconDrawable rightIcon = new IconDrawable(this);
        rightIcon.setIcon(IconResources.Icon.ic_arrow_rigth);
        rightIcon.setColor(ColorStateList.valueOf(getResources().getColor(R.color.white)).getDefaultColor());
        rightIcon.setSizeDp(28);
        continueButton.setImageDrawable(rightIcon);

        checkBox = findViewById(R.id.checkBox_show);
        // With info_always 0 the box is invisible and gets no listener, so the button appears only
        // through the visibility check. INVISIBLE keeps the box's position and size, which
        // isViewFullyVisible still measures.
        if (registerModel.config.info_always == 0) {
            checkBox.setVisibility(View.INVISIBLE);
        } else {
            // The choice is stored per register under "info_show" plus its id; only the stored
            // value "1" counts as checked.
            boolean checked = AppUtils.getPreference(this, "info_show" + registerModel.id).contentEquals("1");
            if (checked) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    String key = "0";
                    if (b) {
                        key = "1";
                    }
                    AppUtils.setPreference(InfoAnidadoActivity.this, "info_show" + registerModel.id, key);
                    // Any toggle, on or off, reveals the continue button even when the checkbox is
                    // only partly in view.
                    continueButton.show();
                }
            });
        }
        scrollView = findViewById(R.id.scrollView_content);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Rechecked only when the finger lifts; returning false leaves the touch to the
                // scroll view, so scrolling still works.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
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
        if (registerModel == null) {
            Toast.makeText(this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            setupViews();

            // Checks once after the first layout, so a text short enough to show the checkbox
            // without scrolling reveals the button at once. The listener then removes itself,
            // using the older method name below API 16.
            final View rootView = getWindow().getDecorView().getRootView();
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        public void onGlobalLayout() {
                            updateContinueButton();

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                        }
                    }
            );
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Resetear el temporizador de inactividad cuando hay interacción del usuario
        InactivityTimer.getInstance().reset();
    }

}
