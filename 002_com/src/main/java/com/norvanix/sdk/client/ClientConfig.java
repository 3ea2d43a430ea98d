/*
 * Holds a client's connection, identity and media-transport options as plain mutable fields, plus
 * a string map of application settings. Property lookups check the global Settings registry first
 * and fall back to the local map, which is guarded by its own lock. toTransferObject copies a
 * login-related subset into a TransferObject for the server. getLogFolder builds a per-session log
 * path from the login and the authentication time, so setAuthDate must be called before it.
 */
package com.norvanix.sdk.client;

import com.norvanix.sdk.setting.Setting;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.client.TransferObject;
import com.norvanix.util.rawFrameFillThreeHex;
import com.google.common.base.Strings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class defines client config properties,
 * part of which can be sent to the server as a TransferObject.
 */
public class ClientConfig {
	
	/**
	 * Logger with the fixed name "ClientConfig"; in the shown code only setProperty writes to it.
	 */
	private static Logger log = LoggerFactory.getLogger("ClientConfig");
	
	protected boolean rtspMedia;

	@Deprecated
    protected boolean wsTunnel = false;

    protected boolean rtmpAgent = false;

	@Deprecated
	protected boolean useBase64BinaryEncoding = false;

	@Deprecated
    protected boolean wsTunnelPacketization2 = false;

	/**
	 * Defaults to 1 until setMsePacketizationVersion changes it; it appears in neither toString
	 * nor toTransferObject.
	 */
	protected int msePacketizationVersion = 1;

	

	protected String login;
	protected String authenticationName;
	protected String password;
	protected String domain;
	protected String outboundProxy;
	protected int port;
	protected int localPort;
	protected String visibleName;
	/**
	 * Sent to the server under the key "regRequired" by toTransferObject.
	 */
	private boolean regRequired;
	private String applicationName;
	private String swfUrl;
	private String qValue;
	private String pAssociatedUri;
	private String contactParams;
	/**
	 * Supplies both the date folder and the time suffix in getLogFolder.
	 */
	private Date authDate;
	private String authToken;
	private String logsFolderName;
	//general application specific settings
	private Map<String,String> settings = new HashMap<String,String>();
	private String clientVersion;
	private String clientOSVersion;
	private String clientBrowserVersion;
	/**
	 * Stored by reference as given and only shown in toString.
	 */
	private Map<String,Object> customConfig;

    private boolean keepAlive;
    private boolean forceLogger;

	public ClientConfig() {
	}

    /**
     * Sets the four connection fields; all other fields keep their defaults (false, 0 or null,
     * with msePacketizationVersion at 1).
     */
    public ClientConfig(String login, String password, String outboundProxy, int port) {
        this.login = login;
        this.password = password;
        this.outboundProxy = outboundProxy;
        this.port = port;
    }

    public boolean isRtspMedia() {
		return rtspMedia;
	}

    public boolean isWsTunnel() {
		return wsTunnel;
	}
    
	public boolean isUseBase64BinaryEncoding() {
		return useBase64BinaryEncoding;
	}

	public void setUseBase64BinaryEncoding(boolean useBase64BinaryEncoding) {
		this.useBase64BinaryEncoding = useBase64BinaryEncoding;
	}

	public void setRtspMedia(boolean rtspMedia) {
		this.rtspMedia = rtspMedia;
	}
	
	public void setWsTunnel(boolean wsTunnel) {
		this.wsTunnel = wsTunnel;
	}
	
	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getAuthenticationName() {
		return authenticationName;
	}

