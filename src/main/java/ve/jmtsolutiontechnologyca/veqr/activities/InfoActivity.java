/*
 * Presents the introductory text of either a register model or a report before the user moves on
 * to its content. onCreate runs loadData, which picks and loads the record from the intent extras,
 * and then setupViews, which fills in the title, HTML body, colours and "show" checkbox from
 * whichever record exists. The continue button stays hidden until the checkbox is fully scrolled
 * into view or toggled, and continueToContent then routes onward. For the bono register the
 * accelerometer drives a looping bell while the phone is shaken.
 */
package ve.jmtsolutiontechnologyca.veqr.activities;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import ve.jmtsolutiontechnologyca.veqr.activities.reports.mercado.ReporteMercadoListActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.special.dosQRCCQ.CcqRegisterItemListActivity;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.model.Report;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import icons.drawable.core.IconDrawable;
import thirdparty.html.HtmlParser;

public class InfoActivity extends AppCompatActivity implements SensorListener {

    /**
     * Runs for one second after the latest detected shake and then pauses the bell; each new shake
     * cancels it and starts a fresh one.
     */
    private CountDownTimer bellTimer;

    /**
     * loadData loads exactly one of registerModel and report, chosen by whether the "idreporte"
     * extra exists; setupViews and continueToContent branch on which one is non-null.
     */
    private RegisterModel registerModel;

    private Report report;

    private FloatingActionButton continueButton;

    private CheckBox showCheckBox;

    private ScrollView scrollView;

    /**
     * Read from the "from_qr" extra, with false as the default; when true, continueToContent only
     * closes this screen and opens no content screen.
     */
    private Boolean fromQr;

    private SensorManager sensorManager;

    /**
     * The previous accepted accelerometer reading, zero before the first one; onSensorChanged
     * compares the sum of these three values with the sum of the new reading.
     */
    private float lastX;

    private float lastY;

    private float lastZ;

    /**
     * Time in ms of the last accepted reading; starting at 0 makes the first time difference so
     * large that the first reading can never count as a shake.
     */
    private long lastUpdate = 0;

    /**
     * True only when the register id equals the s_bono string. It decides whether a sensor manager
     * and a bell player are created, so the sensor callback can rely on bellPlayer being set.
     */
    private boolean isBono;

    private MediaPlayer bellPlayer;

    /* The continue button appears once the checkbox has been scrolled fully into view. */
    private void showContinueButtonIfVisible() {
        if (isFullyVisible(this.showCheckBox)) {
            this.continueButton.show();
        }
    }

    private void continueToContent() {
        Intent intent;
        // With a register model and fromQr false, the mercado id opens ReporteMercadoListActivity
        // and returns early, which keeps this screen open. Any other id opens
        // CcqRegisterItemListActivity when config.ccq is positive, otherwise
        // RegisterItemListActivity, and then falls through to finish. With fromQr true it only
        // finishes.
        RegisterModel registerModel = this.registerModel;
        if (registerModel != null) {
            if (!this.fromQr.booleanValue()) {
                if (!registerModel.id.contentEquals(getString(R.string.mercado))) {
                    if (this.registerModel.config.ccq > 0) {
                        intent = new Intent(this, CcqRegisterItemListActivity.class);
                    } else {
                        intent = new Intent(this, RegisterItemListActivity.class);
                    }
                    intent.putExtra("registerModelId", this.registerModel.id);
                    startActivity(intent);
                } else {
                    intent = new Intent(this, ReporteMercadoListActivity.class);
                    intent.putExtra("idreporte", this.registerModel.id);
                    // Request code 770 is matched in onActivityResult, which then closes this
                    // screen too, so it stays open until then.
                    startActivityForResult(intent, 770);
                    return;
                }
            }
        } else {
            // With neither record loaded, the click does nothing at all, not even close the
            // screen.
            if (this.report == null) {
                return;
            }
            // A report not reached from a QR scan opens ExtraInfoActivity under the same request
            // code 770, so this screen closes when that screen returns.
            if (!this.fromQr.booleanValue()) {
                intent = new Intent(this, ExtraInfoActivity.class);
                intent.putExtra("idreporte", this.report.id);
                startActivityForResult(intent, 770);
                return;
            }
        }
        finish();
    }

