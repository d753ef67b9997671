/*
 * Declares an Activity that has no members of its own.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.accessUser;

import android.app.Activity;

public class ScannerManualLoginActivity extends Activity {
}
