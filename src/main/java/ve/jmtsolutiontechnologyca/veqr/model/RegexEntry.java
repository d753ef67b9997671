package ve.jmtsolutiontechnologyca.veqr.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One entry of ValidateQrRegexModel.regex, in the shape the app's scanned-code patterns take
 * elsewhere ({"exp", "des"}): a Java regex whose group "data" is the value, and whether the raw
 * code is Base64-decoded before matching (des 0 = used as is).
 */
public class RegexEntry implements Serializable {

    @SerializedName("exp")
    public String expression = "";

    @SerializedName("des")
    public int decode = 0;

}
