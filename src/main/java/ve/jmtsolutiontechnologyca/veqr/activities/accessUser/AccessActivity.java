/*
 * Signs a user in, either by scanning a carnet barcode or, in patria mode, by typing a cedula and
 * password. onCreate reads the patria extra and builds the views for that mode. Outside patria
 * mode it also starts a ScannerController, and the activity's lifecycle callbacks are passed on to
 * it. A valid scan posts a CarnetTask, whose op value opens RegisterActivityPhone, switches to the
 * manual form, or shows an error. The manual form posts a UserPassTask, whose op 1 reply starts
 * the SMS retriever and then opens RegisterActivityConfirm.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.accessUser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import icons.drawable.core.IconDrawable;
import vendor.scan.vision.barcode.event.ScanEvent;
import vendor.scan.vision.barcode.result.ScanResult;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.listeners.ScanCallback;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.services.Session;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.utilities.ScannerController;
import ve.jmtsolutiontechnologyca.veqr.veQrApp;

@SuppressWarnings("deprecation")
public class AccessActivity extends AppCompatActivity implements ScanCallback {

	/**
	 * Last scanned text that passed isValidBarcode. It is reset on every scan, and goToRegister
	 * copies it into the session user, so it stays empty in patria mode.
	 */
	private String carnet;
	private LinearLayout notValidLayout;
	private TextView notValidText;
	/**
	 * Set once from the patria intent extra. It chooses between scanner and manual form, and
	 * decides whether qrScanner is created at all.
	 */
	private Boolean patriaMode;
	private EditText cedulaInput;
	private EditText passInput;
	private FloatingActionButton fabCancel;
	private FloatingActionButton fabNext;
	private ImageView fabAccept;
	private RelativeLayout processPanel;
	private TextView restorePassLink;
	private ImageView seePassButton;
	/**
	 * Stays null in patria mode, which is why each lifecycle and permission callback checks it
	 * first.
	 */
	private ScannerController qrScanner;
	/**
	 * Boxed flag flipped by the eye button. It must be set before updatePasswordVisibility runs,
	 * or unboxing a null would throw.
	 */
	private Boolean passwordVisible;

	//region ActivityParams
	/**
	 * Lee parametros de intent si existen.
	 */
	private void readIntentExtras() {
		carnet = "";
		// A missing extra means scanner mode.
		patriaMode = getIntent().getBooleanExtra("patria", false);
		passwordVisible = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (qrScanner != null) {
			qrScanner.release();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (qrScanner != null) {
			qrScanner.pause();
		}
	}

	/**
	 * Passes permission results straight to the scanner; super is not called here.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		if (qrScanner != null) {
			qrScanner.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (qrScanner != null) {
			qrScanner.resume();
		}
	}


	//region ActivityLifeCycle

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// readIntentExtras must run before initViews, because initViews unboxes patriaMode and, in
		// patria mode, passwordVisible.
		readIntentExtras();
		initViews();

		if (!patriaMode) {
			// The scanner draws into the mlkit_scanner_content view and reports decoded codes back
			// through this activity's ScanCallback methods.
			qrScanner = new ScannerController(this,
					findViewById(R.id.mlkit_scanner_content),
					this,
					256);
			qrScanner.initialize();
			qrScanner.start();
		}
	}

	private void initViews() {
		TextView titleQr;

		// The layout is set first; every findViewById below depends on it.
		setContentView(R.layout.access_scanner_view);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		fabCancel = findViewById(R.id.floatingCancelButton);
		final IconDrawable ic_cancel = new IconDrawable(this);
		ic_cancel.setIcon(IconResources.Icon.ic_close);
		// ColorStateList.valueOf(...).getDefaultColor() gives back the same int colour that
		// getColor returned.
		ic_cancel.setColor(ColorStateList.valueOf(getResources().getColor(R.color.white)).getDefaultColor());
		ic_cancel.setSizeDp(28);
		fabCancel.setImageDrawable(ic_cancel);
		fabNext = findViewById(R.id.floatingNextButton);
		final IconDrawable ic_next = new IconDrawable(this);
		ic_next.setIcon(IconResources.Icon.ic_arrow_rigth);
		ic_next.setColor(ColorStateList.valueOf(getResources().getColor(R.color.white)).getDefaultColor());
		ic_next.setSizeDp(28);
		fabNext.setImageDrawable(ic_next);
		fabAccept = findViewById(R.id.toolbar_accept);
		final IconDrawable ic_check = new IconDrawable(this);
		ic_check.setIcon(IconResources.Icon.ic_check);
		ic_check.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
		ic_check.setSizeDp(28);
		fabAccept.setImageDrawable(ic_check);

		fabCancel.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				finish();
			}
		});

		ImageView infoIcon = findViewById(R.id.imageView9);
		final IconDrawable ic__info = new IconDrawable(this);
		ic__info.setIcon(IconResources.Icon.ic_info);
		ic__info.setColor(ColorStateList.valueOf(getResources().getColor(R.color.global)).getDefaultColor());
		ic__info.setSizeDp(28);
		infoIcon.setImageDrawable(ic__info);
		restorePassLink = findViewById(R.id.textview_restorePass);
		// The patria_register string is rendered as HTML with clickable links. The link stays
		// hidden until a reply with op 6.
		restorePassLink.setText(Html.fromHtml(getString(R.string.patria_register)));
		restorePassLink.setMovementMethod(LinkMovementMethod.getInstance());
		restorePassLink.setVisibility(View.GONE);

		// Scanner mode shows the camera area and only the cancel button. Patria mode shows the
		// manual cedula and password form instead.
		if (!patriaMode) {
			findViewById(R.id.barcode_scanner_content).setVisibility(View.VISIBLE);
			findViewById(R.id.rlManualAcces).setVisibility(View.GONE);
			fabNext.hide();
			fabCancel.show();
			fabAccept.setVisibility(View.GONE);
		} else {

			findViewById(R.id.rlManualAcces).setVisibility(View.VISIBLE);
			titleQr = findViewById(R.id.textView_register);
			titleQr.setText(getString(R.string.userPatria));
			titleQr.setTextColor(getResources().getColor(R.color.patria));
			findViewById(R.id.barcode_scanner_content).setVisibility(View.GONE);
			findViewById(R.id.not_valid_lay).setVisibility(View.VISIBLE);

			cedulaInput = findViewById(R.id.edtCedula);
			cedulaInput.requestFocus();
			passInput = findViewById(R.id.edtPass);
			seePassButton = findViewById(R.id.imageButton_seePass);
			seePassButton.setOnClickListener(new SafeClickListener() {
				@Override
				public void onSafeClick(View v) {
					passwordVisible = !passwordVisible;
					updatePasswordVisibility();
				}
			});

			// Applies the initial hidden-password input type and eye icon.
			updatePasswordVisibility();

			fabCancel.hide();
			fabNext.setOnClickListener(new SafeClickListener() {
				@Override
				public void onSafeClick(View v) {
					validateAndSubmit();
				}
			});

			fabAccept.setOnClickListener(new SafeClickListener() {
				@Override
				public void onSafeClick(View v) {
					validateAndSubmit();
					// The toolbar check also hides the keyboard after submitting.
					AppUtils.hideKeyboard(v);
				}
			});

			DisplayMetrics metrics;
			metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Floating buttons are hidden on screens at or below medium density (160 dpi).
			if (metrics.densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
				fabCancel.hide();
				fabNext.hide();
			}

		}

		setTitle("");


		ImageView backView = findViewById(R.id.toolbar_back);
		final IconDrawable ic_back = new IconDrawable(this);
		ic_back.setIcon(IconResources.Icon.ic_arrow_left);
		ic_back.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
		ic_back.setSizeDp(28);
		backView.setImageDrawable(ic_back);
		backView.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				finish();
			}
		});

		// Inicializacion de los elementos de la vista
		processPanel = findViewById(R.id.processPanel);
		// The busy panel and error banner start hidden in both modes. This also hides
		// not_valid_lay after the patria branch made it visible.
		processPanel.setVisibility(View.GONE);
		notValidLayout = findViewById(R.id.not_valid_lay);
		notValidLayout.setVisibility(View.GONE);
		notValidText = findViewById(R.id.textView_not_valid);
	}
	//endregion

	//region HttpRequests
	@SuppressLint("StaticFieldLeak")
	private class UserPassTask extends ServiceTask {

		/**
		 * Kept from params[1] so onPostExecute can pass it on to proceedWithUserInfo.
		 */
		String username;

		@Override
		protected HttpResponse doInBackground(String... params) {
			// params[0] is used as the URL, params[1] as the username and params[2] as the
			// password.
			username = params[1];
			return requestUserPassValidation(params[0], params[2], params[1]);
		}

		@Override
		protected void onPostExecute(HttpResponse result) {
			// Called first, before any of the returns below.
			super.finishTask();

			// Drops the reply if the activity is already closing, since the views it would touch
			// are going away.
			if (isFinishing()) {
				return;
			}

			JSONObject jObj;
			int op;
			// An empty body means no usable reply. A 426 asks for an app update and a 408 reports
			// a slow network. Any other status picks a message based on whether a network is
			// available; for example, a 503 with an empty body while online shows
			// connection_service_error.
			if (result.body.isEmpty()) {
				int messageId;
				if (result.statusCode == 426) {
					AppUtils.showUpdateRequired(AccessActivity.this);
					return;
				} else if (result.statusCode == 408) {
					messageId = R.string.network_fast_required;
				} else {
					messageId = (AppUtils.isNetworkAvailable(AccessActivity.this)) ? R.string.connection_service_error
							: R.string.connection_error_message;
				}
				AppUtils.showMessage(AccessActivity.this, getString(messageId));
			} else if (result.statusCode == 200 || result.statusCode == 400 || result.statusCode == 401) {

				// A 401 that has a body shows nothing; it only resumes the scanner, which is null
				// in patria mode.
				if (result.statusCode == 401) {
					if (qrScanner != null) {
						qrScanner.resumeScanning();
					}
					return;
				}
				try {
					jObj = new JSONObject(result.body);
					op = jObj.getInt("op");
					// op 1 goes on to registration; 0, 5, 6 and 7 put their message in the error
					// banner; any other op is ignored.
					switch (op) {
						case 0:
							notValidText.setText(R.string.carnet_data_error);
							notValidLayout.setVisibility(View.VISIBLE);
							fabCancel.hide();
							break;
						case 1:
							proceedWithUserInfo(jObj, username);
							break;
						case 5: // Numero de telefono incorrecto
						{
							notValidText.setText(R.string.user_telef_incorrecto);
							notValidLayout.setVisibility(View.VISIBLE);
							fabCancel.hide();
						}
						break;
						case 6: // Contraseña incorrecta
							notValidText.setText(R.string.user_pass_incorrectos);
							notValidLayout.setVisibility(View.VISIBLE);
							fabCancel.hide();
							// Only a wrong password reveals the restore link.
							restorePassLink.setVisibility(View.VISIBLE);
							break;
						case 7:
							notValidText.setText(R.string.user_pass_esperar);
							notValidLayout.setVisibility(View.VISIBLE);
							fabCancel.hide();
							break;
						default:
							break;
					}
				} catch (JSONException e) {
					// Reached when the body is not JSON or has no integer op.
					AppUtils.showMessage(AccessActivity.this, getString(R.string.service_error));
				}
			} else {
				// Any other status that has a body, such as 500, is reported as a service error.
				AppUtils.showMessage(AccessActivity.this, getString(R.string.service_error));
			}
		}

	}

	@SuppressLint("StaticFieldLeak")
	private class CarnetTask extends ServiceTask {
		/**
		 * The carnet text that was sent, kept for the op 1 and op 9 branches.
		 */
		String lastCarnet = "";

		@Override
		protected HttpResponse doInBackground(String... params) {
			lastCarnet = params[1];
			return requestCarnetValidation(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(HttpResponse result) {
			super.finishTask();
			// Set only when registration opens, so the scanner stays paused while the user is on
			// that screen.
			boolean requestingAPatriaRegister = false;
			processPanel.setVisibility(View.GONE);


			int messageId;
			// Unlike UserPassTask, the 426 branch does not return here, so the scanner still
			// resumes at the end.
			if (result.body.isEmpty()) {
				if (result.statusCode == 426) {
					AppUtils.showUpdateRequired(AccessActivity.this);
				} else {
					if (result.statusCode == 408) {
						messageId = R.string.network_fast_required;
					} else {
						messageId = (AppUtils.isNetworkAvailable(AccessActivity.this)) ? R.string.connection_service_error
								: R.string.connection_error_message;
					}
					AppUtils.showMessage(AccessActivity.this, getString(messageId));
				}
			} else if (result.statusCode == 200 || result.statusCode == 400 || result.statusCode == 401) {

				// A 401 returns after resuming the scanner, which skips the resume at the end.
				if (result.statusCode == 401) {
					if (qrScanner != null) {
						qrScanner.resumeScanning();
					}
					return;
				}

				try {
					JSONObject jObj = new JSONObject(result.body);
					int op = jObj.getInt("op");
					switch (op) {
						case 0:
							notValidText.setText(R.string.carnet_data_error);
							notValidLayout.setVisibility(View.VISIBLE);
							fabCancel.hide();
							break;
						case 1:
						{
							requestingAPatriaRegister = true;
							// Records isUserPatria as 0, then opens RegisterActivityPhone with
							// request code 572.
							AppUtils.saveInt(AccessActivity.this, "isUserPatria", 0);

							Intent myIntent = new Intent(AccessActivity.this, RegisterActivityPhone.class);
							Session.getInstance().user.carnet = lastCarnet;
							// The session username becomes the cedula taken from the carnet text.
							Session.getInstance().user.username = AppUtils.extractCedula(lastCarnet, null);
							startActivityForResult(myIntent, 572);

						}
						break;
						// Switches the screen to the manual form with the cedula filled in from
						// the carnet, so only the password has to be typed.
						case 9: // Acceso manual con usuario y contraseña
							findViewById(R.id.rlManualAcces).setVisibility(View.VISIBLE);
							TextView titleManual = findViewById(R.id.textView_register);
							titleManual.setText(getString(R.string.userPatriaCarnet));
							titleManual.setTextColor(getResources().getColor(R.color.patria));
							findViewById(R.id.barcode_scanner_content).setVisibility(View.GONE);
							findViewById(R.id.not_valid_lay).setVisibility(View.VISIBLE);

							cedulaInput = findViewById(R.id.edtCedula);
							cedulaInput.setText(AppUtils.extractCedula(lastCarnet, null));
							// TYPE_NULL stops the keyboard from editing the prefilled cedula.
							cedulaInput.setInputType(InputType.TYPE_NULL);

							passInput = findViewById(R.id.edtPass);
							passInput.requestFocus();

							seePassButton = findViewById(R.id.imageButton_seePass);
							seePassButton.setOnClickListener(new SafeClickListener() {
								@Override
								public void onSafeClick(View v) {
									passwordVisible = !passwordVisible;
									updatePasswordVisibility();
								}
							});

							updatePasswordVisibility();

							fabCancel.hide();
							fabNext.setOnClickListener(new SafeClickListener() {
								@Override
								public void onSafeClick(View v) {
									validateAndSubmit();
								}
							});
							// INVISIBLE hides the banner but keeps its space in the layout; its
							// text is cleared below.
							notValidLayout.setVisibility(View.INVISIBLE);
							fabAccept.setOnClickListener(new SafeClickListener() {
								@Override
								public void onSafeClick(View v) {
									validateAndSubmit();
									AppUtils.hideKeyboard(v);
								}
							});

							DisplayMetrics metrics;
							metrics = new DisplayMetrics();
							getWindowManager().getDefaultDisplay().getMetrics(metrics);
							// At or below medium density the toolbar check replaces the floating
							// next button. Above it, the floating button is shown and the check is
							// hidden.
							if (metrics.densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
								fabCancel.hide();
								fabNext.hide();
								fabAccept.setVisibility(View.VISIBLE);
							} else {
								fabNext.show();
								fabAccept.setVisibility(View.GONE);
							}
							notValidText.setText("");
							break;
						default:
							break;
					}
				} catch (JSONException e) {
					AppUtils.showMessage(AccessActivity.this, getString(R.string.service_error));
				}
			} else {
				AppUtils.showMessage(AccessActivity.this, getString(R.string.service_error));
			}

			// Each path resumes scanning except opening registration and a 401, including error
			// messages and the 426 update prompt.
			if (!requestingAPatriaRegister && qrScanner != null) {
				qrScanner.resumeScanning();
			}
		}
	}
	//endregion

	//region ScanListener
	@Override
	public void onScanEvent(ScanEvent event) {

	}

	@Override
	public void onBarcodeScanned(ScanResult result) {
		// Each decoded barcode goes straight to validateCarnet; scan events are ignored.
		validateCarnet(result.getText());
	}
	//endregion

	//region CustomControllers

	private void validateCarnet(String text) {

		// Cleared first so that a rejected scan never leaves an earlier value behind.
		carnet = "";
		if (AppUtils.isValidBarcode(text, null)) {
			carnet = text;

			processPanel.setVisibility(View.VISIBLE);
			// The request tag includes the cedula taken from the scanned text, and the full text
			// is sent as the carnet.
			RequestManager.getInstance().enqueue(new ServiceRequest(new CarnetTask(),
					"AccessActivity" + AppUtils.extractCedula(text, null),
					ServiceRequest.RequestPriority.MEDIUM,
					getResources().getString(R.string.service_url) + "persona/validar/carnet",
					text));
		} else {
			// An invalid code shows qr_data_error and resumes scanning at once, with no network
			// call.
			notValidText.setText(R.string.qr_data_error);
			notValidLayout.setVisibility(View.VISIBLE);
			fabCancel.hide();
			qrScanner.resumeScanning();
		}
	}

	/**
	 * Copies the t token and p phone from the reply, plus username and carnet, into the session
	 * user. It then opens RegisterActivityConfirm with code 572 and stores the encoded user JSON
	 * under RegisterUser. A missing key stops it partway: the stack trace is printed and no screen
	 * opens.
	 */
	private void goToRegister(JSONObject jObj, String username) {

		try {
			Intent myIntent = new Intent(AccessActivity.this, RegisterActivityConfirm.class);
			myIntent.putExtra("isUser", 1);
			myIntent.putExtra("t7", jObj.getString("t"));
			Session.getInstance().user.token = jObj.getString("t");
			Session.getInstance().user.phone = jObj.getString("p");
			Session.getInstance().user.username = username;
			Session.getInstance().user.carnet = carnet;
			startActivityForResult(myIntent, 572);
			AppUtils.setPreference(AccessActivity.this, "RegisterUser",
					AppUtils.encode(Session.getInstance().user.toJson()));
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * jObj and username are final so both listeners can capture them. goToRegister runs from
	 * whichever listener fires, on the main thread.
	 */
	private void proceedWithUserInfo(final JSONObject jObj, final String username) {

		Task<Void> task = SmsRetriever.getClient(AccessActivity.this).startSmsRetriever();

		// Se continua al registro tanto si la tarea termina bien como si falla
		task.addOnSuccessListener(new OnSuccessListener<Void>() {
			@Override
			public void onSuccess(Void aVoid) {
				goToRegister(jObj, username);
			}
		});
		task.addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				goToRegister(jObj, username);
			}
		});
	}

	/**
	 * Visible mode uses the visible-password variation with the ic_see_not icon; hidden mode uses
	 * the password variation with ic_see. It needs passInput and seePassButton bound, so it only
	 * runs after the manual form is set up.
	 */
	private void updatePasswordVisibility() {
		if (passwordVisible) {
			passInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			// Puts the cursor back at the end of the text after the input type changes.
			passInput.setSelection(passInput.getText().length());
			final IconDrawable ic_pass = new IconDrawable(veQrApp.getAppContext());
			ic_pass.setIcon(IconResources.Icon.ic_see_not);
			ic_pass.setSizeDp(25);
			seePassButton.setImageDrawable(ic_pass);
		} else {
			passInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
			passInput.setSelection(passInput.getText().length());
			final IconDrawable ic_pass = new IconDrawable(veQrApp.getAppContext());
			ic_pass.setIcon(IconResources.Icon.ic_see);
			ic_pass.setSizeDp(25);
			seePassButton.setImageDrawable(ic_pass);
		}
	}

	/**
	 * Checks the cedula first, then the password, showing one shared message and focusing the
	 * first empty field. A null field is skipped by its check.
	 */
	private void validateAndSubmit() {
		if (cedulaInput != null && cedulaInput.getText().toString().isEmpty()) {
			AppUtils.showMessage(AccessActivity.this, getString(R.string.campos_empty_user_pass));
			cedulaInput.requestFocus();
			return;
		} else if (passInput != null && passInput.getText().toString().isEmpty()) {
			AppUtils.showMessage(AccessActivity.this, getString(R.string.campos_empty_user_pass));
			passInput.requestFocus();
			return;
		}

		loginWithPassword();
	}

	/**
	 * Queues a UserPassTask under a fixed tag, passing the cedula and then the password after the
	 * URL.
	 */
	private void loginWithPassword() {
		RequestManager.getInstance().enqueue(new ServiceRequest(new UserPassTask(),
				"AccessActivityUserPass",
				ServiceRequest.RequestPriority.MEDIUM,
				getResources().getString(R.string.service_url) + "persona/validar/username",
				cedulaInput.getText().toString(), passInput.getText().toString()));
	}

	//endregion

	//region HttpRequestAndResponses

	private HttpResponse requestCarnetValidation(String URL, String carnet) {
		// Runs inside doInBackground, so the blocking post stays off the main thread. It sends a
		// fixed screenname, a token from generateToken, the current timestamp and the carnet.
		HttpClient client = new HttpClient();
		Map<String, String> params = new HashMap<>();
		params.put("screenname", "A" + "9999999");
		params.put("token", AppUtils.generateToken(this, "9999999", "A"));
		params.put("current_timestamp", AppUtils.getCurrentTimestamp());
		params.put("carnet", carnet);
		return client.post(URL, params);
	}

	/**
	 * Same fixed fields as requestCarnetValidation, with the password under p and the username
	 * under u.
	 */
	private HttpResponse requestUserPassValidation(String URL, String pass, String username) {
		HttpClient client = new HttpClient();
		Map<String, String> params = new HashMap<>();
		params.put("screenname", "A" + "9999999");
		params.put("token", AppUtils.generateToken(this, "9999999", "A"));
		params.put("current_timestamp", AppUtils.getCurrentTimestamp());
		params.put("p", pass);
		params.put("u", username);
		return client.post(URL, params);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both registration screens use 572. RESULT_OK closes this activity; any other result
		// hides the error banner and shows the cancel button again.
		if (requestCode == 572) {
			if (resultCode == Activity.RESULT_OK) { // Registro completo: salgo
				AccessActivity.this.finish();
			}
			notValidLayout.setVisibility(View.GONE);
			fabCancel.show();

		}
	}
	//endregion

}
