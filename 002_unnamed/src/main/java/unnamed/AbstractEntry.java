package unnamed;

public abstract class AbstractEntry implements Handler2
{
	private String name = "";
	private String address = "";
	private String hostName = "";
	private String language = "";
	private boolean enabled;
	private String version = "";
	private String region = "";
	private String keyword = "";
	private String remark = "";

	public final String getName()
	{
		return name;
	}

	public final void setName(String name)
	{
		this.name = name;
	}


	public final String getAddress()
	{
		return address;
	}


	public final void setAddress(String address)
	{
		this.address = address;
	}


	public final String getHostName()
	{
		return hostName;
	}


	public final void setHostName(String hostName)
	{
		this.hostName = hostName;
	}


	public final String getLanguage()
	{
		return language;
	}


	public final void setLanguage(String language)
	{
		this.language = language;
	}


	public final boolean isEnabled()
	{
		return enabled;
	}


	public final void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}


	public final String getVersion()
	{
		return version;
	}


	public final void setVersion(String version)
	{
		this.version = version;
	}


	public final String getRegion()
	{
		return region;
	}


	public final void setRegion(String region)
	{
		this.region = region;
	}


	public final String getKeyword()
	{
		return keyword;
	}


	public final void setKeyword(String keyword)
	{
		this.keyword = keyword;
	}
	
	public final void setRemark(String remark)
	{
		this.remark = remark;
	}
	
	public final String getRemark()
	{
		return remark;
	}
}
