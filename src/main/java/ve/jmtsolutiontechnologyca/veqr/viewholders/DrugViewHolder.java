/*
 * Caches a card, two texts, a selection image and a content text from one row view, so an adapter
 * can set them on each bind without calling findViewById again.
 */
package ve.jmtsolutiontechnologyca.veqr.viewholders;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ve.jmtsolutiontechnologyca.veqr.R;

public class DrugViewHolder extends RecyclerView.ViewHolder {
    public CardView cardView;
    public TextView title;
    public TextView description;
    public ImageView selectImage;
    public TextView content;


    /**
     * The fields are assigned only here and are public, so the adapter reads and updates them
     * directly.
     */
    public DrugViewHolder(View itemView) {
        super(itemView);
        cardView = (CardView) itemView.findViewById(R.id.cv);
        title = (TextView) itemView.findViewById(R.id.textView_title);
        description = (TextView) itemView.findViewById(R.id.textView_description);
        selectImage = (ImageView) itemView.findViewById(R.id.imageView_select);
        content = (TextView) itemView.findViewById(R.id.textView_cont);

    }


}
