/*
 * Caches the six child views of one header row, found by id in the itemView passed to the
 * constructor, so a RecyclerView adapter can set the title, subtitle, count and icons without
 * searching the view tree on every bind.
 */
package ve.jmtsolutiontechnologyca.veqr.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ve.jmtsolutiontechnologyca.veqr.R;

public class HeaderViewHolder extends RecyclerView.ViewHolder {
    public TextView titleText;
    public TextView subtitleText;
    public ImageView icon;
    public  TextView countText;
    public ImageView typeIcon;
    public ImageView menuButton;


    /**
     * The constructor runs once per inflated row, and RecyclerView reuses the holder, so these
     * lookups are not repeated when the row is rebound to another position.
     */
    public HeaderViewHolder(View itemView) {
        super(itemView);
        titleText = (TextView) itemView.findViewById(R.id.textView_option_main);
        subtitleText = (TextView) itemView.findViewById(R.id.textView_description);
        icon = (ImageView) itemView.findViewById(R.id.imageView_back);
        countText = (TextView) itemView.findViewById(R.id.textView_cont);
        typeIcon = (ImageView) itemView.findViewById(R.id.imageView_cont);
        menuButton = (ImageView) itemView.findViewById(R.id.imageView_option);

    }


}
