/*
 * Package-private fields let code in the session package read the settings directly. The gateway
 * is fixed by the constructor. Each other setting is set through its setter and stays null, or 0
 * for the port, until then.
 */
package lansaren.efix.gateway.session;

import lansaren.efix.gateway.Gateway;
import lansaren.efix.message.field.BeginString;

/**
 * The settings of one gateway Session: where it listens, its BeginString and its CompIDs.
 */
public class SessionContext {

    final Gateway gateway;
    String localAddress;
    int localPort;
    BeginString beginString;
    String senderCompId;
    String targetCompId;

    public SessionContext(Gateway gateway) {
        this.gateway = gateway;
    }

    public void setLocalAddress(String localAddress) {
        this.localAddress = localAddress;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public void setBeginString(BeginString beginString) {
        this.beginString = beginString;
    }

    public void setSenderCompId(String senderCompId) {
        this.senderCompId = senderCompId;
    }

    public void setTargetCompId(String targetCompId) {
        this.targetCompId = targetCompId;
    }
}
