package ve.jmtsolutiontechnologyca.veqr.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.model.Subscription;

/**
 * Topics with a tick each (TemacitcaListActivity). Ticking sets selected; the screen marks the
 * ticked topics subscribed and enabled when it saves. The activity owns items and refills it in
 * place; filter shows only the names that contain the text, ignoring case and accents.
 */
public class TopicAdapter extends RecyclerView.Adapter<TopicAdapter.ViewHolder> {

    private final Activity activity;
    private final List<Subscription> items;
    private String query = null;

    public TopicAdapter(Activity activity, List<Subscription> items) {
        this.activity = activity;
        this.items = items;
    }

    public void filter(String text) {
        query = normalize(text);
    }

    public void clearFilter() {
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
        View view = LayoutInflater.from(activity).inflate(R.layout.check_list_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Subscription topic = visible().get(position);
        holder.checkBox.setText(topic.name);
        holder.checkBox.setChecked(topic.selected == 1);
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                topic.selected = ((CheckBox) v).isChecked() ? 1 : 0;
            }
        });
    }

    @Override
    public int getItemCount() {
        return visible().size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final CheckBox checkBox;

        ViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.checkBox_item);
        }
    }
}
