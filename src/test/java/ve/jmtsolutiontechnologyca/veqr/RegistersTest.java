/*
 * Robolectric tests drive the register screens end to end against a local BackendServer, and check
 * both the requests the server got and the rows in the app's own database. Each test starts signed
 * in and walks the launcher into a register card, then into its list, its items or its upload.
 * Helpers find views by their exact text and click the nearest clickable parent. They also use
 * reflection to idle an IntentService's worker looper or to call an ItemTouchHelper's swipe
 * callback directly. After an upload or a click, Launcher.awaitRequests waits for the HTTP replies
 * before anything is asserted.
 */
package ve.jmtsolutiontechnologyca.veqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import net.rdrei.android.dirchooser.DirectoryChooserActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.AddPersonalRegisterActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.MainActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.QrScannerActivityRegister;
import ve.jmtsolutiontechnologyca.veqr.activities.RegisterItemListActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.RegisterListActivity;
import ve.jmtsolutiontechnologyca.veqr.database.DatabaseHelper;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterItem2;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.UploadState;

@RunWith(RobolectricTestRunner.class)
public class RegistersTest {
    /**
     * A new server is started before each test and stopped after it. Tests read what it received
     * by endpoint path, and each endpoint gives a list of request parameter maps.
     */
    private BackendServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signedIn() throws Exception {
        // The reset comes first, so the session written below lands in fresh singletons.
        Launcher.resetSingletons();
        server = BackendServer.start(18080);
        server.addUser("12345678", "clave123", "Maria Perez", "maria@example.com", "04141234567");
        // The second account's number is the one inside cedula V11111111, and
        // offlineItemsAreUploadedAndTheListFetchesThemBack expects that account's name in the
        // fetched item list.
        server.addUser("11111111", "clave", "Jose Rojas", "jose@example.com", "04140000000");
        // The session is filled in and saved directly, so the intro's next started activity is
        // MainActivity, as openRegisterCard expects.
        AppSession.getInstance().user.id = "12345678";
        AppSession.getInstance().user.name = "Maria Perez";
        AppSession.getInstance().save();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * This is the DAO from the app's own provider, so assertions read the same database the
     * screens write.
     */
    private DatabaseHelper dao() {
        return DatabaseProvider.getInstance(app).getDao();
    }

    /** Starts the app, opens the register section and taps the card with the given title. */
    private RegisterListActivity openRegisterCard(String title) throws Exception {
        // Launcher.launch(null) starts the intro, and MainActivity is then built from the intent
        // the intro started.
        Activity intro = Launcher.launch(null).get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(intro).getNextStartedActivity())
                .setup().visible().get();
        // This waits for the requests MainActivity sent while starting, before the section is
        // tapped.
        Launcher.awaitRequests();
        main.findViewById(R.id.lay_register).performClick();
        // The tap posts work to the main looper. Idling the looper runs that work, and the second
        // wait lets any request it fired get its reply before the cards are searched.
        ShadowLooper.idleMainLooper();
        Launcher.awaitRequests();
        // The card is found by its title text, and the list screen it opens is recognised by the
        // intent's action, not its class.
        clickText(main.findViewById(R.id.container), title);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals("veqr.RegisterListActivity", open.getAction());
        RegisterListActivity list = Robolectric.buildActivity(RegisterListActivity.class, open).setup().visible().get();
        Launcher.awaitRequests();
        return list;
    }

    /** Clicks the nearest clickable parent of the visible text. */
    private static void clickText(View root, String text) {
        // The text must be on screen, because find returns null when nothing matches.
        View v = find(root, text);
        // This climbs from the matched TextView through its parents until one has a click
        // listener, for example the card row that wraps a title.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        // Idling runs whatever the click posted, such as starting the next screen.
        ShadowLooper.idleMainLooper();
    }

