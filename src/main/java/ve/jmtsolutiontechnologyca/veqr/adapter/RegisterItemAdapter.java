package ve.jmtsolutiontechnologyca.veqr.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;
import net.rdrei.android.dirchooser.DirectoryChooserConfig;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.utilities.QrHelper;
import ve.jmtsolutiontechnologyca.veqr.executor.PrimaryStore;
import ve.jmtsolutiontechnologyca.veqr.executor.RequestQueue;
import ve.jmtsolutiontechnologyca.veqr.model.Account;
import ve.jmtsolutiontechnologyca.veqr.model.Contact;
import ve.jmtsolutiontechnologyca.veqr.model.LoadTask;
import ve.jmtsolutiontechnologyca.veqr.model.Marker;
import ve.jmtsolutiontechnologyca.veqr.model.QueuedRequest;
import ve.jmtsolutiontechnologyca.veqr.model.Report;
import ve.jmtsolutiontechnologyca.veqr.model.Zone;
import ve.jmtsolutiontechnologyca.veqr.net.FormClient;
import ve.jmtsolutiontechnologyca.veqr.viewholders.HeaderViewHolder;
import ve.jmtsolutiontechnologyca.veqr.viewholders.ItemViewHolder;
import ve.jmtsolutiontechnologyca.veqr.viewholders.SpaceHolder;

/**
 * Adapter rows: position 0 is the header, 1..items.size() are markers and items.size()+1 is a
 * spacer footer. It keeps the list it is given, so removeItem changes the caller's list too.
 */
