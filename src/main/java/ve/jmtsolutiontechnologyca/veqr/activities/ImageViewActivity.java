/*
 * Shows the large image of one stored notification full screen, with a back control and a share
 * action. onCreate first calls loadNotification, which reads the "notification_id" extra and
 * fetches the notification by server id through the DatabaseProvider DAO. setupViews builds the
 * layout only when that lookup returned a notification, so it can read the notification's fields
 * directly. Every user interaction also resets the shared InactivityTimer singleton.
 */
package ve.jmtsolutiontechnologyca.veqr.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import icons.drawable.core.IconDrawable;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.model.NotificationItem;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.utilities.TouchImageView;

public class ImageViewActivity extends AppCompatActivity {

    /**
     * Set by loadNotification and read by setupViews and the share click handler, both of which
     * run only after onCreate has found it non-null.
     */
    private NotificationItem notification;

    private void loadNotification() {
        int intExtra = getIntent().getIntExtra("notification_id", -1);
        // -1 is the default for a missing extra; finish() only schedules closing, so onCreate's
        // null check is what stops setup.
        if (intExtra == -1) {
            finish();
        }
        this.notification = DatabaseProvider.getInstance(this).getDao().getNotificationByServerId(intExtra);
    }

    private void setupViews() {
        setContentView(R.layout.img_view);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("");
        ImageView imageView = (ImageView) findViewById(R.id.toolbar_back);
        IconDrawable iconDrawable = new IconDrawable(this);
        iconDrawable.setIcon(IconResources.Icon.ic_arrow_left);
        iconDrawable.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        iconDrawable.setSizeDp(48);
        imageView.setImageDrawable(iconDrawable);
        imageView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });
        TouchImageView touchImageView = (TouchImageView) findViewById(R.id.touchImageView);
        // The image is decoded only when the notification has image data.
        String content = this.notification.bigImageData;
        if (content != null && !content.isEmpty()) {
            try {
                // Flag 0 is Base64.DEFAULT. Any failure here, including a malformed Base64 string,
                // is swallowed, and the TouchImageView is left without an image instead of the
                // screen closing.
                byte[] bytes = Base64.decode(this.notification.bigImageData, 0);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                // BitmapFactory returns null when the bytes are not a decodable image, and then
                // nothing is set.
                if (bitmap != null) {
                    touchImageView.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
                }
            } catch (Exception e) {
            }
        }
        ImageView imageView2 = (ImageView) findViewById(R.id.imageView_share);
        IconDrawable iconDrawable2 = new IconDrawable(this);
        iconDrawable2.setIcon(IconResources.Icon.ic_share);
        iconDrawable2.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        iconDrawable2.setSizeDp(48);
        imageView2.setImageDrawable(iconDrawable2);
        imageView2.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Only text is shared, not the image: the title and message joined by a newline,
                // so "Title" and "Body" become "Title\nBody", offered through a system chooser. If
                // no app can take it, the ActivityNotFoundException is ignored and nothing
                // happens.
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", notification.title + "\n" + notification.message);
                try {
                    startActivity(Intent.createChooser(intent, getString(R.string.share)));
                } catch (ActivityNotFoundException e) {
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        loadNotification();
        // Without the stored notification there is no image to show.
        if (this.notification == null) {
            finish();
            return;
        }
        setupViews();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Each touch or key event on this screen restarts the app-wide inactivity countdown, the
        // same call InfoActivity makes.
        InactivityTimer.getInstance().reset();
    }
}
