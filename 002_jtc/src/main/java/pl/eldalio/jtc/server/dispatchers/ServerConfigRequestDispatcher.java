/*
 * Answers server-configuration queries by mapping the operation of each request to the matching
 * getter of an IntServerConfig and wrapping the value in a success Response. Operations it does
 * not handle, and exceptions thrown while reading a value, come back as error Responses, so the
 * caller gets a Response rather than an exception.
 */
package pl.eldalio.jtc.server.dispatchers;

import pl.eldalio.jtc.common.ServerConfig;
import pl.eldalio.jtc.common.connection.Request;
import pl.eldalio.jtc.common.connection.Response;
import pl.eldalio.jtc.server.IntServerConfig;

public class ServerConfigRequestDispatcher extends ServerRequestDispatcher {

    /**
     * Created once per dispatcher instance, so every request this dispatcher handles reads from
     * the same configuration object.
     */
    private ServerConfig mServerConfig = new IntServerConfig();

    /**
     * The three identifiers are passed unchanged to the base dispatcher; this class does not use
     * them itself.
     */
    public ServerConfigRequestDispatcher(String pmSessionId, String pmSystemName, String pmAppName) {
        super(pmSessionId, pmSystemName, pmAppName);
    }

    @Override
    public Response dispatch(Request pmRequest) {
        try {
            // Each case returns directly, so no break is needed and control never falls through to
            // the next case.
            switch (pmRequest.getOperation()) {
                case SERVER_CONFIG_HOME_DIR: {
                    return Response.sucess(mServerConfig.getHomeDir());
                }
                case SERVER_CONFIG_LIBRARY_URL: {
                    return Response.sucess(mServerConfig.getLibraryURL());
                }
                case SERVER_CONFIG_HOME_URL: {
                    return Response.sucess(mServerConfig.getHomeURL());
                }
                case SERVER_CONFIG_SERVER_BASE_DIR: {
                    return Response.sucess(mServerConfig.getServerBaseDir());
                }
                case SERVER_CONFIG_SERVER_BASE_URL: {
                    return Response.sucess(mServerConfig.getServerBaseURL());
                }
                case SERVER_CONFIG_SERVER_DATA_DIR: {
                    return Response.sucess(mServerConfig.getServerDataDir());
                }
                case SERVER_CONFIG_SERVER_HOME_DIR: {
                    return Response.sucess(mServerConfig.getServerHomeDir());
                }
                case SERVER_CONFIG_SERVER_HOME_URL: {
                    return Response.sucess(mServerConfig.getServerHomeURL());
                }
                case SERVER_CONFIG_SERVER_LIBRARY_URL: {

                    return Response.sucess(mServerConfig.getServerLibraryURL());
                }
                case SERVER_CONFIG_SERVER_NAME: {
                    return Response.sucess(mServerConfig.getServerName());
                }
                case SERVER_CONFIG_SERVER_TEMP_DIR: {
                    return Response.sucess(mServerConfig.getServerTempDir());
                }
                // Any other operation, including ones meant for other dispatchers, yields an error
                // whose message has the operation appended.
                default: {
                    return Response.error("Nieznany typ operacji: %s" + pmRequest.getOperation());
                }
            }
        } catch (Exception e) {
            // A failure in any getter becomes an error Response carrying the exception's message
            // instead of reaching the caller.
            return Response.error(e.getMessage());
        }
    }
}