    /**
     * The search is depth-first, taking children in index order. It returns the first TextView
     * whose characters equal the text exactly, or null if none does.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<String> texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        // Launcher.visibleTexts fills the list passed in; the result is used for contains checks.
        Launcher.visibleTexts(root, texts);
        return texts;
    }

    /** An item that a scanner screen saved while the server could not be reached. */
    private RegisterItem2 saveOffline(String registerId, String cedula) {
        // This builds the row a scanner would save offline: an empty carnet, an empty JSON array
        // for extra info and type 0.
        RegisterItem2 item = new RegisterItem2();
        item.registerId = registerId;
        item.cedula = cedula;
        item.carnet = "";
        item.extraInfo = "[]";
        // The date is in seconds, not milliseconds; for example 1700000000123 ms becomes
        // 1700000000.
        item.date = String.valueOf(System.currentTimeMillis() / 1000);
        item.type = 0;
        // The row stays in getPendingRegisterItems(false) until an upload succeeds, which the next
        // test checks.
        dao().saveRegisterItem(item, 1);
        return item;
    }

    /** Runs uploadService as the host does and waits for the upload to finish. */
    private void runUpload() throws Exception {
        // startCommand(0, 1) passes flags 0 and start id 1. It only queues the intent on the
        // service's worker looper; idleServiceThread is what runs it.
        IntentServiceController<uploadService> service = Robolectric.buildIntentService(uploadService.class,
                new Intent(app, uploadService.class)).create().startCommand(0, 1);
        idleServiceThread(service.get());
        // The upload's HTTP replies are awaited separately from the worker thread.
        Launcher.awaitRequests();
    }

    /** Lets the IntentService's worker thread handle every start it was given. */
    private static void idleServiceThread(android.app.IntentService service) throws Exception {
        // IntentService keeps its worker looper in the private field mServiceLooper. Reading it by
        // reflection lets the test idle that looper, which handles every queued start before
        // returning.
        Field looper = android.app.IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        shadowOf((Looper) looper.get(service)).idle();
    }

    @Test
    public void personalRegisterIsAddedAndRemovedOnTheServer() throws Exception {
        // Opening the personal card already asks the server for the personal register list.
        RegisterListActivity list = openRegisterCard(app.getString(R.string.main_personal));
        assertFalse(server.received("persona/registro/list").isEmpty());

        list.findViewById(R.id.floatingAddButton).performClick();
        // The same intent is used to build the form and later to deliver the form's result back to
        // the list.
        Intent addIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        AddPersonalRegisterActivity add = Robolectric.buildActivity(AddPersonalRegisterActivity.class, addIntent)
                .setup().get();
        ((EditText) add.findViewById(R.id.editText_title)).setText("Vecinos");
        ((EditText) add.findViewById(R.id.editText_description)).setText("Calle 5");
        add.findViewById(R.id.floatingAddButton).performClick();
        // Saving finishes the form. Its result code and intent are then handed to the list by
        // hand, because the two activities were built separately.
        assertTrue(add.isFinishing());
        shadowOf(list).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        Launcher.awaitRequests();

        // The title reaches the server's new-register endpoint, and one register of type 1 is
        // stored locally.
        assertEquals("Vecinos", server.received("persona/registro/new").get(0).get("titulo"));
        List<RegisterModel> stored = dao().getRegisters(1);
        assertEquals(1, stored.size());
        assertTrue(texts(list).contains("Vecinos"));

        // Adapter position 1 is taken as the new register's row; the swipe is then confirmed in
        // the dialog.
        swipe(list.findViewById(R.id.rv), 1, ItemTouchHelper.LEFT);
        Launcher.awaitRequests();

        // The stored id is sent to the remove endpoint. Afterwards neither the register table nor
        // the pending queue holds the register, so no offline change was left behind.
        assertEquals(stored.get(0).id, server.received("persona/registro/remove").get(0).get("id"));
        assertTrue(dao().getRegisters(1).isEmpty());
        assertTrue(dao().getPendingRegisters().isEmpty());
    }

