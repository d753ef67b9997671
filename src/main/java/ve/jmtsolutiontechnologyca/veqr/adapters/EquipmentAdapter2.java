package ve.jmtsolutiontechnologyca.veqr.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.List;

import ve.jmtsolutiontechnologyca.veqr.activities.special.electrodomesticos.entrega.ExtraInfoEntregaActivity;
import ve.jmtsolutiontechnologyca.veqr.model.Equipment;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;

/**
 * The equipment to deliver to one person (ListEntregaActivity). Ticking an item of a register
 * with questions (config.e, else the register's questions) opens ExtraInfoEntregaActivity for it
 * (request 8924, "ide" = the item's id); the list screen marks it ticked when the form comes back
 * with its answers. Without questions a tap ticks it at once. Untick clears its answers.
 */
public class EquipmentAdapter2 extends EquipmentAdapter {
    protected final String cedula;
    protected final String codebar;
    protected final String latitude;
    protected final String longitude;

    public EquipmentAdapter2(Context context, List<Equipment> items, RegisterModel registerModel, View emptyView,
                             String cedula, String codebar, String latitude, String longitude) {
        super(context, items, registerModel, emptyView);
        this.cedula = cedula;
        this.codebar = codebar;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /** The screen that asks an item's questions. */
    protected Class<?> formActivity() {
        return ExtraInfoEntregaActivity.class;
    }

    /** Extras the form reads beyond the common ones. */
    protected void addFormExtras(Intent intent) {
    }

    @Override
    protected void onItemClicked(Equipment item, int position) {
        if (item.selected) {
            item.selected = false;
            item.extraInfo = "";
            notifyItemChanged(position);
            return;
        }
        boolean hasConfigQuestions = !registerModel.config.e.isEmpty() && !registerModel.config.e.contentEquals("[]");
        boolean hasQuestions = !registerModel.questions.isEmpty() && !registerModel.questions.contentEquals("[]");
        if (!hasConfigQuestions && !hasQuestions) {
            item.selected = true;
            notifyItemChanged(position);
            return;
        }
        // Same extras as the register scanner gives ExtraInfoActivity: is_questions 0 for config.e
        // (short keys), 1 for the register's questions.
        Intent intent = new Intent(context, formActivity());
        if (hasConfigQuestions) {
            intent.putExtra("questions", registerModel.config.e);
            intent.putExtra("is_questions", 0);
        } else {
            intent.putExtra("questions", registerModel.questions);
            intent.putExtra("is_questions", 1);
        }
        intent.putExtra("register_id", registerModel.id);
        intent.putExtra("cedula", cedula);
        intent.putExtra("type", registerModel.type);
        if (!registerModel.config.cp.isEmpty()) {
            intent.putExtra("color", registerModel.config.cp);
        }
        intent.putExtra("ide", item.id);
        addFormExtras(intent);
        ((Activity) context).startActivityForResult(intent, 8924);
    }
}
