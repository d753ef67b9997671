/*
 * Lists drugs, each with a tick image, plus an optional spacer row after the last one, and narrows
 * the shown list by search text. The caller's items list is the one shown, and filter changes it
 * in place. allItems is a copy taken at construction, and filter rebuilds items from it. selected
 * is the caller's list of ticked drugs: a tap on a row adds or removes its drug and redraws every
 * row.
 */
package ve.jmtsolutiontechnologyca.veqr.adapters;

import android.app.Activity;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.utilities.QrHelper;
import ve.jmtsolutiontechnologyca.veqr.model.Drug;
import ve.jmtsolutiontechnologyca.veqr.viewholders.DrugViewHolder;
import ve.jmtsolutiontechnologyca.veqr.holders.FooterViewHolder;

public class DrugSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The caller's own list. filter clears and refills it, so the caller sees the subset that is
     * shown.
     */
    List<Drug> items;
    /**
     * Snapshot of items taken at construction. Drugs the caller adds to items later are not in it,
     * and the next filter drops them.
     */
    List<Drug> allItems;
    /**
     * Ticked drugs, shared with the caller. contains and remove find a drug through Drug's equals.
     */
    List<Drug> selected;
    TextView emptyView;
    Activity activity;
    boolean hasFooter;
    QrHelper utils;

    public DrugSearchAdapter(Activity activity, List<Drug> items, List<Drug> selected, boolean hasFooter, TextView emptyView) {
        this.items = items;
        this.allItems = new ArrayList<>(items);
        this.selected = selected;
        this.emptyView = emptyView;
        this.activity = activity;
        this.hasFooter = hasFooter;
        utils = new QrHelper();

    }

    private Drug getItem(int position) {
        if (position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    private boolean isSpaceItem(int position) {
        // With 3 drugs and a footer, positions 0 to 2 are drugs and position 3 is the spacer.
        return position == items.size();
    }

    @Override
    public int getItemCount() {
        // Runs every time the RecyclerView asks for the count, so the empty view follows each
        // filter and each data change.
        if(items.size() ==0){
            emptyView.setVisibility(View.VISIBLE);
        }
        else{
            emptyView.setVisibility(View.GONE);
        }
        return items.size() + (hasFooter ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return isSpaceItem(position) ? 2 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == 1) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.drug_list_item, parent, false);
            viewHolder = new DrugViewHolder(itemView);
        } else if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.space_layout_view, parent, false);
            viewHolder = new FooterViewHolder(v);
        } else {
            throw new RuntimeException("there is no type");
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Drug item;
        if (holder instanceof DrugViewHolder) {
            // item is final so that the click listener below keeps the drug of this bind.
            item = getItem(position);
            ((DrugViewHolder) holder).title.setText(item.comercialNombre);
            ((DrugViewHolder) holder).description.setText(item.esencialNombre);
            ((DrugViewHolder) holder).content.setVisibility(View.GONE);
            if(selected.contains(item)){
                ((DrugViewHolder) holder).selectImage.setImageResource(R.drawable.check_activado);
            }
            else{
                ((DrugViewHolder) holder).selectImage.setImageResource(R.drawable.check_desactivado);
            }
            ((DrugViewHolder) holder).cardView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // Toggles membership in the caller's selected list. notifyDataSetChanged then
                    // rebinds all rows, so each tick image matches the list.
                    if(selected.contains(item)){
                        selected.remove(item);
                    }
                    else{
                        selected.add(item);
                    }
                    notifyDataSetChanged();
                }
            });
        } else {
            if (holder instanceof FooterViewHolder) {
                if (hasFooter) {
                    FooterViewHolder spaceHolder = (FooterViewHolder) holder;
                }
            }

        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * An empty text restores every drug in its original order. Any other text keeps drugs whose
     * textoBusqueda contains it exactly, including case.
     */
    public void filter(final String text) {
        // Clearing first means that text matching no drug leaves items empty, and getItemCount
        // then shows the empty view.
        items.clear();
        if (text.isEmpty()) {
            items.addAll(allItems);
            notifyDataSetChanged();
        } else {
            for (int i=0; i < allItems.size(); i++) {
                if (allItems.get(i).textoBusqueda.contains(text)) {
                    items.add(allItems.get(i));
                }
            }
            notifyDataSetChanged();
        }
    }

}
