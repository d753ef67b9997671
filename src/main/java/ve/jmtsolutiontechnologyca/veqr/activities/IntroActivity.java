/*
 * Adds nothing to BaseActivity; all of its behaviour is inherited.
 */
package ve.jmtsolutiontechnologyca.veqr.activities;

public class IntroActivity extends BaseActivity {
}
