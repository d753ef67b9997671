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
import ve.jmtsolutiontechnologyca.veqr.model.FamilyMember;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.UploadState;
import ve.jmtsolutiontechnologyca.veqr.uploadService;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.viewholders.ItemViewHolder;

/**
 * The members of one family (the family screens): one row per member, then a spacer. There is no
 * header row (the screen shows the head above the list), so an adapter position is an index of
 * the shown rows. The empty view is shown while there is no member. It keeps the list it is
 * given; while a filter is set, the rows are the matching members only.
 */
public class FamiliarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Activity activity;
    private List<FamilyMember> items;
    private final RegisterModel register;
    private final View emptyView;
    /** The members matching the current filter; null while no filter is set. */
    private List<FamilyMember> filteredItems;
    private final int margin;

    public FamiliarAdapter(Activity activity, List<FamilyMember> items, RegisterModel register, View emptyView) {
        this.activity = activity;
        this.items = items;
        this.register = register;
        this.emptyView = emptyView;
        margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f,
                activity.getResources().getDisplayMetrics());
    }

    private List<FamilyMember> shownItems() {
        return filteredItems != null ? filteredItems : items;
    }

    @Override
    public int getItemCount() {
        return shownItems().size() + 1;
    }

    // 1 = member, 2 = footer
    @Override
    public int getItemViewType(int position) {
        return position == shownItems().size() ? 2 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 2) {
            return new FooterViewHolder(inflater.inflate(R.layout.space_layout_view, parent, false));
        }
        return new ItemViewHolder(inflater.inflate(R.layout.register_item_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (emptyView != null) {
            emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        }
        if (!(holder instanceof ItemViewHolder)) {
            return;
        }
        FamilyMember member = shownItems().get(position);
        ItemViewHolder itemHolder = (ItemViewHolder) holder;
        itemHolder.name.setText(WordUtils.capitalizeFully(member.name));
        itemHolder.cedula.setText(member.cedula);
        // Confirmed or verified members carry a mark.
        if (member.status == 2) {
            itemHolder.option.setImageResource(R.drawable.ic_confirm_ico);
            itemHolder.option.setVisibility(View.VISIBLE);
        } else {
            itemHolder.option.setVisibility(View.INVISIBLE);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int last = shownItems().size() - 1;
        if (last == 0) {
            itemHolder.contLinearLay.setBackgroundResource(R.drawable.background_radius);
            params.setMargins(margin, 0, margin, 0);
        } else if (position == 0) {
            itemHolder.contLinearLay.setBackgroundResource(R.drawable.background_radius_top);
            params.setMargins(margin, 0, margin, 1);
        } else if (position == last) {
            itemHolder.contLinearLay.setBackgroundResource(R.drawable.background_radius_bottom);
            params.setMargins(margin, 1, margin, 0);
        } else {
            itemHolder.contLinearLay.setBackgroundResource(R.drawable.background_radius_not);
            params.setMargins(margin, 1, margin, 1);
        }
        itemHolder.contLinearLay.setLayoutParams(params);
    }

    /** Replaces the rows with this list (kept, not copied) and refreshes. */
    public void setItems(List<FamilyMember> items) {
        this.items = items;
        filteredItems = null;
        notifyDataSetChanged();
        if (emptyView != null) {
            emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows only the members whose name or cedula holds the text, ignoring case. The caller
     * refreshes the list.
     */
    public void filter(String text) {
        String query = text.toLowerCase(Locale.getDefault());
        filteredItems = new ArrayList<>();
        for (FamilyMember member : items) {
            if (member.name.toLowerCase(Locale.getDefault()).contains(query)
                    || member.cedula.toLowerCase(Locale.getDefault()).contains(query)) {
                filteredItems.add(member);
            }
        }
    }

    /** Shows all members again. The caller refreshes the list. */
    public void resetFilter() {
        filteredItems = null;
    }

    /**
     * Takes the member at this position out of the family: the row goes, and the removal is
     * queued for the upload service.
     */
    public void removeItem(int position) {
        if (position < 0 || position >= shownItems().size()) {
            notifyDataSetChanged();
            return;
        }
        FamilyMember member = shownItems().get(position);
        DatabaseProvider.getInstance(activity).getDao()
                .removeFamilyMember(member.registerId, member.headCedula, member.cedula);
        DatabaseProvider.getInstance(activity).getDao().queueForUpload(member, 0);
        DatabaseProvider.getInstance(activity).getDao().markFamilyChanged(member.headCedula);
        startUpload();
        items.remove(member);
        if (filteredItems != null) {
            filteredItems.remove(member);
        }
        notifyDataSetChanged();
        if (emptyView != null) {
            emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Confirms the member at this position (the row swiped right): it is marked confirmed, dated
     * now and sent again.
     */
    public void confirmItem(int position) {
        if (position < 0 || position >= shownItems().size()) {
            notifyDataSetChanged();
            return;
        }
        FamilyMember member = shownItems().get(position);
        member.status = 2;
        member.date = AppUtils.getCurrentDate();
        DatabaseProvider.getInstance(activity).getDao().insertFamilyMember(member);
        DatabaseProvider.getInstance(activity).getDao().queueForUpload(member, 1);
        startUpload();
        notifyDataSetChanged();
    }

    private void startUpload() {
        if (!UploadState.getInstance().running) {
            activity.startService(new Intent(activity, uploadService.class));
        }
    }
}
