/*
 * Shows a list of registers between a header row and a spacer footer, binding each register's
 * title, description, flag count, type color and badges. Row count and row type are derived from
 * items.size(), and onBindViewHolder maps a row position back to a list index by subtracting one.
 * Tapping a register first checks the network and GPS requirements in its config, then starts the
 * register item list for a result.
 */
package ve.jmtsolutiontechnologyca.veqr.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.holders.FooterViewHolder;
import ve.jmtsolutiontechnologyca.veqr.holders.HeaderViewHolder;
import ve.jmtsolutiontechnologyca.veqr.location.LocationTracker;
import ve.jmtsolutiontechnologyca.veqr.model.HeaderStyle;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.utilities.QrHelper;
import ve.jmtsolutiontechnologyca.veqr.viewholders.ItemViewHolder2;

/**
 * Rows: position 0 is the header, 1..items.size() are registers and items.size()+1 is a spacer
 * footer.
 */
public class RegisterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Used for resources, toasts, the location tracker and startActivityForResult, so it must be a
     * live Activity while rows can be tapped.
     */
    Activity activity;
    /**
     * Kept as given rather than copied, so the caller's later changes to this list show up once
     * the adapter is notified.
     */
    List<RegisterModel> items;
    HeaderStyle header;
    /**
     * Used only for the network check in the row click listener.
     */
    QrHelper utilities;

    public RegisterAdapter(Activity activity, HeaderStyle header, List<RegisterModel> items){
        this.items = items;
        this.header = header;
        this.activity = activity;
        this.utilities = new QrHelper();
    }

    /**
     * Takes a list index, not a row position, so row 1 must be passed as 0.
     */
    private RegisterModel getItem(int position) {
        return items.get(position);
    }

    private boolean isHeaderPosition(int position) {
        return position == 0;
    }

    private boolean isFooterPosition(int position) {
        // For example, with 3 items the footer is at position 4.
        return position == items.size() + 1;
    }

    @Override
    public int getItemCount() {
        // For example, 3 items give 5 rows. An empty list gives 2 rows, the header at 0 and the
        // footer at 1.
        return items.size() + 2;
    }

    // 0 = header, 1 = item, 2 = footer
    @Override
    public int getItemViewType(int position) {
        // The header test runs first. With an empty list, position 1 equals items.size() + 1, so
        // it becomes a footer and never reaches getItem.
        return isHeaderPosition(position) ? 0 : isFooterPosition(position) ? 2 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // viewType comes only from getItemViewType, so the final throw is reached only for a value
        // outside 0 to 2.
        if (viewType == 0) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.register_header, viewGroup, false);
            return new HeaderViewHolder(view);
        } else if (viewType == 1){
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.register_list_item, viewGroup, false);
            return new ItemViewHolder2(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.space_layout_view, viewGroup, false);
            return new FooterViewHolder(view);
        }
        throw new RuntimeException("there is no type");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.titleText.setText(header.title);
            // header.color is a color int.
            headerHolder.titleText.setTextColor(header.color);
            headerHolder.subtitleText.setText(header.subtitle);
            // Setting up general elements
            headerHolder.icon.setImageResource(header.maskResId);
            headerHolder.icon.setVisibility(View.VISIBLE);
            headerHolder.countText.setVisibility(View.GONE);
            // Hide type icon
            headerHolder.typeIcon.setVisibility(View.GONE);
            headerHolder.menuButton.setVisibility(View.GONE);
        } else if (holder instanceof ItemViewHolder2) {
            // The header takes row 0, so row 1 maps to index 0 and the last item row maps to
            // items.size() - 1.
            final RegisterModel account = getItem(position - 1);
            ItemViewHolder2 listHolder = (ItemViewHolder2) holder;
            listHolder.title.setText(account.title);
            listHolder.description.setText(account.description);
            // The listener is set again on every bind, so a reused holder always opens the
            // register it currently shows.
            listHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The network is checked only when red is 1. If the check fails, a toast is
                    // shown and nothing is opened. Any other red value skips the check.
                    if (account.config.red == 1 && !utilities.isNetworkAvailable((Context) activity)) {
                        Toast.makeText(activity, activity.getString(R.string.network_connection_required),Toast.LENGTH_LONG).show();
                    } else {
                        // Validador de gps
                        if (account.config.gps == 1) {
                            // The GPS check runs only when gps is 1. If the tracker is not ready,
                            // a dialog is shown and the method returns before the intent is built.
                            LocationTracker gps = new LocationTracker(activity);
                            // Check if GPS enabled
                            if (!gps.isReady()) {
                                gps.showGpsDisabledDialog(null);
                                return;
                            }
                        }
                        // Opened by action string, with the register's id as the
                        // "registerModelId" extra that the item list reads. The result comes back
                        // under request code 7218.
                        Intent intent = new Intent("veqr.RegisterItemListActivity");
                        intent.putExtra("registerModelId", account.id);
                        activity.startActivityForResult(intent, 7218);
                    }
                }
            });
            // Flags
            listHolder.content.setText(String.valueOf(account.flags));
            // Select type
            switch (account.type) {
                case 0:
                    listHolder.content.setTextColor(activity.getResources().getColor(R.color.global));
                    listHolder.contentImage.setImageResource(R.drawable.user_cont_global);
                    break;
                case 1:
                    listHolder.content.setTextColor(activity.getResources().getColor(R.color.personal));
                    listHolder.contentImage.setImageResource(R.drawable.user_cont_personal);
                    break;
                case 2:
                    listHolder.content.setTextColor(activity.getResources().getColor(R.color.special));
                    listHolder.contentImage.setImageResource(R.drawable.user_cont_special);
                    break;
            }
            // Badge A: a list register
            if (account.config.list == 1) {
                listHolder.indList.setVisibility(View.VISIBLE);
            } else {
                listHolder.indList.setVisibility(View.GONE);
            }
            // Badge B: needs GPS
            if (account.config.gps == 1) {
                listHolder.indGps.setVisibility(View.VISIBLE);
            } else {
                listHolder.indGps.setVisibility(View.GONE);
            }
            // Badge D: a traffic register
            if (account.config.traffic == 1) {
                listHolder.indTraffic.setVisibility(View.VISIBLE);
            } else {
                listHolder.indTraffic.setVisibility(View.GONE);
            }
            // Badge C: needs a network
            if (account.config.red == 1) {
                listHolder.indConnect.setVisibility(View.VISIBLE);
            } else {
                listHolder.indConnect.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only calls super, so attaching adds no behavior of its own.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

}
