/*
 * Shows an information screen for a register loaded by id from the local database and reveals a
 * continue button only once the checkbox near the end is fully scrolled into view or toggled.
 * Continuing opens BonoNinoJesusQR with the same register id, unless the screen was opened with
 * the from_qr extra, in which case it just closes. While running it listens to the accelerometer
 * and loops a bell sound on each shake, pausing it one second after the last shake. readIntentData
 * must run before setupViews, because the views are filled from registerModel, and the sensor
 * manager and player it creates are used by the lifecycle callbacks.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.bonoNinoJesus;

import icons.drawable.core.IconDrawable;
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

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;

public class BonoNinoJesus extends AppCompatActivity implements SensorListener {

    /**
     * Assigned near the end of setupViews and used as the viewport for every visibility check.
     */
    private ScrollView contentScroll;
    private FloatingActionButton continueButton;
    private CheckBox showCheckBox;

    private RegisterModel registerModel;
    /**
     * Read from the from_qr extra with a default of false; when true, proceed only closes this
     * screen.
     */
    private Boolean fromQr;

    //Shake
    private SensorManager sensorManager;
    /**
     * Starts at 0, so the first sample's elapsed time is the whole epoch time in milliseconds and
     * its computed speed is near zero, which prevents a false shake on the first reading.
     */
    private long lastShakeTime = 0;
    /**
     * Previous accelerometer reading, updated only for samples that pass the 100 ms throttle.
     */
    private float lastX;
    private float lastY;
    private float lastZ;
    private MediaPlayer bellPlayer;
    /**
     * At most one pending timer at a time; each new shake cancels and replaces it.
     */
    private CountDownTimer shakeTimer;


    /**
     * Shows the "continue" button once the checkbox is fully visible.
     */

    private void showButtonIfVisible() {
        // Called after the first layout and on each touch release over the scroll view; it only
        // ever shows the button and never hides it.
        if (isViewFullyVisible(showCheckBox)) {
            continueButton.show();
        }
    }


    /**
     * Finishing in both branches keeps this screen off the back stack, so going back from the QR
     * screen does not return here.
     */
    private void proceed() {
        if (!fromQr) {
            Intent intent = new Intent(BonoNinoJesus.this, BonoNinoJesusQR.class);
            intent.putExtra("registerModelId", registerModel.id);
            startActivity(intent);
        }
        finish();
    }


    private void readIntentData() {
        String registerModelId = getIntent().getStringExtra("registerModelId");
        // onCreate treats a null result as an expired register and closes before any view is
        // built.
        registerModel = DatabaseProvider.getInstance(this).getDao().getRegisterModel(registerModelId);
        fromQr = getIntent().getBooleanExtra("from_qr", false);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        bellPlayer = MediaPlayer.create(this, R.raw.bell);
        // Looping keeps the bell ringing for as long as repeated shakes keep renewing the pause
        // timer.
        bellPlayer.setLooping(true);
    }

    /**
     * The scroll view's drawing rect is shifted by its scroll offset, so it is compared with v's
     * position. The comparisons are strict: with a viewport of 200 to 1000, a view at 900 with
     * height 80 ends at 980 and counts as visible, while one that ends exactly at 1000 does not.
     */
    private boolean isViewFullyVisible(View v) {
        Rect scrollBounds = new Rect();
        contentScroll.getDrawingRect(scrollBounds);

        float top = v.getY();
        float bottom = top + v.getHeight();

        return scrollBounds.top < top && scrollBounds.bottom > bottom;
    }

    /**
     * Required by SensorListener; accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(int sensor, int accuracy) {

    }

    private void setupViews() {
        // Requires a non-null registerModel, because the title, text and checkbox setup all read
        // from it.
        setContentView(R.layout.info_lay);

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");

        // Back button
        ImageView backImageView = findViewById(R.id.toolbar_back);
        IconDrawable iconDrawable = new IconDrawable(this);
        iconDrawable.setIcon(IconResources.Icon.ic_arrow_left);
        iconDrawable.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        iconDrawable.setSizeDp(28);
        backImageView.setImageDrawable(iconDrawable);
        backImageView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                finish();
            }
        });

        // Title
        TextView titleTextView = findViewById(R.id.textView_title);
        // Title and body both come from the register as HTML and are rendered with Html.fromHtml.
        titleTextView.setText(Html.fromHtml(registerModel.title));
        titleTextView.setTextColor(getResources().getColor(R.color.special_n_jesus));

        // Content
        TextView contentTextView = findViewById(R.id.textView_text_intro);
        contentTextView.setText(Html.fromHtml(registerModel.config.info));

        // Continue Button
        continueButton = findViewById(R.id.button_continue);
        IconDrawable continueDrawable = new IconDrawable(BonoNinoJesus.this);
        continueDrawable.setIcon(IconResources.Icon.ic_arrow_rigth);
        continueDrawable.setColor(ColorStateList.valueOf(getResources().getColor(R.color.white)).getDefaultColor());
        continueDrawable.setSizeDp(28);
        continueButton.setImageDrawable(continueDrawable);
        continueButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                proceed();
            }
        });
        // Starts hidden; only showButtonIfVisible or toggling the checkbox can show it.
        continueButton.hide();

        continueButton.setBackgroundTintList(androidx.core.content.ContextCompat.getColorStateList(this, R.color.special_n_jesus));

        // Check this to always show
        showCheckBox = findViewById(R.id.checkBox_show);
        // INVISIBLE rather than GONE keeps the checkbox's space in the layout, so scrolling to its
        // spot still reveals the button.
        if (registerModel.config.info_always == 1) {
            showCheckBox.setVisibility(View.INVISIBLE);
        } else {
            if (AppUtils.getPreference(this, "bono_n_jesus_show").contentEquals("1")) {
                showCheckBox.setChecked(true);
            } else {
                showCheckBox.setChecked(false);
            }
            // The listener is attached after the saved state is restored, so restoring it neither
            // writes the preference nor shows the button.
            showCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    String status;
                    if (isChecked) {
                        status = "1";
                    } else {
                        status = "0";
                    }
                    AppUtils.setPreference(BonoNinoJesus.this, "bono_n_jesus_show", status);
                    // Any toggle shows the button at once, whatever the scroll position.
                    continueButton.show();
                }
            });
        }

        contentScroll = findViewById(R.id.scrollView_content);
        contentScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a finger release triggers the check, and returning false lets the scroll
                // view handle the touch normally.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    showButtonIfVisible();
                }
                return false;
            }
        });

        // Hides the overlay image and shows the star image in the top-right corner.
        ImageView backgroundOver = findViewById(R.id.imageView_top_right_over);
        backgroundOver.setVisibility(View.GONE);
        ImageView background = findViewById(R.id.imageView_top_right);
        background.setVisibility(View.VISIBLE);
        background.setImageResource(R.drawable.n_jesus_star);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        readIntentData();
        if (registerModel == null) {
            Toast.makeText(this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            setupViews();

            // Show button when layout is loaded (it's not loaded on onCreate())
            final View decorView = getWindow().getDecorView().getRootView();
            // Views have no size yet during onCreate, so the first visibility check waits for the
            // first global layout.
            ViewTreeObserver vto = decorView.getViewTreeObserver();
            // The listener removes itself after the first layout, so it
            // doesn't leak.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    showButtonIfVisible();
                    // Support for deprecated methods
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        decorView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Uses the legacy integer-based sensor API that matches the SensorListener interface.
        sensorManager.registerListener(this, SensorManager.SENSOR_ACCELEROMETER,
                SensorManager.SENSOR_DELAY_GAME);

    }

    @Override
    public void onSensorChanged(int sensor, float[] values) {
        // Every other sensor id is ignored.
        if (sensor != SensorManager.SENSOR_ACCELEROMETER) return;
        long curTime = System.currentTimeMillis();

        // Samples that arrive within 100 ms of the last processed one are dropped entirely and
        // leave the stored x, y and z unchanged.
        if ((curTime - lastShakeTime) > 100) {
            long diffTime = (curTime - lastShakeTime);
            lastShakeTime = curTime;
            float x = values[SensorManager.DATA_X];
            float y = values[SensorManager.DATA_Y];
            float z = values[SensorManager.DATA_Z];
            // The change in the sum of the three axes is scaled by elapsed time. For example, a
            // change of 15 over 100 ms gives 15 / 100 * 10000 = 1500, which is over 1000 and
            // counts as a shake. Changes on different axes with opposite signs cancel in the sum.
            float speed = Math.abs(x + y + z - lastX - lastY - lastZ) / diffTime * 10000;
            if (speed > 1000) {
                if (!bellPlayer.isPlaying()) {
                    bellPlayer.start();
                }

                // Restarting the timer means the bell pauses one second after the last shake, not
                // the first.
                if (shakeTimer != null) shakeTimer.cancel();
                // The interval equals the total, so onTick does no work and only onFinish matters.
                shakeTimer = new CountDownTimer(1000, 1000) {
                    @Override
                    public void onTick(long l) {
                    }

                    @Override
                    public void onFinish() {
                        bellPlayer.pause();
                    }
                }.start();
            }
            lastX = x;
            lastY = y;
            lastZ = z;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops sensor callbacks while the screen is not visible.
        sensorManager.unregisterListener(this);
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled before the player is released, so a pending onFinish cannot call
        // pause on a released player.
        if (shakeTimer != null) shakeTimer.cancel();
        bellPlayer.release();
        super.onDestroy();
    }
}
