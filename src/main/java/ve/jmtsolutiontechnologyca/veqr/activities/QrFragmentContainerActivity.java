/*
 * Hosts a single QrFragment under a toolbar with a back arrow. onCreate first reuses the fragment
 * already in the container or makes a new one, then builds the layout and back icon and puts the
 * fragment in the container if it is not there. The back arrow lets the fragment step back while
 * it can; otherwise it calls onClose and finishes the activity. Each user interaction resets the
 * shared inactivity timer.
 */
package ve.jmtsolutiontechnologyca.veqr.activities;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import icons.drawable.core.IconDrawable;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.fragments.QrFragment;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.veQrApp;

public class QrFragmentContainerActivity extends AppCompatActivity {

    private void setupToolbar() {
        setContentView(R.layout.qr_fragment_container);

        ImageView imageView = findViewById(R.id.toolbar_back);


        IconDrawable backIcon = new IconDrawable(veQrApp.getAppContext());
        backIcon.setIcon(IconResources.Icon.ic_arrow_left);
        backIcon.setColor(ColorStateList.valueOf(veQrApp.getAppContext().getResources().getColor(R.color.textColor)).getDefaultColor());
        backIcon.setSizeDp(24);
        imageView.setImageDrawable(backIcon);
        imageView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {

                if (fragment.canGoBack()) {
                    fragment.goBack();

                } else {
                    fragment.onClose();
                    QrFragmentContainerActivity.this.finish();
                }
            }
        });


        // After a recreation the restored fragment already sits in the container, so no
        // transaction is made; a newly built fragment is added with replace.
        if (getSupportFragmentManager().findFragmentById(R.id.container) != fragment) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

            fragmentTransaction.replace(R.id.container, fragment);

            fragmentTransaction.commit();
        }

    }

    private QrFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must exist before setupToolbar, which both captures it for the back click
        // and adds it to the container when it is not already there.
        initFragment();
        setupToolbar();
    }

    private void initFragment() {
        // Looking up the container keeps the instance the fragment manager restored, so a second
        // QrFragment is not stacked on top of it.
        fragment = (QrFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment == null) {
            fragment = new QrFragment();
        }
    }


    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Runs on every key, touch or trackball event the activity receives, so each one resets
        // the shared InactivityTimer.
        InactivityTimer.getInstance().reset();
    }
}
