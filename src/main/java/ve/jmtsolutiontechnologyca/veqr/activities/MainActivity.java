/*
 * MainActivity is the app's main screen. It builds a bottom section bar and a side drawer, swaps
 * one of six section fragments into R.id.container, and records the fragment on screen in the
 * process-wide SharedState.currentFragment so that activity results, permission results and new
 * intents can be forwarded to it. onCreate runs initSession before initViews, because initViews
 * needs the fragment manager and the drawer margin that initSession sets up. onResume then picks
 * the first section from intent extras, refreshes the PIN caption and throttles a server version
 * check. Two inner ServiceTask classes post requests through RequestManager and write their
 * results back into the drawer and the shared AppSession user.
 */
package ve.jmtsolutiontechnologyca.veqr.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import icons.drawable.core.IconDrawable;
import ve.jmtsolutiontechnologyca.veqr.AlarmaReporteService;
import ve.jmtsolutiontechnologyca.veqr.PersonalFirebaseMessagingService;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.activities.accessUser.PinActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.listSuscripcion.MySubcriptionListActivity;
import ve.jmtsolutiontechnologyca.veqr.fragments.BaseFragment;
import ve.jmtsolutiontechnologyca.veqr.fragments.MessageListFragment;
import ve.jmtsolutiontechnologyca.veqr.fragments.RegisterFragment;
import ve.jmtsolutiontechnologyca.veqr.fragments.MisQrFragment;
import ve.jmtsolutiontechnologyca.veqr.fragments.ReporteFragment;
import ve.jmtsolutiontechnologyca.veqr.fragments.ProfileFragment;
import ve.jmtsolutiontechnologyca.veqr.fragments.QrFragment;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.DisplayInfo;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.services.SharedState;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.services.MessageBadgeManager;
import ve.jmtsolutiontechnologyca.veqr.services.ConnectionStatus;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.ScannedPerson;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;

