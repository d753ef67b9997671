/*
 * Shows the saved QR records in a RecyclerView and opens the scanner activity from a floating
 * button. The adapter is created once with qrItems, and refresh later refills that same list in
 * place and notifies the adapter, so onResume picks up a record stored while the scanner was open.
 */
package ve.jmtsolutiontechnologyca.veqr.fragments;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import icons.drawable.core.IconDrawable;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.activities.misQr.QrScannerMisQRActivity;
import ve.jmtsolutiontechnologyca.veqr.adapters.QrRecordAdapter;
import ve.jmtsolutiontechnologyca.veqr.model.QrRecord;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;

/**
 * The Mis QR section: the user's saved QR codes, reloaded from the database on every resume, and
 * a button that scans a new one (QrScannerMisQRActivity stores it).
 */
public class MisQrFragment extends BaseFragment {

    View rootView;
    /**
     * Created in setupViews and handed to the adapter; refresh clears and refills this object
     * rather than assigning a new list.
     */
    List<QrRecord> qrItems;
    QrRecordAdapter qrAdapter;

    private void setupViews() {
        qrItems = new ArrayList<>();
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.rvMisQr);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        LinearLayout layoutEmpty = (LinearLayout) rootView.findViewById(R.id.lay_no_items);
        // Signed in, so a record's details open in full (the PIN screen's list passes FALSE).
        qrAdapter = new QrRecordAdapter(qrItems, getActivity(), layoutEmpty, Boolean.TRUE);
        recyclerView.setAdapter(qrAdapter);
        TextView textView = (TextView) rootView.findViewById(R.id.textView);
        textView.setText(getString(R.string.not_elements));

        FloatingActionButton addButton = (FloatingActionButton) rootView.findViewById(R.id.floatingAddButton);
        IconDrawable icon = new IconDrawable(getActivity());
        icon.setIcon(IconResources.Icon.ic_plus);
        // ColorStateList.valueOf(...).getDefaultColor() gives back the same white colour int that
        // was passed in.
        icon.setColor(ColorStateList.valueOf(getResources().getColor(R.color.white)).getDefaultColor());
        icon.setSizeDp(24);
        addButton.setImageDrawable(icon);
        addButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                startActivity(new Intent(getActivity(), QrScannerMisQRActivity.class));
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView must be set before setupViews, which looks up every view through it.
        rootView = inflater.inflate(R.layout.misqr_view, container, false);
        setupViews();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume shows a record the scanner activity added once the user comes
        // back.
        refresh();
    }

    /**
     * Refills the same list object the adapter holds. Does nothing before the view exists.
     */
    @Override
    public void refresh() {
        // qrAdapter is null until onCreateView has run, and getActivity is null once the fragment
        // is detached; the database lookup needs that activity as its context.
        if (qrAdapter == null || getActivity() == null)
            return;
        qrItems.clear();
        qrItems.addAll(DatabaseProvider.getInstance(getActivity()).getDao().getQrRecords(true, true, true));
        // A full reload, so the whole data set is marked changed rather than single rows.
        qrAdapter.notifyDataSetChanged();
    }
}
