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
 * Spinner and dialog-list adapter that draws both the closed view and the drop-down rows with the
 * row layout it is given (a layout with a spinner_text TextView), taking each row's text from items.
 */
public class SpinnerAdapter extends ArrayAdapter<String> {
    Context context;
    List<String> items;
    int resource;

    public SpinnerAdapter(Context context, int resource, List<String> items, String s) {
        super(context, resource, items);
        this.context = context;
        this.items = items;
        this.resource = resource;
    }

    /**
     * Inflates a new row on every call and never reuses aux. Position must be a valid index into
     * items.
     */
    public View inflateRow(int position, View aux, ViewGroup parent){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View item = inflater.inflate(resource, parent, false);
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
