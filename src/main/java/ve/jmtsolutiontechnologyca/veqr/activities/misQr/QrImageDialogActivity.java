/*
 * Shows one saved QR record enlarged in its own window, with a button that turns the image
 * sideways. onCreate first looks up the record by the token in the "misqr" extra, then
 * setupContent draws its bitmap 400 pixels wide, with the height taken from the record's format.
 * The rotate button switches between 0 and 90 degrees, scaling the rotated image to fit.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.misQr;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.model.QrRecord;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;

public class QrImageDialogActivity extends Activity {
    private ImageView qrImageView;
    private QrRecord qrRecord;

    /**
     * The DAO lookup runs only when the "misqr" extra holds a token; otherwise qrRecord keeps its
     * previous value.
     */
    private void loadQrRecord() {
        String misQrToken = this.getIntent().getExtras().getString("misqr");
        if (misQrToken != null) {
            qrRecord = DatabaseProvider.getInstance(this).getDao().findQr(misQrToken);
        }
    }

    private void setupContent() {
        setContentView(R.layout.qr_image_dialog);
        // Touches outside the window do not close it.
        setFinishOnTouchOutside(false);
        qrImageView = findViewById(R.id.qrBigImg);
        Bitmap qrBitmap = AppUtils.createQrBitmap(qrRecord.content, AppUtils.parseFormat(qrRecord.format), 400, AppUtils.getBitmapHeight(qrRecord.format, 400));
        qrImageView.setImageBitmap(qrBitmap);
        RelativeLayout regresarView = findViewById(R.id.qrBigImgLay);
        ImageButton rotateQr = findViewById(R.id.rotateQrBiImg);
        rotateQr.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The exact 0.0 rotation marks the upright state, so each tap switches between
                // upright and rotated.
                if (qrImageView.getRotation() == 0.0f) {
                    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                    int height = displayMetrics.heightPixels;
                    float density = displayMetrics.density;
                    int width = displayMetrics.widthPixels;
                    qrImageView.setRotation(90);
                    // Scale the rotated image by its aspect ratio relative to the screen's
                    float scaleX = (float) qrImageView.getWidth() / qrImageView.getHeight();
                    float scaleY = (float) displayMetrics.heightPixels / displayMetrics.widthPixels;
                    // Aspect ratio of the view divided by the screen's height-to-width ratio; for
                    // example, a 400×400 view on a 1080×1920 screen gives 1 / 1.778 ≈ 0.5625,
                    // applied to both axes.
                    scaleX = scaleX / scaleY;
                    qrImageView.setScaleX(scaleX);
                    qrImageView.setScaleY(scaleX);


                } else {
                    // Returns to upright with no scaling, undoing both the rotation and the scale.
                    qrImageView.setRotation(0);
                    qrImageView.setScaleX(1);
                    qrImageView.setScaleY(1);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadQrRecord();

        setupContent();
    }
}
