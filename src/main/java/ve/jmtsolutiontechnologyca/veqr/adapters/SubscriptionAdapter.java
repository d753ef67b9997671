package ve.jmtsolutiontechnologyca.veqr.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.Normalizer;
import java.util.ArrayList;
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
    private String query = null;

    public SubscriptionAdapter(Activity activity, List<Subscription> items) {
        this.activity = activity;
        this.items = items;
    }

    public void filter(String text) {
        query = normalize(text);
    }

    public void resetFilter() {
        query = null;
    }

    private List<Subscription> visible() {
        if (query == null) {
            return items;
        }
        List<Subscription> shown = new ArrayList<>();
        for (Subscription item : items) {
            if (normalize(item.name).contains(query)) {
                shown.add(item);
            }
        }
        return shown;
    }

    private static String normalize(String text) {
        return Normalizer.normalize(text == null ? "" : text, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase().trim();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.subscription_list_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.nameView.setText(visible().get(position).name);
    }

    @Override
    public int getItemCount() {
        return visible().size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;

        ViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.textView_subscription);
        }
    }
}