    private void loadData() {
        this.fromQr = Boolean.valueOf(getIntent().getBooleanExtra("from_qr", false));
        String stringExtra = getIntent().getStringExtra("idreporte");
        // The "idreporte" extra takes precedence: when it is present, "registerModelId" is never
        // read.
        if (stringExtra != null) {
            Report loadedReport = DatabaseProvider.getInstance(this).getDao().getReport(stringExtra);
            this.report = loadedReport;
            if (loadedReport == null) {
                // Duration 0 is Toast.LENGTH_SHORT. finish() only schedules closing, so onCreate
                // still runs setupViews afterwards, and its branches skip both records when they
                // are null.
                Toast.makeText(this, getString(R.string.report_expired), 0).show();
                finish();
                return;
            }
        } else {
            RegisterModel loadedModel = DatabaseProvider.getInstance(this).getDao().getRegisterModel(getIntent().getStringExtra("registerModelId"));
            this.registerModel = loadedModel;
            if (loadedModel == null) {
                Toast.makeText(this, getString(R.string.register_expired), 0).show();
                finish();
                return;
            }
        }
        RegisterModel registerModel = this.registerModel;
        if (registerModel != null) {
            this.isBono = registerModel.id.contentEquals(getString(R.string.s_bono));
            if (this.isBono) {
                // "sensor" is Context.SENSOR_SERVICE; the listener itself is registered in
                // onResume.
                this.sensorManager = (SensorManager) getSystemService("sensor");
                MediaPlayer create = MediaPlayer.create(this, R.raw.bell);
                this.bellPlayer = create;
                // Looping keeps the bell sounding until bellTimer pauses it, and because it is
                // paused rather than stopped, a later start resumes it.
                create.setLooping(true);
            }
        }
    }

    /**
     * Compares the view's Y position inside its parent with the scroll view's drawing rectangle,
     * which covers the visible, scrolled region. Both edges must lie strictly inside it: with a
     * visible range of 200 to 1000, a 60-pixel box at y 900 ends at 960 and counts, while at y 950
     * it ends at 1010 and does not.
     */
    private boolean isFullyVisible(View view) {
        Rect rect = new Rect();
        this.scrollView.getDrawingRect(rect);
        float y = view.getY();
        float height = view.getHeight() + y;
        return rect.top < y && rect.bottom > height;
    }

