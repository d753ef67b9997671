package ve.jmtsolutiontechnologyca.veqr.adapters;

import android.app.Activity;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.text.WordUtils;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;

/**
 * The rubro picker's search results (MercadoDatosActivity): the rubro names containing the typed
 * text. Tapping one fills the rubro field, prepares the weight field for that rubro and closes the
 * picker dialog.
 */
public class RubroSearchAdapter extends RecyclerView.Adapter<RubroSearchAdapter.RubroHolder> {
    private final Activity activity;
    private final List<String> rubros;
    private List<String> shown;
    private final EditText rubroEdit;
    private final EditText pesoEdit;
    private final TextInputLayout pesoLayout;
    private final InputMethodManager imm;
    private AlertDialog dialog;

    public RubroSearchAdapter(Activity activity, List<String> rubros, EditText rubroEdit, EditText pesoEdit,
                              TextInputLayout pesoLayout, InputMethodManager imm) {
        this.activity = activity;
        this.rubros = rubros;
        this.shown = new ArrayList<>(rubros);
        this.rubroEdit = rubroEdit;
        this.pesoEdit = pesoEdit;
        this.pesoLayout = pesoLayout;
        this.imm = imm;
    }

    /** The picker dialog, closed once a rubro is picked. */
    public void setDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    /** Keeps the rubros whose name contains the text, ignoring case. refresh() redraws. */
    public void filter(String text) {
        String query = text.toLowerCase(Locale.getDefault());
        List<String> matches = new ArrayList<>();
        for (String rubro : rubros) {
            if (rubro.toLowerCase(Locale.getDefault()).contains(query)) {
                matches.add(rubro);
            }
        }
        shown = matches;
    }

    public void clearFilter() {
        shown = new ArrayList<>(rubros);
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Fills rubroEdit with the picked name. A rubro with a weight type enables the weight field for
     * decimal numbers, hinted with the unit ("Kilogramos"); any other clears and disables it. Then
     * the keyboard is hidden and the dialog closed.
     */
    static void pick(Activity activity, String rubro, EditText rubroEdit, EditText pesoEdit,
                     TextInputLayout pesoLayout, InputMethodManager imm, AlertDialog dialog) {
        InactivityTimer.getInstance().reset();
        rubroEdit.setText(rubro);
        String tipoPeso = DatabaseProvider.getInstance(activity).getDao().getRubroWeightType(rubro);
        if (tipoPeso != null) {
            pesoEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                    | InputType.TYPE_NUMBER_FLAG_SIGNED);
            pesoLayout.setHint(WordUtils.capitalizeFully(tipoPeso));
            pesoEdit.setEnabled(true);
        } else {
            pesoEdit.setText("");
            pesoLayout.setHint(activity.getString(R.string.peso));
            pesoEdit.setEnabled(false);
        }
        if (imm != null) {
            imm.hideSoftInputFromWindow(rubroEdit.getWindowToken(), 0);
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public RubroHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        return new RubroHolder(view);
    }

    @Override
    public void onBindViewHolder(RubroHolder holder, int position) {
        final String rubro = shown.get(position);
        holder.name.setText(rubro);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pick(activity, rubro, rubroEdit, pesoEdit, pesoLayout, imm, dialog);
            }
        });
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    static class RubroHolder extends RecyclerView.ViewHolder {
        final TextView name;

        RubroHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(android.R.id.text1);
        }
    }
}
