/*
 * Lists saved QR records from the local database in a RecyclerView and reloads them on every
 * resume. onCreate sets the layout, creates the item list and then builds the adapter around it,
 * so initItems must come before setupRecycler. reloadItems refills that list in place and notifies
 * the adapter, which also receives the empty-state layout. The first reload after creation scrolls
 * to position 1.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.misQr;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import icons.drawable.core.IconDrawable;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.adapters.QrRecordAdapter;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.model.QrRecord;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.veQrApp;

public class QrListActivity extends AppCompatActivity {
    private List<QrRecord> qrItems;
    RecyclerView recyclerView;
    QrRecordAdapter qrAdapter;
    private boolean scrollToTopPending = false;

    /**
     * Replaces the list contents in place from the DAO and notifies the adapter; any exception is
     * caught and ignored, leaving whatever the list held at that moment.
     */
    private void reloadItems() {
        try {
            qrItems.clear();
            qrItems.addAll(DatabaseProvider.getInstance(this).getDao().getQrRecords(true, true, true));
            qrAdapter.notifyDataSetChanged();
            // The scroll runs only on the first load after creation, because the flag is cleared
            // right after.
            if (scrollToTopPending) {
                // Position 1 is the second row, not the first.
                recyclerView.scrollToPosition(1);
                scrollToTopPending = false;
            }
        } catch (Exception e) {
        }
    }

    private void initItems() {
        qrItems = new ArrayList<>();
        // Makes the first reload after onCreate run the one-time scroll step.
        scrollToTopPending = true;
    }

    private void setupRecycler() {
        recyclerView = findViewById(R.id.rvMisQr);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setReverseLayout(false);
        recyclerView.setLayoutManager(llm);
        LinearLayout layoutEmpty = findViewById(R.id.lay_no_items);
        // The adapter receives the list from initItems, which is filled later on resume, along
        // with the empty-state layout from R.id.lay_no_items.
        qrAdapter = new QrRecordAdapter(qrItems, this, layoutEmpty, Boolean.FALSE);
        recyclerView.setAdapter(qrAdapter);
        TextView textView = findViewById(R.id.textView);
        // Sets the message text for the empty state.
        textView.setText(getString(R.string.not_elements));
        ImageView toolbarBackBtn = findViewById(R.id.toolbar_back);
        IconDrawable icon = new IconDrawable(veQrApp.getAppContext());
        icon.setIcon(IconResources.Icon.ic_arrow_left);
        int color = ColorStateList.valueOf(veQrApp.getAppContext().getResources().getColor(R.color.textColor)).getDefaultColor();
        icon.setColor(color);
        icon.setSizeDp(24);
        toolbarBackBtn.setImageDrawable(icon);
        toolbarBackBtn.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupRecycler looks up its views.
        setContentView(R.layout.misqr_view_from_pin);
        initItems();
        setupRecycler();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every return to the foreground, so records changed on other screens show up.
        reloadItems();
    }
}
