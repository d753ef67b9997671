package ve.jmtsolutiontechnologyca.veqr.utilities;

import ve.jmtsolutiontechnologyca.veqr.model.QrRecord;

/**
 * Helpers for saved QR records.
 */
public class RecordUtils {

    private RecordUtils() {
    }

    /**
     * Readies a record for storing: its text fields are never null, as the database and the
     * screens that read them expect text.
     */
    public static void prepare(QrRecord record) {
        if (record.id == null) record.id = "";
        if (record.content == null) record.content = "";
        if (record.format == null) record.format = "";
        if (record.timestamp == null) record.timestamp = "";
        if (record.title == null) record.title = "";
        if (record.primaryColor == null) record.primaryColor = "";
        if (record.textColor == null) record.textColor = "";
        if (record.linkUrl == null) record.linkUrl = "";
        if (record.details == null) record.details = "";
        if (record.questions == null) record.questions = "";
        if (record.answers == null) record.answers = "";
        if (record.updateDate == null) record.updateDate = "";
    }
}
