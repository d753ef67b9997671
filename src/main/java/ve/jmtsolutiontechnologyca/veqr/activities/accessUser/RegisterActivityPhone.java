/*
 * Takes a phone number, normalizes and validates it, and asks the phone-code service to send a
 * code. For the accepted answers it starts the SMS Retriever and opens RegisterActivityConfirm.
 * The typed value is kept in the shared Session user, so normalizePhone must run before
 * validatePhone and before the background sendRequest reads it. PhoneRegisterTask performs the
 * POST off the UI thread and maps the JSON "op" code to either verification or a message. When the
 * confirm screen returns RESULT_OK under request code 572, this screen passes RESULT_OK to its own
 * caller and finishes.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.accessUser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;

import org.json.JSONObject;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.services.Session;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;

public class RegisterActivityPhone extends AppCompatActivity {

	/**
	 * Opened by requestPhoneCode; onPostExecute checks it for null before each dismiss.
	 */
	private ProgressDialog progressDialog;

	private EditText phoneField;

	/**
	 * The screen name and token use the fixed id "999999" with prefix "A" rather than the session
	 * user. The phone and carnet come from the Session user through String.valueOf.
	 */
	private HttpResponse sendRequest(final String url) {
		HashMap<String, String> postParameters = new HashMap<String, String>();
		postParameters.put("screenname", "A" + "999999");
		postParameters.put("token", AppUtils.generateToken(this, "999999", "A"));
		postParameters.put("current_timestamp", AppUtils.getCurrentTimestamp());
		postParameters.put("telefono", String.valueOf(Session.getInstance().user.phone));
		postParameters.put("carnet", String.valueOf(Session.getInstance().user.carnet));
		HttpClient httpClient = new HttpClient();
		return httpClient.post(url, postParameters);
	}

	private void requestPhoneCode() {
		progressDialog = ProgressDialog.show(this, getString(R.string.load_data_prog_title), getString(R.string.sending_register), true);
		progressDialog.setCancelable(true);
		// The task is queued rather than run here; the request key joins the class name and the
		// normalized phone.
		ServiceRequest sr = new ServiceRequest(new PhoneRegisterTask(), "RegisterActivityPhone" + Session.getInstance().user.phone, ServiceRequest.RequestPriority.MEDIUM,
				getResources().getString(R.string.service_url) + "persona/obtener/codigo/telefono");
		RequestManager.getInstance().enqueue(sr);
	}

	private void openConfirmActivity() {
		Intent i = new Intent(this, RegisterActivityConfirm.class);
		// 572 must match the case in onActivityResult, the only place the result of
		// RegisterActivityConfirm is handled.
		startActivityForResult(i, 572);
	}

	private void submitPhone() {
		normalizePhone();
		if (validatePhone()) {
			requestPhoneCode();
		}
	}

	/**
	 * Copies the field into the session and prefixes "0" when the value is non-empty, shorter than
	 * 11 characters and not already starting with '0' (char code 48). For example, "4121234567"
	 * (10 characters) becomes "04121234567". "04121234567" and any value of 11 or more characters
	 * stay as typed.
	 */
	private void normalizePhone() {
		Session.getInstance().user.phone = phoneField.getText().toString();
		String phone = Session.getInstance().user.phone;

		// Normalize the phone
		if (phone.length() > 0 && phone.length() < 11 && phone.charAt(0) != 48) {
			Session.getInstance().user.phone = "0" + Session.getInstance().user.phone;
		}
	}

	private void restorePhone() {
		phoneField.setText(Session.getInstance().user.phone);
		phoneField.setSelection(phoneField.getText().toString().length());
	}

	/**
	 * Empty input gets its own message resource. A non-empty value is accepted only when
	 * AppUtils.isValidPhone passes; otherwise the general phone message is shown and the field
	 * regains focus.
	 */
	private boolean validatePhone() {
		boolean validationOK = true;
		int stringId = 0;

		if (Session.getInstance().user.phone.isEmpty()) {
			validationOK = false;
			stringId = R.string.validate_phone_empty;
		} else if (AppUtils.isValidPhone(Session.getInstance().user.phone)) {
			validationOK = true;
		} else {
			validationOK = false;
			stringId = R.string.validate_phone;
		}

		if (!validationOK) {
			AppUtils.showMessage(this, getString(stringId));
			phoneField.requestFocus();
		}
		return validationOK;
	}

	private void setupViews() {
		setContentView(R.layout.register_view_phone);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setTitle("");

		((ImageView) findViewById(R.id.toolbar_back)).setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				finish();
			}
		});

		phoneField = (EditText) findViewById(R.id.editText_phone);
		phoneField.requestFocus();

		((ImageView) findViewById(R.id.toolbar_accept)).setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				submitPhone();
			}
		});

		((Button) findViewById(R.id.button_continue)).setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				submitPhone();
			}
		});

		TextView policeTextView = (TextView) findViewById(R.id.textView_police);
		policeTextView.setText(Html.fromHtml(getString(R.string.register_police)));
		policeTextView.setMovementMethod(LinkMovementMethod.getInstance());
		((LinearLayout) findViewById(R.id.content_layout)).setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				AppUtils.hideKeyboard(RegisterActivityPhone.this);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViews();
		// The field is refilled from the session only at creation, after setupViews has bound it.
		restorePhone();
	}

	@SuppressLint("StaticFieldLeak")
	private class PhoneRegisterTask extends ServiceTask {
		@Override
		protected HttpResponse doInBackground(String... urls) {
			return sendRequest(urls[0]);
		}

		@Override
		protected void onPostExecute(HttpResponse response) {
			super.finishTask();
			String message = null;
			// An empty body means no answer; a reported network selects the service error,
			// otherwise the connection error is shown.
			if (response.body.isEmpty()) {
				message = (AppUtils.isNetworkAvailable(RegisterActivityPhone.this)) ? getString(R.string.connection_service_error) : getString(R.string.connection_error_message);
			} else {
				// Only 200, 400 and 401 are examined further; a 401 shows the service error and
				// returns at once.
				if (response.statusCode == 200 || response.statusCode == 400 || response.statusCode == 401) {
					if (response.statusCode == 401) {
						AppUtils.showMessage(RegisterActivityPhone.this, getString(R.string.service_error));
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						return;
					}
					try {
						JSONObject jo = new JSONObject(response.body);

						int op = jo.getInt("op");
						switch (op) {
							// For example, op 4 or 7 starts verification with no message, and ops
							// 6, 5, 3, 2 and 0 each map to their own message. Any other op shows
							// nothing; every case dismisses the dialog.
							case 4:
							case 7:
								startPhoneVerification();
								break;
							case 6:
								message = getString(R.string.USER_INVALID);
								break;
							case 5:
								message = getString(R.string.PHONE_INVALID);
								break;
							case 3:
								message = getString(R.string.PHONE_ALREADY_EXISTS);
								break;
							case 2:
								message = getString(R.string.USER_ALREADY_EXISTS);
								break;
							case 0:
								message = getString(R.string.FAILS);
								break;
							default:
								break;
						}
						if (message != null) {
							AppUtils.showMessage(getBaseContext(), message);
						}
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						return;
					} catch (Exception e) {
						// Falls through to the generic service error
					}
				}
				// Reached for statuses other than 200, 400 and 401, and when parsing the body or
				// reading "op" throws.
				message = getString(R.string.service_error);
			}
			AppUtils.showMessage(RegisterActivityPhone.this, message);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	}

	/**
	 * Both listeners open the confirm screen, so it appears whether or not the SmsRetriever start
	 * succeeds. The callbacks run later, after onPostExecute has already dismissed the dialog.
	 */
	private void startPhoneVerification() {
		Task<Void> task;
		task = SmsRetriever.getClient(this).startSmsRetriever();

		task.addOnSuccessListener(new OnSuccessListener<Void>() {
			@Override
			public void onSuccess(Void aVoid) {
				openConfirmActivity();
			}
		});

		task.addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				openConfirmActivity();
			}
		});
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 572:
				// Any other result code leaves this screen open so the user can submit again.
				if (resultCode == Activity.RESULT_OK) {
					RegisterActivityPhone.this.setResult(Activity.RESULT_OK, getIntent());
					finish();
				}
				break;
		}
	}
}
