package ve.jmtsolutiontechnologyca.veqr.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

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
    private final SearchFilter<Subscription> search = new SearchFilter<>(item -> item.name);

    public TopicAdapter(Activity activity, List<Subscription> items) {
        this.activity = activity;
        this.items = items;
    }

    public void filter(String text) {
        search.set(text);
    }

    public void clearFilter() {
        search.clear();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.check_list_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Subscription topic = search.visible(items).get(position);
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
        return search.visible(items).size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final CheckBox checkBox;

        ViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.checkBox_item);
        }
    }
}
