/*
 * Starts a FIX gateway, adds one FIX 4.4 session on local port 9001 with sender FIXGATE and target
 * TCLIENT1, and drives the gateway from the main thread. A JVM shutdown hook calls signalToClose,
 * and the loop stops once readyToClose reports true; the try block then closes the gateway.
 */
package lansaren.efix.gateway;

import lansaren.efix.gateway.session.Session;
import lansaren.efix.gateway.session.SessionContext;
import lansaren.efix.message.field.BeginString;

import java.util.concurrent.locks.LockSupport;

public class GatewaySample {

    public static final String HOST = "localhost";
    public static final int PORT = 9001;
    public static final String SENDER_COMP_ID = "FIXGATE";
    public static final String TARGET_COMP_ID_PREFIX = "TCLIENT";
    public static final String MARKET_TARGET_COMP_ID_PREFIX = "DCLIENT";

    public static void main(String[] args) {
        GatewayContext gatewayContext = new GatewayContext("SERVER");

        try (Gateway gateway = new Gateway(gatewayContext)) {
            gateway.open();
            SessionContext sessionContext = new SessionContext(gateway);
            sessionContext.setLocalAddress(HOST);
            sessionContext.setLocalPort(PORT);
            sessionContext.setBeginString(BeginString.FIX44);
            sessionContext.setSenderCompId(SENDER_COMP_ID);
            // The prefix plus 1 gives the target id "TCLIENT1".
            sessionContext.setTargetCompId(TARGET_COMP_ID_PREFIX + 1);
            Session session = new Session(sessionContext);
            gateway.addSession(session);

            registerShutdownHook(gateway::signalToClose);
            while (!gateway.readyToClose()) {
                // Each pass polls the gateway with an argument of 1000, then parks for about 10
                // microseconds so the loop does not spin flat out.
                gateway.poll(1000);
                LockSupport.parkNanos(10000L);
            }
        }
    }

    private static void registerShutdownHook(Runnable runnable) {
        // The hook runs on its own named thread when the JVM shuts down, for example on Ctrl+C.
        Runtime.getRuntime().addShutdownHook(new Thread(runnable, "shutdown-hook-thread"));
    }

}