    /**
     * Needs loadData to have run first, because it reads registerModel and report. continueButton
     * and scrollView are assigned only here, so showContinueButtonIfVisible must not run before
     * this method.
     */
    private void setupViews() {
        String detailsColor;
        setContentView(R.layout.info_lay);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("");
        ImageView imageView = (ImageView) findViewById(R.id.toolbar_back);
        IconDrawable iconDrawable = new IconDrawable(this);
        iconDrawable.setIcon(IconResources.Icon.ic_arrow_left);
        iconDrawable.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        iconDrawable.setSizeDp(28);
        imageView.setImageDrawable(iconDrawable);
        imageView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });
        TextView textView = (TextView) findViewById(R.id.textView_title);
        TextView textView2 = (TextView) findViewById(R.id.textView_text_intro);
        this.continueButton = (FloatingActionButton) findViewById(R.id.button_continue);
        IconDrawable iconDrawable2 = new IconDrawable(this);
        iconDrawable2.setIcon(IconResources.Icon.ic_arrow_rigth);
        iconDrawable2.setColor(ColorStateList.valueOf(getResources().getColor(R.color.white)).getDefaultColor());
        iconDrawable2.setSizeDp(28);
        this.continueButton.setImageDrawable(iconDrawable2);
        this.continueButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                continueToContent();
            }
        });
        // The button stays hidden until the reader reaches the checkbox or toggles it.
        this.continueButton.hide();
        this.showCheckBox = (CheckBox) findViewById(R.id.checkBox_show);
        if (this.registerModel != null) {
            textView.setText(HtmlParser.parse(this.registerModel.title).text());
            textView2.setText(Html.fromHtml(this.registerModel.config.info));
            if (this.registerModel.config.info_always != 0) {
                this.showCheckBox.setVisibility(0);
                String key = "info_show" + this.registerModel.id;
                // The stored state lives under "info_show" plus the record id, such as
                // "info_show42", holding "1" when checked and "0" otherwise; any value other than
                // "1" leaves the box unchecked.
                if (AppUtils.getPreference(this, key).contentEquals("1")) {
                    this.showCheckBox.setChecked(true);
                } else {
                    this.showCheckBox.setChecked(false);
                }
                // The listener is attached after setChecked, so restoring the saved state neither
                // writes the preference nor shows the button. Each toggle by the user saves the
                // new state and reveals the continue button.
                this.showCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            AppUtils.setPreference(InfoActivity.this, "info_show" + InfoActivity.this.registerModel.id, "1");
                        } else {
                            AppUtils.setPreference(InfoActivity.this, "info_show" + InfoActivity.this.registerModel.id, "0");
                        }
                        InfoActivity.this.continueButton.show();
                    }
                });
            } else {
                // 4 is View.INVISIBLE: the box keeps its layout space, so isFullyVisible can still
                // measure it and reveal the continue button once it scrolls into view.
                this.showCheckBox.setVisibility(4);
            }
        } else {
            Report report = this.report;
            if (report != null) {
                textView.setText(HtmlParser.parse(report.title).text());
                textView2.setText(Html.fromHtml(this.report.info));
                if (this.report.infoAlways != 0) {
                    this.showCheckBox.setVisibility(0);
                    String key = "info_show" + this.report.id;
                    if (AppUtils.getPreference(this, key).contentEquals("1")) {
                        this.showCheckBox.setChecked(true);
                    } else {
                        this.showCheckBox.setChecked(false);
                    }
                    this.showCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                AppUtils.setPreference(InfoActivity.this, "info_show" + InfoActivity.this.report.id, "1");
                            } else {
                                AppUtils.setPreference(InfoActivity.this, "info_show" + InfoActivity.this.report.id, "0");
                            }
                            InfoActivity.this.continueButton.show();
                        }
                    });
                } else {
                    this.showCheckBox.setVisibility(4);
                }
            }
        }
        this.scrollView = (ScrollView) findViewById(R.id.scrollView_content);
        this.scrollView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Action 1 is MotionEvent.ACTION_UP, so visibility is checked when a finger lifts;
                // returning false leaves the scroll gesture to the ScrollView.
                if (event.getAction() == 1) {
                    InfoActivity.this.showContinueButtonIfVisible();
                }
                return false;
            }
        });
        ImageView imageView2 = (ImageView) findViewById(R.id.imageView_top_right_over);
        RegisterModel registerModel = this.registerModel;
        if (registerModel != null) {
            // The overlay image is shown (0, VISIBLE) only for the bono register and removed from
            // the layout (8, GONE) for other registers; with a report it keeps its layout default.
            if (registerModel.id.contentEquals(getString(R.string.s_bono))) {
                imageView2.setVisibility(0);
            } else {
                imageView2.setVisibility(8);
            }
        }
        ImageView imageView3 = (ImageView) findViewById(R.id.imageView_top_right);
        RegisterModel registerModel2 = this.registerModel;
        // The top-right image is gone for reports and for registers with an empty config.ii.
        // Otherwise it is decoded from registerModel.imageData with Base64 DEFAULT flags, and it
        // stays visible even when decoding yields no bitmap.
        if (registerModel2 == null || registerModel2.config.ii.isEmpty()) {
            imageView3.setVisibility(8);
        } else {
            byte[] bytes = Base64.decode(this.registerModel.imageData, 0);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap != null) {
                // The target size equals the source size, so the image keeps its pixel dimensions.
                imageView3.setImageBitmap(Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), false));
            }
            imageView3.setVisibility(0);
        }
        if (this.registerModel != null) {
            // The register type picks the default colour for the title and continue button: 0
            // global, 1 personal, 2 special, anything else special_grupo. A non-empty config.cp,
            // parsed by Color.parseColor (for example "#1565C0"), replaces that default in every
            // case.
            switch (this.registerModel.type) {
                case 0:
                    if (this.registerModel.config.cp.isEmpty()) {
                        textView.setTextColor(getResources().getColor(R.color.global));
                        this.continueButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.global));
                        break;
                    }
                    textView.setTextColor(ColorStateList.valueOf(Color.parseColor(this.registerModel.config.cp)));
                    this.continueButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(this.registerModel.config.cp)));
                    break;
                case 1:
                    if (this.registerModel.config.cp.isEmpty()) {
                        textView.setTextColor(getResources().getColor(R.color.personal));
                        this.continueButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.personal));
                        break;
                    }
                    textView.setTextColor(ColorStateList.valueOf(Color.parseColor(this.registerModel.config.cp)));
                    this.continueButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(this.registerModel.config.cp)));
                    break;
                case 2:
                    if (this.registerModel.config.cp.isEmpty()) {
                        textView.setTextColor(getResources().getColor(R.color.special));
                        this.continueButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special));
                        break;
                    }
                    textView.setTextColor(ColorStateList.valueOf(Color.parseColor(this.registerModel.config.cp)));
                    this.continueButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(this.registerModel.config.cp)));
                    break;
                default:
                    if (this.registerModel.config.cp.isEmpty()) {
                        textView.setTextColor(getResources().getColor(R.color.special_grupo));
                        this.continueButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special_grupo));
                        break;
                    }
                    textView.setTextColor(ColorStateList.valueOf(Color.parseColor(this.registerModel.config.cp)));
                    this.continueButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(this.registerModel.config.cp)));
                    break;
            }
        }
        Report shownReport = this.report;
        if (shownReport != null) {
            // The details colour is used when present, unless it is the literal text "null";
            // otherwise the report's own colour, and without one the special_grupo colour.
            if (shownReport.details == null || (detailsColor = this.report.details.color) == null || detailsColor.isEmpty() || detailsColor.contentEquals("null")) {
                String reportColor = this.report.color;
                if (reportColor == null || reportColor.isEmpty()) {
                    textView.setTextColor(getResources().getColor(R.color.special_grupo));
                    this.continueButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special_grupo));
                } else {
                    textView.setTextColor(ColorStateList.valueOf(Color.parseColor(this.report.color)));
                    this.continueButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(this.report.color)));
                }
            } else {
                textView.setTextColor(ColorStateList.valueOf(Color.parseColor(this.report.details.color)));
                this.continueButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(this.report.details.color)));
            }
        }
        IconDrawable iconDrawable3 = new IconDrawable(this);
        iconDrawable3.setIcon(IconResources.Icon.ic_arrow_rigth);
        iconDrawable3.setColor(ColorStateList.valueOf(getResources().getColor(R.color.white)).getDefaultColor());
        iconDrawable3.setSizeDp(28);
        this.continueButton.setImageDrawable(iconDrawable3);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both screens started with request code 770 end up here. Whatever their result code, this
        // screen reports RESULT_OK (-1) to its own caller and closes.
        if (requestCode == 770) {
            setResult(-1);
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
        loadData();
        setupViews();
        final View rootView = getWindow().getDecorView().getRootView();
        // The check waits for the first layout pass because view positions and heights are zero
        // before it. A short text that already shows the checkbox therefore reveals the continue
        // button without any scrolling.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                InfoActivity.this.showContinueButtonIfVisible();
                // The listener removes itself so the check runs only once. API 16 introduced
                // removeOnGlobalLayoutListener; older versions have only
                // removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= 16) {
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.isBono && this.sensorManager != null) {
            // Uses the old SensorListener API: sensor 2 is SensorManager.SENSOR_ACCELEROMETER and
            // rate 1 is SENSOR_DELAY_GAME. The listener is registered on each resume and dropped
            // in onStop, so no readings arrive while the screen is not visible.
            this.sensorManager.registerListener(this, 2, 1);
        }
    }

    /* Rings the bell while the device is being shaken; it pauses a second after shaking stops. */
    public void onSensorChanged(int sensor, float[] values) {
        if (sensor == 2) {
            long currentTime = System.currentTimeMillis();
            // Readings closer than 100 ms to the last accepted one are dropped, and only accepted
            // readings update lastX, lastY and lastZ.
            if (currentTime - this.lastUpdate > 100) {
                long diffTime = currentTime - this.lastUpdate;
                this.lastUpdate = currentTime;
                float x = values[0];
                float y = values[1];
                float z = values[2];
                // Shake test: the change in the sum of the three axes, divided by the elapsed ms
                // and multiplied by 10000, must exceed 1000, meaning the sum must move by more
                // than a tenth of the elapsed ms. Over 120 ms, a sum going from 9.8 to 22.0
                // changes by 12.2, giving 12.2 / 120 × 10000 ≈ 1017, so the bell rings.
                if ((Math.abs(((x + y) + z) - ((this.lastX + this.lastY) + this.lastZ)) / diffTime) * 10000.0f > 1000.0f) {
                    if (!this.bellPlayer.isPlaying()) {
                        this.bellPlayer.start();
                    }
                    // Cancelling the old timer first keeps an earlier countdown from pausing the
                    // bell while shaking continues.
                    if (this.bellTimer != null) {
                        this.bellTimer.cancel();
                    }
                    this.bellTimer = new CountDownTimer(1000, 1000) {
                        public void onFinish() {
                            InfoActivity.this.bellPlayer.pause();
                        }

                        public void onTick(long millisUntilFinished) {
                        }
                    }.start();
                }
                this.lastX = x;
                this.lastY = y;
                this.lastZ = z;
            }
        }
    }

    public void onAccuracyChanged(int sensor, int accuracy) {
    }

    @Override
    public void onStop() {
        super.onStop();
        // Mirrors onResume: loadData sets isBono and sensorManager together, so the listener is
        // removed only when it could have been added.
        if (this.isBono && this.sensorManager != null) {
            this.sensorManager.unregisterListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer keeps its onFinish from calling pause on a released player; the
        // player is then released and cleared.
        if (this.bellTimer != null) {
            this.bellTimer.cancel();
            this.bellTimer = null;
        }
        if (this.bellPlayer != null) {
            this.bellPlayer.release();
            this.bellPlayer = null;
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        InactivityTimer.getInstance().reset();
    }
}
