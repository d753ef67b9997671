/*
 * Downloads one image from the "url" extra and stores it in the local database under the "id"
 * extra. The integer "type" extra chooses where it goes. Types 10 to 12 share a setter that takes
 * the type. Types 9, 8, 6, 5, 4 and 3 each have their own photo, document, selfie or signature
 * setter. Any other type updates the stored register model, writing its back image for type 0 and
 * its front image otherwise. A download that returns null leaves the stored value as it was.
 */
package ve.jmtsolutiontechnologyca.veqr;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;

import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.services.DataSync;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;

public class ServiceGetImage extends IntentService {
    public ServiceGetImage() {
        super("getimageRegistro");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if (intent.getExtras() != null) {
                String url = intent.getExtras().getString("url");
                String id = intent.getExtras().getString("id");
                // getInt returns 0 when "type" is absent, so such an intent lands in the
                // register-model branch as a back image.
                int type = intent.getExtras().getInt("type");
                // The typed branches pass id and url through unchecked; only the last branch tests
                // them for null.
                if ((type == 12 || type == 11 || type == 10)) {
                    Bitmap bitmap = AppUtils.downloadBitmap(url);
                    if (bitmap != null)
                        DatabaseProvider.getInstance(veQrApp.getAppContext()).getDao().setImageByType(id, AppUtils.encodeImage(bitmap), type);
                } else if (type == 9) {
                    Bitmap bitmap = AppUtils.downloadBitmap(url);
                    if (bitmap != null)
                        DatabaseProvider.getInstance(veQrApp.getAppContext()).getDao().setPhotoFront(id, AppUtils.encodeImage(bitmap));
                } else if (type == 8) {
                    Bitmap bitmap = AppUtils.downloadBitmap(url);
                    if (bitmap != null)
                        DatabaseProvider.getInstance(veQrApp.getAppContext()).getDao().setPhotoBack(id, AppUtils.encodeImage(bitmap));
                } else if (type == 6) {
                    Bitmap bitmap = AppUtils.downloadBitmap(url);
                    if (bitmap != null)
                        DatabaseProvider.getInstance(veQrApp.getAppContext()).getDao().setDocumentFront(id, AppUtils.encodeImage(bitmap));
                } else if (type == 5) {
                    Bitmap bitmap = AppUtils.downloadBitmap(url);
                    if (bitmap != null)
                        DatabaseProvider.getInstance(veQrApp.getAppContext()).getDao().setDocumentBack(id, AppUtils.encodeImage(bitmap));
                } else if (type == 4) {
                    Bitmap bitmap = AppUtils.downloadBitmap(url);
                    if (bitmap != null)
                        DatabaseProvider.getInstance(veQrApp.getAppContext()).getDao().setSelfie(id, AppUtils.encodeImage(bitmap));
                } else if (type == 3) {
                    Bitmap bitmap = AppUtils.downloadBitmap(url);
                    if (bitmap != null)
                        DatabaseProvider.getInstance(veQrApp.getAppContext()).getDao().setSignature(id, AppUtils.encodeImage(bitmap));
                } else {
                    if (id != null && url != null) {
                        // The register model is looked up before downloading, so no download
                        // happens for an unknown id.
                        final RegisterModel registerModel1 = DatabaseProvider.getInstance(veQrApp.getAppContext()).getDao().getRegisterModel(id);
                        if (registerModel1 != null) {
                            Bitmap bitmap = AppUtils.downloadBitmap(url);
                            // Only 0 selects the back image; every other unmatched type, such as
                            // 1, 2 or 7, writes the front image.
                            if (type == 0) {
                                if (bitmap != null) {
                                    registerModel1.backImage = AppUtils.encodeImage(bitmap);
                                    DatabaseProvider.getInstance(veQrApp.getAppContext()).getDao().saveRegisterImageBack(registerModel1);
                                }
                            } else {
                                if (bitmap != null) {
                                    registerModel1.frontImage = AppUtils.encodeImage(bitmap);
                                    DatabaseProvider.getInstance(veQrApp.getAppContext()).getDao().saveRegisterImageFront(registerModel1);
                                }
                            }
                        }
                    }
                }
                // Runs after every intent that has extras, even when the download failed: any
                // image queued since the last flush is handed on too.
                DataSync.getInstance(veQrApp.getAppContext()).flush();
            }
        } catch (Exception ignored) {
        }
    }
}
