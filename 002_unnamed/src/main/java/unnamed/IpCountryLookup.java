/*
 * Maps a dotted IPv4 address to a region name. The constructor reads a quoted CSV of numeric
 * ranges from the lib directory into a list once, and each lookup turns the address into a number
 * and binary-searches that list. The search assumes the file lists ranges sorted by start and not
 * overlapping; unsorted input can miss a match and yield "Unknown".
 */
package unnamed;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

import com.alsara.jchat.AppConfig;

import org.apache.log4j.Logger;

public class IpCountryLookup {
	private final ArrayList ranges = new ArrayList();
	private static Logger logger = Logger.getLogger(IpCountryLookup.class);
	
	public IpCountryLookup(){
		logger.debug("ip2c init start");
		this.loadRanges();
		logger.debug("ip2c init end");
	}
		
	public final String lookupCountry(String ip){
		String ss[] = ip.split("\\.");
		String country = "Unknown";
		int a, b, c, d;
		double iip;
		
		// The loopback addresses are matched as exact strings before any parsing.
		if(ip.equals("127.0.0.1") || ip.equals("0:0:0:0:0:0:0:1"))
			return "Localhost";
		// only a dotted IPv4 address is looked up; any other, IPv6 included, is unknown
		if(ss.length != 4)
			return country;
		
		// Integer.parseInt throws NumberFormatException on any non-numeric part, for example
		// "1.2.x.4".
		a = Integer.parseInt(ss[0]);
		b = Integer.parseInt(ss[1]);
		c = Integer.parseInt(ss[2]);
		d = Integer.parseInt(ss[3]);
		
		iip = a * 256d * 256 * 256 + b * 256d * 256 + c * 256d + d;
		
		int bottom = 0, top = ranges.size() - 1;
		while(bottom <= top){
			int nextPos = (int)Math.floor((bottom + top) / 2);
			IpRange range = (IpRange)ranges.get(nextPos);
			double startIp = range.startIp;
			double endIp = range.endIp;
			
			if(startIp <= iip && iip <= endIp){
				country = range.region;
				break;
			}
			else if(iip < startIp){
				top = nextPos - 1;
			}
			else{
				bottom = nextPos + 1;
			}			
		}
		
		return country;
	}

	private void loadRanges(){		
		String iplib = new StringBuilder().append("lib").append(AppConfig.fileSeparator).append(AppConfig.ipCountryFileName).toString();
		try(FileReader iplibReader = new FileReader(iplib);
			BufferedReader iplibBReader = new BufferedReader(iplibReader)){
			
			// The first line is read and discarded before any range is parsed.
			String line = iplibBReader.readLine();
			line = null;
			
			while((line = iplibBReader.readLine()) != null){
				line = line.trim();
				if(line.length() > 0){
					String[] lineChunk = line.split("\",\"");
					// Only lines that split into exactly five quoted fields are used; fields 0, 1
					// and 4 give start, end and region.
					if(lineChunk.length == 5){
						String startIpStr = lineChunk[0].replaceAll("\"", "");
						String endIpStr = lineChunk[1].replaceAll("\"", "");	
						String region = lineChunk[4].replaceAll("\"", "");
						IpRange range = new IpRange(Double.parseDouble(startIpStr), Double.parseDouble(endIpStr), region);
						ranges.add(range);
					}					
				}
			}
		}
		catch(Exception e){
			// A read or number error ends loading at debug level, keeping whatever ranges were
			// added before it.
			logger.debug(new StringBuilder().append("ip2c init error").append(e.getMessage()).toString());
		}
	}
}
