/*
 * Lets the user pick a QR type from a dialog, fill in the form fragment for that type, and return
 * the resulting QR content to the screen that started this activity. The ActiveFragmentHolder
 * singleton holds the form on show: the check button and the add image call submit on it,
 * permission results are forwarded to it, and returnQrResult reads getQrContent from it. onCreate
 * runs loadTypeOptions, then setupViews, then showTypeFragment(0), and that order matters, because
 * the title needs typeNames and the fragment switch needs fragmentManager. onDestroy clears the
 * holder when it still points at one of this activity's fragments.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.misQr;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import icons.drawable.core.IconDrawable;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.fragments.FifthQrFragment;
import ve.jmtsolutiontechnologyca.veqr.fragments.FirstQrFragment;
import ve.jmtsolutiontechnologyca.veqr.fragments.FourthQrFragment;
import ve.jmtsolutiontechnologyca.veqr.fragments.QrFormFragment;
import ve.jmtsolutiontechnologyca.veqr.fragments.SecondQrFragment;
import ve.jmtsolutiontechnologyca.veqr.fragments.ThirdQrFragment;
import ve.jmtsolutiontechnologyca.veqr.listeners.QrResultListener;
import ve.jmtsolutiontechnologyca.veqr.managers.ActiveFragmentHolder;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.utilities.SpinnerAdapter;
import ve.jmtsolutiontechnologyca.veqr.veQrApp;

public class AddManualQrActivity extends AppCompatActivity implements QrResultListener {
    private LinearLayout contentLayout;
    private FragmentManager fragmentManager;
    private TextView typeTitleView;
    /**
     * typeNames and typeValues are parallel lists from resources; the dialog row at position n
     * shows typeNames[n] and selects the type parsed from typeValues[n].
     */
    private List<String> typeNames;
    private List<String> typeValues;

    /**
     * The five form fragments start as null and are created lazily by showTypeFragment, then
     * reused for the life of the activity.
     */
    private QrFormFragment firstFragment;
    private QrFormFragment secondFragment;
    private QrFormFragment thirdFragment;
    private QrFormFragment fourthFragment;
    private QrFormFragment fifthFragment;

    /**
     * Copies both resource arrays into lists and takes the fragment manager; it must run before
     * setupViews reads typeNames and before showTypeFragment uses fragmentManager.
     */
    private void loadTypeOptions() {
        String[] typeNames = getResources().getStringArray(R.array.qr_type);
        String[] typeValues = getResources().getStringArray(R.array.qr_type_value);

        this.typeNames = new ArrayList<>(Arrays.asList(typeNames));
        this.typeValues = new ArrayList<>(Arrays.asList(typeValues));

        fragmentManager = getSupportFragmentManager();
    }

    /**
     * Each type from 0 to 4 has one form fragment, created on first use with this activity as its
     * result listener and reused afterwards. The holder records the fragment on show. Picking the
     * type already shown calls refresh on it instead of starting a new transaction. Any other value
     * changes nothing except the final prepareContent call.
     */
    private void showTypeFragment(int typeValue) {
        // Only case 0 uses this variable; the other cases index typeNames directly with their own
        // type value.
        int typeIndex = 0;
        switch (typeValue) {
            case 0:
                if (firstFragment == null) {
                    firstFragment = new FirstQrFragment();
                    ((FirstQrFragment) firstFragment).resultListener = this;
                }

                if (ActiveFragmentHolder.getInstance().fragment != firstFragment ) {
                    ActiveFragmentHolder.getInstance().fragment = firstFragment;
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.content, firstFragment);
                    transaction.commit();
                } else {
                    ActiveFragmentHolder.getInstance().fragment.refresh();
                }

                typeIndex = 0;
                // The title is read by type value as an index, so the qr_type entry at position n
                // is the title for type n.
                typeTitleView.setText(typeNames.get(typeIndex));
                break;
            case 1:
                if (secondFragment == null) {
                    secondFragment = new SecondQrFragment();
                    ((SecondQrFragment) secondFragment).resultListener = this;
                }

                if (ActiveFragmentHolder.getInstance().fragment == secondFragment) {
                    ActiveFragmentHolder.getInstance().fragment.refresh();
                } else {
                    ActiveFragmentHolder.getInstance().fragment = secondFragment;
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.content, secondFragment);
                    transaction.commit();
                }
                typeTitleView.setText(typeNames.get(1));
                break;
            case 2:
                if (thirdFragment == null) {
                    thirdFragment = new ThirdQrFragment();
                    ((ThirdQrFragment) thirdFragment).resultListener = this;
                }

                if (ActiveFragmentHolder.getInstance().fragment == thirdFragment) {
                    ActiveFragmentHolder.getInstance().fragment.refresh();
                } else {
                    ActiveFragmentHolder.getInstance().fragment = thirdFragment;
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.content, thirdFragment);
                    transaction.commit();
                }

                typeTitleView.setText(typeNames.get(2));
                break;
            case 3:
                if (fourthFragment == null) {
                    fourthFragment = new FourthQrFragment();
                    ((FourthQrFragment) fourthFragment).resultListener = this;
                }

                if (ActiveFragmentHolder.getInstance().fragment == fourthFragment) {
                    ActiveFragmentHolder.getInstance().fragment.refresh();
                } else {
                    ActiveFragmentHolder.getInstance().fragment = fourthFragment;
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.content, fourthFragment);
                    transaction.commit();
                }

                typeTitleView.setText(typeNames.get(3));
                break;
            case 4:
                if (fifthFragment == null) {
                    fifthFragment = new FifthQrFragment();
                    ((FifthQrFragment) fifthFragment).resultListener = this;
                }

                if (ActiveFragmentHolder.getInstance().fragment == fifthFragment) {
                    ActiveFragmentHolder.getInstance().fragment.refresh();
                } else {
                    ActiveFragmentHolder.getInstance().fragment = fifthFragment;
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.content, fifthFragment);
                    transaction.commit();
                }

                typeTitleView.setText(typeNames.get(4));
                break;

        }

        AppUtils.prepareContent(contentLayout);
    }

    private void setupViews() {
        // The layout is set here rather than in onCreate, so every lookup below depends on this
        // call coming first.
        setContentView(R.layout.add_manual_qr);
        ImageView backImageBtn = findViewById(R.id.toolbar_back);
        IconDrawable backIcon = new IconDrawable(veQrApp.getAppContext());
        backIcon.setIcon(IconResources.Icon.ic_arrow_left);
        int colorss = ColorStateList.valueOf(veQrApp.getAppContext().getResources().getColor(R.color.textColor)).getDefaultColor();
        backIcon.setColor(colorss);
        backIcon.setSizeDp(24);
        backImageBtn.setImageDrawable(backIcon);
        backImageBtn.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });
        FloatingActionButton addButtons = (FloatingActionButton) findViewById(R.id.floatingAddButton);
        addButtons.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.global));
        // Both this button and the add image submit the active form; onCreate shows type 0 first,
        // so the holder is set before either can be clicked.
        addButtons.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                ActiveFragmentHolder.getInstance().fragment.submit();
            }
        });
        IconDrawable iconAdd = new IconDrawable(this);
        iconAdd.setIcon(IconResources.Icon.ic_check_1);
        iconAdd.setColor(ColorStateList.valueOf(getResources().getColor(R.color.white)).getDefaultColor());
        iconAdd.setSizeDp(28);
        addButtons.setImageDrawable(iconAdd);
        ImageView addImage = (ImageView) findViewById(R.id.addImageView);
        addImage.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                ActiveFragmentHolder.getInstance().fragment.submit();
            }
        });

        LinearLayout typeQrView = findViewById(R.id.type_qr);
        typeQrView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                SpinnerAdapter adapter = new SpinnerAdapter(AddManualQrActivity.this, R.layout.adapter_spinner_row, typeNames, typeValues.get(0));
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(AddManualQrActivity.this);
                // The title is wrapped in an HTML font tag so the dialog title appears in that
                // color.
                dialogBuilder.setTitle(Html.fromHtml("<font color='#e12907'>" + getString(R.string.qr_type_default) + "</font>"));
                dialogBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row position; its value string goes through
                        // Integer.valueOf, so a value that is not an integer throws
                        // NumberFormatException, while an integer outside 0 to 4 only reaches
                        // prepareContent.
                        showTypeFragment(Integer.valueOf(typeValues.get(which)));
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = dialogBuilder.create();
                dialog.show();
            }
        });

        typeTitleView = (TextView) findViewById(R.id.type_qr_title);
        // Starts on the first name to match the type 0 form that onCreate shows.
        typeTitleView.setText(typeNames.get(0));
        ImageView menuExport = findViewById(R.id.type_qr_icon);
        IconDrawable iconMenu = new IconDrawable(this);
        iconMenu.setIcon(IconResources.Icon.ic_menu_down);
        iconMenu.setColor(ColorStateList.valueOf(getResources().getColor(R.color.white)).getDefaultColor());
        iconMenu.setSizeDp(12);
        menuExport.setImageDrawable(iconMenu);
        // This is the R.id.content container that the form fragments are placed into.
        contentLayout = findViewById(R.id.content);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadTypeOptions();

        setupViews();

        // Shows the type 0 form and sets the holder, which the submit buttons, permission
        // forwarding and returnQrResult all read.
        showTypeFragment(0);

        AppUtils.prepareContent(contentLayout);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the result to the form on show, so a form that asked for a permission receives
        // the answer.
        ActiveFragmentHolder.getInstance().fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        InactivityTimer.getInstance().reset();
    }

    @Override
    protected void onDestroy() {
        // Identity checks against this activity's own fragments keep a fragment placed in the
        // holder by another screen from being cleared here.
        Object held = ActiveFragmentHolder.getInstance().fragment;
        if (held == firstFragment || held == secondFragment || held == thirdFragment
                || held == fourthFragment || held == fifthFragment) {
            ActiveFragmentHolder.getInstance().fragment = null;
        }
        super.onDestroy();
    }

    @Override
    public void returnQrResult() {
        // Called by a form through its resultListener; the content from the active form goes under
        // "qr" and the fixed value 256 under "format" in the launching intent, which is returned
        // with RESULT_OK before the activity finishes.
        getIntent().putExtra("qr", ActiveFragmentHolder.getInstance().fragment.getQrContent());
        getIntent().putExtra("format", 256);
        setResult(RESULT_OK, getIntent());
        finish();
    }
}
