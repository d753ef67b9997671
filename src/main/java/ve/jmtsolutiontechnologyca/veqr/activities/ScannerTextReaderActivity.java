/*
 * Runs a camera text-recognition screen for one register model loaded from the local database,
 * styles its controls from that model's colour settings and passes recognised text on to
 * ExtraInfoActivity. onCreate loads the model, builds the views, then creates a ScannerController
 * with this activity as its callback and turns live recognition off, so text is read only when the
 * user taps the photo button. A tap disables the button and asks the controller for a capture.
 * onScanEvent either launches ExtraInfoActivity with the first text block or shows a failure
 * message and resumes scanning. onActivityResult counts successful entries and then either
 * finishes or resumes scanning, and the other lifecycle callbacks are forwarded to the controller.
 */
package ve.jmtsolutiontechnologyca.veqr.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.listeners.ScanCallback;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.utilities.ScannerController;
import vendor.scan.vision.barcode.event.ScanEvent;
import vendor.scan.vision.barcode.result.ScanResult;
import icons.drawable.core.IconDrawable;
import thirdparty.html.HtmlParser;

public class ScannerTextReaderActivity extends AppCompatActivity implements ScanCallback {

    //Scanner Controller
    private ScannerController mlkitScanner;
    //Non cancelable progress dialog
    private ProgressDialog progressDialog;
    //Layout of floating button to take photo
    private RelativeLayout takePhotoLayout;
    /**
     * Model loaded by loadRegisterModel; onCreate stops before any view setup when it is null, so
     * the handlers below dereference it freely.
     */
    private RegisterModel registerModel;
    /**
     * Entries completed during this screen's life, seeded from the "cont" extra and incremented on
     * each RESULT_OK from ExtraInfoActivity. While it is 0, the list button for non-traffic
     * registers shows a message instead of opening the list.
     */
    private int registerCount = 0;

    /**
     * Builds the ExtraInfoActivity request from the model. The cedula is the recognised text, or
     * "" when the manual-entry button is used, and "ocr" is always 1. The request code must match
     * the 8924 check in onActivityResult.
     */
    private void launchExtraInfo(String cedula){
        Intent intent = new Intent(ScannerTextReaderActivity.this, ExtraInfoActivity.class);
        // config.e wins only when it is non-empty and not the literal "[]". For example, e = "[]"
        // falls through, so registerModel.questions is sent with is_questions 1; any other
        // non-empty e is sent with is_questions 0.
        if (!registerModel.config.e.isEmpty() && !registerModel.config.e.contentEquals("[]")){
            intent.putExtra("questions", registerModel.config.e);
            intent.putExtra("is_questions", 0);
        }
        else {
            intent.putExtra("questions", registerModel.questions);
            intent.putExtra("is_questions", 1);
        }

        intent.putExtra("register_id", registerModel.id);
        intent.putExtra("ocr", 1);

        intent.putExtra("cedula", cedula);
        intent.putExtra("type", registerModel.type);
        // The colour extra is added only when a custom colour is configured, so the receiver must
        // cope with it being absent.
        if (!registerModel.config.cp.isEmpty()) {
            intent.putExtra("color", registerModel.config.cp);
        }
        startActivityForResult(intent, 8924);
    }

