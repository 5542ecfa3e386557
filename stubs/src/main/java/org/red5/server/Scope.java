/* Stand-in for the Red5 media server host (its old API is served by no registry): an application's scope as the host keeps it (its application, the services and resolvers registered in its context, its shared objects) and the host's part of a client's connect and call. */
package org.red5.server;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.red5.server.adapter.ApplicationAdapter;
import org.red5.server.api.IConnection;
import org.red5.server.api.IContext;
import org.red5.server.api.IScope;
import org.red5.server.api.Red5;
import org.red5.server.api.so.ISharedObject;
import org.red5.server.service.IServiceResolver;

public class Scope implements IScope {
    private final String name;
    private final ApplicationAdapter handler;
    private final Map<String, Object> services = new ConcurrentHashMap<String, Object>();
    private final List<IServiceResolver> resolvers = new CopyOnWriteArrayList<IServiceResolver>();
    private final Map<String, ISharedObject> sharedObjects = new ConcurrentHashMap<String, ISharedObject>();

    public Scope(String name, ApplicationAdapter handler) {
        this.name = name;
        this.handler = handler;
    }

    public String getName() {
        return name;
    }

    public IContext getContext() {
        return services::get;
    }

    public void registerService(String serviceName, Object service) {
        services.put(serviceName, service);
    }

    public void addServiceResolver(IServiceResolver resolver) {
        resolvers.add(resolver);
    }

    public boolean start() {
        return handler.appStart(this);
    }

    /** A client connects with its connect parameters (pageUrl, ...): its connection, or null when the application refuses it. */
    public IConnection connect(final Map<String, Object> params) {
        IConnection conn = new IConnection() {
            public Map<String, Object> getConnectParams() {
                return params;
            }

            public IScope getScope() {
                return Scope.this;
            }

            public void close() {
            }
        };
        return handler.appConnect(conn, new Object[0]) ? conn : null;
    }

    /** A client's call of "service.method": the connection is set for the call, the first resolver that knows the service gives it. */
    public Object invoke(IConnection conn, String serviceName, String methodName, Object... args) throws Exception {
        for (IServiceResolver resolver : resolvers) {
            Object service = resolver.resolveService(this, serviceName);
            if (service == null) {
                continue;
            }
            for (Method method : service.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                    Red5.setConnectionLocal(conn);
                    try {
                        return method.invoke(service, args);
                    } finally {
                        Red5.setConnectionLocal(null);
                    }
                }
            }
        }
        throw new NoSuchMethodException(serviceName + "." + methodName);
    }

    /** The scope's shared object of that name, made on first use. */
    public ISharedObject getSharedObject(String soName) {
        return sharedObjects.computeIfAbsent(soName, n -> new SharedObject());
    }
}
