/*
 * Shows the current session user's carnet as a QR code under a toolbar with a back arrow. onCreate
 * inflates the layout, installs the toolbar with an empty title, and draws the code into the image
 * view when the carnet is not empty. Each user touch resets the shared inactivity timer.
 */
package ve.jmtsolutiontechnologyca.veqr.activities;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;

import icons.drawable.core.IconDrawable;

public class MyQrActivity extends AppCompatActivity {

    private void setupViews() {
        setContentView(R.layout.my_qr_view);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        // The toolbar becomes the action bar, and the empty title leaves only the back arrow
        // visible.
        setSupportActionBar(mToolbar);
        setTitle("");

        ImageView backImageView = findViewById(R.id.toolbar_back);
        IconDrawable idBackImageView = new IconDrawable(this);
        idBackImageView.setIcon(IconResources.Icon.ic_arrow_left);
        idBackImageView.setColor(ColorStateList.valueOf(getResources()
            .getColor(R.color.textColor)).getDefaultColor());
        // The back arrow is 28 dp in the text color; tapping it finishes the activity.
        idBackImageView.setSizeDp(28);
        backImageView.setImageDrawable(idBackImageView);
        backImageView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                finish();
            }
        });

        // Show the QR code of the current session
        ImageView qrImageView = findViewById(R.id.imageView_qr);
        // A QR code is drawn only for a non-empty code. A null carnet would throw here.
        if (!AppSession.getInstance().user.carnet.isEmpty()) {
            try {
                // A null bitmap or any exception leaves the image view without a code.
                Bitmap bitmap = AppUtils.createQrBitmap(AppSession.getInstance().user.carnet, 256, 300, 300);
                if (bitmap != null) qrImageView.setImageBitmap(bitmap);
            } catch (Exception e) {
                // Do nothing
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupViews();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Any touch or key resets the shared inactivity timer.
        InactivityTimer.getInstance().reset();
    }
}