	public void setAuthenticationName(String authenticationName) {
		this.authenticationName = authenticationName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getOutboundProxy() {
		return outboundProxy;
	}

	public void setOutboundProxy(String outboundProxy) {
		this.outboundProxy = outboundProxy;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getLocalPort() {
		return localPort;
	}

	public void setLocalPort(int localPort) {
		this.localPort = localPort;
	}

	public String getVisibleName() {
		return visibleName;
	}

	public void setVisibleName(String visibleName) {
		this.visibleName = visibleName;
	}
	
	public boolean isRegRequired() {
		return regRequired;
	}

	public void setRegRequired(boolean regRequired) {
		this.regRequired = regRequired;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public String getSwfUrl() {
		return swfUrl;
	}

	public void setSwfUrl(String swfUrl) {
		this.swfUrl = swfUrl;
	}

	public String getPAssociatedUri() {
		return pAssociatedUri;
	}

	public void setPAssociatedUri(String associatedUri) {
		this.pAssociatedUri = associatedUri;
	}

	public String getQValue() {
		return qValue;
	}

	public void setQValue(String qValue) {
		this.qValue = qValue;
	}

	public String getContactParams() {
		return contactParams;
	}

	public void setContactParams(String contactParams) {
		this.contactParams = contactParams;
	}

	public String getAuthToken() {
		return authToken;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}
	
	/**
	 * Builds client_logs/<yyyy-MM-dd>/<login>-<HH-mm-ss> from authDate in the JVM's default time
	 * zone; for example, login user1 authenticated at 14:05:09 gives the last segment
	 * user1-14-05-09. authDate must be set first, since a null date cannot be formatted. Fresh
	 * formatters are made on each call, so concurrent calls never share a SimpleDateFormat, which
	 * is not thread-safe.
	 */
	public String getLogFolder() {
		SimpleDateFormat format = new SimpleDateFormat("HH-mm-ss");
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		return "client_logs/" + dateFormat.format(authDate) + "/" + login + "-" + format.format(authDate);
	}

	public Date getAuthDate() {
		return authDate;
	}

	public void setAuthDate(Date authDate) {
		this.authDate = authDate;
	}
	
	public String getClientVersion() {
		return clientVersion;
	}

	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	/**
	 * Method returns boolean property from settings
	 * @param key - property name
	 * @param defaultValue - default property value
	 * @return property value, or defaultValue if the property is not set
	 */
	public Boolean getBooleanProperty(String key, boolean defaultValue) {
		// A null or empty value falls back to defaultValue. Otherwise Boolean.parseBoolean returns
		// true only for "true" in any case, so "yes" or "1" give false rather than the default.
		String ret = getProperty(key);
		
		if(Strings.isNullOrEmpty(ret))
			return defaultValue;
		
		return Boolean.parseBoolean(ret); 
	}
	/**
	 * A global Settings entry with a non-null value wins, converted with toString; otherwise the
	 * local map value is returned, or null when the key is missing or was cleared.
	 */
	public String getProperty(String key) {

		Setting st = Settings.getSetting(key);
		if(st != null && st.getValue() != null)
			return st.getValue().toString();
			
		String ret = null;
		synchronized (settings) {
			ret = settings.get(key);
		}
			
		return ret;
	}
	public void setProperty(String key, String value) {
		log.info("setProperty {} {}", key, value);
		// Turns "default" and "" into null, so a later getProperty returns null and
		// getBooleanProperty uses its default; the key itself stays in the map.
		if(value != null && ("default".equals(value) || value.length() == 0))
			value = null;
		// Takes the same lock as the read in getProperty, since HashMap gives no protection for
		// concurrent access.
		synchronized (settings) {
			settings.put(key, value);
		}
	}

	@Override
	public String toString() {
		// Lists most fields but leaves out localPort, useBase64BinaryEncoding,
		// msePacketizationVersion, keepAlive, forceLogger and the settings map.
		return "ClientConfig{" +
				"rtspMedia=" + rtspMedia +
                "rtmpAgent=" + rtmpAgent + 
				", wsTunnel=" + wsTunnel +
				", login='" + login + '\'' +
				", authenticationName='" + authenticationName + '\'' +
				", password='" + password + '\'' +
				", domain='" + domain + '\'' +
				", outboundProxy='" + outboundProxy + '\'' +
				", port=" + port +
				", visibleName='" + visibleName + '\'' +
				", regRequired=" + regRequired +
				", applicationName='" + applicationName + '\'' +
				", swfUrl='" + swfUrl + '\'' +
				", qValue='" + qValue + '\'' +
				", pAssociatedUri='" + pAssociatedUri + '\'' +
				", contactParams='" + contactParams + '\'' +
				", authDate=" + authDate +
				", authToken='" + authToken + '\'' +
				", logsFolderName='" + logsFolderName + '\'' +
				", clientVersion='" + clientVersion + '\'' +
				", clientOSVersion='" + clientOSVersion + '\'' +
				", clientBrowserVersion='" + clientBrowserVersion + '\'' +
				", wsTunnelPacketization2='" + wsTunnelPacketization2 + '\'' +
				", custom='" + customConfig + '\'' +
				'}';
	}
	/**
	 * Password, domain and outbound proxy pass through rawFrameFillThreeHex.encode, while login
	 * and authToken go in unchanged. authenticationName is added only when non-null, so otherwise
	 * the object has no such key. Port and regRequired follow as typed values; all other fields
	 * stay client-side.
	 */
	public TransferObject toTransferObject() {
		TransferObject object = new TransferObject();

		object.setString("login", getLogin());
		
		if(getAuthenticationName() != null)
			object.setString("authenticationName", getAuthenticationName());
		
		object.setString("authToken", authToken);
		object.setString("password", rawFrameFillThreeHex.encode(getPassword()));
		object.setString("domain", rawFrameFillThreeHex.encode(getDomain()));
		object.setString("outboundProxy", rawFrameFillThreeHex.encode(getOutboundProxy()));
		object.setInteger("port", getPort());
		object.setBoolean("regRequired", regRequired);
		return object;
	}


	public String getClientOSVersion() {
		return clientOSVersion;
	}

	public void setClientOSVersion(String clientOSVersion) {
		this.clientOSVersion = clientOSVersion;
	}

	public String getClientBrowserVersion() {
		return clientBrowserVersion;
	}

	public void setClientBrowserVersion(String clientBrowserVersion) {
		this.clientBrowserVersion = clientBrowserVersion;
	}

	public boolean isWsTunnelPacketization2() {
		return wsTunnelPacketization2;
	}

	public void setWsTunnelPacketization2(boolean wsTunnelPacketization2) {
		this.wsTunnelPacketization2 = wsTunnelPacketization2;
	}

	public Map<String, Object> getCustomConfig() {
		return customConfig;
	}

	public void setCustomConfig(Map<String, Object> customConfig) {
		this.customConfig = customConfig;
	}

    public boolean isRtmpAgent() {
        return rtmpAgent;
    }

    public void setRtmpAgent(boolean rtmpAgent) {
        this.rtmpAgent = rtmpAgent;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public boolean isForceLogger() {
        return forceLogger;
    }

    public void setForceLogger(boolean forceLogger) {
        this.forceLogger = forceLogger;
    }

	public int getMsePacketizationVersion() {
		return msePacketizationVersion;
	}

	public void setMsePacketizationVersion(int msePacketizationVersion) {
		this.msePacketizationVersion = msePacketizationVersion;
	}
}
