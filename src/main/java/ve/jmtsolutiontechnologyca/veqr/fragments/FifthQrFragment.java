/*
 * Builds a contact QR from three fields: the name is required, while phone and e-mail are optional
 * but must match Android's Patterns when filled in. Every value goes through escape before it is
 * put into the MECARD.
 */
package ve.jmtsolutiontechnologyca.veqr.fragments;

import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import ve.jmtsolutiontechnologyca.veqr.R;

/**
 * QR type 4, Contacto: the content is a MECARD, "MECARD:N:name;TEL:phone;EMAIL:email;;", with the
 * phone and e-mail only when given.
 */
public class FifthQrFragment extends QrFormFragment {
    private EditText nameField;
    private EditText phoneField;
    private EditText emailField;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.qr_form_contact, container, false);
        nameField = rootView.findViewById(R.id.qr_form_name);
        phoneField = rootView.findViewById(R.id.qr_form_phone);
        emailField = rootView.findViewById(R.id.qr_form_email);
        return rootView;
    }

    @Override
    protected String buildContent() {
        if (!require(nameField)) {
            return null;
        }
        String phone = textOf(phoneField);
        // An empty phone is skipped, not rejected; only a filled-in one is checked.
        if (!phone.isEmpty() && !Patterns.PHONE.matcher(phone).matches()) {
            return invalid(phoneField);
        }
        String email = textOf(emailField);
        if (!email.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            return invalid(emailField);
        }
        StringBuilder content = new StringBuilder("MECARD:N:").append(escape(textOf(nameField))).append(';');
        if (!phone.isEmpty()) {
            // The phone is checked as typed but stored without spaces, dashes, parentheses or
            // dots: "(0212) 555-1234" becomes TEL:02125551234;.
            content.append("TEL:").append(escape(phone.replaceAll("[\\s\\-().]", ""))).append(';');
        }
        if (!email.isEmpty()) {
            content.append("EMAIL:").append(escape(email)).append(';');
        }
        // The extra semicolon closes the record, so a name alone, "Ana", gives "MECARD:N:Ana;;".
        return content.append(';').toString();
    }

    /** MECARD values escape backslash, semicolon, colon and comma with a backslash. */
    private static String escape(String value) {
        // Puts a backslash before each matched character, for example "Pérez, Ana" becomes
        // "Pérez\, Ana".
        return value.replaceAll("([\\\\;:,])", "\\\\$1");
    }

    @Override
    protected EditText[] fields() {
        return new EditText[]{nameField, phoneField, emailField};
    }
}
