/*
 * Caches the views of one card row: the title, description and content texts, a content image and
 * four indicator images. Each is looked up by id in the constructor so the adapter can set them
 * directly on every rebind.
 */
package ve.jmtsolutiontechnologyca.veqr.viewholders;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ve.jmtsolutiontechnologyca.veqr.R;

public class ItemViewHolder2 extends RecyclerView.ViewHolder {
    public CardView cardView;
    public TextView title;
    public TextView description;
    public  TextView content;
    public  ImageView contentImage;
    public ImageView indList;
    public ImageView indGps;
    public ImageView indConnect;
    public ImageView indTraffic;

    /**
     * The four ind images come from four distinct ids. If the layout lacks any of them,
     * findViewById returns null and that field stays null, so Java code that calls a method on it
     * throws NullPointerException.
     */
    public ItemViewHolder2(View itemView) {
        super(itemView);
        cardView = (CardView) itemView.findViewById(R.id.cv);
        title = (TextView) itemView.findViewById(R.id.textView_title);
        description = (TextView) itemView.findViewById(R.id.textView_description);
        content = (TextView) itemView.findViewById(R.id.textView_cont);
        contentImage = (ImageView) itemView.findViewById(R.id.imageView_cont);
        indList = (ImageView) itemView.findViewById(R.id.imageView_ind_list);
        indGps= (ImageView) itemView.findViewById(R.id.imageView_ind_gps);
        indConnect= (ImageView) itemView.findViewById(R.id.imageView_ind_connect);
        indTraffic= (ImageView) itemView.findViewById(R.id.imageView_ind_traffic);

    }

}
