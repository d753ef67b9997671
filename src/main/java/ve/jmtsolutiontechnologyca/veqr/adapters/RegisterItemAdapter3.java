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

import lib.text.format.util.words.WordFormatter;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.holders.FooterViewHolder;
import ve.jmtsolutiontechnologyca.veqr.holders.HeaderViewHolder;
import ve.jmtsolutiontechnologyca.veqr.model.FamilyHead;
import ve.jmtsolutiontechnologyca.veqr.model.FamilyMember;
import ve.jmtsolutiontechnologyca.veqr.model.HeaderStyle;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.UploadState;
import ve.jmtsolutiontechnologyca.veqr.uploadService;
import ve.jmtsolutiontechnologyca.veqr.viewholders.ItemViewHolder;

/**
 * The family heads of a family register: position 0 is the header, then one row per head (name,
 * cedula, the number of members and a mark once the server verified the head), then a spacer.
 * It keeps the list it is given; while a filter is set, the rows are the matching heads only.
 */
public class RegisterItemAdapter3 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Activity activity;
    private final HeaderStyle header;
    private final List<FamilyHead> items;
    private final RegisterModel register;
    /** The heads matching the current filter; null while no filter is set. */
    private List<FamilyHead> filteredItems;
    private final int margin;

    public RegisterItemAdapter3(Activity activity, HeaderStyle header, List<FamilyHead> items, RegisterModel register) {
        this.activity = activity;
        this.header = header;
        this.items = items;
        this.register = register;
        margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f,
                activity.getResources().getDisplayMetrics());
    }

    private List<FamilyHead> shownItems() {
        return filteredItems != null ? filteredItems : items;
    }

    @Override
    public int getItemCount() {
        return shownItems().size() + 2;
    }

    // 0 = header, 1 = head, 2 = footer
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
            // With a limit of 10 and 3 heads the counter shows "3/10".
            if (register.config.cont_limit > 0) {
                headerHolder.countText.setText(shownItems().size() + "/" + register.config.cont_limit);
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
            headerHolder.menuButton.setVisibility(View.GONE);
        } else if (holder instanceof ItemViewHolder) {
            FamilyHead head = shownItems().get(position - 1);
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            itemHolder.name.setText(WordFormatter.capitalize(head.name));
            itemHolder.name.setTextColor(header.color);
            itemHolder.cedula.setText(head.cedula);
            itemHolder.content.setVisibility(View.VISIBLE);
            itemHolder.content.setText(activity.getString(R.string.familiares_count, head.relativesCount));
            if (head.verified == 1) {
                itemHolder.option.setImageResource(R.drawable.ic_confirm_ico);
                itemHolder.option.setVisibility(View.VISIBLE);
            } else {
                itemHolder.option.setVisibility(View.INVISIBLE);
            }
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
     * Shows only the heads whose name or cedula holds the text, ignoring case. The caller
     * refreshes the list.
     */
    public void filter(String text) {
        String query = text.toLowerCase(Locale.getDefault());
        filteredItems = new ArrayList<>();
        for (FamilyHead head : items) {
            if (head.name.toLowerCase(Locale.getDefault()).contains(query)
                    || head.cedula.toLowerCase(Locale.getDefault()).contains(query)) {
                filteredItems.add(head);
            }
        }
    }

    /** Shows all heads again. The caller refreshes the list. */
    public void resetFilter() {
        filteredItems = null;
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
        if (!UploadState.getInstance().running) {
            activity.startService(new Intent(activity, uploadService.class));
        }
        items.remove(head);
        if (filteredItems != null) {
            filteredItems.remove(head);
        }
        notifyDataSetChanged();
    }
}
