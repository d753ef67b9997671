/*
 * Shows and edits the signed-in user's profile, starting from the user held in AppSession. On
 * creation it reads the gender list and the regions from the local DAO, builds the form, then
 * posts a fetch whose response overwrites the session user and fills the views; if the fetch fails
 * it shows the cached values instead. Saving copies name and email back from the form, checks the
 * email, and posts an update only when the profile's snapshot string differs from the last loaded
 * or saved one. A photo comes from the gallery or the camera, the camera only after runtime
 * permission requests. Either way it passes through the image cropper, is shrunk, stored in the
 * profile as base64 WebP and flagged so the next save uploads it. The profile, savedSnapshot and
 * photoChanged fields are shared by the UI callbacks and both network tasks.
 */
package ve.jmtsolutiontechnologyca.veqr.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Base64;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONException;
import org.json.JSONObject;

import icons.drawable.core.IconDrawable;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.database.RegionDao;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.Region;
import ve.jmtsolutiontechnologyca.veqr.model.ScannedPerson;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseHelper;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.ClickToSelectEditTextForLocale;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.utilities.SpinnerAdapter;

public class ProfileActivity extends AppCompatActivity {

    private ImageView photoView;
    private TextView usernameView;
    private TextView phoneView;
    private TextInputLayout genderLayout;
    private EditText nameEditText;
    private EditText birthdayEditText;
    private EditText emailEditText;
    private EditText genderEditText;
    private ClickToSelectEditTextForLocale stateSpinner;

