package unnamed;

import java.io.File;

/**
 * HTTP transport that, when no handler is supplied, serves files from ../client under "/".
 */
public final class DefaultHttpServer extends TransportBase {
  private static String clientDir = ".." + File.separator + "client";
  private static DomainWhitelist fileService = new DomainWhitelist();

  public DefaultHttpServer(String ip, int port, int workerCount, int timeout) {
    setHost(ip);
    setPort(port);
    setMaxThreads(workerCount);
    setIdleTimeout(timeout);
  }

  @Override
  protected final void setupHandlers() {
    // install the default handlers when none is set
    if (getHandler() == null) {

      LOG.info("No Http Transport IO Handler associated - using defaults");

      //create the handler with the mina IO base
      DefaultServer server = new DefaultServer();
      IoSessionHandler sessionHandler = new DefaultIoSessionHandler();

      //push the session handler into the io handler
      server.setSessionHandler(sessionHandler);
      // The handler is installed before the file service is built, so a failure below leaves it
      // set without the HTTP filter.
      setHandler(server);
      try {
        HandlerRegistry2 registry = new HandlerRegistry2();

        registry.register("fileservice", new FileService(fileService, "/", clientDir));

        HttpServiceHandler httpHandler = new HttpServiceHandler();
        // assign the registry
        httpHandler.setRegistry(registry);

        // add the mina stuff
        sessionHandler.getFilterChain().addFilter(httpHandler);

      }
      catch (Exception e) {
        // Only logged; setupHandlers does not rethrow.
        LOG.error("Init http server file service error: " + e);
      }
    }
  }
}
