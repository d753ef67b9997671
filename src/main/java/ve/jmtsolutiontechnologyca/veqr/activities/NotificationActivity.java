/*
 * Shows stored notifications in a list under a styled header, where swiping a row left asks
 * whether to delete it from the database. onCreate runs loadNotifications before setupRecycler,
 * because the adapter is built around the list that loadNotifications fills and the swipe drawing
 * uses the pixel sizes it computes. After a swipe, onSwiped turns the adapter position into a list
 * index and hands it to confirmDelete. confirmDelete either removes the item from the list and the
 * database, or refreshes the adapter so the swiped row springs back. Back navigation, from the
 * toolbar or the system button, goes through goBack.
 */
package ve.jmtsolutiontechnologyca.veqr.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.adapter.NotificationAdapter;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.MessageBadgeManager;
import ve.jmtsolutiontechnologyca.veqr.model.NotificationItem;
import ve.jmtsolutiontechnologyca.veqr.model.ScannedPerson;
import ve.jmtsolutiontechnologyca.veqr.model.HeaderStyle;
import ve.jmtsolutiontechnologyca.veqr.holders.HeaderViewHolder;

public class NotificationActivity extends AppCompatActivity {

	/**
	 * The adapter holds this same list, so removing from it here changes what the adapter shows
	 * once it is notified.
	 */
	List<NotificationItem> notifications;
    NotificationAdapter adapter;
	/**
	 * Pixel sizes converted once from dp and reused on every swipe frame.
	 */
	int margin, iconPadding, iconWidth, iconHeight;
	