    private ProgressDialog progressDialog;
    /**
     * Holds the same object as AppSession's user, so form listeners change the session's user in
     * memory right away. AppSession.save() is called only after a successful fetch or a successful
     * update.
     */
    private ScannedPerson profile;
    private Uri photoUri;
    private List<String> genderOptions;
    private RegionDao regionRepository;
    /**
     * Regions in spinner order; populateViews picks an entry by state id minus one.
     */
    private List<Region> states;
    /**
     * Snapshot of the profile at the last successful fetch or update; validateAndSave compares
     * against it so an unchanged form sends nothing.
     */
    private String savedSnapshot;
    /**
     * Set when a cropped photo is loaded and cleared after a successful update; performRequest
     * sends the photo only while this is true.
     */
    private boolean photoChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData must run before setupViews, because setupViews reads regionRepository and
        // genderOptions. fetchProfile comes last because its callback fills the views built here.
        initData();
        setupViews();
        fetchProfile();
    }

    private void initData() {
        // The position of each entry is the gender code: the dialog stores the chosen index in
        // profile.gender, and populateViews maps the code back to this list.
        String[] genders = getResources().getStringArray(R.array.gender_array);
        genderOptions = new ArrayList<>(Arrays.asList(genders));
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        int currentMonth = calendar.get(Calendar.MONTH);
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        profile = AppSession.getInstance().user;
        // Taken before any fetch or edit, so a save pressed before the fetch returns is compared
        // against the session's cached values.
        savedSnapshot = profile.snapshot();
        photoChanged = false;
        regionRepository = DatabaseHelper.getInstance(ProfileActivity.this).getDao();
    }

    private void setupViews() {
        setContentView(R.layout.profile_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setTitle("");
        ImageView backIcon = findViewById(R.id.toolbar_back);
        IconDrawable icon = new IconDrawable(ProfileActivity.this);
        icon.setIcon(IconResources.Icon.ic_arrow_left);
        icon.setColor(ColorStateList.valueOf(ProfileActivity.this.getResources().getColor(R.color.textColor)).getDefaultColor());
        icon.setSizeDp(28);
        backIcon.setImageDrawable(icon);

        backIcon.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });

        photoView = findViewById(R.id.imageView_photo);
        photoView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                showPhotoMenu(view);
            }
        });
        nameEditText = findViewById(R.id.editText_name);
        nameEditText.setOnKeyListener(null);
        try {
            // Tints the underline white; any failure, such as a missing background, is ignored so
            // view setup goes on.
            Drawable drawable = nameEditText.getBackground();
            drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        } catch (Exception ignored) {
        }

        usernameView = findViewById(R.id.textView_username);
        phoneView = findViewById(R.id.textView_phone);
        emailEditText = findViewById(R.id.editText_email);

        genderLayout = findViewById(R.id.InpLayoutGender);
        genderEditText = findViewById(R.id.editText_gender);
        genderEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                genderEditText.requestFocus();
                return false;
            }
        });
        genderEditText.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                AppUtils.hideKeyboard(ProfileActivity.this);
                SpinnerAdapter apdapter = new SpinnerAdapter(ProfileActivity.this,
                        R.layout.adapter_spinner_row, genderOptions, ProfileActivity.this.getString(R.string.gender_default));

                AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
                builder.setTitle(Html.fromHtml("<font color='#70d1c5'>" + ProfileActivity.this.getString(R.string.gender_default) + "</font>"));
                builder.setAdapter(apdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        genderLayout.setHint(getString(R.string.sex));

                        // item is the row index, so picking the second row shows
                        // genderOptions.get(1) and stores gender 1, which performRequest later
                        // sends as "sexo".
                        genderEditText.setText(genderOptions.get(item));
                        profile.gender = item;
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();

            }
        });

        birthdayEditText = findViewById(R.id.editText_birthday);
        birthdayEditText.setOnKeyListener(null);
        try {
            Drawable drawable = birthdayEditText.getBackground();
            drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        } catch (Exception ignored) {
        }

        stateSpinner = findViewById(R.id.spinner_state);
        stateSpinner.setOnItemSelectedListener(new ClickToSelectEditTextForLocale.LocaleSelectionListener<Region>() {
            @Override
            public void onLocaleSelected(Region locale, int position) {
                // The selected Region object replaces profile.state, so its id is what an update
                // sends as "estado".
                profile.state = locale;
            }
        });
        states = regionRepository.getStates(false);
        // populateViews selects by state id minus one, so region id 3 maps to list position 2.
        stateSpinner.setItems(states);

        ImageView acceptIcon = findViewById(R.id.toolbar_accept);
        IconDrawable iconCheck = new IconDrawable(ProfileActivity.this);
        iconCheck.setIcon(IconResources.Icon.ic_check);
        iconCheck.setColor(ColorStateList.valueOf(ProfileActivity.this.getResources().getColor(R.color.textColor)).getDefaultColor());
        iconCheck.setSizeDp(28);
        acceptIcon.setImageDrawable(iconCheck);

        //toolbar
        acceptIcon.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The toolbar check icon and the floating button both run this same
                // validate-then-save path.
                validateAndSave();
            }
        });
        //floating button
        FloatingActionButton fab = findViewById(R.id.floatingSaveButton);
        IconDrawable iconSave = new IconDrawable(ProfileActivity.this);
        iconSave.setIcon(IconResources.Icon.ic_check);
        iconSave.setColor(ColorStateList.valueOf(ProfileActivity.this.getResources().getColor(R.color.white)).getDefaultColor());
        iconSave.setSizeDp(28);

        fab.setImageDrawable(iconSave);
        fab.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                validateAndSave();
            }
        });
    }

    /**
     * Offers two sources for a new photo. Both end in onActivityResult: the gallery item under
     * code 333, the camera item under 222 once its permissions are in place.
     */
    private void showPhotoMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(ProfileActivity.this, v);
        MenuInflater menuInflater = popupMenu.getMenuInflater();
        menuInflater.inflate(R.menu.take_photo_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.up_photo:
                        Intent selectPhotoIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        selectPhotoIntent.setType("image/*");
                        // ACTION_GET_CONTENT accepts any image type; onActivityResult reads the
                        // chosen URI from the returned intent.
                        startActivityForResult(selectPhotoIntent, 333);
                        break;
                    case R.id.take_photo:
                        // Below Android Q the storage write permission is checked first and the
                        // camera permission second. From Q on only the camera permission is
                        // checked. A missing permission is requested with code 106 or 107, and
                        // onRequestPermissionsResult carries the chain on until launchCamera.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

                            if (ContextCompat.checkSelfPermission(ProfileActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                // Should we show an explanation?
                                if (ActivityCompat.shouldShowRequestPermissionRationale(ProfileActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    ActivityCompat.requestPermissions(ProfileActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 106);
                                } else {
                                    // No explanation needed, we can request the permission.
                                    ActivityCompat.requestPermissions(ProfileActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 106);

                                }
                            } else {

                                if (ContextCompat.checkSelfPermission(ProfileActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                    // Should we show an explanation?
                                    if (ActivityCompat.shouldShowRequestPermissionRationale(ProfileActivity.this, Manifest.permission.CAMERA)) {
                                        ActivityCompat.requestPermissions(ProfileActivity.this, new String[]{Manifest.permission.CAMERA}, 107);

                                    } else {
                                        // No explanation needed, we can request the permission.
                                        ActivityCompat.requestPermissions(ProfileActivity.this, new String[]{Manifest.permission.CAMERA}, 107);

                                    }
                                } else {

                                    launchCamera();

                                }

                            }
                        } else {
                            if (ContextCompat.checkSelfPermission(ProfileActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                // Should we show an explanation?
                                if (ActivityCompat.shouldShowRequestPermissionRationale(ProfileActivity.this, Manifest.permission.CAMERA)) {
                                    ActivityCompat.requestPermissions(ProfileActivity.this, new String[]{Manifest.permission.CAMERA}, 107);

                                } else {
                                    // No explanation needed, we can request the permission.
                                    ActivityCompat.requestPermissions(ProfileActivity.this, new String[]{Manifest.permission.CAMERA}, 107);

                                }
                            } else {

                                launchCamera();

                            }

                        }
                        break;
                    default:
                }
                // Every item, including unknown ones, is reported as handled.
                return true;
            }
        });

        popupMenu.show();
    }

    /**
     * The camera writes into the file behind photoUri, and its result intent is not read. That is
     * why the URI is kept in a field: onActivityResult passes it to the cropper when code 222
     * returns.
     */
    private void launchCamera() {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        photoUri = createImageUri(444);
        // A null URI means external storage is not mounted or the folder could not be created; the
        // camera is not started.
        if (photoUri == null) {
            AppUtils.showMessage(getApplicationContext(), getString(R.string.FAILS));
        } else {
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(takePictureIntent, 222);
        }

    }

    /**
     * Builds a file in an UPLOADIMAGES folder under the public Pictures directory, named with a
     * yyyyMMdd_HHmmss timestamp. The folder is created on first use; the method returns null if
     * the creation fails or storage is not mounted.
     */
    private Uri createImageUri(int fileType) {
        Date d = new Date();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        String photoTime = df.format(d);
        if (isExternalStorageMounted()) {
            File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "UPLOADIMAGES");
            if (!path.exists()) {
                if (!path.mkdirs()) {
                    return null;
                }
            }

            String pathName = path.getPath() + File.separator;
            File imgFile = null;
            // Only fileType 444 sets a file name.
            if (fileType == 444) {
                imgFile = new File(pathName + "IMG_veQr" + photoTime + ".jpg");
            }
            Uri uri;
            // Up to KitKat a plain file URI is handed to the camera; later versions get a content
            // URI from FileProvider. getUriForFile throws if the provider's configured paths do
            // not cover this folder.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                uri = Uri.fromFile(imgFile);
            } else {
                uri = FileProvider.getUriForFile(this, "ve.jmtsolutiontechnologyca.veqr.provider", imgFile);
            }
            return uri;
        } else {
            return null;
        }
    }

    private boolean isExternalStorageMounted() {
        // Only the fully mounted state counts; a read-only mount returns false.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    private void fetchProfile() {
        // The dialog is cancelable, so the user can dismiss it while the request keeps running;
        // ProfileGetTask dismisses it if it is still showing.
        progressDialog = ProgressDialog.show(ProfileActivity.this, getString(R.string.load_data_prog_title), getString(R.string.download_data), true);
        progressDialog.setCancelable(true);

        // The URL is the service base URL plus the profile read path; performRequest checks the
        // path suffix to decide whether form fields are added.
        RequestManager.getInstance().enqueue(new ServiceRequest(new ProfileGetTask(), "ProfileGet",
                ServiceRequest.RequestPriority.MEDIUM, getResources().getString(R.string.service_url)
                + "persona/get/perfil/completo"));

    }


    private class ProfileGetTask extends ServiceTask {
        @Override
        protected HttpResponse doInBackground(String... urls) {
            return performRequest(urls[0]);
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            super.finishTask();
            boolean offline = false;
            // An empty body is treated as a transport failure. Status 426 shows the update prompt
            // and skips the cached fallback. A timeout, a service error while the network is up,
            // and no network each show their own message and then fall back to cached data.
            if (response.body.isEmpty()) {
                if (response.statusCode == 426) {
                    AppUtils.showUpdateRequired(ProfileActivity.this);
                } else {
                    if (response.statusCode == HttpsURLConnection.HTTP_CLIENT_TIMEOUT) {
                        AppUtils.showMessage(ProfileActivity.this, getString(R.string.network_fast_required));
                    } else if (AppUtils.isNetworkAvailable(ProfileActivity.this)) {
                        AppUtils.showMessage(ProfileActivity.this, getString(R.string.connection_service_error));
                    } else {
                        AppUtils.showMessage(ProfileActivity.this, getString(R.string.connection_error_message));
                    }
                    offline = true;
                }
            } else if (response.statusCode == HttpsURLConnection.HTTP_OK ||
                    response.statusCode == HttpsURLConnection.HTTP_BAD_REQUEST ||
                    response.statusCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                // A 401 closes the dialog, shows cached data and returns before the shared
                // dismissal below. A 400 that has a body is parsed like a 200; if a key is
                // missing, org.json's getters throw and the catch falls back to cached data.
                if (response.statusCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                    try {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception ignored) {
                    }
                    loadOfflineProfile();
                    return;
                }
                try {
                    JSONObject jobj = new JSONObject(response.body);
                    // All keys are read into a temporary object first, so a missing key throws
                    // before any profile field is overwritten.
                    ScannedPerson p = new ScannedPerson();
                    p.username = jobj.getString("username");
                    p.name = jobj.getString("nombres");
                    p.gender = jobj.getInt("sexo");
                    // "1990-04-07" splits into year 1990, month 4 and day 7. Any other shape
                    // leaves p's birth fields at their initial values, which are still copied into
                    // the profile below.
                    String fecha_nac[] = jobj.getString("fecha_nac").split("-");
                    if (fecha_nac.length == 3) {
                        p.birthYear = Integer.parseInt(fecha_nac[0]);
                        p.birthMonth = Integer.parseInt(fecha_nac[1]);
                        p.birthDay = Integer.parseInt(fecha_nac[2]);
                    }
                    p.email = jobj.getString("email");
                    p.photo = jobj.getString("foto");
                    p.photoUpdated = jobj.getString("foto_updated");
                    p.phone = jobj.getString("telefono");
                    p.state.id = jobj.getInt("estado");
                    profile.username = p.username;
                    profile.name = p.name;
                    profile.gender = p.gender;
                    profile.email = p.email;
                    // An empty "foto" keeps the photo already cached rather than blanking it.
                    if (!p.photo.isEmpty()) {
                        profile.photo = p.photo;
                    }
                    profile.photoUpdated = p.photoUpdated;
                    profile.birthYear = p.birthYear;
                    profile.birthMonth = p.birthMonth;
                    profile.birthDay = p.birthDay;
                    profile.phone = p.phone;
                    profile.state.id = p.state.id;
                    AppSession.getInstance().user = profile;
                    AppSession.getInstance().save();
                    // The snapshot is reset so freshly fetched values are not counted as unsaved
                    // edits.
                    savedSnapshot = profile.snapshot();
                    //view data
                    populateViews();
                } catch (JSONException e) {
                    AppUtils.showMessage(ProfileActivity.this, getString(R.string.service_error));
                    offline = true;
                }
            } else {
                AppUtils.showMessage(ProfileActivity.this, getString(R.string.service_error));
                offline = true;
            }
            if (offline) {
                loadOfflineProfile();
            }
            // Any exception from dismissing is swallowed so the handler always finishes.
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception ignored) {
            }
        }
    }

    private void loadOfflineProfile() {
        // Cached data is shown whenever the fetch fails and a login exists.
        if (!profile.id.isEmpty()) {
            populateViews();
        }
    }

    /**
     * Gender, state and photo are already written into profile by their listeners, so only name
     * and email are read here. If the snapshot matches savedSnapshot nothing is sent and no
     * message appears.
     */
    private void validateAndSave() {
        readFormIntoProfile();
        if (!validateEmail()) {
            return;
        }
        if (!profile.snapshot().contentEquals(savedSnapshot)) {
            saveProfile();
        }
    }

    private void saveProfile() {
        // Mirrors fetchProfile with the update path; ProfileSetTask closes the dialog and reports
        // the outcome.
        progressDialog = ProgressDialog.show(ProfileActivity.this, getString(R.string.load_data_prog_title), getString(R.string.sending_profile), true);
        progressDialog.setCancelable(true);

        RequestManager.getInstance().enqueue(new ServiceRequest(new ProfileSetTask(), "ProfileSet",
                ServiceRequest.RequestPriority.MEDIUM, getResources().getString(R.string.service_url)
                + "persona/set/perfil/completo"));
    }

    private class ProfileSetTask extends ServiceTask {
        @Override
        protected HttpResponse doInBackground(String... urls) {
            return performRequest(urls[0]);
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            super.finishTask();
            String message = null;
            // With an empty body, 426 and timeout show their own prompt, and a connectivity
            // message is still chosen and shown at the end. Those cases can therefore show two
            // messages.
            if (response.body.isEmpty()) {
                if (response.statusCode == 426) {
                    AppUtils.showUpdateRequired(ProfileActivity.this);
                } else if (response.statusCode == HttpsURLConnection.HTTP_CLIENT_TIMEOUT) {
                    AppUtils.showMessage(ProfileActivity.this, getString(R.string.network_fast_required));
                }
                if (AppUtils.isNetworkAvailable(ProfileActivity.this)) {
                    message = getString(R.string.connection_service_error);
                } else {
                    message = getString(R.string.connection_error_message);
                }
            } else if (response.statusCode == HttpsURLConnection.HTTP_OK ||
                    response.statusCode == HttpsURLConnection.HTTP_BAD_REQUEST ||
                    response.statusCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                // A 401 closes the dialog and returns without any message.
                if (response.statusCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                    try {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception ignored) {
                    }
                    return;
                }
                try {
                    JSONObject jobj = new JSONObject(response.body);
                    // Only op 1 counts as success. It stores and persists the profile and resets
                    // the snapshot and the photo flag. Op 0 or any other value shows the failure
                    // text and keeps the old snapshot, so pressing accept again resends the same
                    // data.
                    switch (jobj.getInt("op")) {
                        case 0:
                        default:
                            message = getString(R.string.FAILS);
                            break;
                        case 1:
                            AppSession.getInstance().user = profile;
                            AppSession.getInstance().save();
                            savedSnapshot = profile.snapshot();
                            photoChanged = false;
                            AppUtils.hideKeyboard(ProfileActivity.this);
                            message = getString(R.string.SUCCESSFULLY_UPDATE);
                            break;
                    }
                } catch (Exception e) {
                    // Any parsing problem, including a missing "op", ends here.
                    message = getString(R.string.service_error);
                }
            } else {
                message = getString(R.string.service_error);
            }
            // Every path that reaches this line has set message.
            AppUtils.showMessage(ProfileActivity.this, message);
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Runs on the task's background thread and reads profile fields there. Both calls send the
     * account identity, a token generated from the id and the same "P" prefix, and the current
     * timestamp. Only the update path adds the editable fields.
     */
    private HttpResponse performRequest(String url) {
        HashMap<String, String> hashMapParams = new HashMap<String, String>();
        hashMapParams.put("screenname", "P" + profile.id);
        hashMapParams.put("token", AppUtils.generateToken(this, profile.id, "P"));
        hashMapParams.put("current_timestamp", AppUtils.getCurrentTimestamp());
        if (url.endsWith("persona/set/perfil/completo")) {

            if (photoChanged) {
                // encodeBitmap produces bare base64, so the WebP data-URI header is added here.
                hashMapParams.put("foto", "data:image/webp;base64," + profile.photo);
            }
            hashMapParams.put("email", profile.email);

            // A birth date is sent only when a year is set. Parts are not zero-padded, so 7 April
            // 1990 goes out as "1990-4-7".
            if (profile.birthYear > 0) {
                hashMapParams.put("fecha_nac", profile.birthYear + "-" + profile.birthMonth + "-" + profile.birthDay);
            }
            hashMapParams.put("nombres", String.valueOf(profile.name));
            hashMapParams.put("sexo", String.valueOf(profile.gender));
            hashMapParams.put("estado", String.valueOf(profile.state.id));
        }
        // Sends the cached photo's update stamp when a photo is held, otherwise "1".
        hashMapParams.put("timestamp", (!profile.photo.isEmpty() ? profile.photoUpdated : "1"));

        HttpClient httpConnection = new HttpClient();
        return httpConnection.post(url, hashMapParams);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 203:
                CropImage.ActivityResult cropResult = CropImage.getActivityResult(data);
                if (resultCode == RESULT_OK) {
                    loadPhoto(cropResult.getUri());
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    Exception error = cropResult.getError();
                    AppUtils.showMessage(getApplicationContext(), getString(R.string.FAILS));
                }
                break;
            case 222:
                // A cancelled camera shot does nothing; photoUri keeps the unused file URI.
                if (resultCode != RESULT_OK) {
                    break;
                }
                try {
                    CropImage.activity(photoUri)
                            .start(ProfileActivity.this);
                } catch (Exception e) {
                    AppUtils.showMessage(getApplicationContext(), getString(R.string.FAILS));
                }

                break;
            case 333:
                // A null intent, which a cancelled picker usually returns, shows the failure
                // message.
                if (data != null) {
                    photoUri = data.getData();
                    try {
                        CropImage.activity(photoUri)
                                .start(ProfileActivity.this);
                    } catch (Exception e) {
                        AppUtils.showMessage(getApplicationContext(), getString(R.string.FAILS));
                    }
                } else {
                    AppUtils.showMessage(getApplicationContext(), getString(R.string.FAILS));
                }
                break;
            case 545:
                // On success, reloads the profile from the session and treats it as the saved
                // state.
                if (resultCode == RESULT_OK) {
                    profile = AppSession.getInstance().user;
                    savedSnapshot = profile.snapshot();
                }
                break;
        }


    }

    /**
     * Fills the form from profile. Set fields are shown; unset birthday, gender or state leave
     * their views as they are.
     */
    private void populateViews() {
        usernameView.setText(profile.username);
        phoneView.setText(profile.phone);
        emailEditText.setText(profile.email);
        // Strips a PNG or WebP data-URI header, so "data:image/png;base64,AAAA" becomes "AAAA".
        // Bare base64 from encodeBitmap passes through unchanged.
        String pureBase64Encoded = (profile.photo.startsWith("data:image/png") ? profile.photo.replace("data:image/png;base64,", "") : profile.photo.replace("data:image/webp;base64,", ""));

        if (!pureBase64Encoded.isEmpty()) {
            final byte[] decodedBytes = Base64.decode(pureBase64Encoded, 0);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
            // Bytes that do not decode to a bitmap leave the current photo background in place.
            if (bitmap != null) {
                photoView.setBackground(new BitmapDrawable(getResources(), bitmap));
            }
        } else {
            photoView.setBackgroundResource(R.drawable.photo_not_found);
        }
        // Only gender codes 0 to 3 are shown; any other code leaves the field unchanged.
        if (profile.gender > -1 && profile.gender < 4) {
            genderEditText.setText(genderOptions.get(profile.gender));
        }
        nameEditText.setText(WordUtils.capitalizeFully(profile.name));

        // Shown as day-month-year, for example 7-4-1990, and only when a day is set.
        if (profile.birthDay != 0) {
            birthdayEditText.setText(profile.birthDay + "-" + profile.birthMonth + "-" + profile.birthYear);
        }
        // State id 0 means no state. Id 3 selects position 2 and, if the profile has no name for
        // it, takes the name from states.get(2).
        if (profile.state.id != 0) {
            stateSpinner.setCurrentPos(profile.state.id - 1);
            if (profile.state.name.isEmpty()) {
                profile.state.name = states.get(profile.state.id - 1).name;
            }
            stateSpinner.setText(profile.state.name);
        }

    }

    /**
     * Loads the cropped image from the content resolver and center-crops it to a 150 by 150
     * thumbnail. It then rotates the thumbnail by the EXIF orientation read from the URI path,
     * keeping it unrotated if EXIF reading fails. The result becomes the profile photo and is
     * flagged for upload; I/O errors leave the profile photo unchanged.
     */
    private void loadPhoto(Uri photoUri) {
        if (photoUri != null) {
            try {
                Bitmap croppedImage = ThumbnailUtils.extractThumbnail(MediaStore.Images.Media.getBitmap(getContentResolver(), photoUri), 150, 150);
                try {
                    ExifInterface exif = new ExifInterface(photoUri.getPath());
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    Matrix matrix = new Matrix();
                    // EXIF orientation 6, 3 and 8 need 90, 180 and 270 degree rotations; any other
                    // value leaves the matrix as identity, so createBitmap returns an unrotated
                    // copy.
                    if (orientation == 6) {
                        matrix.postRotate(90);
                    } else if (orientation == 3) {
                        matrix.postRotate(180);
                    } else if (orientation == 8) {
                        matrix.postRotate(270);
                    }
                    croppedImage = Bitmap.createBitmap(croppedImage, 0, 0, croppedImage.getWidth(), croppedImage.getHeight(), matrix, true); // rotating bitmap
                } catch (Exception ignored) {
                }

                if (croppedImage != null) {
                    profile.photo = encodeBitmap(croppedImage);
                    photoView.setBackground(new BitmapDrawable(getResources(), croppedImage));
                    photoChanged = true;
                }

            } catch (FileNotFoundException e) {
                e.getMessage();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Compresses to WebP at quality 100 and base64-encodes with DEFAULT flags, which insert line
     * breaks every 76 characters. No data-URI header is added.
     */
    private String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.WEBP, 100, byteArrayOutputStream);
        byte[] imageBytes = byteArrayOutputStream.toByteArray();
        String encodedImage = android.util.Base64.encodeToString(imageBytes, android.util.Base64.DEFAULT);
        return encodedImage;
    }

    private void readFormIntoProfile() {
        profile.email = emailEditText.getText().toString();
        profile.name = nameEditText.getText().toString();
    }

    private boolean validateEmail() {
        // An empty email is allowed. A non-empty one must pass isValidEmail, otherwise the user is
        // told and the cursor moves to the email field.
        if (!profile.email.isEmpty() && !AppUtils.isValidEmail(profile.email)) {
            AppUtils.showMessage(ProfileActivity.this, getString(R.string.validate_email));
            emailEditText.requestFocus();
            return false;
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Each user interaction on this screen restarts the shared inactivity timer.
        InactivityTimer.getInstance().reset();
    }

    /**
     * Carries on the chain that showPhotoMenu starts, asking for the next missing permission or
     * launching the camera. A denial, or a cancelled request with empty arrays, shows the
     * not-granted message. Example below Q with neither permission: storage is asked (106), then
     * camera (107), and after that grant storage is found granted and the camera starts.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 107: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Below Q a camera grant still needs storage, which is asked with 106 if
                    // missing; from Q on the camera starts at once.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            // Should we show an explanation?
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 106);
                            } else {
                                // No explanation needed, we can request the permission.
                                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 106);

                            }
                        } else {
                            launchCamera();

                        }
                    } else {
                        launchCamera();
                    }
                } else {
                    AppUtils.showMessage(ProfileActivity.this, getString(R.string.not_permission_granted));

                }
                return;
            }
            case 106: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // After a storage grant the camera permission is checked; it is asked with 107
                    // if missing, otherwise the camera starts.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        // Should we show an explanation?
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 107);

                        } else {
                            // No explanation needed, we can request the permission.
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 107);

                        }
                    } else {
                        launchCamera();

                    }
                } else {
                    AppUtils.showMessage(ProfileActivity.this, getString(R.string.not_permission_granted));

                }

            }
        }
    }


}
