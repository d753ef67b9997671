/*
 * Binds a list of notifications to a RecyclerView, with a header row drawn from a Zone at position
 * 0 and each notification shifted down one position. The constructor reads a stored profile
 * through QrHelper once, and that profile signs every share report later posted by
 * fetchServiceResponse. onBindViewHolder wires per-item share, question, link and image or map
 * actions. Sharing opens the system chooser and queues a FetchTask on RequestQueue, whose load
 * step calls fetchServiceResponse. getItemCount also switches the empty-state view as a side
 * effect.
 */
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

public class NotificationListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, not copied, so changes the caller makes show up after a notify call on
     * this adapter.
     */
    List<NotificationItem> notifications;
    /**
     * Shown or hidden by getItemCount each time RecyclerView asks for the row count.
     */
    LinearLayout emptyView;
    Zone header;
    Context context;

    /**
     * Used for preference reads, request signing, the timestamp sent with it, and date formatting
     * in rows.
     */
    QrHelper crypto;
    /**
     * Parsed once at construction; its url builds the screenname and signature of every share
     * request.
     */
    Report profile;

    public NotificationListAdapter(Context context, Zone header, List<NotificationItem> notifications,
                                   LinearLayout emptyView) {
        this.notifications = notifications;
        this.header = header;
        this.context = context;
        this.emptyView = emptyView;

        this.crypto = new QrHelper();

        // Preference "tkf" is base64-decoded before parsing, so it must already be stored when the
        // adapter is built.
        String primary = this.crypto.getPrefString(this.context, "tkf");
        this.profile = this.crypto.parseCitizen(QrHelper.base64Decode(primary));
    }

    private String stripHtml(String html) {
        // Whole tags on one line become spaces. The next step removes a tag that breaks across
        // lines, from '<' up to the newline. The step after drops everything up to the first
        // remaining '>', which closes that tag. For example, "<b>A</b>&amp;B" becomes " A  B".
        String plain = html.replaceAll("<(.*?)\\>", " ");
        plain = plain.replaceAll("<(.*?)\\\n", " ");
        plain = plain.replaceFirst("(.*?)\\>", " ");
        // Only these two entities are replaced; other entities such as &lt; stay in the text as
        // written.
        plain = plain.replaceAll("&nbsp;", " ");
        plain = plain.replaceAll("&amp;", " ");
        return plain;
    }

    /**
     * Sends plain text through a chooser titled "Compartir"; if no app can receive it, the
     * exception is swallowed and nothing is shown.
     */
    private void shareText(Context context, String text) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            context.startActivity(Intent.createChooser(intent, "Compartir"));
        } catch (ActivityNotFoundException ex) {

        }
    }

    /**
     * doInBackground and onPostExecute turn the untyped Object entry points into calls to the
     * typed load and onResult. load expects the url in args[0] and the notification id in args[1].
     */
    private class FetchTask extends LoadTask {
        @Override
        protected Contact load(String... args) {
            return fetchServiceResponse(args[0], args[1]);
        }

        @Override
        protected void onResult(Contact result) {
            // The Contact returned by the post is not read here; completion only notifies the
            // LoadTask listener.
            super.notifyListener();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return load((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onResult((Contact) result);
        }
    }

    private NotificationItem getItem(int position) {
        return this.notifications.get(position);
    }

    private boolean isHeader(int position) {
        return position == 0;
    }


    @Override
    public int getItemCount() {
        // One extra row for the header. For example, 3 notifications give 4 rows, and an empty
        // list gives 1, which shows emptyView.
        int count = this.notifications.size() + 1;

        if(count == 1) {
            this.emptyView.setVisibility(View.VISIBLE);
        } else {
            this.emptyView.setVisibility(View.GONE);
        }

        return count;
    }


    @Override
    public int getItemViewType(int position) {
        /*
            There are two types of views in this list: the header and the
            notification items. Position zero always is the header view.
         */
        if (isHeader(position)) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;

        // Only 0 and 1 come from getItemViewType, so the exception marks a type value this adapter
        // never produces.
        if (viewType == 0) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.register_header, parent, false);
            vh = new HeaderViewHolder(v);
        } else if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.notification_list_item, parent, false);
            vh = new NotificationViewHolder(v);
        } else {
            throw new RuntimeException("there is no type");
        }

        return vh;
    }


    /**
     * Posts a form with four fields: screenname ("P" plus the profile url), a signature token, a
     * timestamp and the notification id. getLastTimestamp is read only after buildSignature has
     * run.
     */
    public Contact fetchServiceResponse(String url, String id) {
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("screenname", "P" + this.profile.url);
        String token = this.crypto.buildSignature(this.context, this.profile.url, "P");

        params.put("token", token);
        params.put("current_timestamp", this.crypto.getLastTimestamp());

        params.put("id", id);

        FormClient fc = new FormClient();
        // Runs inside FetchTask.load, so the blocking post stays off the click handler.
        return fc.post(url, params);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof HeaderViewHolder) {

            HeaderViewHolder itemHolder = (HeaderViewHolder) holder;
            itemHolder.titleView.setText(this.header.name);
            // header.minLevel is used as a text color here and again for the count in case 1.
            // header.maxLevel is used as an image resource.
            itemHolder.titleView.setTextColor(this.header.minLevel);

            itemHolder.descriptionView.setText(this.header.description);
            itemHolder.iconView.setImageResource(this.header.maxLevel);
            itemHolder.iconView.setVisibility(View.VISIBLE);

            itemHolder.extraView.setVisibility(View.GONE);
            // The count shows only notifications, so it is one less than getItemCount.
            itemHolder.countView.setText(String.valueOf(this.notifications.size()));

            // weight 0 uses the dark primary color with the alert icon, and weight 1 reuses the
            // header color. Other values leave the count view as it was.
            switch (this.header.weight) {
                case 0:
                    itemHolder.countView.setTextColor(
                            this.context.getResources().getColor(R.color.colorPrimaryDark));
                    itemHolder.countIconView.setImageResource(R.drawable.alert);
                    break;
                case 1:
                    itemHolder.countView.setTextColor(this.header.minLevel);
                    itemHolder.countIconView.setImageResource(R.drawable.user_cont_notification);
                    break;
            }

        } else if (holder instanceof NotificationViewHolder) {
            // Subtracts one for the header row. For example, position 1 binds notifications[0].
            final NotificationItem item = this.getItem(position - 1);
            NotificationViewHolder itemHolder = (NotificationViewHolder) holder;

            // Holders are recycled, so every branch sets visibility explicitly. A date that
            // formatDateTime rejects hides the date instead of failing the bind.
            if (item.date == null || item.date.isEmpty()) {
                itemHolder.dateView.setVisibility(View.GONE);
            } else {
                try {
                    itemHolder.dateView.setVisibility(View.VISIBLE);
                    itemHolder.dateView.setText(this.crypto.formatDateTime(item.date));
                } catch (Exception ex) {
                    itemHolder.dateView.setVisibility(View.GONE);
                }
            }

            itemHolder.titleView.setText(item.title);
            // richText wins when non-empty; otherwise plain text is shown. richText must not be
            // null, since isEmpty is called on it.
            String body = item.richText.isEmpty() ? item.text : item.richText;
            itemHolder.bodyView.setText(Html.fromHtml(body));
            itemHolder.bodyView.setVisibility(View.VISIBLE);

            // actionType 0 hides sharing. actionType 1 shows it and attaches a click handler that
            // captures this item.
            switch (item.actionType) {
                case 0:
                    itemHolder.shareButton.setVisibility(View.GONE);
                    break;
                case 1:
                    itemHolder.shareButton.setVisibility(View.VISIBLE);

                    itemHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String text = item.title;
                            // Title and body are joined with a newline before stripHtml runs, so
                            // tags in the title are removed too. Footer and link are added after
                            // stripping and stay unchanged.
                            text += item.richText.isEmpty() ? "\n" + item.text : "\n" + item.richText;
                            text = stripHtml(text);

                            if (item.footer != null && !item.footer.isEmpty()) {
                                text += "\n" + item.footer;
                            }

                            if (item.link != null && !item.link.isEmpty()) {
                                text += "\n" + item.link;
                            }

                            // The chooser opens first. The report is queued even if no share
                            // target exists, because shareText swallows that failure.
                            shareText(context, text);
                            // The request key joins a fixed prefix with the notification id. The
                            // url and id passed here reach FetchTask.load as its two arguments.
                            RequestQueue.getInstance().enqueue(
                                    new QueuedRequest(new FetchTask(),
                                            "RVNotificationAdapter" + item.notificationId,
                                            QueuedRequest.Priority.MEDIUM,
                                            context.getResources().getString(R.string.service_url) +
                                                    "mensajes/registro/compartir",
                                            String.valueOf(item.notificationId)));
                        }
                    });

                    break;
            }

            // When questions exist, the whole row opens NotificationQuestionActivity for this id
            // and the share button is hidden even for actionType 1.
            if (item.questions != null && !item.questions.isEmpty()) {
                itemHolder.shareButton.setVisibility(View.GONE);
                itemHolder.questionsButton.setVisibility(View.VISIBLE);

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, NotificationQuestionActivity.class);
                        intent.putExtra("notification_id", item.notificationId);
                        context.startActivity(intent);
                    }
                });
            } else {
                // Links inside the body are made clickable only when the row has no click handler.
                // The row listener is cleared so a recycled holder drops a previous item's
                // handler.
                itemHolder.bodyView.setMovementMethod(LinkMovementMethod.getInstance());
                holder.itemView.setOnClickListener(null);

                itemHolder.questionsButton.setVisibility(View.GONE);
                if (item.actionType == 1) {
                    itemHolder.shareButton.setVisibility(View.VISIBLE);
                }
            }

            // ACTION_VIEW on the raw link string. A missing handling app is ignored silently.
            if (item.link != null && !item.link.isEmpty()) {
                itemHolder.linkLayout.setVisibility(View.VISIBLE);

                itemHolder.linkView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(item.link));
                        try {
                            context.startActivity(link);
                        } catch (ActivityNotFoundException ex) {

                        }
                    }
                });
            } else {
                itemHolder.linkLayout.setVisibility(View.GONE);
            }

            // Base64 is decoded into a Bitmap. A null bitmap or any exception during decoding
            // hides the image view.
            if (item.imageBase64 != null && !item.imageBase64.isEmpty()) {
                try {
                    byte[] encodeByte = Base64.decode(item.imageBase64, Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
                    if (bitmap != null) {
                        itemHolder.imageView.setVisibility(View.VISIBLE);

                        // Width and height are taken from the bitmap itself, so the copy keeps the
                        // original size.
                        itemHolder.imageView.setImageBitmap(
                                Bitmap.createScaledBitmap(
                                        bitmap, bitmap.getWidth(), bitmap.getHeight(), false));

                        // Image taps act only when the item has no link; otherwise the listener is
                        // cleared. With a location the tap opens a map; without one it starts the
                        // action "veqr.ImageViewActivity" with the notification id.
                        if (item.link == null || item.link.isEmpty()) {
                            itemHolder.imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (item.location != null && !item.location.isEmpty()) {
                                        try {
                                            // Location JSON needs "lat", "long" and "zoom", and
                                            // "title" is optional. For example, 10.5, -66.9, 15
                                            // and "X" give "geo:10.5,-66.9?q=10.5,-66.9(X)&z=15".
                                            JSONObject location = new JSONObject(item.location);
                                            Double lat = location.getDouble("lat");
                                            Double lon = location.getDouble("long");
                                            int zoom = location.getInt("zoom");

                                            String geo = "geo:" + lat + "," + lon + "?q=" + lat + "," + lon;
                                            if(location.has("title")) {
                                                geo += "(" + location.getString("title") + ")";
                                            }
                                            geo += "&z=" + zoom;
                                            Intent intent = new Intent(
                                                    android.content.Intent.ACTION_VIEW, Uri.parse(geo));
                                            context.startActivity(intent);
                                        } catch (JSONException ex) {

                                        } catch (ActivityNotFoundException ex) {

                                        }
                                    } else {
                                        Intent intent = new Intent("veqr.ImageViewActivity");
                                        intent.putExtra("notification_id", item.notificationId);
                                        context.startActivity(intent);
                                    }
                                }
                            });
                        } else {
                            itemHolder.imageView.setOnClickListener(null);
                        }

                        // An item with an image and an empty body shows only the image; the body
                        // view is hidden.
                        if (body.isEmpty()) {
                            itemHolder.bodyView.setVisibility(View.GONE);
                        }
                    } else {
                        itemHolder.imageView.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    itemHolder.imageView.setVisibility(View.GONE);
                }
            } else {
                itemHolder.imageView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Only delegates to the base class.
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Reports whether a Zone was supplied. getItemCount and getItemViewType still reserve position
     * 0 for the header, whatever this returns.
     */
    public boolean hasHeader() {
        return this.header != null;
    }

}
