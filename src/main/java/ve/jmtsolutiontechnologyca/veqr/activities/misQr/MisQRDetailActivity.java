/*
 * Shows one stored QR record and lets the user answer the form it carries. onCreate loads the
 * record from the DAO by the "misqr" extra and builds the views. bindRecord then fills savedValues
 * from the stored answers, styles the card from a design record and the "details" JSON, and builds
 * input widgets from the "questions" JSON. Widget listeners write into the single- and
 * multi-choice maps, while text fields are read straight from textInputs. collectAnswers validates
 * all of these and rewrites the record's answers JSON and dirty flag, and saveRecord persists the
 * record and may start the sync service.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.misQr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import icons.drawable.core.IconDrawable;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.activities.QrScannerExtraInfoActivity;
import ve.jmtsolutiontechnologyca.veqr.listeners.QrDetailView;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.DisplayInfo;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.services.UploadState;
import ve.jmtsolutiontechnologyca.veqr.model.ChoiceValue;
import ve.jmtsolutiontechnologyca.veqr.model.LinkInfo;
import ve.jmtsolutiontechnologyca.veqr.model.Option2;
import ve.jmtsolutiontechnologyca.veqr.model.PersonRecord;
import ve.jmtsolutiontechnologyca.veqr.model.QrRecord;
import ve.jmtsolutiontechnologyca.veqr.model.Question2;
import ve.jmtsolutiontechnologyca.veqr.synQrService;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.RecordUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.utilities.SlideAnimation;
import ve.jmtsolutiontechnologyca.veqr.veQrApp;

/**
 * Acts as the pull-to-refresh listener and as the QrDetailView callback target: onDataRefreshed
 * rebinds a reloaded record, onQrDeleted closes the screen, and onShareRequested starts the same
 * loader call a refresh does.
 */
public class MisQRDetailActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, QrDetailView {

    /**
     * Request code passed to startActivityForResult when the scanner screen opens;
     * onActivityResult acts only on results that carry it back.
     */
    private static final int BARCODE_INFO = 2541;
    //Vistas para MisQRItemDetailLayou xml
    private TextView titleText;
    /**
     * Small QR preview on the card. It and qrBigImage receive the same bitmap, and a tap here
     * opens the enlarged overlay through showBigQr.
     */
    private ImageView qrImage;
    private ImageView coverImage;
    private ImageView smallImage;
    /**
     * Runs the slide between the card content and the extra-info panel. Its visibility comes from
     * showExtraInfo, and it is hidden while the big QR overlay is open.
     */
    private ImageView infoButton;
    private TextView updateDateText;
    private RelativeLayout contentLayout;
    private RelativeLayout extraInfoLayout;
    /**
     * Full-screen overlay for the enlarged QR. While it is visible, a back press or a tap on it
     * only closes it.
     */
    private RelativeLayout qrBigImgLayout;
    private ImageView qrBigImage;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Gets the same background as contentLayout, either the gradient or the solid color chosen in
     * bindRecordViews.
     */
    private RelativeLayout optionsLayout;

    /**
     * Three columns that receive the detail areas by type. Each is emptied before a rebind, so
     * binding again after a save or refresh does not stack duplicate areas.
     */
    private LinearLayout column1Layout;
    private LinearLayout column2Layout;
    private LinearLayout column3Layout;

    private CardView cardView;
    /**
     * Built once in initViews over contentLayout and extraInfoLayout. Its current target decides
     * which way the next slide runs.
     */
    private SlideAnimation slideAnimation;

    private LinearLayout additionalInfoLayout;
    /**
     * Holds detail areas of type 50 and above. Its parent additionalInfoLayout is shown only when
     * this layout has at least one child.
     */
    private LinearLayout additionalContent;

    private LinearLayout questionLayout;
    /**
     * Rebuilt from scratch by buildQuestionForms on every bind; questionLayout is shown only when
     * it ends up with children.
     */
    private LinearLayout questionContainer;
    //Fin Vistas para MisQRItemDetailLayou xml

    private LinearLayout downloadLayout;
    private TextView downloadTitle;
    /**
     * Wired to the record only when the pin_active preference is true; its thumb is tinted with
     * the design's primary color in bindRecordViews.
     */
    private Switch isPublicSwitch;
    private CardView downloadCard;

    //variables auxiliares
    private int xLargeMargin;
    /**
     * Pixel sizes derived from dp in initState: xLargeMargin 20 dp, mediumMargin 10, smallMargin
     * 5, largeMargin 15 and imageSize 45. At density 2.0 these come to 40, 20, 10, 30 and 90 px.
     */
    private int mediumMargin;
    private int smallMargin;
    private int largeMargin;
    private int imageSize;
    /**
     * Two state sets for the switch thumb ColorStateList. The first row matches any unchecked
     * state and the second any checked one, in the same order as the two-color arrays built in
     * bindRecordViews.
     */
    private int[][] colorStates;
    /**
     * Read from the "showExtraInfoEnable" extra, true when the extra is absent; it decides whether
     * infoButton is shown.
     */
    private boolean showExtraInfo;
    /**
     * infoButton's visibility captured when the big QR opens, so hideBigQr shows the button again
     * only if it was visible before. It starts as GONE.
     */
    private int savedQrVisibility;
    /**
     * Flipped by the rotate button before rotateBigQr runs; true asks for the unrotated image.
     */
    private boolean uprightOrientation = true;
    /**
     * Window brightness saved by showBigQr before it forces full brightness, and written back by
     * hideBigQr.
     */
    private float originalBrightness = 1.0f;

    /**
     * Questions parsed from the record's "questions" JSON in buildQuestionForms. isRequiredField
     * and collectAnswers look up the required flag here by question id.
     */
    private List<Question2> formFields;
    /**
     * Stored answer text per question id, loaded from the record's answers JSON. Text answers are
     * plain strings, a single choice is an option id as text, and a multiple choice is the JSON
     * text of an array of ids.
     */
    private Map<Integer, String> savedValues;
    /**
     * Current radio selection per question id, written by the RadioGroup listeners. A question
     * appears here only after one of its buttons has been checked, either by the user or by the
     * prefill.
     */
    private Map<Integer, ChoiceValue> singleChoiceAnswers;
    /**
     * Checked boxes per question id, written by the CheckBox listeners. An entry whose list has
     * gone back to empty means every box was unchecked again.
     */
    private Map<Integer, List<ChoiceValue>> multiChoiceAnswers;
    /**
     * Every text-type EditText in form order. Each has its question id as view id and its regex
     * pattern as plain tag, which is all collectAnswers needs to validate and store it.
     */
    private List<EditText> textInputs;

    /**
     * Record being shown and edited. When it is still null after initState, the activity is
     * already finishing.
     */
    private QrRecord qrRecord;
    /**
     * isPublic as of the last bind or save. collectAnswers compares the live value against it to
     * tell whether the switch changed.
     */
    private int initialPublicState;
    /**
     * Set when the collected answers differ from the stored ones, when the public flag changed, or
     * when validation failed on exit; cleared after a successful save. confirmExit asks before
     * leaving while it is true.
     */
    private Boolean hasUnsavedChanges;
    /**
     * Scanner-backed field waiting for a scan result. It is set right before the scanner starts
     * and filled in onActivityResult.
     */
    private EditText pendingScanInput;

