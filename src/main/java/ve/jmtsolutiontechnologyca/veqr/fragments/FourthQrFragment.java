/*
 * Builds a mailto link from a required, pattern-checked address and two optional fields, adding
 * each filled-in field as a query parameter.
 */
package ve.jmtsolutiontechnologyca.veqr.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import ve.jmtsolutiontechnologyca.veqr.R;

/**
 * QR type 3, Correo: the content is "mailto:" and the address, with the optional subject and
 * message as encoded "subject" and "body" parameters.
 */
public class FourthQrFragment extends QrFormFragment {
    private EditText emailField;
    private EditText subjectField;
    private EditText bodyField;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.qr_form_email, container, false);
        emailField = rootView.findViewById(R.id.qr_form_email);
        subjectField = rootView.findViewById(R.id.qr_form_subject);
        bodyField = rootView.findViewById(R.id.qr_form_body);
        return rootView;
    }

    @Override
    protected String buildContent() {
        if (!require(emailField)) {
            return null;
        }
        String email = textOf(emailField);
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            return invalid(emailField);
        }
        // The address goes in trimmed but without encoding; only subject and body are encoded.
        StringBuilder content = new StringBuilder("mailto:").append(email);
        String separator = "?";
        String subject = textOf(subjectField);
        if (!subject.isEmpty()) {
            content.append(separator).append("subject=").append(Uri.encode(subject));
            separator = "&";
        }
        String body = textOf(bodyField);
        if (!body.isEmpty()) {
            // With no subject the body is the first parameter, as "?body=..."; with neither field
            // filled the content is just "mailto:" and the address.
            content.append(separator).append("body=").append(Uri.encode(body));
        }
        return content.toString();
    }

    @Override
    protected EditText[] fields() {
        return new EditText[]{emailField, subjectField, bodyField};
    }
}
