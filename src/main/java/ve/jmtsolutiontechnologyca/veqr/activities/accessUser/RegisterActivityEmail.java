/*
 * Collects an email address for the session's user, checks it locally and posts it to the
 * profile-email service. On success it saves the user and opens the main screen. Either accept
 * control runs submitEmail, which copies the field into the shared Session user before validating,
 * so the session holds what was typed. The request is queued through RequestManager with an
 * EmailRegisterTask. Its background step calls sendRequest, and its UI-thread step parses the JSON
 * "op" code, shows a message and dismisses the progress dialog that submitEmail opened.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.accessUser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.HashMap;

import org.json.JSONObject;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.activities.MainActivity;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.services.Session;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;

public class RegisterActivityEmail extends AppCompatActivity {

	/**
	 * Created in submitEmail and dismissed on every exit of onPostExecute; it is cancelable, so
	 * the user can close it while the request still runs.
	 */
	private ProgressDialog progressDialog;

	private EditText emailField;

	/**
	 * Builds the POST form on the background thread from the Session user. The screen name is "P"
	 * followed by the user id, and the token is generated from that same id and prefix. The email
	 * is read from the session rather than the field, so saveEmail must have run first.
	 */
	private HttpResponse sendRequest(final String url) {
		HashMap<String, String> postParameters = new HashMap<String, String>();
		postParameters.put("screenname", "P" + Session.getInstance().user.id);
		postParameters.put("token", AppUtils.generateToken(this, Session.getInstance().user.id, "P"));
		postParameters.put("current_timestamp", AppUtils.getCurrentTimestamp());
		postParameters.put("email", Session.getInstance().user.email);
		HttpClient httpClient = new HttpClient();
		return httpClient.post(url, postParameters);
	}

	/**
	 * Order matters: saveEmail copies the field into the session and validateEmail reads the
	 * session, so swapping them would validate the previous value.
	 */
	private void submitEmail() {
		saveEmail();
		if (validateEmail()) {
			progressDialog = ProgressDialog.show(this, getString(R.string.load_data_prog_title), getString(R.string.sending_register), true);
			progressDialog.setCancelable(true);
			// The task is queued rather than run here; the request key joins the class name and
			// the email.
			ServiceRequest sr = new ServiceRequest(new EmailRegisterTask(), "RegisterActivityEmail" + Session.getInstance().user.email, ServiceRequest.RequestPriority.MEDIUM,
					getResources().getString(R.string.service_url) + "persona/set/perfil/correo");
			RequestManager.getInstance().enqueue(sr);
		}
	}

	private void saveEmail() {
		Session.getInstance().user.email = emailField.getText().toString();
	}

	private void restoreEmail() {
		emailField.setText(Session.getInstance().user.email);
		// Places the cursor after the restored text.
		emailField.setSelection(emailField.getText().toString().length());
	}

	/**
	 * Shows the validation message and focuses the field when the session email is empty or
	 * rejected by AppUtils.isValidEmail; returns true otherwise.
	 */
	private boolean validateEmail() {
		if (Session.getInstance().user.email.isEmpty() || !AppUtils.isValidEmail(Session.getInstance().user.email)) {
			AppUtils.showMessage(this, getString(R.string.validate_email));
			emailField.requestFocus();
			return false;
		}
		return true;
	}

	private void setupViews() {
		setContentView(R.layout.register_view_email);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setTitle("");

		((ImageView) findViewById(R.id.toolbar_back)).setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				finish();
			}
		});

		((ImageView) findViewById(R.id.toolbar_accept)).setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				submitEmail();
			}
		});

		((Button) findViewById(R.id.button_continue)).setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				submitEmail();
			}
		});

		emailField = (EditText) findViewById(R.id.editText_email);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViews();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refilling on every resume brings back text saved by an earlier submit, for example after
		// returning from another screen.
		restoreEmail();
	}

	@SuppressLint("StaticFieldLeak")
	private class EmailRegisterTask extends ServiceTask {
		@Override
		protected HttpResponse doInBackground(String... urls) {
			return sendRequest(urls[0]);
		}

		@Override
		protected void onPostExecute(HttpResponse response) {
			super.finishTask();
			String message = null;
			// An empty body is treated as no answer. The message then depends on whether the
			// device reports a network: a service error when it does, a connection error when it
			// does not.
			if (response.body.isEmpty()) {
				message = (AppUtils.isNetworkAvailable(RegisterActivityEmail.this)) ? getString(R.string.connection_service_error) : getString(R.string.connection_error_message);
			} else {
				// Only 200, 400 and 401 are examined further; any other status falls to the
				// generic service error below.
				if (response.statusCode == 200 || response.statusCode == 400 || response.statusCode == 401) {
					if (response.statusCode == 401) {
						AppUtils.showMessage(RegisterActivityEmail.this, getString(R.string.service_error));
						progressDialog.dismiss();
						return;
					}
					try {
						JSONObject jo = new JSONObject(response.body);

						int op = jo.getInt("op");
						// For example, op 1 saves and navigates, op 6 or 8 reports an invalid
						// email and op 0 reports failure. Any other value shows nothing but still
						// dismisses the dialog.
						switch (op) {
							case 1:
								// The password is blanked before the user is copied into
								// AppSession and saved.
								Session.getInstance().user.password = "";
								AppSession.getInstance().user = Session.getInstance().user;
								AppSession.getInstance().save();
								Intent intentClient = new Intent(RegisterActivityEmail.this, MainActivity.class);
								startActivity(intentClient);
								RegisterActivityEmail.this.setResult(Activity.RESULT_OK, RegisterActivityEmail.this.getIntent());
								RegisterActivityEmail.this.finish();
								message = getString(R.string.SUCCESSFULLY_REGISTER);
								break;
							case 6:
							case 8:
								message = getString(R.string.EMAIL_INVALID);
								break;
							case 0:
								message = getString(R.string.FAILS);
								break;
							default:
								break;
						}
						if (message != null) {
							AppUtils.showMessage(RegisterActivityEmail.this, message);
						}
						progressDialog.dismiss();
						return;
					} catch (Exception e) {
						// Falls through to the generic service error
					}
				}
				// Reached for statuses other than 200, 400 and 401, and when the body is not JSON
				// or lacks an integer "op".
				message = getString(R.string.service_error);
			}
			AppUtils.showMessage(RegisterActivityEmail.this, message);
			progressDialog.dismiss();
		}
	}
}
