package ve.jmtsolutiontechnologyca.veqr.adapters;

import android.content.Context;
import android.view.View;

import java.util.List;

import ve.jmtsolutiontechnologyca.veqr.model.Equipment;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;

/**
 * The equipment of one person shown read-only (ListElectrodomesticosActivity): rows without a
 * tick box that do nothing when tapped.
 */
public class ItemAdapter extends EquipmentAdapter {

    public ItemAdapter(Context context, List<Equipment> items, RegisterModel registerModel, View emptyView) {
        super(context, items, registerModel, emptyView);
    }

    @Override
    protected boolean isSelectable() {
        return false;
    }
}
