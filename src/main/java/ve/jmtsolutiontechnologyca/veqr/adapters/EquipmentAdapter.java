package ve.jmtsolutiontechnologyca.veqr.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.model.Equipment;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;

/**
 * The equipment of one person, one row each (a tick box and the equipment's name). A tap on a row
 * ticks or unticks it (Equipment.selected); the list screen sends the ticked ones. The list is the
 * caller's own object, refilled by the caller before it calls notifyDataSetChanged. The empty view
 * is the screen's "no equipment" panel.
 */
public class EquipmentAdapter extends RecyclerView.Adapter<EquipmentAdapter.EquipmentHolder> {
    protected final Context context;
    protected final List<Equipment> items;
    protected final RegisterModel registerModel;
    protected final View emptyView;

    public EquipmentAdapter(Context context, List<Equipment> items, RegisterModel registerModel, View emptyView) {
        this.context = context;
        this.items = items;
        this.registerModel = registerModel;
        this.emptyView = emptyView;
    }

    /** Shows the "no equipment" panel, for a list that came back empty. */
    public void showEmptyState() {
        if (emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /** Whether rows carry a tick box. */
    protected boolean isSelectable() {
        return true;
    }

    /** A tap on the row of item. */
    protected void onItemClicked(Equipment item, int position) {
        item.selected = !item.selected;
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public EquipmentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.equipment_list_item, parent, false);
        return new EquipmentHolder(view);
    }

    @Override
    public void onBindViewHolder(final EquipmentHolder holder, int position) {
        final Equipment item = items.get(position);
        holder.name.setText(item.name);
        if (!isSelectable()) {
            holder.check.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(null);
            return;
        }
        holder.check.setVisibility(View.VISIBLE);
        holder.check.setChecked(item.selected);
        // A register colour (config.cp, "#RRGGBB") tints the tick box; one that does not parse is
        // ignored.
        if (registerModel != null && !registerModel.config.cp.isEmpty()) {
            try {
                holder.check.setButtonTintList(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
            } catch (IllegalArgumentException ignored) {
            }
        }
        SafeClickListener click = new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                int current = holder.getAdapterPosition();
                if (current != RecyclerView.NO_POSITION) {
                    Equipment clicked = items.get(current);
                    onItemClicked(clicked, current);
                    holder.check.setChecked(clicked.selected);
                }
            }
        };
        holder.itemView.setOnClickListener(click);
        holder.check.setOnClickListener(click);
    }

    public static class EquipmentHolder extends RecyclerView.ViewHolder {
        final CheckBox check;
        final TextView name;

        EquipmentHolder(View itemView) {
            super(itemView);
            check = itemView.findViewById(R.id.checkBox_equipment);
            name = itemView.findViewById(R.id.textView_equipment_name);
        }
    }
}
