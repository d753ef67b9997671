/*
 * Lists the chosen drugs, each with its quantity, plus an optional spacer row after the last one.
 * Tapping a quantity opens a number-picker dialog; accepting it writes the value into that Drug
 * and redraws every row. The adapter holds the caller's own list, so additions made by the caller
 * show after refresh(), and removeAt changes the caller's list too. The empty-state view is shown
 * or hidden each time RecyclerView asks for the item count.
 */
package ve.jmtsolutiontechnologyca.veqr.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.lang.reflect.Field;
import java.util.List;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.utilities.QrHelper;
import ve.jmtsolutiontechnologyca.veqr.model.Drug;
import ve.jmtsolutiontechnologyca.veqr.viewholders.DrugViewHolder;
import ve.jmtsolutiontechnologyca.veqr.holders.FooterViewHolder;

public class SelectedDrugAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list, kept as given; every position from 0 to size-1 is a drug row.
     */
    List<Drug> crypto;

    /**
     * When true, one extra row at position size() holds the spacer footer.
     */
    boolean showFooter;

    Activity activity;

    /**
     * Made visible while the list is empty and hidden otherwise; getItemCount does this.
     */
    LinearLayout emptyView;

    QrHelper crypto2;

    public SelectedDrugAdapter(Activity activity, List<Drug> crypto, boolean showFooter, LinearLayout emptyView) {
        this.crypto = crypto;
        this.activity = activity;
        this.showFooter = showFooter;
        this.emptyView = emptyView;

        crypto2 = new QrHelper();
    }

    /*
      This uses java reflection to access the private mSelectionDivider colour
      variable so as to set it to the correct style. If the system fails to obtain
      access to the mSelectionDivider through reflection, the selectionDivider will
      not be set and the app will work as usual.
     */
    private void setDividerColor(NumberPicker picker, int color) {

        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            // Only the first field with this name is replaced, because the loop breaks after it.
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    ColorDrawable colorDrawable = new ColorDrawable(color);
                    // An alpha of 80 out of 255 draws the divider at about 31% opacity.
                    colorDrawable.setAlpha(80);
                    pf.set(picker, colorDrawable);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    private void showQuantityDialog(final Drug drug) {
        LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.drug_cont_layout, null);
        final NumberPicker picker = (NumberPicker) dialogLayout.findViewById(R.id.numberPicker_cont);
        // Quantities range from 1 to 9999 with no wrap-around. A stored quantity outside that
        // range is shown clamped, so 0 shows as 1 and is saved as 1 on accept.
        picker.setMaxValue(9999);
        picker.setMinValue(1);
        picker.setWrapSelectorWheel(false);
        picker.setValue(drug.quantity);
        setDividerColor(picker, this.activity.getResources().getColor(R.color.special_salud));
        ImageButton button = (ImageButton) dialogLayout.findViewById(R.id.button_accept);

        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        // The dialog cannot be cancelled, so the accept button is the only way to close it.
        builder.setView(dialogLayout)
                .setCancelable(false);
        // show() both creates and displays the dialog, and it returns the dialog the button
        // listener later dismisses.
        final AlertDialog dialog = builder.show();


        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The value is read after dismiss; the picker keeps its value, so the order does
                // not change what is stored.
                drug.quantity = picker.getValue();
                // A full redraw is needed because the drug's row position is not tracked here.
                SelectedDrugAdapter.this.notifyDataSetChanged();
            }
        });

    }

    private Drug getItem(int position) {
        // Returns null past the end of the list. This only happens at the footer position, which
        // binds a FooterViewHolder and never calls this.
        return this.crypto.size() > position ? this.crypto.get(position) : null;
    }

    private boolean isFooter(int position) {
        // This position only exists when showFooter adds the extra row; otherwise the last index
        // is size()-1.
        return position == this.crypto.size();
    }

    @Override
    public int getItemCount() {

        if (this.crypto.size() == 0) {
            this.emptyView.setVisibility(View.VISIBLE);
        } else {
            this.emptyView.setVisibility(View.GONE);
        }

        // For example, three drugs with a footer give a count of 4, with the footer at position 3.
        return this.crypto.size() + (this.showFooter ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Drug items use type 1; the optional trailing spacer uses type 2.
        if (isFooter(position)) {
            return 2;
        } else {
            return 1;

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;

        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.drug_list_item, parent, false);
            vh = new DrugViewHolder(v);
        } else if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.space_layout_view, parent, false);
            vh = new FooterViewHolder(v);
        } else {
            // getItemViewType only returns 1 or 2, so this branch marks a type the adapter never
            // produces.
            throw new RuntimeException("there is no type");
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof DrugViewHolder) {
            final Drug drug = getItem(position);
            DrugViewHolder itemHolder = (DrugViewHolder) holder;

            // With no commercial name, the essential name moves up to the title and the second
            // line is blank.
            if (drug.comercialNombre.isEmpty()) {
                itemHolder.title.setText(drug.esencialNombre);
                itemHolder.description.setText("");

            } else {
                itemHolder.title.setText(drug.comercialNombre);
                itemHolder.description.setText(drug.esencialNombre);
            }

            // The quantity text is also the tap target that opens the picker for this drug.
            itemHolder.content.setText(String.valueOf(drug.quantity));

            itemHolder.content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showQuantityDialog(drug);
                }
            });

            // The selection mark from the shared row layout is hidden in this list.
            itemHolder.selectImage.setVisibility(View.GONE);

        } else if (holder instanceof FooterViewHolder) {
            if (this.showFooter) {
                FooterViewHolder itemHolder = (FooterViewHolder) holder;
            }
        }
    }

    /** Redraws every row from the list, e.g. after the caller changed it. */
    public void refresh() {
        notifyDataSetChanged();
    }

    /** Removes the drug at position from the list this adapter shows. */
    public void removeAt(int position) {
        // notifyItemRemoved lets RecyclerView animate just that row instead of redrawing all of
        // them.
        this.crypto.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

}
