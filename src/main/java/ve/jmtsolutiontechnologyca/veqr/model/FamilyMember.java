package ve.jmtsolutiontechnologyca.veqr.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * One person of a family in a family register (the family_member table): the member and the head
 * of the family the member is listed under. The head's own row has cedula equal to headCedula.
 * In a nested register, parentId is the register the heads come from (config.id_padre).
 */
public class FamilyMember {
    public String registerId = "";
    public String parentId = "";
    /** The member's own cedula. */
    public String cedula = "";
    /** The cedula of the family head the member is listed under. */
    public String headCedula = "";
    public String name = "";
    public String headName = "";
    /** The head's carnet (the card scanned to open the family). */
    public String carnet = "";
    /** The code scanned for the member, "" when the cedula was typed. */
    public String code = "";
    /** The code scanned for the head. */
    public String headCode = "";
    /** The document type read from the scanned code; -1 when unknown. */
    public int documentType = -1;
    /** -1 new, 0 stored locally, 1 sent, 2 verified by the server. */
    public int status = -1;
    public int registerType = -1;
    /** Seconds when the member was read. */
    public String timestamp = "";
    public String date = "";
    public LatLng location;
    /** The answers to the register's questions (JSON), "" when there were none. */
    public String extraInfo = "";
    /** 1 for a head row shown in a nested register but stored in the parent register. */
    public int parentFlag = 0;

    public FamilyMember() {
    }
}
