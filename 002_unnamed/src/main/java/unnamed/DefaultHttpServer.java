package unnamed;

import java.io.File;

/**
 * HTTP transport that, when no handler is supplied, serves files from ../client under "/".
 */
public final class DefaultHttpServer extends TransportBase {
  private static String clientDir = ".." + File.separator + "client";
  private static DomainWhitelist fileService = new DomainWhitelist();

  public DefaultHttpServer(String ip, int port, int ioThreads, int eventThreads) {
    setHost(ip);
    setPort(port);
    setIoThreads(ioThreads);
    setEventThreads(eventThreads);
  }

  @Override
  protected final void setupHandlers() {
    // install the default handlers when none is set
    if (getHandler() == null) {

      LOG.info("No Http Transport IO Handler associated - using defaults");

      //create the handler with the mina IO base
      DefaultServer server = new DefaultServer();
      IoSessionHandler sessionHandler = new HttpIoSessionHandler();

      //push the session handler into the io handler
      server.addListener(sessionHandler);
      // The handler is installed before the file service is built, so a failure below leaves it
      // set without the HTTP filter.
      setHandler(server);
      try {
        HandlerRegistry2 registry = new HandlerRegistry2();

        registry.register("fileservice", new FileService(fileService, "/", clientDir));

        HttpServiceHandler httpHandler = new HttpServiceHandler();
        // assign the registry
        httpHandler.setNext(registry);

        // add the mina stuff
        sessionHandler.getFilterChain().addHandler(httpHandler);

      }
      catch (Exception e) {
        // Only logged; setupHandlers does not rethrow.
        LOG.error("Init http server file service error: " + e);
      }
    }
  }
}
