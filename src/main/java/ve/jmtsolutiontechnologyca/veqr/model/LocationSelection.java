package ve.jmtsolutiontechnologyca.veqr.model;

import android.widget.EditText;

/**
 * The answer to one location question (type 6): the state, municipality and city picked, each an
 * id of the region database (0 = nothing picked), the fields that show them, and which levels the
 * question shows and requires. The answer is sent as {"e": state, "m": municipality, "p": city}.
 */
public class LocationSelection {
    public int questionId = 0;
    public int stateId = 0;
    public int municipalityId = 0;
    public int cityId = 0;
    public EditText stateInput;
    public EditText municipalityInput;
    public EditText cityInput;
    public boolean showState = false;
    public boolean showMunicipality = false;
    public boolean showCity = false;
    public boolean requireState = false;
    public boolean requireMunicipality = false;
    public boolean requireCity = false;
    /** False while the question is hidden; a hidden question's answer is not checked or sent. */
    public boolean active = true;

    public LocationSelection() {
    }
}
