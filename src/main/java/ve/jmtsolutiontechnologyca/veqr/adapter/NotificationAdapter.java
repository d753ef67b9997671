package ve.jmtsolutiontechnologyca.veqr.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ve.jmtsolutiontechnologyca.veqr.Activities.NotificationQuestionActivity;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.utilities.QrHelper;
import ve.jmtsolutiontechnologyca.veqr.executor.RequestQueue;
import ve.jmtsolutiontechnologyca.veqr.model.Contact;
import ve.jmtsolutiontechnologyca.veqr.model.LoadTask;
import ve.jmtsolutiontechnologyca.veqr.model.NotificationItem;
import ve.jmtsolutiontechnologyca.veqr.model.QueuedRequest;
import ve.jmtsolutiontechnologyca.veqr.model.Report;
import ve.jmtsolutiontechnologyca.veqr.model.Zone;
import ve.jmtsolutiontechnologyca.veqr.net.FormClient;
import ve.jmtsolutiontechnologyca.veqr.viewholders.HeaderViewHolder;
import ve.jmtsolutiontechnologyca.veqr.viewholders.NotificationViewHolder;

/**
 * Lists notifications, with a header row at position 0 only when header is non-null. Every
 * notification position is shifted by one when the header is present.
 */
public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    List<NotificationItem> notifications;
    Zone header;
    Context context;
    LinearLayout emptyView;
    QrHelper utils;
    Report session;

    public NotificationAdapter(Context activity, Zone header, List<NotificationItem> notifications, LinearLayout emptyView) {
        this.notifications = notifications;
        this.header = header;
        this.context = activity;
        this.emptyView = emptyView;
        utils = new QrHelper();
        // The session is parsed once here from the stored "tkf" value after Base64 decoding.
        // buildRequest reads session.url from this copy, so a session stored later is not seen by
        // this adapter.
        session = utils.parseCitizen(QrHelper.base64Decode(utils.getPrefString(activity,"tkf")));
    }

    /**
     * Tags are replaced by spaces, not removed, and so are &nbsp; and &amp; (for example "a&amp;b"
     * becomes "a b"). Other entities stay as they are.
     */
    private String stripHtml(String html) {
        String text =  html.replaceAll("<(.*?)\\>", " ");
        // The pattern ends in a literal newline, so a '<' with no '>' before the end of its line
        // is replaced, together with the line break, by one space.
        text =  text.replaceAll("<(.*?)\\\n", " ");
        // Only the first match is replaced: the text before the first remaining '>' on its line,
        // together with that '>', becomes one space.
        text =  text.replaceFirst("(.*?)\\>", " ");
        text =  text.replaceAll("&nbsp;", " ");
        text =  text.replaceAll("&amp;", " ");
        return text;
    }

    private void shareText(Context context, String content) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, content);
        // When no app can take the share, the error is ignored. The share registration queued
        // after this call is still sent.
        try {
            context.startActivity(Intent.createChooser(shareIntent, "Compartir"));
        } catch (ActivityNotFoundException ex) {

        }
    }

    /**
     * Maps an adapter position to a list index, so with a header position 3 reads
     * notifications[2]. It is only reached for notification rows, never for position 0 when there
     * is a header.
     */
    private NotificationItem getItem(int position) {
        int index = header != null ? position - 1 : position;
        return notifications.get(index);
    }

    private boolean isHeaderPosition(int position) {
        return header != null && position == 0;
    }

    @Override
    public int getItemCount() {
        int extra = header != null ? 1 : 0;
        int objectsCount = notifications.size() + extra;
        // With a header the count is at least 1, so the empty view only shows when there is no
        // header and no notifications.
        if(objectsCount == 0){
            emptyView.setVisibility(View.VISIBLE);
        }
        else{
            emptyView.setVisibility(View.GONE);
        }
        return objectsCount;
    }

    @Override
    public int getItemViewType(int position) {
        return isHeaderPosition(position) ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if (header != null && viewType == 0) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.register_header, parent, false);
            viewHolder = new HeaderViewHolder(itemView);
        } else if (viewType == 1){
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_list_item, parent, false);
            viewHolder = new NotificationViewHolder(itemView);
        } else {
            throw new RuntimeException("there is no type");
        }
        return viewHolder;
    }

    /**
     * Blocks until FormClient.post returns. screenname is "P" followed by session.url, and the
     * token is built from that same url and "P". It is called from RequestTask.load, not during
     * binding.
     */
    public Contact buildRequest(String url, String id){
        Map<String, String> nameValuePairs = new HashMap<String, String>();
        nameValuePairs.put("screenname", "P"+session.url);
        nameValuePairs.put("token",utils.buildSignature(context,session.url,"P"));
        nameValuePairs.put("current_timestamp",utils.getLastTimestamp());
        nameValuePairs.put("id",id);
        return new FormClient().post(url, nameValuePairs);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final NotificationItem item;
        if (holder instanceof HeaderViewHolder) {
            // minLevel is used as a text color and maxLevel as a drawable resource id.
            if(header != null){
                ((HeaderViewHolder) holder).titleText.setText(header.name);
                ((HeaderViewHolder) holder).titleText.setTextColor(header.minLevel);
                ((HeaderViewHolder) holder).descriptionText.setText(header.description);
                ((HeaderViewHolder) holder).iconImage.setImageResource(header.maxLevel);
                ((HeaderViewHolder) holder).iconImage.setVisibility(View.VISIBLE);
                ((HeaderViewHolder) holder).extraView.setVisibility(View.GONE);
                ((HeaderViewHolder) holder).countText.setText(String.valueOf(notifications.size()));
                // weight 0 draws the count in the primary dark color with the alert icon, and
                // weight 1 uses the header color. Any other value keeps the recycled view's count
                // styling.
                switch(header.weight){
                    case 0:
                        ((HeaderViewHolder) holder).countText.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
                        ((HeaderViewHolder) holder).countIcon.setImageResource(R.drawable.alert);
                        break;
                    case 1:
                        ((HeaderViewHolder) holder).countText.setTextColor(header.minLevel);
                        ((HeaderViewHolder) holder).countIcon.setImageResource(R.drawable.user_cont_notification);
                        break;
                }
            }

        } else {
            if (holder instanceof NotificationViewHolder) {
                item = getItem(position);
                // A date that fails to format hides the date field instead of failing the whole
                // row.
                if(item.date!=null && !item.date.isEmpty()) {
                    try {
                        ((NotificationViewHolder) holder).dateText.setVisibility(View.VISIBLE);
                        ((NotificationViewHolder) holder).dateText.setText(utils.formatDateTime(item.date));
                    }
                    catch(Exception e){
                        ((NotificationViewHolder) holder).dateText.setVisibility(View.GONE);
                    }
                }
                else{
                    ((NotificationViewHolder) holder).dateText.setVisibility(View.GONE);
                }
                ((NotificationViewHolder) holder).titleText.setText(item.title);
                // htmlMessage wins unless it is empty. It must be non-null here and in the share
                // handler, because isEmpty is called on it.
                final String html = item.htmlMessage.isEmpty() ? item.message : item.htmlMessage;
                ((NotificationViewHolder) holder).messageText.setText(Html.fromHtml(html));
                // shareMode 0 hides the share button and 1 shows it and wires it. Other values
                // leave the button as the recycled view had it.
                switch(item.shareMode){
                    case 0:
                        ((NotificationViewHolder) holder).shareButton.setVisibility(View.GONE);
                        break;
                    case 1:
                        ((NotificationViewHolder) holder).shareButton.setVisibility(View.VISIBLE);
                        ((NotificationViewHolder) holder).shareButton.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View v) {
                                //Show share window
                                String content = item.title;
                                if(!item.htmlMessage.isEmpty()) {
                                    content+="\n"+item.htmlMessage;
                                }
                                else{
                                    content+="\n"+item.message;
                                }
                                // Only the title and body are stripped. extraText and url are
                                // appended afterwards so the tag removal never alters them.
                                content = stripHtml(content);
                                if(item.extraText!=null && !item.extraText.isEmpty()){
                                    content+="\n"+item.extraText;
                                }
                                if(item.url!=null && !item.url.isEmpty()){
                                    content+="\n"+item.url;
                                }
                                shareText(context, content);

                                //Register the share of this message with the service
                                final RequestQueue queue = RequestQueue.getInstance();
                                // The arguments after the priority follow buildRequest's order:
                                // the endpoint URL, then the notification id as a string.
                                QueuedRequest queued = new QueuedRequest(new RequestTask(),"RVNotificationAdapter"+item.id, QueuedRequest.Priority.MEDIUM, context.getResources().getString(R.string.service_url)+"mensajes/registro/compartir", String.valueOf(item.id));
                                queue.enqueue(queued);
                            }
                        });
                        break;
                }
                //Check if it has question
                if(item.question !=null && !item.question.isEmpty()){
                    ((NotificationViewHolder) holder).shareButton.setVisibility(View.GONE);
                    ((NotificationViewHolder) holder).questionIndicator.setVisibility(View.VISIBLE);
                    // A question takes over the whole row as its tap target and hides the share
                    // button even when shareMode is 1.
                    holder.itemView.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            Intent mintent = new Intent(context, NotificationQuestionActivity.class);
                            mintent.putExtra("notification_id", item.id);
                            context.startActivity(mintent);
                        }
                    });
                }
                else{
                    ((NotificationViewHolder) holder).messageText.setMovementMethod(LinkMovementMethod.getInstance());
                    ((NotificationViewHolder) holder).questionIndicator.setVisibility(View.GONE);
                    // The share button is shown again here because the question branch of a
                    // recycled row may have hidden it.
                    if(item.shareMode==1){
                        ((NotificationViewHolder) holder).shareButton.setVisibility(View.VISIBLE);
                    }
                }

                // A link takes precedence over the picture's tap action, which is only wired when
                // url is empty.
                if(item.url!=null && !item.url.isEmpty()){
                    ((NotificationViewHolder) holder).linkLayout.setVisibility(View.VISIBLE);
                    ((NotificationViewHolder) holder).linkButton.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(item.url));
                            context.startActivity(browser);
                        }
                    });
                }
                else{
                    ((NotificationViewHolder) holder).linkLayout.setVisibility(View.GONE);
                }

                if(item.imageBase64!=null && !item.imageBase64.isEmpty()){
                    try {

                        // Flag 0 is Base64.DEFAULT. Bad Base64 throws and the catch below hides
                        // the picture. Bytes that decode but are not an image give a null bitmap,
                        // and then this block changes nothing.
                        byte[] decodedBytes = Base64.decode (item.imageBase64, 0);
                        Bitmap imgBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                        if(imgBitmap != null){
                            ((NotificationViewHolder) holder).pictureImage.setVisibility(View.VISIBLE);
                            ((NotificationViewHolder) holder).pictureImage.setImageBitmap(Bitmap.createScaledBitmap(imgBitmap, imgBitmap.getWidth(), imgBitmap.getHeight(), false));
                            if(item.url==null || item.url.isEmpty()) {
                                ((NotificationViewHolder) holder).pictureImage.setOnClickListener(new View.OnClickListener(){
                                    @Override
                                    public void onClick(View v) {
                                        // location must be JSON with lat, long and zoom, with
                                        // title optional. Malformed JSON makes the tap do nothing.
                                        // For example {"lat":1.5,"long":2.5,"zoom":15,"title":"X"}
                                        // gives "geo:1.5,2.5?q=1.5,2.5(X)?z=15".
                                        if(item.location!= null && !item.location.isEmpty()){
                                            //Check if it has map data for showing
                                            try {
                                                JSONObject obj = new JSONObject(item.location);
                                                Double lat = obj.getDouble("lat");
                                                Double lng = obj.getDouble("long");
                                                int zoom = obj.getInt("zoom");
                                                //geo:latitude,longitude?q=latitude,longitude(Label+Name)
                                                String cmd = "geo:"+lat+","+lng+"?q="+lat+","+lng;
                                                if(obj.has("title")){
                                                    cmd+="("+obj.getString("title")+")";
                                                }
                                                cmd+="?z="+zoom;
                                                Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(cmd));
                                                context.startActivity(browser);
                                            } catch (JSONException e) {

                                            }
                                        }
                                        else {
                                            // Without location data, the tap opens the image
                                            // viewer by notification id.
                                            Intent browser = new Intent("veqr.ImageViewActivity");
                                            browser.putExtra("notification_id", item.id);
                                            context.startActivity(browser);
                                        }
                                    }
                                });
                            }
                            //With an image shown, an empty message is hidden
                            if(html.isEmpty()) {
                                ((NotificationViewHolder) holder).messageText.setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception e){
                        ((NotificationViewHolder) holder).pictureImage.setVisibility(View.GONE);
                    }
                }
                else{
                    ((NotificationViewHolder) holder).pictureImage.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public boolean hasHeader(){
        return header != null ? true : false;
    }

    /**
     * load runs the share registration request. onResult ignores the response and only notifies
     * the listener.
     */
    private class RequestTask extends LoadTask {
        @Override
        protected Contact load(String... params) {
            return buildRequest(params[0], params[1]);
        }
        @Override
        protected void onResult(Contact response) {
            super.notifyListener();
        }
    }
}