/**
 * Extends AppCompatActivity for the support fragment manager and the androidx AlertDialog used by
 * every confirmation dialog here.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Set in initSession. Every show method opens its transactions on it, so no section can be
     * shown before onCreate has run initSession.
     */
    private FragmentManager fragmentManager;
    /**
     * The six bottom-bar icons and the five labels that follow are looked up in initViews and
     * repainted by updateMenuIcons on each section change. The profile entry has an icon but no
     * label field.
     */
    private ImageView imgMessages;
    private ImageView imgMisQr;
    private ImageView imgQr;
    private ImageView imgReporte;
    private ImageView imgRegister;
    private ImageView imgProfile;
    private TextView txtMessages;
    private TextView txtMisQr;
    private TextView txtQr;
    private TextView txtReporte;
    private TextView txtRegister;
    /**
     * Holds the drawer's PIN button, kept as a TextView because only its caption changes. Both
     * initViews and onResume set that caption from the pin_active preference.
     */
    private TextView txtPin;
    /**
     * Drawer handlers close this drawer before they open another screen, so it is closed when the
     * user returns.
     */
    private DrawerLayout drawerLayout;
    private RelativeLayout drawerPane;
    /**
     * This row and imgUpdateMenu are made visible only when VersionCheckTask receives a version
     * code higher than the installed one. Any other version response hides them again.
     */
    private LinearLayout llUpdate;
    /**
     * The lock-and-exit row, visible only while the pin_active preference reads true.
     */
    private LinearLayout llBloqSalir;
    private ImageView imgUpdateMenu;
    /**
     * setupMenuButtons looks this view up before calling loadProfilePhoto, which paints into it.
     * initViews later reads the same view id again to attach the click handler.
     */
    private RoundedImageView imgPhoto;
    /**
     * A value in the units of AppUtils.getCurrentDate, from the last version check started in
     * onResume. Starting at 0, the first resume checks as soon as the current value exceeds 600.
     */
    private int lastVersionCheck;
    /**
     * Each section fragment is created once, on first use, and then reused. The show methods
     * compare these references by identity with SharedState.currentFragment to tell whether that
     * section is already on screen.
     */
    private BaseFragment messagesFragment;
    private BaseFragment registerFragment;
    private BaseFragment reporteFragment;
    private BaseFragment qrFragment;
    private BaseFragment profileFragment;
    private BaseFragment misQrFragment;
    /**
     * The 24dp drawer top margin converted to pixels in initSession. For example, at a density
     * factor of 2.0 this is 48 pixels; the int cast drops any fraction.
     */
    private int drawerTopMargin;
    /**
     * getCurrentDate value of the last accepted tap on the visitors tab, used to ignore taps that
     * come too quickly.
     */
    private int lastQrClick;
    /**
     * Window brightness saved by maximizeBrightness and written back by restoreBrightness. The
     * window normally reports -1, which means "follow the system setting", so restoring that value
     * hands brightness back to the system.
     */
    private float savedBrightness = 1;
    /**
     * True from initSession until the end of the first onResume, so the messages section is opened
     * by default only once per activity instance.
     */
    private boolean firstResume;
    private LinearLayout navigationContainer;
    private FrameLayout contentFrame;

    /**
     * Turns the session user's photo, a base64 data URI, into the drawer's profile picture. For
     * "data:image/png;base64,AAAA" the png prefix is stripped, leaving "AAAA". Any other value
     * only loses a webp prefix if it has one.
     */
    private void loadProfilePhoto() {
        String profImage;
        if (AppSession.getInstance().user.photo.startsWith("data:image/png"))
            profImage = AppSession.getInstance().user.photo.replace("data:image/png;base64,", "");
        else
            profImage = AppSession.getInstance().user.photo.replace("data:image/webp;base64,", "");

        // An empty result means there is no photo (empty field or a bare prefix), so the
        // placeholder drawable is shown instead.
        if (!profImage.isEmpty()) {
            String fp = profImage;
            byte[] imageBytes = Base64.decode(fp, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

            // decodeByteArray returns null for bytes that are not a decodable image. In that case
            // the previous background is left as it was.
            if (bitmap != null) {
                Drawable photo = new BitmapDrawable(getResources(), bitmap);
                imgPhoto.setBackground(photo);
            }
        } else
            imgPhoto.setBackgroundResource(R.drawable.photo_not_found_menu);
    }

    /**
     * Prepares per-launch state. It must run before initViews, which reads drawerTopMargin, and
     * before any show method, which needs fragmentManager.
     */
    private void initSession() {
        // Starts the shared connection monitor; onResume later asks the same singleton to update.
        ConnectionStatus.getInstance(this).start();
        this.firstResume = true;
        this.drawerTopMargin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                24,
                this.getResources().getDisplayMetrics()
        );
        // last_uu is written with the user id when the user confirms a session close. A non-empty
        // value that differs from the current user means a different account has logged in since.
        String USER_UNIQUE = AppUtils.getPreference(this, "last_uu");

        if (!USER_UNIQUE.isEmpty()) {
            if (!AppSession.getInstance().user.id.contentEquals(USER_UNIQUE)) {
                // Wipes the local database so the previous account's stored data is not shown to
                // the new user.
                DatabaseProvider.getInstance(this).getDao().clearAll();
                // Clearing the marker makes this wipe run only once, on the first start after the
                // account change.
                AppUtils.setPreference(this, "last_uu", "");
                // Blanking the photo shows the placeholder, and it also makes initViews enqueue a
                // ProfileTask, which only runs while the photo is empty. save persists the cleared
                // fields.
                AppSession.getInstance().user.photo = "";
                AppSession.getInstance().user.photoUpdated = "";
                AppSession.getInstance().save();
            }
        }

        // Must be set before initViews wires the tabs, since every show method commits its
        // transactions through it.
        this.fragmentManager = this.getSupportFragmentManager();
        // A new MainActivity shows its own sections: a section left in SharedState by an earlier
        // instance belongs to that instance's fragment manager and must not be removed here.
        SharedState.getInstance().currentFragment = null;
        // Zero here lets onResume run its first version check as soon as the current time value
        // passes 600.
        this.lastVersionCheck = 0;
        // Arms the inactivity timer. The exit button and the back-button dialog are the paths that
        // disable it again.
        InactivityTimer.getInstance().enabled = true;
        AppUtils.logEvent(this, "RegisterUser");
        // Zero means the first visitors-tab tap passes the debounce once the current time value
        // exceeds 2.
        this.lastQrClick = 0;
    }

    /**
     * Paints the bottom bar in two passes. First every icon and label is reset to textColor, then
     * the one at the selected index is repainted in the global color. The indexes are 0 messages,
     * 1 register, 2 profile, 3 visitors QR, 4 report and 5 my QR. Any other value leaves every
     * entry unselected.
     */
    private void updateMenuIcons(int selected) {
        txtMessages.setTextColor(getResources().getColor(R.color.textColor));
        IconDrawable messageIcon = new IconDrawable(this);
        messageIcon.setIcon(IconResources.Icon.ic_messaje);
        messageIcon.setColor(getResources().getColor(R.color.textColor));
        messageIcon.setSizeDp(50);
        imgMessages.setImageDrawable(messageIcon);
        txtRegister.setTextColor(getResources().getColor(R.color.textColor));
        IconDrawable registerIcon = new IconDrawable(this);
        registerIcon.setIcon(IconResources.Icon.ic_register);
        registerIcon.setColor(getResources().getColor(R.color.textColor));
        registerIcon.setSizeDp(50);
        imgRegister.setImageDrawable(registerIcon);
        txtReporte.setTextColor(getResources().getColor(R.color.textColor));
        IconDrawable reporteIcon = new IconDrawable(this);
        reporteIcon.setIcon(IconResources.Icon.ic_reporte);
        reporteIcon.setColor(getResources().getColor(R.color.textColor));
        reporteIcon.setSizeDp(50);
        imgReporte.setImageDrawable(reporteIcon);
        txtQr.setTextColor(getResources().getColor(R.color.textColor));
        IconDrawable qrIcon = new IconDrawable(this);
        qrIcon.setIcon(IconResources.Icon.ic_scuare_qr);
        qrIcon.setColor(getResources().getColor(R.color.textColor));
        qrIcon.setSizeDp(50);
        imgQr.setImageDrawable(qrIcon);
        IconDrawable profileIcon = new IconDrawable(this);
        profileIcon.setIcon(IconResources.Icon.ic_perfil);
        profileIcon.setColor(getResources().getColor(R.color.textColor));
        profileIcon.setSizeDp(50);
        imgProfile.setImageDrawable(profileIcon);
        txtMisQr.setTextColor(getResources().getColor(R.color.textColor));
        IconDrawable misQrIcon = new IconDrawable(this);
        misQrIcon.setIcon(IconResources.Icon.ic_scuar_scaner);
        misQrIcon.setColor(getResources().getColor(R.color.textColor));
        misQrIcon.setSizeDp(50);
        imgMisQr.setImageDrawable(misQrIcon);

        // Each case builds a fresh IconDrawable, because the reset pass above has already given
        // every view a textColor drawable.
        IconDrawable selectedIcon;
        switch (selected) {
            case 0:
                txtMessages.setTextColor(getResources().getColor(R.color.global));
                selectedIcon = new IconDrawable(this);
                selectedIcon.setIcon(IconResources.Icon.ic_messaje);
                selectedIcon.setColor(getResources().getColor(R.color.global));
                selectedIcon.setSizeDp(50);
                imgMessages.setImageDrawable(selectedIcon);
                break;
            case 1:
                txtRegister.setTextColor(getResources().getColor(R.color.global));
                selectedIcon = new IconDrawable(this);
                selectedIcon.setIcon(IconResources.Icon.ic_register);
                selectedIcon.setColor(getResources().getColor(R.color.global));
                selectedIcon.setSizeDp(50);
                imgRegister.setImageDrawable(selectedIcon);
                break;
            case 2:
                // The profile entry has no label field, so only its icon changes color.
                selectedIcon = new IconDrawable(this);
                selectedIcon.setIcon(IconResources.Icon.ic_perfil);
                selectedIcon.setColor(getResources().getColor(R.color.global));
                selectedIcon.setSizeDp(50);
                imgProfile.setImageDrawable(selectedIcon);
                break;
            case 3:
                txtQr.setTextColor(getResources().getColor(R.color.global));
                selectedIcon = new IconDrawable(this);
                selectedIcon.setIcon(IconResources.Icon.ic_scuare_qr);
                selectedIcon.setColor(getResources().getColor(R.color.global));
                selectedIcon.setSizeDp(50);
                imgQr.setImageDrawable(selectedIcon);
                break;
            case 4:
                txtReporte.setTextColor(getResources().getColor(R.color.global));
                selectedIcon = new IconDrawable(this);
                selectedIcon.setIcon(IconResources.Icon.ic_reporte);
                selectedIcon.setColor(getResources().getColor(R.color.global));
                selectedIcon.setSizeDp(50);
                imgReporte.setImageDrawable(selectedIcon);
                break;
            case 5:
                txtMisQr.setTextColor(getResources().getColor(R.color.global));
                selectedIcon = new IconDrawable(this);
                selectedIcon.setIcon(IconResources.Icon.ic_scuar_scaner);
                selectedIcon.setColor(getResources().getColor(R.color.global));
                selectedIcon.setSizeDp(50);
                imgMisQr.setImageDrawable(selectedIcon);
                break;
        }
    }

    /**
     * Called from the QR dialog's dismiss listener to undo maximizeBrightness. A failure to get or
     * set the window attributes is ignored, leaving brightness as it is.
     */
    private void restoreBrightness() {
        try {
            WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
            layoutParams.screenBrightness = savedBrightness;
            this.getWindow().setAttributes(layoutParams);
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows the "my QR" section, or refreshes it if it is already on screen. The shape is shared
     * with the other show methods: remove the current fragment, record the new one, replace the
     * container, recolor the bar. A second tap on the active tab therefore reloads that section
     * instead of replacing it.
     */
    private void showMisQr() {
        if (misQrFragment == null)
            misQrFragment = new MisQrFragment();

        // Identity test: misQrFragment is the only MisQrFragment this activity makes, so equality
        // means it is already displayed. In that case the else branch calls refresh on it.
        if (SharedState.getInstance().currentFragment != misQrFragment) {
            FragmentTransaction fragmentTransaction;

            // When leaving the visitors QR section, no custom animations are set, so the new
            // section appears without the fade used in the other branch.
            if (SharedState.getInstance().currentFragment instanceof QrFragment) {
                if (SharedState.getInstance().currentFragment != null) {
                    // The removal is its own committed transaction. FragmentManager runs committed
                    // transactions in order, so it takes effect before the replace below.
                    FragmentTransaction fragmentTransaction2 = fragmentManager.beginTransaction();
                    fragmentTransaction2.remove(SharedState.getInstance().currentFragment);
                    fragmentTransaction2.commit();
                }

                // SharedState is updated right away, although the commits run asynchronously.
                // Results and permission callbacks from now on are forwarded to the new section.
                SharedState.getInstance().currentFragment = misQrFragment;

                fragmentTransaction = fragmentManager.beginTransaction();
            } else {
                if (SharedState.getInstance().currentFragment != null) {
                    FragmentTransaction fragmentTransaction2 = fragmentManager.beginTransaction();
                    fragmentTransaction2.remove(SharedState.getInstance().currentFragment);
                    fragmentTransaction2.commit();
                }

                SharedState.getInstance().currentFragment = misQrFragment;

                fragmentTransaction = fragmentManager.beginTransaction();
                // Sets R.anim.fadein for the entering fragment and R.anim.fadeout for the one
                // leaving.
                fragmentTransaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout);
            }

            // replace also removes any other fragment still in R.id.container, then adds this one.
            fragmentTransaction.replace(R.id.container, misQrFragment);
            fragmentTransaction.commit();
            // Index 5 marks the "my QR" entry as selected.
            updateMenuIcons(5);
        } else
            SharedState.getInstance().currentFragment.refresh();
    }

    /**
     * Shows the message list, then may sync bulk messages. refreshData is true for a tab tap and
     * false when onResume opens the section, so only a tap resets the badge counter.
     */
    private void showMessages(boolean refreshData) {
        if (messagesFragment == null)
            messagesFragment = new MessageListFragment();

        if (SharedState.getInstance().currentFragment != messagesFragment) {
            FragmentTransaction fragmentTransaction;

            if (SharedState.getInstance().currentFragment instanceof QrFragment) {
                if (SharedState.getInstance().currentFragment != null) {
                    FragmentTransaction fragmentTransaction2 = fragmentManager.beginTransaction();
                    fragmentTransaction2.remove(SharedState.getInstance().currentFragment);
                    fragmentTransaction2.commit();
                }

                SharedState.getInstance().currentFragment = messagesFragment;

                fragmentTransaction = fragmentManager.beginTransaction();
            } else {
                if (SharedState.getInstance().currentFragment != null) {
                    FragmentTransaction fragmentTransaction2 = fragmentManager.beginTransaction();
                    fragmentTransaction2.remove(SharedState.getInstance().currentFragment);
                    fragmentTransaction2.commit();
                }

                SharedState.getInstance().currentFragment = messagesFragment;

                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout);
            }

            fragmentTransaction.replace(R.id.container, messagesFragment);
            fragmentTransaction.commit();
            updateMenuIcons(0);
        } else
            SharedState.getInstance().currentFragment.refresh();

        if (refreshData)
            MessageBadgeManager.getInstance().reset(this, 1);

        // ACTUALIZAR MENSAJES MASIVOS AUTOMATICAMENTE
        int LAST_MSG_UPDATE = AppUtils.getInt(this, "sms_sync_data");
        // The elapsed value is measured in getCurrentDate units. For example, a last sync at 1000
        // and a current value of 1250 give 250, so nothing happens; at 1301 the elapsed value is
        // 301 and a sync starts.
        Integer CURRENT_TIME = Integer.valueOf(AppUtils.getCurrentDate());
        int elapsed = CURRENT_TIME - LAST_MSG_UPDATE;
        if (elapsed > 300) {
            // ACTUALIZAR MENSAJES
            PersonalFirebaseMessagingService personalFirebaseMessagingService = new PersonalFirebaseMessagingService();
            // The messaging service is built and initialized here only to run syncMessages. It
            // pushes the results into the message list fragment.
            personalFirebaseMessagingService.initialize();
            // The cast holds because messagesFragment is only ever assigned a MessageListFragment,
            // a few lines above.
            personalFirebaseMessagingService.syncMessages((MessageListFragment) messagesFragment, false);
            // SET
            AppUtils.saveInt(this, "sms_sync_data", CURRENT_TIME);
        }
    }

    /**
     * Same swap as showMisQr, for the profile section. Index 2 recolors only the profile icon.
     */
    private void showProfile() {
        if (profileFragment == null)
            profileFragment = new ProfileFragment();

        if (SharedState.getInstance().currentFragment != profileFragment) {
            FragmentTransaction fragmentTransaction;

            if (SharedState.getInstance().currentFragment instanceof QrFragment) {
                if (SharedState.getInstance().currentFragment != null) {
                    FragmentTransaction fragmentTransaction2 = fragmentManager.beginTransaction();
                    fragmentTransaction2.remove(SharedState.getInstance().currentFragment);
                    fragmentTransaction2.commit();
                }

                SharedState.getInstance().currentFragment = profileFragment;

                fragmentTransaction = fragmentManager.beginTransaction();
            } else {
                if (SharedState.getInstance().currentFragment != null) {
                    FragmentTransaction fragmentTransaction2 = fragmentManager.beginTransaction();
                    fragmentTransaction2.remove(SharedState.getInstance().currentFragment);
                    fragmentTransaction2.commit();
                }

                SharedState.getInstance().currentFragment = profileFragment;

                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout);
            }

            fragmentTransaction.replace(R.id.container, profileFragment);
            fragmentTransaction.commit();
            updateMenuIcons(2);
        } else
            SharedState.getInstance().currentFragment.refresh();
    }

    /**
     * Swaps in the visitors QR section. Unlike the other show methods it always fades, since the
     * section it leaves can never be itself.
     */
    private void showQr() {
        if (qrFragment == null)
            qrFragment = new QrFragment();

        // If the QR section is already current, the else branch refreshes it instead of replacing
        // it.
        if (SharedState.getInstance().currentFragment != qrFragment) {
            if (SharedState.getInstance().currentFragment != null) {
                FragmentTransaction fragmentTransaction2 = fragmentManager.beginTransaction();
                fragmentTransaction2.remove(SharedState.getInstance().currentFragment);
                fragmentTransaction2.commit();
            }

            SharedState.getInstance().currentFragment = qrFragment;

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout);
            fragmentTransaction.replace(R.id.container, qrFragment);
            fragmentTransaction.commit();
            // Index 3 highlights the visitors QR entry.
            updateMenuIcons(3);
        } else {
            if (SharedState.getInstance().currentFragment != null)
                SharedState.getInstance().currentFragment.refresh();
        }
    }

    /**
     * Same swap as showMisQr, for the register section. Leaving the QR section skips the fade, and
     * index 1 highlights the register entry.
     */
    private void showRegister() {
        if (registerFragment == null)
            registerFragment = new RegisterFragment();

        if (SharedState.getInstance().currentFragment != registerFragment) {
            FragmentTransaction fragmentTransaction;

            if (SharedState.getInstance().currentFragment instanceof QrFragment) {
                if (SharedState.getInstance().currentFragment != null) {
                    FragmentTransaction fragmentTransaction2 = fragmentManager.beginTransaction();
                    fragmentTransaction2.remove(SharedState.getInstance().currentFragment);
                    fragmentTransaction2.commit();
                }

                SharedState.getInstance().currentFragment = registerFragment;

                fragmentTransaction = fragmentManager.beginTransaction();
            } else {
                if (SharedState.getInstance().currentFragment != null) {
                    FragmentTransaction fragmentTransaction2 = fragmentManager.beginTransaction();
                    fragmentTransaction2.remove(SharedState.getInstance().currentFragment);
                    fragmentTransaction2.commit();
                }

                SharedState.getInstance().currentFragment = registerFragment;

                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout);
            }

            fragmentTransaction.replace(R.id.container, registerFragment);
            fragmentTransaction.commit();
            updateMenuIcons(1);
        } else
            SharedState.getInstance().currentFragment.refresh();
    }

    /**
     * Same swap as showMisQr, for the report section. Also reached from onResume when the intent
     * carries reporte equal to 1; index 4 highlights the report entry.
     */
    private void showReporte() {
        if (reporteFragment == null)
            reporteFragment = new ReporteFragment();

        if (SharedState.getInstance().currentFragment != reporteFragment) {
            FragmentTransaction fragmentTransaction;

            if (SharedState.getInstance().currentFragment instanceof QrFragment) {
                if (SharedState.getInstance().currentFragment != null) {
                    FragmentTransaction fragmentTransaction2 = fragmentManager.beginTransaction();
                    fragmentTransaction2.remove(SharedState.getInstance().currentFragment);
                    fragmentTransaction2.commit();
                }

                SharedState.getInstance().currentFragment = reporteFragment;

                fragmentTransaction = fragmentManager.beginTransaction();
            } else {
                if (SharedState.getInstance().currentFragment != null) {
                    FragmentTransaction fragmentTransaction2 = fragmentManager.beginTransaction();
                    fragmentTransaction2.remove(SharedState.getInstance().currentFragment);
                    fragmentTransaction2.commit();
                }

                SharedState.getInstance().currentFragment = reporteFragment;

                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout);
            }

            fragmentTransaction.replace(R.id.container, reporteFragment);
            fragmentTransaction.commit();
            updateMenuIcons(4);
        } else
            SharedState.getInstance().currentFragment.refresh();
    }

    /**
     * Called from onResume and from every onUserInteraction, so the shared inactivity timer counts
     * from the last touch.
     */
    private void resetIdleTimer() {
        InactivityTimer.getInstance().reset();
    }

    /**
     * Wires the drawer buttons and loads the drawer photo. initViews calls it after assigning
     * drawerLayout and drawerPane, which most handlers close before leaving.
     */
    private void setupMenuButtons() {
        ((TextView) findViewById(R.id.version_number)).setText(AppUtils.getVersionName(this));
        // CERRAR SESION
        ((Button) findViewById(R.id.close_session)).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Builds the close-session confirmation from dialog_layout with its checkbox and
                // image area hidden. It is not cancelable, so only the two buttons can dismiss it.
                String message =
                        MainActivity.this.getString(R.string.close_session_message);
                String title =
                        MainActivity.this.getString(R.string.alert);
                LayoutInflater layoutInflaterAndroid =
                        (LayoutInflater) MainActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View dialogLayout = layoutInflaterAndroid.inflate(R.layout.dialog_layout, null);
                TextView txtTitle = (TextView) dialogLayout.findViewById(R.id.textView_title);
                txtTitle.setText(Html.fromHtml(title));
                TextView txtMessage = (TextView) dialogLayout.findViewById(R.id.textView_message);
                txtMessage.setText(Html.fromHtml(message));
                ImageView imageView = (ImageView) dialogLayout.findViewById(R.id.imageView_img);
                IconDrawable icon = new IconDrawable(MainActivity.this);
                icon.setIcon(IconResources.Icon.ic_warning_lite);
                icon.setColor(ColorStateList.valueOf(
                        MainActivity.this.getResources().getColor(R.color.textColor)).getDefaultColor());
                icon.setSizeDp(50);
                imageView.setImageDrawable(icon);
                ((CheckBox) dialogLayout.findViewById(R.id.checkBox_show)).setVisibility(View.GONE);
                dialogLayout.findViewById(R.id.lay_img).setVisibility(View.GONE);
                dialogLayout.findViewById(R.id.lay_text).setVisibility(View.VISIBLE);
                // BUILDER
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setView(dialogLayout);
                // NO CANCELABLE
                builder.setCancelable(false);
                // DISPLAY
                final AlertDialog dialog = builder.create();
                // A transparent window background means only the inflated layout's own background
                // is drawn.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.show();
                // ACEPTAR
                (dialogLayout.findViewById(R.id.button_accept_t)).setBackgroundColor(MainActivity.this.getResources().getColor(R.color.global));
                (dialogLayout.findViewById(R.id.button_accept_t)).setOnClickListener(new SafeClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        // Order matters: the user id is read from AppSession and stored as last_uu
                        // before the session is cleared. The next initSession can then spot a
                        // login by a different account.
                        dialog.dismiss();
                        // save last user
                        AppUtils.setPreference(MainActivity.this, "last_uu", AppSession.getInstance().user.id);
                        // LIMPIAR SESION
                        AppUtils.clearSession(MainActivity.this);
                        // Marks the session inactive; onResume sets it back to true when the
                        // screen shows again.
                        AppSession.getInstance().active = false;
                        AppUtils.clearCache();
                        // CERRAR APP
                        try {
                            // Finishes every activity in this task. Any Throwable is ignored, so a
                            // failure here leaves the app open with the session already cleared.
                            MainActivity.this.finishAffinity();
                        } catch (Throwable ignored) {
                        }
                    }
                });
                // CANCEL
                (dialogLayout.findViewById(R.id.button_cancel_t)).setOnClickListener(new SafeClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        });
        // MY ID
        Button my_qr = (Button) findViewById(R.id.my_qr);
        // Shows the user's QR code full-size, but only when the carnet value is non-empty. That
        // value is encoded by AppUtils.createQrBitmap.
        my_qr.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // VERIFICAR QUE TENGA EL QR GENERADO
                if (!AppSession.getInstance().user.carnet.isEmpty()) {
                    // The drawer is closed before the dialog opens, so it is shut when the dialog
                    // goes away.
                    MainActivity.this.drawerLayout.closeDrawer(MainActivity.this.drawerPane);
                    LayoutInflater layoutInflaterAndroid =
                            (LayoutInflater) MainActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View dialogLayout = layoutInflaterAndroid.inflate(R.layout.dialogo_qr, null);
                    final ImageView qr_img = (ImageView) dialogLayout.findViewById(R.id.imageView_qr_big);
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setView(dialogLayout);
                    // A cancelable dialog can also be closed with back or an outside tap, and
                    // every way of closing it runs the dismiss listener that restores brightness.
                    builder.setCancelable(true);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialogo1) {
                            MainActivity.this.restoreBrightness();
                        }
                    });
                    final AlertDialog dialog = builder.create();
                    // Tapping the code itself closes the dialog.
                    qr_img.setOnClickListener(new SafeClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    // SCALE
                    if (!AppSession.getInstance().user.carnet.isEmpty()) {
                        try {
                            // If the bitmap cannot be built (a null result or an exception), the
                            // dialog is never shown and brightness stays unchanged.
                            final Bitmap qrGenerated = AppUtils.createQrBitmap(
                                    AppSession.getInstance().user.carnet,
                                    256, 300, 300);

                            if (qrGenerated != null) {
                                qr_img.setImageDrawable(new BitmapDrawable(MainActivity.this.getResources(), qrGenerated));
                                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                dialog.show();
                                // Brightness is raised only after the dialog is shown. Each raise
                                // is paired with the restore in the dismiss listener.
                                MainActivity.this.maximizeBrightness();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        });
        // MYQR - OCULTAR SI NO TIENE CREADO
        if (AppSession.getInstance().user.carnet.isEmpty()) {
            // This is checked only when the views are set up. The QR entry stays hidden until the
            // activity is created again.
            findViewById(R.id.llQR).setVisibility(View.GONE);
            my_qr.setVisibility(View.GONE);
        }
        // SETTINGS
        Button btnAjustes = (Button) findViewById(R.id.button_setting);
        btnAjustes.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                MainActivity.this.drawerLayout.closeDrawer(MainActivity.this.drawerPane);
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                MainActivity.this.startActivity(intent);
            }
        });
        // ACTUALIZAR
        Button btnUpdate = (Button) findViewById(R.id.btnActualizar);
        // Opens the same update path that VersionCheckTask uses on a 426 response.
        btnUpdate.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                MainActivity.this.drawerLayout.closeDrawer(MainActivity.this.drawerPane);
                AppUtils.openAppUpdate(MainActivity.this);
            }
        });
        // CERRAR
        Button btnExit = (Button) findViewById(R.id.btnBloqSalir);
        btnExit.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Unlike session close, this keeps the session and only closes the task's
                // activities.
                MainActivity.this.finishAffinity();
                MainActivity.this.supportFinishAfterTransition();

                // The timer is stopped and disabled here, where the back-button dialog only
                // disables it.
                InactivityTimer.getInstance().stop();
                InactivityTimer.getInstance().enabled = false;
            }
        });
        // PIN
        Button btnPIN = (Button) findViewById(R.id.btnPin);
        btnPIN.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                MainActivity.this.drawerLayout.closeDrawer(MainActivity.this.drawerPane);

                // getPreference gives an empty string when nothing is stored. That case is handled
                // by the check below.
                String PIN_ACTIVE = AppUtils.getPreference(MainActivity.this, "pin_active");
                // LOAD VIEW
                final Intent pRegisterPin = new Intent(MainActivity.this, PinActivity.class);

                // Boolean.valueOf yields true only for "true" in any letter case, so an empty or
                // missing preference opens PinActivity in mode 1 (create). A true preference opens
                // it in mode 2 (change). The result returns with request code 321.
                if (!Boolean.valueOf(PIN_ACTIVE) || PIN_ACTIVE.isEmpty())
                    pRegisterPin.putExtra("o", 1); // CREAR PIN
                else if (Boolean.valueOf(PIN_ACTIVE))
                    pRegisterPin.putExtra("o", 2); // CAMBIAR PIN

                // onActivityResult has no branch for 321; it only forwards the result to the
                // fragment on screen. The PIN caption is updated by onResume after PinActivity
                // returns.
                MainActivity.this.startActivityForResult(pRegisterPin, 321);
            }
        });
        // SMS SUBSCRIPTION
        Button btnListSMS = (Button) findViewById(R.id.btnListSMS);
        btnListSMS.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                MainActivity.this.drawerLayout.closeDrawer(MainActivity.this.drawerPane);
                // LOAD VIEW
                final Intent pSuscription = new Intent(MainActivity.this, MySubcriptionListActivity.class);
                // Started without a result, so nothing here reacts when the subscription list
                // closes.
                MainActivity.this.startActivity(pSuscription);
            }
        });
        // PERFIL
        // FOTO DE PERFIL
        imgPhoto = (RoundedImageView) findViewById(R.id.imageView_photo);
        // imgPhoto has to be assigned just before this, because loadProfilePhoto paints into it.
        loadProfilePhoto();
        // AJUSTE DEL PERFIL PARA DENSIDAD TV
        if (DisplayInfo.getInstance().metrics.densityDpi == DisplayMetrics.DENSITY_TV) {
            // On TV density, the profile header and card get fixed sdp heights. The layout-params
            // types imply that llPerfil sits in a CoordinatorLayout and clPerfil in a
            // LinearLayout.
            CoordinatorLayout.LayoutParams plerfil = new CoordinatorLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) getResources().getDimension(R.dimen._70sdp));

            findViewById(R.id.llPerfil).setLayoutParams(plerfil);
            final LinearLayout.LayoutParams perfLayoutParams =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            (int) getResources().getDimension(R.dimen._130sdp));

            findViewById(R.id.clPerfil).setLayoutParams(perfLayoutParams);
        }
    }

    /**
     * initViews
     */
    private void initViews() {
        // setContentView must come first, because every findViewById below and in setupMenuButtons
        // reads from this layout.
        setContentView(R.layout.main_activity);
        // init cantidad de mensaje sin leer
        MessageBadgeManager.getInstance().counterView = (TextView) findViewById(R.id.textView_msg_cont);
        // The counter view is handed over before init, so the badge manager has a view to write
        // the unread count into.
        MessageBadgeManager.getInstance().init(MainActivity.this);

        final ImageView menuButton = (ImageView) findViewById(R.id.imageView_menu);
        IconDrawable icon = new IconDrawable(this);
        icon.setIcon(IconResources.Icon.ic_menu_list_2);
        icon.setColor(ColorStateList.valueOf(
                getResources().getColor(R.color.textColor)).getDefaultColor());
        icon.setSizeDp(50);
        menuButton.setImageDrawable(icon);
        // Toggles the drawer, so the same icon both opens and closes it.
        menuButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (drawerLayout.isDrawerOpen(drawerPane)) {
                    drawerLayout.closeDrawer(drawerPane);
                } else {
                    drawerLayout.openDrawer(drawerPane);
                }
            }
        });

        this.llUpdate = (LinearLayout) findViewById(R.id.llActualizar);
        this.imgUpdateMenu = (ImageView) findViewById(R.id.imgActualizarMenu);

        this.drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_menu);
        this.drawerPane =
                (RelativeLayout) findViewById(R.id.drawerPane);
        // The cast requires drawerPane to be a direct child of the DrawerLayout.
        final DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) this.drawerPane.getLayoutParams();

        // MARGEN SUPERIOR DEL MENU
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and later, the pane is pushed down by drawerTopMargin, which is 24dp
            // converted in initSession.
            params.setMargins(0, this.drawerTopMargin, 0, 0);

            this.drawerPane.setLayoutParams(params);
        }

        // An empty click listener makes the pane clickable, so taps on its blank areas are used up
        // by the pane instead of reaching the content underneath.
        this.drawerPane.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
            }
        });

        // Also assigns imgPhoto and paints the profile photo, before this method attaches the
        // photo's click handler.
        setupMenuButtons();

        // FOTO PERFIL
        this.imgPhoto = (RoundedImageView) findViewById(R.id.imageView_photo);
        this.imgPhoto.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                MainActivity.this.drawerLayout.closeDrawer(MainActivity.this.drawerPane);

                // CARGAR VISTA
                final Intent pPerfil = new Intent(MainActivity.this, ProfileActivity.class);
                // Request code 672 makes onActivityResult reload the drawer photo when
                // ProfileActivity returns.
                MainActivity.this.startActivityForResult(pPerfil, 672);
            }
        });

        // ACTUALIZAR PERFIL SI NO TIENE IMG DE PERFIL
        if (AppUtils.isNetworkAvailable(this) && AppSession.getInstance().user.photo.isEmpty()) {
            // INICIAR SERVICE DE IMAGEN
            RequestManager.getInstance().enqueue(new ServiceRequest(
                    new ProfileTask(),
                    "ProfileGet",
                    ServiceRequest.RequestPriority.MEDIUM,
                    this.getResources().getString(R.string.service_url) + "persona/get/perfil/completo"
            ));
        }

        //FOTO CENTRO
        final FloatingActionButton floatingActionButton = findViewById(R.id.fabEditPerfil);
        floatingActionButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                MainActivity.this.drawerLayout.closeDrawer(MainActivity.this.drawerPane);

                // CARGAR VISTA
                final Intent pPerfil = new Intent(MainActivity.this, ProfileActivity.class);
                // Same request code as the drawer photo, so returning from here also reloads the
                // drawer photo.
                MainActivity.this.startActivityForResult(pPerfil, 672);
            }
        });

        //NUEVO MENSAJE
        LinearLayout menu_msg = (LinearLayout) findViewById(R.id.lay_msg);

        menu_msg.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // true means a tap on the tab: it resets the badge counter, which the push and
                // first-resume paths do not.
                MainActivity.this.showMessages(true);
            }
        });
        //REGISTRO
        LinearLayout menu_reg = (LinearLayout) findViewById(R.id.lay_register);

        menu_reg.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                MainActivity.this.showRegister();
            }
        });

        //REPORTE
        LinearLayout menu_report = (LinearLayout) findViewById(R.id.lay_reporte);

        menu_report.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                MainActivity.this.showReporte();
            }
        });

        //VISITANTES
        LinearLayout menu_qr = (LinearLayout) findViewById(R.id.lay_qr);

        menu_qr.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // VALIDAR PREVENCION DE ANTIRREBOTE
                final Integer CURRENT_TIME = Integer.valueOf(AppUtils.getCurrentDate());
                // Debounce in getCurrentDate units. With lastQrClick at 100, a tap at 101 gives 1
                // and is ignored, while a tap at 103 gives 3 and opens the section.
                int diff = CURRENT_TIME - MainActivity.this.lastQrClick;

                if (diff > 2) {
                    MainActivity.this.showQr();
                    // The timestamp moves only on an accepted tap, so a burst of ignored taps does
                    // not push the next allowed tap further out.
                    MainActivity.this.lastQrClick = CURRENT_TIME;
                }
            }
        });

        //MI QR
        LinearLayout menu_qr2 = (LinearLayout) findViewById(R.id.lay_misqr);

        menu_qr2.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                MainActivity.this.showMisQr();
            }
        });

        //NUEVO MENSAJE
        this.imgMessages = (ImageView) findViewById(R.id.imageView_msg);
        // The drawer row icons below are drawn once in fixed colors, and updateMenuIcons never
        // touches them. The update icon alone uses the global color.
        final ImageView menu_people = findViewById(R.id.imageView);
        IconDrawable icon2 = new IconDrawable(this);
        icon2.setIcon(IconResources.Icon.ic_qr);
        icon2.setColor(ColorStateList.valueOf(
                getResources().getColor(R.color.textColor)).getDefaultColor());
        icon2.setSizeDp(48);
        menu_people.setImageDrawable(icon2);
        //CONFIGURACIONES
        final ImageView menu_setup = findViewById(R.id.imageView10);
        IconDrawable icon3 = new IconDrawable(this);
        icon3.setIcon(IconResources.Icon.ic_setup);
        icon3.setColor(ColorStateList.valueOf(
                getResources().getColor(R.color.textColor)).getDefaultColor());
        icon3.setSizeDp(48);
        menu_setup.setImageDrawable(icon3);

        // ACTUALIZAR
        final ImageView menu_update = findViewById(R.id.imgActualizar);
        IconDrawable icon4 = new IconDrawable(this);
        icon4.setIcon(IconResources.Icon.ic_update);
        icon4.setColor(ColorStateList.valueOf(
                getResources().getColor(R.color.global)).getDefaultColor());
        icon4.setSizeDp(48);
        menu_update.setImageDrawable(icon4);

        // CHANGE PIN
        final ImageView menu_pin = findViewById(R.id.imgPin);
        IconDrawable icon5 = new IconDrawable(this);
        icon5.setIcon(IconResources.Icon.ic_change_pin);
        icon5.setColor(ColorStateList.valueOf(
                getResources().getColor(R.color.textColor)).getDefaultColor());
        icon5.setSizeDp(48);
        menu_pin.setImageDrawable(icon5);
        // SMS
        final ImageView menu_sms = findViewById(R.id.imgListSMS);
        IconDrawable icon6 = new IconDrawable(this);
        icon6.setIcon(IconResources.Icon.ic_suscription_lis);
        icon6.setColor(ColorStateList.valueOf(
                getResources().getColor(R.color.textColor)).getDefaultColor());
        icon6.setSizeDp(48);
        menu_sms.setImageDrawable(icon6);
        // CERRAR
        final ImageView menu_bloq_salir = findViewById(R.id.imgBloqSalir);
        IconDrawable icon7 = new IconDrawable(this);
        icon7.setIcon(IconResources.Icon.ic_bloq_exit);
        icon7.setColor(ColorStateList.valueOf(
                getResources().getColor(R.color.textColor)).getDefaultColor());
        icon7.setSizeDp(48);
        menu_bloq_salir.setImageDrawable(icon7);

        // SALIR
        final ImageView menu_exit = findViewById(R.id.imageView4);
        IconDrawable icon8 = new IconDrawable(this);
        icon8.setIcon(IconResources.Icon.ic_exit);
        icon8.setColor(ColorStateList.valueOf(
                getResources().getColor(R.color.textColor)).getDefaultColor());
        icon8.setSizeDp(48);
        menu_exit.setImageDrawable(icon8);

        this.imgQr = (ImageView) findViewById(R.id.imageView_qr);
        this.imgRegister = (ImageView) findViewById(R.id.imageView_register);
        this.imgReporte = (ImageView) findViewById(R.id.imageView_reporte);
        this.imgProfile = (ImageView) findViewById(R.id.imageView_profile);
        this.imgMisQr = (ImageView) findViewById(R.id.imageView_misqr);
        // The profile entry is wired on its icon, since it has no label or row layout among the
        // fields.
        this.imgProfile.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                MainActivity.this.showProfile();
            }
        });
        navigationContainer = findViewById(R.id.navigation_container);
        contentFrame = findViewById(R.id.content_frame_ly);
        // LABELS
        this.txtMessages = (TextView) findViewById(R.id.textView_msg);
        this.txtMisQr = (TextView) findViewById(R.id.textView_misqr);
        this.txtQr = (TextView) findViewById(R.id.textView_qr);
        this.txtReporte = (TextView) findViewById(R.id.textView_reporte);
        this.txtRegister = (TextView) findViewById(R.id.textView_register);
        final FloatingActionButton b_perfil = findViewById(R.id.fabEditPerfil);
        // The PIN control is a Button. Button extends TextView, so setText can change its caption.
        this.txtPin = (TextView) findViewById(R.id.btnPin);
        this.llBloqSalir = (LinearLayout) findViewById(R.id.llBloqSalir);

        // si existe el PIN cambiamos el nombre a Cambiar pin
        if (Boolean.valueOf(AppUtils.getPreference(this, "pin_active"))) {
            // Only the initial caption is set here; onResume sets it again after PinActivity may
            // have changed pin_active.
            txtPin.setText(getString(R.string.change_pin));
            llBloqSalir.setVisibility(View.VISIBLE);
        } else {
            txtPin.setText(getString(R.string.create_pin));
            llBloqSalir.setVisibility(View.GONE);
        }
    }

    /**
     * Saves the current window brightness, often -1 for "system setting", and then forces full
     * brightness so the QR code is easy to scan. Failures are ignored.
     */
    private void maximizeBrightness() {
        try {
            WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
            this.savedBrightness = layoutParams.screenBrightness;
            // A value of 1 is the top of the 0 to 1 screenBrightness range for window attributes.
            layoutParams.screenBrightness = 1;
            this.getWindow().setAttributes(layoutParams);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Called first so the base activity still handles results meant for its own fragments.
        super.onActivityResult(requestCode, resultCode, data);

        try {
            // ACTUALIZAR FOTO DE PERFIL
            if (requestCode == 672) {
                // Redraws the drawer photo after ProfileActivity, because the photo may have been
                // changed there.
                this.loadProfilePhoto();
            }

            // Every result, including 672 and the PIN's 321, is also passed to the fragment on
            // screen. Exceptions from that fragment are ignored.
            if (SharedState.getInstance().currentFragment != null)
                SharedState.getInstance().currentFragment.onActivityResult(requestCode, resultCode, data);
        } catch (Exception ignored) {
        }
    }

    /**
     * Back never finishes the activity directly, because super is not called. Instead it shows a
     * non-cancelable confirmation built from dialog_layout, with the message formatted with the
     * app name.
     */
    @Override
    public void onBackPressed() {
        String message =
                this.getString(R.string.close_app_message,
                        this.getString(R.string.app_name));
        String title =
                this.getString(R.string.alert);
        LayoutInflater layoutInflaterAndroid =
                (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = layoutInflaterAndroid.inflate(R.layout.dialog_layout, null);
        TextView txtTitle = (TextView) dialogLayout.findViewById(R.id.textView_title);
        txtTitle.setText(Html.fromHtml(title));
        TextView txtMessage = (TextView) dialogLayout.findViewById(R.id.textView_message);
        txtMessage.setText(Html.fromHtml(message));

        ImageView imageView = (ImageView) dialogLayout.findViewById(R.id.imageView_img);
        IconDrawable icon = new IconDrawable(this);
        icon.setIcon(IconResources.Icon.ic_warning_lite);
        icon.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        icon.setSizeDp(50);
        imageView.setImageDrawable(icon);
        // OCULTA CHECK
        ((CheckBox) dialogLayout.findViewById(R.id.checkBox_show)).setVisibility(View.GONE);
        dialogLayout.findViewById(R.id.lay_img).setVisibility(View.GONE);
        dialogLayout.findViewById(R.id.lay_text).setVisibility(View.VISIBLE);
        // BUILDER
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogLayout);
        // NO CANCELABLE
        builder.setCancelable(false);
        // DISPLAY
        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Shown before the buttons are wired. The listeners attach to views in the already
        // inflated layout, so they still work.
        dialog.show();
        // ACEPTAR
        (dialogLayout.findViewById(R.id.button_accept_t)).setBackgroundColor(getResources().getColor(R.color.global));
        (dialogLayout.findViewById(R.id.button_accept_t)).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialog.dismiss();
                // Disables the inactivity timer before closing, so it is no longer marked active
                // for the closed screen.
                InactivityTimer.getInstance().enabled = false;
                // CERRAR APP
                MainActivity.this.finishAffinity();
                // Runs after finishAffinity to finish this activity too, with any shared-element
                // return transition.
                MainActivity.this.supportFinishAfterTransition();
            }
        });
        // CANCEL
        (dialogLayout.findViewById(R.id.button_cancel_t)).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialog.dismiss();
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order of the steps: base setup, then initSession (fragment manager, margin,
        // account-change wipe), then initViews (layout and listeners), then the report alarm
        // service.
        super.onCreate(savedInstanceState);
        this.initSession();
        this.initViews();

        // START SERVICE
        try {
            Intent service = new Intent(this, AlarmaReporteService.class);
            // A failure to start the service is ignored, so the main screen still opens.
            this.startService(service);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent replaces the stored intent so the onResume that follows reads the new
        // firebase_msg and reporte extras.
        super.onNewIntent(intent);
        setIntent(intent);
        // The current section is refreshed at once. onResume may then switch sections based on the
        // new extras.
        if (SharedState.getInstance().currentFragment != null)
            SharedState.getInstance().currentFragment.refresh();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // super is not called; the result goes only to the fragment on screen, and its exceptions
        // are ignored.
        try {
            if (SharedState.getInstance().currentFragment != null)
                SharedState.getInstance().currentFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onResume() {
        // Runs on every return to the screen, including after onNewIntent and after any activity
        // started from the drawer.
        super.onResume();

        // NOTIFICACIONES
        MessageBadgeManager.getInstance().refresh(MainActivity.this);

        // MESSAGE MANAGER FROM PUSH NOTIFICATION
        boolean fromPush =
                this.getIntent().getBooleanExtra(
                        "firebase_msg", false);
        // A push intent carries firebase_msg=true and opens messages. Otherwise reporte equal to 1
        // opens the report section. If neither is set, only the first resume opens messages; later
        // resumes keep the current section.
        int reporte =
                this.getIntent().getIntExtra(
                        "reporte", 0);

        if (fromPush) {
            this.showMessages(false);
            // The extra is reset on the stored intent, so later resumes with the same intent do
            // not jump back to messages.
            this.getIntent().putExtra("firebase_msg", false);
        } else if (reporte == 1) {
            this.showReporte();
            // Reset for the same reason, so returning from another activity does not reopen the
            // report section.
            this.getIntent().putExtra("reporte", 0);
        } else if (this.firstResume) {
            this.showMessages(false);
        }

        // Cleared after the checks above, so the default messages section is opened only once.
        this.firstResume = false;

        // Writes "0" to the logout preference on every resume.
        AppUtils.setPreference(MainActivity.this, "logout", "0");
        final Integer CURRENT_TIME = Integer.valueOf(AppUtils.getCurrentDate());

        // ACTUALIZAR VERSION Y CONEXIONES PERIODICAMENTE
        int diff2 = CURRENT_TIME - lastVersionCheck;

        // For example, a last check at 1000 skips every resume up to 1600, and at 1601 a new check
        // starts. The time is stored before the network test, so an offline attempt also waits
        // another 600 units.
        if (diff2 > 600) {
            lastVersionCheck = CURRENT_TIME;
            // ACTUALIZAR LISTA DE CONEXIONES
            ConnectionStatus.getInstance(MainActivity.this).update();

            // The connection list is updated even offline; only the version request needs the
            // network.
            if (AppUtils.isNetworkAvailable(MainActivity.this)) {
                // REVISAR VERSION ACTUALIZADA
                RequestManager.getInstance().enqueue(new ServiceRequest(
                        new VersionCheckTask(),
                        "GetVersion",
                        ServiceRequest.RequestPriority.MEDIUM,
                        this.getResources().getString(R.string.service_url) + "version/get"));
            }
        }

        // Restores the flag that a session close sets to false.
        AppSession.getInstance().active = true;

        // PIN
        if (Boolean.valueOf(AppUtils.getPreference(MainActivity.this, "pin_active"))) {
            // Read again on every resume, because PinActivity may have created or changed the PIN
            // since initViews ran.
            txtPin.setText(getString(R.string.change_pin));
            llBloqSalir.setVisibility(View.VISIBLE);
        } else {
            txtPin.setText(getString(R.string.create_pin));
            llBloqSalir.setVisibility(View.GONE);
        }

        // IDLE
        this.resetIdleTimer();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        this.resetIdleTimer();
    }

    /**
     * Background check of the published app version. The HTTP call runs off the main thread in
     * doInBackground, and onPostExecute updates the drawer's update row or shows an error message.
     */
    private class VersionCheckTask extends ServiceTask {
        @Override
        protected HttpResponse doInBackground(String... params) {
            // The first task parameter is used as the URL for the POST.
            return MainActivity.this.buildVersionRequest(params[0]);
        }

        @Override
        protected void onPostExecute(HttpResponse result) {
            // finishTask is called before any early return, so every outcome completes the task.
            super.finishTask();

            // An empty body means a failed call. Status 426 opens the app update. Status 408 asks
            // for a faster network. Anything else shows a service or connection message, depending
            // on whether a network is available.
            if (result.body.isEmpty()) {
                // ACTUALIZAR APP
                if (result.statusCode == 426) {
                    AppUtils.openAppUpdate(MainActivity.this);
                    return;
                }

                String message = result.statusCode == 408 ?
                        MainActivity.this.getString(R.string.network_fast_required) :
                        (AppUtils.isNetworkAvailable(MainActivity.this) ?
                                MainActivity.this.getString(R.string.connection_service_error) :
                                MainActivity.this.getString(R.string.connection_error_message));
                AppUtils.showMessage(MainActivity.this, message);
            } else {
                // A non-empty body with 200 or 400 is read as a version code. 401 returns
                // silently. Any other status falls through to the generic service error.
                if (result.statusCode == 200 || result.statusCode == 400 || result.statusCode == 401) {
                    if (result.statusCode == 401)
                        return;

                    String APP_VERSION = result.body;

                    try {
                        PackageManager manager = MainActivity.this.getPackageManager();
                        PackageInfo info = manager.getPackageInfo
                                (MainActivity.this.getPackageName(), 0);
                        // Compares as integers. For example, installed 12 and body "15" show the
                        // update row, while body "12" hides it. A body like "abc" throws
                        // NumberFormatException, which is caught and then shows the service error.
                        int version = info.versionCode;

                        if (version < Integer.parseInt(APP_VERSION)) {
                            // NUEVA VERSION
                            MainActivity.this.llUpdate.setVisibility(View.VISIBLE);
                            MainActivity.this.imgUpdateMenu.setVisibility(View.VISIBLE);
                        } else {
                            // ACTUALIZADO
                            MainActivity.this.llUpdate.setVisibility(View.GONE);
                            MainActivity.this.imgUpdateMenu.setVisibility(View.GONE);
                        }

                        return;
                    } catch (Exception ignored) {
                    }
                }

                // Reached for statuses other than 200, 400 or 401, or when reading the version
                // failed.
                AppUtils.showMessage(MainActivity.this, MainActivity.this.getString(R.string.service_error));
            }
        }
    }

    /**
     * Builds the version-check POST fields. It does not use the logged-in user: the screenname and
     * token are both derived from the fixed prefix "A" and the fixed digits shown, plus the
     * current timestamp.
     */
    private HttpResponse buildVersionRequest(String url) {
        HashMap<String, String> postParams = new HashMap<String, String>();
        // VALIDAR TOKEN
        postParams.put("screenname", "A" + "99999999");
        // The token is generated from the same prefix and digits as the screenname.
        postParams.put("token", AppUtils.generateToken(this, "99999999", "A"));
        postParams.put("current_timestamp", AppUtils.getCurrentTimestamp());

        return new HttpClient().post(url, postParams);
    }

    /**
     * Builds the profile POST fields, signed as "P" plus the session user id. Only the
     * persona/set/perfil/completo URL adds the editable profile fields; other URLs carry just the
     * identity fields and the timestamp.
     */
    private HttpResponse buildProfileRequest(String url) {
        HashMap<String, String> postParams = new HashMap<String, String>();
        // VALIDAR TOKEN
        postParams.put("screenname", "P" + AppSession.getInstance().user.id);
        postParams.put("token",
                AppUtils.generateToken(this, AppSession.getInstance().user.id, "P"));
        postParams.put("current_timestamp", AppUtils.getCurrentTimestamp());

        // endsWith lets the base service_url vary while still selecting the set request.
        if (url.endsWith("persona/set/perfil/completo")) {
            postParams.put("email", AppSession.getInstance().user.email);
            // The birth date is sent only when a year is known, without zero padding. For example,
            // year 1990, month 3 and day 7 give "1990-3-7".
            if (AppSession.getInstance().user.birthYear > 0)
                postParams.put("fecha_nac",
                        AppSession.getInstance().user.birthYear + "-" +
                                AppSession.getInstance().user.birthMonth + "-" +
                                AppSession.getInstance().user.birthDay);
            postParams.put("nombres", String.valueOf(AppSession.getInstance().user.name));
            postParams.put("sexo", String.valueOf(AppSession.getInstance().user.gender));
            postParams.put("estado", String.valueOf(AppSession.getInstance().user.state.id));
        }

        // With no photo stored, the timestamp sent is "1". ProfileTask is enqueued by initViews
        // only when the photo is empty, so its get request always sends "1".
        postParams.put(
                "timestamp",
                (!AppSession.getInstance().user.photo.isEmpty()) ? AppSession.getInstance().user.photoUpdated : "1");

        return new HttpClient().post(url, postParams);
    }

    /**
     * Fetches the full profile. initViews enqueues it only when a network is available and the
     * session user has no photo. On success the JSON response is copied into the shared AppSession
     * user, saved and shown as the drawer photo.
     */
    private class ProfileTask extends ServiceTask {
        @Override
        protected HttpResponse doInBackground(String... params) {
            // The first task parameter is the URL; the request is built by buildProfileRequest.
            return MainActivity.this.buildProfileRequest(params[0]);
        }

        @Override
        protected void onPostExecute(HttpResponse result) {
            // finishTask runs before any early return, so every outcome completes the task.
            super.finishTask();
            String message;

            // An empty body is handled as in VersionCheckTask: 426 opens the update, and otherwise
            // a speed, service or connection message is chosen.
            if (result.body.isEmpty()) {
                // ACTUALIZAR APP
                if (result.statusCode == 426) {
                    AppUtils.openAppUpdate(MainActivity.this);
                    return;
                }

                message = result.statusCode == 408 ?
                        MainActivity.this.getString(R.string.network_fast_required) :
                        (AppUtils.isNetworkAvailable(MainActivity.this) ?
                                MainActivity.this.getString(R.string.connection_service_error) :
                                MainActivity.this.getString(R.string.connection_error_message));
            } else if (result.statusCode == 200 || result.statusCode == 400 || result.statusCode == 401) {
                // 401 returns without a message, and 200 or 400 are parsed as a profile.
                if (result.statusCode == 401)
                    return;

                try {
                    // A missing key or a wrong type makes the JSONObject getters throw
                    // JSONException. That is caught below and shown as a service error.
                    JSONObject object = new JSONObject(result.body);

                    ScannedPerson profile = new ScannedPerson();
                    profile.username = object.getString("username");
                    profile.name = object.getString("nombres");
                    profile.gender = object.getInt("sexo");
                    String date = object.getString("fecha_nac");

                    final String[] parts = date.split("-");

                    // Date parts are applied only if the value splits into exactly three. For
                    // example, "1990-03-07" gives 1990, 3 and 7, while a value such as "" keeps
                    // the ScannedPerson defaults. A non-numeric part throws NumberFormatException.
                    if (parts.length == 3) {
                        profile.birthYear = Integer.parseInt(parts[0]);
                        profile.birthMonth = Integer.parseInt(parts[1]);
                        profile.birthDay = Integer.parseInt(parts[2]);
                    }

                    // The profile is first filled into a separate ScannedPerson, so a parse
                    // failure part-way leaves the session user unchanged.
                    profile.email = object.getString("email");
                    // FOTO
                    profile.photo = object.getString("foto");
                    profile.photoUpdated = object.getString("foto_updated");
                    //TELEFONO
                    profile.phone = object.getString("telefono");
                    //ESTADO
                    profile.state.id = object.getInt("estado");

                    // APP SESSION
                    AppSession.getInstance().user.username = profile.username;
                    AppSession.getInstance().user.name = profile.name;
                    AppSession.getInstance().user.gender = profile.gender;
                    AppSession.getInstance().user.email = profile.email;

                    // An empty photo from the server does not erase a stored one, but photoUpdated
                    // below is copied in every case.
                    if (!profile.photo.isEmpty())
                        AppSession.getInstance().user.photo = profile.photo;

                    AppSession.getInstance().user.photoUpdated = profile.photoUpdated;
                    AppSession.getInstance().user.birthYear = profile.birthYear;
                    AppSession.getInstance().user.birthMonth = profile.birthMonth;
                    AppSession.getInstance().user.birthDay = profile.birthDay;
                    AppSession.getInstance().user.phone = profile.phone;
                    AppSession.getInstance().user.state.id = profile.state.id;
                    // APP SESSION
                    AppSession.getInstance().save();

                    // CARGAR IMAGEN DE PERFIL
                    MainActivity.this.loadProfilePhoto();
                    // Returns after a successful update so the error message at the end is not
                    // shown.
                    return;
                } catch (JSONException | NumberFormatException ignored) {

                }

                // Reached only when parsing failed.
                message = MainActivity.this.getString(R.string.service_error);
            } else
                message =
                        MainActivity.this.getString(R.string.service_error);

            // Shows the message chosen in whichever error branch was taken.
            AppUtils.showMessage(MainActivity.this, message);
        }
    }
}
