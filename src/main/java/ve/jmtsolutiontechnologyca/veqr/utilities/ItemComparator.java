package ve.jmtsolutiontechnologyca.veqr.utilities;

import java.util.Comparator;

import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;

/**
 * Orders registers as the user dragged them in the register list: the higher config.view_order
 * comes first. Registers never dragged keep the default (Integer.MAX_VALUE) and so come before the
 * dragged ones, in the order they already had.
 */
public class ItemComparator implements Comparator<RegisterModel> {
    @Override
    public int compare(RegisterModel first, RegisterModel second) {
        return Integer.compare(second.config.view_order, first.config.view_order);
    }
}
