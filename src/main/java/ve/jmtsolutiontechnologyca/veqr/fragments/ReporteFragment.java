package ve.jmtsolutiontechnologyca.veqr.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.activities.InfoActivity;
import ve.jmtsolutiontechnologyca.veqr.model.Report;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;

/**
 * The Reporte section: lists the stored reports; a tap opens the report's intro and then its form.
 */
public class ReporteFragment extends BaseFragment {

    View rootView;
    List<Report> reports;
    ReportAdapter adapter;
    LinearLayout emptyView;

    private void setupViews() {
        reports = new ArrayList<>();
        RecyclerView rv = (RecyclerView) rootView.findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        emptyView = (LinearLayout) rootView.findViewById(R.id.lay_no_items);
        adapter = new ReportAdapter();
        rv.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.reporte_view, container, false);
        setupViews();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    /**
     * Reloads the reports from the database. Does nothing before the view exists.
     */
    @Override
    public void refresh() {
        if (adapter == null || getActivity() == null)
            return;
        reports.clear();
        reports.addAll(DatabaseProvider.getInstance(getActivity()).getDao().getReports());
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(reports.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** The report's intro (InfoActivity), which goes on to its form (ExtraInfoActivity). */
    private void openReport(Report report) {
        Intent intent = new Intent(getActivity(), InfoActivity.class);
        intent.putExtra("idreporte", report.id);
        intent.putExtra("from_qr", false);
        startActivity(intent);
    }

    private static class ReportViewHolder extends RecyclerView.ViewHolder {
        final View colorView;
        final TextView titleText;
        final TextView descriptionText;

        ReportViewHolder(View itemView) {
            super(itemView);
            colorView = itemView.findViewById(R.id.view_color);
            titleText = (TextView) itemView.findViewById(R.id.textView_title);
            descriptionText = (TextView) itemView.findViewById(R.id.textView_description);
        }
    }

    /**
     * One row per report: its colour (the group colour when it has none or it doesn't parse),
     * title and description.
     */
    private class ReportAdapter extends RecyclerView.Adapter<ReportViewHolder> {
        @Override
        public ReportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.reporte_list_item, parent, false);
            return new ReportViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ReportViewHolder holder, int position) {
            final Report report = reports.get(position);
            holder.titleText.setText(report.title);
            holder.descriptionText.setText(report.description);
            int color = getResources().getColor(R.color.special_grupo);
            if (report.color != null && !report.color.isEmpty()) {
                try {
                    color = Color.parseColor(report.color);
                } catch (IllegalArgumentException ignored) {
                }
            }
            holder.colorView.setBackgroundColor(color);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openReport(report);
                }
            });
        }

        @Override
        public int getItemCount() {
            return reports.size();
        }
    }
}
