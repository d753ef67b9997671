/*
 * Holds references to the views of one content card, looked up once by id when the holder is
 * created and then read directly by the adapter each time the card is bound to new data.
 */
package ve.jmtsolutiontechnologyca.veqr.viewholders;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ve.jmtsolutiontechnologyca.veqr.R;

public class ContentViewHolder extends RecyclerView.ViewHolder {
    public CardView cardView;
    public RelativeLayout contentLay;
    public TextView name;
    public TextView description;
    public ImageView back;
    public LinearLayout specialLay;
    public ImageView special;
    public ImageView rightTopOut;


    /**
     * Each lookup searches itemView and its descendants. An id missing from the inflated layout
     * leaves its field null, and a view whose class differs from the cast makes construction throw
     * ClassCastException.
     */
    public ContentViewHolder(View itemView) {
        super(itemView);
        cardView = (CardView) itemView.findViewById(R.id.cv);
        contentLay = (RelativeLayout) itemView.findViewById(R.id.contentLay);
        name = (TextView) itemView.findViewById(R.id.textView_name);
        description = (TextView) itemView.findViewById(R.id.textView_description);
        back = (ImageView) itemView.findViewById(R.id.imageView_back);
        specialLay = (LinearLayout) itemView.findViewById(R.id.imageView_special_Lay);
        special = (ImageView) itemView.findViewById(R.id.imageView_special);
        rightTopOut = (ImageView) itemView.findViewById(R.id.imageView_right_top_out);

    }


}
