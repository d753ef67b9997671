/*
 * Holds the views of one notification card, found once by id when the holder is built: the title,
 * message and date texts, the share, picture and link images, and two RelativeLayout containers.
 * The adapter then reads these public fields on each bind instead of searching the row again.
 */
package ve.jmtsolutiontechnologyca.veqr.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import ve.jmtsolutiontechnologyca.veqr.R;

public class NotificationViewHolder extends RecyclerView.ViewHolder {
    public CardView cardView;
    public TextView titleText;
    public TextView messageText;
    public  ImageView shareButton;
    public  ImageView pictureImage;
    public RelativeLayout linkLayout;
    public  ImageView linkButton;
    public RelativeLayout questionIndicator;
    public  TextView dateText;

    public NotificationViewHolder(View itemView) {
        super(itemView);
        // Lookups run inside itemView, the row passed in, so every field points only at views of
        // this row. The fields are reused when RecyclerView recycles the holder for another
        // position.
        cardView = (CardView) itemView.findViewById(R.id.cv);
        titleText = (TextView) itemView.findViewById(R.id.textView_title);
        messageText = (TextView) itemView.findViewById(R.id.textView_description);
        shareButton = (ImageView) itemView.findViewById(R.id.imageView_share);
        pictureImage = (ImageView) itemView.findViewById(R.id.imageView_big_img);
        // linkLayout and questionIndicator must be RelativeLayouts in the layout; another view type makes
        // the cast throw ClassCastException.
        linkLayout = (RelativeLayout) itemView.findViewById(R.id.video_lay);
        linkButton = (ImageView) itemView.findViewById(R.id.imageView_play);
        questionIndicator = (RelativeLayout) itemView.findViewById(R.id.question_lay);
        dateText = (TextView)itemView.findViewById(R.id.textView_date);

    }

}
