/*
 * Keeps its parent's tick and form flow unchanged. It overrides only the two hooks the parent
 * calls while building the form intent: which screen to open, and which extras to add after the
 * common ones.
 */
package ve.jmtsolutiontechnologyca.veqr.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.List;

import ve.jmtsolutiontechnologyca.veqr.activities.special.electrodomesticos.recepcion.ExtraInfoRecepcionActivity;
import ve.jmtsolutiontechnologyca.veqr.model.Equipment;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;

/**
 * The equipment one person hands back (ListRecepcionActivity); as EquipmentAdapter2, with
 * ExtraInfoRecepcionActivity as the item's form, which also gets the location ("lat", "lon").
 */
public class EquipmentListAdapter extends EquipmentAdapter2 {

    public EquipmentListAdapter(Context context, List<Equipment> items, RegisterModel registerModel, View emptyView,
                                String cedula, String codebar, String latitude, String longitude) {
        super(context, items, registerModel, emptyView, cedula, codebar, latitude, longitude);
    }

    @Override
    protected Class<?> formActivity() {
        return ExtraInfoRecepcionActivity.class;
    }

    /**
     * The parent calls this after it has put all common extras, including ide, so a key reused
     * here would overwrite the common value.
     */
    @Override
    protected void addFormExtras(Intent intent) {
        intent.putExtra("lat", latitude);
        intent.putExtra("lon", longitude);
    }
}
