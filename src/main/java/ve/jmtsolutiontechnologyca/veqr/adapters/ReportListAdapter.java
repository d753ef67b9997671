package ve.jmtsolutiontechnologyca.veqr.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.holders.FooterViewHolder;
import ve.jmtsolutiontechnologyca.veqr.holders.HeaderViewHolder;
import ve.jmtsolutiontechnologyca.veqr.holders.ReportItemViewHolder;
import ve.jmtsolutiontechnologyca.veqr.model.HeaderStyle;
import ve.jmtsolutiontechnologyca.veqr.model.MercadoEntry;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.UploadState;
import ve.jmtsolutiontechnologyca.veqr.uploadService;

/**
 * The market report list (ReporteMercadoListActivity): position 0 is the header, 1..n the filed
 * products and n+1 a spacer footer. It keeps the list it is given, so the screen refills that
 * list and calls notifyDataSetChanged. While a filter is set, the rows are the matching entries
 * only.
 */
public class ReportListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<MercadoEntry> items;
    /** The entries matching the current filter; null while no filter is set. */
    private List<MercadoEntry> filteredItems;
    private final HeaderStyle header;
    private final Context context;

    public ReportListAdapter(List<MercadoEntry> items, HeaderStyle header, Context context) {
        this.items = items;
        this.header = header;
        this.context = context;
    }

    private List<MercadoEntry> shownItems() {
        return filteredItems != null ? filteredItems : items;
    }

    /** The entry shown at the given row of the entries (the row after the header is 0). */
    public MercadoEntry getEntry(int index) {
        return shownItems().get(index);
    }

    /**
     * Keeps the entries whose barcode, description, RIF or rubro name contains the text, ignoring
     * case. The caller redraws the list.
     */
    public void filter(String text) {
        String query = text.toLowerCase(Locale.getDefault());
        List<MercadoEntry> matches = new ArrayList<>();
        for (MercadoEntry entry : items) {
            String rubroName = rubroName(entry);
            if (contains(entry.codebar, query) || contains(entry.descripcion, query)
                    || contains(entry.rif, query) || contains(rubroName, query)) {
                matches.add(entry);
            }
        }
        filteredItems = matches;
    }

    public void clearFilter() {
        filteredItems = null;
    }

    /**
     * Takes the entry off the list and queues its removal (operation 0) for uploadService, which
     * is started when it is not already running.
     */
    public void removeItem(MercadoEntry entry) {
        items.remove(entry);
        if (filteredItems != null) {
            filteredItems.remove(entry);
        }
        DatabaseProvider.getInstance(context).getDao().saveMercadoEntry(entry, 0);
        if (!UploadState.getInstance().running) {
            context.startService(new Intent(context, uploadService.class));
        }
        notifyDataSetChanged();
    }

    private static boolean contains(String value, String query) {
        return value != null && value.toLowerCase(Locale.getDefault()).contains(query);
    }

    private String rubroName(MercadoEntry entry) {
        String name = DatabaseProvider.getInstance(context).getDao().getRubroName(entry.rubro);
        return name != null ? name : "";
    }

    @Override
    public int getItemCount() {
        return shownItems().size() + 2;
    }

    // 0 = header, 1 = entry, 2 = footer
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        }
        return position == shownItems().size() + 1 ? 2 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 0) {
            return new HeaderViewHolder(inflater.inflate(R.layout.register_header, parent, false));
        } else if (viewType == 2) {
            return new FooterViewHolder(inflater.inflate(R.layout.space_layout_view, parent, false));
        }
        return new ReportItemViewHolder(inflater.inflate(R.layout.mercado_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.titleText.setText(header.title);
            headerHolder.titleText.setTextColor(header.color);
            headerHolder.subtitleText.setText(header.subtitle);
            headerHolder.icon.setVisibility(View.INVISIBLE);
            headerHolder.countText.setText(String.valueOf(shownItems().size()));
            headerHolder.countText.setTextColor(header.color);
            headerHolder.typeIcon.setImageResource(R.drawable.user_cont_global);
            headerHolder.menuButton.setVisibility(View.GONE);
        } else if (holder instanceof ReportItemViewHolder) {
            ReportItemViewHolder itemHolder = (ReportItemViewHolder) holder;
            MercadoEntry entry = getEntry(position - 1);
            itemHolder.descriptionText.setText(entry.descripcion == null || entry.descripcion.isEmpty()
                    ? context.getString(R.string.sin_descripcion) : entry.descripcion);
            itemHolder.codeText.setText(entry.codebar);
            itemHolder.rubroText.setText(rubroName(entry));
            // A price of 0 (none typed) is left blank.
            itemHolder.priceText.setText(entry.precio != 0 ? String.format(Locale.US, "%.2f", entry.precio) : "");
        }
    }
}
