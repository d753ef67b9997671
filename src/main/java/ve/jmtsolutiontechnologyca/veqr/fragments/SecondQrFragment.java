/*
 * Turns one URL field into the content of a link QR. onCreateView binds urlField, and buildContent
 * checks it, then validates it against the platform web-URL pattern and adds a missing scheme;
 * fields() hands the same field to the shared form logic.
 */
package ve.jmtsolutiontechnologyca.veqr.fragments;

import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import ve.jmtsolutiontechnologyca.veqr.R;

/** QR type 1, Enlace: the content is the URL, with "http://" put in front when it has no scheme. */
public class SecondQrFragment extends QrFormFragment {
    private EditText urlField;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.qr_form_link, container, false);
        urlField = rootView.findViewById(R.id.qr_form_url);
        return rootView;
    }

    @Override
    protected String buildContent() {
        if (!require(urlField)) {
            return null;
        }
        String url = textOf(urlField);
        if (!Patterns.WEB_URL.matcher(url).matches()) {
            return invalid(urlField);
        }
        if (!url.matches("(?i)^[a-z][a-z0-9+.-]*://.*")) {
            url = "http://" + url;
        }
        return url;
    }

    @Override
    protected EditText[] fields() {
        return new EditText[]{urlField};
    }
}
