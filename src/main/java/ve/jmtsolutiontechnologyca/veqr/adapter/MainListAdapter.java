/*
 * Shows register types as cards in a RecyclerView, optionally followed by one empty spacer row,
 * and opens a screen when a card is tapped. getItemCount adds the spacer slot when showFooter is
 * set. getItemViewType marks the slot at index items.size() as type 2 and every other slot as type
 * 1, and onCreateViewHolder inflates the card or spacer layout to match. onBindViewHolder styles
 * each card by its kind and, for kind 2, by its id, then installs a tap listener. For kind 2 the
 * tap looks up the stored RegisterModel, may stop on a location check, and then picks the bonus,
 * health, special-flow or register-list screen, in that order.
 */
package ve.jmtsolutiontechnologyca.veqr.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.activities.InfoActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.special.anidado.InfoAnidadoActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.special.bonoJuguete.BonoJuguete;
import ve.jmtsolutiontechnologyca.veqr.activities.special.bonoNinoJesus.BonoNinoJesus;
import ve.jmtsolutiontechnologyca.veqr.activities.special.dosQRCCQ.InfoCCQActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.special.electrodomesticos.asignacion.InfoEntregaVipActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.special.electrodomesticos.entrega.InfoEntregaActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.special.electrodomesticos.informacion.InfoElectrodomesticosActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.special.electrodomesticos.recepcion.InfoRecepcionActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.special.general.InfoGeneralActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.special.registroFamilias.Familia;
import ve.jmtsolutiontechnologyca.veqr.utilities.QrHelper;
import ve.jmtsolutiontechnologyca.veqr.holders.FooterViewHolder;
import ve.jmtsolutiontechnologyca.veqr.location.LocationTracker;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterType;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.viewholders.MainViewHolder;

