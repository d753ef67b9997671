package ve.jmtsolutiontechnologyca.veqr.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ve.jmtsolutiontechnologyca.veqr.R;

/**
 * Views of one main-menu card (R.layout.main_list_item), bound by MainListAdapter: the two texts,
 * the card background, the mask over it, the round icon of a special card with its frame, the
 * decoration image, and the container that takes the tap.
 */
public class MainViewHolder extends RecyclerView.ViewHolder {
    public TextView subtitleText;
    public TextView summaryText;
    public ImageView maskImage;
    public RelativeLayout background;
    public RelativeLayout iconLayout;
    public ImageView decorationImage;
    public ImageView iconImage;
    public RelativeLayout container;

    public MainViewHolder(View itemView) {
        super(itemView);
        subtitleText = (TextView) itemView.findViewById(R.id.main_item_subtitle);
        summaryText = (TextView) itemView.findViewById(R.id.main_item_summary);
        maskImage = (ImageView) itemView.findViewById(R.id.main_item_mask);
        background = (RelativeLayout) itemView.findViewById(R.id.main_item_background);
        iconLayout = (RelativeLayout) itemView.findViewById(R.id.main_item_icon_layout);
        decorationImage = (ImageView) itemView.findViewById(R.id.main_item_decoration);
        iconImage = (ImageView) itemView.findViewById(R.id.main_item_icon);
        container = (RelativeLayout) itemView.findViewById(R.id.main_item_container);
    }
}
