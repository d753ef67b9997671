/*
 * Turns one phone field into the content of a dialable QR. onCreateView binds phoneField;
 * buildContent returns null when require fails, the result of invalid when the platform phone
 * pattern rejects the text, and otherwise the cleaned number.
 */
package ve.jmtsolutiontechnologyca.veqr.fragments;

import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import ve.jmtsolutiontechnologyca.veqr.R;

/** QR type 2, Teléfono: the content is "tel:" and the number, without spaces, dashes or brackets. */
public class ThirdQrFragment extends QrFormFragment {
    private EditText phoneField;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.qr_form_phone, container, false);
        phoneField = rootView.findViewById(R.id.qr_form_phone);
        return rootView;
    }

    @Override
    protected String buildContent() {
        if (!require(phoneField)) {
            return null;
        }
        String phone = textOf(phoneField);
        if (!Patterns.PHONE.matcher(phone).matches()) {
            return invalid(phoneField);
        }
        // Dots are stripped too, so "(0212) 555-12.34" gives "tel:02125551234", while a leading
        // plus is kept.
        return "tel:" + phone.replaceAll("[\\s\\-().]", "");
    }

    @Override
    protected EditText[] fields() {
        return new EditText[]{phoneField};
    }
}