public class MainListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held by reference, not copied: the adapter reads the caller's list on every count and bind,
     * so a change to it must be followed by a notify call before the RecyclerView redraws.
     */
    List<RegisterType> items;
    /**
     * Supplies string resources, colors and preferences, and is the context that starts every
     * screen opened by a tap.
     */
    Activity activity;
    /**
     * When true, one spacer row follows the last card.
     */
    boolean showFooter;
    /**
     * Only read in the tap handler, to get the "bono_show" and "salud_show" preference strings.
     */
    QrHelper utils;

    public MainListAdapter(Activity activity,List<RegisterType> items, boolean showFooter) {
        this.items = items;
        this.activity = activity;
        this.showFooter = showFooter;
        utils = new QrHelper();

    }

    /**
     * Returns null only for positions at or past the end of items, which is the spacer slot.
     * Binding calls it just for card holders, and those are created for type 1 slots below
     * items.size().
     */
    private RegisterType getItem(int position) {
        if (position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    /**
     * The spacer slot is the index one past the last card. For example, 3 items with the footer on
     * give 4 slots, and slot 3 is the spacer. With the footer off the count equals items.size(),
     * so this never matches a requested position.
     */
    private boolean isSpaceItem(int position) {
        return position == items.size();
    }

    @Override
    public int getItemCount() {
        // An empty list with the footer on still yields one row, the spacer alone.
        return items.size() + (showFooter ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return isSpaceItem(position) ? 2 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        // Type 1 inflates a card and type 2 the spacer, matching getItemViewType. Any other value
        // throws, which can only happen if those two methods fall out of step.
        if (viewType == 1) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_list_item, parent, false);
            viewHolder = new MainViewHolder(itemView);
        } else if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.space_layout_view, parent, false);
            viewHolder = new FooterViewHolder(v);
        } else {
            throw new RuntimeException("there is no type");
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final RegisterType item;
        // Binding goes by holder class rather than by position, so a spacer holder never reaches
        // getItem.
        if (holder instanceof MainViewHolder) {
            // item is final because the tap listener below captures it.
            item = getItem(position);
            ((MainViewHolder) holder).subtitleText.setText(item.title);
            ((MainViewHolder) holder).summaryText.setText(item.description);
            ((MainViewHolder) holder).subtitleText.setTextColor(Color.WHITE);
            ((MainViewHolder) holder).summaryText.setTextColor(Color.WHITE);
            // Both texts were just reset to white because the health branch below recolors them
            // and holders are recycled. Each case also sets the mask, background, icon area and
            // decoration explicitly for the same reason. A kind other than 0, 1 or 2 matches no
            // case and keeps whatever the recycled holder showed.
            switch(item.kind) {
                case 0:
                    ((MainViewHolder) holder).maskImage.setImageResource(R.drawable.global_mask);
                    ((MainViewHolder) holder).maskImage.setVisibility(View.VISIBLE);
                    ((MainViewHolder) holder).background.setBackgroundResource(R.drawable.background_radius_global);
                    ((MainViewHolder) holder).iconLayout.setVisibility(View.GONE);
                    ((MainViewHolder) holder).decorationImage.setVisibility(View.GONE);
                    break;
                // Same layout as kind 0, with the personal drawables.
                case 1:
                    ((MainViewHolder) holder).maskImage.setImageResource(R.drawable.personal_mask);
                    ((MainViewHolder) holder).maskImage.setVisibility(View.VISIBLE);
                    ((MainViewHolder) holder).background.setBackgroundResource(R.drawable.background_radius_personal);
                    ((MainViewHolder) holder).iconLayout.setVisibility(View.GONE);
                    ((MainViewHolder) holder).decorationImage.setVisibility(View.GONE);
                    break;
                // Kind 2 first sets the special defaults. The id checks below may then swap in an
                // icon, a decoration and another background, and hide the mask.
                case 2:
                    ((MainViewHolder) holder).maskImage.setImageResource(R.drawable.special_mask);
                    ((MainViewHolder) holder).maskImage.setVisibility(View.VISIBLE);
                    ((MainViewHolder) holder).decorationImage.setVisibility(View.GONE);
                    ((MainViewHolder) holder).background.setBackgroundResource(R.drawable.background_radius_special);
                    // Special cards are recognised by exact, case-sensitive equality of their id
                    // with string resources. Changing one of those strings sends the card
                    // into the final default branch.
                    if (item.id.contentEquals(activity.getString(R.string.s_tri))) {
                        ((MainViewHolder) holder).iconLayout.setVisibility(View.VISIBLE);
                        ((MainViewHolder) holder).iconImage.setImageResource(R.drawable.tricolor_ico);
                        ((MainViewHolder) holder).maskImage.setVisibility(View.GONE);
                    }
                    else if (item.id.contentEquals(activity.getString(R.string.s_bono))) {
                        ((MainViewHolder) holder).iconLayout.setVisibility(View.VISIBLE);
                        ((MainViewHolder) holder).iconImage.setImageResource(R.drawable.bono_ico);
                        ((MainViewHolder) holder).decorationImage.setImageResource(R.drawable.bells);
                        ((MainViewHolder) holder).decorationImage.setVisibility(View.VISIBLE);
                        ((MainViewHolder) holder).background.setBackgroundResource(R.drawable.background_radius_special_bono);
                        ((MainViewHolder) holder).maskImage.setVisibility(View.GONE);
                    }
                    else if (item.id.contentEquals(activity.getString(R.string.s_sal_r)) || item.id.contentEquals(activity.getString(R.string.s_sal_e))) {
                        ((MainViewHolder) holder).subtitleText.setTextColor(activity.getResources().getColor(R.color.special_salud));
                        ((MainViewHolder) holder).summaryText.setTextColor(activity.getResources().getColor(R.color.special_salud));
                        ((MainViewHolder) holder).iconLayout.setVisibility(View.VISIBLE);
                        ((MainViewHolder) holder).iconImage.setImageResource(R.drawable.salud_ico);
                        ((MainViewHolder) holder).background.setBackgroundResource(R.drawable.background_radius_special_salud);
                        ((MainViewHolder) holder).maskImage.setVisibility(View.GONE);
                    }
                    else {
                        ((MainViewHolder) holder).iconLayout.setVisibility(View.GONE);
                        ((MainViewHolder) holder).maskImage.setVisibility(View.VISIBLE);
                    }
                    break;
            }
            ((MainViewHolder) holder).container.setOnClickListener(new View.OnClickListener(){
                // A new listener replaces the old one on every bind and closes over this bind's
                // item, so a recycled card never routes with an item it showed before.
                @Override
                public void onClick(View v) {
                    // A tap routes by mode. Modes 0 and 1 always open the register list, passing
                    // the RegisterType item as "register_type".
                    switch(item.kind) {
                        // Kinds 0 and 1 start the same action with the same extra.
                        case 0:
                            Intent broad = new Intent("veqr.RegisterListActivity");
                            broad.putExtra("register_type", item);
                            activity.startActivity(broad);
                            break;
                        case 1:
                            Intent reg = new Intent("veqr.RegisterListActivity");
                            reg.putExtra("register_type", item);
                            activity.startActivity(reg);
                            break;
                        case 2:
                            //check whether the account needs location and whether it is available
                            RegisterModel registerModel = DatabaseProvider.getInstance(activity).getDao().getRegisterModel(item.id);
                            if(registerModel!=null) {
                                // When the gps flag is 1 and location is unavailable, a dialog is
                                // shown and break leaves the switch, so no screen opens.
                                if (registerModel.config.gps == 1) {
                                    // Built only for registers whose config.gps is 1. isReady
                                    // decides whether the screen may open.
                                    LocationTracker gps = new LocationTracker(activity);
                                    if (!gps.isReady()) {
                                        gps.showGpsDisabledDialog(null);
                                        break;
                                    }
                                }
                            }
                            //Check which view to use: SIMPLE | QR
                            if(registerModel != null && registerModel.id.contentEquals(activity.getString(R.string.s_bono))){
                                // The bonus card's screen depends on the "bono_show" preference:
                                // exactly "1" opens the QR variant, and any other string opens the
                                // plain one. Only the model id is passed, so the opened screen has
                                // to load everything else itself.
                                Intent i = null;
                                if(utils.getPrefString(activity,"bono_show").contentEquals("1")){
                                    i = new Intent("veqr.BonoNavidadQR");
                                }
                                else{
                                    i = new Intent("veqr.BonoNavidad");
                                }
                                i.putExtra("registerModelId", registerModel.id);
                                activity.startActivity(i);
                            }
                            else if(registerModel != null && (registerModel.id.contentEquals(activity.getString(R.string.s_sal_r)) ||
                                    registerModel.id.contentEquals(activity.getString(R.string.s_sal_e)))){
                                // Both health ids share this branch. A "salud_show" value equal to
                                // "1" picks the QR variant; otherwise the plain screen opens.
                                Intent i = null;
                                if(utils.getPrefString(activity,"salud_show").contentEquals("1")){
                                    i = new Intent("veqr.SaludQR");
                                }
                                else{
                                    i = new Intent("veqr.Salud");
                                }
                                i.putExtra("registerModelId", registerModel.id);
                                activity.startActivity(i);
                            }
                            else if(registerModel != null && specialScreen(registerModel) != null){
                                // Registers whose id or config names their own flow open its first screen.
                                Intent i = new Intent(activity, specialScreen(registerModel));
                                i.putExtra("registerModelId", registerModel.id);
                                activity.startActivity(i);
                            }
                            else{
                                // Reached for a null model and for any model that matches none of
                                // the branches above. It opens the register list, as kinds 0 and 1
                                // do.
                                Intent custom = new Intent("veqr.RegisterListActivity");
                                custom.putExtra("register_type", item);
                                activity.startActivity(custom);
                            }
                            break;
                    }
                }
            });
        } else {
            // The spacer row shows its inflated layout as is and binds no data.
            if (holder instanceof FooterViewHolder) {
                if (showFooter) {
                    FooterViewHolder spaceHolder = (FooterViewHolder) holder;
                }
            }

        }
    }

    /**
     * The first screen of a special register's own flow, like the bonus and health cards: by id
     * (familia, mercado, the toy and Nino Jesus bonuses, the four appliance flows) or by the config
     * its flow reads (id_padre: nested heads; ccq: two-QR families; gurl: the general scanner's
     * payload URL). Null for a plain register.
     */
    private Class<?> specialScreen(RegisterModel registerModel) {
        // Checks run in a fixed order and the first match wins. The eight id comparisons come
        // before any config test, so a register with a special id opens that screen even when its
        // config would also match. config.id_padre and config.gurl must be non-null, because
        // isEmpty is called on them.
        String id = registerModel.id;
        if (id.contentEquals(activity.getString(R.string.familia))) return Familia.class;
        if (id.contentEquals(activity.getString(R.string.mercado))) return InfoActivity.class;
        if (id.contentEquals(activity.getString(R.string.s_juguete))) return BonoJuguete.class;
        if (id.contentEquals(activity.getString(R.string.s_nino_jesus))) return BonoNinoJesus.class;
        if (id.contentEquals(activity.getString(R.string.s_electro_info))) return InfoElectrodomesticosActivity.class;
        if (id.contentEquals(activity.getString(R.string.s_electro_entrega))) return InfoEntregaActivity.class;
        if (id.contentEquals(activity.getString(R.string.s_electro_recepcion))) return InfoRecepcionActivity.class;
        if (id.contentEquals(activity.getString(R.string.s_electro_vip))) return InfoEntregaVipActivity.class;
        // Among the config tests, id_padre comes before ccq and ccq before gurl. For example, a
        // config with a non-empty id_padre and ccq 2 opens InfoAnidadoActivity, while ccq 0 with a
        // non-empty gurl opens InfoGeneralActivity.
        if (!registerModel.config.id_padre.isEmpty()) return InfoAnidadoActivity.class;
        if (registerModel.config.ccq > 0) return InfoCCQActivity.class;
        if (!registerModel.config.gurl.isEmpty()) return InfoGeneralActivity.class;
        return null;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Only delegates to the superclass.
        super.onAttachedToRecyclerView(recyclerView);
    }

}
