/*
 * Holds the data that JAXB writes as the wcs_server_info root element. Field access means the
 * fields themselves are serialized, so the getters and setters do not affect the XML. The
 * annotations fix the element names, so renaming a field leaves the output unchanged.
 */
package com.norvanix.server.http.info;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "wcs_server_info")
public class ServerInfo {

    /**
     * This field and the next three pass through StringAdapter during marshalling and
     * unmarshalling.
     */
    @XmlJavaTypeAdapter(StringAdapter.class)
    @XmlElement(name = "wcs_crash_reports")
    protected String crashReports;

    @XmlJavaTypeAdapter(StringAdapter.class)
    @XmlElement(name = "wcs_norvanix_properties")
    protected String norvanixProperties;

    @XmlJavaTypeAdapter(StringAdapter.class)
    @XmlElement(name = "wcs_server_properties")
    protected String serverProperties;

    @XmlJavaTypeAdapter(StringAdapter.class)
    @XmlElement(name = "wcs_ifconfig")
    protected String ifconfig;

    /**
     * osDetails has no adapter, so its string is written as JAXB handles any plain String.
     */
    @XmlElement(name = "wcs_os_details")
    protected String osDetails;

    public String getCrashReports() {
        return crashReports;
    }

    public void setCrashReports(String crashReports) {
        this.crashReports = crashReports;
    }

    public String getNorvanixProperties() {
        return norvanixProperties;
    }

    public void setNorvanixProperties(String norvanixProperties) {
        this.norvanixProperties = norvanixProperties;
    }

    public String getServerProperties() {
        return serverProperties;
    }

    public void setServerProperties(String serverProperties) {
        this.serverProperties = serverProperties;
    }

    public String getIfconfig() {
        return ifconfig;
    }

    public void setIfconfig(String ifconfig) {
        this.ifconfig = ifconfig;
    }

    public String getOsDetails() {
        return osDetails;
    }

    public void setOsDetails(String osDetails) {
        this.osDetails = osDetails;
    }
}
