package ve.jmtsolutiontechnologyca.veqr.adapters;

import android.app.Activity;
import android.content.Intent;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.text.WordUtils;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.holders.FooterViewHolder;
import ve.jmtsolutiontechnologyca.veqr.holders.HeaderViewHolder;
import ve.jmtsolutiontechnologyca.veqr.model.HeaderStyle;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.services.UploadState;
import ve.jmtsolutiontechnologyca.veqr.uploadService;
import ve.jmtsolutiontechnologyca.veqr.viewholders.ItemViewHolder;

/**
 * The people of a family register: position 0 is the header, then one row per person (name,
 * cedula, a line of its own and a mark), then a spacer. It keeps the list it is given; while a
 * filter is set, the rows are the matching people only. Subclasses fill a row's own line and mark.
 */
public abstract class FamilyListAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected final Activity activity;
    protected final HeaderStyle header;
    protected final List<T> items;
    protected final RegisterModel register;
    /** The people matching the current filter; null while no filter is set. */
    protected List<T> filteredItems;
    private final int margin;

    protected FamilyListAdapter(Activity activity, HeaderStyle header, List<T> items, RegisterModel register) {
        this.activity = activity;
        this.header = header;
        this.items = items;
        this.register = register;
        margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f,
                activity.getResources().getDisplayMetrics());
    }

    protected abstract String nameOf(T item);

    protected abstract String cedulaOf(T item);

    /** The row's line under the cedula and its mark. */
    protected abstract void bindRow(ItemViewHolder holder, T item);

    /** The header's menu button; hidden unless a subclass offers a menu. */
    protected void bindHeaderMenu(HeaderViewHolder holder) {
        holder.menuButton.setVisibility(View.GONE);
    }

    protected List<T> shownItems() {
        return filteredItems != null ? filteredItems : items;
    }

    @Override
    public int getItemCount() {
        return shownItems().size() + 2;
    }

    // 0 = header, 1 = person, 2 = footer
    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : position == shownItems().size() + 1 ? 2 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 0) {
            return new HeaderViewHolder(inflater.inflate(R.layout.register_header, parent, false));
        } else if (viewType == 2) {
            return new FooterViewHolder(inflater.inflate(R.layout.space_layout_view, parent, false));
        }
        return new ItemViewHolder(inflater.inflate(R.layout.register_item_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.titleText.setText(header.title);
            headerHolder.titleText.setTextColor(header.color);
            headerHolder.subtitleText.setText(header.subtitle);
            if (header.maskResId != 0) {
                headerHolder.icon.setImageResource(header.maskResId);
                headerHolder.icon.setVisibility(View.VISIBLE);
            } else {
                headerHolder.icon.setVisibility(View.INVISIBLE);
            }
            // With a limit of 10 and 3 people the counter shows "3/10".
            if (register.config.cont_limit > 0) {
                headerHolder.countText.setText(items.size() + "/" + register.config.cont_limit);
            } else {
                headerHolder.countText.setText(String.valueOf(shownItems().size()));
            }
            headerHolder.countText.setTextColor(header.color);
            switch (header.type) {
                case 0:
                    headerHolder.typeIcon.setImageResource(R.drawable.user_cont_global);
                    break;
                case 1:
                    headerHolder.typeIcon.setImageResource(R.drawable.user_cont_personal);
                    break;
                default:
                    headerHolder.typeIcon.setImageResource(R.drawable.user_cont_special);
                    break;
            }
            bindHeaderMenu(headerHolder);
        } else if (holder instanceof ItemViewHolder) {
            T item = shownItems().get(position - 1);
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            itemHolder.name.setText(WordUtils.capitalizeFully(nameOf(item)));
            itemHolder.name.setTextColor(header.color);
            itemHolder.cedula.setText(cedulaOf(item));
            bindRow(itemHolder, item);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The first and last rows are rounded on their outer side, a single row all round.
            if (shownItems().size() == 1) {
                itemHolder.contLinearLay.setBackgroundResource(R.drawable.background_radius);
                params.setMargins(margin, 0, margin, 0);
            } else if (position == 1) {
                itemHolder.contLinearLay.setBackgroundResource(R.drawable.background_radius_top);
                params.setMargins(margin, 0, margin, 1);
            } else if (position == shownItems().size()) {
                itemHolder.contLinearLay.setBackgroundResource(R.drawable.background_radius_bottom);
                params.setMargins(margin, 1, margin, 0);
            } else {
                itemHolder.contLinearLay.setBackgroundResource(R.drawable.background_radius_not);
                params.setMargins(margin, 1, margin, 1);
            }
            itemHolder.contLinearLay.setLayoutParams(params);
        }
    }

    /**
     * Shows only the people whose name or cedula holds the text, ignoring case. The caller
     * refreshes the list.
     */
    public void filter(String text) {
        String query = text.toLowerCase(Locale.getDefault());
        filteredItems = new ArrayList<>();
        for (T item : items) {
            if (nameOf(item).toLowerCase(Locale.getDefault()).contains(query)
                    || cedulaOf(item).toLowerCase(Locale.getDefault()).contains(query)) {
                filteredItems.add(item);
            }
        }
    }

    /** Shows all people again. The caller refreshes the list. */
    public void resetFilter() {
        filteredItems = null;
    }

    /** Drops a removed person from the rows shown. */
    protected void removeShown(T item) {
        items.remove(item);
        if (filteredItems != null) {
            filteredItems.remove(item);
        }
        notifyDataSetChanged();
    }

    protected void startUpload() {
        if (!UploadState.getInstance().running) {
            activity.startService(new Intent(activity, uploadService.class));
        }
    }
}