    @Test
    public void offlineItemsAreUploadedAndTheListFetchesThemBack() throws Exception {
        // A global register r1, with type 0 and no extra fields, must exist on the server for the
        // upload to be accepted.
        server.addRegister("r1", "Jornada", "Vacunas", 0, "[]");
        saveOffline("r1", "V11111111");

        runUpload();

        // One upload sends the cedula, empties the pending queue and clears the shared running
        // flag.
        assertEquals("V11111111", server.received("registrar/persona/new").get(0).get("cedula"));
        assertTrue(dao().getPendingRegisterItems(false).isEmpty());
        assertFalse(UploadState.getInstance().running);

        // The item list gets the item back from the stand-in.
        dao().database.execSQL("DELETE FROM register_item");
        RegisterListActivity list = openRegisterCard(app.getString(R.string.main_global));
        clickText(list.findViewById(R.id.rv), "Jornada");
        Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
        RegisterItemListActivity items = Robolectric.buildActivity(RegisterItemListActivity.class, open).setup().visible().get();
        // An empty list opens the scanner at once, with the count so far.
        Intent scanner = shadowOf(items).getNextStartedActivityForResult().intent;
        assertEquals(QrScannerActivityRegister.class.getName(), scanner.getComponent().getClassName());
        // The count is 0 because register_item was emptied above.
        assertEquals(0, scanner.getIntExtra("cont", -1));
        Launcher.awaitRequests();

        // The item fetch names the register by its id in the rid parameter.
        assertEquals("r1", server.received("registrar/generico/list").get(0).get("rid"));
        assertEquals(1, dao().getRegisterItems("r1").size());
        // One row comes back and shows the name the server holds for that cedula's account. The
        // list is put in the failure message.
        assertTrue(texts(items).toString(), texts(items).contains("Jose Rojas"));
    }

    /** Swipes the list row at the adapter position as a finger would, through the screen's touch helper. */
    private static void swipe(RecyclerView rv, int position, int direction) throws Exception {
        // A fixed 1080x1920 measure and layout makes the RecyclerView bind its rows; without it,
        // findViewHolderForAdapterPosition has nothing to return.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        // The touch helper is the list's first item decoration. Its private mCallback is read by
        // reflection and onSwiped is called directly, and then the confirm dialog's positive
        // button is pressed.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(rv.getItemDecorationAt(0)))
                .onSwiped(rv.findViewHolderForAdapterPosition(position), direction);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the confirm click posted.
        ShadowLooper.idleMainLooper();
    }

    /** A personal register "Vecinos" with two items, its item list opened from the launcher's register section. */
    private RegisterItemListActivity openPersonalItemList() throws Exception {
        // The register and its items are inserted straight into the database, so none of them come
        // from the server.
        RegisterModel model = new RegisterModel();
        model.id = "p1";
        model.title = "Vecinos";
        model.description = "Calle 5";
        model.type = 1;
        dao().insertRegister(model);
        List<RegisterItem2> stored = new ArrayList<>();
        for (String cedula : new String[]{"V11111111", "V22222222"}) {
            RegisterItem2 item = new RegisterItem2();
            item.registerId = "p1";
            item.cedula = cedula;
            item.name = "Persona " + cedula;
            // The first cedula's date value is 100 larger than the second's, so the two rows
            // differ in date.
            item.date = cedula.equals("V11111111") ? "1700000100" : "1700000000";
            // The items use the same type 1 as their register.
            item.type = 1;
            stored.add(item);
        }
        dao().insertRegisterItems(stored);
        // The personal card lists the register from the database, and tapping its title opens its
        // item list for a result.
        RegisterListActivity list = openRegisterCard(app.getString(R.string.main_personal));
        clickText(list.findViewById(R.id.rv), "Vecinos");
        Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
        RegisterItemListActivity items = Robolectric.buildActivity(RegisterItemListActivity.class, open).setup().visible().get();
        Launcher.awaitRequests();
        return items;
    }

