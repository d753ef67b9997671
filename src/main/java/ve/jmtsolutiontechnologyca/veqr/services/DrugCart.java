package ve.jmtsolutiontechnologyca.veqr.services;

import java.util.ArrayList;
import java.util.List;

import ve.jmtsolutiontechnologyca.veqr.model.Drug;

/**
 * The drugs chosen for the person being served, handed from the drug selection screen to the
 * summary screen that saves them.
 */
public class DrugCart {
    private static DrugCart instance = null;

    public List<Drug> drugs = new ArrayList<>();

    private DrugCart() {
    }

    public static synchronized DrugCart getInstance() {
        if (instance == null) {
            instance = new DrugCart();
        }
        return instance;
    }
}
