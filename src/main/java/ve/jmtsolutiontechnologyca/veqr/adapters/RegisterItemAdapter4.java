package ve.jmtsolutiontechnologyca.veqr.adapters;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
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
import java.util.List;
import java.util.Locale;

import lib.text.format.util.words.WordFormatter;
import net.rdrei.android.dirchooser.DirectoryChooserActivity;
import net.rdrei.android.dirchooser.DirectoryChooserConfig;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.holders.FooterViewHolder;
import ve.jmtsolutiontechnologyca.veqr.holders.HeaderViewHolder;
import ve.jmtsolutiontechnologyca.veqr.model.FamilyMember;
import ve.jmtsolutiontechnologyca.veqr.model.HeaderStyle;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.UploadState;
import ve.jmtsolutiontechnologyca.veqr.uploadService;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.viewholders.ItemViewHolder;

/**
 * The people of a nested family register (the head list of the parent register, and the members
 * of a nested one): position 0 is the header, then one row per person, then a spacer. The
 * header's menu exports the list: the activity gets the storage grant under request code 341 and
 * the chosen folder under 813. It keeps the list it is given; while a filter is set, the rows are
 * the matching people only.
 */
public class RegisterItemAdapter4 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Activity activity;
    private final HeaderStyle header;
    private final List<FamilyMember> items;
    private final RegisterModel register;
    /** The people matching the current filter; null while no filter is set. */
    private List<FamilyMember> filteredItems;
    private final int margin;

    public RegisterItemAdapter4(Activity activity, HeaderStyle header, List<FamilyMember> items, RegisterModel register) {
        this.activity = activity;
        this.header = header;
        this.items = items;
        this.register = register;
        margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f,
                activity.getResources().getDisplayMetrics());
    }

    private List<FamilyMember> shownItems() {
        return filteredItems != null ? filteredItems : items;
    }

    @Override
    public int getItemCount() {
        return shownItems().size() + 2;
    }

    // 0 = header, 1 = person, 2 = footer
    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : position == shownItems().size() + 1 ? 2 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 0) {
            return new HeaderViewHolder(inflater.inflate(R.layout.register_header, parent, false));
        } else if (viewType == 2) {
            return new FooterViewHolder(inflater.inflate(R.layout.space_layout_view, parent, false));
        }
        return new ItemViewHolder(inflater.inflate(R.layout.register_item_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.titleText.setText(header.title);
            headerHolder.titleText.setTextColor(header.color);
            headerHolder.subtitleText.setText(header.subtitle);
            if (header.maskResId != 0) {
                headerHolder.icon.setImageResource(header.maskResId);
                headerHolder.icon.setVisibility(View.VISIBLE);
            } else {
                headerHolder.icon.setVisibility(View.INVISIBLE);
            }
            if (register.config.cont_limit > 0) {
                headerHolder.countText.setText(shownItems().size() + "/" + register.config.cont_limit);
            } else {
                headerHolder.countText.setText(String.valueOf(shownItems().size()));
            }
            headerHolder.countText.setTextColor(header.color);
            switch (header.type) {
                case 0:
                    headerHolder.typeIcon.setImageResource(R.drawable.user_cont_global);
                    break;
                case 1:
                    headerHolder.typeIcon.setImageResource(R.drawable.user_cont_personal);
                    break;
                default:
                    headerHolder.typeIcon.setImageResource(R.drawable.user_cont_special);
                    break;
            }
            // The export menu is offered when the register allows exporting its list.
            headerHolder.menuButton.setVisibility(register.config.export_list == 1 ? View.VISIBLE : View.GONE);
            headerHolder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showHeaderMenu(view);
                }
            });
        } else if (holder instanceof ItemViewHolder) {
            FamilyMember member = shownItems().get(position - 1);
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            itemHolder.name.setText(WordFormatter.capitalize(member.name));
            itemHolder.name.setTextColor(header.color);
            itemHolder.cedula.setText(member.cedula);
            // A member of a nested register shows the head it is listed under.
            if (!member.headCedula.isEmpty() && !member.headCedula.equals(member.cedula)) {
                itemHolder.content.setVisibility(View.VISIBLE);
                itemHolder.content.setText(WordFormatter.capitalize(member.headName) + " (" + member.headCedula + ")");
            } else {
                itemHolder.content.setVisibility(View.GONE);
            }
            if (member.status == 2) {
                itemHolder.option.setImageResource(R.drawable.ic_confirm_ico);
                itemHolder.option.setVisibility(View.VISIBLE);
            } else {
                itemHolder.option.setVisibility(View.INVISIBLE);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if (shownItems().size() == 1) {
                itemHolder.contLinearLay.setBackgroundResource(R.drawable.background_radius);
                params.setMargins(margin, 0, margin, 0);
            } else if (position == 1) {
                itemHolder.contLinearLay.setBackgroundResource(R.drawable.background_radius_top);
                params.setMargins(margin, 0, margin, 1);
            } else if (position == shownItems().size()) {
                itemHolder.contLinearLay.setBackgroundResource(R.drawable.background_radius_bottom);
                params.setMargins(margin, 1, margin, 0);
            } else {
                itemHolder.contLinearLay.setBackgroundResource(R.drawable.background_radius_not);
                params.setMargins(margin, 1, margin, 1);
            }
            itemHolder.contLinearLay.setLayoutParams(params);
        }
    }

    private void showHeaderMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(activity, view);
        popupMenu.getMenuInflater().inflate(R.menu.register_item_general_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.save) {
                checkStoragePermission();
            }
            return true;
        });
        MenuPopupHelper menuHelper = new MenuPopupHelper(activity, (MenuBuilder) popupMenu.getMenu(), view);
        menuHelper.setForceShowIcon(true);
        menuHelper.setGravity(Gravity.END);
        menuHelper.show();
    }

    /** The folder chooser opens at once when writing is allowed; else the grant is asked for. */
    private void checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 341);
        } else {
            openDirectoryChooser();
        }
    }

    /** The storage permission asked for under request code 341 was granted. */
    public void onPermissionGranted() {
        openDirectoryChooser();
    }

    private void openDirectoryChooser() {
        Intent chooserIntent = new Intent(activity, DirectoryChooserActivity.class);
        DirectoryChooserConfig config = DirectoryChooserConfig.builder()
                .newDirectoryName("NuevoDirectorio")
                .allowReadOnlyDirectory(false)
                .allowNewDirectoryNameModification(true)
                .initialDirectory("/sdcard")
                .build();
        chooserIntent.putExtra("config", config);
        activity.startActivityForResult(chooserIntent, 813);
    }

    /**
     * Shows only the people whose name or cedula holds the text, ignoring case. The caller
     * refreshes the list.
     */
    public void filter(String text) {
        String query = text.toLowerCase(Locale.getDefault());
        filteredItems = new ArrayList<>();
        for (FamilyMember member : items) {
            if (member.name.toLowerCase(Locale.getDefault()).contains(query)
                    || member.cedula.toLowerCase(Locale.getDefault()).contains(query)) {
                filteredItems.add(member);
            }
        }
    }

    /** Shows all people again. The caller refreshes the list. */
    public void resetFilter() {
        filteredItems = null;
    }

    /**
     * Confirms the person at this index of the shown rows (the row swiped right): it is marked
     * confirmed, dated now and sent again.
     */
    public void confirmItem(int position) {
        if (position < 0 || position >= shownItems().size()) {
            notifyDataSetChanged();
            return;
        }
        FamilyMember member = shownItems().get(position);
        member.status = 2;
        member.date = AppUtils.getCurrentDate();
        DatabaseProvider.getInstance(activity).getDao().insertFamilyMember(member);
        DatabaseProvider.getInstance(activity).getDao().queueForUpload(member, 1);
        startUpload();
        notifyDataSetChanged();
    }

    /**
     * Removes the person at this index of the shown rows from the register; the removal is queued
     * for the upload service.
     */
    public void deleteItem(int position) {
        if (position < 0 || position >= shownItems().size()) {
            notifyDataSetChanged();
            return;
        }
        FamilyMember member = shownItems().get(position);
        DatabaseProvider.getInstance(activity).getDao()
                .removeFamilyMember(member.registerId, member.headCedula, member.cedula);
        DatabaseProvider.getInstance(activity).getDao().queueForUpload(member, 0);
        startUpload();
        items.remove(member);
        if (filteredItems != null) {
            filteredItems.remove(member);
        }
        notifyDataSetChanged();
    }

    private void startUpload() {
        if (!UploadState.getInstance().running) {
            activity.startService(new Intent(activity, uploadService.class));
        }
    }
}
