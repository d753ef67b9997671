package ve.jmtsolutiontechnologyca.veqr.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.activities.misQr.MisQRDetailActivity;
import ve.jmtsolutiontechnologyca.veqr.model.QrRecord;
import ve.jmtsolutiontechnologyca.veqr.utilities.QrHelper;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;

/**
 * The user's saved QR codes, one row each (title and save date). Tapping a row opens the code's
 * detail screen. The list is the caller's own object, refilled by the caller before it calls
 * notifyDataSetChanged.
 */
public class QrRecordAdapter extends RecyclerView.Adapter<QrRecordAdapter.QrRecordHolder> {
    List<QrRecord> items;
    Context context;
    LinearLayout emptyView;
    /** Passed to the detail screen as "showExtraInfoEnable": false hides its info button. */
    Boolean showExtraInfo;
    QrHelper utils;

    public QrRecordAdapter(List<QrRecord> items, Context context, LinearLayout emptyView, Boolean showExtraInfo) {
        this.items = items;
        this.context = context;
        this.emptyView = emptyView;
        this.showExtraInfo = showExtraInfo;
        utils = new QrHelper();
    }

    @Override
    public int getItemCount() {
        int count = items.size();
        // The empty view shows exactly when there is no record.
        emptyView.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
        return count;
    }

    @Override
    public QrRecordHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.qr_record_item, parent, false);
        return new QrRecordHolder(itemView);
    }

    @Override
    public void onBindViewHolder(QrRecordHolder holder, int position) {
        final QrRecord record = items.get(position);
        // The title is HTML; a record without one shows its scanned text.
        if (record.title != null && !record.title.isEmpty()) {
            holder.titleText.setText(Html.fromHtml(record.title));
        } else {
            holder.titleText.setText(record.content);
        }
        // A date that fails to format hides the date field.
        try {
            holder.dateText.setText(utils.formatDateTime(record.timestamp));
            holder.dateText.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            holder.dateText.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent intent = new Intent(context, MisQRDetailActivity.class);
                intent.putExtra("misqr", record.id);
                intent.putExtra("showExtraInfoEnable", showExtraInfo.booleanValue());
                context.startActivity(intent);
            }
        });
    }

    public static class QrRecordHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        public TextView dateText;

        public QrRecordHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.textView_title);
            dateText = itemView.findViewById(R.id.textView_date);
        }
    }
}
