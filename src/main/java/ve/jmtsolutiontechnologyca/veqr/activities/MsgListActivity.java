/*
 * Shows the message list under a toolbar with a back arrow. onCreate inflates the container
 * layout, draws the back icon, and installs a MessageListFragment with its "events" argument set
 * to false. Each user touch resets the shared inactivity timer.
 */
package ve.jmtsolutiontechnologyca.veqr.activities;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import icons.drawable.core.IconDrawable;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.fragments.MessageListFragment;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.veQrApp;

public class MsgListActivity extends AppCompatActivity {

    private void setupViews() {
        setContentView(R.layout.qr_fragment_container);

        // The back arrow is a drawn icon, 24 dp, in the text color; tapping it finishes the
        // activity.
        ImageView backImageView = findViewById(R.id.toolbar_back);
        IconDrawable idBackImageView = new IconDrawable(veQrApp.getAppContext());
        idBackImageView.setIcon(IconResources.Icon.ic_arrow_left);
        idBackImageView.setColor(ColorStateList.valueOf(veQrApp.getAppContext().getResources()
            .getColor(R.color.textColor)).getDefaultColor());
        idBackImageView.setSizeDp(24);
        backImageView.setImageDrawable(idBackImageView);
        backImageView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                finish();
            }
        });

        // Create a fragment to show list of message
        final FragmentManager fm = getSupportFragmentManager();

        final MessageListFragment messageFragment = new MessageListFragment();

        final Bundle args = new Bundle();
        // The fragment receives "events" as false.
        args.putBoolean("events", false);

        messageFragment.setArguments(args);

        final FragmentTransaction ft = fm.beginTransaction();
        // replace swaps out whatever the container holds; onCreate runs again on recreation and
        // installs a fresh fragment.
        ft.replace(R.id.container, messageFragment);
        ft.commit();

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
