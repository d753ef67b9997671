package ve.jmtsolutiontechnologyca.veqr.adapters;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.List;

import org.apache.commons.lang3.text.WordUtils;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;
import net.rdrei.android.dirchooser.DirectoryChooserConfig;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.holders.HeaderViewHolder;
import ve.jmtsolutiontechnologyca.veqr.model.FamilyMember;
import ve.jmtsolutiontechnologyca.veqr.model.HeaderStyle;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.viewholders.ItemViewHolder;

/**
 * The people of a nested family register (the head list of the parent register, and the members
 * of a nested one). The header's menu exports the list: the activity gets the storage grant under
 * request code 341 and the chosen folder under 813.
 */
public class RegisterItemAdapter4 extends FamilyListAdapter<FamilyMember> {

    public RegisterItemAdapter4(Activity activity, HeaderStyle header, List<FamilyMember> items, RegisterModel register) {
        super(activity, header, items, register);
    }

    @Override
    protected String nameOf(FamilyMember member) {
        return member.name;
    }

    @Override
    protected String cedulaOf(FamilyMember member) {
        return member.cedula;
    }

    /** A member of a nested register shows the head it is listed under; a confirmed one its mark. */
    @Override
    protected void bindRow(ItemViewHolder itemHolder, FamilyMember member) {
        if (!member.headCedula.isEmpty() && !member.headCedula.equals(member.cedula)) {
            itemHolder.content.setVisibility(View.VISIBLE);
            itemHolder.content.setText(WordUtils.capitalizeFully(member.headName) + " (" + member.headCedula + ")");
        } else {
            itemHolder.content.setVisibility(View.GONE);
        }
        if (member.status == 2) {
            itemHolder.option.setImageResource(R.drawable.ic_confirm_ico);
            itemHolder.option.setVisibility(View.VISIBLE);
        } else {
            itemHolder.option.setVisibility(View.INVISIBLE);
        }
    }

    /** The export menu is offered when the register allows exporting its list. */
    @Override
    protected void bindHeaderMenu(HeaderViewHolder headerHolder) {
        headerHolder.menuButton.setVisibility(register.config.export_list == 1 ? View.VISIBLE : View.GONE);
        headerHolder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHeaderMenu(view);
            }
        });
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
        removeShown(member);
    }
}
