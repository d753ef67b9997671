package ve.jmtsolutiontechnologyca.veqr.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.model.Parish;

/**
 * Parishes with a tick each (ParroquiaListActivity, level 3). Ticking sets selected and active
 * together, as the screen's select-all does. The activity owns items and refills it in place;
 * filter shows only the names that contain the text, ignoring case and accents.
 */
public class SelectionAdapter extends RecyclerView.Adapter<SelectionAdapter.ViewHolder> {

    private final Activity activity;
    private final List<Parish> items;
    /** The list level the screen shows (3: parishes). */
    private final int level;
    private final SearchFilter<Parish> search = new SearchFilter<>(item -> item.name);

    public SelectionAdapter(Activity activity, List<Parish> items, int level) {
        this.activity = activity;
        this.items = items;
        this.level = level;
    }

    public void filter(String text) {
        search.set(text);
    }

    public void resetFilter() {
        search.clear();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.check_list_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Parish parish = search.visible(items).get(position);
        holder.checkBox.setText(parish.name);
        holder.checkBox.setChecked(parish.selected == 1);
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int value = ((CheckBox) v).isChecked() ? 1 : 0;
                parish.selected = value;
                parish.active = value;
            }
        });
    }

    @Override
    public int getItemCount() {
        return search.visible(items).size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final CheckBox checkBox;

        ViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.checkBox_item);
        }
    }
}
