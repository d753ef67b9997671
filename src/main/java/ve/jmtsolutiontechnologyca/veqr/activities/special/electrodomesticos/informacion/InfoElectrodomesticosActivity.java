package ve.jmtsolutiontechnologyca.veqr.activities.special.electrodomesticos.informacion;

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
import thirdparty.html.HtmlParser;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;

/**
 * Actividad especial
 * <p>
 * Actividad encargada de mostrar la informacion para escanear QR para obtencion de Electrodomesticos
 */
public class InfoElectrodomesticosActivity extends AppCompatActivity {

    //Registro activo
    private RegisterModel register;

    //Indicador de llamada desde lectura QR
    private Boolean fromQr;

    //Layouts
    private ScrollView scrollView;
    private FloatingActionButton continueButton;
    private CheckBox showAgainCheckBox;

    /**
     * Mostrar boton continuar
     */
    private void refreshContinueButton() {

        // The button is only ever shown here, never hidden, so once the checkbox has been fully on
        // screen it stays available.
        if (isViewFullyVisible(showAgainCheckBox)) {

            continueButton.show();
        }
    }

    /**
     * Accion disparada al pulsar boton continuar
     */
    private void onContinueClicked() {

        if (register != null) {

            // fromQr is set with a false default in loadRegisterFromIntent, so unboxing it is fine
            // once onCreate has run. When opened from a QR read, it only closes. Otherwise it
            // opens the scanner first.
            if (!fromQr) {

                //Disparamos activity de scanner
                Intent intent = new Intent(this, QrScannerElectrodomesticosActivity.class);
                // The scanner receives the id under "idregister", not the "registerModelId" key
                // this screen reads.
                intent.putExtra("idregister", register.id);
                startActivity(intent);
            }

            // Also finishes after starting the scanner, so Back from the scanner does not return
            // here.
            finish();
        }
    }

    /**
     * Carga informcion entrante por intent
     * Recupera registro activo
     */
    private void loadRegisterFromIntent() {

        fromQr = getIntent().getBooleanExtra("from_qr", false);
        // getRegisterModel may give null; onCreate treats that as an expired register and closes.
        register = DatabaseProvider.getInstance(this).getDao().getRegisterModel(getIntent().getStringExtra("registerModelId"));
    }

    /**
     * Funcion para determinar si un view es completamente visible
     *
     * @param view view a controlar
     * @return Indicador de visibilidad
     */
    private boolean isViewFullyVisible(View view) {

        //Referencia al rectangulo visible
        Rect scrollBounds = new Rect();
        // The drawing rect is offset by the current scroll, so it is in content coordinates.
        // getY() is relative to the view's parent, so the comparison holds when that parent starts
        // at the scroll content's origin. Both comparisons are strict: a view touching an edge
        // counts as not visible. Example: rect top 300, bottom 1100; view y 900, height 150 gives
        // bottom 1050, so it is visible.
        scrollView.getDrawingRect(scrollBounds);

        //Posicion superior del view a controlar
        float top = view.getY();

        //Posicion inferior del view a controlar
        float bottom = top + view.getHeight();

        //View completamente visible
        return scrollBounds.top < top && scrollBounds.bottom > bottom;
    }

