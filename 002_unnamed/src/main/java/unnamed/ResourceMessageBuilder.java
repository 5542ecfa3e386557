package unnamed;

import com.alsara.jchat.AppConfig;

public abstract class ResourceMessageBuilder implements PathConfig {

	private LicenseInfo versionInfo = null;
	
	public ResourceMessageBuilder(){
		
	}
	
	public final LicenseInfo getVersionInfo() {
		return versionInfo;
	}

	public final void setVersionInfo(LicenseInfo versionInfo) {
		this.versionInfo = versionInfo;
	}
	
	public final Message fillMessage(Message msg, LicenseInfo info){
		msg.putAttribute("vt", String.valueOf(info.getStatus()));
		msg.putAttribute("mjv", String.valueOf(info.getRawVersion()));
		msg.putAttribute("mnv", String.valueOf(info.getProduct()));

		if (info.getStatus() != -1) {
			msg.putAttribute("id", info.getVendor());
			msg.putAttribute("e", info.getOwner());
			msg.putAttribute("d", info.getKey());
			msg.putAttribute("aav", info.isTrial() ? "1" : "0");
			msg.putAttribute("s", info.getMaskedSerial());
			msg.putAttribute("t", String.valueOf(info.getExpiryTime()));
			msg.putAttribute("m", info.getCustomerName());

			if (AppConfig.getPathConfig().getVersionInfo().getStatus() == 3) {
				if (info.isExpired() && info.getCheckInterval() == 0L) {
					// remaining time of a 15 day period after expiry
					msg.putAttribute("dr", String.valueOf(info.getExpiryTime()
							+ 1296000000L
							- System.currentTimeMillis()));
				} else {
					msg.putAttribute("dr", String.valueOf(info.getCheckInterval()));
				}
			} else {
				msg.putAttribute("dr", String.valueOf(info.getCheckInterval()));
			}
			msg.putAttribute("ct", String.valueOf(System.currentTimeMillis()));
			msg.putAttribute("sbscb", 0 + "");
			if(info.getStatus()==3){
				msg.putAttribute("dh", info.isExpired()?"1":"0");
			}
			msg.putAttribute("n",String.valueOf(info.getMaxSeats()));
			msg.putAttribute("eidb", info.isDatabaseIntegrated() ? "1" : "0");
			msg.putAttribute("epci", info.isProactiveInvitation() ? "1" : "0");
			msg.putAttribute("er", info.isReportEnabled() ? "1" : "0");
			msg.putAttribute("era", info.isRemoteAdministration() ? "1" : "0");
			msg.putAttribute("ee", info.isEncryptEnabled() ? "1" : "0");
			msg.putAttribute("ead", info.isAdEnabled() ? "1" : "0");
			msg.putAttribute("esp", info.isSkypeEnabled() ? "1" : "0");
			msg.putAttribute("file", info.isFileTransferEnabled() ? "1" : "0");
		}
		return msg;
	}

}
