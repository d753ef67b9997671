package ve.jmtsolutiontechnologyca.veqr.model;

import java.io.Serializable;

public class RegisterModel implements Serializable {
    public String id = "";
    public String title = "";
    public String description = "";
    public String date = "";
    public int type = -1;
    public String questions = "";
    public int rank = 0;
    public RegisterConfigModel config = new RegisterConfigModel();
    public int version = -1;
    public int flags = 0;
    public String timestamp = "";
    /** The register's back and front images, Base64-encoded (ServiceGetImage, types 0 and other). */
    public String backImage = "";
    public String frontImage = "";
    /** The picture named by config.ii, Base64-encoded, that InfoActivity shows; "" for none. */
    public String imageData = "";

    /**
     * Registers compare by id alone, ignoring title, description and the other fields. A null id
     * throws.
     */
    @Override
    public boolean equals(Object obj) {

        if(obj == null || !(obj instanceof RegisterModel)) {
            return false;
        }

        return id.contentEquals(((RegisterModel) obj).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
