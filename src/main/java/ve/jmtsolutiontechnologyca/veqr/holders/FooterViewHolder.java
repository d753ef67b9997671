package ve.jmtsolutiontechnologyca.veqr.holders;

import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import ve.jmtsolutiontechnologyca.veqr.R;

/**
 * Clase del View de espaciado de un {@link RecyclerView}
 */
public class FooterViewHolder extends RecyclerView.ViewHolder{
    /**Seccion de espaciado*/
    public LinearLayout spaceView;

    public FooterViewHolder(View itemView){
        super(itemView);
        // R.id.spaceView must be a LinearLayout in the spacing layout, or this cast throws
        // ClassCastException.
        spaceView= (LinearLayout) itemView.findViewById(R.id.spaceView);
    }
}
