package ve.jmtsolutiontechnologyca.veqr.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.model.QrHistoryItem;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;

/**
 * The QR codes read, one row each (the code's text and the date it was read). The list is the
 * caller's own object.
 */
public class QrHistoryAdapter extends RecyclerView.Adapter<QrHistoryAdapter.QrHistoryHolder> {
    Context context;
    List<QrHistoryItem> items;
    LinearLayout emptyView;

    public QrHistoryAdapter(Context context, List<QrHistoryItem> items, LinearLayout emptyView) {
        this.context = context;
        this.items = items;
        this.emptyView = emptyView;
    }

    @Override
    public int getItemCount() {
        int count = items.size();
        // The empty view shows exactly when there is no code.
        emptyView.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
        return count;
    }

    @Override
    public QrHistoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.qr_record_item, parent, false);
        return new QrHistoryHolder(itemView);
    }

    @Override
    public void onBindViewHolder(QrHistoryHolder holder, int position) {
        QrHistoryItem item = items.get(position);
        holder.titleText.setText(item.content);
        // A date that fails to format hides the date field.
        try {
            holder.dateText.setText(AppUtils.formatDateTime(item.timestamp));
            holder.dateText.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            holder.dateText.setVisibility(View.GONE);
        }
    }

    public static class QrHistoryHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        public TextView dateText;

        public QrHistoryHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.textView_title);
            dateText = itemView.findViewById(R.id.textView_date);
        }
    }
}