    /**
     * Creacion y configuracion de views
     */
    private void setupViews() {

        // Must come before every findViewById below.
        setContentView(R.layout.info_lay);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        setTitle("");

        ImageView imageViewBack = findViewById(R.id.toolbar_back);

        IconDrawable uploadIcon = new IconDrawable(this);

        uploadIcon.setIcon(IconResources.Icon.ic_arrow_left);

        // valueOf(...).getDefaultColor() returns the same int it was given.
        int color =
                ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor();

        uploadIcon.setColor(color);

        uploadIcon.setSizeDp(28);

        imageViewBack.setImageDrawable(uploadIcon);

        imageViewBack.setOnClickListener(new SafeClickListener() {

            @Override
            public void onSafeClick(View v) {

                finish();
            }
        });

        TextView textViewTitle = findViewById(R.id.textView_title);
        TextView textViewInfo = findViewById(R.id.textView_text_intro);
        continueButton = findViewById(R.id.button_continue);

        //Icono de boton continuar
        IconDrawable iconDrawable = new IconDrawable(this);

        iconDrawable.setIcon(IconResources.Icon.ic_arrow_rigth);

        int colorIcon = ColorStateList.valueOf(getResources().getColor(R.color.white)).getDefaultColor();

        iconDrawable.setColor(colorIcon);
        iconDrawable.setSizeDp(28);

        continueButton.setImageDrawable(iconDrawable);

        continueButton.setOnClickListener(new SafeClickListener() {

            @Override
            public void onSafeClick(View v) {

                onContinueClicked();
            }
        });

        //Ocultar boton continuar
        continueButton.hide();

        showAgainCheckBox = findViewById(R.id.checkBox_show);

        //Configuracion de views
        if (register != null) {

            textViewTitle.setText(HtmlParser.parse(register.title).text());
            textViewInfo.setText(Html.fromHtml(register.config.info));

            // INVISIBLE, not GONE, keeps the checkbox's space. isViewFullyVisible can still
            // measure it, so the button can appear after scrolling.
            if (register.config.info_always == 0) {

                showAgainCheckBox.setVisibility(View.INVISIBLE);

            } else {

                showAgainCheckBox.setVisibility(View.VISIBLE);

                // The preference holds "1" for checked and "0" for unchecked, one key per register
                // id.
                if (AppUtils.getPreference(this, "info_show" + register.id).contentEquals("1")) {

                    showAgainCheckBox.setChecked(true);

                } else {

                    showAgainCheckBox.setChecked(false);
                }

                // The listener is attached after the initial setChecked, so restoring the stored
                // state neither saves it again nor shows the button.
                showAgainCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        String show = "0";

                        if (isChecked) {

                            show = "1";
                        }

                        //Guardar valor show en db local
                        AppUtils.setPreference(
                                InfoElectrodomesticosActivity.this,
                                "info_show" + register.id,
                                show);

                        // Toggling the checkbox reveals the button even if the user never scrolled
                        // to it.
                        continueButton.show();
                    }
                });
            }
        }

        // Assigned only here; refreshContinueButton must not run before this line.
        scrollView = findViewById(R.id.scrollView_content);

        scrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                //Se ha dejado de deslizar la lista
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

                    refreshContinueButton();
                }

                // Returning false leaves the touch unconsumed, so the ScrollView still scrolls.
                return false;
            }
        });

        //Imagen arriba derecha - ovalo opaco de fondo
        ImageView imageViewOver = findViewById(R.id.imageView_top_right_over);

        //Configuracion de ovalo segun tipo de registro
        if (register != null) {

            // onCreate returns early on a null register, so the oval is always hidden.
            imageViewOver.setVisibility(View.GONE);
        }

        //Imagen arriba derecha
        ImageView imageView = findViewById(R.id.imageView_top_right);

        //Si el registro tiene imagen cargada
        if (register != null && !register.config.ii.isEmpty()) {

            //Decodificamos imagen base64
            byte[] encodeByte =
                    Base64.decode(
                            register.imageData,
                            Base64.DEFAULT);

            //Cargar imagen base64 en bitmap
            Bitmap bitmap =
                    BitmapFactory.decodeByteArray(
                            encodeByte,
                            0,
                            encodeByte.length);

            //Si bitmap no es null
            if (bitmap != null) {

                //Creamos bitmap escalado
                final Bitmap finalBitmap =
                        Bitmap.createScaledBitmap(bitmap,
                                bitmap.getWidth(),
                                bitmap.getHeight(),
                                false);

                //Bitmap escalado a imageView
                imageView.setImageBitmap(finalBitmap);
            }

            // Shown whenever ii is non-empty, even when the bytes did not decode to a bitmap.
            imageView.setVisibility(View.VISIBLE);

        } else {

            imageView.setVisibility(View.GONE);
        }

        //Configuracion de views segun tipo de registro
        if (register != null) {

            // Types are 0 global, 1 personal, 2 special, and any other value special group. A
            // non-empty cp overrides the type color for the title and the button.
            switch (register.type) {

                //Registro tipo global
                case 0:

                    //Si el registro posee color personalizado
                    if (!register.config.cp.isEmpty()) {

                        // cp must be a string Color.parseColor accepts, such as #RRGGBB or
                        // #AARRGGBB, otherwise it throws.
                        textViewTitle.setTextColor(ColorStateList.valueOf(Color.parseColor(register.config.cp)));
                        continueButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(register.config.cp)));

                    } else {

                        textViewTitle.setTextColor(getResources().getColor(R.color.global));
                        continueButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.global));
                    }

                    break;

                //Registro tipo personal
                case 1:

                    //Si el registro posee color personalizado
                    if (!register.config.cp.isEmpty()) {

                        textViewTitle.setTextColor(ColorStateList.valueOf(Color.parseColor(register.config.cp)));
                        continueButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(register.config.cp)));

                    } else {

                        textViewTitle.setTextColor(getResources().getColor(R.color.personal));
                        continueButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.personal));
                    }

                    break;

                //Registro tipo especial
                case 2:

                    //Si el registro posee color personalizado
                    if (!register.config.cp.isEmpty()) {

                        textViewTitle.setTextColor(ColorStateList.valueOf(Color.parseColor(register.config.cp)));
                        continueButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(register.config.cp)));

                    } else {

                        textViewTitle.setTextColor(getResources().getColor(R.color.special));
                        continueButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special));
                    }
                    break;

                //Registro tipo especial de grupo
                default:

                    //Si el registro posee color personalizado
                    if (!register.config.cp.isEmpty()) {

                        textViewTitle.setTextColor(ColorStateList.valueOf(Color.parseColor(register.config.cp)));
                        continueButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(register.config.cp)));

                    } else {

                        textViewTitle.setTextColor(getResources().getColor(R.color.special_grupo));
                        continueButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special_grupo));
                    }
                    break;
            }
        }

        //Icono boton
        iconDrawable = new IconDrawable(this);

        iconDrawable.setIcon(IconResources.Icon.ic_arrow_rigth);

        colorIcon = ColorStateList.valueOf(getResources().getColor(R.color.white)).getDefaultColor();

        iconDrawable.setColor(colorIcon);

        iconDrawable.setSizeDp(28);

        continueButton.setImageDrawable(iconDrawable);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result for request 770, whatever its resultCode, ends this screen with RESULT_OK.
        if (requestCode == 770) {

            setResult(RESULT_OK);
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

        //Cargar informacion entrante por intent
        loadRegisterFromIntent();

        //Registro activo fue modificado o removido
        if (register == null) {

            Toast.makeText(this,
                    getString(R.string.register_expired),
                    Toast.LENGTH_SHORT).show();

            finish();
            // Returning here keeps setupViews from dereferencing the null register.
            return;
        }

        //Creacion y configuracion de views
        setupViews();


        //Detectar visibilidad del checkbox mostrar siempre para mostrar boton continuar
        final View decorView = getWindow().getDecorView().getRootView();

        ViewTreeObserver observer = decorView.getViewTreeObserver();

        //Listener para detectar primera visualizacion de vista
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                //Mostrar boton continuar si la vista esta completamente visible
                refreshContinueButton();

                // removeOnGlobalLayoutListener exists from API 16; older levels only have the
                // deprecated name. Removing it after the first pass makes the check run once;
                // later checks come from touch release.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                    decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                } else {

                    decorView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    @Override
    public void onUserInteraction() {
        // Any touch or key restarts the inactivity countdown.
        super.onUserInteraction();

        //Reiniciamos timer de inactividad de usuario
        InactivityTimer.getInstance().reset();
    }
}
