package ve.jmtsolutiontechnologyca.veqr.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import ve.jmtsolutiontechnologyca.veqr.R;

/**
 * Clase del View de espaciado de un {@link RecyclerView}
 */
public class SpaceHolder extends RecyclerView.ViewHolder{
    /**Seccion de espaciado*/
    public LinearLayout spaceView;

    public SpaceHolder(View itemView){
        super(itemView);
        // R.id.spaceView must be a LinearLayout in the spacing layout, or this cast throws
        // ClassCastException.
        spaceView= (LinearLayout) itemView.findViewById(R.id.spaceView);
    }
}
