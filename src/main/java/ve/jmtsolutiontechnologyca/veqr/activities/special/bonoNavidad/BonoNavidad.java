/*
 * Shows a register's info text in a scrolling page and reveals the continue button only after the
 * checkbox has been scrolled fully into view or toggled. The continue button then opens
 * BonoNavidadQR, unless the screen was opened from the QR flow. onCreate loads the RegisterModel
 * by the id in the launching intent and leaves with a toast when it is missing, before any view is
 * built. While the activity is resumed, accelerometer readings drive a looping bell sound that
 * keeps playing during strong shakes. The bell player is created in initState and released in
 * onDestroy, where the shared shake timer is also cancelled.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.bonoNavidad;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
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

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import icons.drawable.core.IconDrawable;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;

public class BonoNavidad extends AppCompatActivity implements SensorListener {
    private SensorManager sensorManager;
    /**
     * Previous accelerometer reading; it starts at zero, so the first sample is compared against
     * zero.
     */
    private float lastAccelX, lastAccelY, lastAccelZ;
    /**
     * Time in ms of the last processed sample; at 0 the first sample's interval is the whole epoch
     * time, so its computed speed is near zero and cannot ring the bell.
     */
    private long lastShakeTime = 0;
    private MediaPlayer bellPlayer;
    /**
     * Pending one-second timer that pauses the bell; it is replaced on each strong shake and
     * cancelled in onDestroy.
     */
    private CountDownTimer shakeTimer;

    /*********************************
     * VIEWS
     ********************************/
    private ScrollView contentScroll;
    private FloatingActionButton continueButton;
    private CheckBox showCheckBox;
    private RegisterModel registerModel;
    /**
     * Read from the "from_qr" extra, defaulting to false; it decides whether proceedToQr opens the
     * QR screen or only returns to the caller.
     */
    private Boolean fromQr;

    /**
     * Runs after each touch release on the scroll view and once after the first layout; it only
     * ever shows the button and never hides it again.
     */
    private void refreshContinueButton() {
        if (isViewFullyVisible(showCheckBox))
            continueButton.show();
    }

    /**
     * The activity finishes in both cases, so in the QR flow the continue button simply closes
     * this screen.
     */
    private void proceedToQr() {
        if (!fromQr) {
            Intent intent = new Intent(this, BonoNavidadQR.class);
            // Passes the id rather than the model, so the QR screen loads the register itself.
            intent.putExtra("registerModelId", registerModel.id);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onAccuracyChanged(int sensor, int accuracy) {
    }

    private void initState() {
        DatabaseProvider database = DatabaseProvider.getInstance(this);
        String registerModelId = getIntent().getStringExtra("registerModelId");
        // A null result means the register is gone; onCreate checks this before setupViews reads
        // from it.
        RegisterModel cachedModel = database.getDao().getRegisterModel(registerModelId);
        registerModel = cachedModel;
        fromQr = getIntent().getBooleanExtra("from_qr", false);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        bellPlayer = MediaPlayer.create(this, R.raw.bell);
        // Looping, so the bell keeps ringing until the shake timer pauses it.
        bellPlayer.setLooping(true);
    }


    /**
     * Returns true only when the view's top and bottom lie strictly inside the scroll view's
     * drawing rect, which getDrawingRect offsets by the current scroll; getY is the position
     * within the view's parent. Example: a visible rect of 200..1000 and a view at y 900 with
     * height 80 span 900..980 and give true; height 120 gives a bottom of 1020 and false. A view
     * exactly touching an edge does not count as fully visible.
     */
    private boolean isViewFullyVisible(View targetView) {
        Rect visibleRect = new Rect();
        contentScroll.getDrawingRect(visibleRect);

        float viewTop = targetView.getY();
        float viewBottom = viewTop + (float) targetView.getHeight();

        return visibleRect.top < viewTop && visibleRect.bottom > viewBottom;
    }


    private void setupViews() {
        setContentView(R.layout.info_lay);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");

        ImageView backView = findViewById(R.id.toolbar_back);
        IconDrawable backDrawable = new IconDrawable(BonoNavidad.this);
        backDrawable.setIcon(IconResources.Icon.ic_arrow_left);
        backDrawable.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        backDrawable.setSizeDp(28);
        backView.setImageDrawable(backDrawable);
        backView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });

        TextView registerTitleText = findViewById(R.id.textView_title);
        registerTitleText.setText(registerModel.title);

        TextView registerInfoText = findViewById(R.id.textView_text_intro);
        registerInfoText.setText(Html.fromHtml(registerModel.config.info));

        continueButton = findViewById(R.id.button_continue);
        IconDrawable arrowDrawable = new IconDrawable(BonoNavidad.this);
        arrowDrawable.setIcon(IconResources.Icon.ic_arrow_rigth);
        arrowDrawable.setColor(ColorStateList.valueOf(getResources().getColor(R.color.white)).getDefaultColor());
        arrowDrawable.setSizeDp(28);
        continueButton.setImageDrawable(arrowDrawable);
        continueButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                proceedToQr();
            }
        });
        // Stays hidden until refreshContinueButton or the checkbox listener shows it.
        continueButton.hide();

        showCheckBox = findViewById(R.id.checkBox_show);
        // When info_always is 1 the checkbox is hidden but keeps its place in the layout, so the
        // geometry-only check in isViewFullyVisible can still reveal the button.
        if (registerModel.config.info_always == 1) {
            showCheckBox.setVisibility(View.INVISIBLE);
        } else {
            // Any stored value other than "1" leaves the box unchecked.
            String rule = AppUtils.getPreference(this, "bono_show");
            if(rule.contentEquals("1")) {
                showCheckBox.setChecked(true);
            } else {
                showCheckBox.setChecked(false);
            }

            // Attached after the initial setChecked, so restoring the saved state neither rewrites
            // the preference nor shows the button; a user toggle stores "1" or "0" and shows the
            // button at once.
            showCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    String rule = (isChecked) ? "1" : "0";
                    AppUtils.setPreference(BonoNavidad.this, "bono_show", rule);
                    continueButton.show();
                }
            });
        }

        contentScroll = findViewById(R.id.scrollView_content);
        // Returns false so the scroll view still gets the event and scrolls normally; the
        // visibility check runs on finger lift.
        contentScroll.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    refreshContinueButton();
                }
                return false;
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initState();

        // Must run before setupViews, which reads the title and config from registerModel.
        if (registerModel == null) {
            Toast.makeText(this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        setupViews();

        final View rootView = getWindow().getDecorView().getRootView();

        // Checks once after the first layout pass, when view positions are known, so a text short
        // enough to fit on screen shows the button without any scrolling. The listener removes
        // itself, so later layouts do not run it again.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                refreshContinueButton();

                // removeOnGlobalLayoutListener exists from Jelly Bean on; older versions use the
                // deprecated removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registered here in onResume and unregistered in onStop.
        sensorManager.registerListener(this, SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME);
    }

    // Rings the bell while the device is being shaken and pauses it a second after shaking stops
    @Override
    public void onSensorChanged(int sensor, float[] values) {
        if (sensor != SensorManager.SENSOR_ACCELEROMETER) return;
        long now = System.currentTimeMillis();

        // A sample that arrives within 100 ms of the last processed one is dropped entirely,
        // including the update of the stored reading.
        if ((now - lastShakeTime) > 100) {
            long diffTime = (now - lastShakeTime);
            lastShakeTime = now;

            float x = values[SensorManager.DATA_X];
            float y = values[SensorManager.DATA_Y];
            float z = values[SensorManager.DATA_Z];

            // Change in the sum of the three axes per ms, scaled by 10000. Example: a sum that
            // moves by 15 over 120 ms gives 15 / 120 * 10000 = 1250, above the threshold; a change
            // of 10 over the same time gives about 833 and is ignored.
            float speed = Math.abs(x + y + z - lastAccelX - lastAccelY - lastAccelZ) / diffTime * 10000;

            if (speed > 1000) {
                if(!bellPlayer.isPlaying()) {
                    bellPlayer.start();
                }
                // Cancelling the pending timer before starting a new one keeps an earlier timer
                // from pausing the bell while shaking continues.
                if (shakeTimer != null) shakeTimer.cancel();
                shakeTimer = new CountDownTimer(1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        bellPlayer.pause();
                    }
                }.start();

            }

            // Stored for every processed sample, strong or not, so each speed compares two
            // consecutive processed samples.
            lastAccelX = x;
            lastAccelY = y;
            lastAccelZ = z;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        sensorManager.unregisterListener(this);
    }

    @Override
    protected void onDestroy() {
        // Cancelled first so onFinish cannot call pause on a player that has been released.
        if (shakeTimer != null) shakeTimer.cancel();
        bellPlayer.release();
        super.onDestroy();
    }
}