    @Test
    public void itemListSearchesAndDeletesBySwipe() throws Exception {
        RegisterItemListActivity items = openPersonalItemList();
        RecyclerView rv = items.findViewById(R.id.rv);

        // The search filters by name or cedula (rows: header, items, footer).
        items.findViewById(R.id.imageView_search).performClick();
        ((EditText) items.findViewById(R.id.edt_searView)).setText("2222");
        // Only V22222222 matches 2222, so the rows are header + 1 item + footer = 3.
        assertEquals(3, rv.getAdapter().getItemCount());
        ((EditText) items.findViewById(R.id.edt_searView)).setText("");
        // With the filter cleared both items return: 1 + 2 + 1 = 4.
        assertEquals(4, rv.getAdapter().getItemCount());

        // Position 2 is the second item row after the header. The remove request names V22222222,
        // so that is the row that sits there.
        swipe(rv, 2, ItemTouchHelper.LEFT);
        Launcher.awaitRequests();
        assertEquals("V22222222", server.received("registrar/persona/remove").get(0).get("cedula"));
        // One of the two items is left locally.
        assertEquals(1, dao().getRegisterItems("p1").size());
    }

    @Test
    public void exportWritesTheItemsToTheFolderPickedInTheChooser() throws Exception {
        RegisterItemListActivity items = openPersonalItemList();
        // The folder must not exist before, since mkdirs has to create it, and it must end up
        // holding only the exported file.
        File folder = new File(Environment.getExternalStorageDirectory(), "Descargas");
        assertTrue(folder.mkdirs());

        // The header row's menu: Exportar asks for the storage permission first (request 341).
        RecyclerView rv = items.findViewById(R.id.rv);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        // Laying out the list binds the header row at position 0, which holds the options icon.
        rv.layout(0, 0, 1080, 1920);
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageView_option).performClick();
        ShadowLooper.idleMainLooper();
        View menu = shadowOf(app).getLatestPopupWindow().getContentView();
        // The popup's content may be the ListView itself or a container whose first child is the
        // ListView; both shapes are accepted.
        ListView entries = menu instanceof ListView ? (ListView) menu : (ListView) ((ViewGroup) menu).getChildAt(0);
        assertEquals(app.getString(R.string.regscan_export), texts(entries).get(0));
        // Entry 0 is checked to be the export label before it is clicked.
        entries.performItemClick(null, 0, 0);
        assertEquals(341, shadowOf(items).getLastRequestedPermission().requestCode);
        // The permission grant is delivered straight to the activity's callback, which goes on to
        // start the chooser.
        items.onRequestPermissionsResult(341, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        // The chooser starts in external storage (the configured /sdcard is not there); the user
        // opens a folder and confirms it.
        ShadowActivity.IntentForResult chooser = shadowOf(items).getNextStartedActivityForResult();
        // The chooser is started for a result with request code 813.
        assertEquals(813, chooser.requestCode);
        // The chooser activity must be declared in the app's manifest, or it could not be
        // resolved.
        assertNotNull("declared in the manifest", app.getPackageManager().resolveActivity(chooser.intent, 0));
        DirectoryChooserActivity picker = Robolectric.buildActivity(DirectoryChooserActivity.class, chooser.intent)
                .setup().visible().get();
        ListView folders = picker.findViewById(net.rdrei.android.dirchooser.R.id.directoryList);
        // Folders are listed by name. The row showing Descargas is clicked, and confirming returns
        // its absolute path in selected_dir.
        int row = folders.getPositionForView(find(folders, "Descargas"));
        folders.performItemClick(null, row, row);
        picker.findViewById(net.rdrei.android.dirchooser.R.id.btnConfirm).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(folder.getAbsolutePath(), shadowOf(picker).getResultIntent().getStringExtra("selected_dir"));
        // Handing the chooser's result back is what makes the export write the file.
        shadowOf(items).receiveResult(chooser.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // Exactly one file is written, named with the register title followed by an underscore. It
        // holds a header line and one line per item in the form cedula - name.
        File[] written = folder.listFiles();
        assertEquals(1, written.length);
        assertTrue(written[0].getName(), written[0].getName().startsWith("Vecinos_"));
        String text = new String(Files.readAllBytes(written[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("Registro: Vecinos"));
        assertTrue(text, text.contains(". V11111111 - Persona V11111111"));
        assertTrue(text, text.contains(". V22222222 - Persona V22222222"));
        // A toast reports that the save succeeded.
        assertEquals(app.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
    }

    /** Hands the network's return to the receiver the app registered, at once (the main looper keeps the upload's replies). */
    private void networkReturns() {
        // Only receivers whose filter has the connectivity action are called, each directly with
        // this intent and the application as context.
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.intentFilter.hasAction(change.getAction())) {
                w.broadcastReceiver.onReceive(app, change);
            }
        }
    }

    @Test
    public void aSecondStartWhileUploadingSendsOnce() throws Exception {
        // One item is queued, so exactly one send is expected whatever else starts.
        saveOffline("r1", "V11111111");

        // The host creates each service once and hands it its starts (the controllers' own start
        // would also run the main looper, where the upload's replies wait).
        uploadService upload = Robolectric.buildIntentService(uploadService.class).create().get();
        SyncAlarmCheck check = Robolectric.buildIntentService(SyncAlarmCheck.class).create().get();
        // The start is handed over by hand with start id 1, and the worker then handles it.
        upload.onStartCommand(new Intent(app, uploadService.class), 0, 1);
        idleServiceThread(upload);
        // The flag is still set because the upload's replies wait on the main looper, which has
        // not been idled.
        assertTrue(UploadState.getInstance().running);

        // While it runs, the network's return and the retry alarm start nothing.
        networkReturns();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The retry alarm's saved intent is handed to the check service by hand, and its worker
        // runs it.
        check.onStartCommand(shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent(), 0, 1);
        idleServiceThread(check);
        // No service start is recorded, so neither trigger started a second upload.
        assertNull(shadowOf(app).getNextStartedService());

        // Once the replies finish there is one send, the flag is cleared and no retry alarm is
        // left.
        Launcher.awaitRequests();
        assertEquals(1, server.received("registrar/persona/new").size());
        assertFalse(UploadState.getInstance().running);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        // Once it is done, the network's return starts the next upload.
        networkReturns();
        // With the flag clear, the same network return starts uploadService.
        assertEquals(uploadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aRejectedRegisterStaysPendingUntilItIsAWeekOld() throws Exception {
        // The server already holds a register with the id taken, so the pending personal register
        // with that id is rejected.
        server.addRegister("taken", "Ajeno", "", 1, "[]");
        RegisterModel model = new RegisterModel();
        model.id = "taken";
        model.title = "Mio";
        model.description = "";
        model.type = 1;
        model.date = String.valueOf(System.currentTimeMillis() / 1000);
        // The register is queued as a pending change dated now, with the item below queued after
        // it.
        dao().addPendingChange(model, 1);
        saveOffline("r1", "V11111111");

        runUpload();
        // One attempt is made, the register stays pending and no item is sent in that upload.
        assertEquals(1, server.received("persona/registro/new").size());
        assertEquals(1, dao().getPendingRegisters().size());
        assertTrue(server.received("registrar/persona/new").isEmpty());

        // Every pending register is backdated by 8 days, 8 * 24 * 3600 = 691200 seconds, which
        // puts it past a week.
        dao().database.execSQL("UPDATE pending_register SET date = ?",
                new Object[]{String.valueOf(System.currentTimeMillis() / 1000 - 8 * 24 * 3600)});
        runUpload();
        // The week-old rejected register is dropped, and the item then goes through once.
        assertTrue(dao().getPendingRegisters().isEmpty());
        assertEquals(1, server.received("registrar/persona/new").size());
    }
}
