package ve.jmtsolutiontechnologyca.veqr.utilities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ve.jmtsolutiontechnologyca.veqr.R;

/**
 * Spinner adapter that draws both the closed view and the drop-down rows with the same
 * gender_spinner_row layout, taking each row's text from items.
 */
public class GenderSpinnerAdapter extends ArrayAdapter<String> {
    Context context;
    List<String> items;

    public GenderSpinnerAdapter(Context context, int resource, List<String> items, String s) {
        super(context, resource, items);
        this.context = context;
        this.items = items;
    }

    /**
     * Inflates a new row on every call and never reuses aux. Position must be a valid index into
     * items.
     */
    public View inflateRow(int position, View aux, ViewGroup parent){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View item = inflater.inflate(R.layout.gender_spinner_row, parent, false);
        TextView text = (TextView) item.findViewById(R.id.spinner_text);
        text.setText(items.get(position));
        return item;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return inflateRow(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        notifyDataSetChanged();
        return inflateRow(position, convertView, parent);
    }
}
