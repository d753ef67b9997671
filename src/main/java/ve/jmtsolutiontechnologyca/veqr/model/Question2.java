package ve.jmtsolutiontechnologyca.veqr.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One question of a form (register, report, notification or QR form), parsed from the server's
 * JSON: "id", "p" title, "d" description, "t" type (0 radio, 1 checkboxes, 2 text, 3 multi-line,
 * 4 scanned code, 5 list, 6 state/municipality/city, 7 multi-select list, 8 label), "te" keyboard
 * type, "v" validation pattern, "o" required (1), "oc" the parent's option that shows it, "os"
 * options, "lc" maximum length, "nlm"/"nlr" location levels shown/required.
 */
public class Question2 {
    public int id = 0;
    /** Id of the question this one depends on; 0 at the top level. */
    public int parentId = 0;
    public String title = "";
    public String description = "";
    public int type = 0;
    public int inputType = 0;
    /** A Java regex, or a JSON array of {"exp", "des"} entries for scanned codes. */
    public String pattern = "";
    /** 1 means the question must be answered. */
    public int required = 0;
    /** Option id of the parent question that makes this one visible. */
    public int parentOptionId = 0;
    public List<Option2> options = new ArrayList<>();
    /** 0 means no limit. */
    public int maxLength = 0;
    /** 1 state, 2 state and municipality, 3 state, municipality and city. */
    public int locationLevels = 0;
    /** The levels, counted the same way, that must be filled. */
    public int requiredLocationLevels = 0;
    public boolean visible = true;
    /** Positions in options checked in a multi-select dialog, in the order they were checked. */
    public List<Integer> selectedIndexes = new ArrayList<>();

    public Question2() {
    }
}
