package ve.jmtsolutiontechnologyca.veqr.model;

/**
 * A push message as stored in the notification table. serverId is the id the server gave it.
 */
public class NotificationItem {
    public String title = "";
    public String message = "";
    public String messageLong = "";
    public String image = "";
    public String bigImage = "";
    public String bigImageData = "";
    public String date = "";
    public int type = 0;
    public String video = "";
    public int serverId = -1;
    public String gps = "";
    public String question = "";
    /** 1 shows the share button; from the message's "share_mode", kept in the notification table. */
    public int shareMode = 0;
    public String extraText = "";
}
