/*
 * Resolves a service name in a Red5 scope. Only a WhiteboardApplication result is returned, named
 * after the text past the first dot; any other result or exception gives null.
 */
package unnamed;

import org.red5.server.api.IScope;
import org.red5.server.service.IServiceResolver;

public final class ScopeServiceResolver implements IServiceResolver {

    public final Object resolveService(IScope scope, String serviceName) {
	Object result = null;
	String simpleServiceName = "";
	try {
	    int pos = -1;
	    // "wb.room.a" looks up "wb" and sets the name "room.a"; a name without a dot is looked up
	    // whole and gets the name "".
	    if ((pos = serviceName.indexOf('.')) != -1) {
		// found identifier
		simpleServiceName = serviceName.substring(pos + 1);
		serviceName = serviceName.substring(0, pos);
	    }

	    result = scope.getContext().lookupService(serviceName);
	    if (!(result instanceof WhiteboardApplication)) {
		result = null;
	    } else {
		((WhiteboardApplication) result).setName(simpleServiceName);
	    }
	} catch (Exception e) {
	    // any lookup failure resolves to no service
	    return null;
	}

	if (result != null)
	    return result;
	return null;
    }
}
