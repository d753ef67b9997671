/*
 * Shows a register's info text before the user may continue, and while open plays a looping bell
 * whenever the device is shaken. onCreate loads the register and the media player, finishes with a
 * toast when the register is missing, and otherwise builds the views. The continue button starts
 * hidden and appears once the checkbox is fully inside the scroll viewport or is toggled; it then
 * opens BonoJugueteQR unless the screen came from a QR flow. Accelerometer samples arrive between
 * onResume and onStop. Each detected shake starts the bell and restarts a one-second timer whose
 * end pauses it, and onDestroy cancels the timer and releases the player.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.bonoJuguete;

import icons.drawable.core.IconDrawable;
import android.content.Context;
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
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;

public class BonoJuguete extends AppCompatActivity implements SensorListener {

    private RegisterModel registerModel;
    private CheckBox checkBox;
    private Boolean fromQr;
    private FloatingActionButton continueButton;
    private ScrollView scrollView;
    /**
     * Time of the last processed sample, whether or not it was a shake; starts at 0.
     */
    private long lastShakeTime = 0;
    private SensorManager sensorManager;
    /**
     * Axis values from the previous processed sample, each starting at 0.
     */
    private float lastX, lastY, lastZ;
    /**
     * Replaced on every shake; its finish pauses the bell.
     */
    private CountDownTimer shakeTimer;
    private MediaPlayer mediaPlayer;

    private void updateContinueButton() {
        if (isViewFullyVisible(checkBox)) {
            continueButton.show();
        }
    }

    /**
     * From a QR flow the screen just finishes; otherwise it opens BonoJugueteQR with the same
     * register id and then finishes as well.
     */
    private void openNextScreen() {
        if (!fromQr) {
            Intent intent = new Intent(this, BonoJugueteQR.class);
            intent.putExtra("registerModelId", registerModel.id);
            startActivity(intent);
        }
        finish();
    }

    private void loadRegisterModel() {
        String registerModelId = getIntent().getStringExtra("registerModelId");
        registerModel = DatabaseProvider.getInstance(this).getDao().getRegisterModel(registerModelId);
        fromQr = getIntent().getBooleanExtra("from_qr", false);
        // Created here, before the null check in onCreate, so onDestroy releases the player even
        // when the screen closes at once.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mediaPlayer = MediaPlayer.create(this, R.raw.bell);
        // Looping keeps the bell ringing for as long as new shakes keep restarting the timer.
        mediaPlayer.setLooping(true);
    }

    private boolean isViewFullyVisible(View view) {
        Rect scrollBounds = new Rect();
        scrollView.getDrawingRect(scrollBounds);

        float top = view.getY();
        float bottom = top + view.getHeight();
        // True only when both edges lie strictly inside the scroll view's drawing rect, which
        // shifts with the scroll offset. Example: with the scroll at 0 and a 600 px viewport, a 48
        // px box at Y 500 (bottom 548) passes, and one at Y 560 (bottom 608) fails.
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
        // Plain title text, not HTML, always drawn in the special_juguete color.
        title.setText(registerModel.title);
        title.setTextColor(getResources().getColor(R.color.special_juguete));

        TextView content = findViewById(R.id.textView_text_intro);
        content.setText(Html.fromHtml(registerModel.config.info));

        continueButton = findViewById(R.id.button_continue);
        IconDrawable rightIcon = new IconDrawable(this);
        rightIcon.setIcon(IconResources.Icon.ic_arrow_rigth);
        rightIcon.setColor(ColorStateList.valueOf(getResources().getColor(R.color.white)).getDefaultColor());
        rightIcon.setSizeDp(28);
        continueButton.setImageDrawable(rightIcon);
        continueButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                openNextScreen();
            }
        });
        // Starts hidden and is shown only by updateContinueButton or a checkbox change.
        continueButton.hide();
        continueButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special_juguete));

        checkBox = findViewById(R.id.checkBox_show);
        // Here info_always 1 hides the box and skips its listener, leaving the visibility check as
        // the only way to show the button.
        if (registerModel.config.info_always == 1) {
            checkBox.setVisibility(View.INVISIBLE);
        } else {
            // The key holds no register id, so one stored choice is shared by every register shown
            // here; only "1" counts as checked.
            boolean checked = AppUtils.getPreference(this, "bono_juguete_show").contentEquals("1");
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
                    AppUtils.setPreference(BonoJuguete.this, "bono_juguete_show", key);
                    continueButton.show();
                }
            });
        }
        scrollView = findViewById(R.id.scrollView_content);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Checked when the finger lifts; returning false lets the scroll view still handle
                // the touch.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    updateContinueButton();
                }
                return false;
            }
        });
        ImageView topRightOver = findViewById(R.id.imageView_top_right_over);
        topRightOver.setVisibility(View.GONE);
        ImageView imageTopRight = findViewById(R.id.imageView_top_right);
        imageTopRight.setVisibility(View.VISIBLE);
        imageTopRight.setImageResource(R.drawable.bg_image_juguete);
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

            // One check after the first layout reveals the button when the checkbox fits without
            // scrolling; the listener then removes itself.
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
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onStop, so samples stop whenever the screen is no longer
        // visible.
        sensorManager.registerListener(this, SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void onSensorChanged(int sensor, float[] values) {
        if (sensor == SensorManager.SENSOR_ACCELEROMETER) {
            long currentTime = System.currentTimeMillis();
            // Samples arriving within 100 ms of the last processed one are dropped, so each
            // computed change spans more than 100 ms.
            if ((currentTime - lastShakeTime) > 100) {
                long diffTime = (currentTime - lastShakeTime);
                lastShakeTime = currentTime;

                float x = values[0];
                float y = values[1];
                float z = values[2];

                // Change in the sum of the three axes per millisecond, scaled by 10000. Example:
                // the sum goes from 9.8 to 20.0 over 120 ms, so 10.2 / 120 * 10000 = 850, which is
                // no shake; a change of 15 over 120 ms gives 1250, which is a shake. The first
                // sample divides by the whole current epoch time, so its speed is near 0.
                float speed = Math.abs(x + y + z - lastX - lastY - lastZ) / diffTime * 10000;

                if (speed > 1000) {
                    // start after pause resumes the bell from where it stopped.
                    if (!mediaPlayer.isPlaying()) {
                        mediaPlayer.start();
                    }

                    if (shakeTimer != null) {
                        shakeTimer.cancel();
                    }

                    // A single 1000 ms interval, so only onFinish matters. Because each shake
                    // cancels and replaces the timer, the bell pauses one second after the latest
                    // shake.
                    shakeTimer = new CountDownTimer(1000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            // Do nothing
                        }

                        @Override
                        public void onFinish() {
                            mediaPlayer.pause();
                        }
                    };
                    shakeTimer.start();
                }

                // Updated on every processed sample, shake or not.
                lastX = x;
                lastY = y;
                lastZ = z;
            }
        }
    }

    @Override
    public void onAccuracyChanged(int sensor, int accuracy) {}

    @Override
    public void onStop() {
        super.onStop();
        sensorManager.unregisterListener(this);
    }

    @Override
    protected void onDestroy() {
        // Cancelling first stops a pending onFinish from calling pause on the player after it is
        // released and set to null.
        if (shakeTimer != null) {
            shakeTimer.cancel();
            shakeTimer = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }
}