    /**
     * Order matters here: initState loads the record and computes sizes, initViews needs the
     * record for the save-button rule, and bindRecord needs the views. When no record is found,
     * initState has already called onQrDeleted, which finishes the activity, so view setup is
     * skipped.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mis_qr_item_detail);
        initState();
        if (qrRecord == null) {
            return;
        }
        initViews();
        bindRecord();
    }

    /**
     * Each touch or key event restarts the shared inactivity timer.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        InactivityTimer.getInstance().reset();
    }

    /**
     * Resets per-screen state, loads the record, reads the extra-info flag and converts dp sizes
     * to pixels. The lint suppression covers the HashMaps keyed by Integer question ids.
     */
    @SuppressLint("UseSparseArrays")
    private void initState() {
        // Starts as GONE, so a hideBigQr before any showBigQr leaves infoButton alone.
        savedQrVisibility = View.GONE;
        hasUnsavedChanges = false;

        // get a QR?
        final String uid = getIntent().getExtras().getString("misqr");
        if (uid != null) {
            qrRecord = DatabaseProvider.getInstance(this).getDao().findQr(uid);
        }
        // no QR => finish
        if (qrRecord == null) {
            // onQrDeleted shows a toast and finishes. The return leaves the maps and sizes unset,
            // which is why onCreate stops before touching any view.
            onQrDeleted();
            return;
        }

        showExtraInfo = getIntent().getExtras().getBoolean("showExtraInfoEnable", true);
        // new/reinitialized maps
        singleChoiceAnswers = new HashMap<>();
        multiChoiceAnswers = new HashMap<>();
        textInputs = new ArrayList<>();
        savedValues = new HashMap<>();
        // Each size is converted with the current display density, and the int cast truncates any
        // fraction. For example, 5 dp at density 1.5 gives 7.5, stored as 7 px.
        xLargeMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        mediumMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        smallMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        largeMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
        imageSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, getResources().getDisplayMetrics());
        // A negative attribute id means "not in that state", so {-state_checked} matches unchecked
        // views.
        colorStates = new int[][]{{-android.R.attr.state_checked}, {android.R.attr.state_checked}};
    }

    /**
     * Looks up the views, paints the toolbar and card icons, and wires every click listener. It
     * must run after initState, since the save-button rule reads qrRecord.questions.
     */
    private void initViews() {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Clears the action bar title; the toolbar shows its own back and accept icons instead.
        setTitle("");

        ImageView back = findViewById(R.id.toolbar_back);
        // Toolbar icons are drawn at 36 dp in the dark primary color; the card icons below are
        // drawn at 20 dp in white.
        IconDrawable icon0 = new IconDrawable(this);
        icon0.setIcon(IconResources.Icon.ic_arrow_left);
        icon0.setColor(getResources().getColor(R.color.colorPrimaryDark));
        icon0.setSizeDp(36);
        back.setImageDrawable(icon0);

        // The back icon goes through onBackPressed, so the overlay and unsaved-answer checks apply
        // to it as well.
        back.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                onBackPressed();
            }
        });
        cardView = findViewById(R.id.cv);
        titleText = findViewById(R.id.tvTitulo);

        qrImage = findViewById(R.id.imgqr);
        coverImage = findViewById(R.id.imgBanner);
        smallImage = findViewById(R.id.img_icon);
        infoButton = findViewById(R.id.imgInfo);
        ImageView save_exit = findViewById(R.id.imgSave);
        ImageView save_exit_v2 = findViewById(R.id.toolbar_accept);
        updateDateText = findViewById(R.id.update_date);
        ImageView delete = findViewById(R.id.imgDelete);
        contentLayout = findViewById(R.id.rlContenido);
        extraInfoLayout = findViewById(R.id.rlExtraInfo);
        // Focus goes to the extra-info panel container; buildQuestionForms requests it again after
        // adding input fields.
        extraInfoLayout.requestFocus();

        additionalInfoLayout = findViewById(R.id.additional_info_lay);
        // Hidden until bindRecordViews lays out at least one additional area.
        additionalInfoLayout.setVisibility(View.GONE);

        additionalContent = findViewById(R.id.additional_content);
        optionsLayout = findViewById(R.id.options);
        questionLayout = findViewById(R.id.question_lay);
        // Hidden until buildQuestionForms adds at least one widget.
        questionLayout.setVisibility(View.GONE);
        questionContainer = findViewById(R.id.question_content);


        column1Layout = findViewById(R.id.rlCont1);
        column2Layout = findViewById(R.id.rlCont2);
        column3Layout = findViewById(R.id.rlCont3);

        IconDrawable icon = new IconDrawable(this);
        icon.setIcon(IconResources.Icon.ic_info_lite);
        icon.setColor(getResources().getColor(R.color.white));
        icon.setSizeDp(20);
        infoButton.setImageDrawable(icon);

        IconDrawable icon2 = new IconDrawable(this);
        icon2.setIcon(IconResources.Icon.ic_check_1);
        icon2.setColor(getResources().getColor(R.color.white));
        icon2.setSizeDp(20);
        save_exit.setImageDrawable(icon2);

        IconDrawable icon4 = new IconDrawable(this);
        icon4.setIcon(IconResources.Icon.ic_check_1);
        icon4.setColor(getResources().getColor(R.color.colorPrimaryDark));
        icon4.setSizeDp(36);
        save_exit_v2.setImageDrawable(icon4);

        IconDrawable icon3 = new IconDrawable(this);
        icon3.setIcon(IconResources.Icon.ic_delete);
        icon3.setColor(getResources().getColor(R.color.white));
        icon3.setSizeDp(20);
        delete.setImageDrawable(icon3);
        // Delete asks for confirmation in confirmDelete before removing the record.
        delete.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                confirmDelete();
            }
        });

        // A 500 ms slide between the content layout and the extra-info layout, started on the card
        // view.
        slideAnimation = new SlideAnimation(contentLayout, extraInfoLayout, 500L);
        infoButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Calls animate(1) when content is hidden, and animate(0) when content is showing
                // and is the current target. In any other state the direction is left as it was
                // and the animation simply runs again. bindRecord and toggleExtraInfo use the same
                // rule.
                if (contentLayout.getVisibility() == View.GONE) {
                    slideAnimation.animate(1);
                } else if (contentLayout.getVisibility() == View.VISIBLE && slideAnimation.getTarget() == contentLayout) {
                    slideAnimation.animate(0);
                }
                cardView.startAnimation(slideAnimation);
            }
        });

        // Both the card check icon and the toolbar accept icon save through saveRecord, which
        // validates first.
        save_exit.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                saveRecord();
            }
        });
        save_exit_v2.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                saveRecord();
            }
        });

        qrBigImgLayout = findViewById(R.id.qrBigImgLay);
        // The overlay starts hidden; showBigQr opens it.
        qrBigImgLayout.setVisibility(View.GONE);

        RelativeLayout qrBigImgLayInteract = findViewById(R.id.qrBigImgLayInteract);
        // A tap anywhere on the overlay's touch area closes it and restores brightness.
        qrBigImgLayInteract.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                hideBigQr();
            }
        });

        qrBigImage = findViewById(R.id.qrBigImg);
        qrBigImage.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                hideBigQr();
            }
        });

        ImageButton rotateQrImg = findViewById(R.id.rotateQrBiImg);
        IconDrawable iconRotate = new IconDrawable(this);
        iconRotate.setIcon(IconResources.Icon.ic_rotate);
        iconRotate.setColor(getResources().getColor(R.color.white));
        iconRotate.setSizeDp(20);
        rotateQrImg.setImageDrawable(iconRotate);
        rotateQrImg.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The flag flips first, so rotateBigQr sees the requested orientation.
                uprightOrientation = !uprightOrientation;
                rotateBigQr();
            }
        });

        // Download row views; bindRecordViews shows the row only when the record has a link that
        // parses.
        downloadLayout = findViewById(R.id.download_lay);
        downloadTitle = findViewById(R.id.download_title);
        downloadCard = findViewById(R.id.download_card);

        LinearLayout is_public_lay = findViewById(R.id.is_public_lay);
        isPublicSwitch = findViewById(R.id.switch_isPublic);
        // Boolean.parseBoolean yields true only for the text "true" in any letter case; a missing
        // preference gives false.
        Boolean pinActive = Boolean.parseBoolean(AppUtils.getPreference(this, "pin_active"));
        if (pinActive) {
            // The switch writes isPublic straight into the record as 1 or 0. Nothing is stored
            // until saveRecord, and collectAnswers detects the change through initialPublicState.
            isPublicSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    qrRecord.isPublic = b ? 1 : 0;
                }
            });
            save_exit.setVisibility(View.VISIBLE);
        } else {
            // Without the pin, the public row is hidden. The card save icon is dropped too when
            // the record has no questions; the toolbar accept icon stays either way.
            is_public_lay.setVisibility(View.GONE);
            if (qrRecord.questions == null || qrRecord.questions.isEmpty()) {
                save_exit.setVisibility(View.GONE);
            }
        }

        // pull to refresh
        swipeRefresh = findViewById(R.id.swipe_refresh_layout);
        // The same color is used for all four spinner phases.
        swipeRefresh.setColorSchemeColors(
                getResources().getColor(R.color.global),
                getResources().getColor(R.color.global),
                getResources().getColor(R.color.global),
                getResources().getColor(R.color.global)
        );
        // Posted so it runs after layout, which keeps the refresh indicator off when the screen
        // first appears.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        });
        // Pull gestures call onRefresh below.
        swipeRefresh.setOnRefreshListener(this);
    }

    /**
     * Fills the screen from qrRecord. savedValues must load first, because bindRecordViews ends by
     * building the form, which prefills from it. The form is built only inside bindRecordViews, so
     * a record with null details shows no questions.
     */
    private void bindRecord() {
        loadSavedValues();
        if (qrRecord.details != null) {
            try {
                bindRecordViews();
            } catch (Exception er) {
                er.printStackTrace();
            }

        }
        // The snapshot is taken after binding, which may have set the switch, so only later user
        // changes count as a public-flag change.
        initialPublicState = qrRecord.isPublic;
        // Can set status to 1 when a question with an "o" key has no saved answer.
        markPendingQuestions();
        // Records with status 1 open with the slide already run, using the same direction rule as
        // the info button.
        if (qrRecord.status == 1) {
            if (contentLayout.getVisibility() == View.GONE) {
                slideAnimation.animate(1);
            } else if (contentLayout.getVisibility() == View.VISIBLE && slideAnimation.getTarget() == contentLayout) {
                slideAnimation.animate(0);
            }
            cardView.startAnimation(slideAnimation);
        }
    }

    /**
     * Styles the card, places the QR bitmap and link, lays out detail areas from the details JSON,
     * shows the update date and finally rebuilds the form. bindRecord calls it, and saveRecord
     * calls it again after the answers change.
     */
    private void bindRecordViews() {
        titleText.setText(Html.fromHtml(qrRecord.title));

        // load standardized design
        PersonRecord designData = DatabaseProvider.getInstance(this).getDao().findPerson(qrRecord.typeId);
        if (designData == null) {
            designData = new PersonRecord();
        }

        try {
            // An empty record title falls back to the design description. Any exception from here
            // until this try block ends skips the rest of it, including the images, the QR bitmap
            // and the QR click listener.
            titleText.setText(qrRecord.title.isEmpty() ? Html.fromHtml(designData.description) : Html.fromHtml(qrRecord.title));

            // the record's own primary color replaces the design colors and drops the gradient
            if (qrRecord.primaryColor != null && !qrRecord.primaryColor.isEmpty()) {
                designData.primaryColor = qrRecord.primaryColor;
                designData.secondaryColor = "";
            }
            if (qrRecord.textColor != null && !qrRecord.textColor.isEmpty()) {
                designData.textColor = qrRecord.textColor;
            }

            // A gradient needs both colors. For example, primary "#FF0000" and secondary "#0000FF"
            // give a left-to-right red-to-blue background on both layouts. A record with its own
            // primary color never gets here, since its secondary color was just emptied.
            if (designData.secondaryColor != null && !designData.secondaryColor.isEmpty() && !designData.primaryColor.isEmpty()) {
                int[] colors = new int[]{Color.parseColor(designData.primaryColor), Color.parseColor(designData.secondaryColor)};
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
                gradientDrawable.setCornerRadius(0f);
                contentLayout.setBackground(gradientDrawable);
                optionsLayout.setBackground(gradientDrawable);

                // Thumb tint: light gray while unchecked and the primary color while checked,
                // matching the two rows of colorStates.
                int[] colorThumb = new int[]{Color.LTGRAY, Color.parseColor(designData.primaryColor)};
                Drawable thumbDrawable = DrawableCompat.wrap(isPublicSwitch.getThumbDrawable());
                DrawableCompat.setTintList(thumbDrawable, new ColorStateList(colorStates, colorThumb));

                downloadTitle.setTextColor(Color.parseColor(designData.primaryColor));
            } else {
                // With only one color, both layouts get a solid primary background.
                if (designData.primaryColor != null && !designData.primaryColor.isEmpty()) {
                    contentLayout.setBackgroundColor(Color.parseColor(designData.primaryColor));
                    optionsLayout.setBackgroundColor(Color.parseColor(designData.primaryColor));

                    int[] colorThumb = new int[]{Color.LTGRAY, Color.parseColor(designData.primaryColor)};
                    Drawable thumbDrawable = DrawableCompat.wrap(isPublicSwitch.getThumbDrawable());
                    DrawableCompat.setTintList(thumbDrawable, new ColorStateList(colorStates, colorThumb));
                    downloadTitle.setTextColor(Color.parseColor(designData.primaryColor));
                } else {
                    // With no usable color at all, the app's global color is used for the
                    // backgrounds, the thumb and the link title.
                    contentLayout.setBackgroundColor(getResources().getColor(R.color.global));
                    optionsLayout.setBackgroundColor(getResources().getColor(R.color.global));

                    int[] colorThumb = new int[]{Color.LTGRAY, getResources().getColor(R.color.global)};
                    Drawable thumbDrawable = DrawableCompat.wrap(isPublicSwitch.getThumbDrawable());
                    DrawableCompat.setTintList(thumbDrawable, new ColorStateList(colorStates, colorThumb));
                    downloadTitle.setTextColor(getResources().getColor(R.color.global));
                }
            }

            // The Base64 text is decoded into a bitmap. Bad Base64 throws and shows the generic
            // image. Bytes that BitmapFactory cannot decode give null and leave the view
            // unchanged.
            if (designData.smallImage != null && !designData.smallImage.isEmpty()) {
                try {
                    byte[] decodedString = Base64.decode(designData.smallImage, Base64.DEFAULT);
                    Bitmap bMap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    if (bMap != null) {
                        // createScaledBitmap is called at the bitmap's own width and height,
                        // without filtering.
                        smallImage.setImageBitmap(Bitmap.createScaledBitmap(bMap, bMap.getWidth(), bMap.getHeight(), false));
                        // Designs with an id of 1000000 or more get the small image as a 45dp
                        // square at the right edge, with largeMargin above, right and below. At
                        // density 2.0 that is a 90 px square with 30 px margins.
                        if (designData.id >= 1000000) {
                            final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(imageSize, imageSize);
                            layoutParams.setMargins(0, largeMargin, largeMargin, largeMargin);
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            smallImage.setLayoutParams(layoutParams);
                        }
                    }
                } catch (Exception e) {
                    smallImage.setImageDrawable(getResources().getDrawable(R.drawable.qr_small_img_generic));
                }
            } else {
                smallImage.setImageDrawable(getResources().getDrawable(R.drawable.qr_small_img_generic));
            }
            // Same decode rule as the small image, with the default cover drawable as fallback.
            if (designData.coverImage != null && !designData.coverImage.isEmpty()) {
                try {
                    byte[] decodedString = Base64.decode(designData.coverImage, Base64.DEFAULT);
                    Bitmap bMap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    if (bMap != null) {
                        coverImage.setImageBitmap(Bitmap.createScaledBitmap(bMap, bMap.getWidth(), bMap.getHeight(), false));
                    }
                } catch (Exception e) {
                    coverImage.setImageDrawable(getResources().getDrawable(R.drawable.qr_cover_image));
                }
            } else {
                coverImage.setImageDrawable(getResources().getDrawable(R.drawable.qr_cover_image));
            }
            try {
                // The QR bitmap is 400 px wide, with its height from AppUtils.getBitmapHeight for
                // the record's format. The one bitmap goes to both the card and the overlay. A
                // failure is only printed and leaves both images unchanged.
                Bitmap bitmap = AppUtils.createQrBitmap(qrRecord.content, AppUtils.parseFormat(qrRecord.format), 400, AppUtils.getBitmapHeight(qrRecord.format, 400));
                if (bitmap != null) {
                    qrImage.setImageBitmap(bitmap);
                    qrBigImage.setImageBitmap(bitmap);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // This listener is set only when the styling block above finishes without an
            // exception.
            qrImage.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    showBigQr();
                }
            });
        } catch (Exception ex) {
        }

        // A link row appears only when linkUrl is non-empty and AppUtils.parseLinkInfo returns a
        // result.
        LinkInfo linkInfo = qrRecord.linkUrl != null && !qrRecord.linkUrl.isEmpty() ? AppUtils.parseLinkInfo(qrRecord.linkUrl) : null;

        if (linkInfo != null) {
            downloadLayout.setVisibility(View.VISIBLE);
            downloadTitle.setText(linkInfo.label);

            // Opens the link URL with ACTION_VIEW and lets the system choose the app.
            downloadCard.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(linkInfo.url));
                    startActivity(i);
                }
            });
        } else {
            downloadLayout.setVisibility(View.GONE);
        }

        // Reflects the stored flag. When the pin is active this can fire the switch listener,
        // which writes the same 1 or 0 back.
        isPublicSwitch.setChecked(qrRecord.isPublic == 1);

        try {
            // Emptied first, because this method runs again after each save and refresh.
            column1Layout.removeAllViews();
            column2Layout.removeAllViews();
            column3Layout.removeAllViews();
            additionalContent.removeAllViews();

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each element is an object whose "a" picks its area type and whose "n", "d" and "v"
            // texts fill that area. Malformed JSON or a failing lookup ends the whole pass at that
            // element, and the empty catch keeps what was added so far.
            JSONArray det = new JSONArray(qrRecord.details);
            // One params object shared by every area: full width, content height and no weight.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
            // area types that fill the same block share one inflated view
            View generic0 = null;
            View generic1 = null;
            View generic2 = null;
            View generic3 = null;
            View generic4 = null;
            View generic5 = null;
            View generic6 = null;
            View generic7 = null;
            View generic8 = null;
            View generic9 = null;
            View generic10 = null;
            View generic11 = null;
            // Walk order decides the vertical order inside each column. A shared area view is
            // attached where its first member type appears. For example, [5, 4] fills generic0's
            // second slot and then its first, adding just one view.
            for (int i = 0; i < det.length(); i++) {
                final JSONObject obj = det.getJSONObject(i);

                // Elements without "a" are skipped.
                if (obj.has("a")) {
                    ImageView img;
                    int at2 = obj.getInt("a");

                    switch (at2) {
                        // Type -1 sets the title and also overwrites qrRecord.title in memory, so
                        // a later save stores it.
                        case -1:
                            if (obj.has("v")) {
                                titleText.setText(Html.fromHtml(obj.getString("v")));
                                qrRecord.title = obj.getString("v");
                            }
                            break;
                        case 1:
                            // Types 1, 2 and 3 each inflate their own single-slot area, into
                            // columns 1, 2 and 3. Repeated elements of these types stack as
                            // separate views.
                            View noGeneric1 = inflater.inflate(R.layout.area_tipo_uno, null);
                            if (obj.has("n")) {
                                TextView n = noGeneric1.findViewById(R.id.tvn);
                                n.setText(obj.getString("n"));
                                n.setVisibility(View.VISIBLE);
                                // The design text color must parse with Color.parseColor. A null
                                // or malformed textColor throws here and ends the area pass.
                                n.setTextColor(Color.parseColor(designData.textColor));
                            }
                            if (obj.has("d")) {
                                TextView d = noGeneric1.findViewById(R.id.tvd);
                                d.setText(obj.getString("d"));
                                d.setVisibility(View.VISIBLE);
                                d.setTextColor(Color.parseColor(designData.textColor));
                            }
                            if (obj.has("v")) {
                                TextView v = noGeneric1.findViewById(R.id.tvv);
                                v.setText(obj.getString("v"));
                                v.setVisibility(View.VISIBLE);
                                v.setTextColor(Color.parseColor(designData.textColor));
                            }
                            column1Layout.addView(noGeneric1, layoutParams);
                            break;
                        case 2:
                                // The same single-slot area as type 1, placed in column 2.
                                View noGeneric2 = inflater.inflate(R.layout.area_tipo_uno, null);
                                if (obj.has("n")) {
                                    TextView n2 = noGeneric2.findViewById(R.id.tvn);
                                    n2.setText(obj.getString("n"));
                                    n2.setVisibility(View.VISIBLE);
                                    n2.setTextColor(Color.parseColor(designData.textColor));
                                }
                                if (obj.has("d")) {
                                    TextView d2 = noGeneric2.findViewById(R.id.tvd);
                                    d2.setText(obj.getString("d"));
                                    d2.setVisibility(View.VISIBLE);
                                    d2.setTextColor(Color.parseColor(designData.textColor));
                                }
                                if (obj.has("v")) {
                                    TextView v2 = noGeneric2.findViewById(R.id.tvv);
                                    v2.setText(obj.getString("v"));
                                    v2.setVisibility(View.VISIBLE);
                                    v2.setTextColor(Color.parseColor(designData.textColor));
                                }
                                column2Layout.addView(noGeneric2, layoutParams);
                            break;
                        case 3:
                            // The same single-slot area, placed in column 3.
                            View noGeneric3 = inflater.inflate(R.layout.area_tipo_uno, null);
                            if (obj.has("n")) {
                                TextView n3 = noGeneric3.findViewById(R.id.tvn);
                                n3.setText(obj.getString("n"));
                                n3.setVisibility(View.VISIBLE);
                                n3.setTextColor(Color.parseColor(designData.textColor));
                            }
                            if (obj.has("d")) {
                                TextView d3 = noGeneric3.findViewById(R.id.tvd);
                                d3.setText(obj.getString("d"));
                                d3.setVisibility(View.VISIBLE);
                                d3.setTextColor(Color.parseColor(designData.textColor));
                            }
                            if (obj.has("v")) {
                                TextView v3 = noGeneric3.findViewById(R.id.tvv);
                                v3.setText(obj.getString("v"));
                                v3.setVisibility(View.VISIBLE);
                                v3.setTextColor(Color.parseColor(designData.textColor));
                            }
                            column3Layout.addView(noGeneric3, layoutParams);
                            break;
                        case 4:
                                // added4 records that this element inflated the shared view. The
                                // view is attached once, here, and later members only fill their
                                // own slots.
                                boolean added4 = false;
                                if (generic0 == null) {
                                    generic0 = inflater.inflate(R.layout.area_tipo_dos, null);
                                    added4 = true;
                                }
                                if (obj.has("n")) {
                                    TextView n4 = generic0.findViewById(R.id.tv1n);
                                    n4.setText(obj.getString("n"));
                                    n4.setVisibility(View.VISIBLE);
                                    n4.setTextColor(Color.parseColor(designData.textColor));
                                }
                                if (obj.has("d")) {
                                    TextView d4 = generic0.findViewById(R.id.tv1d);
                                    d4.setText(obj.getString("d"));
                                    d4.setVisibility(View.VISIBLE);
                                    d4.setTextColor(Color.parseColor(designData.textColor));
                                }
                                if (obj.has("v")) {
                                    TextView v4 = generic0.findViewById(R.id.tv1v);
                                    v4.setText(obj.getString("v"));
                                    v4.setVisibility(View.VISIBLE);
                                    v4.setTextColor(Color.parseColor(designData.textColor));
                                }
                                if (added4) {
                                    column1Layout.addView(generic0, layoutParams);
                                }
                            break;
                        case 5:
                                // Type 5 fills the second slot of the same shared view as type 4
                                // in column 1.
                                boolean added5 = false;
                                if (generic0 == null) {
                                    generic0 = inflater.inflate(R.layout.area_tipo_dos, null);
                                    added5 = true;
                                }
                                if (obj.has("n")) {
                                    TextView n5 = generic0.findViewById(R.id.tv2n);
                                    n5.setText(obj.getString("n"));
                                    n5.setVisibility(View.VISIBLE);
                                    n5.setTextColor(Color.parseColor(designData.textColor));
                                }
                                if (obj.has("d")) {
                                    TextView d5 = generic0.findViewById(R.id.tv2d);
                                    d5.setText(obj.getString("d"));
                                    d5.setVisibility(View.VISIBLE);
                                    d5.setTextColor(Color.parseColor(designData.textColor));
                                }
                                if (obj.has("v")) {
                                    TextView v5 = generic0.findViewById(R.id.tv2v);
                                    v5.setText(obj.getString("v"));
                                    v5.setVisibility(View.VISIBLE);
                                    v5.setTextColor(Color.parseColor(designData.textColor));
                                }
                                if (added5) {
                                    column1Layout.addView(generic0, layoutParams);
                                }
                            break;
                        case 6:
                                boolean added6 = false;
                                // Types 6 and 7 share generic1 in column 2, using the first and
                                // second slot.
                                if (generic1 == null) {
                                    generic1 = inflater.inflate(R.layout.area_tipo_dos, null);
                                    added6 = true;
                                }
                                if (obj.has("n")) {
                                    TextView n6 = generic1.findViewById(R.id.tv1n);
                                    n6.setText(obj.getString("n"));
                                    n6.setVisibility(View.VISIBLE);
                                    n6.setTextColor(Color.parseColor(designData.textColor));
                                }
                                if (obj.has("d")) {
                                    TextView d6 = generic1.findViewById(R.id.tv1d);
                                    d6.setText(obj.getString("d"));
                                    d6.setVisibility(View.VISIBLE);
                                    d6.setTextColor(Color.parseColor(designData.textColor));
                                }
                                if (obj.has("v")) {
                                    TextView v6 = generic1.findViewById(R.id.tv1v);
                                    v6.setText(obj.getString("v"));
                                    v6.setVisibility(View.VISIBLE);
                                    v6.setTextColor(Color.parseColor(designData.textColor));
                                }
                                if (added6) {
                                    column2Layout.addView(generic1, layoutParams);
                                }
                            break;
                        case 7:
                                boolean added7 = false;
                                // Type 7 writes generic1's tv2 slot.
                                if (generic1 == null) {
                                    generic1 = inflater.inflate(R.layout.area_tipo_dos, null);
                                    added7 = true;
                                }
                                if (obj.has("n")) {
                                    TextView n7 = generic1.findViewById(R.id.tv2n);
                                    n7.setText(obj.getString("n"));
                                    n7.setVisibility(View.VISIBLE);
                                    n7.setTextColor(Color.parseColor(designData.textColor));
                                }
                                if (obj.has("d")) {
                                    TextView d7 = generic1.findViewById(R.id.tv2d);
                                    d7.setText(obj.getString("d"));
                                    d7.setVisibility(View.VISIBLE);
                                    d7.setTextColor(Color.parseColor(designData.textColor));
                                }
                                if (obj.has("v")) {
                                    TextView v7 = generic1.findViewById(R.id.tv2v);
                                    v7.setText(obj.getString("v"));
                                    v7.setVisibility(View.VISIBLE);
                                    v7.setTextColor(Color.parseColor(designData.textColor));
                                }
                                if (added7) {
                                    column2Layout.addView(generic1, layoutParams);
                                }
                            break;
                        case 8:
                                boolean added8 = false;
                                // Types 8 and 9 share generic2 in column 3.
                                if (generic2 == null) {
                                    generic2 = inflater.inflate(R.layout.area_tipo_dos, null);
                                    added8 = true;
                                }
                                if (obj.has("n")) {
                                    TextView n8 = generic2.findViewById(R.id.tv1n);
                                    n8.setText(obj.getString("n"));
                                    n8.setVisibility(View.VISIBLE);
                                    n8.setTextColor(Color.parseColor(designData.textColor));
                                }
                                if (obj.has("d")) {
                                    TextView d8 = generic2.findViewById(R.id.tv1d);
                                    d8.setText(obj.getString("d"));
                                    d8.setVisibility(View.VISIBLE);
                                    d8.setTextColor(Color.parseColor(designData.textColor));
                                }
                                if (obj.has("v")) {
                                    TextView v8 = generic2.findViewById(R.id.tv1v);
                                    v8.setText(obj.getString("v"));
                                    v8.setVisibility(View.VISIBLE);
                                    v8.setTextColor(Color.parseColor(designData.textColor));
                                }
                                if (added8) {
                                    column3Layout.addView(generic2, layoutParams);
                                }
                            break;
                        case 9:
                                boolean added9 = false;
                                // Type 9 writes generic2's second slot.
                                if (generic2 == null) {
                                    generic2 = inflater.inflate(R.layout.area_tipo_dos, null);
                                    added9 = true;
                                }
                                if (obj.has("n")) {
                                    TextView n9 = generic2.findViewById(R.id.tv2n);
                                    n9.setText(obj.getString("n"));
                                    n9.setVisibility(View.VISIBLE);
                                    n9.setTextColor(Color.parseColor(designData.textColor));
                                }
                                if (obj.has("d")) {
                                    TextView d9 = generic2.findViewById(R.id.tv2d);
                                    d9.setText(obj.getString("d"));
                                    d9.setVisibility(View.VISIBLE);
                                    d9.setTextColor(Color.parseColor(designData.textColor));
                                }
                                if (obj.has("v")) {
                                    TextView v9 = generic2.findViewById(R.id.tv2v);
                                    v9.setText(obj.getString("v"));
                                    v9.setVisibility(View.VISIBLE);
                                    v9.setTextColor(Color.parseColor(designData.textColor));
                                }
                                if (added9) {
                                    column3Layout.addView(generic2, layoutParams);
                                }
                            break;
                        case 10:
                            boolean added10 = false;
                            // Types 10, 11 and 12 share generic3, a three-part area in column 1:
                            // first text slot, icon, second text slot.
                            if (generic3 == null) {
                                generic3 = inflater.inflate(R.layout.area_tipo_tres, null);
                                added10 = true;
                            }
                            if (obj.has("n")) {
                                TextView n10 = generic3.findViewById(R.id.tv1n);
                                n10.setText(obj.getString("n"));
                                n10.setVisibility(View.VISIBLE);
                                n10.setTextColor(Color.parseColor(designData.textColor));
                            }
                            if (obj.has("d")) {
                                TextView d10 = generic3.findViewById(R.id.tv1d);
                                d10.setText(obj.getString("d"));
                                d10.setVisibility(View.VISIBLE);
                                d10.setTextColor(Color.parseColor(designData.textColor));
                            }
                            if (obj.has("v")) {
                                TextView v10 = generic3.findViewById(R.id.tv1v);
                                v10.setText(obj.getString("v"));
                                v10.setVisibility(View.VISIBLE);
                                v10.setTextColor(Color.parseColor(designData.textColor));
                            }
                            if (added10) {
                                column1Layout.addView(generic3, layoutParams);
                            }
                            break;
                        case 11:
                            boolean added11 = false;
                            if (generic3 == null) {
                                generic3 = inflater.inflate(R.layout.area_tipo_tres, null);
                                added11 = true;
                            }
                            // The "i" value must name an IconResources.Icon constant. valueOf
                            // throws for an unknown name; the catch ignores it and the icon stays
                            // hidden.
                            if (obj.has("i")) {
                                String code = obj.getString("i");

                                try {
                                    IconResources.Icon ok = IconResources.Icon.valueOf(code);
                                    if (ok != null) {
                                        img = generic3.findViewById(R.id.img);
                                        IconDrawable icon2 = new IconDrawable(this);
                                        icon2.setIcon(ok);
                                        img.setImageDrawable(icon2);
                                        img.setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception ex) {
                                }
                            }
                            // The shared view is attached whether or not the icon is usable, so the
                            // texts of the types that share it still show.
                            if (added11) {
                                column1Layout.addView(generic3, layoutParams);
                            }
                            break;
                        case 12:
                            boolean added12 = false;
                            // Type 12 fills generic3's second text slot.
                            if (generic3 == null) {
                                generic3 = inflater.inflate(R.layout.area_tipo_tres, null);
                                added12 = true;
                            }
                            if (obj.has("n")) {
                                TextView n12 = generic3.findViewById(R.id.tv2n);
                                n12.setText(obj.getString("n"));
                                n12.setVisibility(View.VISIBLE);
                                n12.setTextColor(Color.parseColor(designData.textColor));
                            }
                            if (obj.has("d")) {
                                TextView d12 = generic3.findViewById(R.id.tv2d);
                                d12.setText(obj.getString("d"));
                                d12.setVisibility(View.VISIBLE);
                                d12.setTextColor(Color.parseColor(designData.textColor));
                            }
                            if (obj.has("v")) {
                                TextView v12 = generic3.findViewById(R.id.tv2v);
                                v12.setText(obj.getString("v"));
                                v12.setVisibility(View.VISIBLE);
                                v12.setTextColor(Color.parseColor(designData.textColor));
                            }
                            if (added12) {
                                column1Layout.addView(generic3, layoutParams);
                            }

                            break;
                        case 13:
                            boolean added13 = false;
                            // Types 13, 14 and 15 share generic4 in column 2, in the same slot
                            // order as types 10 to 12.
                            if (generic4 == null) {
                                generic4 = inflater.inflate(R.layout.area_tipo_tres, null);
                                added13 = true;
                            }
                            if (obj.has("n")) {
                                TextView n13 = generic4.findViewById(R.id.tv1n);
                                n13.setText(obj.getString("n"));
                                n13.setVisibility(View.VISIBLE);
                                n13.setTextColor(Color.parseColor(designData.textColor));
                            }
                            if (obj.has("d")) {
                                TextView d13 = generic4.findViewById(R.id.tv1d);
                                d13.setText(obj.getString("d"));
                                d13.setVisibility(View.VISIBLE);
                                d13.setTextColor(Color.parseColor(designData.textColor));
                            }
                            if (obj.has("v")) {
                                TextView v13 = generic4.findViewById(R.id.tv1v);
                                v13.setText(obj.getString("v"));
                                v13.setVisibility(View.VISIBLE);
                                v13.setTextColor(Color.parseColor(designData.textColor));
                            }
                            if (added13) {
                                column2Layout.addView(generic4, layoutParams);
                            }

                            break;
                        case 14:
                            boolean added14 = false;
                            if (generic4 == null) {
                                generic4 = inflater.inflate(R.layout.area_tipo_tres, null);
                                added14 = true;
                            }
                            // Icon slot of generic4, with the same name rule as type 11.
                            if (obj.has("i")) {
                                String code = obj.getString("i");

                                try {
                                    IconResources.Icon ok = IconResources.Icon.valueOf(code);
                                    if (ok != null) {
                                        img = generic4.findViewById(R.id.img);
                                        IconDrawable icon2 = new IconDrawable(this);
                                        icon2.setIcon(ok);
                                        img.setImageDrawable(icon2);
                                        img.setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception ex) {
                                }
                            }
                            // The shared view is attached whether or not the icon is usable, so the
                            // texts of the types that share it still show.
                            if (added14) {
                                column2Layout.addView(generic4, layoutParams);
                            }
                            break;
                        case 15:
                            boolean added15 = false;
                            // Type 15 fills generic4's second text slot.
                            if (generic4 == null) {
                                generic4 = inflater.inflate(R.layout.area_tipo_tres, null);
                                added15 = true;
                            }
                            if (obj.has("n")) {
                                TextView n15 = generic4.findViewById(R.id.tv2n);
                                n15.setText(obj.getString("n"));
                                n15.setVisibility(View.VISIBLE);
                                n15.setTextColor(Color.parseColor(designData.textColor));
                            }
                            if (obj.has("d")) {
                                TextView d15 = generic4.findViewById(R.id.tv2d);
                                d15.setText(obj.getString("d"));
                                d15.setVisibility(View.VISIBLE);
                                d15.setTextColor(Color.parseColor(designData.textColor));
                            }
                            if (obj.has("v")) {
                                TextView v15 = generic4.findViewById(R.id.tv2v);
                                v15.setText(obj.getString("v"));
                                v15.setVisibility(View.VISIBLE);
                                v15.setTextColor(Color.parseColor(designData.textColor));
                            }
                            if (added15) {
                                column2Layout.addView(generic4, layoutParams);
                            }
                            break;
                        case 16:
                                boolean added16 = false;
                                // Types 16, 17 and 18 share generic5 in column 3.
                                if (generic5 == null) {
                                    generic5 = inflater.inflate(R.layout.area_tipo_tres, null);
                                    added16 = true;
                                }
                                if (obj.has("n")) {
                                    TextView n16 = generic5.findViewById(R.id.tv1n);
                                    n16.setText(obj.getString("n"));
                                    n16.setVisibility(View.VISIBLE);
                                    n16.setTextColor(Color.parseColor(designData.textColor));
                                }
                                if (obj.has("d")) {
                                    TextView d16 = generic5.findViewById(R.id.tv1d);
                                    d16.setText(obj.getString("d"));
                                    d16.setVisibility(View.VISIBLE);
                                    d16.setTextColor(Color.parseColor(designData.textColor));
                                }
                                if (obj.has("v")) {
                                    TextView v16 = generic5.findViewById(R.id.tv1v);
                                    v16.setText(obj.getString("v"));
                                    v16.setVisibility(View.VISIBLE);
                                    v16.setTextColor(Color.parseColor(designData.textColor));
                                }
                                if (added16) {
                                    column3Layout.addView(generic5, layoutParams);
                                }
                            break;
                        case 17:
                            boolean added17 = false;
                            if (generic5 == null) {
                                generic5 = inflater.inflate(R.layout.area_tipo_tres, null);
                                added17 = true;
                            }
                            // Icon slot of generic5, with the same name rule as type 11.
                            if (obj.has("i")) {
                                String code = obj.getString("i");
                                try {
                                    IconResources.Icon ok = IconResources.Icon.valueOf(code);
                                    if (ok != null) {
                                        img = generic5.findViewById(R.id.img);
                                        IconDrawable icon2 = new IconDrawable(this);
                                        icon2.setIcon(ok);
                                        img.setImageDrawable(icon2);
                                        img.setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception ex) {
                                }
                            }
                            // The shared view is attached whether or not the icon is usable, so the
                            // texts of the types that share it still show.
                            if (added17) {
                                column3Layout.addView(generic5, layoutParams);
                            }
                            break;
                        case 18:
                                boolean added18 = false;
                                // Type 18 fills generic5's second text slot.
                                if (generic5 == null) {
                                    generic5 = inflater.inflate(R.layout.area_tipo_tres, null);
                                    added18 = true;
                                }
                                if (obj.has("n")) {
                                    TextView n18 = generic5.findViewById(R.id.tv2n);
                                    n18.setText(obj.getString("n"));
                                    n18.setVisibility(View.VISIBLE);
                                    n18.setTextColor(Color.parseColor(designData.textColor));
                                }
                                if (obj.has("d")) {
                                    TextView d18 = generic5.findViewById(R.id.tv2d);
                                    d18.setText(obj.getString("d"));
                                    d18.setVisibility(View.VISIBLE);
                                    d18.setTextColor(Color.parseColor(designData.textColor));
                                }
                                if (obj.has("v")) {
                                    TextView v18 = generic5.findViewById(R.id.tv2v);
                                    v18.setText(obj.getString("v"));
                                    v18.setVisibility(View.VISIBLE);
                                    v18.setTextColor(Color.parseColor(designData.textColor));
                                }
                                if (added18) {
                                    column3Layout.addView(generic5, layoutParams);
                                }
                            break;
                        case 19:
                            // Type 19 writes into tvCode, which belongs to the activity layout
                            // rather than an inflated area. A tap copies the "v" text to the
                            // clipboard with an empty label and shows a toast.
                            if (obj.has("v")) {
                                final TextView code = findViewById(R.id.tvCode);
                                final String codec = obj.getString("v");
                                code.setText(obj.getString("v"));
                                code.setVisibility(View.VISIBLE);
                                code.setOnClickListener(new SafeClickListener() {
                                    @Override
                                    public void onSafeClick(View v) {
                                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                        // codec is a final local, so the click copies the value as
                                        // it was during this bind.
                                        ClipData clip = ClipData.newPlainText("", codec);
                                        clipboard.setPrimaryClip(clip);
                                        Toast.makeText(MisQRDetailActivity.this, getString(R.string.clipboard_copy), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            break;
                        case 20:
                            boolean added20 = false;
                            // Types 20 and 21 share generic6, built from the cinco layout, in
                            // column 1, using the first and second slot.
                            if (generic6 == null) {
                                generic6 = inflater.inflate(R.layout.area_tipo_cinco, null);
                                added20 = true;
                            }
                            if (obj.has("n")) {
                                TextView n20 = generic6.findViewById(R.id.tv1n);
                                n20.setText(obj.getString("n"));
                                n20.setVisibility(View.VISIBLE);
                                n20.setTextColor(Color.parseColor(designData.textColor));
                            }
                            if (obj.has("d")) {
                                TextView d20 = generic6.findViewById(R.id.tv1d);
                                d20.setText(obj.getString("d"));
                                d20.setVisibility(View.VISIBLE);
                                d20.setTextColor(Color.parseColor(designData.textColor));
                            }
                            if (obj.has("v")) {
                                TextView v20 = generic6.findViewById(R.id.tv1v);
                                v20.setText(obj.getString("v"));
                                v20.setVisibility(View.VISIBLE);
                                v20.setTextColor(Color.parseColor(designData.textColor));
                            }
                            if (added20) {
                                column1Layout.addView(generic6, layoutParams);
                            }
                            break;
                        case 21:
                            boolean added21 = false;
                            if (generic6 == null) {
                                generic6 = inflater.inflate(R.layout.area_tipo_cinco, null);
                                added21 = true;
                            }
                            if (obj.has("n")) {
                                TextView n21 = generic6.findViewById(R.id.tv2n);
                                n21.setText(obj.getString("n"));
                                n21.setVisibility(View.VISIBLE);
                                n21.setTextColor(Color.parseColor(designData.textColor));
                            }
                            if (obj.has("d")) {
                                TextView d21 = generic6.findViewById(R.id.tv2d);
                                d21.setText(obj.getString("d"));
                                d21.setVisibility(View.VISIBLE);
                                d21.setTextColor(Color.parseColor(designData.textColor));
                            }
                            if (obj.has("v")) {
                                TextView v21 = generic6.findViewById(R.id.tv2v);
                                v21.setText(obj.getString("v"));
                                v21.setVisibility(View.VISIBLE);
                                v21.setTextColor(Color.parseColor(designData.textColor));
                            }
                            if (added21) {
                                column1Layout.addView(generic6, layoutParams);
                            }
                            break;
                        case 22:
                            boolean added22 = false;
                            // Types 22 and 23 share generic7 in column 2.
                            if (generic7 == null) {
                                generic7 = inflater.inflate(R.layout.area_tipo_cinco, null);
                                added22 = true;
                            }
                            if (obj.has("n")) {
                                TextView n22 = generic7.findViewById(R.id.tv1n);
                                n22.setText(obj.getString("n"));
                                n22.setVisibility(View.VISIBLE);
                                n22.setTextColor(Color.parseColor(designData.textColor));
                            }
                            if (obj.has("d")) {
                                TextView d22 = generic7.findViewById(R.id.tv1d);
                                d22.setText(obj.getString("d"));
                                d22.setVisibility(View.VISIBLE);
                                d22.setTextColor(Color.parseColor(designData.textColor));
                            }
                            if (obj.has("v")) {
                                TextView v22 = generic7.findViewById(R.id.tv1v);
                                v22.setText(obj.getString("v"));
                                v22.setVisibility(View.VISIBLE);
                                v22.setTextColor(Color.parseColor(designData.textColor));
                            }
                            if (added22) {
                                column2Layout.addView(generic7, layoutParams);
                            }
                            break;
                        case 23:
                            boolean added23 = false;
                            if (generic7 == null) {
                                generic7 = inflater.inflate(R.layout.area_tipo_cinco, null);
                                added23 = true;
                            }
                            if (obj.has("n")) {
                                TextView n23 = generic7.findViewById(R.id.tv2n);
                                n23.setText(obj.getString("n"));
                                n23.setVisibility(View.VISIBLE);
                                n23.setTextColor(Color.parseColor(designData.textColor));
                            }
                            if (obj.has("d")) {
                                TextView d23 = generic7.findViewById(R.id.tv2d);
                                d23.setText(obj.getString("d"));
                                d23.setVisibility(View.VISIBLE);
                                d23.setTextColor(Color.parseColor(designData.textColor));
                            }
                            if (obj.has("v")) {
                                TextView v23 = generic7.findViewById(R.id.tv2v);
                                v23.setText(obj.getString("v"));
                                v23.setVisibility(View.VISIBLE);
                                v23.setTextColor(Color.parseColor(designData.textColor));
                            }
                            if (added23) {
                                column2Layout.addView(generic7, layoutParams);
                            }
                            break;
                        case 24:
                            boolean added24 = false;
                            // Types 24 and 25 share generic8 in column 3.
                            if (generic8 == null) {
                                generic8 = inflater.inflate(R.layout.area_tipo_cinco, null);
                                added24 = true;
                            }
                            if (obj.has("n")) {
                                TextView n24 = generic8.findViewById(R.id.tv1n);
                                n24.setText(obj.getString("n"));
                                n24.setVisibility(View.VISIBLE);
                                n24.setTextColor(Color.parseColor(designData.textColor));
                            }
                            if (obj.has("d")) {
                                TextView d24 = generic8.findViewById(R.id.tv1d);
                                d24.setText(obj.getString("d"));
                                d24.setVisibility(View.VISIBLE);
                                d24.setTextColor(Color.parseColor(designData.textColor));
                            }
                            if (obj.has("v")) {
                                TextView v24 = generic8.findViewById(R.id.tv1v);
                                v24.setText(obj.getString("v"));
                                v24.setVisibility(View.VISIBLE);
                                v24.setTextColor(Color.parseColor(designData.textColor));
                            }
                            if (added24) {
                                column3Layout.addView(generic8, layoutParams);
                            }
                            break;
                        case 25:
                            boolean added25 = false;
                            if (generic8 == null) {
                                generic8 = inflater.inflate(R.layout.area_tipo_cinco, null);
                                added25 = true;
                            }
                            if (obj.has("n")) {
                                TextView n25 = generic8.findViewById(R.id.tv2n);
                                n25.setText(obj.getString("n"));
                                n25.setVisibility(View.VISIBLE);
                                n25.setTextColor(Color.parseColor(designData.textColor));
                            }
                            if (obj.has("d")) {
                                TextView d25 = generic8.findViewById(R.id.tv2d);
                                d25.setText(obj.getString("d"));
                                d25.setVisibility(View.VISIBLE);
                                d25.setTextColor(Color.parseColor(designData.textColor));
                            }
                            if (obj.has("v")) {
                                TextView v25 = generic8.findViewById(R.id.tv2v);
                                v25.setText(obj.getString("v"));
                                v25.setVisibility(View.VISIBLE);
                                v25.setTextColor(Color.parseColor(designData.textColor));
                            }
                            if (added25) {
                                column3Layout.addView(generic8, layoutParams);
                            }
                            break;
                        case 26:
                            boolean added26 = false;
                            // Types 26 and 27 share generic9, built from the seis layout, in
                            // column 1.
                            if (generic9 == null) {
                                generic9 = inflater.inflate(R.layout.area_tipo_seis, null);
                                added26 = true;
                            }
                            if (obj.has("n")) {
                                TextView n26 = generic9.findViewById(R.id.tv1n);
                                n26.setText(obj.getString("n"));
                                n26.setVisibility(View.VISIBLE);
                                n26.setTextColor(Color.parseColor(designData.textColor));
                            }
                            if (obj.has("d")) {
                                TextView d26 = generic9.findViewById(R.id.tv1d);
                                d26.setText(obj.getString("d"));
                                d26.setVisibility(View.VISIBLE);
                                d26.setTextColor(Color.parseColor(designData.textColor));
                            }
                            if (obj.has("v")) {
                                TextView v26 = generic9.findViewById(R.id.tv1v);
                                v26.setText(obj.getString("v"));
                                v26.setVisibility(View.VISIBLE);
                                v26.setTextColor(Color.parseColor(designData.textColor));
                            }
                            if (added26) {
                                column1Layout.addView(generic9, layoutParams);
                            }
                            break;
                        case 27:
                            boolean added27 = false;
                            if (generic9 == null) {
                                generic9 = inflater.inflate(R.layout.area_tipo_seis, null);
                                added27 = true;
                            }
                            if (obj.has("n")) {
                                TextView n27 = generic9.findViewById(R.id.tv2n);
                                n27.setText(obj.getString("n"));
                                n27.setVisibility(View.VISIBLE);
                                n27.setTextColor(Color.parseColor(designData.textColor));
                            }
                            if (obj.has("d")) {
                                TextView d27 = generic9.findViewById(R.id.tv2d);
                                d27.setText(obj.getString("d"));
                                d27.setVisibility(View.VISIBLE);
                                d27.setTextColor(Color.parseColor(designData.textColor));
                            }
                            if (obj.has("v")) {
                                TextView v27 = generic9.findViewById(R.id.tv2v);
                                v27.setText(obj.getString("v"));
                                v27.setVisibility(View.VISIBLE);
                                v27.setTextColor(Color.parseColor(designData.textColor));
                            }
                            if (added27) {
                                column1Layout.addView(generic9, layoutParams);
                            }
                            break;
                        case 28:
                            boolean added28 = false;
                            // Types 28 and 29 share generic10 in column 2.
                            if (generic10 == null) {
                                generic10 = inflater.inflate(R.layout.area_tipo_seis, null);
                                added28 = true;
                            }
                            if (obj.has("n")) {
                                TextView n28 = generic10.findViewById(R.id.tv1n);
                                n28.setText(obj.getString("n"));
                                n28.setVisibility(View.VISIBLE);
                                n28.setTextColor(Color.parseColor(designData.textColor));
                            }
                            if (obj.has("d")) {
                                TextView d28 = generic10.findViewById(R.id.tv1d);
                                d28.setText(obj.getString("d"));
                                d28.setVisibility(View.VISIBLE);
                                d28.setTextColor(Color.parseColor(designData.textColor));
                            }
                            if (obj.has("v")) {
                                TextView v28 = generic10.findViewById(R.id.tv1v);
                                v28.setText(obj.getString("v"));
                                v28.setVisibility(View.VISIBLE);
                                v28.setTextColor(Color.parseColor(designData.textColor));
                            }
                            if (added28) {
                                column2Layout.addView(generic10, layoutParams);
                            }
                            break;
                        case 29:
                            boolean added29 = false;
                            if (generic10 == null) {
                                generic10 = inflater.inflate(R.layout.area_tipo_seis, null);
                                added29 = true;
                            }
                            if (obj.has("n")) {
                                TextView n29 = generic10.findViewById(R.id.tv2n);
                                n29.setText(obj.getString("n"));
                                n29.setVisibility(View.VISIBLE);
                                n29.setTextColor(Color.parseColor(designData.textColor));
                            }
                            if (obj.has("d")) {
                                TextView d29 = generic10.findViewById(R.id.tv2d);
                                d29.setText(obj.getString("d"));
                                d29.setVisibility(View.VISIBLE);
                                d29.setTextColor(Color.parseColor(designData.textColor));
                            }
                            if (obj.has("v")) {
                                TextView v29 = generic10.findViewById(R.id.tv2v);
                                v29.setText(obj.getString("v"));
                                v29.setVisibility(View.VISIBLE);
                                v29.setTextColor(Color.parseColor(designData.textColor));
                            }
                            if (added29) {
                                column2Layout.addView(generic10, layoutParams);
                            }
                            break;
                        case 30:
                            boolean added30 = false;
                            // Types 30 and 31 share generic11 in column 3.
                            if (generic11 == null) {
                                generic11 = inflater.inflate(R.layout.area_tipo_seis, null);
                                added30 = true;
                            }
                            if (obj.has("n")) {
                                TextView n30 = generic11.findViewById(R.id.tv1n);
                                n30.setText(obj.getString("n"));
                                n30.setVisibility(View.VISIBLE);
                                n30.setTextColor(Color.parseColor(designData.textColor));
                            }
                            if (obj.has("d")) {
                                TextView d30 = generic11.findViewById(R.id.tv1d);
                                d30.setText(obj.getString("d"));
                                d30.setVisibility(View.VISIBLE);
                                d30.setTextColor(Color.parseColor(designData.textColor));
                            }
                            if (obj.has("v")) {
                                TextView v30 = generic11.findViewById(R.id.tv1v);
                                v30.setText(obj.getString("v"));
                                v30.setVisibility(View.VISIBLE);
                                v30.setTextColor(Color.parseColor(designData.textColor));
                            }
                            if (added30) {
                                column3Layout.addView(generic11, layoutParams);
                            }
                            break;
                        case 31:
                            boolean added31 = false;
                            if (generic11 == null) {
                                generic11 = inflater.inflate(R.layout.area_tipo_seis, null);
                                added31 = true;
                            }
                            if (obj.has("n")) {
                                TextView n31 = generic11.findViewById(R.id.tv2n);
                                n31.setText(obj.getString("n"));
                                n31.setVisibility(View.VISIBLE);
                                n31.setTextColor(Color.parseColor(designData.textColor));
                            }
                            if (obj.has("d")) {
                                TextView d31 = generic11.findViewById(R.id.tv2d);
                                d31.setText(obj.getString("d"));
                                d31.setVisibility(View.VISIBLE);
                                d31.setTextColor(Color.parseColor(designData.textColor));
                            }
                            if (obj.has("v")) {
                                TextView v31 = generic11.findViewById(R.id.tv2v);
                                v31.setText(obj.getString("v"));
                                v31.setVisibility(View.VISIBLE);
                                v31.setTextColor(Color.parseColor(designData.textColor));
                            }
                            if (added31) {
                                column3Layout.addView(generic11, layoutParams);
                            }
                            break;
                        default:
                            // Types 50 and above each get their own area in the additional
                            // section, showing only "n" and "v" with no design text color. Types
                            // 0, 32 to 49 and below -1 add nothing.
                            if (obj.getInt("a") >= 50) {
                                View noGeneric = inflater.inflate(R.layout.area_tipo_cuatro, null);
                                if (obj.has("n")) {
                                    TextView n2 = noGeneric.findViewById(R.id.tvn);
                                    n2.setText(obj.getString("n"));
                                    n2.setVisibility(View.VISIBLE);
                                }
                                if (obj.has("v")) {
                                    TextView v2 = noGeneric.findViewById(R.id.tvv);
                                    v2.setText(obj.getString("v"));
                                    v2.setVisibility(View.VISIBLE);
                                }
                                additionalContent.addView(noGeneric);
                            }
                            break;
                    }
                }
            }
        } catch (Exception exception) {
        }

        // showExtraInfo alone decides the info button, whatever content was laid out.
        if (showExtraInfo) {
            infoButton.setVisibility(View.VISIBLE);
        } else {
            infoButton.setVisibility(View.GONE);
        }

        // The additional section shows only when some type of 50 or above was laid out.
        if (additionalContent.getChildCount() > 0) {
            additionalInfoLayout.setVisibility(View.VISIBLE);
        } else {
            additionalInfoLayout.setVisibility(View.GONE);
        }

        // The date line is written only when updateDate is set; a formatting failure leaves the
        // previous text.
        if (qrRecord.updateDate != null && !qrRecord.updateDate.isEmpty()) {
            try {
                updateDateText.setText(getString(R.string.updated) + " " + AppUtils.formatDate(qrRecord.updateDate));
            } catch (Exception ex) {
            }
        }
        // Built last, after the areas, so the form reflects savedValues as they are now.
        buildQuestionForms();
    }

    /**
     * Parses the record's questions JSON into formFields and builds one widget group per question
     * in questionContainer. Each call first drops the old widgets, the answer maps and the
     * text-field list, so nothing from an earlier build remains. Prefilled radios and boxes are
     * checked after their listeners are attached, so the prefill also fills the answer maps again.
     */
    private void buildQuestionForms() {
        questionContainer.removeAllViews();
        singleChoiceAnswers.clear();
        multiChoiceAnswers.clear();
        textInputs.clear();
        try {
            // A new list on each call. If parsing throws partway, formFields keeps the questions
            // parsed before the failure and no widgets are built.
            formFields = new ArrayList<>();
            if (qrRecord != null && qrRecord.questions != null) {
                JSONArray qs = new JSONArray(qrRecord.questions);
                for (int i = 0; i < qs.length(); i++) {
                    final Question2 qr = new Question2();
                    final JSONObject qObj = qs.getJSONObject(i);

                    // "id" is required; a question without it throws JSONException, which stops
                    // both parsing and building.
                    qr.id = qObj.getInt("id");

                    // desc.te
                    if (qObj.has("te")) {
                        qr.inputType = qObj.getInt("te");
                    }
                    // desc.p
                    if (qObj.has("p")) {
                        qr.title = qObj.getString("p");
                    }

                    // desc.d
                    if (qObj.has("d")) {
                        qr.description = qObj.getString("d");
                    }

                    // desc.t
                    if (qObj.has("t")) {
                        qr.type = qObj.getInt("t");
                    }

                    // desc.o
                    if (qObj.has("o")) {
                        qr.required = qObj.getInt("o");
                    }

                    // desc.pattern
                    if (qObj.has("pattern")) {
                        qr.pattern = qObj.getString("pattern");
                    } else if (qObj.has("v")) {
                        // Without "pattern", the "v" text is used as the pattern.
                        // JSONObject.getString on a JSON null gives the text "null", which
                        // collectAnswers treats as no pattern.
                        qr.pattern = qObj.getString("v");
                    }

                    // desc.os
                    if (qObj.has("os")) {
                        final JSONArray os = qObj.getJSONArray("os");
                        for (int j = 0; j < os.length(); j++) {
                            final Option2 option = new Option2();
                            final JSONObject oObj = os.getJSONObject(j);
                            // Each option needs "id" and "l"; the option id later becomes the
                            // widget's view id.
                            option.id = oObj.getInt("id");
                            option.label = oObj.getString("l");
                            qr.options.add(option);
                        }
                    }
                    formFields.add(qr);
                }
            }

            for (int i = 0; i < formFields.size(); i++) {
                final Question2 question = formFields.get(i);

                // UNDERSTAND TYPES
                // 0 - Selección de un elemento
                // 1 - Selección de multiples elementos
                // 2 - Texto
                // 3 - Texto multilinea
                // 4 - Texto con escáner

                switch (question.type) {
                    // Type 2 is a single-line text field. The EditText takes the question id as
                    // view id and the pattern as tag, which collectAnswers reads back.
                    case 2:
                        final TextInputLayout InpLayoutName;
                        final EditText editText;

                        InpLayoutName = new TextInputLayout(this);
                        editText = new EditText(this);

                        editText.setId(question.id);
                        editText.setTag(question.pattern);
                        // te values 0 to 5 choose the keyboard class. Value 6 only adds an
                        // all-caps filter and keeps the default input type, and any other value
                        // also keeps the default.
                        switch (question.inputType) {
                            case 0:
                                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                                break;
                            case 1:
                                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                                break;
                            case 2:
                                editText.setInputType(InputType.TYPE_CLASS_PHONE);
                                break;
                            case 3:
                                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                                break;
                            case 4:
                                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                break;
                            case 5:
                                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                                break;
                            case 6:
                                editText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
                                break;
                        }
                        DisplayInfo display = DisplayInfo.getInstance();
                        // 320 dpi is the xhdpi bucket: denser screens get 18 sp text and others 16
                        // sp.
                        if (display.metrics.densityDpi >= 320) {
                            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        } else {
                            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        }
                        InpLayoutName.addView(editText);
                        InpLayoutName.setHint(question.title);
                        // A saved value prefills the field only when it is non-empty.
                        if (savedValues.containsKey(question.id)) {
                            String value = savedValues.get(question.id);
                            if (!value.isEmpty()) {
                                editText.setText(value);
                            }
                        }
                        // Fields are added to textInputs in form order, so validation stops at the
                        // first failing field from the top.
                        textInputs.add(editText);
                        LinearLayout.LayoutParams questionLayoutParam = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                1);

                        questionLayoutParam.bottomMargin = xLargeMargin;
                        // The negative left margin of smallMargin shifts the field 5 dp to the
                        // left.
                        questionLayoutParam.leftMargin = -smallMargin;
                        questionLayoutParam.topMargin = smallMargin;
                        questionContainer.addView(InpLayoutName, questionLayoutParam);

                        LinearLayout.LayoutParams questionDescParam = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                1);

                        questionDescParam.bottomMargin = largeMargin;
                        questionDescParam.leftMargin = 0;
                        questionDescParam.rightMargin = 0;
                        // The description's negative top margin cancels the field's bottom margin.
                        // 20 dp below the field minus 20 dp above the text puts the text right
                        // under the field, followed by 15 dp of space.
                        questionDescParam.topMargin = -xLargeMargin;

                        if (!question.description.isEmpty()) {
                            final TextView tv = new TextView(this);
                            tv.setText(question.description);
                            tv.setLayoutParams(questionDescParam);
                            if (display.metrics.densityDpi >= 320) {
                                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            } else {
                                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            }
                            tv.setTextColor(getResources().getColor(R.color.hintColorClaro));
                            questionContainer.addView(tv);
                        }

                        break;
                    // Type 3 is multiline text. It has no input-type switch, it wraps text, and
                    // the IME flag keeps the enter key from turning into an action button.
                    case 3:
                        final TextInputLayout InpLayoutName2;
                        final EditText editText2;

                        InpLayoutName2 = new TextInputLayout(this);
                        editText2 = new EditText(this);

                        editText2.setId(question.id);
                        editText2.setTag(question.pattern);
                        editText2.setSingleLine(false);
                        editText2.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                        DisplayInfo display2 = DisplayInfo.getInstance();
                        if (display2.metrics.densityDpi >= 320) {
                            editText2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        } else {
                            editText2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        }
                        InpLayoutName2.addView(editText2);
                        InpLayoutName2.setHint(question.title);
                        if (savedValues.containsKey(question.id)) {
                            String value = savedValues.get(question.id);
                            if (!value.isEmpty()) {
                                editText2.setText(value);
                            }
                        }

                        textInputs.add(editText2);

                        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                1);

                        // Same spacing as type 2, except the field has no top margin.
                        layoutParams1.bottomMargin = xLargeMargin;
                        layoutParams1.leftMargin = -smallMargin;
                        questionContainer.addView(InpLayoutName2, layoutParams1);

                        LinearLayout.LayoutParams questionDescParamLay2 = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                1);

                        questionDescParamLay2.bottomMargin = largeMargin;
                        questionDescParamLay2.leftMargin = 0;
                        questionDescParamLay2.rightMargin = 0;
                        questionDescParamLay2.topMargin = -xLargeMargin;

                        if (!question.description.isEmpty()) {
                            final TextView tv = new TextView(this);
                            tv.setText(question.description);
                            tv.setLayoutParams(questionDescParamLay2);
                            if (display2.metrics.densityDpi >= 320) {
                                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            } else {
                                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            }
                            tv.setTextColor(getResources().getColor(R.color.hintColorClaro));
                            questionContainer.addView(tv);
                        }
                        break;
                    // Type 0 is a single choice: optional title and description labels, then a
                    // RadioGroup that is added only when the question has options.
                    case 0:
                        if (!question.title.isEmpty()) {
                            final TextView tv = new TextView(this);
                            DisplayInfo display3 = DisplayInfo.getInstance();
                            if (display3.metrics.densityDpi >= 320) {
                                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                            } else {
                                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            }
                            tv.setTextColor(getResources().getColor(R.color.hintColor));
                            tv.setText(question.title);
                            questionContainer.addView(tv);
                        }
                        if (!question.description.isEmpty()) {
                            final TextView tv = new TextView(this);
                            tv.setText(question.description);
                            DisplayInfo display4 = DisplayInfo.getInstance();
                            if (display4.metrics.densityDpi >= 320) {
                                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            } else {
                                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            }
                            tv.setTextColor(getResources().getColor(R.color.hintColorClaro));
                            questionContainer.addView(tv);
                        }

                        if (!question.options.isEmpty()) {
                            final RadioGroup radioGroup;
                            radioGroup = new RadioGroup(this);
                            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(RadioGroup group, int checkedId) {
                                    // Button ids are option ids, so checkedId is the chosen option
                                    // id. rb is null when the group is cleared, and the map entry
                                    // is then kept as it was.
                                    final RadioButton rb = (RadioButton) group.findViewById(checkedId);

                                    if (rb != null) {
                                        final ChoiceValue value = new ChoiceValue();
                                        value.id = question.id;
                                        value.value = String.valueOf(checkedId);
                                        value.label = rb.getText().toString();
                                        // Replaces any earlier choice for this question; value
                                        // holds the option id as text, and label holds the option
                                        // text.
                                        singleChoiceAnswers.put(question.id, value);
                                    }
                                }
                            });
                            for (int j = 0; j < question.options.size(); j++) {
                                final Option2 option = question.options.get(j);
                                final RadioButton rb = new AppCompatRadioButton(this);
                                rb.setText(option.label);
                                // The view id equals the option id; the group listener and the
                                // prefill below both depend on this.
                                rb.setId(option.id);
                                rb.setTextColor(AppCompatResources.getColorStateList(this, R.color.textColor));
                                radioGroup.addView(rb);

                                if (savedValues.containsKey(question.id)) {
                                    try {
                                        // The saved text must be a number; it is compared with
                                        // each option id, and a non-numeric value is dropped by
                                        // the catch.
                                        int savedVal = Integer.parseInt(savedValues.get(question.id));
                                        if (savedVal == option.id) {
                                            rb.setChecked(true);
                                        }
                                    } catch (Exception ex) {
                                    }
                                }
                            }
                            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    1);

                            layoutParams2.topMargin = mediumMargin;
                            layoutParams2.bottomMargin = xLargeMargin;
                            questionContainer.addView(radioGroup, layoutParams2);
                        }

                        break;
                    // Type 1 is a multiple choice: labels as in type 0, then a vertical column of
                    // checkboxes, added only when options exist.
                    case 1:
                        if (!question.title.isEmpty()) {
                            final TextView tv = new TextView(this);
                            tv.setText(question.title);
                            DisplayInfo display5 = DisplayInfo.getInstance();
                            if (display5.metrics.densityDpi >= 320) {
                                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                            } else {
                                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            }
                            tv.setTextColor(getResources().getColor(R.color.hintColor));
                            questionContainer.addView(tv);
                        }
                        if (!question.description.isEmpty()) {
                            final TextView tv = new TextView(this);
                            tv.setText(question.description);
                            DisplayInfo display6 = DisplayInfo.getInstance();
                            if (display6.metrics.densityDpi >= 320) {
                                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            } else {
                                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            }
                            tv.setTextColor(getResources().getColor(R.color.hintColorClaro));
                            questionContainer.addView(tv);
                        }

                        if (!question.options.isEmpty()) {
                            final LinearLayout wrapContent;
                            wrapContent = new LinearLayout(this);
                            wrapContent.setOrientation(LinearLayout.VERTICAL);
                            for (int j = 0; j < question.options.size(); j++) {
                                final Option2 option = question.options.get(j);
                                final CheckBox cb = new CheckBox(this);
                                cb.setText(option.label);
                                cb.setId(option.id);
                                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        // Takes the existing list for this question, or a new one
                                        // when none is stored yet.
                                        List<ChoiceValue> values = multiChoiceAnswers.get(question.id);

                                        if (values == null) {
                                            values = new ArrayList<>();
                                        }
                                        ChoiceValue value = new ChoiceValue();
                                        // A probe holding only the box id; contains and remove
                                        // compare it with the stored entries through
                                        // ChoiceValue.equals.
                                        value.id = buttonView.getId();

                                        if (isChecked) {
                                            if (!values.contains(value)) {
                                                value = new ChoiceValue();
                                                value.id = buttonView.getId();
                                                value.value = String.valueOf(buttonView.getId());
                                                value.label = buttonView.getText().toString();
                                                values.add(value);
                                            }
                                        } else {
                                            values.remove(value);
                                        }
                                        // The list is stored even when empty, which is how
                                        // collectAnswers tells that a required question was
                                        // unchecked back to nothing.
                                        multiChoiceAnswers.put(question.id, values);
                                    }
                                });
                                if (savedValues.containsKey(question.id)) {
                                    try {
                                        // The saved text is a JSON array. collectAnswers writes
                                        // the ids as strings, for example ["3","7"], and getInt
                                        // converts each back, so options 3 and 7 get checked.
                                        // Checking a box here also runs the listener above.
                                        String str = savedValues.get(question.id);
                                        JSONArray jsonArray = new JSONArray(str);
                                        for (int k = 0; k < jsonArray.length(); k++) {
                                            int savedVal = jsonArray.getInt(k);
                                            if (savedVal == option.id) {
                                                cb.setChecked(true);
                                            }
                                        }

                                    } catch (Exception ex) {
                                    }
                                }
                                cb.setTextColor(AppCompatResources.getColorStateList(this, R.color.textColor));
                                wrapContent.addView(cb);
                            }
                            LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    1);

                            layoutParams3.topMargin = mediumMargin;
                            layoutParams3.bottomMargin = xLargeMargin;
                            questionContainer.addView(wrapContent, layoutParams3);

                            if (multiChoiceAnswers.get(question.id) != null) {
                                multiChoiceAnswers.put(question.id, multiChoiceAnswers.get(question.id));
                            }
                        }
                        break;
                    // Type 4 is text with a scanner: an inflated layout holding a text field and a
                    // scan icon. The field takes the id, pattern tag and saved value in the same
                    // way as type 2.
                    case 4:
                        final LinearLayout InpLayoutName4;
                        InpLayoutName4 = (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.text_input_for_scanner_layout_view, null, false);

                        TextInputLayout layout = InpLayoutName4.findViewById(R.id.InpLayoutName);
                        final EditText editText4 = InpLayoutName4.findViewById(R.id.editText);

                        editText4.setId(question.id);
                        editText4.setTag(question.pattern);
                        textInputs.add(editText4);
                        if (savedValues.containsKey(question.id)) {
                            String value = savedValues.get(question.id);
                            if (!value.isEmpty()) {
                                // When AppUtils.isEncoded accepts the saved value, the raw value
                                // is kept under the scanner_id tag and the field shows
                                // AppUtils.decode of it. collectAnswers puts the raw value back if
                                // the text is unchanged.
                                if (AppUtils.isEncoded(value)) {
                                    editText4.setTag(R.string.scanner_id, value);
                                    value = AppUtils.decode(value, null);
                                }
                                editText4.setText(value);
                            }
                        }
                        ImageView qr_imageView = InpLayoutName4.findViewById(R.id.imageView_qr);

                        qr_imageView.setOnClickListener(new SafeClickListener() {
                            @Override
                            public void onSafeClick(View v) {
                                // pendingScanInput is set before launch, so onActivityResult knows
                                // which field to fill.
                                Intent myIntent = new Intent(MisQRDetailActivity.this, QrScannerExtraInfoActivity.class);
                                pendingScanInput = editText4;
                                startActivityForResult(myIntent, BARCODE_INFO);
                            }
                        });
                        IconDrawable icon5 = new IconDrawable(this);
                        icon5.setIcon(IconResources.Icon.ic_scaner_lite);
                        icon5.setColor(getResources().getColor(R.color.special_grupo));
                        icon5.setSizeDp(36);
                        qr_imageView.setImageDrawable(icon5);
                        layout.setHint(question.title);

                        LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                1);

                        layoutParams4.bottomMargin = xLargeMargin;
                        questionContainer.addView(InpLayoutName4, layoutParams4);

                        LinearLayout.LayoutParams questionDescParam2 = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                1);

                        questionDescParam2.bottomMargin = largeMargin;
                        questionDescParam2.leftMargin = 0;
                        questionDescParam2.rightMargin = 0;
                        questionDescParam2.topMargin = -xLargeMargin;

                        if (!question.description.isEmpty()) {
                            final TextView tv = new TextView(this);
                            tv.setText(question.description);
                            tv.setLayoutParams(questionDescParam2);
                            DisplayInfo display7 = DisplayInfo.getInstance();
                            if (display7.metrics.densityDpi >= 320) {
                                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            } else {
                                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            }
                            tv.setTextColor(getResources().getColor(R.color.hintColorClaro));
                            questionContainer.addView(tv);
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        // The section shows only when some question produced a widget.
        questionLayout.setVisibility(questionContainer.getChildCount() > 0 ? View.VISIBLE : View.GONE);
        // Focus goes back to the panel container after fields are added.
        extraInfoLayout.requestFocus();
    }

    /**
     * Validates every answer and, on success, rebuilds the answers JSON array with text fields
     * first, then single-choice and then multiple-choice entries. It returns false at the first
     * failure, showing a message and focusing the field only when showErrors is true, and qrRecord
     * is left untouched. On success it sets dirty, hasUnsavedChanges and qrRecord.answers.
     */
    private boolean collectAnswers(boolean showErrors) {
        final JSONArray answers;

        answers = new JSONArray();
        for (int j = 0; j < textInputs.size(); j++) {
            final JSONObject answer;
            final String type_pattern;
            final String value_;
            final String value;
            final String scanner_id;

            type_pattern = (String) textInputs.get(j).getTag();
            value_ = textInputs.get(j).getText().toString();
            scanner_id = (String) textInputs.get(j).getTag(R.string.scanner_id);
            // The raw scanned value is kept only while the field still shows its decoded form. If
            // the tag holds raw text R and the field reads decode(R), R is stored; once the user
            // edits the field, the typed text is stored instead.
            value = scanner_id != null && !scanner_id.isEmpty() && value_.equals(AppUtils.decode(scanner_id, null)) ? scanner_id : value_;

            if (isRequiredField(textInputs.get(j).getId())) {
                // A pattern counts only when it is non-null, non-empty and not the text "null". A
                // required field with a pattern must match it in full; without one, it only needs
                // to be non-empty.
                if (type_pattern != null && !type_pattern.isEmpty() && !type_pattern.contentEquals("null")) {
                    final boolean res;
                    res = matchesPattern(type_pattern, value);
                    if (!res) {
                        if (showErrors) {
                            AppUtils.showMessage(this, getString(R.string.validate_general));
                            textInputs.get(j).requestFocus();
                        }
                        return false;
                    }
                } else {
                    if (value.isEmpty()) {
                        if (showErrors) {
                            AppUtils.showMessage(this, getString(R.string.validate_general));
                            textInputs.get(j).requestFocus();
                        }
                        return false;
                    }
                }
            } else {
                // An optional field is checked against its pattern only when it has text. Empty
                // optional fields pass and are still stored as empty strings.
                if (!value.isEmpty()) {
                    if (type_pattern != null && !type_pattern.isEmpty() && !type_pattern.contentEquals("null")) {
                        final boolean res;
                        res = matchesPattern(type_pattern, value);
                        if (!res) {
                            if (showErrors) {
                                AppUtils.showMessage(this, getString(R.string.validate_general));
                                textInputs.get(j).requestFocus();
                            }
                            return false;
                        }
                    }
                }
            }
            // Text answers carry only "id" and "v".
            answer = new JSONObject();
            try {
                answer.put("id", textInputs.get(j).getId());
                answer.put("v", value);
            } catch (final JSONException ex) {
            }
            answers.put(answer);
        }
        if (singleChoiceAnswers != null) {
            // Choice answers also carry "vs", the selected label. A required entry fails only when
            // its value text is empty.
            for (final Map.Entry<Integer, ChoiceValue> entry : singleChoiceAnswers.entrySet()) {
                final JSONObject answer;

                answer = new JSONObject();
                try {
                    answer.put("id", entry.getKey());
                    final ChoiceValue value = entry.getValue();
                    if (isRequiredField(entry.getKey())) {
                        if (value.value.isEmpty()) {
                            if (showErrors) {
                                AppUtils.showMessage(this, getString(R.string.validate_empty));
                            }
                            return false;
                        }
                    }
                    answer.put("v", value.value);
                    answer.put("vs", value.label);
                } catch (final JSONException ex) {
                }
                answers.put(answer);
            }
        }
        // A required choice question that was never touched has no entry in its map, so the loops
        // below never see it; it is unanswered all the same.
        if (formFields != null) {
            for (Question2 question : formFields) {
                if (question.required == 1 && !question.options.isEmpty()
                        && ((question.type == 0 && !singleChoiceAnswers.containsKey(question.id))
                        || (question.type == 1 && !multiChoiceAnswers.containsKey(question.id)))) {
                    if (showErrors) {
                        AppUtils.showMessage(this, getString(R.string.validate_empty));
                    }
                    return false;
                }
            }
        }
        if (multiChoiceAnswers != null) {
            for (final Map.Entry<Integer, List<ChoiceValue>> entry : multiChoiceAnswers.entrySet()) {
                // A required multiple-choice question fails when its list is empty, which happens
                // after every checked box is unchecked again. A question whose boxes were never
                // touched has no entry in this map and is caught above.
                if (isRequiredField(entry.getKey())) {
                    if (entry.getValue() == null) {
                        if (showErrors) {
                            AppUtils.showMessage(this, getString(R.string.validate_empty));
                        }
                        return false;
                    } else if (entry.getValue().size() == 0) {
                        if (showErrors) {
                            AppUtils.showMessage(this, getString(R.string.validate_empty));
                        }
                        return false;
                    }
                }
                // Entries whose list is null are left out of the JSON.
                if (entry == null || entry.getValue() == null) {
                    continue;
                }
                final JSONObject answer;

                answer = new JSONObject();
                try {
                    answer.put("id", entry.getKey());
                    final List<ChoiceValue> values = entry.getValue();
                    // "v" becomes an array of option ids as strings, and "vs" the labels joined by
                    // " - ". For example, boxes Red (id 3) and Blue (id 7) give ["3","7"] and "Red
                    // - Blue".
                    final JSONArray ids = new JSONArray();
                    String labels = "";
                    for (int i = 0; i < values.size(); i++) {
                        ids.put(i, values.get(i).value);
                        if (!labels.isEmpty()) {
                            labels = labels.concat(" - ");
                        }
                        labels = labels.concat(values.get(i).label);
                    }
                    answer.put("v", ids);
                    answer.put("vs", labels);
                } catch (final JSONException ex) {
                }
                answers.put(answer);
            }
        }
        // The record is dirty when the collected answers differ from the stored answer text, or,
        // if they don't, when the public flag changed since load or the last save. For example,
        // stored [{"id":4,"v":"ab"}] with the field now reading "abc" gives dirty 1. The same text
        // with isPublic still equal to initialPublicState and no unsaved change from an earlier
        // collect gives dirty 0. An empty answers array is
        // never a change by itself, but a changed public flag still makes the record dirty.
        if (answers.length() > 0 && !qrRecord.answers.contentEquals(answers.toString())) {
            qrRecord.dirty = 1;
            hasUnsavedChanges = true;
        } else if (initialPublicState == qrRecord.isPublic && !hasUnsavedChanges) {
            qrRecord.dirty = 0;
            hasUnsavedChanges = false;
        } else {
            qrRecord.dirty = 1;
            hasUnsavedChanges = true;
        }
        // The answers are stored even when unchanged or empty, so an empty result becomes "[]".
        qrRecord.answers = answers.toString();
        return true;
    }

    /**
     * Returns true when any question in formFields with this id has required 1. An id that matches
     * nothing, or matches only questions without the flag, gives false. formFields must already be
     * built.
     */
    private boolean isRequiredField(final Integer id) {
        for (Question2 question : formFields) {
            if (question.id == id) {
                if (question.required == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compiles the pattern on each call and requires the whole value to match, not just a part.
     * For example, "[0-9]+" accepts "123" but rejects "12a". An invalid pattern throws
     * PatternSyntaxException, which reaches the caller.
     */
    private boolean matchesPattern(String type_pattern, String value) {
        Pattern patt = Pattern.compile(type_pattern);
        Matcher m = patt.matcher(value);
        return m.matches();
    }

    /**
     * Marks the record pending when any question with an "o" key has no saved answer. Only the
     * key's presence is checked, not its value. The database status is written only on the change
     * from 0, while the in-memory status becomes 1 either way. A parse failure stops the scan
     * silently.
     */
    private void markPendingQuestions() {
        if (qrRecord.questions != null && !qrRecord.questions.isEmpty()) {
            try {
                JSONArray sttsArray = new JSONArray(qrRecord.questions);
                for (int i = 0; i < sttsArray.length(); i++) {
                    JSONObject objx = sttsArray.getJSONObject(i);
                    if (objx.has("o") && objx.has("id") && !savedValues.containsKey(objx.get("id"))) {
                        if (qrRecord.status == 0) {
                            DatabaseProvider.getInstance(MisQRDetailActivity.this).getDao().updateStatus(qrRecord.id, 1);
                        }
                        qrRecord.status = 1;
                    }
                }
            } catch (Exception ex) {
            }
        }
    }
    /**
     * Copies each stored answer's "v" into savedValues by question id. Entries are added or
     * replaced but never removed here. getString turns a stored array into its JSON text, which is
     * the form the multiple-choice prefill parses. A malformed entry stops the loop and keeps the
     * entries read before it.
     */
    private void loadSavedValues() {
        if (qrRecord != null && qrRecord.answers != null && !qrRecord.answers.isEmpty()) {
            try {
                JSONArray answrs = new JSONArray(qrRecord.answers);
                for (int i = 0; i < answrs.length(); i++) {
                    JSONObject objx = answrs.getJSONObject(i);
                    int qid = objx.getInt("id");
                    String value = objx.getString("v");
                    savedValues.put(qid, value);
                }

            } catch (JSONException ex) {
            }
        }
    }

    /**
     * Asks before deleting. Confirming removes the record from the database, finishes the activity
     * and starts the sync service unless UploadState reports an upload running; a failure to start
     * the service is ignored.
     */
    private void confirmDelete() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MisQRDetailActivity.this);
        dialogBuilder.setTitle(getString(R.string.delete_title));
        dialogBuilder.setMessage(getString(R.string.delete_qr));
        dialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                DatabaseProvider.getInstance(MisQRDetailActivity.this).getDao().deleteQr(qrRecord.id);
                finish();
                if (!UploadState.getInstance().running) {
                    try {
                        Intent syncIntent = new Intent(MisQRDetailActivity.this, synQrService.class);
                        startService(syncIntent);
                    } catch (Exception ex) {
                    }
                }
            }
        });
        dialogBuilder.show();
    }

    /**
     * Called from onBackPressed when neither the overlay nor the content panel is showing. It
     * collects answers, which updates the record's answers and dirty state when they are valid,
     * then picks a path: status 1 offers delete or cancel, unsaved changes offer save or discard,
     * and otherwise it slides back at once.
     */
    private void confirmExit(boolean showErrors) {
        if (!collectAnswers(showErrors)) {
            // A failed validation still counts as unsaved, so the save-or-discard dialog appears.
            hasUnsavedChanges = true;
        }
        final AlertDialog alertDialog;
        AlertDialog.Builder dialogBuilder;
        if (qrRecord.status == 1) {
            // required answers are still missing
            dialogBuilder = new AlertDialog.Builder(MisQRDetailActivity.this);
            dialogBuilder.setMessage(getString(R.string.if_not_fill_lose));
            // The negative button deletes the record the same way confirmDelete does; the positive
            // button only closes the dialog.
            dialogBuilder.setNegativeButton(R.string.delete_title, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    DatabaseProvider.getInstance(MisQRDetailActivity.this).getDao().deleteQr(qrRecord.id);
                    finish();
                    if (!UploadState.getInstance().running) {
                        try {
                            Intent syncIntent = new Intent(MisQRDetailActivity.this, synQrService.class);
                            startService(syncIntent);
                        } catch (Exception ex) {
                        }
                    }
                }
            });
            dialogBuilder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            alertDialog = dialogBuilder.create();
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    // The delete button is colored in the show listener, once the dialog's buttons
                    // exist.
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.global));
                }
            });
            alertDialog.show();
            return;
        }
        if (hasUnsavedChanges) {
            // there are unsaved changes
            dialogBuilder = new AlertDialog.Builder(MisQRDetailActivity.this);
            dialogBuilder.setMessage(getString(R.string.if_not_save_lose));
            // Discard just slides back. The edits stay in the widgets and in qrRecord's in-memory
            // fields, but nothing is written to the database.
            dialogBuilder.setNegativeButton(R.string.not_save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    toggleExtraInfo();
                }
            });
            dialogBuilder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Saves, then slides; the slide runs even when saveRecord stopped on a
                    // validation error.
                    saveRecord();
                    toggleExtraInfo();
                }
            });
            alertDialog = dialogBuilder.create();
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    // The save button is colored once the dialog shows, as in the delete dialog.
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.global));
                }
            });
            alertDialog.show();
        } else {
            toggleExtraInfo();
        }
    }

    /**
     * Rotates the overlay QR by 90 degrees, or back to 0 when upright is requested and the image
     * is currently rotated. A non-square view is scaled by its own aspect ratio divided by the
     * screen's. For example, a 1000×500 view on a 1080×1920 portrait screen gives 2 / 1.78, about
     * 1.125. A square view keeps its current scale.
     */
    private void rotateBigQr() {
        if (uprightOrientation && qrBigImage.getRotation() != 0f) {
            qrBigImage.setRotation(0);
            qrBigImage.setScaleX(1);
            qrBigImage.setScaleY(1);
        } else {
            final DisplayMetrics metrics = getResources().getDisplayMetrics();

            qrBigImage.setRotation(90);
            final float imageRatio = (float) qrBigImage.getWidth() / qrBigImage.getHeight();

            if (imageRatio != 1) {
                final float screenRatio = (float) metrics.heightPixels / metrics.widthPixels;
                final float scale = imageRatio / screenRatio;

                qrBigImage.setScaleX(scale);
                qrBigImage.setScaleY(scale);
            }
        }
    }

    /**
     * Forces full window brightness after remembering the previous value, then opens the overlay
     * and hides the info button, saving its visibility for hideBigQr. Brightness errors are
     * ignored.
     */
    private void showBigQr() {
        // = max brightness
        try {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            // WindowManager reports brightness -1 when the window follows the system setting; that
            // value is saved and restored unchanged.
            originalBrightness = layoutParams.screenBrightness;
            layoutParams.screenBrightness = 1;
            getWindow().setAttributes(layoutParams);
        } catch (Exception ex) {
        }
        qrBigImgLayout.setVisibility(View.VISIBLE);
        savedQrVisibility = infoButton.getVisibility();
        infoButton.setVisibility(View.GONE);
    }

    /**
     * Restores the saved brightness, closes the overlay, and shows the info button again only if
     * it was visible when the overlay opened.
     */
    private void hideBigQr() {
        // restore brightness
        try {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.screenBrightness = originalBrightness;
            getWindow().setAttributes(layoutParams);
        } catch (Exception ex) {
        }
        qrBigImgLayout.setVisibility(View.GONE);
        if (savedQrVisibility == View.VISIBLE) {
            infoButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Validates and stores. On failure, collectAnswers has already shown a message and nothing is
     * written. On success the record is prepared, stamped, rebound and written with status 0, the
     * public-flag snapshot is reset, and the sync service starts when the record is dirty and no
     * upload is running.
     */
    private void saveRecord() {
        if (!collectAnswers(true)) {
            return;
        }
        RecordUtils.prepare(qrRecord);

        qrRecord.updateDate = AppUtils.getCurrentDate();

        // refresh saved values after save record
        loadSavedValues();

        // Rebinding rebuilds the form from the refreshed savedValues, so the widgets and answer
        // maps match what was just saved.
        bindRecordViews();
        // Status drops to 0 after bindRecordViews, so saving clears any pending mark.
        qrRecord.status = 0;
        initialPublicState = qrRecord.isPublic;
        DatabaseProvider.getInstance(MisQRDetailActivity.this).getDao().updateQr(qrRecord);

        AppUtils.showMessage(MisQRDetailActivity.this, getString(R.string.SUCCESSFULLY_UPDATE));
        // updateDate must be digits that fit an int; Integer.parseInt throws otherwise.
        AppUtils.saveInt(this, "syncMisQr", Integer.parseInt(qrRecord.updateDate));
        hasUnsavedChanges = false;
        // A record whose answers and public flag did not change keeps dirty 0 and starts no sync.
        if (qrRecord.dirty == 1) {
            if (!UploadState.getInstance().running) {
                try {
                    Intent syncIntent = new Intent(MisQRDetailActivity.this, synQrService.class);
                    startService(syncIntent);
                } catch (Exception ex) {
                }
            }
        }
        // additionalInfoLayout collapses after every successful save.
        AppUtils.collapseView(additionalInfoLayout);
    }

    /**
     * Loader callback: stops the spinner, reloads the record by id from the database and rebinds
     * it. A record that no longer exists ends the screen through onQrDeleted.
     */
    @Override
    public void onDataRefreshed() {
        swipeRefresh.setRefreshing(false);
        if (qrRecord != null) {
            qrRecord = DatabaseProvider.getInstance(this).getDao().findQr(qrRecord.id);
        }
        if (qrRecord != null) {
            bindRecord();
        } else {
            onQrDeleted();
        }
    }

    @Override
    public void onRefresh() {
        // The spinner stops at once rather than waiting for the loader.
        swipeRefresh.setRefreshing(false);
        // Reloads the record; the loader answers through onDataRefreshed, or onQrDeleted when the
        // record is gone.
        MisQrLoader.getInstance(veQrApp.getAppContext()).load(this, qrRecord.id);
    }

    /**
     * Handles only scanner results with RESULT_OK. The "barcode" extra goes into the pending
     * field, and the scanner_id tag gets the raw value when AppUtils.isEncoded accepts it, or an
     * empty string otherwise, so collectAnswers stores the raw value only for encoded scans. The
     * field then shows the decoded text with the cursor at its end.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BARCODE_INFO) {
            if (resultCode == Activity.RESULT_OK) {
                String result = data.getExtras().getString("barcode");
                if (pendingScanInput != null) {
                    pendingScanInput.setText(result);
                    if (AppUtils.isEncoded(result)) {
                        pendingScanInput.setTag(R.string.scanner_id, result);
                        result = AppUtils.decode(result, null);
                    } else {
                        pendingScanInput.setTag(R.string.scanner_id, "");
                    }
                    pendingScanInput.setText(result);
                    pendingScanInput.requestFocus();
                    pendingScanInput.setSelection(pendingScanInput.getText().toString().length());
                }
            }
        }
    }

    /**
     * Runs the slide with the same direction rule as the info button.
     */
    private void toggleExtraInfo() {
        if (contentLayout.getVisibility() == View.GONE) {
            slideAnimation.animate(1);
        } else if (contentLayout.getVisibility() == View.VISIBLE && slideAnimation.getTarget() == contentLayout) {
            slideAnimation.animate(0);
        }
        cardView.startAnimation(slideAnimation);
    }

    /**
     * Back closes the big QR first. From the content panel it leaves normally; from the extra-info
     * panel it goes through confirmExit without validation messages.
     */
    @Override
    public void onBackPressed() {
        if (qrBigImgLayout.getVisibility() == View.VISIBLE) {
            hideBigQr();
        } else if (contentLayout.getVisibility() == View.VISIBLE || slideAnimation.getTarget() == contentLayout) {
            super.onBackPressed();
            finish();
        } else {
            confirmExit(false);
        }
    }

    /**
     * A share request reloads the record through the same loader call as a pull to refresh.
     */
    @Override
    public void onShareRequested() {
        final MisQrLoader loader = MisQrLoader.getInstance(veQrApp.getAppContext());
        loader.load(this, qrRecord.id);
    }

    /**
     * Also reached from initState before any view is set up, so it touches no views. The toast
     * uses the application context rather than this activity, which finish then closes.
     */
    @Override
    public void onQrDeleted() {
        Toast.makeText(veQrApp.getAppContext(),getString(R.string.delete_from_server),Toast.LENGTH_SHORT).show();
        finish();
    }

}
