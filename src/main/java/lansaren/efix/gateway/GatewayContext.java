package lansaren.efix.gateway;

/**
 * The settings of a Gateway: its name, which its sessions print with what they show.
 */
public class GatewayContext {

    final String name;

    public GatewayContext(String name) {
        this.name = name;
    }
}
