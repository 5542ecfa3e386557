/*
 * Collects allowed domains in lowercase and builds a cross-domain-policy document in which every
 * domain may reach the primary port, plus the secondary port when that is enabled. The document is
 * converted to a Message through the shared cache and stored; getPolicy returns null until
 * buildPolicy has run.
 */
package unnamed;

import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;

import com.alsara.jchat.AppConfig;

public final class CrossDomainPolicy {
	private Message document;
	private Vector allowedDomains;
	
	public CrossDomainPolicy() {
		this.document = null;
		this.allowedDomains = new Vector();
	}
	
	public final void buildPolicy() {
		int i;
		String domain;
		// Ports 8080 and 8443 with the secondary enabled give "8080,8443"; without it, only
		// "8080".
		String ports = String.valueOf(AppConfig.primaryServerPort);
		if (AppConfig.secondaryEnabled) {
			ports =  ports +","+ AppConfig.secondaryPort;
		}
		Element policy = new Element("cross-domain-policy");
		
		// "*" among the configured domains allows every domain; each other domain gets its own entry
		if (allowedDomains.contains("*")) {
			Element allow = new Element("allow-access-from");
			allow.setAttribute("domain", "*");
			allow.setAttribute("to-ports", ports);
			policy.addContent(allow);
		}
		
		// Duplicates are not filtered, so adding the same domain twice produces two identical
		// entries.
		for (i = 0; i < allowedDomains.size(); i++) {
			domain = (String)allowedDomains.get(i);
			if (domain.equals("*")) {
				continue;
			}
			Element allow = new Element("allow-access-from");
			allow.setAttribute("domain", domain);
			allow.setAttribute("to-ports", ports);
			policy.addContent(allow);
		}
		
		Document tree = new Document(policy);
		this.document = Services.getInstance().getCache().documentToMessage(tree);
	}
	
	public final Message getPolicy() {
		return this.document;
	}
	
	public final void addAllowedDomain(String domain) {
		// Lowercasing makes the "*" check and duplicates insensitive to case; a null domain throws
		// here.
		this.allowedDomains.add(domain.toLowerCase());
	}
}
