/*
 * Public, mutable settings with no validation. The defaults are production environment, tracking
 * on, VOD content and a video player, while accountID, id and trackHost start null.
 */
package am.mediastre.mediastreamplatformsdkandroid;

/**
 * Settings of a player and of its collector.
 */
public class MediastreamPlayerConfig {

    public enum Environment { PRODUCTION, DEV }

    public enum VideoTypes { VOD, LIVE }

    public enum PlayerType { VIDEO, AUDIO }

    public Environment environment = Environment.PRODUCTION;
    public String accountID;
    public String id;
    public boolean trackEnable = true;
    public VideoTypes type = VideoTypes.VOD;
    public PlayerType playerType = PlayerType.VIDEO;

    // When set, the collector posts its events here instead of the DEV or PROD inbound address.
    public String trackHost = null;

}
