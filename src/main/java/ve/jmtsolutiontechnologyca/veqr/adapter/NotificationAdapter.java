/*
 * Lists notifications in a RecyclerView with an optional header row at position 0, shows an
 * empty-state view when there is nothing to list, and handles the taps on each row. Positions
 * shift by one whenever header is non-null: getItemViewType gives the header type 0, getItem
 * subtracts one and getItemCount adds one. onBindViewHolder fills in the date, the HTML message,
 * the share button, the question indicator, the link and a Base64 picture. Its listeners open the
 * share chooser, the question screen, the browser, a map or the image viewer. A share also queues
 * a ServiceRequest whose RequestTask calls buildRequest in doInBackground, which posts using the
 * user captured in the constructor.
 */
package ve.jmtsolutiontechnologyca.veqr.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ve.jmtsolutiontechnologyca.veqr.activities.NotificationQuestionActivity;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.utilities.QrHelper;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.model.NotificationItem;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.ScannedPerson;
import ve.jmtsolutiontechnologyca.veqr.model.HeaderStyle;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;
import ve.jmtsolutiontechnologyca.veqr.holders.HeaderViewHolder;
import ve.jmtsolutiontechnologyca.veqr.viewholders.NotificationViewHolder;

public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held by reference. Its size drives the row count and the header's count text.
     */
    List<NotificationItem> notifications;
    /**
     * Null means there is no header row, and every position computation checks it.
     */
    HeaderStyle header;
    Context context;
    /**
     * Toggled as a side effect of getItemCount, so it follows the list each time the RecyclerView
     * asks for the count.
     */
    LinearLayout emptyView;
    /**
     * Formats dates, builds the request signature and supplies the timestamp.
     */
    QrHelper utils;
    ScannedPerson session;

    /**
     * emptyView must be non-null, because getItemCount calls setVisibility on it.
     */
    public NotificationAdapter(Context activity, HeaderStyle header, List<NotificationItem> notifications, LinearLayout emptyView) {
        this.notifications = notifications;
        this.header = header;
        this.context = activity;
        this.emptyView = emptyView;
        utils = new QrHelper();
        // The signed-in user is taken once here. buildRequest reads session.id from this copy, so
        // a session stored later is not seen by this adapter.
        session = AppSession.getInstance().user;
    }

    /**
     * Tags are replaced by spaces, not removed, and so are &nbsp; and &amp; (for example "a&amp;b"
     * becomes "a b"). Other entities stay as they are.
     */
    private String stripHtml(String html) {
        // Step one turns each complete tag into a space; for example, "<b>Hi</b>" gives " Hi ".
        // The dot does not match a line break, so a tag split across lines is left for the next
        // step.
        String text =  html.replaceAll("<(.*?)\\>", " ");
        // Step two replaces a '<' that has no closing '>' on its line, together with the rest of
        // that line and its line break, with one space.
        text =  text.replaceAll("<(.*?)\\\n", " ");
        // Step three replaces, once, the text from the start of the line holding the first
        // leftover '>' up to and including that '>'. A tag fragment at the front, such as "b>Hi",
        // becomes " Hi".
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
        try {
            // A missing share target is caught, and the tap then does nothing.
            context.startActivity(Intent.createChooser(shareIntent, "Compartir"));
        } catch (ActivityNotFoundException ex) {

        }
    }

    private NotificationItem getItem(int position) {
        // With a header, position 1 maps to index 0, and so on. Binding calls this only for
        // notification holders, which never sit at the header position.
        int index = header != null ? position - 1 : position;
        return notifications.get(index);
    }

    private boolean isHeaderPosition(int position) {
        return header != null && position == 0;
    }

    @Override
    public int getItemCount() {
        // For example, no header and an empty list give 0 and show emptyView. With a header the
        // count is at least 1, so emptyView stays hidden even when there are no notifications.
        int extra = header != null ? 1 : 0;
        int objectsCount = notifications.size() + extra;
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
        // Type 0 is only produced at position 0 when a header exists, so the header check holds
        // whenever type 0 arrives. Any type other than 0 or 1 throws.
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
     * Blocks until HttpClient.post returns. screenname is "P" followed by session.id, and the
     * token is built from that same id and "P". It is called from RequestTask.doInBackground, not
     * during binding.
     */
    public HttpResponse buildRequest(String url, String id){
        // A HashMap, so the form fields carry no fixed order.
        Map<String, String> nameValuePairs = new HashMap<String, String>();
        nameValuePairs.put("screenname", "P"+session.id);
        nameValuePairs.put("token",utils.buildSignature(context,session.id,"P"));
        nameValuePairs.put("current_timestamp",utils.getLastTimestamp());
        nameValuePairs.put("id",id);
        return new HttpClient().post(url, nameValuePairs);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final NotificationItem item;
        // Binding goes by holder class. The header row reads only the header and the list size,
        // never an item.
        if (holder instanceof HeaderViewHolder) {
            // color is used as a text color and maskResId as a drawable resource id.
            if(header != null){
                ((HeaderViewHolder) holder).titleText.setText(header.title);
                ((HeaderViewHolder) holder).titleText.setTextColor(header.color);
                ((HeaderViewHolder) holder).subtitleText.setText(header.subtitle);
                ((HeaderViewHolder) holder).icon.setImageResource(header.maskResId);
                ((HeaderViewHolder) holder).icon.setVisibility(View.VISIBLE);
                ((HeaderViewHolder) holder).menuButton.setVisibility(View.GONE);
                ((HeaderViewHolder) holder).countText.setText(String.valueOf(notifications.size()));
                // type 0 draws the count in the primary dark color with the alert icon, and
                // type 1 uses the header color. Any other value keeps the recycled view's count
                // styling.
                switch(header.type){
                    case 0:
                        ((HeaderViewHolder) holder).countText.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
                        ((HeaderViewHolder) holder).typeIcon.setImageResource(R.drawable.alert);
                        break;
                    case 1:
                        ((HeaderViewHolder) holder).countText.setTextColor(header.color);
                        ((HeaderViewHolder) holder).typeIcon.setImageResource(R.drawable.user_cont_notification);
                        break;
                }
            }

        } else {
            if (holder instanceof NotificationViewHolder) {
                item = getItem(position);
                // The date line is hidden when date is null or empty, or when formatDateTime
                // throws on it.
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
                // messageLong wins unless it is empty. It must be non-null here and in the share
                // handler, because isEmpty is called on it.
                final String html = item.messageLong.isEmpty() ? item.message : item.messageLong;
                ((NotificationViewHolder) holder).messageText.setText(Html.fromHtml(html));
                ((NotificationViewHolder) holder).messageText.setVisibility(View.VISIBLE);
                // Mode 0 hides the share button, and mode 1 shows it with a fresh listener. Any
                // other mode keeps the recycled button state, though the question check below may
                // still hide it.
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
                                // The share text is the title plus the same body chosen for
                                // display: messageLong unless it is empty.
                                if(!item.messageLong.isEmpty()) {
                                    content+="\n"+item.messageLong;
                                }
                                else{
                                    content+="\n"+item.message;
                                }
                                // Only the title and body are stripped. extraText and video are
                                // appended afterwards so the tag removal never alters them.
                                content = stripHtml(content);
                                if(item.extraText!=null && !item.extraText.isEmpty()){
                                    content+="\n"+item.extraText;
                                }
                                if(item.video!=null && !item.video.isEmpty()){
                                    content+="\n"+item.video;
                                }
                                // The chooser opens first and the registration is queued right
                                // after, whether or not the user completes a share.
                                shareText(context, content);

                                //Register the share of this message with the service
                                final RequestManager queue = RequestManager.getInstance();
                                // The request gets the service URL with
                                // "mensajes/registro/compartir" appended and the serverId as a
                                // string. Its tag joins "RVNotificationAdapter" with that
                                // serverId.
                                ServiceRequest queued = new ServiceRequest(new RequestTask(),"RVNotificationAdapter"+item.serverId, ServiceRequest.RequestPriority.MEDIUM, context.getResources().getString(R.string.service_url)+"mensajes/registro/compartir", String.valueOf(item.serverId));
                                queue.enqueue(queued);
                            }
                        });
                        break;
                }
                //Check if it has question
                if(item.question !=null && !item.question.isEmpty()){
                    ((NotificationViewHolder) holder).shareButton.setVisibility(View.GONE);
                    ((NotificationViewHolder) holder).questionIndicator.setVisibility(View.VISIBLE);
                    // With a question, the whole row opens the question screen for this serverId,
                    // and the share button stays hidden.
                    holder.itemView.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            Intent mintent = new Intent(context, NotificationQuestionActivity.class);
                            mintent.putExtra("notification_id", item.serverId);
                            context.startActivity(mintent);
                        }
                    });
                }
                else{
                    // Clearing the row listener stops a recycled row that once had a question from
                    // opening the question screen. Links in the message become clickable only in
                    // this branch.
                    holder.itemView.setOnClickListener(null);
                    ((NotificationViewHolder) holder).messageText.setMovementMethod(LinkMovementMethod.getInstance());
                    ((NotificationViewHolder) holder).questionIndicator.setVisibility(View.GONE);
                    // Shows the button again, because an earlier bind of this holder with a
                    // question may have hidden it.
                    if(item.shareMode==1){
                        ((NotificationViewHolder) holder).shareButton.setVisibility(View.VISIBLE);
                    }
                }

                // A link takes precedence over the picture's tap action, which is only wired when
                // video is empty.
                if(item.video!=null && !item.video.isEmpty()){
                    ((NotificationViewHolder) holder).linkLayout.setVisibility(View.VISIBLE);
                    ((NotificationViewHolder) holder).linkButton.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            // The video string is parsed as a URI and opened with ACTION_VIEW. If
                            // no app handles it, the catch leaves the tap without effect.
                            Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(item.video));
                            try {
                                context.startActivity(browser);
                            } catch (ActivityNotFoundException ex) {

                            }
                        }
                    });
                }
                else{
                    ((NotificationViewHolder) holder).linkLayout.setVisibility(View.GONE);
                }

                // The picture is hidden when the data is null or empty, when decoding throws, or
                // when no bitmap comes back.
                if(item.bigImageData!=null && !item.bigImageData.isEmpty()){
                    try {

                        // Flag 0 is Base64.DEFAULT. Bad Base64 throws and the catch below hides
                        // the picture. Bytes that decode but are not an image give a null bitmap,
                        // and then the picture is hidden.
                        byte[] decodedBytes = Base64.decode (item.bigImageData, 0);
                        Bitmap imgBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                        if(imgBitmap != null){
                            ((NotificationViewHolder) holder).pictureImage.setVisibility(View.VISIBLE);
                            ((NotificationViewHolder) holder).pictureImage.setImageBitmap(Bitmap.createScaledBitmap(imgBitmap, imgBitmap.getWidth(), imgBitmap.getHeight(), false));
                            if(item.video==null || item.video.isEmpty()) {
                                ((NotificationViewHolder) holder).pictureImage.setOnClickListener(new View.OnClickListener(){
                                    @Override
                                    public void onClick(View v) {
                                        // gps must be JSON with lat, long and zoom, with
                                        // title optional. Malformed JSON makes the tap do nothing.
                                        // For example {"lat":1.5,"long":2.5,"zoom":15,"title":"X"}
                                        // gives "geo:1.5,2.5?q=1.5,2.5(X)&z=15".
                                        if(item.gps!= null && !item.gps.isEmpty()){
                                            //Check if it has map data for showing
                                            try {
                                                JSONObject obj = new JSONObject(item.gps);
                                                Double lat = obj.getDouble("lat");
                                                Double lng = obj.getDouble("long");
                                                int zoom = obj.getInt("zoom");
                                                //geo:latitude,longitude?q=latitude,longitude(Label+Name)
                                                String cmd = "geo:"+lat+","+lng+"?q="+lat+","+lng;
                                                // The title is inserted as given, between
                                                // parentheses.
                                                if(obj.has("title")){
                                                    cmd+="("+obj.getString("title")+")";
                                                }
                                                cmd+="&z="+zoom;
                                                // If no app handles the geo URI, the catch below
                                                // swallows the error.
                                                Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(cmd));
                                                context.startActivity(browser);
                                            } catch (JSONException e) {

                                            } catch (ActivityNotFoundException e) {

                                            }
                                        }
                                        else {
                                            // Without map data, the image viewer opens by action
                                            // with only the serverId, so it has to find the
                                            // picture from that id.
                                            Intent browser = new Intent("veqr.ImageViewActivity");
                                            browser.putExtra("notification_id", item.serverId);
                                            context.startActivity(browser);
                                        }
                                    }
                                });
                            }
                            else {
                                ((NotificationViewHolder) holder).pictureImage.setOnClickListener(null);
                            }
                            //With an image shown, an empty message is hidden
                            if(html.isEmpty()) {
                                ((NotificationViewHolder) holder).messageText.setVisibility(View.GONE);
                            }
                        }
                        else {
                            ((NotificationViewHolder) holder).pictureImage.setVisibility(View.GONE);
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
        // Only delegates to the superclass.
        super.onAttachedToRecyclerView(recyclerView);
    }

    public boolean hasHeader(){
        // Same test as the position code: true exactly when header is non-null.
        return header != null ? true : false;
    }

    /**
     * doInBackground runs the share registration request. onPostExecute ignores the response and
     * only notifies the listener.
     */
    private class RequestTask extends ServiceTask {
        @Override
        protected HttpResponse doInBackground(String... params) {
            // params[0] is taken as the URL and params[1] as the id, in that order.
            return buildRequest(params[0], params[1]);
        }
        @Override
        protected void onPostExecute(HttpResponse response) {
            super.finishTask();
        }
    }
}
