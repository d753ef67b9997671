/*
 * Shows a sworn-declaration text loaded from the launching intent and, when the user taps the
 * validate button, queues a background POST to the declaration endpoint. The response opcode
 * decides what happens next: a failure message, or the confirmation screen started with request
 * code 573. An OK result from that screen closes this one with OK as well. sendRequest shares the
 * activity's fields with the task. confirmationCode and phone are filled in by a response and are
 * sent only when the URL ends in the phone-registration path.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.validation;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import icons.drawable.core.IconDrawable;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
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

public class DeclaracionJurada extends AppCompatActivity
{
	/**
	 * Looked up by the id passed in the intent; a null result is treated as an expired register in
	 * onCreate, before setupViews reads config.
	 */
	private RegisterModel registerModel;
	/**
	 * confirmationCode and phone are set only from an opcode 4 or 7 response and are read only by
	 * the phone-registration branch of sendRequest.
	 */
	private String html, qrCode, confirmationCode, phone;
	/**
	 * A value of 0 means no location was passed, because readIntentExtras uses 0 as the default.
	 */
	private double latitude, longitude;

	private HttpResponse sendRequest(String url)
	{
		HashMap<String, String> requestParams = new HashMap<String, String>();

		// The screenname and the token both use the "P" prefix with the same user id.
		requestParams.put("screenname", "P" + AppSession.getInstance().user.id);
		requestParams.put("token", AppUtils.generateToken(this, AppSession.getInstance().user.id, "P"));
		requestParams.put("current_timestamp", AppUtils.getCurrentTimestamp());

		// The URL queued by tvValidar ends in "patria/persona/telefono/declaracion", so that
		// request takes the else branch and sends only qr besides the common fields.
		if (url.endsWith("patria/registro/telefono_usuario"))
		{
			requestParams.put("id", this.registerModel.id);
			requestParams.put("cedula", AppUtils.extractCedula(this.qrCode, this.registerModel.config));

			JSONObject jsonPhoneParams = new JSONObject();

			// If phone or confirmationCode is still null, JSONObject.put drops that key, so
			// "datos" can be as small as "{}".
			try
			{
				jsonPhoneParams.put("telefono", this.phone);
				jsonPhoneParams.put("codigo", this.confirmationCode);
			}
			catch (JSONException e)
			{

			}

			requestParams.put("datos", jsonPhoneParams.toString());
			requestParams.put("fecha", AppUtils.getCurrentTimestamp());

			requestParams.put("carnet", this.qrCode);

			// Both coordinates must be nonzero, so a position lying exactly on the equator or the
			// prime meridian is sent without lat and lon.
			if(this.latitude != 0 && this.longitude != 0)
			{
				requestParams.put("lat", String.valueOf(this.latitude));
				requestParams.put("lon", String.valueOf(this.longitude));
			}
		}
		else
		{
			requestParams.put("qr", this.qrCode);
		}

		// A blocking network call, which is why it is only reached from
		// ValidationTask.doInBackground.
		return new HttpClient().post(url, requestParams);
	}

	private void readIntentExtras()
	{
		this.html = getIntent().getStringExtra("html");
		this.qrCode = getIntent().getStringExtra("qr");
		this.latitude = getIntent().getDoubleExtra("lat", 0);
		this.longitude = getIntent().getDoubleExtra("lon", 0);

		this.registerModel = DatabaseProvider.getInstance(this).getDao().getRegisterModel(getIntent().getStringExtra("registerModelId"));
	}

	private void setupViews()
	{
		setContentView(R.layout.activity_declaracion_jurada);

		// Toolbar
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setTitle("");

		ImageView imgReturn = findViewById(R.id.toolbar_back);

		IconDrawable arrowLeftIcon = new IconDrawable(this);
		arrowLeftIcon.setIcon(IconResources.Icon.ic_arrow_left);
		arrowLeftIcon.setColor(getResources().getColor(R.color.textColor));
		arrowLeftIcon.setSizeDp(36);
		imgReturn.setImageDrawable(arrowLeftIcon);
		imgReturn.setOnClickListener(new SafeClickListener()
		{
			@Override
			public void onSafeClick(View arg0)
			{
				// The back arrow reports RESULT_OK while Cancelar reports RESULT_CANCELED, so the
				// caller can tell the two exits apart.
				setResult(RESULT_OK);
				finish();
			}
		});

		TextView tvHTML = findViewById(R.id.tvHTML);

		TextView tvCancelar = findViewById(R.id.tvCancelar);
		tvCancelar.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
            }
        });

		TextView tvValidar = findViewById(R.id.tvValidar);

		// cp goes to Color.parseColor, which throws IllegalArgumentException on a malformed color
		// string; an empty cp keeps the layout's background.
		if(!registerModel.config.cp.isEmpty())
		{
			tvValidar.setBackgroundColor(Color.parseColor(registerModel.config.cp));
		}

		tvValidar.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
      			ServiceTask task = new DeclaracionJurada.ValidationTask();
				// The request tag joins "DeclaracionJurada" with the scanned qrCode.
				RequestManager.getInstance().enqueue(new ServiceRequest(task, "DeclaracionJurada" + qrCode, ServiceRequest.RequestPriority.MEDIUM, getResources().getString(R.string.service_url) + "patria/persona/telefono/declaracion"));
			}
        });

		tvHTML.setText(Html.fromHtml(this.html));
		// ScrollingMovementMethod lets the TextView scroll long declaration text on its own.
		tvHTML.setMovementMethod(new ScrollingMovementMethod());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
			// 573 is the request code used to start CodigoConfirm; only RESULT_OK is passed back,
			// and any other result leaves this screen open.
			case 573:
				if (resultCode == RESULT_OK)
				{
					setResult(RESULT_OK);
					finish();
				}
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		readIntentExtras();

		// readIntentExtras must run first, because setupViews dereferences registerModel.config.
		if (this.registerModel == null)
		{
			Toast.makeText(this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		setupViews();
	}

	@Override
	public void onUserInteraction()
	{
		super.onUserInteraction();

		InactivityTimer timer = InactivityTimer.getInstance();
		// Every touch on this screen resets the shared inactivity timer.
		timer.reset();
	}

	private class ValidationTask extends ServiceTask
	{
		@Override
		protected HttpResponse doInBackground(String... args)
		{
			return sendRequest(args[0]);
		}

		@Override
		protected void onPostExecute(HttpResponse result)
		{
			// finishTask runs before any of the early returns below, so the task is always marked
			// finished.
			super.finishTask();

			String message = "";

			// Status codes are checked here only when the body is empty. For example, 408 with no
			// body shows network_fast_required, while 426 opens the update prompt and shows no
			// message.
			if (result.body.isEmpty())
			{
				if (result.statusCode == 426)
				{
					AppUtils.showUpdateRequired(DeclaracionJurada.this);
					return;
				}
				else if (result.statusCode == 408)
				{
					message = getString(R.string.network_fast_required);
				}
				else if (result.statusCode == 400)
				{
					message = getString(R.string.declaracion_jurada_fail);
				}
				else if (AppUtils.isNetworkAvailable(DeclaracionJurada.this))
				{
					message = getString(R.string.connection_service_error);
				}
				else
				{
					message = getString(R.string.network_connection_required);
				}

				AppUtils.showMessage(DeclaracionJurada.this, message);
				return;
			}

			// A 400 that has a body is parsed like a 200, but a 401 returns silently without
			// showing anything.
			if (result.statusCode == 200 || result.statusCode == 400 || result.statusCode == 401)
			{
				if(result.statusCode == 401)
				{
					return;
				}

				try
				{
					JSONObject jsonResponse = new JSONObject(result.body);

					// getInt throws JSONException when "op" is missing or not numeric; the catch
					// below turns that into the service_error message.
					int opcode = jsonResponse.getInt("op");

					switch (opcode)
					{
						case 0:
						{
							Toast.makeText(getBaseContext(), getString(R.string.FAILS), Toast.LENGTH_LONG).show();
							break;
						}
						case 5:
						{
							AppUtils.showMessage(DeclaracionJurada.this, getString(R.string.FAILS_telfono_patria));
							break;
						}
						// Opcodes 4 and 7 both open the confirmation screen; afterwards control
						// falls into default, which only breaks.
						case 7:
						case 4:
						{
							Intent intent = new Intent(DeclaracionJurada.this, CodigoConfirm.class);

							if (jsonResponse.has("c"))
							{
								// Kept in the field so a later phone-registration request can send
								// it as "codigo".
								confirmationCode = AppUtils.decode(jsonResponse.getString("c"));
							}

							if (jsonResponse.has("t"))
							{
								intent.putExtra("telf", jsonResponse.getString("t"));
								phone = jsonResponse.getString("t");
							}

							intent.putExtra("carnet", qrCode);

							// Applies the same zero-means-absent rule as sendRequest.
							if(latitude != 0 && longitude != 0)
							{
								intent.putExtra("lat", latitude);
								intent.putExtra("lon", longitude);
							}

							intent.putExtra("cedula", AppUtils.extractCedula(qrCode, registerModel.config));
							intent.putExtra("registerModelId", registerModel.id);

							// The result comes back through onActivityResult under case 573.
							startActivityForResult(intent, 573);
						}
						default:
							break;
					}
				}
				catch (Exception e)
				{
					message = getString(R.string.service_error);
					AppUtils.showMessage(DeclaracionJurada.this, message);
				}
			}
			else
			{
				// Any other status with a non-empty body, such as a 500, shows service_error.
				message = getString(R.string.service_error);
				AppUtils.showMessage(DeclaracionJurada.this, message);
			}
		}
	}

}
