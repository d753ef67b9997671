/*
 * Shows the information screen for a stored register before reception goes on to QR scanning.
 * onCreate reads the register id and a from_qr flag from the intent and loads the model from the
 * database, and closes with a toast if nothing is found; only then does setupViews fill in the
 * title, the HTML intro, an optional base64 image, the confirmation checkbox and the theme color.
 * The continue button starts hidden and appears when the checkbox lies fully inside the scroll
 * viewport (checked after the first layout and on each touch release) or when the checkbox is
 * toggled. Continuing opens the scanner with the register id unless the screen came from the QR
 * flow, then finishes; every user interaction resets the shared inactivity timer.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.electrodomesticos.recepcion;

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
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;

import thirdparty.html.HtmlParser;
import icons.drawable.core.IconDrawable;

public class InfoRecepcionActivity extends AppCompatActivity {

    /**
     * Set by loadRegister; when it is null, onCreate finishes before setupViews runs, so the view
     * code can rely on it.
     */
    private RegisterModel registerModel;
    /**
     * When info_always is 0 it is made INVISIBLE, not GONE, so it keeps its layout space and its
     * position still decides whether the continue button appears.
     */
    private CheckBox showCheckBox;
    private ScrollView contentScroll;
    private FloatingActionButton continueButton;

    /**
     * Boxed, but loadRegister always assigns it from a primitive extra before continueToScanner
     * can unbox it.
     */
    private Boolean fromQr;

    /**
     * Muestra el boton continuar si el checkbox se muestra en pantalla
     */
    private void showContinueIfCheckVisible() {
        // Only ever shows the button; scrolling the checkbox back out of view leaves the button
        // visible.
        if(isViewFullyVisible(showCheckBox)) {
            continueButton.show();
        }
    }

    /**
     * Continua a la activity del escaneo de qr
     */
    private void continueToScanner() {
        if(registerModel != null) {

            /**
             * desabilitamos escaneo de qr si viene del mismo
             */
            if(!fromQr) {
                // Reached only when from_qr was false; from the QR flow the activity just finishes
                // and returns to whatever started it.
                Intent intent = new Intent(this, QrScannerRecepcionActivity.class);
                intent.putExtra("idregister", registerModel.id);
                startActivity(intent);
            }

            // Runs in both branches, so this screen is not left on the back stack behind the
            // scanner.
            finish();
        }
    }

    /**
     * Carga el modelo de registro que viene del intent
     */
    private void loadRegister() {
        // A missing extra reads as false, which means continuing opens the scanner.
        fromQr = getIntent().getBooleanExtra("from_qr", false);

        // Looks the register up by the registerModelId string extra; a null result makes onCreate
        // show the expired-register toast.
        registerModel = DatabaseProvider.getInstance(this).getDao().getRegisterModel(getIntent().getStringExtra("registerModelId"));
    }

    /**
     * Verifica si el checkbox esta en el barrido de visualizacion del usuario
     */
    private boolean isViewFullyVisible(View element) {
        // The drawing rect is in scrolled coordinates: scrolled by 200 on an 800px-high view gives
        // top 200, bottom 1000; a checkbox at y 900 with height 60 ends at 960, so it counts as
        // visible. The comparisons are strict, so touching an edge counts as not visible.
        Rect scrollBounds = new Rect();
        contentScroll.getDrawingRect(scrollBounds);
        float top = element.getY();
        float bottom = top + element.getHeight();
        return scrollBounds.top < top && scrollBounds.bottom > bottom;
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch or key event restarts the shared inactivity countdown.
        InactivityTimer.getInstance().reset();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result with request code 770 is passed up as RESULT_OK whatever its own resultCode,
        // and this screen closes too.
        if(requestCode == 770) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    private void setupViews() {
        // settea el template
        setContentView(R.layout.info_lay);

        // The toolbar serves as the action bar with an empty title; the visible title is
        // textView_title.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");

        ImageView backView = findViewById(R.id.toolbar_back);

        // Back arrow drawn at 28dp in the text color; tapping it just finishes.
        IconDrawable iconDrawable = new IconDrawable(this);
        iconDrawable.setIcon(IconResources.Icon.ic_arrow_left);
        iconDrawable.setColor(ColorStateList.valueOf(
                getResources().getColor(R.color.textColor)).getDefaultColor());
        iconDrawable.setSizeDp(28);

        backView.setImageDrawable(iconDrawable);

        // configura el click listener del boton de regreso
        backView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                finish();
            }
        });

        // get vistas

        TextView title = findViewById(R.id.textView_title);
        TextView textIntro = findViewById(R.id.textView_text_intro);
        // Assigned before any listener that calls show() on it can fire.
        continueButton = findViewById(R.id.button_continue);

        IconDrawable continueDrawable = new IconDrawable(this);
        continueDrawable.setIcon(IconResources.Icon.ic_arrow_rigth);
        continueDrawable.setColor(ColorStateList.valueOf(getResources().getColor(R.color.white)).getDefaultColor());
        continueDrawable.setSizeDp(28);

        continueButton.setImageDrawable(continueDrawable);

        continueButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                continueToScanner();
            }
        });

        // Hidden until showContinueIfCheckVisible or a checkbox toggle reveals it.
        continueButton.hide();

        showCheckBox = findViewById(R.id.checkBox_show);

        // settea el contenido del registro

        if(registerModel != null) {
            // The title may hold markup; only its plain text is shown, while the intro keeps
            // formatting through Html.fromHtml.
            title.setText(HtmlParser.parse(registerModel.title).text());
            textIntro.setText(Html.fromHtml(registerModel.config.info));

            // verifica si muestra o no la casilla de confirmacion
            if(registerModel.config.info_always == 0) {
                // oculta checkbox
                showCheckBox.setVisibility(View.INVISIBLE);
            } else {
                // muestra check box
                showCheckBox.setVisibility(View.VISIBLE);

                // settea estado del checkbox segun preferencia
                if(AppUtils
                        .getPreference(this, "info_show" + registerModel.id)
                        .contentEquals("1")) {
                    // The preference key is "info_show" plus the id, e.g. id 15 gives
                    // "info_show15"; a stored "1" checks the box and any other value leaves it
                    // unchecked.
                    showCheckBox.setChecked(true);
                } else {
                    showCheckBox.setChecked(false);
                }

                // Attached after the initial setChecked, so restoring the saved state neither
                // writes the preference back nor shows the button.
                showCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // guardar en preferencias
                        String isChecked = b ? "1" : "0";

                        // Saves "1" or "0" per register, so the state is restored the next time
                        // this register's info is shown.
                        AppUtils.setPreference(InfoRecepcionActivity.this,
                                "info_show" + registerModel.id,
                                isChecked);

                        // muestra el boton continuar
                        continueButton.show();
                    }
                });
            }
        }

        // get scrollview del contenido
        contentScroll = findViewById(R.id.scrollView_content);

        // scuando se deja de escroyar el scrollview muestra el boton consentir
        contentScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Checks once the finger lifts, using the scroll position at that moment;
                // returning false lets the ScrollView still handle the gesture.
                if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    showContinueIfCheckVisible();
                }

                // no consume el touch para mantener el scroll
                return false;
            }
        });

        // obtener vistas para aplicar cambios
        ImageView imageOver = findViewById(R.id.imageView_top_right_over);

        // onCreate has already returned when the model is null, so in practice this always hides
        // the overlay image.
        if(registerModel != null) {
            imageOver.setVisibility(View.GONE);
        }

        ImageView image = findViewById(R.id.imageView_top_right);

        // Shown only when config.ii is non-empty, though the bytes come from imageData.
        if(registerModel != null && !registerModel.config.ii.isEmpty()) {

            // convierte el image base64 del modelo a bitmap
            byte[] decodeString = Base64.decode(registerModel.imageData, Base64.DEFAULT);
            // decodeByteArray returns null for bytes that are not a valid image; the ImageView is
            // then still made visible but keeps whatever drawable the layout gives it.
            Bitmap decodebitmap = BitmapFactory.decodeByteArray(decodeString, 0, decodeString.length);

            // verifica si pudo decodificar el bitmap
            if(decodebitmap != null) {
                // Scaled to its own width and height, so this yields a same-size copy.
                Bitmap resizeddecodebitmap = Bitmap.createScaledBitmap(decodebitmap, decodebitmap.getWidth(), decodebitmap.getHeight(), false);

                image.setImageBitmap(resizeddecodebitmap);
            }

            // muestra la imagen
            image.setVisibility(View.VISIBLE);
        } else {
            // oculta la imagen
            image.setVisibility(View.GONE);
        }


        // colores del template segun el tipo de registro
        if(registerModel != null) {
            // Type picks the fallback theme color: 0 global, 1 personal, 2 special, anything else
            // special_grupo. A non-empty config.cp, such as "#FF5722", overrides it for both title
            // and button; Color.parseColor throws IllegalArgumentException on an unrecognized
            // string.
            switch (registerModel.type) {

                case 0: {

                    if (!registerModel.config.cp.isEmpty()) {
                        title.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                        continueButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                    } else {
                        title.setTextColor(getResources().getColor(R.color.global));
                        continueButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.global));
                    }
                }
                break;

                case 1: {

                    if (!registerModel.config.cp.isEmpty()) {
                        title.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                        continueButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                    } else {
                        title.setTextColor(getResources().getColor(R.color.personal));
                        continueButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.personal));
                    }
                }
                break;

                case 2: {

                    if (!registerModel.config.cp.isEmpty()) {
                        title.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                        continueButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                    } else {
                        title.setTextColor(getResources().getColor(R.color.special));
                        continueButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special));
                    }
                }
                break;

                default:
                    if(!registerModel.config.cp.isEmpty()) {
                        title.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                        continueButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                    } else {
                        title.setTextColor(getResources().getColor(R.color.special_grupo));
                        continueButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special_grupo));
                    }
            }
        }

        // Same object as continueButton; the identical arrow icon set earlier is replaced with a
        // new instance.
        FloatingActionButton forwardButton = continueButton;
        IconDrawable forwardDrawable = new IconDrawable(this);
        forwardDrawable.setIcon(IconResources.Icon.ic_arrow_rigth);
        forwardDrawable.setColor(ColorStateList.valueOf(
                getResources().getColor(R.color.white)).getDefaultColor());
        forwardDrawable.setSizeDp(28);

        forwardButton.setImageDrawable(forwardDrawable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // obtiene y carga informacion de objetos que vienen en el Intent
        loadRegister();

        // verificar si el modelo fue obtenido
        if(registerModel == null) {
            // Toast, finish and return, so setupViews never runs with a null model.
            Toast.makeText(this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Must follow loadRegister, since it reads registerModel and fromQr.
        setupViews();

        final View activityRootView = getWindow().getDecorView().getRootView();
        // One-shot listener: after the first layout it checks whether the checkbox already fits
        // without scrolling, e.g. for a short intro, so the continue button appears without a
        // touch.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // verificar sucheck puede ser visto
                showContinueIfCheckVisible();

                // Removes itself after the first call; before API 16 the method was named
                // removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    activityRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    activityRootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }
}
