package ve.jmtsolutiontechnologyca.veqr.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.a.k;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.a.v;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.utilities.QrHelper;
import ve.jmtsolutiontechnologyca.veqr.model.Report;

/**
 * Shows the profile photo and a QR code built from the stored profile. Tapping the small QR shows
 * the large copy, and tapping that hides it again.
 */
public class ProfileFragment extends k {

    View rootView;
    ImageView photoView;
    ImageView qrImage;
    ImageView bigQrImage;
    Bitmap qrBitmap;
    QrHelper securePreferences;
    Report profile;
    int qrSize = 300;
    private static int PROFILE_REQUEST_CODE = 672;

    private void loadProfile() {
        securePreferences = new QrHelper();
        // The profile comes from preference "tkf", base64-decoded and then parsed. The same steps
        // run again after a return with PROFILE_REQUEST_CODE.
        profile = securePreferences.parseCitizen(QrHelper.base64Decode(securePreferences.getPrefString(i(), "tkf")));
    }

    private void setupViews() {
        photoView = (ImageView) rootView.findViewById(R.id.imageView_photo);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent("veqr.ProfileActivity");
                i().startActivityForResult(intent, PROFILE_REQUEST_CODE);
            }
        });
        qrImage = (ImageView) rootView.findViewById(R.id.imageView_qr);
        qrImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
        // An empty extra produces no QR, and a null result leaves both images unchanged. A thrown
        // v is only printed.
        if (!profile.extra.isEmpty()) {
            try {
                this.qrBitmap = securePreferences.generateQrBitmap(profile.extra, qrSize);
                if (qrBitmap != null) {
                    qrImage.setImageBitmap(qrBitmap);
                    bigQrImage.setImageBitmap(qrBitmap);
                }
            } catch (v wx) {
                wx.printStackTrace();
            }
        }
    }

    private void showPhoto() {
        // profile.hour holds the photo as a PNG data URI, and its prefix is removed before base64
        // decoding.
        String imageDataBytes = profile.hour.replace("data:image/png;base64,", "");
        if (!imageDataBytes.isEmpty()) {
            byte[] decodedString = Base64.decode(imageDataBytes, Base64.DEFAULT);
            Bitmap photo = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            // Bytes that don't decode to an image leave the current background as it is. The
            // placeholder is used only for an empty string.
            if (photo != null) photoView.setBackground(new BitmapDrawable(j(), photo));
        } else photoView.setBackgroundResource(R.drawable.photo_not_found);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.profile_fragment, container, false);
        loadProfile();
        setupViews();
        showPhoto();
        return rootView;
    }

    @Override
    public void a(int requestCode, int resultCode, Intent data) {
        if (requestCode == PROFILE_REQUEST_CODE) {
            // resultCode and data are ignored, so any return with this code reloads the profile.
            profile = securePreferences.parseCitizen(QrHelper.base64Decode(securePreferences.getPrefString(i(), "tkf")));
            showPhoto();
        }
    }

}
