/*
 * Backs an expandable list whose groups are the names in groupNames, in order, and whose children
 * are the rubro names the map holds under each group name. Rows use the platform's simple list
 * layouts and reuse convertView when one is given. Tapping a child hands its rubro, the form
 * fields and the dialog last passed to setDialog to RubroSearchAdapter.pick. Until setDialog is
 * called the dialog is null, which pick skips, so the picker stays open.
 */
package ve.jmtsolutiontechnologyca.veqr.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The rubro picker's groups (MercadoDatosActivity): each group name opens the rubros listed under
 * it. Tapping a rubro picks it as RubroSearchAdapter.pick does.
 */
public class RubroExpandableAdapter extends BaseExpandableListAdapter {
    private final Activity activity;
    private final List<String> groupNames;
    private final Map<String, List<String>> groups;
    private final EditText rubroEdit;
    private final EditText pesoEdit;
    private final TextInputLayout pesoLayout;
    private final InputMethodManager imm;
    /**
     * Null until setDialog runs. It is read at tap time, not at bind time, so a dialog set after
     * the rows were drawn is still closed.
     */
    private AlertDialog dialog;

    public RubroExpandableAdapter(Activity activity, List<String> groupNames, Map<String, List<String>> groups,
                                  EditText rubroEdit, EditText pesoEdit, TextInputLayout pesoLayout,
                                  InputMethodManager imm) {
        this.activity = activity;
        this.groupNames = groupNames;
        this.groups = groups;
        this.rubroEdit = rubroEdit;
        this.pesoEdit = pesoEdit;
        this.pesoLayout = pesoLayout;
        this.imm = imm;
    }

    /** The picker dialog, closed once a rubro is picked. */
    public void setDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * A group name with no entry in the map, or a null list, counts as a group with no children
     * instead of throwing. For example, getChildrenCount returns 0 for that group.
     */
    private List<String> children(int groupPosition) {
        List<String> list = groups.get(groupNames.get(groupPosition));
        return list != null ? list : Collections.<String>emptyList();
    }

    @Override
    public int getGroupCount() {
        return groupNames.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return children(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupNames.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children(groupPosition).get(childPosition);
    }

    /**
     * Ids are plain positions, and hasStableIds reports false so the list does not rely on them
     * after the data changes.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Child ids repeat across groups: the first child of every group has id 0.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(groupNames.get(groupPosition));
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_1, parent, false);
        // The name is captured at bind time, and each bind replaces the listener. A recycled view
        // therefore picks the rubro it now shows, not the one it showed before.
        final String rubro = children(groupPosition).get(childPosition);
        ((TextView) view.findViewById(android.R.id.text1)).setText(rubro);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RubroSearchAdapter.pick(activity, rubro, rubroEdit, pesoEdit, pesoLayout, imm, dialog);
            }
        });
        return view;
    }

    /**
     * Returning true lets child rows take clicks and selection.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
