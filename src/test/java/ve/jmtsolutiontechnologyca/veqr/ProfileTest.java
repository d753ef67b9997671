/*
 * Checks the profile screen against a local BackendServer. It opens the profile from
 * MainActivity's drawer photo, shows and saves the person's data, takes a photo from the gallery
 * or the camera through the crop screen, falls back to the saved session when the server or
 * network is missing, refuses a bad email, and opens an image-only message in the viewer. signedIn
 * seeds the server and session before each test, and stopServer closes the server after.
 * openProfile leaves main and opened in fields, so a test can hand the profile's result back to
 * MainActivity and check what it shows. Native graphics mode lets bitmaps be encoded, decoded and
 * measured.
 */
package ve.jmtsolutiontechnologyca.veqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;

import backend.BackendServer;
import ve.jmtsolutiontechnologyca.veqr.activities.ImageViewActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.MainActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.ProfileActivity;
import ve.jmtsolutiontechnologyca.veqr.model.NotificationItem;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.viewholders.NotificationViewHolder;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {
    private BackendServer server;
    /**
     * Set by openProfile and by the message test; receiving results back needs it.
     */
    private MainActivity main;
    /**
     * The intent that started the profile; receiveResult on main needs it to match the request.
     */
    private Intent opened;

    @Before
    public void signedIn() throws Exception {
        Launcher.resetSingletons();
        server = BackendServer.start(18080);
        // The name is kept in lower case on the server, and the profile is expected to show each
        // word capitalized.
        server.addUser("12345678", "clave123", "maria perez", "maria@example.com", "04141234567");
        AppSession.getInstance().user.id = "12345678";
        AppSession.getInstance().save();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Opens the profile from MainActivity's drawer photo, as the user does, and waits for the load. */
    private ProfileActivity openProfile() throws Exception {
        Activity intro = Launcher.launch(null).get();
        Intent toMain = Shadows.shadowOf(intro).getNextStartedActivity();
        main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        main.findViewById(R.id.imageView_photo).performClick();
        ShadowActivity.IntentForResult started = Shadows.shadowOf(main).getNextStartedActivityForResult();
        // The photo tap may start other screens for a result before the profile, so those are
        // skipped. If the profile is never started, the queue runs out and the next read fails on
        // a null.
        while (!ProfileActivity.class.getName().equals(started.intent.getComponent().getClassName())) {
            started = Shadows.shadowOf(main).getNextStartedActivityForResult();
        }
        // The profile's result must come back to MainActivity under request code 672.
        assertEquals(672, started.requestCode);
        opened = started.intent;
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, opened).setup().visible().get();
        TextView username = profile.findViewById(R.id.textView_username);
        // The profile loads in the background; a non-empty username marks the end of the load.
        Launcher.await(() -> username.getText().length() > 0);
        return profile;
    }

    private static String text(Activity a, int id) {
        // An EditText is a TextView, so this reads the input fields as well as the labels.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void profileShowsWhatTheServerHolds() throws Exception {
        ProfileActivity profile = openProfile();
        assertEquals("12345678", text(profile, R.id.textView_username));
        assertEquals("04141234567", text(profile, R.id.textView_phone));
        assertEquals("Maria Perez", text(profile, R.id.editText_name));
        assertEquals("maria@example.com", text(profile, R.id.editText_email));
    }

    @Test
    public void editIsSavedAndShownAfterReopening() throws Exception {
        ProfileActivity profile = openProfile();
        ((EditText) profile.findViewById(R.id.editText_name)).setText("Maria Gonzalez");
        ((EditText) profile.findViewById(R.id.editText_email)).setText("maria.g@example.com");
        profile.findViewById(R.id.editText_gender).performClick();
        // The dialog's row index is sent as is: picking row 1 sends sexo "1" below.
        pick(1); // Masculino
        profile.findViewById(R.id.spinner_state).performClick();
        // For the state, the id is sent rather than the row: row 4 goes out as estado "5".
        pick(4); // Aragua, state id 5
        pickPhotoFromGallery(profile);
        profile.findViewById(R.id.floatingSaveButton).performClick();
        Launcher.await(() -> profile.getString(R.string.SUCCESSFULLY_UPDATE).equals(ShadowToast.getTextOfLatestToast()));
        // Only one save is expected, and the toast wait makes sure it has reached the server
        // before the first request is read.
        Map<String, String> sent = server.received("persona/set/perfil/completo").get(0);
        assertEquals("1", sent.get("sexo"));
        assertEquals("5", sent.get("estado"));
        // The photo travels as a WebP data URI in base64.
        assertTrue(sent.get("foto").startsWith("data:image/webp;base64,"));

        // Even a cancelled result makes main show the new photo, 150 pixels wide, after the
        // 300x200 pick went through the crop.
        Shadows.shadowOf(main).receiveResult(opened, Activity.RESULT_CANCELED, null);
        assertEquals(150, ((BitmapDrawable) main.findViewById(R.id.imageView_photo).getBackground()).getBitmap().getWidth());

        ProfileActivity again = openProfile();
        assertEquals("Maria Gonzalez", text(again, R.id.editText_name));
        assertEquals("maria.g@example.com", text(again, R.id.editText_email));
        assertEquals("Masculino", text(again, R.id.editText_gender));
        assertEquals("Aragua", text(again, R.id.spinner_state));
        assertEquals(150, ((BitmapDrawable) again.findViewById(R.id.imageView_photo).getBackground()).getBitmap().getWidth());
    }

    private static void pick(int item) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
    }

    /** Taps the photo, then entry item of its menu (0 gallery, 1 camera); returns what that entry starts. */
    private static ShadowActivity.IntentForResult photoMenu(ProfileActivity profile, int item) {
        profile.findViewById(R.id.imageView_photo).performClick();
        // Idling the main looper lets the popup menu posted by the tap appear before it is looked
        // up.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        View menu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup's content is either the list itself or a group whose first child is the list;
        // both shapes are handled.
        ListView items = menu instanceof ListView ? (ListView) menu : (ListView) ((ViewGroup) menu).getChildAt(0);
        items.performItemClick(null, item, item);
        return Shadows.shadowOf(profile).getNextStartedActivityForResult();
    }

    /** The crop screen crops what the profile sends it and answers the profile. */
    private static void crop(ProfileActivity profile) {
        // The profile's next request must be the crop. Built from it, the crop screen finishes
        // with RESULT_OK, and its answer is handed back to the profile.
        Intent toCrop = Shadows.shadowOf(profile).getNextStartedActivityForResult().intent;
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, toCrop).setup().get();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(crop).getResultCode());
        Shadows.shadowOf(profile).receiveResult(toCrop, Shadows.shadowOf(crop).getResultCode(), Shadows.shadowOf(crop).getResultIntent());
    }

    /** Gallery entry of the photo menu; the gallery answers with a 300x200 picture; the crop screen crops it and answers in turn. */
    private static void pickPhotoFromGallery(ProfileActivity profile) throws Exception {
        ShadowActivity.IntentForResult gallery = photoMenu(profile, 0);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        // The gallery's answer is a 300x200 red PNG written to the cache and returned as a file
        // URI in the result's data.
        File file = new File(profile.getCacheDir(), "picked.png");
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Shadows.shadowOf(profile).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        crop(profile);
    }

    @Test
    public void photoTakenWithTheCameraIsCroppedAndShown() throws Exception {
        ProfileActivity profile = openProfile();
        // With the camera permission granted, menu entry 1 starts the capture intent directly.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The device's shared storage: mounted, its public folders under its root, as on a phone.
        java.nio.file.Path storage = new File(profile.getCacheDir(), "storage").toPath();
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        ShadowActivity.IntentForResult camera = photoMenu(profile, 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera app writes its picture to the app's FileProvider address.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A content URI cannot be written as a plain file, so the picture goes through the
        // ContentResolver, as a camera app would write it.
        assertEquals("content", output.getScheme());
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        try (OutputStream out = profile.getContentResolver().openOutputStream(output)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The camera answers with no data, so the profile has to read the picture from the output
        // address it gave.
        Shadows.shadowOf(profile).receiveResult(camera.intent, Activity.RESULT_OK, null);
        crop(profile);
        assertEquals(150, ((BitmapDrawable) profile.findViewById(R.id.imageView_photo).getBackground()).getBitmap().getWidth());
    }

    @Test
    public void whenTheProfileCannotBeFetchedTheSavedOneIsShown() throws Exception {
        // The saved session holds the fallback values: a lowercase name and state id 5, which the
        // profile shows as Aragua, as in the edit test.
        AppSession.getInstance().user.username = "12345678";
        AppSession.getInstance().user.name = "ana rojas";
        AppSession.getInstance().user.state.id = 5;
        AppSession.getInstance().save();
        // Stopped before opening, so the profile's fetch finds no server behind the port.
        server.stop();
        // With a network but no answer from the server.
        ProfileActivity online = openProfile();
        assertEquals("Ana Rojas", text(online, R.id.editText_name));
        // Without a network.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no network at all; the saved values still show, so the
        // fallback works for both failures.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        ProfileActivity profile = openProfile();
        assertEquals("Ana Rojas", text(profile, R.id.editText_name));
        assertEquals("Aragua", text(profile, R.id.spinner_state));
    }

    @Test
    public void invalidEmailIsRefusedByTheForm() throws Exception {
        ProfileActivity profile = openProfile();
        ((EditText) profile.findViewById(R.id.editText_email)).setText("maria@");
        profile.findViewById(R.id.floatingSaveButton).performClick();
        // The wait gives a save started off the main thread time to reach the server; the empty
        // list below then shows that none was sent.
        Thread.sleep(300);
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(profile.getString(R.string.validate_email), ShadowToast.getTextOfLatestToast());
        assertTrue(server.received("persona/set/perfil/completo").isEmpty());
    }

    /** A message with only an image (as a push stores it): its picture opens the viewer by action. */
    @Test
    public void imageOnlyMessageOpensInTheViewerAndIsShared() throws Exception {
        // Type 1 with an empty message and a 40x30 PNG in bigImageData. The viewer is expected to
        // show the picture at its full 40-pixel width.
        NotificationItem stored = new NotificationItem();
        stored.serverId = 7;
        stored.type = 1;
        stored.title = "Aviso";
        stored.message = "";
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        stored.bigImageData = Base64.encodeToString(png.toByteArray(), Base64.DEFAULT);
        DatabaseProvider.getInstance(RuntimeEnvironment.getApplication()).getDao().insertNotification(stored);
        Activity intro = Launcher.launch(null).get();
        main = Robolectric.buildActivity(MainActivity.class, Shadows.shadowOf(intro).getNextStartedActivity()).setup().visible().get();
        RecyclerView list = main.findViewById(R.id.rv);
        // The list fills in the background, so the first row's holder is awaited before its
        // picture is tapped.
        Launcher.await(() -> list.findViewHolderForAdapterPosition(0) != null);
        ((NotificationViewHolder) list.findViewHolderForAdapterPosition(0)).pictureImage.performClick();

        Intent toViewer = Shadows.shadowOf(main).getNextStartedActivity();
        // The viewer intent is resolved through the package manager because it names an action,
        // not a class.
        assertEquals(ImageViewActivity.class.getName(),
                main.getPackageManager().resolveActivity(toViewer, 0).activityInfo.name);
        ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, toViewer).setup().visible().get();
        ImageView image = viewer.findViewById(R.id.touchImageView);
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        viewer.findViewById(R.id.imageView_share).performClick();
        Intent chooser = Shadows.shadowOf(viewer).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // With an empty message, the shared text is the title followed by a newline.
        assertEquals("Aviso\n", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
