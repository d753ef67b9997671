package ve.jmtsolutiontechnologyca.veqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import backend.BackendServer;

/** The question form of the family registers (both flows): the questions, answering them, the answers expected, the upload. */
final class FamilyForms {
    /** A text answer, one choice of a list, one of a multiple choice, a place (state, municipality, parish). */
    static final String QUESTIONS = "[{\"id\":1,\"pregunta\":\"Ocupacion\",\"descripcion\":\"\",\"tipo\":2,\"o\":1},"
            + "{\"id\":9,\"pregunta\":\"Vivienda\",\"descripcion\":\"\",\"tipo\":5,"
            + "\"opciones\":[{\"id\":91,\"label\":\"Casa\"},{\"id\":92,\"label\":\"Apartamento\"}]},"
            + "{\"id\":2,\"pregunta\":\"Servicios\",\"descripcion\":\"\",\"tipo\":7,"
            + "\"opciones\":[{\"id\":21,\"label\":\"Agua\"},{\"id\":22,\"label\":\"Gas\"}]},"
            + "{\"id\":4,\"pregunta\":\"Ubicacion\",\"descripcion\":\"\",\"tipo\":6,\"nlm\":3,\"nlr\":3}]";

    /** One multiple choice (question 2) alone. */
    static final String MULTIPLE_CHOICE = "[{\"id\":2,\"pregunta\":\"Servicios\",\"descripcion\":\"\",\"tipo\":7,"
            + "\"opciones\":[{\"id\":21,\"label\":\"Agua\"},{\"id\":22,\"label\":\"Gas\"}]}]";

    static void assertAnswered(String json) {
        for (String a : new String[] {"{\"id\":1,\"valor\":\"Docente\"}", "{\"id\":9,\"valor\":92}", "{\"id\":2,\"valor\":[22]}",
                "{\"id\":4,\"valor\":{\"e\":1,\"m\":1,\"p\":1}}"}) {
            assertTrue(json, json.contains(a));
        }
    }

    /** Answers the form (Docente, Apartamento, Gas, the first state, municipality and parish) and confirms it. */
    static void answer(Activity form) {
        fields(form, 1, new ArrayList<>()).get(0).setText("Docente");
        pick(fields(form, 9, new ArrayList<>()).get(0), 1);
        chooseSecondWithACancelledTick(fields(form, 2, new ArrayList<>()).get(0));
        for (EditText level : fields(form, 4, new ArrayList<>())) {
            pick(level, 0);
        }
        form.findViewById(R.id.floatingAddButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
    }

    /**
     * Ticks the second option of a multiple choice and confirms; ticks the first and cancels;
     * confirms again unchanged: only the second is chosen.
     */
    static void chooseSecondWithACancelledTick(EditText field) {
        for (int row : new int[] {1, 0, -1}) {
            // The field takes one tap a second.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            field.performClick();
            AlertDialog many = (AlertDialog) ShadowDialog.getLatestDialog();
            if (row >= 0) {
                many.getListView().performItemClick(many.getListView().getChildAt(row), row, row);
            }
            many.getButton(row == 0 ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    static void pick(EditText field, int row) {
        field.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, row, row);
        ShadowLooper.idleMainLooper();
    }

    /** The form's inputs for question id, in layout order (the question's block carries the id too). */
    static List<EditText> fields(Object view, int id, List<EditText> out) {
        View v = view instanceof Activity ? ((Activity) view).getWindow().getDecorView() : (View) view;
        if (v instanceof EditText && v.getId() == id) {
            out.add((EditText) v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            fields(((ViewGroup) v).getChildAt(i), id, out);
        }
        return out;
    }

    /** Runs the upload services started so far; waits for n people sent to the server. */
    static List<Map<String, String>> uploaded(Application app, BackendServer server, int n) throws Exception {
        Intent upload;
        while ((upload = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildIntentService(uploadService.class, upload).create().startCommand(0, 1);
        }
        Launcher.await(() -> server.received("registrar/persona/new").size() >= n);
        return server.received("registrar/persona/new");
    }

    /** Among the people uploaded (at least n), the head V12345678 went with its card and the register's type (2). */
    static void assertHeadUploaded(Application app, BackendServer server, int n, String card) throws Exception {
        uploaded(app, server, n);
        // The upload services run side by side, so the head may come after n others.
        Launcher.await(() -> server.received("registrar/persona/new").stream().anyMatch(p -> "V12345678".equals(p.get("cedula"))));
        List<String> heads = new ArrayList<>();
        for (Map<String, String> p : server.received("registrar/persona/new")) {
            if ("V12345678".equals(p.get("cedula"))) {
                heads.add(p.get("carnet") + " " + p.get("tipo"));
            }
        }
        assertEquals(String.valueOf(server.received("registrar/persona/new")), List.of(card + " 2"), heads);
    }
}
