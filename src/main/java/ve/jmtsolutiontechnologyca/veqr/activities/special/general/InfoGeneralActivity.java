/*
 * Shows an information screen for one stored register, looked up by the "registerModelId" intent
 * extra, and lets the user continue to that register's item list. onCreate loads the model first
 * and closes with a toast if none is found, then builds the views. The continue button starts
 * hidden and is shown once the show-again checkbox fits inside the scroll view's visible area,
 * checked after the first layout and on each touch release, or when the checkbox is toggled.
 * Title, text, colors and a top-right image come from the model. For the register whose id equals
 * the s_bono string, accelerometer shakes between resume and stop play a looping bell that pauses
 * one second after the last shake.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.general;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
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

import thirdparty.html.HtmlParser;
import icons.drawable.core.IconDrawable;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;

public class InfoGeneralActivity extends AppCompatActivity
                implements SensorListener {
    /**
     * Set in loadRegisterModel; it gates sensor registration, and only when it is true are
     * sensorManager and mediaPlayer created.
     */
    private boolean isBono;
    private RegisterModel registerModel;
    /**
     * Read from the "from_qr" extra with default false; when true, onContinue closes the screen
     * without opening the item list.
     */
    private Boolean fromQr;
    //VIEWS
    private ScrollView scrollView;
    private CheckBox showAgainCheckBox;
    private FloatingActionButton continueButton;
    //SENSOR
    private SensorManager sensorManager;
    /**
     * Last accelerometer sample accepted by onSensorChanged, compared with the next accepted one
     * to estimate shake speed; all three start at zero.
     */
    private float lastAccelX;
    private float lastAccelY;
    private float lastAccelZ;
    /**
     * Time in ms of the last accepted sample; samples arriving within 100 ms of it are dropped.
     */
    private long lastShakeTime = 0;
    private MediaPlayer mediaPlayer;
    /**
     * Pending timer that pauses the bell; each detected shake replaces it, so the pause only
     * happens after a full second without shakes.
     */
    private CountDownTimer shakeTimer;
    //LIFECYCLE
    protected void onCreate(Bundle b) {
        // loadRegisterModel must run before setupViews, which reads registerModel, and its sensor
        // and player setup must exist before onResume registers the listener.
        super.onCreate(b);
        //GET DATA
        loadRegisterModel();
        //validate data
        if(registerModel == null){
            //finish
            Toast.makeText(this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        //Views
        setupViews();
        //Config
        final View decorView = getWindow().getDecorView().getRootView();
        // One-shot listener: after the first layout it checks whether the checkbox already fits on
        // screen, as with a short text that needs no scrolling, then removes itself so it does not
        // run on every later layout pass.
        decorView
                .getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Mostrar el botón si el CheckBox es completamente visible
                        updateContinueButton();
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            // Older name of the same removal call, used below API 16.
                            decorView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When a result arrives for request code 770, this screen reports RESULT_OK to its own
        // caller and closes, whatever the child's result code.
        if(requestCode == 770){
            //finish activity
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
    public void onResume() {
        super.onResume();
        if(isBono){
            // escuchamos el acelerómetro
            if(sensorManager != null){
                // SENSOR_DELAY_GAME delivers samples often; onSensorChanged's 100 ms filter
                // throttles them.
                sensorManager.registerListener(this, SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME);
            }
        }
    }
    @Override
    public void onStop() {
        super.onStop();
        if(isBono) {
            // dejamos de escuchar al sensor cuando la app esta en Stop
            if(sensorManager != null){
                // Pairs with the registration in onResume, so no samples arrive while the screen
                // is stopped.
                sensorManager.unregisterListener(this);
            }
        }
    }
    @Override
    protected void onDestroy() {
        // Cancelling first keeps the timer's onFinish from pausing the player after it has been
        // released.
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
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Any touch or key on this screen restarts the shared inactivity countdown.
        InactivityTimer.getInstance().reset();
    }
    //SENSOR
    @Override
    public void onSensorChanged(int sensor, float[] values) {
        long currentTime = System.currentTimeMillis();
        long previousShakeTime = lastShakeTime;
        if (sensor == SensorManager.SENSOR_ACCELEROMETER && currentTime - previousShakeTime > 100) {
            lastShakeTime = currentTime;
            float accelX = values[0];
            float accelY = values[1];
            float accelZ = values[2];
            // Change in the summed axes since the last accepted sample, per elapsed ms, scaled by
            // 10000. Example: at 101 ms apart, crossing 1000 needs the sum to move by more than
            // 1000 × 101 / 10000 = 10.1; a move of 2.2 over 200 ms gives only 110.
            float speed = Math.abs(accelX + accelY + accelZ - lastAccelX - lastAccelY - lastAccelZ) / (currentTime - previousShakeTime) * 10000;

            if (speed > 1000) { // umbral de velocidad para detectar una sacudida
                // reproduce el sonido, si aún no se está reproduciendo
                if (!mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                }
                // si ya hay un temporizador en ejecución, lo detenemos
                if (shakeTimer != null) {
                    shakeTimer.cancel();
                }
                // inicia un nuevo temporizador para pausar el sonido después de un período de tiempo sin sacudidas
                shakeTimer = new CountDownTimer(1000, 1000) {
                    public void onTick(long millisUntilFinished) {
                        // no hacer nada
                    }

                    public void onFinish() {
                        // pausa el sonido
                        mediaPlayer.pause();
                    }
                }.start();
            }

            // Updated only for accepted samples, so the next difference spans the same interval as
            // the time difference it is divided by.
            lastAccelX = accelX;
            lastAccelY = accelY;
            lastAccelZ = accelZ;
        }
    }
    @Override
    public void onAccuracyChanged(int sensor, int accuracy) {
        // no necesitamos implementar este método
    }
    //FUNCTIONS
    private void onContinue() {
        // When not opened from a QR scan, opens the register's item list with its id; either way
        // this screen then closes.
        if(registerModel != null && !fromQr){
            Intent intent = new Intent(this, RegisterItemGeneralListActivity.class);
            intent.putExtra("registerModelId", registerModel.id);
            startActivity(intent);
            //finish
            finish();
        }
        //finish
        finish();
    }
    private void loadRegisterModel(){
        //GET info
        fromQr = getIntent().getBooleanExtra("from_qr", false);
        String registerModelId = getIntent().getStringExtra("registerModelId");
        // A null result here is handled by onCreate, which shows register_expired and closes.
        registerModel = DatabaseProvider.getInstance(this).getDao().getRegisterModel(registerModelId);
        //valid
        if(registerModel != null){
            // Exact match of the register id against the s_bono string resource.
            this.isBono = this.registerModel.id.contentEquals(getString(R.string.s_bono));
            //SEETITNG UP SENSOR
            if(this.isBono){
                // obtener la instancia del servicio de sensores
                sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
                // cargamos el archivo de sonido
                mediaPlayer = MediaPlayer.create(this, R.raw.bell);
                // lo configuramos para que se reproduzca en bucle
                mediaPlayer.setLooping(true);
            }
        }
    }
    private void setupViews(){
        setContentView(R.layout.info_lay);
        // Configurar la Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        //retrocesos
        ImageView b = findViewById(R.id.toolbar_back);
        // Back arrow built in code, colored with textColor at 28 dp.
        IconDrawable r = new IconDrawable(this);
        r.setIcon(IconResources.Icon.ic_arrow_left);
        r.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        r.setSizeDp(28);
        b.setImageDrawable(r);
        //accion del boton atras
        b.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                finish();
            }
        });
        //properties
        TextView titleText = findViewById(R.id.textView_title);
        TextView textView = findViewById(R.id.textView_text_intro);
        continueButton = findViewById(R.id.button_continue);
        IconDrawable rc = new IconDrawable(this);
        rc.setIcon(IconResources.Icon.ic_arrow_rigth);
        rc.setColor(ColorStateList.valueOf(getResources().getColor(R.color.white)).getDefaultColor());
        rc.setSizeDp(28);
        continueButton.setImageDrawable(rc);
        continueButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                onContinue();
            }
        });
        // Stays hidden until updateContinueButton or the checkbox listener shows it.
        continueButton.hide();
        showAgainCheckBox = findViewById(R.id.checkBox_show);
        if(registerModel != null){
            titleText.setText(HtmlParser.parse(registerModel.title).text());
            textView.setText(Html.fromHtml(registerModel.config.info));
            // INVISIBLE rather than GONE keeps the checkbox's place and height, so
            // isViewFullyVisible still works as the end-of-text marker that reveals the button.
            if(registerModel.config.info_always == 0){
                //ocultar de una vez por todas
                showAgainCheckBox.setVisibility(View.INVISIBLE);
            }else{
                //mostrar siempre el checkbox
                showAgainCheckBox.setVisibility(View.VISIBLE);
                //get de valor de seccion
                String sv = AppUtils.getPreference(this, "info_show"+registerModel.id);
                if(sv.contentEquals("1")){
                    // The initial state is set before the listener is attached, so loading it
                    // neither writes the preference nor shows the button.
                    showAgainCheckBox.setChecked(true);
                }else{
                    showAgainCheckBox.setChecked(false);
                }
                // Toggling saves the choice and shows the continue button regardless of scroll
                // position.
                showAgainCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                        //get value
                        String vs = "0";
                        if(checked){
                            vs = "1";
                        }
                        //save into preferences
                        AppUtils.setPreference(InfoGeneralActivity.this, "info_show"+registerModel.id, vs);
                        //update continue
                        continueButton.show();
                    }
                });
            }
        }
        //listener
        scrollView = findViewById(R.id.scrollView_content);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Checks only on finger lift, using the scroll position at that moment; returning
                // false lets the ScrollView still handle the touch and scroll.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    updateContinueButton();
                }
                return false;
            }
        });
        //bono watermark
        ImageView topRightOver = findViewById(R.id.imageView_top_right_over);
        if (registerModel != null) {
            // The overlay image is shown only for the bono register.
            if (registerModel.id.contentEquals(getString(R.string.s_bono))) {
                topRightOver.setVisibility(View.VISIBLE);
            } else {
                topRightOver.setVisibility(View.GONE);
            }
        }
        //top right
        ImageView topRight = findViewById(R.id.imageView_top_right);
        byte[] decodedBytes;
        // A non-empty config.ii decides whether the image view is shown, but the pixels come from
        // imageData, Base64-decoded.
        if(registerModel != null && !registerModel.config.ii.isEmpty()){
            //exists top right
            decodedBytes = Base64.decode(registerModel.imageData, Base64.DEFAULT);
            Bitmap decodedBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
            // If the bytes do not decode to a bitmap, the view is still made visible, keeping its
            // layout image.
            if(decodedBitmap != null){
                Bitmap resizedBitmap = Bitmap.createScaledBitmap(decodedBitmap, decodedBitmap.getWidth(), decodedBitmap.getHeight(), false);
                topRight.setImageBitmap(resizedBitmap);
            }
            topRight.setVisibility(View.VISIBLE);
        }else{
            topRight.setVisibility(View.GONE);
        }
        //color type
        if(registerModel != null){
            // A non-empty config.cp overrides the type color and must be a format Color.parseColor
            // accepts, such as "#RRGGBB", or it throws. Without it, type 0 uses global, 1
            // personal, 2 special and any other value special_grupo.
            switch (registerModel.type){
                case 0:
                    if(!registerModel.config.cp.isEmpty()){
                        //color personalizado
                        titleText.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                        continueButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                    }else{
                        titleText.setTextColor(getResources().getColor(R.color.global));
                        continueButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.global));
                    }
                    break;
                case 1:
                    if(!registerModel.config.cp.isEmpty()){
                        //color personalizado
                        titleText.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                        continueButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                    }else{
                        titleText.setTextColor(getResources().getColor(R.color.personal));
                        continueButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.personal));
                    }
                    break;
                default:
                    //special
                    if(registerModel.config.cp.isEmpty()){
                        if(registerModel.type == 2){
                            //especial
                            titleText.setTextColor(getResources().getColor(R.color.special));
                            continueButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special));
                        }else{
                            //grupo
                            titleText.setTextColor(getResources().getColor(R.color.special_grupo));
                            continueButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special_grupo));
                        }
                    }else{
                        //color personalizado
                        titleText.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                        continueButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                    }
                    break;
            }
        }
        //config continue button
        IconDrawable rcFinal = new IconDrawable(this);
        rcFinal.setIcon(IconResources.Icon.ic_arrow_rigth);
        rcFinal.setColor(ColorStateList.valueOf(getResources().getColor(R.color.white)).getDefaultColor());
        rcFinal.setSizeDp(28);
        continueButton.setImageDrawable(rcFinal);
    }
    /**
     * Only ever shows the button; once shown it is never hidden here.
     */
    private void updateContinueButton() {
        // mostrar el botón si el CheckBox es completamente visible
        if(isViewFullyVisible(showAgainCheckBox)){
            // El checkbox es visible
            continueButton.show();
        }
    }
    /**
     * The drawing rect is the scroll view's visible area in its content coordinates. Example: 800
     * px tall, scrolled to 300, gives top 300 and bottom 1100; a checkbox at y 1000 with height 60
     * ends at 1060, so it counts as visible. The comparisons are strict, so a checkbox touching
     * either edge does not count.
     */
    private boolean isViewFullyVisible(View view) {
        Rect scrollRect = new Rect();
        scrollView.getDrawingRect(scrollRect);
        float top = view.getY();
        float bottom = top + view.getHeight();
        // El view está completamente visible si todo su contenido está dentro del rectángulo del ScrollView
        return scrollRect.top < top && scrollRect.bottom > bottom;
    }
}
