package ve.jmtsolutiontechnologyca.veqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ve.jmtsolutiontechnologyca.veqr.activities.ExtraInfoCondicionalActivity;
import ve.jmtsolutiontechnologyca.veqr.database.DatabaseHelper;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterItem2;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;

/**
 * The conditional form (no screen opens it): started with the extras it reads, it asks one
 * question at a time, shows a question only when the option it hangs on was chosen, restores the
 * person's stored answers and hands the answers back as "extra_info".
 */
@RunWith(RobolectricTestRunner.class)
public class ConditionalFormTest {
    /** Children? (Yes 11 / No 12); How many, only after Yes; a comment. */
    private static final String QUESTIONS = "[{\"id\":1,\"p\":\"Tiene hijos\",\"t\":0,\"o\":1,"
            + "\"os\":[{\"id\":11,\"tx\":\"Si\",\"pl\":1},{\"id\":12,\"tx\":\"No\",\"pl\":1}],"
            + "\"ps\":\"[{\\\"id\\\":2,\\\"p\\\":\\\"Cuantos\\\",\\\"t\\\":2,\\\"te\\\":1,\\\"v\\\":\\\"\\\\\\\\d+\\\",\\\"o\\\":1,\\\"oc\\\":11}]\"},"
            + "{\"id\":3,\"p\":\"Comentario\",\"t\":3,\"o\":0}]";

    @Test
    public void conditionsHideAndShowQuestionsAndTheAnswersComeBack() throws Exception {
        Launcher.resetSingletons();
        DatabaseHelper dao = DatabaseProvider.getInstance(RuntimeEnvironment.getApplication()).getDao();
        RegisterModel register = new RegisterModel();
        register.id = "c1";
        register.title = "Censo";
        register.type = 2;
        dao.insertRegister(register);
        RegisterItem2 stored = new RegisterItem2();
        stored.registerId = "c1";
        stored.cedula = "V12345678";
        stored.extraInfo = "[{\"id\":1,\"valor\":11},{\"id\":2,\"valor\":\"3\"}]";
        dao.insertRegisterItem(stored);

        // The stored answers come back: Yes, so "How many" follows, holding 3; then the comment.
        Activity form = start();
        assertEquals(11, ((RadioGroup) radio(form, 11).getParent()).getCheckedRadioButtonId());
        assertEquals("[Tiene hijos, Si, No]", texts(form).toString());
        next(form);
        assertEquals("3", field(form, 2).getText().toString());
        next(form);
        field(form, 3).setText("Ninguno");
        next(form);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals("[{\"id\":1,\"valor\":11},{\"id\":2,\"valor\":\"3\"},{\"id\":3,\"valor\":\"Ninguno\"}]",
                shadowOf(form).getResultIntent().getStringExtra("extra_info"));

        // No: the question that hangs on Yes is skipped.
        form = start();
        radio(form, 12).performClick();
        next(form);
        assertNull(field(form, 2));
        assertEquals("Comentario", ((TextInputLayout) field(form, 3).getParent().getParent()).getHint().toString());
        next(form);
        JSONArray answers = new JSONArray(shadowOf(form).getResultIntent().getStringExtra("extra_info"));
        assertEquals(answers.toString(), 2, answers.length());
        assertEquals(12, answers.getJSONObject(0).getInt("valor"));
        assertEquals(3, answers.getJSONObject(1).getInt("id"));
    }

    /** The extras the form reads (those the register screens send to ExtraInfoActivity). */
    private static Activity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExtraInfoCondicionalActivity.class)
                .putExtra("questions", QUESTIONS).putExtra("cedula", "V12345678")
                .putExtra("type", 2).putExtra("register_id", "c1");
        return Robolectric.buildActivity(ExtraInfoCondicionalActivity.class, intent).setup().visible().get();
    }

    /** The form's forward button, a second after the last tap (it ignores quicker ones). */
    private static void next(Activity form) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        form.findViewById(R.id.floatingAddButton).performClick();
    }

    private static RadioButton radio(Activity form, int id) {
        return form.findViewById(R.id.content_lay).findViewById(id);
    }

    private static EditText field(Activity form, int id) {
        return form.findViewById(R.id.content_lay).findViewById(id);
    }

    private static List<String> texts(Activity form) {
        List<String> out = new ArrayList<>();
        Launcher.visibleTexts(form.findViewById(R.id.content_lay), out);
        return out;
    }
}
