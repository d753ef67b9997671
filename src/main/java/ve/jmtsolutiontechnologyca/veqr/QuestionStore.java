package ve.jmtsolutiontechnologyca.veqr;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ve.jmtsolutiontechnologyca.veqr.model.Question;
import ve.jmtsolutiontechnologyca.veqr.model.QuestionSet;

/**
 * Hands out the questions of a conditional form one at a time, in order. A question with a
 * conditional option shows only when that option was chosen in an earlier question; the others
 * are skipped, and with them the questions that hang on their options.
 */
public class QuestionStore {
    private QuestionSet questionSet = new QuestionSet();
    /** Index of the next question to consider. */
    private int position = 0;
    /** The option ids chosen so far (radio choices and checked boxes). */
    private final Set<Integer> chosenOptions = new HashSet<>();

    public void setQuestions(QuestionSet questionSet) {
        this.questionSet = questionSet;
        position = 0;
        chosenOptions.clear();
    }

    /**
     * The next question to show, after the current one was answered with selectedOption (a radio
     * choice) or selectedIds (checked boxes); null when no question is left.
     */
    public Question nextQuestion(int selectedOption, List<Integer> selectedIds) {
        chosenOptions.add(selectedOption);
        if (selectedIds != null) {
            chosenOptions.addAll(selectedIds);
        }
        int next = find(chosenOptions);
        position = next + 1;
        return next < questionSet.questions.size() ? questionSet.questions.get(next) : null;
    }

    /** What nextQuestion would return with these answers, without moving on. */
    public Question peekNextQuestion(int selectedOption, List<Integer> selectedIds) {
        Set<Integer> chosen = new HashSet<>(chosenOptions);
        chosen.add(selectedOption);
        if (selectedIds != null) {
            chosen.addAll(selectedIds);
        }
        int next = find(chosen);
        return next < questionSet.questions.size() ? questionSet.questions.get(next) : null;
    }

    private int find(Set<Integer> chosen) {
        int i = position;
        while (i < questionSet.questions.size()) {
            int condition = questionSet.questions.get(i).conditionalOption;
            if (condition == 0 || chosen.contains(condition)) {
                break;
            }
            i++;
        }
        return i;
    }
}
