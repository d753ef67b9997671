/*
 * Shows the signed-in user's profile photo, decoded from a base64 string, and a QR image built
 * from the carnet field. Tapping the small QR shows a large copy, and tapping the large copy hides
 * it. Tapping the photo starts ProfileActivity with PROFILE_REQUEST_CODE. When that result
 * arrives, refresh reads the session user again and redraws only the photo, so the QR stays as
 * first built. loadProfile must run before setupViews and showPhoto, which both read profile, and
 * setupViews must run before showPhoto, which draws into photoView.
 */
package ve.jmtsolutiontechnologyca.veqr.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.activities.ProfileActivity;
import ve.jmtsolutiontechnologyca.veqr.utilities.QrHelper;
import ve.jmtsolutiontechnologyca.veqr.model.ScannedPerson;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;

public class ProfileFragment extends BaseFragment {

    View rootView;
    ImageView photoView;
    ImageView qrImage;
    ImageView bigQrImage;
    Bitmap qrBitmap;
    /**
     * Used only to build the QR bitmap.
     */
    QrHelper securePreferences;
    ScannedPerson profile;
    /**
     * Passed to generateQrBitmap as the side length of the QR bitmap.
     */
    int qrSize = 300;
    private static int PROFILE_REQUEST_CODE = 672;

    private void loadProfile() {
        securePreferences = new QrHelper();
        // The profile is the signed-in user of the session. It is read again after a return with
        // PROFILE_REQUEST_CODE.
        profile = AppSession.getInstance().user;
    }

    private void setupViews() {
        photoView = (ImageView) rootView.findViewById(R.id.imageView_photo);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ProfileActivity.class);
                getActivity().startActivityForResult(intent, PROFILE_REQUEST_CODE);
            }
        });
        qrImage = (ImageView) rootView.findViewById(R.id.imageView_qr);
        qrImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // bigQrImage is found just below, before any tap can arrive, so it is set when
                // this runs.
                bigQrImage.setVisibility(View.VISIBLE);
            }
        });
        bigQrImage = (ImageView) rootView.findViewById(R.id.imageView_qr_big);
        bigQrImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setVisibility(View.GONE);
            }
        });
        // An empty QR code produces no QR, and a null result (an encoding failure, printed by
        // generateQrBitmap) leaves both images unchanged.
        if (!profile.carnet.isEmpty()) {
            this.qrBitmap = securePreferences.generateQrBitmap(profile.carnet, qrSize);
            if (qrBitmap != null) {
                qrImage.setImageBitmap(qrBitmap);
                bigQrImage.setImageBitmap(qrBitmap);
            }
        }
    }

    private void showPhoto() {
        // The photo may carry a PNG or WebP data-URI prefix (ProfileActivity saves WebP); the
        // prefix is removed before base64 decoding.
        String imageDataBytes = profile.photo.replace("data:image/png;base64,", "")
                .replace("data:image/webp;base64,", "");
        // A photo that is empty once the prefix is removed shows the placeholder instead.
        if (!imageDataBytes.isEmpty()) {
            byte[] decodedString = Base64.decode(imageDataBytes, Base64.DEFAULT);
            Bitmap photo = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            // If the bytes don't decode to an image, the previous background stays.
            if (photo != null) photoView.setBackground(new BitmapDrawable(getResources(), photo));
        } else photoView.setBackgroundResource(R.drawable.photo_not_found);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.profile_fragment, container, false);
        loadProfile();
        setupViews();
        showPhoto();
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PROFILE_REQUEST_CODE) {
            refresh();
        }
    }

    /**
     * Reloads the profile and shows its photo again. Does nothing before the view exists.
     */
    @Override
    public void refresh() {
        // photoView is set only in onCreateView, so a null means the view hasn't been built yet.
        if (photoView == null)
            return;
        profile = AppSession.getInstance().user;
        showPhoto();
    }

}
