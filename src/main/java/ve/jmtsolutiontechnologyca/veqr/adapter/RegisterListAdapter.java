package ve.jmtsolutiontechnologyca.veqr.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.List;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.utilities.QrHelper;
import ve.jmtsolutiontechnologyca.veqr.maps.GpsTracker;
import ve.jmtsolutiontechnologyca.veqr.model.Account;
import ve.jmtsolutiontechnologyca.veqr.model.Zone;
import ve.jmtsolutiontechnologyca.veqr.viewholders.HeaderViewHolder;
import ve.jmtsolutiontechnologyca.veqr.viewholders.RegisterListItemHolder;
import ve.jmtsolutiontechnologyca.veqr.viewholders.SpaceHolder;

/**
 * Rows: position 0 is the header, 1..items.size() are accounts and items.size()+1 is a spacer
 * footer.
 */
public class RegisterListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Activity activity;
    List<Account> items;
    Zone header;
    QrHelper utilities;

    public RegisterListAdapter(Activity activity, Zone header, List<Account> items){
        this.items = items;
        this.header = header;
        this.activity = activity;
        this.utilities = new QrHelper();
    }

    private Account getItem(int position) {
        return items.get(position);
    }

    private boolean isHeaderPosition(int position) {
        return position == 0;
    }

    private boolean isFooterPosition(int position) {
        // With 2 items the footer is at position 3.
        return position == items.size() + 1;
    }

    @Override
    public int getItemCount() {
        // Adds two rows for the header and footer, so an empty list still shows 2 rows.
        return items.size() + 2;
    }

    // 0 = header, 1 = item, 2 = footer
    @Override
    public int getItemViewType(int position) {
        return isHeaderPosition(position) ? 0 : isFooterPosition(position) ? 2 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.register_header, viewGroup, false);
            return new HeaderViewHolder(view);
        } else if (viewType == 1){
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.register_list_item, viewGroup, false);
            return new RegisterListItemHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.space_layout_view, viewGroup, false);
            return new SpaceHolder(view);
        }
        throw new RuntimeException("there is no type");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.titleText.setText(header.name);
            // header.minLevel is a color int.
            headerHolder.titleText.setTextColor(header.minLevel);
            headerHolder.subtitleText.setText(header.description);
            // Setting up general elements
            headerHolder.icon.setImageResource(header.maxLevel);
            headerHolder.icon.setVisibility(View.VISIBLE);
            headerHolder.countText.setVisibility(View.GONE);
            // Hide type icon
            headerHolder.typeIcon.setVisibility(View.GONE);
            headerHolder.menuButton.setVisibility(View.GONE);
        } else if (holder instanceof RegisterListItemHolder) {
            // Subtract one because the header takes position 0.
            final Account account = getItem(position - 1);
            RegisterListItemHolder listHolder = (RegisterListItemHolder) holder;
            listHolder.titleText.setText(account.email);
            listHolder.subtitleText.setText(account.token);
            listHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The network check runs before the GPS check. A flag blocks only when it is
                    // exactly 1.
                    if (account.preferences.networkRequired == 1 && !utilities.isNetworkAvailable((Context) activity)) {
                        Toast.makeText(activity, activity.getString(R.string.network_connection_required),Toast.LENGTH_LONG).show();
                    } else {
                        // Validador de gps
                        if (account.preferences.gpsRequired == 1) {
                            GpsTracker gps = new GpsTracker(activity);
                            // Check if GPS enabled
                            if (!gps.isLocationAvailable()) {
                                // Returning here means the register screen is not opened while
                                // location is off.
                                gps.showGpsDisabledDialog(null);
                                return;
                            }
                        }
                        // Opened by action string, with the account as the "registerModel" extra.
                        // The result comes back under request code 7218.
                        Intent intent = new Intent("veqr.RegisterItemListActivity");
                        intent.putExtra("registerModel", account);
                        activity.startActivityForResult(intent, 7218);
                    }
                }
            });
            // Flags
            listHolder.countText.setText(String.valueOf(account.flags));
            // Select type
            switch (account.level) {
                // Only levels 0, 1 and 2 set the color and icon. Other levels keep what the reused
                // holder last showed.
                case 0:
                    listHolder.countText.setTextColor(activity.getResources().getColor(R.color.global));
                    listHolder.typeIcon.setImageResource(R.drawable.user_cont_global);
                    break;
                case 1:
                    listHolder.countText.setTextColor(activity.getResources().getColor(R.color.personal));
                    listHolder.typeIcon.setImageResource(R.drawable.user_cont_personal);
                    break;
                case 2:
                    listHolder.countText.setTextColor(activity.getResources().getColor(R.color.special));
                    listHolder.typeIcon.setImageResource(R.drawable.user_cont_special);
                    break;
            }
            // Badge A
            if (account.preferences.extraAllowed == 1) {
                // Each badge shows only when its flag is exactly 1. The four checks are
                // independent, so their order does not matter.
                listHolder.badgeA.setVisibility(View.VISIBLE);
            } else {
                listHolder.badgeA.setVisibility(View.GONE);
            }
            // Badge B
            if (account.preferences.gpsRequired == 1) {
                listHolder.badgeB.setVisibility(View.VISIBLE);
            } else {
                listHolder.badgeB.setVisibility(View.GONE);
            }
            // Badge D
            if (account.preferences.lockedFlag == 1) {
                listHolder.badgeD.setVisibility(View.VISIBLE);
            } else {
                listHolder.badgeD.setVisibility(View.GONE);
            }
            // Badge C
            if (account.preferences.networkRequired == 1) {
                listHolder.badgeC.setVisibility(View.VISIBLE);
            } else {
                listHolder.badgeC.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

}
