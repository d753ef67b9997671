/*
 * Implements PlusCallback for this screen without declaring any members.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.qrTelefonoSms;

import ve.jmtsolutiontechnologyca.veqr.PlusCallback;

class ScannerManualTelefonoSmsActivityCallback implements PlusCallback {
}
