/*
 * Keeps the card, the name and cedula texts, the option image, a LinearLayout and the content text
 * of one list row, each found once by id, for the adapter to fill for each position.
 */
package ve.jmtsolutiontechnologyca.veqr.viewholders;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ve.jmtsolutiontechnologyca.veqr.R;

public class ItemViewHolder extends RecyclerView.ViewHolder {
    public CardView cardView;
    public TextView name;
    public TextView cedula;
    public ImageView option;
    public LinearLayout contLinearLay;
    public TextView content;


    /**
     * The content text and the LinearLayout cont_linearLay are cached as separate fields, giving
     * the adapter one handle on the text and another on that layout.
     */
    public ItemViewHolder(View itemView) {
        super(itemView);
        cardView = (CardView) itemView.findViewById(R.id.cv);
        name = (TextView) itemView.findViewById(R.id.textView_name);
        cedula = (TextView) itemView.findViewById(R.id.textView_cedula);
        option = (ImageView) itemView.findViewById(R.id.imageView_option);
        contLinearLay = (LinearLayout) itemView.findViewById(R.id.cont_linearLay);
        content = (TextView) itemView.findViewById(R.id.textView_cont);
    }


}
