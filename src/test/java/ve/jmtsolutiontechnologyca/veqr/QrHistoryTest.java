/*
 * Fills the qr_history table with raw SQL, then opens HistoryQrListItemsActivity and checks three
 * things: it lists both rows, newest first; confirming the delete empties the table and closes the
 * screen; and a second open on the empty table shows its message, shows the empty placeholder and
 * closes at once. start builds the screen from a plain explicit intent each time, so both opens go
 * through the same path.
 */
package ve.jmtsolutiontechnologyca.veqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import ve.jmtsolutiontechnologyca.veqr.activities.HistoryQrListItemsActivity;
import ve.jmtsolutiontechnologyca.veqr.database.DatabaseHelper;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;

/** The history of QR codes read (no screen opens it, no code writes it): it lists what the table holds and deletes it. */
@RunWith(RobolectricTestRunner.class)
public class QrHistoryTest {
    @Test
    public void historyListsTheCodesReadAndDeletesThem() throws Exception {
        Launcher.resetSingletons();
        // The table is written through the DAO's database directly; timestamps go in as strings,
        // and the second row is 100 seconds newer.
        DatabaseHelper dao = DatabaseProvider.getInstance(RuntimeEnvironment.getApplication()).getDao();
        dao.database.execSQL("INSERT INTO qr_history (content, format, timestamp) VALUES (?, ?, ?)",
                new Object[] {"https://example.com/a", "QR_CODE", "1700000000"});
        dao.database.execSQL("INSERT INTO qr_history (content, format, timestamp) VALUES (?, ?, ?)",
                new Object[] {"7591234567890", "EAN_13", "1700000100"});

        Activity history = start();
        List<String> shown = new ArrayList<>();
        Launcher.visibleTexts(history.findViewById(R.id.rvListHistoryQr), shown);
        assertEquals(history.getString(R.string.history), ((TextView) history.findViewById(R.id.tvNombre)).getText());
        // The EAN_13 row, the newer one, must be shown first.
        assertTrue(shown.toString(), shown.get(0).equals("7591234567890") && shown.contains("https://example.com/a"));
        assertEquals(2, ((RecyclerView) history.findViewById(R.id.rvListHistoryQr)).getAdapter().getItemCount());

        history.findViewById(R.id.imgDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the delete and the finish posted after the confirm button.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dao.getQrHistory().isEmpty());
        assertTrue(history.isFinishing());

        // An empty history says so, in its own words, and closes at once.
        Activity empty = start();
        assertEquals(empty.getString(R.string.not_last_register), ShadowToast.getTextOfLatestToast());
        shown.clear();
        Launcher.visibleTexts(empty.findViewById(R.id.not_my_list_lay), shown);
        // The placeholder must hold exactly one visible text, list_empty.
        assertEquals(List.of(empty.getString(R.string.list_empty)), shown);
        assertTrue(empty.isFinishing());
    }

    private static Activity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryQrListItemsActivity.class);
        return Robolectric.buildActivity(HistoryQrListItemsActivity.class, intent).setup().visible().get();
    }
}
