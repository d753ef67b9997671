package ve.jmtsolutiontechnologyca.veqr.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ve.jmtsolutiontechnologyca.veqr.R;

/**
 * Header row views, looked up once per inflated item; the lookups search only inside itemView, so
 * ids shared with other rows don't clash.
 */
public class HeaderViewHolder extends RecyclerView.ViewHolder {
    public TextView optionMain;
    public TextView description;
    public ImageView back;
    public  TextView content;
    public ImageView contentImage;
    public ImageView option;


    public HeaderViewHolder(View itemView) {
        super(itemView);
        // Each cast must match the layout's view type.
        optionMain = (TextView) itemView.findViewById(R.id.textView_option_main);
        description = (TextView) itemView.findViewById(R.id.textView_description);
        back = (ImageView) itemView.findViewById(R.id.imageView_back);
        content = (TextView) itemView.findViewById(R.id.textView_cont);
        contentImage = (ImageView) itemView.findViewById(R.id.imageView_cont);
        option = (ImageView) itemView.findViewById(R.id.imageView_option);

    }


}
