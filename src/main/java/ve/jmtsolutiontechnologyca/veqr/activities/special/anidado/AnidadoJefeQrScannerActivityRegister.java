/*
 * Scans a card's QR or barcode for a nested register and turns it into a FamilyMember record that
 * is stored locally, queued for upload, and then reported back with RESULT_OK. A scan goes from
 * onBarcodeScanned through validateBarcode, which applies the GPS gate and the validity check,
 * then to an optional confirmation dialog and on to processBarcode. processBarcode either collects
 * extra answers in ExtraInfoAnidadoActivity (request 8924) or saves at once, and manual entry
 * (request 123) feeds the same method. When the "change" extra is 1, the activity edits an
 * existing record, oldRegister, and saveChange replaces that record instead of inserting a new
 * one. Cardholder names come from a local cache or a background name service and are shared
 * through the Session singleton's user object.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.anidado;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import icons.drawable.core.IconDrawable;
import org.apache.commons.lang3.text.WordUtils;
import thirdparty.html.HtmlParser;
import vendor.scan.vision.barcode.event.ScanEvent;
import vendor.scan.vision.barcode.result.ScanResult;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.listeners.BarcodeListener;
import ve.jmtsolutiontechnologyca.veqr.listeners.ScanCallback;
import ve.jmtsolutiontechnologyca.veqr.location.LocationTracker;
import ve.jmtsolutiontechnologyca.veqr.model.BarcodeInfo;
import ve.jmtsolutiontechnologyca.veqr.model.FamilyMember;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.NameRecord;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterConfigModel;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.model.ScannedPerson;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.services.Session;
import ve.jmtsolutiontechnologyca.veqr.services.UploadState;
import ve.jmtsolutiontechnologyca.veqr.uploadService;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.utilities.ScannerController;
import ve.jmtsolutiontechnologyca.veqr.veQrApp;

public class AnidadoJefeQrScannerActivityRegister extends AppCompatActivity implements ScanCallback, BarcodeListener{
	/**
	 * Register loaded by the registerModelId extra. Its config decides colours, visible buttons,
	 * the GPS requirement, confirmation and which barcodes are valid, and onCreate finishes when
	 * it is null.
	 */
	private RegisterModel registerSession;
	private ScannerController scannerView;
	/**
	 * Record being replaced when changeMode is 1. It is found by the id, idp, ce1 and ce2 extras
	 * and is used by saveChange.
	 */
	private FamilyMember oldRegister;
	/**
	 * 1 selects change mode, which edits an existing record. Any other value, including the
	 * default 0 when the extra is missing, adds a new record.
	 */
	private int changeMode;
	private ImageButton manualButton;
	private LocationTracker locationTracker;
	/**
	 * Result of the last local name lookup, or the record made when the name service answers. It
	 * is null when nothing was stored for the last code looked up.
	 */
	private NameRecord cachedName;
	/**
	 * Set when an answer to permission request 1113 arrives, so the next onResume skips starting
	 * location tracking once.
	 */
	private Boolean permissionGranted;
	
	/**
	 * Loads the register and change-mode data from the launching intent. permissionGranted is set
	 * to false here because it is a Boolean object, and onResume unboxes it with the ! operator,
	 * which would throw on null.
	 */
	private void readIntentExtras(){
		permissionGranted = false;
		Intent intent = getIntent();
		String register_id = intent.getStringExtra("registerModelId");
		this.registerSession = DatabaseProvider.getInstance(this).getDao().getRegisterModel(register_id);
		this.changeMode = intent.getIntExtra("change", 0);
		if(this.changeMode == 1){
			String id = intent.getStringExtra("id");
			String id_p = intent.getStringExtra("idp");
			String cedula = intent.getStringExtra("ce1");
			String cedula2 = intent.getStringExtra("ce2");
	
			this.oldRegister = DatabaseProvider.getInstance(this).getDao().findFamilyMember(id, id_p, cedula, cedula2);
			// A change request for a record that is no longer stored ends the activity with result
			// code 0, which is RESULT_CANCELED.
			if(this.oldRegister == null){
				
				setResult(0);
				finish();
			}
		}
	}
	
	/**
	 * Builds the toolbar, title, info button and manual-entry button from the register's config.
	 * It needs registerSession to be non-null, which onCreate checks first.
	 */
	private void setupViews(){
		setContentView(R.layout.special_qr);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setTitle("");
		ImageView back = findViewById(R.id.toolbar_back);
		back.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				finish();
			}
		});

		IconDrawable iv = new IconDrawable(this);
		iv.setIcon(IconResources.Icon.ic_arrow_left);
		iv.setColor(getResources().getColor(R.color.textColor));
		iv.setSizeDp(28);
		back.setImageDrawable(iv);
		TextView option_name = (TextView) findViewById(R.id.textView_option_main);
		// The register title may hold HTML, so only its text content is shown.
		option_name.setText(HtmlParser.parse(this.registerSession.title).text());
		// config.cp is a colour string read by Color.parseColor, such as "#1E88E5". An empty value
		// falls back to the global colour resource.
		if(!this.registerSession.config.cp.isEmpty()){
			option_name.setTextColor(ColorStateList.valueOf(Color.parseColor(this.registerSession.config.cp)));
		}
		else option_name.setTextColor(getResources().getColor(R.color.global));

		TextView register_desc = findViewById(R.id.textView_register);
		register_desc.setText(getString(R.string.read_carnet));

		final ImageView imageButton = findViewById(R.id.imageView_info);
		IconDrawable i = new IconDrawable(this);
		i.setIcon(IconResources.Icon.ic_info_lite);
		i.setColor(getResources().getColor(R.color.textColor));
		i.setSizeDp(28);
		imageButton.setImageDrawable(i);

		if(!this.registerSession.config.info.isEmpty())
			imageButton.setVisibility(View.VISIBLE);
		else imageButton.setVisibility(View.GONE);

		imageButton.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				Intent intent = new Intent(AnidadoJefeQrScannerActivityRegister.this, InfoAnidadoActivity.class);
				intent.putExtra("registerModelId", registerSession.id);
				intent.putExtra("from_qr", true);
				startActivity(intent);
			}
		});
		this.manualButton = findViewById(R.id.switch_scanner_manual);
		// Manual entry is offered only when neither config.scp nor config.ce is 1. For example,
		// scp 0 with ce 0 shows the button, and scp 1 hides it.
		if(!(this.registerSession.config.scp == 1) && !(this.registerSession.config.ce == 1))
			this.manualButton.setVisibility(View.VISIBLE);
		else this.manualButton.setVisibility(View.GONE);

		this.manualButton.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				Intent intent = new Intent(AnidadoJefeQrScannerActivityRegister.this, AnidadoScannerManualActivity.class);
				intent.putExtra("registerModelId", registerSession.id);
				// Coordinates are passed only when a tracker exists. The manual screen returns a
				// "cedula" extra, which onActivityResult handles under request 123.
				if(locationTracker != null){
					intent.putExtra("lat", locationTracker.getLatitude());
					intent.putExtra("lon", locationTracker.getLongitude());
				}
				startActivityForResult(intent, 123);
			}
		});
	}

	/**
	 * The local cache is checked first. On a miss, the request is keyed and parameterised by
	 * code, whoever the session person is. A cached empty name leaves the session name unchanged.
	 */
	private void fetchNameIfNeeded(String code){
		cachedName = DatabaseProvider.getInstance(this).getDao().findNameRecord(code);
		if(cachedName == null){
			ServiceTask serviceTask = new NameFetchCallBack();
			// The request is tagged "obtenerName" plus the code. NameFetchCallBack.onPostExecute
			// fills the session name and the cache later, so callers see a fetched name only after
			// the reply arrives.
			RequestManager.getInstance().enqueue(new ServiceRequest(
					serviceTask,
					"obtenerName" + code,
					ServiceRequest.RequestPriority.MEDIUM,
					getResources().getString(R.string.service_url) + "registro/especial/obtener/nombres",
					code
			));
		}else if(!cachedName.name.isEmpty()){
			Session.getInstance().user.name = cachedName.name;
		}
	}

	/**
	 * Turns a validated barcode or a manually entered cedula into either a trip to the
	 * extra-questions screen or a saved FamilyMember. card holds the extracted cedula and contents
	 * holds the raw code.
	 */
	private void processBarcode(String contents){
		String card = "";
		try{
			// If extraction throws for a code of 10 or more characters, card stays empty and
			// contents keeps the raw code.
			card = AppUtils.extractCedula(contents, this.registerSession.config);
		}catch(Exception e){
			// Short codes that cannot be parsed are taken as a plain cedula
			if(contents.length() < 10){
				card = contents;
				contents = "";
			}
		}
		// The extra screen is needed when either the register's questions or config.e holds
		// something other than an empty string or "[]". Because && binds tighter than ||, each
		// pair is tested on its own.
		if(!this.registerSession.questions.isEmpty() && !this.registerSession.questions.contentEquals("[]") || !this.registerSession.config.e.isEmpty() && !this.registerSession.config.e.contentEquals("[]")){
			Intent intent = new Intent(this, ExtraInfoAnidadoActivity.class);
			if(!this.registerSession.config.e.isEmpty() && !this.registerSession.config.e.contentEquals("[]")){

				// config.e takes precedence over the register questions. is_questions 0 marks
				// config.e text and 1 marks the questions.
				intent.putExtra("questions", this.registerSession.config.e);
				intent.putExtra("is_questions", 0);
			}
			else{
				intent.putExtra("questions", this.registerSession.questions);
				intent.putExtra("is_questions", 1);

			}
			// In change mode the parent register's questions replace the ones chosen above;
			// otherwise the extraText-or-questions choice stands with its "is_questions".
			if(this.changeMode == 1) {
				intent.putExtra("register_id", this.registerSession.config.id_padre);
				// The questions are read from the locally stored parent register, and the parent's
				// id is sent as register_id.
				RegisterModel rm = DatabaseProvider.getInstance(this).getDao().getRegisterModel(this.registerSession.config.id_padre);
				intent.putExtra("questions", rm.questions);

			}
			else {
				// Reads back the is_questions value just put on this same intent, so the text
				// chosen above is set again.
				intent.putExtra("questions", intent.getIntExtra("is_questions", 1) == 0 ? this.registerSession.config.e : this.registerSession.questions);
				intent.putExtra("register_id", this.registerSession.id);
			}
			intent.putExtra("cedula", card);
			// Both cedula extras get the same value. The extra screen sends back cedula, barcode
			// and extra_info, which are read under request 8924.
			intent.putExtra("cedula2", card);
			intent.putExtra("barcode", contents);
			intent.putExtra("type", this.registerSession.type);
			if(this.registerSession.config.cp != null && !this.registerSession.config.cp.isEmpty())
				intent.putExtra("color",this.registerSession.config.cp);
			startActivityForResult(intent, 8924);
		}else{
			// A fresh person, as the other scans make, so the signed-in user's own card is not overwritten.
			Session.getInstance().user = new ScannedPerson();
			FamilyMember member = new FamilyMember();
			member.registerId = this.registerSession.id;
			member.registerType = this.registerSession.type;
			member.parentId = this.registerSession.config.id_padre;
			// Codes longer than 9 characters are treated as full card codes. The cedula is
			// extracted again, the raw code becomes carnet and both code fields, and the document
			// type comes from the matching barcode definition, or -1 when none matches.
			if(contents.length() > 9){
				card = AppUtils.extractCedula(contents, registerSession.config);
				Session.getInstance().user.cedula = card;
				Session.getInstance().user.carnet = contents;
				member.headCode = contents;
				member.code = contents;
				member.headCedula = card;
				member.cedula = card;
				BarcodeInfo bcrm = AppUtils.findBarcodeInfo(contents, registerSession.config);
				member.documentType = bcrm != null ? bcrm.type : -1;
			}else{
				// Shorter input is a bare cedula, and the code fields stay unset.
				Session.getInstance().user.cedula = contents;
				member.headCedula = card;
				member.cedula = card;
			}
			member.timestamp = AppUtils.getCurrentTimestamp();
			// A location is attached only if a tracker exists and has a last fix. Otherwise the
			// member carries no location.
			if(locationTracker != null){
				Location l = locationTracker.getLastLocation();
				if(l != null)
					member.location = new LatLng(l.getLatitude(), l.getLongitude());
			}

			// Change mode hands the member to saveChange, which replaces oldRegister. Otherwise
			// the member is inserted, queued for upload with 1, and the activity finishes.
			if(this.changeMode == 1)
				saveChange(member);
			else{
				DatabaseProvider.getInstance(this).getDao().insertFamilyMember(member);
				DatabaseProvider.getInstance(this).getDao().queueForUpload(member, 1);
				// The upload service is started only when UploadState does not report it as
				// running.
				if(!UploadState.getInstance().running){
					Class<?> upload = uploadService.class;
					Intent intent = new Intent(veQrApp.getAppContext(), upload);
					veQrApp.getAppContext().startService(intent);
				}
				finishWithResult();
			}
		}
	}

	/**
	 * Stops scanning and asks the user to confirm the cardholder by name and cedula before
	 * processBarcode runs. setCancelable(false) means only the accept or cancel button closes the
	 * dialog.
	 */
	private void showConfirmDialog(String contents){
		scannerView.stopScanning();
		final String card = contents;
		String name = "";
		if(cachedName != null)
			name = cachedName.name;
		else{
			String cedula = AppUtils.extractCedula(contents, registerSession.config);
			fetchNameIfNeeded(cedula);
		}
		// WordUtils.capitalizeFully lowercases each word and then capitalises its first letter, so
		// "MARIA PEREZ" becomes "Maria Perez".
		String message = getString(R.string.manual_confirm) + " " + WordUtils.capitalizeFully(name) + " (" + AppUtils.extractCedula(contents, registerSession.config) + ")?";
		String title = getString(R.string.aviso);
		LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = mInflater.inflate(R.layout.dialog_layout, null);
		TextView msgbox_title = (TextView)layout.findViewById(R.id.textView_title);
		msgbox_title.setText(Html.fromHtml(title));
		TextView msgbox_message = (TextView)layout.findViewById(R.id.textView_message);
		msgbox_message.setText(Html.fromHtml(message));
		ImageView img = (ImageView)layout.findViewById(R.id.imageView_img);
		img.setImageResource(R.drawable.aviso_ico);
		layout.findViewById(R.id.lay_img).setVisibility(View.GONE);

		layout.findViewById(R.id.lay_text).setVisibility(View.VISIBLE);
		LinearLayout buttonAccept = (LinearLayout)layout.findViewById(R.id.button_accept_t);
		// The accept button and the title take the register colour when config.cp is set, and
		// otherwise the special colour resource.
		if(!this.registerSession.config.cp.isEmpty()){
			buttonAccept.setBackgroundColor(ColorStateList.valueOf(Color.parseColor(this.registerSession.config.cp)).getDefaultColor());
			msgbox_title.setTextColor(ColorStateList.valueOf(Color.parseColor(this.registerSession.config.cp)));
		}
		else{
			msgbox_title.setTextColor(getResources().getColor(R.color.special));
			buttonAccept.setBackgroundColor(getResources().getColor(R.color.special));
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setCancelable(false);

		final AlertDialog dialog = builder.create();
		Window window = dialog.getWindow();
		// A transparent window background lets the inflated layout supply the dialog's visible
		// shape.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		dialog.show();
		buttonAccept.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				dialog.dismiss();
				// If GPS is required but no tracker exists, tracking starts and this confirmed
				// card is not processed.
				if(registerSession.config.gps == 1 && locationTracker == null){
					startLocationTracking();
					return;
				}
				processBarcode(card);
			}
		});

		LinearLayout buttonCancel = (LinearLayout)layout.findViewById(R.id.button_cancel_t);
		buttonCancel.setVisibility(View.VISIBLE);
		buttonCancel.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				dialog.dismiss();
				// Cancelling restarts the scanning that showConfirmDialog stopped.
				scannerView.resumeScanning();
			}
		});
	}

	/**
	 * The camera is stopped before finishing, so no further scan results are handled.
	 */
	private void finishWithResult() {
		scannerView.stopScanning();
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Replaces oldRegister with the newly scanned member. The old row is removed, the new row
	 * takes its register and parent ids, names are filled from the cache, and the upload carries
	 * the old cedula. It reads oldRegister, so it is called only in change mode.
	 */
	private void saveChange(FamilyMember member){

		if(this.registerSession.config.gps == 1 && locationTracker == null) {
			startLocationTracking();
			return;
		}
		// The old row is removed by its registerId, headCedula and cedula before any new row is
		// written.
		DatabaseProvider.getInstance(this).getDao().removeFamilyMember(this.oldRegister.registerId, this.oldRegister.headCedula, oldRegister.cedula);
		member.status = 1;
		member.parentId = this.oldRegister.parentId;
		member.registerId = this.oldRegister.registerId;
		member.timestamp = AppUtils.getCurrentTimestamp();
		member.status = 1;
		// When the old record is not the head (registerId differs from parentId), its head's name,
		// code and cedula are kept, so only the member side takes the new scan. For a head record,
		// the scanned values stay.
		if(!oldRegister.registerId.contentEquals(oldRegister.parentId)){
			member.headName = oldRegister.headName;
			member.headCode = oldRegister.headCode;
			member.headCedula = oldRegister.headCedula;
		}
		// Empty names are filled from the local name cache, keyed by headCedula and by cedula.
		if(member.headName.isEmpty()) {
			NameRecord nr = DatabaseProvider.getInstance(this).getDao().findNameRecord(member.headCedula);
			if(nr != null){
				member.headName = nr.name;
			}
		}
		if(member.name.isEmpty()){
			NameRecord nr = DatabaseProvider.getInstance(this).getDao().findNameRecord(member.cedula);
			if(nr != null){
				member.name = nr.name;
			}
		}
		// The member is saved only if no record with the same registerId, parentId and cedula
		// exists. replaceCedula runs in either case; the old record, removed above, stays removed.
		FamilyMember existingNew = DatabaseProvider.getInstance(this).getDao().findExistingMember(member.registerId, member.parentId, member.cedula);
		// Unlike processBarcode, this step adds a location only when config.gps is 1.
		if(this.registerSession.config.gps == 1 && locationTracker != null){
			Location l = locationTracker.getLastLocation();
			if(l != null)
				member.location = new LatLng(l.getLatitude(), l.getLongitude());
		}
		if(existingNew == null)
			DatabaseProvider.getInstance(this).getDao().insertFamilyMember(member);
		DatabaseProvider.getInstance(this).getDao().replaceCedula(member, this.oldRegister.cedula);

		// The upload carries "oldCedula". Text that is not valid JSON is replaced by an object
		// holding only that key. Valid JSON gains the key, e.g. {"a":1} becomes
		// {"a":1,"oldCedula":"<old cedula>"}.
		if(!member.extraInfo.isEmpty()){
			try{
				JSONObject object = new JSONObject(member.extraInfo);
				object.put("oldCedula", this.oldRegister.cedula);
				member.extraInfo = object.toString();
			}catch(JSONException e){
				JSONObject object = new JSONObject();
				try {
					object.put("oldCedula", this.oldRegister.cedula);

					member.extraInfo = object.toString();
				} catch (JSONException e2) {
				}
			}
		}else{
			JSONObject object = new JSONObject();
			try {
				object.put("oldCedula", this.oldRegister.cedula);
				member.extraInfo = object.toString();
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
		}
		// The member is queued after extraInfo is rewritten, so the upload includes oldCedula.
		DatabaseProvider.getInstance(this).getDao().queueForUpload(member, 1);
		if(!UploadState.getInstance().running){
			Class<?> upload = uploadService.class;
			Intent intent = new Intent(veQrApp.getAppContext(), upload);
			veQrApp.getAppContext().startService(intent);
		}
		setResult(RESULT_OK);
		finishWithResult();
	}
	
	/**
	 * Dispatches child-screen results. Code 573 forwards success and closes, 123 is manual entry,
	 * and 8924 is the extra-questions screen. Any result that is not RESULT_OK is ignored.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 573){
			if(resultCode == RESULT_OK){
				setResult(RESULT_OK);
				finish();
			}
		}else if(requestCode == 123){
			if (resultCode == RESULT_OK) {
				// The manual screen's cedula goes through processBarcode like a scanned code, so
				// the extra-questions and change-mode rules apply to it as well.
				processBarcode(data.getExtras().getString("cedula"));
			}
		}else if(requestCode == 8924){
			if (resultCode == RESULT_OK) {
				String info = data.getExtras().getString("extra_info");
				// The "barcode" extra holds the raw code. The variable named cedula therefore
				// feeds the code fields, and card feeds the cedula fields.
				String cedula = data.getExtras().getString("barcode","");
				String card = data.getExtras().getString("cedula","");

				Session.getInstance().user = new ScannedPerson();
				// A name is set synchronously only when it is cached. A network lookup finishes
				// later, so headName and name take whatever the fresh ScannedPerson holds at this
				// point.
				fetchNameIfNeeded(card);
				Session.getInstance().user.cedula = card;
				FamilyMember member = new FamilyMember();
				member.registerId = registerSession.id;
				member.registerType = registerSession.type;
				member.headCedula = card;
				member.cedula = card;
				member.headCode = cedula;
				member.code = cedula;
				BarcodeInfo bcrm = AppUtils.findBarcodeInfo(cedula, registerSession.config);
				member.documentType = bcrm != null ? bcrm.type : -1;
				member.headName = Session.getInstance().user.name;
				member.name = Session.getInstance().user.name;
				member.timestamp = AppUtils.getCurrentTimestamp();
				member.extraInfo = info;

				if(locationTracker != null){
					Location l = locationTracker.getLastLocation();
					if(l != null)
						member.location = new LatLng(l.getLatitude(), l.getLongitude());
				} else if(registerSession.config.gps == 1){
					startLocationTracking();
					return;
				}
				member.parentId = this.registerSession.config.id_padre;

				if(changeMode == 1)
					saveChange(member);
				else{
					DatabaseProvider.getInstance(this).getDao().insertFamilyMember(member);
					DatabaseProvider.getInstance(this).getDao().queueForUpload(member, 1);
					if(!UploadState.getInstance().running){
						Class<?> upload = uploadService.class;
						Intent intent = new Intent(veQrApp.getAppContext(), upload);
						veQrApp.getAppContext().startService(intent);
					}
					finishWithResult();
				}
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		readIntentExtras();

		// registerSession is null when the stored register cannot be found for the given id. The
		// activity then stops before any view or scanner is set up.
		if(this.registerSession == null) {
			Toast.makeText(this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		setupViews();

		// The activity is passed as both the context and the listener. onPause, onResume and
		// onDestroy forward lifecycle events to this controller.
		this.scannerView = new ScannerController(this, findViewById(R.id.mlkit_scanner_content), this, 0);
		this.scannerView.initialize();
		this.scannerView.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The scanner is not created when onCreate finishes early.
		if(this.scannerView != null)
			this.scannerView.release();
	}

	@Override
	public void restartScanner() {
		// Called back through the listener interface to resume reading after a pause.
		this.scannerView.resumeScanning();
	}

	@Override
	public void onScanEvent(ScanEvent event) {
	}

	@Override
	public void onBarcodeScanned(ScanResult result) {
		// Entry point for each camera result. A result with null text is ignored.
		if(result.getText() != null){
			try {

				// With confirmation on, a valid code starts the name lookup early, so the dialog
				// may show a cached name. Any exception here is swallowed, so the scan still
				// proceeds.
				if(registerSession.config.confirm_register == 1){
					if(AppUtils.isValidBarcode(result.getText(), registerSession.config)){
						fetchNameIfNeeded(AppUtils.extractCedula(result.getText(),registerSession.config));
					}else{
						AppUtils.showMessage(AnidadoJefeQrScannerActivityRegister.this, getString(R.string.not_valid_barcode));
					}
				}
			}catch (Exception e){}
			// If GPS is required but the tracker is not ready, a location is requested and this
			// result is not validated.
			if(registerSession != null && registerSession.config.gps == 1 && !locationTracker.isReady()){
				locationTracker.requestLocation(this);
			} else{
				validateBarcode(result.getText());
			}
		}
	}

	private void validateBarcode(String barcode){
		// Spaces are removed first, so "V 123 456" is checked as "V123456".
		barcode = barcode.replace(" ","");
		if(registerSession == null){
			AppUtils.showMessage(this, getString(R.string.register_expired));
			finish();
			return;
		}
		RegisterConfigModel config = registerSession.config;
		// On a GPS register without a tracker, tracking starts and this code is not processed.
		if(config.gps == 1 && locationTracker == null){
			startLocationTracking();
			return;
		}
		// Invalid codes show a message and scanning resumes at once. Valid codes go to the dialog
		// when confirm_register is 1, and otherwise straight to processBarcode.
		if(AppUtils.isValidBarcode(barcode, config)){
			if(registerSession.config.confirm_register == 1){
				showConfirmDialog(barcode);
			}else{
				processBarcode(barcode);
			}
		}else{
			AppUtils.showMessage(AnidadoJefeQrScannerActivityRegister.this, getString(R.string.not_valid_barcode));
			scannerView.resumeScanning();
		}
	}

	/**
	 * Any existing tracker is stopped before a new one replaces it. If the new tracker is not
	 * ready, scanning stops while a location is requested.
	 */
	private void startLocationTracking(){
		if(locationTracker != null)
			locationTracker.stop();
		locationTracker = new LocationTracker(this);
		if(!locationTracker.isReady()){
			scannerView.stopScanning();
			locationTracker.requestLocation(this);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		this.scannerView.pause();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		this.scannerView.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Any answer to request 1113 sets the flag, whether granted or not. Only a denial shows a
		// message.
		if(requestCode == 1113){
			permissionGranted = true;
			if(grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
				AppUtils.showMessage(this, getString(R.string.not_permission_granted));
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		this.scannerView.resume();
		// On GPS registers, tracking restarts on each resume except the one right after a
		// permission answer. The flag is then cleared, so the skip applies once.
		if(!permissionGranted && registerSession != null && registerSession.config.gps == 1)
			startLocationTracking();
		permissionGranted = false;
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Any touch restarts the shared inactivity countdown.
		InactivityTimer.getInstance().reset();
	}

	/**
	 * Posts form fields to url. screenname is "P" plus the signed-in user's id from AppSession,
	 * with a token from AppUtils.generateToken and the current timestamp, and the URL suffix picks
	 * the extra fields. The scanned person's carnet and cedula come from the separate Session
	 * singleton.
	 */
	private HttpResponse buildRequest(String url, String cedula){
		HashMap<String, String> params = new HashMap<>();
		params.put("screenname", "P" + AppSession.getInstance().user.id);
		params.put("token", AppUtils.generateToken(this, AppSession.getInstance().user.id, "P"));
		params.put("current_timestamp",AppUtils.getCurrentTimestamp());

		// For the name lookup, cedula is the code passed in, carnet is the session person's raw
		// code, and rid is the register id.
		if(url.endsWith("registro/especial/obtener/nombres")){
			params.put("cedula", cedula);
			params.put("carnet", Session.getInstance().user.carnet);
			params.put("rid", registerSession.id);
		}else if(url.endsWith("registro/especial/validar/registro")){
			params.put("id", registerSession.id);
			params.put("cedula", Session.getInstance().user.cedula);
			params.put("datos", Session.getInstance().user.cedula);

		}
		HttpClient client = new HttpClient();
		return client.post(url, params);
	}
	/**
	 * Background task for the name service. doInBackground posts the request and keeps the
	 * looked-up cedula, and onPostExecute stores the returned name in the session and in the local
	 * name cache.
	 */
	private class NameFetchCallBack extends ServiceTask{
		private String lookupCedula;

		@Override
		protected HttpResponse doInBackground(String... params) {
			// params[1] is the cedula given to the ServiceRequest in fetchNameIfNeeded.
			lookupCedula = params[1];
			// params[0] is used as the service URL.
			return buildRequest(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(HttpResponse result) {
			// finishTask runs before any check, so the task is finished even when the reply is
			// ignored.
			super.finishTask();
			// Only 200 and 400 bodies are parsed, while 401 and other statuses leave the name
			// unchanged. A body with op equal to 1 carries the name in "nombres", and any parse
			// error is swallowed.
			if(result.statusCode == 200 || result.statusCode == 400 || result.statusCode == 401){
				if(result.statusCode == 401)
					return;
				JSONObject json;
				try{
					json = new JSONObject(result.body);
					if(json.getInt("op") == 1){
						Session.getInstance().user.name = json.getString("nombres");
						// Nothing was kept for this cedula when the lookup was queued, so the
						// record is made here.
						if(cachedName == null || !lookupCedula.equals(cachedName.cedula)){
							cachedName = new NameRecord();
							cachedName.cedula = lookupCedula;
						}
						cachedName.name = json.getString("nombres");
						DatabaseProvider.getInstance(AnidadoJefeQrScannerActivityRegister.this).getDao().insertNameRecord(cachedName);
					}
				}catch(Exception e){}
			}
		}
	}
	
	
}