	/**
	 * pos is a list index, not an adapter position; the header row has already been subtracted by
	 * onSwiped.
	 */
	private void confirmDelete(final int pos){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // A swiped row stays drawn off-screen until the adapter rebinds it, so cancelling
                // must refresh the data to slide it back into place.
                adapter.notifyDataSetChanged();
            }
        });

        builder.setTitle(getString(R.string.delete_title));

        builder.setMessage(getString(R.string.delete_text_message));
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel() fires the OnCancelListener above, so "No" restores the row in the same
                // way as dismissing the dialog.
                dialog.cancel();
            }
        });

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The item is removed from the list first, and the removed item's serverId then
                // selects the database row to delete.
                DatabaseProvider.getInstance(NotificationActivity.this).getDao().deleteNotification(notifications.remove(pos).serverId);
                // pos + 1 shifts the index back to an adapter position, counting the header row
                // ahead of the items.
                adapter.notifyItemRemoved(pos + 1);
                adapter.notifyDataSetChanged();
            }
        });
        builder.show();
    }
	
	private void loadNotifications(){
        notifications = new ArrayList<>();
        notifications.addAll(DatabaseProvider.getInstance(this).getDao().getNotifications(0));
        // applyDimension scales by screen density and the cast truncates; for example, 7 dp at
        // density 2.625 gives 18.375, stored as 18 px.
        margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
        iconPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        iconWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());
        iconHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
        MessageBadgeManager.getInstance().reset(this, 0);
    }


    private void setupRecycler(){

        // setContentView must run before any findViewById call below, or those calls find no
        // views.
        setContentView(R.layout.notification_view);

        Toolbar toolbar;
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        setTitle("");

        ((ImageView)findViewById(R.id.toolbar_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        final RecyclerView recycler = (RecyclerView)findViewById(R.id.rv);
        recycler.setLayoutManager(new LinearLayoutManager(this));

        // The HeaderStyle carries header data. color holds a color and maskResId a drawable
        // resource id.
        HeaderStyle zone = new HeaderStyle();
        zone.title = getString(R.string.main_notification);
        zone.color = getResources().getColor(R.color.global);
        zone.subtitle = getString(R.string.main_notification_description);
        zone.maskResId = R.drawable.header_mask_alert;
        // The HeaderStyle and the "no items" layout are handed to the adapter along with the
        // shared list.
        zone.type = 0;

        LinearLayout layout = (LinearLayout)findViewById(R.id.lay_no_items);

        adapter = new NotificationAdapter(this, zone, notifications, layout);
        recycler.setAdapter(adapter);

        // No drag directions are given, and 4 is ItemTouchHelper.LEFT, so rows can only be swiped
        // leftward.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, 4) {

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                          float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Custom drawing applies only in swipe state (ItemTouchHelper.ACTION_STATE_SWIPE
                // is 1), and the default drawing is also called only then.
                if(actionState == 1) {
                    View itemView = viewHolder.itemView;

                    Paint p = new Paint();
                    // A leftward swipe has dX at or below zero, so the revealed strip runs from
                    // right + dX to the item's right edge, minus the iconPadding strip.
                    if (!(dX > 0)) {
                        p.setColor(getResources().getColor(R.color.global));
                        c.drawRoundRect(new RectF(itemView.getRight() + dX, itemView.getTop() + margin, itemView.getRight() - iconPadding, itemView.getBottom() - margin), margin, margin, p);

                        Bitmap icon = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.delete), iconWidth, iconHeight);
                        int top = itemView.getTop();
                        int bottom = itemView.getBottom();
                        // This is the row's vertical midpoint; with top 100 and bottom 300 it is
                        // 200, and a 60 px tall icon is drawn from y 170.
                        int centeredTop = (bottom - top)/2+top;

                        // The icon trails the moving edge by twice its width; with right 1080, dX
                        // -300 and a 50 px icon, it is drawn at x 880.
                        c.drawBitmap(icon, itemView.getRight() + dX + icon.getWidth() * 2, centeredTop - icon.getHeight()/2, null);

                        p.setColor(getResources().getColor(R.color.backColorGray));
                        // The last iconPadding strip at the right edge is painted in the gray
                        // background color.
                        c.drawRoundRect(new RectF(itemView.getRight() - iconPadding, itemView.getTop() + margin, itemView.getRight(), itemView.getBottom() - margin), 10, 10, p);
                    }
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // Adapter positions count the header; with a header, adapter position 3 becomes
                // list index 2.
                int pos = viewHolder.getAdapterPosition() - (adapter.hasHeader() ? 1 : 0);
                confirmDelete(pos);
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Returning 0 directions makes the header row unswipeable, so onSwiped only ever
                // receives item rows.
                return (viewHolder instanceof HeaderViewHolder)? 0: super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(recycler);
    }

    /**
     * With a non-empty "from_activity" the screen just closes. Otherwise the session user
     * decides the next screen: a non-empty id opens the "veqr.MainActivity" action, and an empty
     * one opens IntroActivity.
     */
    private void goBack(){
        // check if we go from the MainActivity in order to know get back to MainActivity or back to QR activity
    	String strValue = this.getIntent().getStringExtra("from_activity");
        if (strValue != null && !strValue.isEmpty()){
            finish();
        } else {
            ScannedPerson userProfile = AppSession.getInstance().user;
            if (!userProfile.id.isEmpty()) {
            	Intent intent = new Intent("veqr.MainActivity");
	            startActivity(intent);
	            
			} else {
	             Intent intent = new Intent(this, IntroActivity.class);
	             startActivity(intent); 
			}
            // This screen finishes after launching the next one, so it does not stay on the back
            // stack.
            finish();
        }
    }
    
    /**
     * Stretches the bitmap to exactly newWidth by newHeight without keeping its aspect ratio; for
     * example, 100x120 scaled to 50x60 uses factors 0.5 and 0.5.
     */
    public Bitmap scaleBitmap(Bitmap bitmapToScale, int newWidth, int newHeight) {

        int width = bitmapToScale.getWidth();
        int height = bitmapToScale.getHeight();

        Matrix matrix = new Matrix();
        matrix.postScale((float) newWidth / (float) width, (float) newHeight / (float) height);
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmapToScale, 0, 0, width, height, matrix, false);

        // The source bitmap is recycled here, so callers must not use the bitmap they passed in
        // afterwards.
        bitmapToScale.recycle();
        return scaledBitmap;
    }
    
    @Override
	public void onBackPressed() {
    	// System back follows the same routing as the toolbar arrow instead of simply finishing
    	// the screen.
    	goBack();
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadNotifications();
        setupRecycler();
    }


}
