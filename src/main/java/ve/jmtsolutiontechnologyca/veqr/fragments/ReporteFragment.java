/*
 * Keeps a local list of reports and refreshes it from the server each time the section resumes.
 * onResume first shows what the database holds, then queues SyncReportsTask with RequestManager;
 * when its reply parses, the task saves the reports and calls refresh, which reads them back from
 * the database into the same list the ReportAdapter inner class draws from. A tap on a row starts
 * InfoActivity with that report's id.
 */
package ve.jmtsolutiontechnologyca.veqr.fragments;

import android.content.Context;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.activities.InfoActivity;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.Report;
import ve.jmtsolutiontechnologyca.veqr.model.ReportDetails;
import ve.jmtsolutiontechnologyca.veqr.model.ScannedPerson;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.utilities.QrHelper;

/**
 * The Reporte section: lists the stored reports, which each showing syncs with the server's list
 * (persona/reporte/list); a tap opens the report's intro and then its form.
 */
public class ReporteFragment extends BaseFragment {

    View rootView;
    List<Report> reports;
    ReportAdapter adapter;
    LinearLayout emptyView;

    private void setupViews() {
        // The adapter reads this field directly, so refresh must change this list's contents
        // rather than assign a new one.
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
        // Stored reports show at once; the server's list replaces them only if the queued request
        // later succeeds.
        refresh();
        // The task gets the application context for its signature and database work; the full URL
        // is the service_url resource plus persona/reporte/list, and doInBackground posts to
        // url[0].
        RequestManager.getInstance().enqueue(new ServiceRequest(new SyncReportsTask(getActivity().getApplicationContext()),
                "SyncReports", ServiceRequest.RequestPriority.MEDIUM,
                getString(R.string.service_url) + "persona/reporte/list"));
    }

    /**
     * Posts the signed-in user's screenname and token; a 200 reply, a JSON array of reports (each
     * with its "detalle", the user's details of it), replaces the stored reports and the list
     * reloads. Any other reply leaves them as they are.
     */
    private class SyncReportsTask extends ServiceTask {
        final Context context;

        SyncReportsTask(Context context) {
            this.context = context;
        }

        @Override
        protected HttpResponse doInBackground(String... url) {
            ScannedPerson user = AppSession.getInstance().user;
            QrHelper helper = new QrHelper();
            Map<String, String> data = new HashMap<String, String>();
            // The screenname is "P" followed by the user id, so id 42 gives "P42"; the token is
            // built from the same id and the same "P" prefix.
            data.put("screenname", "P" + user.id);
            data.put("token", helper.buildSignature(context, user.id, "P"));
            data.put("current_timestamp", helper.getLastTimestamp());
            return new HttpClient().post(url[0], data);
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            // finishTask comes before any check, so it runs for every reply, including failed and
            // unparsable ones.
            super.finishTask();
            if (response.statusCode != 200)
                return;
            try {
                // The whole array is parsed into a new list before anything is saved, so a
                // JSONException anywhere drops the reply and keeps the stored reports.
                JSONArray array = new JSONArray(response.body);
                List<Report> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    Report report = new Report();
                    // id, titulo, descripcion and preguntas are read with getString, which throws
                    // when a key is missing; the opt reads fall back to "" for strings and 0 for
                    // ints.
                    report.id = object.getString("id");
                    report.title = object.getString("titulo");
                    report.description = object.getString("descripcion");
                    report.color = object.optString("color");
                    report.info = object.optString("info");
                    report.infoAlways = object.optInt("info_always");
                    report.gpsRequired = object.optInt("gps");
                    report.questions = object.getString("preguntas");
                    report.answers = object.optString("respuestas");
                    // detalle may be absent or not an object; optJSONObject then returns null and
                    // report.details is left unset.
                    JSONObject detalle = object.optJSONObject("detalle");
                    if (detalle != null) {
                        report.details = new ReportDetails();
                        // Inside detalle only id is required; a missing one drops the whole reply
                        // like a missing top-level key.
                        report.details.id = detalle.getString("id");
                        report.details.alarmInterval = detalle.optInt("intervalo");
                        report.details.alarmFrequency = detalle.optInt("frecuencia");
                        report.details.color = detalle.optString("color");
                        report.details.answers = detalle.optString("respuestas");
                    }
                    list.add(report);
                }
                DatabaseProvider.getInstance(context).getDao().saveReports(list);
                // Reads back what was just saved rather than showing the parsed list directly.
                refresh();
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Reloads the reports from the database. Does nothing before the view exists.
     */
    @Override
    public void refresh() {
        // The reply can arrive after the view is gone or the fragment is detached; these checks
        // make refresh do nothing then.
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
        // The intro receives the report's string id under "idreporte"; from_qr is false here.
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
            // optString gives "" for a missing color key, so both that and null skip parsing;
            // Color.parseColor accepts forms such as "#1E88E5" and throws IllegalArgumentException
            // for text like "azul", which keeps the fallback.
            if (report.color != null && !report.color.isEmpty()) {
                try {
                    color = Color.parseColor(report.color);
                } catch (IllegalArgumentException ignored) {
                }
            }
            holder.colorView.setBackgroundColor(color);
            // The listener is set on every bind because recycled holders move between reports;
            // report is final so the listener keeps the one bound here.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openReport(report);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Counts the shared reports list, so the count changes only after refresh and
            // notifyDataSetChanged.
            return reports.size();
        }
    }
}
