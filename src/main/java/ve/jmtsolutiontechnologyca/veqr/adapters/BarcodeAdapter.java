package ve.jmtsolutiontechnologyca.veqr.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.holders.FooterViewHolder;
import ve.jmtsolutiontechnologyca.veqr.model.BarcodeItem;
import ve.jmtsolutiontechnologyca.veqr.viewholders.DrugViewHolder;

/**
 * Lists scanned package codes, one row each, optionally followed by a spacer row. emptyView shows
 * only while there are no codes. The list belongs to the caller, which changes it and then
 * refreshes this adapter.
 */
public class BarcodeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<BarcodeItem> items;
    private final boolean showFooter;
    private final LinearLayout emptyView;

    public BarcodeAdapter(Activity activity, List<BarcodeItem> items, boolean showFooter, LinearLayout emptyView) {
        this.items = items;
        this.showFooter = showFooter;
        this.emptyView = emptyView;
    }

    @Override
    public int getItemCount() {
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        return items.size() + (showFooter ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // 2 is the spacer after the last code, 1 a code row.
        return position == items.size() ? 2 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 1) {
            return new DrugViewHolder(inflater.inflate(R.layout.drug_list_item, parent, false));
        }
        return new FooterViewHolder(inflater.inflate(R.layout.space_layout_view, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof DrugViewHolder) {
            DrugViewHolder row = (DrugViewHolder) holder;
            row.title.setText(items.get(position).code);
            row.description.setText("");
            row.content.setVisibility(View.GONE);
            row.selectImage.setVisibility(View.GONE);
        }
    }
}
