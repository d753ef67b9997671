package ve.jmtsolutiontechnologyca.veqr.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One question of the conditional form (ExtraInfoCondicionalActivity), parsed from the server's
 * JSON: "id", "p" text, "d" description, "t" type, "te" keyboard type, "v" validation pattern,
 * "o" required (1), "oc" the option of an earlier question that makes it show, "os" options.
 */
public class Question {
    public int id = 0;
    public String text = "";
    public String description = "";
    /** 0 single choice, 1 multiple choice, 2 text, 3 multi-line text; -1 until one is parsed. */
    public int type = -1;
    public int keyboardType = 0;
    public String validation = "";
    public int required = 0;
    /** 0: the question always shows. */
    public int conditionalOption = 0;
    public List<Option> options = new ArrayList<>();
    /** The chosen option of a single-choice question; -1 while none is. */
    public int checkedOptionId = -1;
}
