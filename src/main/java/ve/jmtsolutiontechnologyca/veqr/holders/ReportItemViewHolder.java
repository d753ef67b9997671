package ve.jmtsolutiontechnologyca.veqr.holders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ve.jmtsolutiontechnologyca.veqr.R;

/**
 * One filed product of the market report list (ReportListAdapter): its description, barcode,
 * rubro and price. Only these rows can be swiped away in ReporteMercadoListActivity.
 */
public class ReportItemViewHolder extends RecyclerView.ViewHolder {
    public TextView descriptionText;
    public TextView codeText;
    public TextView rubroText;
    public TextView priceText;

    public ReportItemViewHolder(View itemView) {
        super(itemView);
        descriptionText = itemView.findViewById(R.id.textView_descripcion);
        codeText = itemView.findViewById(R.id.textView_code);
        rubroText = itemView.findViewById(R.id.textView_rubro);
        priceText = itemView.findViewById(R.id.textView_precio);
    }
}
