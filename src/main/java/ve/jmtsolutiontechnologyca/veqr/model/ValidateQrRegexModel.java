/*
 * Gson-mapped regex validation settings: a RegexEntry list under regex that starts empty, plus int
 * flags under add and c, with c defaulting to 1.
 */
package ve.jmtsolutiontechnologyca.veqr.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ValidateQrRegexModel implements Serializable {

    @SerializedName("regex")
    public List<RegexEntry> regex = new ArrayList<>();

    @SerializedName("add")
    public int addStaticRegex = 0;

    @SerializedName("c")
    public int isCedula = 1;

}
