package ve.jmtsolutiontechnologyca.veqr.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The questions of a conditional form in the order they are asked: each parent before its
 * children.
 */
public class QuestionSet {
    public List<Question> questions = new ArrayList<>();
}
