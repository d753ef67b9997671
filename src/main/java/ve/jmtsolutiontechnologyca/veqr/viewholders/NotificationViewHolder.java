package ve.jmtsolutiontechnologyca.veqr.viewholders;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ve.jmtsolutiontechnologyca.veqr.R;

/**
 * Views of one notification card, cached at inflation so rebinding a recycled row does no tree
 * search.
 */
public class NotificationViewHolder extends RecyclerView.ViewHolder {
    public CardView cardView;
    public TextView title;
    public TextView description;
    public  ImageView shareImage;
    public  ImageView bigImage;
    public RelativeLayout videoLay;
    public  ImageView playImage;
    public RelativeLayout questionLay;
    public  TextView date;

    public NotificationViewHolder(View itemView) {
        super(itemView);
        cardView = (CardView) itemView.findViewById(R.id.cv);
        title = (TextView) itemView.findViewById(R.id.textView_title);
        description = (TextView) itemView.findViewById(R.id.textView_description);
        shareImage = (ImageView) itemView.findViewById(R.id.imageView_share);
        bigImage = (ImageView) itemView.findViewById(R.id.imageView_big_img);
        // videoLay and questionLay must be RelativeLayouts in the layout; another view type makes
        // the cast throw ClassCastException.
        videoLay = (RelativeLayout) itemView.findViewById(R.id.video_lay);
        playImage = (ImageView) itemView.findViewById(R.id.imageView_play);
        questionLay = (RelativeLayout) itemView.findViewById(R.id.question_lay);
        // Ids absent from the layout yield null fields.
        date = (TextView)itemView.findViewById(R.id.textView_date);

    }

}
