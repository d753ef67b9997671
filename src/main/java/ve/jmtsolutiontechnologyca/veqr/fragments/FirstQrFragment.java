/*
 * Builds a plain-text QR from one required field.
 */
package ve.jmtsolutiontechnologyca.veqr.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import ve.jmtsolutiontechnologyca.veqr.R;

/** QR type 0, Texto: the content is the text as typed. */
public class FirstQrFragment extends QrFormFragment {
    private EditText textField;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.qr_form_text, container, false);
        textField = rootView.findViewById(R.id.qr_form_text);
        return rootView;
    }

    @Override
    protected String buildContent() {
        if (!require(textField)) {
            return null;
        }
        // require checks the trimmed text, so a field of only spaces is rejected, but the content
        // keeps the text untrimmed, with its leading and trailing spaces and line breaks.
        return textField.getText().toString();
    }

    @Override
    protected EditText[] fields() {
        return new EditText[]{textField};
    }
}
