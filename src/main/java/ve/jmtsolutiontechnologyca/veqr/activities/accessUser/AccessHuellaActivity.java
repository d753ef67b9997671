/*
 * Declares an empty Activity subclass that adds no behaviour.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.accessUser;

import android.app.Activity;

public class AccessHuellaActivity extends Activity {
}
