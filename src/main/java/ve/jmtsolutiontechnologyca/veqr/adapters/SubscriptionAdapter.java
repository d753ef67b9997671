/*
 * Shows the activity's subscriptions, one name per row, through a SearchFilter on each item's
 * name. The adapter keeps the activity's list by reference and filters it again on every count and
 * bind, so changes the activity makes show after a notify call. filter and resetFilter only change
 * the query, so the caller must trigger the redraw itself.
 */
package ve.jmtsolutiontechnologyca.veqr.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.model.Subscription;

/**
 * The stored subscriptions, one name a row (MySubcriptionListActivity). The activity owns items and
 * refills it in place; filter shows only the names that contain the text, ignoring case and accents.
 */
public class SubscriptionAdapter extends RecyclerView.Adapter<SubscriptionAdapter.ViewHolder> {

    private final Activity activity;
    private final List<Subscription> items;
    private final SearchFilter<Subscription> search = new SearchFilter<>(item -> item.name);

    public SubscriptionAdapter(Activity activity, List<Subscription> items) {
        this.activity = activity;
        this.items = items;
    }

    /**
     * Null or blank text matches every item, because the normalized query is empty and
     * contains("") is true.
     */
    public void filter(String text) {
        search.set(text);
    }

    public void resetFilter() {
        search.clear();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.subscription_list_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The position indexes the filtered list, not items. visible builds that list anew on each
        // call while a query is set.
        holder.nameView.setText(search.visible(items).get(position).name);
    }

    @Override
    public int getItemCount() {
        return search.visible(items).size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;

        ViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.textView_subscription);
        }
    }
}
