/*
 * Abstract session base for test clients that adds no session behaviour beyond passing the context
 * to Session. It offers one static helper that registers three command-line options, threads,
 * idleStrategy and affinity, each taking one argument.
 */
package lansaren.efix.endpoint;

import lansaren.efix.endpoint.session.Session;
import lansaren.efix.endpoint.session.SessionContext;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public abstract class BaseTestSessionClient extends Session {

    public BaseTestSessionClient(SessionContext context) {
        super(context);
    }

    /**
     * Adds to the caller's Options in place and parses nothing, so the values only exist once the
     * caller parses a command line against these options.
     */
    protected static void describeCommonOptions(Options options) {
        options.addOption(Option
                .builder("threads")
                .desc("Number of client threads, same as count by default")
                .type(Number.class)
                .hasArg()
                .build()
        );

        options.addOption(Option
                .builder("idleStrategy")
                .desc("Idle strategy. One of: backoff, yield, spin")
                .type(String.class)
                .hasArg()
                .build()
        );

        options.addOption(Option
                .builder("affinity")
                .desc("Comma separated list of CPU ids to be used")
                .type(String.class)
                .hasArg()
                .build()
        );
    }
}
