/*
 * Shows a list of location names in a RecyclerView, reading each row through the same SearchFilter
 * view of the activity's list. The filter holds only the query, so getItemCount and
 * onBindViewHolder both ask it for the visible names and stay in step. Neither filter nor
 * clearFilter calls notifyDataSetChanged here, so the caller follows them with refreshItems.
 */
package ve.jmtsolutiontechnologyca.veqr.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.activities.listSuscripcion.MunicipioListActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.listSuscripcion.ParroquiaListActivity;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;

/**
 * Names of states (mode 1) or of the municipalities of the state parent (mode 2). A tap opens the
 * next level for result 988: a state opens MunicipioListActivity with "estado", a municipality
 * opens ParroquiaListActivity with "municipio" and "estado". The activity owns items and refills it
 * in place; filter shows only the names that contain the text, ignoring case and accents.
 */
public class LocationListAdapter extends RecyclerView.Adapter<LocationListAdapter.ViewHolder> {

    private final Activity activity;
    private final List<String> items;
    private final int mode;
    private final String parent;
    /**
     * The key maps each name to itself, so the filter matches the name text directly.
     */
    private final SearchFilter<String> search = new SearchFilter<>(item -> item);

    public LocationListAdapter(Activity activity, List<String> items, int mode, String parent) {
        this.activity = activity;
        this.items = items;
        this.mode = mode;
        this.parent = parent;
    }

    /**
     * The activity refills items in place, so this only has to tell the view to redraw.
     */
    public void refreshItems() {
        notifyDataSetChanged();
    }

    public void filter(String text) {
        search.set(text);
    }

    public void clearFilter() {
        search.clear();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parentView, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.location_list_row, parentView, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Position indexes the filtered names, not items itself; with 10 names and 3 matching,
        // positions run 0 to 2 over those 3.
        final String name = search.visible(items).get(position);
        holder.nameView.setText(name);
        holder.itemView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent intent;
                // Any mode other than 1 is treated as a municipality list, so parent must then
                // hold the state name.
                if (mode == 1) {
                    intent = new Intent(activity, MunicipioListActivity.class);
                    intent.putExtra("estado", name);
                } else {
                    intent = new Intent(activity, ParroquiaListActivity.class);
                    intent.putExtra("municipio", name);
                    // The parish screen gets the state from parent, because the tapped name is
                    // only the municipality.
                    intent.putExtra("estado", parent);
                }
                activity.startActivityForResult(intent, 988);
            }
        });
    }

    @Override
    public int getItemCount() {
        return search.visible(items).size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;

        ViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.textView_location);
        }
    }
}