public class RegisterItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    List<Marker> items;
    Zone header;
    PopupMenu popupMenu;
    Marker selectedItem;
    Account settings;
    QrHelper utilities;
    Report session;
    int smallMargin, largeMargin;
    LinearLayout.LayoutParams itemLayoutParams;

    public RegisterItemAdapter(Context context, Zone header, List<Marker> items, Account settings){
        this.items = items;
        this.header = header;
        this.context = context;
        this.settings = settings;
        this.utilities = new QrHelper();
        // The session is read from preferences once, here. Later changes to the stored value are
        // not seen by this adapter.
        this.session = utilities.parseCitizen(QrHelper.base64Decode(utilities.getPrefString(this.context, "tkf")));
        // Converts dp to pixels and truncates toward zero. For example, 7dp at density 1.5 is
        // 10.5, which becomes 10px, and 20dp at density 2.0 becomes 40px.
        smallMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7f, context.getResources().getDisplayMetrics());
        largeMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, context.getResources().getDisplayMetrics());
    }

    // ---------------------------------------------------------------------------------------------
    // Header Method / Header Listeners
    // ---------------------------------------------------------------------------------------------

    private void showHeaderMenu(View v) {
        // Each call replaces popupMenu, so the field only holds the most recently shown menu.
        popupMenu = new PopupMenu(context, v);
        popupMenu.getMenuInflater().inflate(R.menu.register_item_general_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.save:
                        checkStoragePermission();
                        break;
                }
                // Returning true marks every click as handled, including ids the switch does not
                // list.
                return true;
            }
        });
        // MenuPopupHelper is used so that icons are forced visible and the popup is anchored at
        // the end. The cast requires the support PopupMenu's menu to be a MenuBuilder.
        MenuPopupHelper menuHelper = new MenuPopupHelper(context,(MenuBuilder) popupMenu.getMenu(), v);
        menuHelper.setForceShowIcon(true);
        menuHelper.setGravity(Gravity.END);
        menuHelper.show();
    }

    private void showItemMenu(final Marker marker, View v) {
        popupMenu = new PopupMenu(context, v);
        popupMenu.getMenuInflater().inflate(R.menu.register_item_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.delete:
                        removeItem(marker);
                        break;
                }
                return true;
            }
        });
        MenuPopupHelper menuHelper = new MenuPopupHelper(context,(MenuBuilder) popupMenu.getMenu(), v);
        menuHelper.setForceShowIcon(true);
        menuHelper.setGravity(Gravity.END);
        menuHelper.show();
    }

    private Marker getItem(int position) {
        return items.get(position);
    }

    /**
     * The context must be an Activity, or the casts throw. When permission is missing, the chooser
     * is not opened here; the grant is reported to the Activity under request code 341.
     */
    private void checkStoragePermission(){
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String[] permissions = new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions((Activity) context, permissions, 341);
            } else {
                String[] permissions = new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions((Activity) context, permissions, 341);
            }
        } else {
            openDirectoryChooser();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // General RecyclerView methods
    // ---------------------------------------------------------------------------------------------

    private boolean isHeaderPosition(int position) { return position == 0; }
    /**
     * With 3 items the footer is at position 4.
     */
    private boolean isFooterPosition(int position) { return position == items.size() + 1; }

    @Override
    public int getItemCount() { return items.size() + 2; }

    // 0 = header, 1 = item, 2 = footer
    @Override
    public int getItemViewType(int position) {
        return isHeaderPosition(position)  ? 0 : isFooterPosition(position)  ? 2 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.register_header, viewGroup, false);
            return new HeaderViewHolder(view);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.register_item_list_item, viewGroup, false);
            return new ItemViewHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.space_layout_view, viewGroup, false);
            return new SpaceHolder(view);
        }
        // Only reached for a view type outside 0..2, which getItemViewType never returns.
        throw new RuntimeException("there is no type");
    }

    // ---------------------------------------------------------------------------------------------
    // Network Service
    // ---------------------------------------------------------------------------------------------

    public Contact sendRequest(String url) {
        // This runs from RemoveRegisterTask.load. It reads session and selectedItem at that
        // moment, not at the time of queuing.
        Map<String, String> urlParams = new HashMap<>();
        // screenname and token are both built from session.url with the "P" prefix, so the two
        // must stay in step.
        urlParams.put("screenname", "P" + session.url);
        urlParams.put("token", utilities.buildSignature(context, session.url, "P"));
        urlParams.put("current_timestamp", utilities.getLastTimestamp());
        urlParams.put("id", selectedItem.title);
        urlParams.put("cedula", selectedItem.category);
        // maxZoom is sent as decimal text, so 2 becomes "2".
        urlParams.put("tipo", String.valueOf(selectedItem.maxZoom));
        return new FormClient().post(url, urlParams);
    }

    // ---------------------------------------------------------------------------------------------
    // OnBind Data
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.titleText.setText(header.name);
            // header.minLevel is used directly as a color int.
            headerHolder.titleText.setTextColor(header.minLevel);
            headerHolder.subtitleText.setText(header.description);
            // Hide icon field
            headerHolder.icon.setVisibility(View.INVISIBLE);
            // Setting up header counter text
            if (settings.preferences.maxItems > 0) {
                // For example, 3 items with maxItems 10 shows "3/10". A maxItems of 0 or less
                // shows just "3".
                headerHolder.countText.setText(String.valueOf(items.size()) + "/" +  String.valueOf(settings.preferences.maxItems));
            } else {
                headerHolder.countText.setText(String.valueOf(items.size()));
            }
            headerHolder.countText.setTextColor(header.minLevel);
            // Setting up header type image
            headerHolder.typeIcon.setVisibility(View.VISIBLE);
            // Only weights 0, 1 and 2 set the icon and button. Any other weight keeps what the
            // reused holder last showed.
            switch (header.weight) {
                case 0:
                    headerHolder.typeIcon.setImageResource(R.drawable.user_cont_global);
                    if (settings.preferences.globalAllowed == 1) {
                        // Show config button
                        headerHolder.menuButton.setVisibility(View.VISIBLE);
                    } else {
                        headerHolder.menuButton.setVisibility(View.GONE);
                    }
                    break;
                case 1:
                    headerHolder.typeIcon.setImageResource(R.drawable.user_cont_personal);
                    // Show config button
                    headerHolder.menuButton.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    headerHolder.typeIcon.setImageResource(R.drawable.user_cont_special);
                    headerHolder.menuButton.setVisibility(View.GONE);
                    break;
            }
            // The listener is attached even when the button is GONE, where it cannot be tapped.
            headerHolder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showHeaderMenu(view);
                }
            });
        } else if (holder instanceof ItemViewHolder) {
            // Subtract one because the header takes position 0.
            final Marker marker = getItem(position - 1);
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            itemHolder.titleText.setText(org.apache.a.a.a.a.a(marker.notes));
            // Only maxZoom 0, 1 and 2 set a color. Other values keep the reused view's previous
            // color.
            switch (marker.maxZoom) {
                case 0:
                    itemHolder.titleText.setTextColor(context.getResources().getColor(R.color.global));
                    break;
                case 1:
                    itemHolder.titleText.setTextColor(context.getResources().getColor(R.color.personal));
                    break;
                case 2:
                    itemHolder.titleText.setTextColor(context.getResources().getColor(R.color.special));
                    break;
            }
            itemHolder.subtitleText.setText(marker.category);
            itemHolder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showItemMenu(marker, view);
                }
            });

            // The row shape depends on position. With 3 items, position 1 is rounded at the top, 2
            // is square and 3 is rounded at the bottom. A single item is rounded all round. The
            // 1px margins leave a hairline gap between neighbouring rows.
            if (position == 1) {
                if (items.size() == 1) {
                    itemHolder.container.setBackground(context.getResources().getDrawable(R.drawable.background_radius));
                    // New params are set on every bind because the container is recycled between
                    // positions.
                    itemLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    itemLayoutParams.setMargins(largeMargin, 0, largeMargin, 0);
                    itemHolder.container.setLayoutParams(itemLayoutParams);
                } else {
                    itemHolder.container.setBackground(context.getResources().getDrawable(R.drawable.background_radius_top));
                    itemLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    itemLayoutParams.setMargins(largeMargin, 0, largeMargin, 1);
                    itemHolder.container.setLayoutParams(itemLayoutParams);
                }
            } else if (position == items.size()) {
                // This is the last item of two or more. The single-item case is already taken by
                // position 1.
                itemHolder.container.setBackground(context.getResources().getDrawable(R.drawable.background_radius_bottom));
                itemLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                itemLayoutParams.setMargins(largeMargin, 1, largeMargin, 0);
                itemHolder.container.setLayoutParams(itemLayoutParams);
            } else {
                itemHolder.container.setBackground(context.getResources().getDrawable(R.drawable.background_radius_not));
                itemLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                itemLayoutParams.setMargins(largeMargin, 1, largeMargin, 1);
                itemHolder.container.setLayoutParams(itemLayoutParams);
            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    // ---------------------------------------------------------------------------------------------
    // Custom Methods
    // ---------------------------------------------------------------------------------------------

    public void removeItem(final Marker marker) {
        selectedItem = marker;
        // selectedItem must be set before queuing, because the task reads it when it runs. The
        // endpoint is service_url followed by "registrar/persona/remove".
        RequestQueue.getInstance().enqueue(new QueuedRequest(new RemoveRegisterTask(), "RVRegisterItemAdapter" + selectedItem.title + selectedItem.category, QueuedRequest.Priority.MEDIUM, context.getResources().getString(R.string.service_url) + "registrar/persona/remove"));
        // The marker leaves the list at once, without waiting for the server's answer.
        items.remove(marker);
        // A full refresh is needed because removing one row changes the neighbours' corner shapes
        // and the header count.
        notifyDataSetChanged();
    }

    public void openDirectoryChooser() {
        final Intent chooserIntent = new Intent(context, DirectoryChooserActivity.class);
        final DirectoryChooserConfig config = DirectoryChooserConfig
                .builder()
                .a("NuevoDirectorio")
                .a(false)
                .b(true)
                .b("/sdcard")
                .build();
        // The chooser reads its settings from the "config" extra.
        chooserIntent.putExtra("config", config);
        // The picked directory is returned to the Activity under request code 813. The context
        // must be an Activity.
        try {
            ((Activity) context).startActivityForResult(chooserIntent, 813);
        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    /**
     * Sends the remove request for selectedItem and updates the local store from the answer.
     * selectedItem must still be the marker this task was queued for.
     */
    private class RemoveRegisterTask extends LoadTask {
        @Override
        protected Contact load(String... urls) {
            return sendRequest(urls[0]);
        }

        @Override
        protected void onResult(Contact result) {
            super.notifyListener();
            // Non-200 responses, and 200 responses with an empty label, take the same path: save
            // with 0.
            if (result.rank == 200) {
                if (!result.label.isEmpty()) {
                    // A non-empty label must be integer text, or parseInt throws. Label 0 always
                    // saves, label 1 saves only when count is 0, and any other value saves
                    // nothing.
                    switch (Integer.parseInt(result.label)) {
                        case 0:
                            PrimaryStore.getInstance(context).getStore().save(selectedItem, 0);
                            PrimaryStore.getInstance(context).getStore().count(selectedItem.title, selectedItem.category);
                            break;
                        case 1:
                            long count = PrimaryStore.getInstance(context).getStore().count(selectedItem.title, selectedItem.category);
                            if (count == 0) {
                                PrimaryStore.getInstance(context).getStore().save(selectedItem, 0);
                            }
                            break;
                    }
                } else {
                    PrimaryStore.getInstance(context).getStore().save(selectedItem, 0);
                    PrimaryStore.getInstance(context).getStore().count(selectedItem.title, selectedItem.category);
                }
            } else {
                PrimaryStore.getInstance(context).getStore().save(selectedItem, 0);
                PrimaryStore.getInstance(context).getStore().count(selectedItem.title, selectedItem.category);
            }
        }
    }

}
