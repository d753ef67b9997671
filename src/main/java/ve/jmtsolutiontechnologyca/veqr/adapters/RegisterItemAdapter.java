package ve.jmtsolutiontechnologyca.veqr.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.text.WordUtils;
import net.rdrei.android.dirchooser.DirectoryChooserActivity;
import net.rdrei.android.dirchooser.DirectoryChooserConfig;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.holders.FooterViewHolder;
import ve.jmtsolutiontechnologyca.veqr.holders.HeaderViewHolder;
import ve.jmtsolutiontechnologyca.veqr.model.HeaderStyle;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterItem2;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.services.UploadState;
import ve.jmtsolutiontechnologyca.veqr.uploadService;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.viewholders.ItemViewHolder;

/**
 * Adapter rows: position 0 is the header, 1..items.size() are register items and items.size()+1
 * is a spacer footer. It keeps the list it is given, so deleteItem changes the caller's list too.
 * While a filter is set, the rows are the matching items only.
 */
public class RegisterItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    List<RegisterItem2> items;
    /** The items matching the current filter; null while no filter is set. */
    List<RegisterItem2> filteredItems;
    HeaderStyle header;
    PopupMenu popupMenu;
    RegisterModel settings;
    int smallMargin, largeMargin;
    LinearLayout.LayoutParams itemLayoutParams;

    public RegisterItemAdapter(Context context, HeaderStyle header, List<RegisterItem2> items, RegisterModel settings){
        this.items = items;
        this.header = header;
        this.context = context;
        this.settings = settings;
        // Converts dp to pixels and truncates toward zero. For example, 7dp at density 1.5 is
        // 10.5, which becomes 10px, and 20dp at density 2.0 becomes 40px.
        smallMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7f, context.getResources().getDisplayMetrics());
        largeMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, context.getResources().getDisplayMetrics());
    }

    /** The rows shown: the filtered items while a filter is set, otherwise all items. */
    private List<RegisterItem2> shownItems() {
        return filteredItems != null ? filteredItems : items;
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
        // the end. The cast requires the PopupMenu's menu to be a MenuBuilder.
        MenuPopupHelper menuHelper = new MenuPopupHelper(context,(MenuBuilder) popupMenu.getMenu(), v);
        menuHelper.setForceShowIcon(true);
        menuHelper.setGravity(Gravity.END);
        menuHelper.show();
    }

    private void showItemMenu(final RegisterItem2 marker, View v) {
        popupMenu = new PopupMenu(context, v);
        popupMenu.getMenuInflater().inflate(R.menu.register_item_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.delete:
                        deleteItem(marker);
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

    private RegisterItem2 getItem(int position) {
        return shownItems().get(position);
    }

    /**
     * The context must be an Activity, or the casts throw. When permission is missing, the chooser
     * is not opened here; the grant is reported to the Activity under request code 341, which
     * calls onPermissionGranted.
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

    /** The storage permission asked for under request code 341 was granted. */
    public void onPermissionGranted() {
        openDirectoryChooser();
    }

    // ---------------------------------------------------------------------------------------------
    // General RecyclerView methods
    // ---------------------------------------------------------------------------------------------

    private boolean isHeaderPosition(int position) { return position == 0; }
    /**
     * With 3 items the footer is at position 4.
     */
    private boolean isFooterPosition(int position) { return position == shownItems().size() + 1; }

    @Override
    public int getItemCount() { return shownItems().size() + 2; }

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
            return new FooterViewHolder(view);
        }
        // Only reached for a view type outside 0..2, which getItemViewType never returns.
        throw new RuntimeException("there is no type");
    }

    // ---------------------------------------------------------------------------------------------
    // Network Service
    // ---------------------------------------------------------------------------------------------

    public HttpResponse sendRequest(String url, RegisterItem2 selectedItem) {
        // This runs from RemoveRegisterTask.doInBackground, for the item that task was queued for.
        Map<String, String> urlParams = new HashMap<>();
        // screenname and token are both built from the session user's id with the "P" prefix, so
        // the two must stay in step.
        String userId = AppSession.getInstance().user.id;
        urlParams.put("screenname", "P" + userId);
        urlParams.put("token", AppUtils.generateToken(context, userId, "P"));
        urlParams.put("current_timestamp", AppUtils.getCurrentTimestamp());
        urlParams.put("id", selectedItem.registerId);
        urlParams.put("cedula", selectedItem.cedula);
        // type is sent as decimal text, so 2 becomes "2".
        urlParams.put("tipo", String.valueOf(selectedItem.type));
        return new HttpClient().post(url, urlParams);
    }

    // ---------------------------------------------------------------------------------------------
    // OnBind Data
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.titleText.setText(header.title);
            // header.color is used directly as a color int.
            headerHolder.titleText.setTextColor(header.color);
            headerHolder.subtitleText.setText(header.subtitle);
            // Hide icon field
            headerHolder.icon.setVisibility(View.INVISIBLE);
            // Setting up header counter text
            if (settings.config.cont_limit > 0) {
                // For example, 3 items with cont_limit 10 shows "3/10". A cont_limit of 0 or less
                // shows just "3".
                headerHolder.countText.setText(String.valueOf(items.size()) + "/" +  String.valueOf(settings.config.cont_limit));
            } else {
                headerHolder.countText.setText(String.valueOf(shownItems().size()));
            }
            headerHolder.countText.setTextColor(header.color);
            // Setting up header type image
            headerHolder.typeIcon.setVisibility(View.VISIBLE);
            // Only types 0, 1 and 2 set the icon and button. Any other type keeps what the reused
            // holder last showed.
            switch (header.type) {
                case 0:
                    headerHolder.typeIcon.setImageResource(R.drawable.user_cont_global);
                    if (settings.config.export_list == 1) {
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
            final RegisterItem2 marker = getItem(position - 1);
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            itemHolder.name.setText(WordUtils.capitalizeFully(marker.name));
            // Only types 0, 1 and 2 set a color. Other values keep the reused view's previous
            // color.
            switch (marker.type) {
                case 0:
                    itemHolder.name.setTextColor(context.getResources().getColor(R.color.global));
                    break;
                case 1:
                    itemHolder.name.setTextColor(context.getResources().getColor(R.color.personal));
                    break;
                case 2:
                    itemHolder.name.setTextColor(context.getResources().getColor(R.color.special));
                    break;
            }
            itemHolder.cedula.setText(marker.cedula);
            itemHolder.option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showItemMenu(marker, view);
                }
            });

            // The row shape depends on position. With 3 items, position 1 is rounded at the top, 2
            // is square and 3 is rounded at the bottom. A single item is rounded all round. The
            // 1px margins leave a hairline gap between neighbouring rows.
            if (position == 1) {
                if (shownItems().size() == 1) {
                    itemHolder.contLinearLay.setBackground(context.getResources().getDrawable(R.drawable.background_radius));
                    // New params are set on every bind because the container is recycled between
                    // positions.
                    itemLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    itemLayoutParams.setMargins(largeMargin, 0, largeMargin, 0);
                    itemHolder.contLinearLay.setLayoutParams(itemLayoutParams);
                } else {
                    itemHolder.contLinearLay.setBackground(context.getResources().getDrawable(R.drawable.background_radius_top));
                    itemLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    itemLayoutParams.setMargins(largeMargin, 0, largeMargin, 1);
                    itemHolder.contLinearLay.setLayoutParams(itemLayoutParams);
                }
            } else if (position == shownItems().size()) {
                // This is the last item of two or more. The single-item case is already taken by
                // position 1.
                itemHolder.contLinearLay.setBackground(context.getResources().getDrawable(R.drawable.background_radius_bottom));
                itemLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                itemLayoutParams.setMargins(largeMargin, 1, largeMargin, 0);
                itemHolder.contLinearLay.setLayoutParams(itemLayoutParams);
            } else {
                itemHolder.contLinearLay.setBackground(context.getResources().getDrawable(R.drawable.background_radius_not));
                itemLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                itemLayoutParams.setMargins(largeMargin, 1, largeMargin, 1);
                itemHolder.contLinearLay.setLayoutParams(itemLayoutParams);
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

    /**
     * Shows only the items whose name or cedula holds the text, ignoring case. The caller
     * refreshes the list.
     */
    public void filter(String text) {
        String query = text.toLowerCase(Locale.getDefault());
        filteredItems = new ArrayList<>();
        for (RegisterItem2 item : items) {
            String name = item.name == null ? "" : item.name.toLowerCase(Locale.getDefault());
            String cedula = item.cedula == null ? "" : item.cedula.toLowerCase(Locale.getDefault());
            if (name.contains(query) || cedula.contains(query)) {
                filteredItems.add(item);
            }
        }
    }

    /** Shows all items again. The caller refreshes the list. */
    public void clearFilter() {
        filteredItems = null;
    }

    /**
     * Confirms the item at this index of the shown rows (the row swiped right): it is marked
     * confirmed (priority 2), stamped with the current date and queued for uploadService as an
     * add, so the server registers it again.
     */
    public void confirmItem(int position) {
        RegisterItem2 item = shownItems().get(position);
        item.priority = 2;
        item.date = AppUtils.getCurrentDate();
        DatabaseProvider.getInstance(context).getDao().saveRegisterItem(item, 1);
        if (!UploadState.getInstance().running) {
            context.startService(new Intent(context, uploadService.class));
        }
        notifyDataSetChanged();
    }

    public void deleteItem(final RegisterItem2 marker) {
        // The task is given its item, so two quick deletes each send their own. The endpoint is
        // service_url followed by "registrar/persona/remove".
        RequestManager.getInstance().enqueue(new ServiceRequest(new RemoveRegisterTask(marker), "RVRegisterItemAdapter" + marker.registerId + marker.cedula, ServiceRequest.RequestPriority.MEDIUM, context.getResources().getString(R.string.service_url) + "registrar/persona/remove"));
        // The item leaves the list at once, without waiting for the server's answer.
        items.remove(marker);
        if (filteredItems != null) filteredItems.remove(marker);
        // A full refresh is needed because removing one row changes the neighbours' corner shapes
        // and the header count.
        notifyDataSetChanged();
    }

    public void openDirectoryChooser() {
        final Intent chooserIntent = new Intent(context, DirectoryChooserActivity.class);
        final DirectoryChooserConfig config = DirectoryChooserConfig
                .builder()
                .newDirectoryName("NuevoDirectorio")
                .allowReadOnlyDirectory(false)
                .allowNewDirectoryNameModification(true)
                .initialDirectory("/sdcard")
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
     * Sends the remove request for its item and updates the local store from the answer.
     */
    private class RemoveRegisterTask extends ServiceTask {
        private final RegisterItem2 selectedItem;

        RemoveRegisterTask(RegisterItem2 item) {
            selectedItem = item;
        }

        @Override
        protected HttpResponse doInBackground(String... urls) {
            return sendRequest(urls[0], selectedItem);
        }

        @Override
        protected void onPostExecute(HttpResponse result) {
            super.finishTask();
            // Non-200 responses, and 200 responses with an empty body, take the same path: the
            // remove is queued for uploadService (operation 0) and the stored row is deleted.
            if (result.statusCode == 200) {
                if (!result.body.isEmpty()) {
                    // A non-empty body must be integer text, or parseInt throws. Body 0 always
                    // queues, body 1 (removed on the server) queues only when no stored row was
                    // deleted, that is, when the item was still a pending add; any other value
                    // does nothing.
                    switch (Integer.parseInt(result.body)) {
                        case 0:
                            DatabaseProvider.getInstance(context).getDao().saveRegisterItem(selectedItem, 0);
                            DatabaseProvider.getInstance(context).getDao().deleteRegisterItem(selectedItem.registerId, selectedItem.cedula);
                            break;
                        case 1:
                            long count = DatabaseProvider.getInstance(context).getDao().deleteRegisterItem(selectedItem.registerId, selectedItem.cedula);
                            if (count == 0) {
                                DatabaseProvider.getInstance(context).getDao().saveRegisterItem(selectedItem, 0);
                            }
                            break;
                    }
                } else {
                    DatabaseProvider.getInstance(context).getDao().saveRegisterItem(selectedItem, 0);
                    DatabaseProvider.getInstance(context).getDao().deleteRegisterItem(selectedItem.registerId, selectedItem.cedula);
                }
            } else {
                DatabaseProvider.getInstance(context).getDao().saveRegisterItem(selectedItem, 0);
                DatabaseProvider.getInstance(context).getDao().deleteRegisterItem(selectedItem.registerId, selectedItem.cedula);
            }
        }
    }

}
