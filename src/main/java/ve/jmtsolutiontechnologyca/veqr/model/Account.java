package ve.jmtsolutiontechnologyca.veqr.model;

import java.io.Serializable;

public class Account implements Serializable {
    public String name = "";
    public String email = "";
    public String token = "";
    public String nickname = "";
    public int level = -1;
    public String summary = "";
    public int rank = 0;
    public Preferences preferences = new Preferences();
    public int version = -1;
    public int flags = 0;
    public String region = "";

    /**
     * Accounts compare by name alone, ignoring email, token and the other fields. A null name
     * throws.
     */
    @Override
    public boolean equals(Object obj) {

        if(obj == null || !(obj instanceof Account)) {
            return false;
        }

        return name.contentEquals(((Account) obj).name);
    }
}
