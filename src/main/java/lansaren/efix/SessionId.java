package lansaren.efix;

/**
 * Identifies a FIX session by its own SenderCompID and its counterparty's (TargetCompID).
 */
public class SessionId {

    private final String senderCompId;
    private final String targetCompId;

    public SessionId(String senderCompId, String targetCompId) {
        this.senderCompId = senderCompId;
        this.targetCompId = targetCompId;
    }

    public String senderCompId() {
        return senderCompId;
    }

    public String targetCompId() {
        return targetCompId;
    }
}
