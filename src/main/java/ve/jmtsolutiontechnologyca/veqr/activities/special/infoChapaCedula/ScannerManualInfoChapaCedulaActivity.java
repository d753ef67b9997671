/*
 * Collects a plate or card code and an identity-card number typed by hand, checks them against the
 * register's configured rules, and hands them to InfoChapaCedulaActivity. Submitting reads and
 * validates the fields. It then finds the holder's name in the local NameRecord cache or, if the
 * cache has none and a network is available, asks the service for it on a background task. Either
 * way it ends in a confirmation dialog, and accepting that dialog starts the info screen. Fields
 * hold the typed values and the name between the lookup task and the dialog, and onCreate must
 * load the register model before any view code runs, because nearly every view step reads its
 * config.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.infoChapaCedula;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.model.NameRecord;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.utilities.SpinnerAdapter;
import icons.drawable.core.IconDrawable;
import java.util.regex.Pattern;
import org.apache.commons.lang3.text.WordUtils;
import thirdparty.html.HtmlParser;

/**
 * The result sent to the caller tells what happened: RESULT_CANCELED on back, 3 from the scanner
 * icon, and RESULT_OK once the info screen itself returns RESULT_OK.
 */
public class ScannerManualInfoChapaCedulaActivity extends AppCompatActivity {

    /**
     * Loaded in loadConfig from the id in the intent. Its type, colour string cp, description and
     * regexManualModel drive the styling, the code field's hint, keyboard and length, and
     * validation.
     */
    private RegisterModel registerModel;

    /**
     * editText_code takes the plate or card code and editText_cedula takes the card digits. The
     * type letter has its own field below.
     */
    private EditText editText_cedula,editText_code;
    private EditText cedulaType_edit;

    /**
     * cedulaType plus cedulaNumber, e.g. "V" + "01234567", is the key used for the name cache, the
     * lookup request and the extra passed on. holderName is written by submitForm or
     * NameLookupTask and read by showConfirmDialog.
     */
    private String cedulaNumber,chapaCode,cedulaType,holderName;
    /**
     * Parallel lists from two string arrays: the picker shows cedulaTypeLabels, and the value at
     * the same index is what gets stored.
     */
    private List<String> cedulaTypeValues,cedulaTypeLabels;
    /**
     * Shared by submitForm, which shows it, NameLookupTask, which dismisses it, and onDestroy.
     */
    private ProgressDialog progressDialog;

    /**
     * Runs at the start of every submit, so chapaCode is reread from the field each time and
     * normalization from an earlier validateInputs never piles up.
     */
    private void readFields() {
        cedulaNumber = padCedula(editText_cedula.getText().toString());
        chapaCode = editText_code.getText().toString();
    }

