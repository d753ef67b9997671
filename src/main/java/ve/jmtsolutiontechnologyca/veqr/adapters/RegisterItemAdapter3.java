package ve.jmtsolutiontechnologyca.veqr.adapters;

import android.app.Activity;
import android.view.View;

import java.util.List;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.model.FamilyHead;
import ve.jmtsolutiontechnologyca.veqr.model.FamilyMember;
import ve.jmtsolutiontechnologyca.veqr.model.HeaderStyle;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.viewholders.ItemViewHolder;

/**
 * The family heads of a family register: each row shows the number of members and a mark once the
 * server verified the head.
 */
public class RegisterItemAdapter3 extends FamilyListAdapter<FamilyHead> {

    public RegisterItemAdapter3(Activity activity, HeaderStyle header, List<FamilyHead> items, RegisterModel register) {
        super(activity, header, items, register);
    }

    @Override
    protected String nameOf(FamilyHead head) {
        return head.name;
    }

    @Override
    protected String cedulaOf(FamilyHead head) {
        return head.cedula;
    }

    /** The number of members, and a mark once the server verified the head. */
    @Override
    protected void bindRow(ItemViewHolder itemHolder, FamilyHead head) {
        itemHolder.content.setVisibility(View.VISIBLE);
        itemHolder.content.setText(activity.getString(R.string.familiares_count, head.relativesCount));
        if (head.verified == 1) {
            itemHolder.option.setImageResource(R.drawable.ic_confirm_ico);
            itemHolder.option.setVisibility(View.VISIBLE);
        } else {
            itemHolder.option.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Removes the head at this index of the shown rows: its row goes from the register and its
     * removal is queued for the upload service.
     */
    public void deleteItem(int position) {
        if (position < 0 || position >= shownItems().size()) {
            notifyDataSetChanged();
            return;
        }
        FamilyHead head = shownItems().get(position);
        FamilyMember row = new FamilyMember();
        row.registerId = register.id;
        row.parentId = register.config.id_padre;
        row.cedula = head.cedula;
        row.headCedula = head.cedula;
        row.name = head.name;
        row.headName = head.name;
        row.registerType = register.type;
        DatabaseProvider.getInstance(activity).getDao().removeFamilyMember(register.id, head.cedula, head.cedula);
        DatabaseProvider.getInstance(activity).getDao().queueForUpload(row, 0);
        startUpload();
        removeShown(head);
    }
}
