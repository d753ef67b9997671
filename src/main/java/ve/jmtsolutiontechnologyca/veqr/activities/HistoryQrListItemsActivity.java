/*
 * Shows the stored QR history from the database in a RecyclerView and offers a delete-all action.
 * onCreate runs initItems, setupViews and loadItems in that order, because loadItems fills the
 * list created by initItems and attaches an adapter to the RecyclerView found in setupViews. If
 * the history turns out empty, the activity shows a message and closes at once. The items list is
 * shared with the adapter, and the delete button reads it to decide whether to ask for
 * confirmation.
 */
package ve.jmtsolutiontechnologyca.veqr.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.adapters.QrHistoryAdapter;
import ve.jmtsolutiontechnologyca.veqr.model.QrHistoryItem;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;

/**
 * Lists the scanned QR history and lets the user delete it.
 */
public class HistoryQrListItemsActivity extends AppCompatActivity {

	/**
	 * The same list instance is kept for the activity's life; loadItems clears and refills it
	 * instead of replacing it.
	 */
	private List<QrHistoryItem> items;
	private RecyclerView recyclerView;
	private LinearLayout notMyListLayout;

	private void initItems() {
		this.items = new ArrayList<QrHistoryItem>();
	}

	private void setupViews() {
		this.setContentView(R.layout.logros_list_items);

		View lisIcon = this.findViewById(R.id.cvSwitch);
		// 8 is View.GONE, so the switch card and the fl frame of this layout are hidden.
		lisIcon.setVisibility(8);
		lisIcon = this.findViewById(R.id.fl);
		lisIcon.setVisibility(8);

		ImageView ic_delete = (ImageView)this.findViewById(R.id.imgDelete);
		// 0 is View.VISIBLE.
		ic_delete.setVisibility(0);
		ic_delete.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(HistoryQrListItemsActivity.this);
				builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int arg1) {
						// On Yes, the whole history is deleted, and the list is reloaded, leaving
						// it empty, before the activity finishes.
						DatabaseProvider.getInstance(HistoryQrListItemsActivity.this).getDao().deleteQrHistory();
						AppUtils.showMessage((Activity)HistoryQrListItemsActivity.this, HistoryQrListItemsActivity.this.getString(R.string.list_empty));
						dlg.dismiss();
						HistoryQrListItemsActivity.this.loadItems();
						HistoryQrListItemsActivity.this.finish();
					}

				});
				builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int arg1) {
						dlg.dismiss();
					}

				});
				
				builder.setTitle(HistoryQrListItemsActivity.this.getString(R.string.deleteHistory));
				// The confirmation dialog is offered only when there is something to delete; with
				// an empty list the empty-list message is shown instead.
				if (HistoryQrListItemsActivity.this.items.size() > 0) {
					AlertDialog dialog = builder.create();
					dialog.show();
					return;
				}
				AppUtils.showMessage((Activity)HistoryQrListItemsActivity.this, HistoryQrListItemsActivity.this.getString(R.string.list_empty));
			}
			
		});
		TextView titleTv = (TextView)this.findViewById(R.id.tvNombre);
		titleTv.setText((CharSequence)this.getString(R.string.history));

		this.notMyListLayout = (LinearLayout)this
				.findViewById(R.id.not_my_list_lay);
		this.recyclerView = (RecyclerView)this.findViewById(R.id.rvListHistoryQr);
		// This requires the RecyclerView to have a background in the layout, because a null
		// drawable from getBackground() would fail here.
		DrawableCompat.setTint(this.recyclerView.getBackground(), Color.parseColor("#ffffff"));
		this.recyclerView.setVisibility(0);

		RecyclerView.LayoutManager layoutManager = 
				new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(layoutManager);
		RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
		this.recyclerView.setItemAnimator(itemAnimator);
		RecyclerView.ItemDecoration itemDecoration = 
				new DividerItemDecoration(this, 1);
		this.recyclerView.addItemDecoration(itemDecoration);
		// Tells RecyclerView that adapter content changes do not change the RecyclerView's own
		// size.
		this.recyclerView.setHasFixedSize(true);

		((ImageView)this.findViewById(R.id.toolbar_back)).setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				HistoryQrListItemsActivity.this.finish();
			}
			
		});

	}

	/**
	 * Re-queries the DAO into the existing list and attaches a new adapter each time, so the view
	 * shows the latest query result.
	 */
	private void loadItems() {
		this.items.clear();
		this.items.addAll(DatabaseProvider.getInstance(this).getDao().getQrHistory());
		QrHistoryAdapter adapter = new QrHistoryAdapter(this, 
				this.items, this.notMyListLayout);
		this.recyclerView.setAdapter(adapter);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initItems();
		setupViews();
		loadItems();
		// An empty history leaves nothing to show, so the user is told and the screen closes right
		// after creation.
		if (items.size() == 0) {
			AppUtils.showMessage(HistoryQrListItemsActivity.this, getString(R.string.not_last_register));
			finish();
		}
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Every touch on this screen restarts the shared InactivityTimer instance.
		InactivityTimer.getInstance().reset();
	}
}
