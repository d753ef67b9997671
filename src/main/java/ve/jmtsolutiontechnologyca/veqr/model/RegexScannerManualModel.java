/*
 * Gson-mapped settings for manual scanner entry, read from short JSON keys: a pattern, a text, a
 * keyboard type, a character limit and an int flag under tv.
 */
package ve.jmtsolutiontechnologyca.veqr.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RegexScannerManualModel implements Serializable {
    @SerializedName("e")
    public String expression;

    @SerializedName("t")
    public String text;

    @SerializedName("te")
    public int typeKeyboard;

    @SerializedName("lc")
    public int limitesCaracteres;

    @SerializedName("tv")
    public int isCedula;

}
