/*
 * Plain holder for one numeric address range and the region it maps to.
 */
package unnamed;

final class IpRange {
	public double startIp, endIp;
	public String region;
		
	public IpRange(double startIp, double endIp, String region){
		this.startIp = startIp;
		this.endIp = endIp;
		this.region = region;
	}
}