    /**
     * Left-pads with zeros to at least 8 characters, e.g. "1234567" becomes "01234567" and an
     * empty field becomes "00000000". Longer input is returned unchanged.
     */
    private String padCedula(String v) {
        while(v.length()<8) v = "0"+v;
        return v;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // loadConfig runs first because it sets registerModel, which the null check and initViews
        // depend on.
        loadConfig();
        // Null means the intent's id matched no stored register. The screen closes before
        // initViews, which would otherwise dereference the null model.
        if (registerModel == null)
        {
            Toast.makeText(this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        initViews();
    }
    private void loadConfig() {
        cedulaTypeLabels = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.cedula_type_array)));
        cedulaTypeValues = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.cedula_type_array_value)));
        // Default letter for the card number, used until the picker or the 80000000 rule in the
        // cedula watcher changes it.
        cedulaType = "V";
        // Empty means no name is known yet. The confirm message then shows only the type and
        // number.
        holderName = "";

        // The caller must pass this id. The same id is forwarded in startInfoActivity and sent as
        // rid in requestData.
        String rid = getIntent().getStringExtra("registerModelId");
        registerModel = DatabaseProvider.getInstance(this).getDao().getRegisterModel(rid);
    }



    @SuppressLint("DefaultLocale")
    private boolean validateInputs() {
        boolean pass = true;
        EditText focus = null;

        //CODIGO
        if (!Pattern.compile(registerModel.config.regexManualModel.expression).matcher(chapaCode).find()) {
            pass = false;
            AppUtils.showMessage(this,getString(R.string.validate_general));
            focus = editText_code;
        }
        else if (registerModel.config.regexManualModel.isCedula == 1) {            
            try {
                char firstcha = chapaCode.charAt(0);
                if (firstcha != 'V' && firstcha != 'E') {
                    String letra = AppUtils.getCedulaPrefix(chapaCode);
                    chapaCode = letra.concat(chapaCode);
                }
                // 9 characters is one letter plus 8 digits. Longer codes are left as typed.
                if (chapaCode.length() < 9) {                    
                    char letra = chapaCode.substring(0,1).charAt(0);
                    String numeros = chapaCode.substring(1);
                    // Integer.parseInt also drops any leading zeros already typed before %08d pads
                    // again, so "V0123" also becomes "V00000123".
                    chapaCode = Character.toString(letra).concat(String.format("%08d", Integer.parseInt(numeros)));
                }
            } catch (Exception e) {}
        }

        //CEDULA
        if (pass && !(AppUtils.isValidCedula(cedulaType,cedulaNumber))) {
            pass = false;
            AppUtils.showMessage(this,getString(R.string.validate_cedula));
            focus = editText_cedula;
        }

        // focus is set on every path that clears pass, so it is never null here.
        if (!pass) focus.requestFocus();

        return pass;
    }

    private void startInfoActivity() {
        // Request code 1222 is matched in onActivityResult. isManual = 1 marks the data as typed
        // by hand, and cedula carries the letter joined to the padded digits.
        Intent returnIntent = new Intent(this, InfoChapaCedulaActivity.class);
        returnIntent.putExtra("registerModelId", registerModel.id);
        returnIntent.putExtra("isManual", 1);
        returnIntent.putExtra("cedula", cedulaType+cedulaNumber);
        returnIntent.putExtra("chapa", chapaCode);
        startActivityForResult(returnIntent, 1222);
    }

    /**
     * Builds the toolbar actions, the type picker, the cedula watcher, colours taken from register
     * type and cp, and the code field's configuration. Every step reads registerModel, so it must
     * not run before loadConfig has found one.
     */
    private void initViews()
	    {
	        setContentView(R.layout.scanner_manual_view);
			Toolbar mToolbar = findViewById(R.id.toolbar);
			setSupportActionBar(mToolbar);
	        setTitle("");

            //Titulo
            ImageView toolbar_back = (ImageView) findViewById(R.id.toolbar_back);
            IconDrawable backIcon = new IconDrawable(this);
            backIcon.setIcon(IconResources.Icon.ic_arrow_left);
            backIcon.setColor(getResources().getColor(R.color.textColor));
            backIcon.setSizeDp(36);
            toolbar_back.setImageDrawable(backIcon);
            // SafeClickListener is used for every action on this screen, so clicks go through its
            // onSafeClick rather than onClick.
            toolbar_back.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });

            ImageView img_qr = (ImageView) findViewById(R.id.imageView_qr);
            IconDrawable backIcon2 = new IconDrawable(this);
            backIcon2.setIcon(IconResources.Icon.ic_scaner_lite);
            // A non-empty cp is parsed by Color.parseColor, so it must be a colour string that
            // method accepts. The type-based block further down replaces this drawable in every
            // branch.
            backIcon2.setColor(!registerModel.config.cp.isEmpty()?ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)).getDefaultColor():getResources().getColor(R.color.global));
            backIcon2.setSizeDp(36);
            img_qr.setImageDrawable(backIcon2);
            img_qr.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    // Result 3 lets the caller tell a switch back to scanning apart from a plain
                    // cancel.
                    setResult(3);
                    finish();
                }
            });

            ImageView toolbar_accept = (ImageView) findViewById(R.id.toolbar_accept);
            IconDrawable backIcon4 = new IconDrawable(this);
            backIcon4.setIcon(IconResources.Icon.ic_check);
            backIcon4.setColor(getResources().getColor(R.color.textColor));
            backIcon4.setSizeDp(36);
            toolbar_accept.setImageDrawable(backIcon4);
            // The accept icon and the floating button below both run the same submitForm.
            toolbar_accept.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    submitForm();
                }
            });
            //Titulo Fin

	        //FAB
	        FloatingActionButton floatingAddButton = (FloatingActionButton) findViewById(R.id.floatingAddButton);
	        floatingAddButton.setOnClickListener(new SafeClickListener() {
	            @Override
	            public void onSafeClick(View v) {
	                submitForm();
	            }
	        });

            //Tipo Cedula
            cedulaType_edit = (EditText) findViewById(R.id.cedulaType_edit);
            // Returning false leaves the event unconsumed, so the click listener below still fires
            // after focus moves to the field.
            cedulaType_edit.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View arg0, MotionEvent arg1) {
                    cedulaType_edit.requestFocus();
                    return false;
                }
            });
            cedulaType_edit.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    AppUtils.hideKeyboard(ScannerManualInfoChapaCedulaActivity.this);

                    //Cedula Type
                    final SpinnerAdapter genderAdapter = new SpinnerAdapter(ScannerManualInfoChapaCedulaActivity.this, R.layout.adapter_spinner_row, cedulaTypeLabels, cedulaTypeLabels.get(0));

                    //Dialogo
                    AlertDialog.Builder builder = new AlertDialog.Builder(ScannerManualInfoChapaCedulaActivity.this);
                    builder.setTitle(Html.fromHtml("<font color='#70d1c5'>"+getString(R.string.cedulatype_default)+"</font>"));
                    builder.setAdapter(genderAdapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // which indexes the label list shown, and the same index picks the
                            // value from the parallel list. Both the field text and cedulaType get
                            // that value.
                            cedulaType_edit.setText(cedulaTypeValues.get(which));
                            cedulaType = cedulaTypeValues.get(which);
                            dialog.dismiss();
                        }
                    });
                    final AlertDialog alert = builder.create();
                    alert.show();
                }
            });
            // Shows the first value on start, while cedulaType was set to "V" in loadConfig.
            cedulaType_edit.setText(cedulaTypeValues.get(0));

	        //Cedula
	        editText_cedula = (EditText) findViewById(R.id.editText_cedula);
	        editText_code = (EditText) findViewById(R.id.editText_code);

            editText_cedula.addTextChangedListener(new TextWatcher() {
            	@Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                        int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                        int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                	String cedula = s.toString();
                	int type = 0;
                	if (!cedula.isEmpty()) {
						type = Integer.parseInt(cedula) >= 80000000 ? 1 : 0;
                		if (type == 1) {
                			int position = cedulaTypeValues.indexOf("E");
                			if (position != -1) {
			                    cedulaType_edit.setText(cedulaTypeValues.get(position));
	        					cedulaType = cedulaTypeValues.get(position);
	        				}
                		}
                	}
                }
            });

	        //Icono de acuerdo a tipo
            TextView textView_header_title = (TextView) findViewById(R.id.textView_header_title);
            TextView textView_header_description = (TextView) findViewById(R.id.textView_header_description);
	        // Type 0 uses the global colour. Among non-zero types, 1 uses personal, 2 uses special
	        // (or special_familia for the familia register), and anything else uses special_grupo.
	        // A non-empty cp overrides the button and title colour in each case.
	        if (registerModel.type != 0) {
	            // Despite the name, true means cp is empty, so the default resource colours are
	            // used.
	            boolean usarcolor = registerModel.config.cp.isEmpty();
	            switch (registerModel.type) {
	                case 1:
	                    if (!usarcolor) {
	                        ColorStateList color = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
	                        floatingAddButton.setBackgroundTintList(color);
	                        textView_header_title.setTextColor(color.getDefaultColor());
	                        IconDrawable icon = new IconDrawable(this);
	                        icon.setIcon(IconResources.Icon.ic_scaner_lite);
	                        // With a custom cp under type 1, the button and title take cp but the
	                        // scanner icon keeps the personal colour.
	                        icon.setColor(getResources().getColor(R.color.personal));
	                        icon.setSizeDp(36);
	                        img_qr.setImageDrawable(icon);
	                    } else {
	                        floatingAddButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.personal));
	                        textView_header_title.setTextColor(getResources().getColor(R.color.personal));
	                        IconDrawable icon = new IconDrawable(this);
	                        icon.setIcon(IconResources.Icon.ic_scaner_lite);
	                        icon.setColor(getResources().getColor(R.color.personal));
	                        icon.setSizeDp(36);
	                        img_qr.setImageDrawable(icon);
	                    }
	                    textView_header_title.setText(R.string.main_personal);
	                    break;
	                case 2:
	                    if (!usarcolor) {
	                        ColorStateList color = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
	                        floatingAddButton.setBackgroundTintList(color);
	                        textView_header_title.setTextColor(color.getDefaultColor());
	                    } else {
	                    	// For the register whose id equals the familia string, only the icon
	                    	// is recoloured. The button and title keep the colours set in the
	                    	// layout.
	                    	if (registerModel.id.contentEquals(getString(R.string.familia))) {
	                    		IconDrawable icon = new IconDrawable(this);
		                        icon.setIcon(IconResources.Icon.ic_scaner_lite);
		                        icon.setColor(getResources().getColor(R.color.special_familia));
		                        icon.setSizeDp(36);
		                        img_qr.setImageDrawable(icon);
	                    	} else {
		                        floatingAddButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special));
		                        textView_header_title.setTextColor(getResources().getColor(R.color.special));
		                        IconDrawable icon = new IconDrawable(this);
		                        icon.setIcon(IconResources.Icon.ic_scaner_lite);
		                        icon.setColor(getResources().getColor(R.color.special));
		                        icon.setSizeDp(36);
		                        img_qr.setImageDrawable(icon);
	                    	}
	                    }
	                    textView_header_title.setText(R.string.main_global);
	                    break;
                    // This branch never sets the title text, so it keeps whatever the layout gives
                    // it.
                    default:
	                    if (!usarcolor) {
	                        ColorStateList color = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
	                        floatingAddButton.setBackgroundTintList(color);
	                        textView_header_title.setTextColor(color.getDefaultColor());
	                        IconDrawable icon = new IconDrawable(this);
	                        icon.setIcon(IconResources.Icon.ic_scaner_lite);
	                        icon.setColor(color.getDefaultColor());
	                        icon.setSizeDp(36);
	                        img_qr.setImageDrawable(icon);
	                    } else {
	                        floatingAddButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special_grupo));
	                        textView_header_title.setTextColor(getResources().getColor(R.color.special_grupo));
                            IconDrawable icon = new IconDrawable(this);
	                        icon.setIcon(IconResources.Icon.ic_scaner_lite);
	                        icon.setColor(getResources().getColor(R.color.special_grupo));
	                        icon.setSizeDp(36);
	                        img_qr.setImageDrawable(icon);
	                    }
	                    break;
	            }

	        } else {
	            if (!registerModel.config.cp.isEmpty()) {
	                ColorStateList color = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
	                floatingAddButton.setBackgroundTintList(color);
                    textView_header_title.setTextColor(color.getDefaultColor());
	            } else {
	                floatingAddButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.global));
	                textView_header_title.setTextColor(getResources().getColor(R.color.global));
                }
	            IconDrawable icon = new IconDrawable(this);
	            icon.setIcon(IconResources.Icon.ic_scaner_lite);
	            // Under type 0, the icon stays the global colour even when cp is set.
	            icon.setColor(getResources().getColor(R.color.global));
	            icon.setSizeDp(36);
	            img_qr.setImageDrawable(icon);

                textView_header_title.setText(R.string.main_global);
	        }
            //Icono de acuerdo a tipo fin

            ((TextInputLayout) findViewById(R.id.til_code)).setHint(registerModel.config.regexManualModel.text);
            editText_code.requestFocus();
            // Maps the configured keyboard code to an input type. Values outside 0 to 5 keep the
            // layout's input type.
            switch (registerModel.config.regexManualModel.typeKeyboard) {
                case 0: editText_code.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES); break;
                case 1: editText_code.setInputType(InputType.TYPE_CLASS_NUMBER); break;
                case 2: editText_code.setInputType(InputType.TYPE_CLASS_PHONE); break;
                case 3: editText_code.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); break;
                case 4: editText_code.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); break;
                case 5: editText_code.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED); break;
            }

            //EAN
            findViewById(R.id.ll_code_ean).setVisibility(View.GONE);

	        //LAYOUT
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// 20 dp is converted to pixels for the current display density, so the margins look
			// the same on every screen.
			params.leftMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
			params.rightMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
			params.topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
			findViewById(R.id.ll_cedula).setLayoutParams(params);
			findViewById(R.id.ll_cedula).setVisibility(View.VISIBLE);
			
			findViewById(R.id.ll_code).setVisibility(View.VISIBLE);

            // 0 means no limit. Otherwise setFilters replaces the field's existing filters with
            // just this length cap.
            if (registerModel.config.regexManualModel.limitesCaracteres != 0) {
                InputFilter[] filterArray = new InputFilter[1];
                filterArray[0] = new InputFilter.LengthFilter(registerModel.config.regexManualModel.limitesCaracteres);
                editText_code.setFilters(filterArray);             
            }

	        // The description is stored as HTML. HtmlParser turns it into plain text for the
	        // header.
	        textView_header_description.setText(HtmlParser.parse(registerModel.description).text());
	    }

    /**
     * Asks the user to confirm the holder before the info screen opens. The method can be reached
     * from NameLookupTask after the screen has started finishing, which is why it returns early
     * when isFinishing() is true.
     */
    private void showConfirmDialog() {
        if (isFinishing()) return;

        // INICIALIZANDO DIALOGO
        android.view.LayoutInflater lyt = (android.view.LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        final View mView = lyt.inflate(R.layout.dialog_layout, null);

        mView.findViewById(R.id.lay_img).setVisibility(View.GONE);
        mView.findViewById(R.id.lay_text).setVisibility(View.VISIBLE);

        final LinearLayout btncopy = (LinearLayout) mView.findViewById(R.id.button_accept_t);
        final LinearLayout btncancel = (LinearLayout) mView.findViewById(R.id.button_cancel_t);

        btncancel.setVisibility(View.VISIBLE);

        // WordUtils.capitalizeFully turns "JUAN PEREZ" into "Juan Perez". With an empty name the
        // message carries only the type and number in brackets. The text goes through
        // Html.fromHtml, so markup inside a name would be interpreted.
        String message = getString(R.string.manual_confirm)+" "+ WordUtils.capitalizeFully(holderName)+" ("+cedulaType+cedulaNumber+")?";
        String title = getString(R.string.confirm);

        TextView textView_title = (TextView) mView.findViewById(R.id.textView_title);
        textView_title.setText(title);

        // Same colour rules as initViews, except that type 0 has its own case here and cp is
        // applied to the title as a ColorStateList.
        switch (registerModel.type) {
            case 1:
                if (registerModel.config.cp.isEmpty()) {
                    btncopy.setBackgroundColor(getResources().getColor(R.color.personal));
                    textView_title.setTextColor(getResources().getColor(R.color.personal));
                } else {
                    ColorStateList color = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                    btncopy.setBackgroundColor(color.getDefaultColor());
                    textView_title.setTextColor(color);
                }
                break;
            case 2:
                if (registerModel.config.cp.isEmpty()) {
                    btncopy.setBackgroundColor(getResources().getColor(R.color.special));
                    textView_title.setTextColor(getResources().getColor(R.color.special));
                } else {
                    ColorStateList color = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                    btncopy.setBackgroundColor(color.getDefaultColor());
                    textView_title.setTextColor(color);
                }
                break;
            case 0:
                if (registerModel.config.cp.isEmpty()) {
                    btncopy.setBackgroundColor(getResources().getColor(R.color.global));
                    textView_title.setTextColor(getResources().getColor(R.color.global));
                } else {
                    ColorStateList color = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                    btncopy.setBackgroundColor(color.getDefaultColor());
                    textView_title.setTextColor(color);
                }
                break;
            default:
                if (registerModel.config.cp.isEmpty()) {
                    btncopy.setBackgroundColor(getResources().getColor(R.color.special_grupo));
                    textView_title.setTextColor(getResources().getColor(R.color.special_grupo));
                } else {
                    ColorStateList color = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                    btncopy.setBackgroundColor(color.getDefaultColor());
                    textView_title.setTextColor(color);
                }
                break;
        }

        TextView textView_message = (TextView) mView.findViewById(R.id.textView_message);
        textView_message.setText(Html.fromHtml(message));

        ImageView imageView_img = (ImageView) mView.findViewById(R.id.imageView_img);
        imageView_img.setImageResource(R.drawable.info_ico);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(mView);
        // Not cancelable, so only the two buttons close the dialog.
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        // The transparent window lets the custom layout's own background show in place of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        dialog.show();

        //BOTONES
        btncopy.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialog.dismiss();
                proceedAfterConfirm();
            }
        });

        btncancel.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Called from doInBackground, so the blocking HTTP post runs off the UI thread. The screen
     * name and token are both built from the session user's id with a "P" prefix, and the card
     * number goes in as "cedula" with "carnet" left empty.
     */
    private HttpResponse requestData(String url, String Cedula) {
        HashMap<String, String> postParams = new HashMap<>();

        postParams.put("screenname","P"+AppSession.getInstance().user.id);
        postParams.put("token", AppUtils.generateToken(this,AppSession.getInstance().user.id,"P"));
        postParams.put("current_timestamp", AppUtils.getCurrentTimestamp());
        postParams.put("cedula", Cedula);
        postParams.put("carnet", "");
        postParams.put("rid", registerModel.id);

        HttpClient httpClient = new HttpClient();
        return httpClient.post(url, postParams);
    }

    /**
     * Background name lookup whose result always ends in the confirmation dialog. The name stays
     * empty when the lookup fails.
     */
    private class NameLookupTask extends ServiceTask {
        /**
         * Set only when a name was both read and cached. Any other outcome clears holderName
         * further down.
         */
        boolean saved = false;

        @Override
        protected HttpResponse doInBackground(String... params) {
            return requestData(params[0],params[1]);
        }
    
        @Override
        protected void onPostExecute(HttpResponse response) {
            // finishTask runs first, before any parsing that might throw.
            super.finishTask();

            if (response.statusCode == 200) {
                try {
                    JSONObject json = new JSONObject(response.body);
                    // op == 1 is the only reply that yields a name. Any other value, a non-200
                    // status or a JSON error leaves saved false.
                    if (json.getInt("op") == 1) {
                        holderName = json.getString("nombres");
                        NameRecord nr = new NameRecord();
                        // Kept under the cedula it was looked up for, the key submitForm reads.
                        nr.cedula = cedulaType + cedulaNumber;
                        nr.name = holderName;
                        nr.date = AppUtils.getCurrentDate();
                        DatabaseProvider.getInstance(ScannerManualInfoChapaCedulaActivity.this).getDao().insertNameRecord(nr);
                        // An exception from the insert skips this line, so holderName, though
                        // already set, is cleared further down and the dialog shows no name.
                        saved = true;
                    }
                } catch (Exception e) {}
            }

            if (!saved) holderName = "";

            try {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
            } catch (Exception ignored) {}

            // The dialog appears whether or not the lookup worked, so a failed lookup still lets
            // the user continue without a name.
            showConfirmDialog();
        }
    }

    private void proceedAfterConfirm() {
        startInfoActivity();
    }

    /**
     * Order: read the fields, validate them (which may rewrite chapaCode), then pick a name
     * source. A cached non-empty name is used directly. With no cached name and a network, the
     * request is queued and the method returns, and NameLookupTask shows the dialog later.
     * Offline, the dialog opens with no name.
     */
    private void submitForm() {
        readFields();
        if (!validateInputs()) {
            return;
        }

        // The key matches the one NameLookupTask uses when it saves, so a name found once is
        // reused on later submits of the same card.
        NameRecord record = DatabaseProvider.getInstance(this).getDao().findNameRecord(cedulaType+cedulaNumber);

        if (record == null || record.name.isEmpty()) {
            if (AppUtils.isNetworkAvailable(this)) {
                String url = getResources().getString(R.string.service_url) + "registro/especial/obtener/nombres";

                // Indeterminate and not cancelable. NameLookupTask or onDestroy dismisses it.
                progressDialog = ProgressDialog.show(this, getString(R.string.load_data_prog_title), getString(R.string.checking_data), true);
                progressDialog.setCancelable(false);

                // The request key is "obtenerName" plus the full card key, e.g.
                // "obtenerNameV01234567". The url and the card key become params[0] and params[1]
                // in doInBackground.
                ServiceRequest req = new ServiceRequest(new NameLookupTask(), "obtenerName"+cedulaType + cedulaNumber, ServiceRequest.RequestPriority.MEDIUM, url, cedulaType + cedulaNumber);
                RequestManager.getInstance().enqueue(req);

                return;
            } else {
                // Offline with no cached name, the screen still continues, and the user confirms
                // without a name.
                holderName = "";
            }
        } else {
            holderName = record.name;
        }

        showConfirmDialog();
    }

    @Override
    public void onBackPressed() {
        // Set before super.onBackPressed(), which finishes the screen.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch or key on this screen restarts the shared inactivity timer.
        InactivityTimer.getInstance().reset();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful return from the info screen (request 1222) closes this screen with
        // RESULT_OK. Other results leave it open for another entry.
        if (requestCode == 1222 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // A progress dialog still showing when the screen goes away would leak its window, so it
        // is dismissed here. Errors from a window already gone are ignored.
        super.onDestroy();
        try {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception e) {}
    }

}
