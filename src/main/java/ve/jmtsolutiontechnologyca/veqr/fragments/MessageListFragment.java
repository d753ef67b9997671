/*
 * Lists the stored notifications returned by getNotifications(1) in a RecyclerView, and lets the
 * user delete one by swiping it left and confirming in a dialog. onCreateView runs initDimensions
 * before setupRecycler, because the adapter is handed the messages list and the swipe drawing
 * reads the pixel sizes. The fragment and the adapter share one messages list. refresh and the
 * delete path change it in place and then notify the adapter. Scrolling back to the first row
 * calls the badge manager's reset with 1.
 */
package ve.jmtsolutiontechnologyca.veqr.fragments;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.adapter.NotificationAdapter;
import ve.jmtsolutiontechnologyca.veqr.holders.HeaderViewHolder;
import ve.jmtsolutiontechnologyca.veqr.model.NotificationItem;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.MessageBadgeManager;

public class MessageListFragment extends BaseFragment {

    View rootView;
    List<NotificationItem> messages;
    NotificationAdapter adapter;
    LinearLayout emptyView;
    /**
     * Pixel sizes converted from dp in initDimensions and used only by the swipe drawing.
     */
    int verticalInset;
    int deleteWidth;
    int iconWidth;
    int iconHeight;
    int selectedPosition;

    private void setupRecycler() {
        RecyclerView rv = (RecyclerView) rootView.findViewById(R.id.rv);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        rv.setLayoutManager(layoutManager);
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A dy of zero or less (an upward scroll or a layout pass) with row 0 visible
                // means the list is at its top, so the badge is reset then and not while scrolling
                // down.
                if (dy <= 0 && layoutManager.findFirstVisibleItemPosition() == 0)
                    MessageBadgeManager.getInstance().reset(getActivity(), 1);
            }
        });
        emptyView = (LinearLayout) rootView.findViewById(R.id.lay_no_items);
        // The adapter gets the same list instance, so later clear, addAll and remove calls on
        // messages change what it shows.
        adapter = new NotificationAdapter(getActivity(), null, messages, emptyView);
        rv.setAdapter(adapter);

        // Drag flags are 0 and the only swipe direction is left, so rows can't be reordered and
        // right swipes are ignored.
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            // Draws the delete background and icon behind an item swiped to the left
            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    View itemView = viewHolder.itemView;
                    Paint paint = new Paint();
                    // Covers a left swipe (negative dX) and the rest position (zero).
                    if (!(dX > 0)) {
                        paint.setColor(MessageListFragment.this.getResources().getColor(R.color.global));
                        // The coloured rectangle runs from the edge the swipe has uncovered to
                        // deleteWidth short of the item's right edge. For example, with right
                        // 1080, dX -300 and deleteWidth 60, it spans x 780 to 1020, inset
                        // verticalInset at top and bottom.
                        RectF deckRect = new RectF(itemView.getRight() + dX, itemView.getTop() + verticalInset, itemView.getRight() - deleteWidth, itemView.getBottom() - verticalInset);
                        c.drawRoundRect(deckRect, verticalInset, verticalInset, paint);
                        // scaleBitmap recycles the decoded resource and returns a new scaled copy,
                        // so the icon is decoded and scaled again on every frame.
                        Bitmap icon = scaleBitmap(BitmapFactory.decodeResource(MessageListFragment.this.getResources(), R.drawable.delete), iconWidth, iconHeight);
                        int top = itemView.getTop();
                        int bottom = itemView.getBottom();
                        int textMiddleV = (top + (bottom - top) / 2);
                        // The icon's x is the uncovered edge plus twice the icon width. With 1080
                        // - 300 and width 75 that gives 930. Its y centres it on the row: rows 100
                        // to 300 give a middle of 200, and a 90-pixel icon starts at 155.
                        c.drawBitmap(icon, (float) (itemView.getRight() + dX + icon.getWidth() * 2), (float) textMiddleV - icon.getHeight() / 2, null);
                        paint.setColor(MessageListFragment.this.getResources().getColor(R.color.backColorGray));
                        // A gray strip deleteWidth wide is painted at the item's right edge, over
                        // the end of the coloured rectangle.
                        RectF bgRect = new RectF(itemView.getRight() - (float)deleteWidth, itemView.getTop() + verticalInset, itemView.getRight(), itemView.getBottom() - verticalInset);
                        c.drawRoundRect(bgRect, 10, 10, paint);
                    }
                    // The base class moves the item view by dX. This call is made only while
                    // swiping.
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Header rows report no swipe direction, so onSwiped never receives the header and
                // the position - 1 mapping can't give -1.
                if (viewHolder instanceof HeaderViewHolder) return 0;
                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                int position = viewHolder.getAdapterPosition();
                int actualPosition;
                // When the adapter has a header, adapter positions run one ahead of indices in
                // messages, so position 3 maps to index 2.
                if (adapter.hasHeader()) actualPosition = position - 1;
                else actualPosition = position;
                confirmDelete(actualPosition);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }
        };
        new ItemTouchHelper(callback).attachToRecyclerView(rv);
    }

    private void initDimensions() {
        messages = new ArrayList<>();
        // The cast truncates. At a density of 3.0, the four values become 21, 60, 75 and 90
        // pixels.
        verticalInset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
        deleteWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        iconWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());
        iconHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
        selectedPosition = -1;
    }

    /**
     * The swiped row stays drawn off-screen until the adapter is notified. Each exit from the
     * dialog therefore ends in a notify, and a cancel redraws the unchanged list so the row slides
     * back.
     */
    private void confirmDelete(final int position) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                adapter.notifyDataSetChanged();
            }
        });
        dialogBuilder.setTitle(getString(R.string.delete_title));
        dialogBuilder.setMessage(getString(R.string.delete_text_message));
        dialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel, not dismiss, so the cancel listener runs and the row is restored.
                dialog.cancel();
            }
        });
        dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The entry is removed from the list first, and its server id is then deleted
                // from the store. An out-of-range position throws before the store is touched.
                DatabaseProvider.getInstance(getActivity()).getDao().deleteNotification(messages.remove(position).serverId);
                // The header offset is added back to turn the list index into an adapter position:
                // index 2 becomes position 3.
                adapter.notifyItemRemoved(adapter.hasHeader() ? position + 1 : position);
                adapter.notifyDataSetChanged();
            }
        });
        dialogBuilder.show();
    }

    /**
     * The scale factors are target over source size. For example, a 100x120 source scaled to 75x90
     * gives 0.75 on both axes. The input bitmap is recycled, so callers must not use it after this
     * call.
     */
    public Bitmap scaleBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        Matrix matrix = new Matrix();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap result = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        bm.recycle();
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.msg_view, container, false);
        initDimensions();
        setupRecycler();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reloads the list from the store, which also fills it the first time after
        // onCreateView.
        refresh();
    }

    /**
     * Refills the existing list in place from getNotifications(1) instead of assigning a new one.
     * Does nothing before the view exists.
     */
    @Override
    public void refresh() {
        if (adapter == null || getActivity() == null)
            return;
        messages.clear();
        messages.addAll(DatabaseProvider.getInstance(getActivity()).getDao().getNotifications(1));
        adapter.notifyDataSetChanged();
    }

}