    /**
     * Reads the model id from the extras, defaulting to "", fetches the model through the DAO and
     * creates the non-cancelable progress dialog. getExtras() is dereferenced directly, so the
     * launching intent is expected to carry extras.
     */
    private void loadRegisterModel() {
        String registerModelId = getIntent().getExtras().getString("registerModelId","");
        DatabaseProvider databaseHelper = DatabaseProvider.getInstance(ScannerTextReaderActivity.this);
        registerModel = databaseHelper.getDao().getRegisterModel(registerModelId);
        registerCount = getIntent().getIntExtra("cont",0);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        if (registerModel != null) {
            // Only when both traffic and ce are 1 does this open TrafficListActivity and call
            // finish(). finish() does not return from onCreate, so the rest of onCreate still runs
            // with the non-null model.
            if (registerModel.config.traffic == 1) {
                if (registerModel.config.ce == 1) {
                    Intent intentRegisterConfirmList = new Intent(ScannerTextReaderActivity.this, TrafficListActivity.class);
                    intentRegisterConfirmList.putExtra("registerModelId", registerModel.id);
                    startActivity(intentRegisterConfirmList);
                    finish();
                }
            }
        }
    }
    /**
     * Inflates text_reader, then wires the toolbar back icon, photo, list, manual-entry and info
     * controls and tints them by register type. It must run after loadRegisterModel, because
     * nearly every branch reads registerModel.config.
     */
    private void setupViews(){
        // set the layout file as the content view
        setContentView(R.layout.text_reader);
        // Find the toolbar view inside the activity layout
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        ImageView toolbarBack = (ImageView)findViewById(R.id.toolbar_back) ;
        IconDrawable drawableBack = new IconDrawable(this);
        drawableBack.setIcon(IconResources.Icon.ic_arrow_left);
        ColorStateList textColorStateList = ColorStateList.valueOf(getResources().getColor(R.color.textColor));
        drawableBack.setColor(textColorStateList.getDefaultColor());
        drawableBack.setSizeDp((36));
        toolbarBack.setImageDrawable(drawableBack);
        // Back returns RESULT_OK, the same result the list-mode path in onActivityResult sends.
        toolbarBack.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                setResult(RESULT_OK);
                finish();
            }
        });

        final RelativeLayout loadingPanel = findViewById(R.id.processPanel);
        loadingPanel.setVisibility(View.GONE);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        //Text to show while live recognition is being executed
        TextView tvLecture = (TextView) findViewById(R.id.textView_lecture);
        RelativeLayout rlLectutre = (RelativeLayout) findViewById(R.id.lecture_info_lay);
        // The live-lecture strip starts hidden; onCreate switches live recognition off, and
        // nothing here shows the strip again.
        rlLectutre.setVisibility(View.GONE);

        //Text below yellow scan field for user instructions
        TextView tvOptionDrop = (TextView) findViewById(R.id.textView_option_main);
        ImageView imgTakePhoto = (ImageView) findViewById(R.id.imgTakePhoto);
        ImageView imgTakePhotoRing = (ImageView) findViewById(R.id.imgTakePhotoRing);
        takePhotoLayout = (RelativeLayout) findViewById(R.id.rlTakePhoto);
        //Button to capture a photo
        takePhotoLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                startPhotoCapture();
            }
        });

        //Floating button to open the register list
        ImageView imgRegisterListButton = (ImageView) findViewById(R.id.floatingListButton);
        // When traffic is 1 the traffic list always opens. Otherwise RegisterItemListActivity
        // opens only after at least one entry, and the early return skips startActivity.
        imgRegisterListButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent i;
                if (registerModel.config.traffic == 1) {
                    i = new Intent(ScannerTextReaderActivity.this, TrafficListActivity.class);
                    i.putExtra("registerModelId", registerModel.id);

                } else {
                    i = new Intent(ScannerTextReaderActivity.this, RegisterItemListActivity.class);
                    i.putExtra("registerModelId", registerModel.id);
                    if (registerCount == 0) {
                        AppUtils.showMessage(ScannerTextReaderActivity.this, getString(R.string.not_last_register));
                        return;
                    }
                }
                startActivity(i);
            }
        });
        FloatingActionButton aceptFAB = (FloatingActionButton) findViewById(R.id.floatingAceptButton);
        ImageButton input_camera_btn_ = findViewById(R.id.switch_scanner_manual);
        // scp == 1 hides manual entry. Otherwise a tap goes straight to ExtraInfoActivity with an
        // empty cedula and no recognition. The icon below is set in both cases.
        if(registerModel.config.scp == 1){
            input_camera_btn_.setVisibility(View.GONE);
        }
        else {
            input_camera_btn_.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View view) {
                    launchExtraInfo("");
                }
            });
        }


        IconDrawable drawableEdit = new IconDrawable(this);
        drawableEdit.setIcon(IconResources.Icon.ic_edit_plus);
        drawableEdit.setColor(getResources().getColor(R.color.white));
        drawableEdit.setSizeDp((36));
        input_camera_btn_.setImageDrawable(drawableEdit);
        //Register name
        final TextView tvRegisterName = (TextView) findViewById(R.id.textView_register);
        // The title is stored as HTML, so only its text content is shown.
        String registerTitle = HtmlParser.parse(registerModel.title).text();
        tvRegisterName.setText(registerTitle);
        if (registerModel != null) {
            //Set UI colors for each register category
            switch (registerModel.type) {
                case 0:
                    if (!registerModel.config.cp.isEmpty()){
                        // config.cp must be a string Color.parseColor accepts, such as "#RRGGBB";
                        // anything else makes it throw and setup stops.
                        ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                        tvOptionDrop.setTextColor(colorStateList.getDefaultColor());
                        IconDrawable drawable = new IconDrawable(this);
                        drawable.setIcon(IconResources.Icon.ic_menu_list);
                        drawable.setColor(colorStateList.getDefaultColor());
                        drawable.setSizeDp((36));
                        imgRegisterListButton.setImageDrawable(drawable);
                        IconDrawable drawablePhoto = new IconDrawable(this);
                        drawablePhoto.setIcon(IconResources.Icon.ic_take_photo_back);
                        drawablePhoto.setColor(colorStateList.getDefaultColor());
                        drawablePhoto.setSizeDp((50));
                        imgTakePhoto.setImageDrawable(drawablePhoto);
                        aceptFAB.setBackgroundTintList(colorStateList);
                        tvLecture.setTextColor(colorStateList.getDefaultColor());
                        // MULTIPLY multiplies the spinner's existing colour by the tint, so the
                        // result depends on the drawable's base colour as well as on cp.
                        progressBar.getIndeterminateDrawable().setColorFilter(
                                colorStateList.getDefaultColor(), android.graphics.PorterDuff.Mode.MULTIPLY);

                    }
                    else{
                        tvOptionDrop.setTextColor(getResources().getColor(R.color.global));
                        IconDrawable drawable = new IconDrawable(this);
                        drawable.setIcon(IconResources.Icon.ic_menu_list);
                        drawable.setColor(ContextCompat.getColorStateList(this,R.color.global).getDefaultColor());
                        drawable.setSizeDp((36));
                        imgRegisterListButton.setImageDrawable(drawable);
                        aceptFAB.setBackgroundTintList(ContextCompat.getColorStateList(this,R.color.global));
                        tvLecture.setTextColor(getResources().getColor(R.color.global));
                        progressBar.getIndeterminateDrawable().setColorFilter(
                                getResources().getColor(R.color.global), android.graphics.PorterDuff.Mode.MULTIPLY);

                        IconDrawable drawableCamera = new IconDrawable(this);
                        drawableCamera.setIcon(IconResources.Icon.ic_take_photo_back);
                        drawableCamera.setColor(getResources().getColor(R.color.global));
                        drawableCamera.setSizeDp((50));
                        imgTakePhoto.setImageDrawable(drawableCamera);

                    }
                    // Type 0 strips HTML from the description before showing it as the instruction
                    // text.
                    String regTitle = HtmlParser.parse(registerModel.description).text();
                    tvOptionDrop.setText(regTitle);

                    break;
                case 1:
                    if (!registerModel.config.cp.isEmpty()){
                        ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                        tvOptionDrop.setTextColor(colorStateList.getDefaultColor());
                        IconDrawable drawable = new IconDrawable(this);
                        drawable.setIcon(IconResources.Icon.ic_menu_list);
                        drawable.setColor(colorStateList.getDefaultColor());
                        drawable.setSizeDp((36));
                        imgRegisterListButton.setImageDrawable(drawable);
                        IconDrawable drawablePhoto = new IconDrawable(this);
                        drawablePhoto.setIcon(IconResources.Icon.ic_take_photo_back);
                        drawablePhoto.setColor(colorStateList.getDefaultColor());
                        drawablePhoto.setSizeDp((50));
                        imgTakePhoto.setImageDrawable(drawablePhoto);
                        aceptFAB.setBackgroundTintList(colorStateList);
                        tvLecture.setTextColor(colorStateList.getDefaultColor());
                        progressBar.getIndeterminateDrawable().setColorFilter(
                                colorStateList.getDefaultColor(), android.graphics.PorterDuff.Mode.MULTIPLY);

                    }
                    else{
                        tvOptionDrop.setTextColor(getResources().getColor(R.color.personal));
                        IconDrawable drawable = new IconDrawable(this);
                        drawable.setIcon(IconResources.Icon.ic_menu_list);
                        drawable.setColor(ContextCompat.getColorStateList(this,R.color.personal).getDefaultColor());
                        drawable.setSizeDp((36));
                        imgRegisterListButton.setImageDrawable(drawable);
                        aceptFAB.setBackgroundTintList(ContextCompat.getColorStateList(this,R.color.personal));
                        tvLecture.setTextColor(getResources().getColor(R.color.personal));
                        progressBar.getIndeterminateDrawable().setColorFilter(
                                getResources().getColor(R.color.personal), android.graphics.PorterDuff.Mode.MULTIPLY);

                        IconDrawable drawableCamera = new IconDrawable(this);
                        drawableCamera.setIcon(IconResources.Icon.ic_take_photo_back);
                        drawableCamera.setColor(getResources().getColor(R.color.personal));
                        drawableCamera.setSizeDp((50));
                        imgTakePhoto.setImageDrawable(drawableCamera);

                    }
                    // Type 1 shows the description as stored, with no HTML parsing, unlike type 0
                    // and the default branch.
                    String regSubTitle = registerModel.description;
                    tvOptionDrop.setText(regSubTitle);
                    break;
                default:
                    tvOptionDrop.setText(HtmlParser.parse(registerModel.description).text());
                    tvRegisterName.setText(HtmlParser.parse(registerModel.title).text());
                    // Records where the tint came from: 0 for a custom cp, 1 for the special
                    // resource (type 2), 2 for special_grupo (any other type).
                    int color_grup = 0;
                    ColorStateList colorStateList;
                    if (!registerModel.config.cp.isEmpty()){
                        colorStateList = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                        color_grup = 0;
                    }
                    else {
                        if(registerModel.type == 2) {
                            colorStateList = ContextCompat.getColorStateList(ScannerTextReaderActivity.this, R.color.special);
                            color_grup = 1;
                        }
                        else {
                            colorStateList = ContextCompat.getColorStateList(ScannerTextReaderActivity.this, R.color.special_grupo);
                            color_grup = 2;
                        }
                    }

                    tvOptionDrop.setTextColor(colorStateList.getDefaultColor());
                    IconDrawable drawable = new IconDrawable(this);
                    drawable.setIcon(IconResources.Icon.ic_menu_list);
                    drawable.setColor(colorStateList.getDefaultColor());
                    drawable.setSizeDp((36));
                    imgRegisterListButton.setImageDrawable(drawable);
                    aceptFAB.setBackgroundTintList(colorStateList);
                    tvLecture.setTextColor(colorStateList.getDefaultColor());
                    progressBar.getIndeterminateDrawable().setColorFilter(
                            colorStateList.getDefaultColor(), android.graphics.PorterDuff.Mode.MULTIPLY);

                    IconDrawable drawableCamera = new IconDrawable(this);
                    drawableCamera.setIcon(IconResources.Icon.ic_take_photo_back);
                    if (color_grup != 0){
                        // For resource tints, the photo icon colour is looked up again by
                        // comparing the default colour with special. For example, type 2 with an
                        // empty cp gives special, which matches, so R.color.special is used; type
                        // 3 gives special_grupo, which fails the comparison, so
                        // R.color.special_grupo is used.
                        drawableCamera.setColor(getResources().getColor(colorStateList.getDefaultColor() == getResources().getColor(R.color.special) ? R.color.special : R.color.special_grupo));
                    }
                    else {
                        drawableCamera.setColor(colorStateList.getDefaultColor());
                    }
                    drawableCamera.setSizeDp((50));
                    imgTakePhoto.setImageDrawable(drawableCamera);
                    break;
            }
            // The ring layer always uses the white front icon, whatever the type or custom colour,
            // and is drawn over the tinted back icon.
            IconDrawable drawableCamera = new IconDrawable(this);
            drawableCamera.setIcon(IconResources.Icon.ic_take_photo_front);
            drawableCamera.setColor(getResources().getColor(R.color.white));
            drawableCamera.setSizeDp((50));
            imgTakePhotoRing.setImageDrawable(drawableCamera);
            // The list button is hidden when the model id equals the relaciones_familiares string
            // resource.
            if(registerModel.id.contentEquals(getString(R.string.relaciones_familiares)))
                imgRegisterListButton.setVisibility(View.GONE);
        }
        //Find info image view
        ImageView imageViewInfo = (ImageView) findViewById(R.id.imageView_info);
        // The info icon is made visible and clickable only when config.info has content, and
        // InfoActivity gets from_qr = true.
        if (!registerModel.config.info.isEmpty()) {
            imageViewInfo.setVisibility(View.VISIBLE);
            imageViewInfo.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    Intent i = new Intent(ScannerTextReaderActivity.this, InfoActivity.class);
                    i.putExtra("registerModelId", registerModel.id);
                    i.putExtra("from_qr", true);
                    startActivity(i);
                }
            });
        }
        // 45dp is converted to pixels for the current screen density and truncated by the int
        // cast, for example 90 px at density 2.0 or 118 px at 2.625.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, getResources().getDisplayMetrics()),
                (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, getResources().getDisplayMetrics()));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    }

    /**
     * Only the photo layout's click listener calls this. The capture result comes back through the
     * ScanCallback methods, mainly onScanEvent.
     */
    private void startPhotoCapture() {
        // The photo button is disabled and dimmed to 0.3 so a second capture cannot start while
        // one is in progress. onScanEvent and onResume restore it.
        takePhotoLayout.setEnabled(false);
        takePhotoLayout.setAlpha(0.3f);
        mlkitScanner.capturePhoto();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The scanner controller sees every result first, so it can handle its own request codes
        // before the 8924 branch runs.
        mlkitScanner.onActivityResult(requestCode, resultCode, data);
        //Returning from ExtraInfoActivity
        if (requestCode == 8924 && (resultCode ==  RESULT_OK || resultCode ==  RESULT_CANCELED)){
            if (resultCode ==  RESULT_OK) {
                registerCount++;
            }
            // In list mode (list == 1) for a non-traffic register, one pass through
            // ExtraInfoActivity ends this screen with RESULT_OK. For example, list = 1 and traffic
            // = 0 finishes here, while traffic = 1 resumes scanning.
            if (registerModel.config.list == 1 && registerModel.config.traffic != 1){
                setResult(RESULT_OK);
                finish();
            }
            else {
                mlkitScanner.resumeScanning();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadRegisterModel();
        // Covers a missing model, such as an unknown or empty id. The early return leaves
        // mlkitScanner null, which onDestroy guards against.
        if (registerModel == null) {
            Toast.makeText(ScannerTextReaderActivity.this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setupViews();
        // This activity is the ScanCallback, so recognition results come back to onScanEvent and
        // onBarcodeScanned.
        mlkitScanner = new ScannerController(this, findViewById(R.id.mlkit_scanner_content), this, 0);
        // The steps run in order: initialize, then start, then switch live recognition off. The
        // last argument 0 is passed as given.
        mlkitScanner.initialize();
        mlkitScanner.start();
        mlkitScanner.setLiveRecognition(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check is needed because onCreate can finish before the controller is created.
        if (mlkitScanner != null) {
            mlkitScanner.release();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // There is no null check here, unlike onDestroy, so this relies on onCreate having created
        // the controller.
        mlkitScanner.pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Camera permission results are forwarded so the controller can continue its own setup.
        mlkitScanner.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        // Re-enables the photo button on every resume, so a button disabled by startPhotoCapture
        // becomes usable again after returning from another screen.
        super.onResume();
        //Enable photo button
        takePhotoLayout.setEnabled(true);
        takePhotoLayout.setAlpha(1f);
        mlkitScanner.resume();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Reset the inactivity timer on any user interaction
        InactivityTimer.getInstance().reset();
    }

    /**
     * Barcode results are ignored; this screen acts only on text recognition events.
     */
    @Override
    public void onBarcodeScanned(ScanResult scanResult) {

    }

    /**
     * Sets pass only when at least one text block is recognised. Success hands the text to
     * ExtraInfoActivity, and scanning resumes later from onActivityResult; failure shows a message
     * and resumes scanning here.
     */
    @Override
    public void onScanEvent(ScanEvent scanEvent) {
        boolean pass = false;
        if (scanEvent != null) {
            List<ScanEvent.TextBlock> scanItemList = scanEvent.getTextBlocks();
            if (!scanItemList.isEmpty()) {
                pass = true;
                // Only the first block is used: with three recognised blocks, the text at index 0
                // becomes the cedula and the other two are dropped.
                launchExtraInfo(scanItemList.get(0).getText());
            }
            else {
                // The failure text depends on the model: matricula_fail when the id equals the
                // text_reader string resource, otherwise textReader_fail. A null event always uses
                // textReader_fail.
                String msg = getString(registerModel.id.contentEquals(getString(R.string.text_reader)) ? R.string.matricula_fail : R.string.textReader_fail);
                AppUtils.showMessage(ScannerTextReaderActivity.this, msg);
            }

        }
        else {
            AppUtils.showMessage(ScannerTextReaderActivity.this, getString(R.string.textReader_fail));
        }
        //ReEnable photo button
        takePhotoLayout.setEnabled(true);
        takePhotoLayout.setAlpha(1f);
        if (!pass) {
            mlkitScanner.resumeScanning();
        }
    }
}
