package ve.jmtsolutiontechnologyca.veqr.fragments;

import android.widget.EditText;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.listeners.QrResultListener;

/**
 * A form for one type of QR code in AddManualQrActivity. submit() builds the code's content from
 * the fields and, when it is complete, tells resultListener, which then reads getQrContent().
 */
public abstract class QrFormFragment extends BaseFragment {
    /** Set by the host right after creating the form. */
    public QrResultListener resultListener;

    private String qrContent;

    /**
     * The content of the QR code from the fields, or null when a required field is empty or
     * malformed (that field then shows why).
     */
    protected abstract String buildContent();

    /** The fields of the form, for refresh. */
    protected abstract EditText[] fields();

    /** Builds the content and hands it on once it is complete. */
    public void submit() {
        String content = buildContent();
        if (content == null) {
            return;
        }
        qrContent = content;
        if (resultListener != null) {
            resultListener.returnQrResult();
        }
    }

    /** The content built by the last complete submit. */
    public String getQrContent() {
        return qrContent;
    }

    /** The type was picked again while shown: clears the error marks, keeps what was typed. */
    @Override
    public void refresh() {
        if (getView() == null) {
            return;
        }
        for (EditText field : fields()) {
            field.setError(null);
        }
    }

    /** The field's text without surrounding spaces. */
    protected static String textOf(EditText field) {
        return field.getText().toString().trim();
    }

    /** True if the field has text; otherwise marks it as required. */
    protected boolean require(EditText field) {
        if (textOf(field).isEmpty()) {
            field.setError(getString(R.string.qrforms_required));
            field.requestFocus();
            return false;
        }
        return true;
    }

    /** Marks the field as malformed; returns null for buildContent to return. */
    protected String invalid(EditText field) {
        field.setError(getString(R.string.qrforms_invalid));
        field.requestFocus();
        return null;
    }
}
