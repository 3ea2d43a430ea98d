package com.norvanix.oam.protocol.dto;

import java.util.List;

/**
 * Configuration of the node sent to the monitoring: its certificate and metrics profiles.
 */
public class NodeConfigDto {

    private CertificateInfoDto certificateInfo;
    /**
     * Null until set, unlike the sets in ProfileDto, which start empty.
     */
    private List<ProfileDto> profiles;

    public CertificateInfoDto getCertificateInfo() {
        return certificateInfo;
    }

    public void setCertificateInfo(CertificateInfoDto certificateInfo) {
        this.certificateInfo = certificateInfo;
    }

    public List<ProfileDto> getProfiles() {
        return profiles;
    }

    public void setProfiles(List<ProfileDto> profiles) {
        this.profiles = profiles;
    }
}
