package ve.jmtsolutiontechnologyca.veqr.fragment;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.a.k;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.adapter.NotificationAdapter;
import ve.jmtsolutiontechnologyca.veqr.executor.BadgeCounter;
import ve.jmtsolutiontechnologyca.veqr.executor.PrimaryStore;
import ve.jmtsolutiontechnologyca.veqr.model.NotificationItem;
import ve.jmtsolutiontechnologyca.veqr.viewholders.HeaderViewHolder;

/**
 * Lists stored notifications. A swiped item is deleted only after the user confirms in a dialog.
 */
public class MessageListFragment extends k {

    View rootView;
    List<NotificationItem> messages;
    NotificationAdapter adapter;
    LinearLayout emptyView;
    int verticalInset;
    int deleteWidth;
    int iconWidth;
    int iconHeight;
    int selectedPosition;

    private void setupRecycler() {
        RecyclerView rv = (RecyclerView) rootView.findViewById(R.id.rv);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(i());
        rv.setLayoutManager(layoutManager);
        rv.a(new RecyclerView.m() {
            @Override
            public void a(RecyclerView recyclerView, int dx, int dy) {
                super.a(recyclerView, dx, dy);
                if (dy <= 0 && layoutManager.l() == 0)
                    BadgeCounter.getInstance().reset(i(), 1);
            }
        });
        emptyView = (LinearLayout) rootView.findViewById(R.id.lay_no_items);
        adapter = new NotificationAdapter(i(), null, messages, emptyView);
        rv.setAdapter(adapter);

        android.support.v7.widget.a.a.d callback = new android.support.v7.widget.a.a.d(0, 4) {
            // Draws the delete background and icon behind an item swiped to the left
            @Override
            public void a(Canvas c, RecyclerView recyclerView, RecyclerView.w viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                if (actionState == 1) {
                    View itemView = viewHolder.a;
                    Paint paint = new Paint();
                    if (!(dX > 0)) {
                        paint.setColor(MessageListFragment.this.j().getColor(R.color.global));
                        // The rectangle runs from the moving edge (right + dX, with dX zero or
                        // negative) to deleteWidth short of the right edge. It is inset top and
                        // bottom by verticalInset, which also serves as the corner radius.
                        RectF deckRect = new RectF(itemView.getRight() + dX, itemView.getTop() + verticalInset, itemView.getRight() - deleteWidth, itemView.getBottom() - verticalInset);
                        c.drawRoundRect(deckRect, verticalInset, verticalInset, paint);
                        // scaleBitmap recycles the decoded source, so only the scaled copy is
                        // drawn.
                        Bitmap icon = scaleBitmap(BitmapFactory.decodeResource(MessageListFragment.this.j(), R.drawable.delete), iconWidth, iconHeight);
                        int top = itemView.getTop();
                        int bottom = itemView.getBottom();
                        int textMiddleV = (top + (bottom - top) / 2);
                        // The icon starts two icon widths past the moving edge and is centred
                        // vertically. Example: top 100, bottom 300 gives a middle of 200, and a 90
                        // px icon is drawn at y 155.
                        c.drawBitmap(icon, (float) (itemView.getRight() + dX + icon.getWidth() * 2), (float) textMiddleV - icon.getHeight() / 2, null);
                        paint.setColor(MessageListFragment.this.j().getColor(R.color.backColorGray));
                        // A fixed strip deleteWidth wide at the right edge, drawn over the earlier
                        // rectangle with radius 10.
                        RectF bgRect = new RectF(itemView.getRight() - (float)deleteWidth, itemView.getTop() + verticalInset, itemView.getRight(), itemView.getBottom() - verticalInset);
                        c.drawRoundRect(bgRect, 10, 10, paint);
                    }
                    // The super call is inside the actionState check, so for any other state
                    // nothing is drawn at all.
                    super.a(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
            }

            @Override
            public int e(RecyclerView recyclerView, RecyclerView.w viewHolder) {
                if (viewHolder instanceof HeaderViewHolder) return 0;
                return super.e(recyclerView, viewHolder);
            }

            @Override
            public void a(RecyclerView.w viewHolder, int swipeDir) {
                int position = viewHolder.d();
                int actualPosition;
                // When adapter.d() is true, adapter positions run one ahead of indices in
                // messages, so position 3 maps to index 2.
                if (adapter.d()) actualPosition = position - 1;
                else actualPosition = position;
                confirmDelete(actualPosition);
            }

            @Override
            public boolean b(RecyclerView recyclerView, RecyclerView.w viewHolder, RecyclerView.w target) {
                return false;
            }
        };
        new android.support.v7.widget.a.a(callback).a(rv);
    }

    private void initDimensions() {
        messages = new ArrayList<>();
        // Converts dp to pixels and truncates. At density 3.0 the values 7, 20, 25 and 30 dp give
        // 21, 60, 75 and 90 px.
        verticalInset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, j().getDisplayMetrics());
        deleteWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, j().getDisplayMetrics());
        iconWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, j().getDisplayMetrics());
        iconHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, j().getDisplayMetrics());
        selectedPosition = -1;
    }

    private void confirmDelete(final int position) {
        android.support.v7.app.b.a dialogBuilder = new android.support.v7.app.b.a(i());
        dialogBuilder.a(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Reached both by dismissing the dialog and by pressing No, since No calls
                // cancel().
                adapter.c();
            }
        });
        dialogBuilder.a(a(R.string.delete_title));
        dialogBuilder.b(a(R.string.delete_text_message));
        dialogBuilder.b(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dialogBuilder.a(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The entry is removed from the list first, and its notificationId is then deleted
                // from the store. An out-of-range position throws before the store is touched.
                PrimaryStore.getInstance(i()).getStore().deleteNotification(messages.remove(position).notificationId);
                adapter.c(position + 1);
                adapter.c();
            }
        });
        dialogBuilder.c();
    }

    /**
     * Scales to exactly newWidth by newHeight without keeping the aspect ratio. bm is recycled, so
     * callers must not use it afterwards.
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
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.msg_view, container, false);
        initDimensions();
        setupRecycler();
        return rootView;
    }

    @Override
    public void o() {
        super.o();
        // Refills the existing list in place from getNotifications(1) instead of assigning a new
        // one.
        messages.clear();
        messages.addAll(PrimaryStore.getInstance(i()).getStore().getNotifications(1));
        adapter.c();
    }

}
