package unnamed;

import java.util.Iterator;

/**
 * A helper class to check the client domain
 * 
 *
 */
public final class DomainWhitelist {

	private java.util.ArrayList domains = new java.util.ArrayList();

	/**
	 * Check whether the other domain is accessible  
	 * @param url client domain<br>
	 * 			  format eg. :http://www.example.com/aa...<br>
	 * 						 file://xxx.html
	 * @return true if can be accessed otherwise false
	 */
	public final boolean isAllowedDomain(String url){
		if(url == null)
			return true;
		try{
			url = url.trim();
			if(url.length() == 0 ||  this.domains.size()==0)
				return true;
			Iterator allDomains = this.domains.iterator();
			while(allDomains.hasNext()){
				String domain = (String)allDomains.next();
				String host = url.substring(url.indexOf("//")+2);
				host = host.substring(0,host.indexOf("/"));
				if(host.indexOf(domain)>-1)
					return true;
				}
			}catch(Exception ex){
				return true;
			}
		return false;
	}
}
