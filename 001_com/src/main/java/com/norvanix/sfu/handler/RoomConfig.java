/*
 * Bean with the implicit no-argument constructor and setters, holding the fields of a client's
 * room request; any field left unset stays null.
 */
package com.norvanix.sfu.handler;

/**
 * Room request of a client: room name and pin, the nickname to join with and the client's SDP.
 */
public class RoomConfig {

    private String name;
    private String pin;
    private String nickname;
    private String sdp;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getSdp() {
        return sdp;
    }

    public void setSdp(String sdp) {
        this.sdp = sdp;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("RoomConfig{");
        sb.append("name='").append(name).append('\'');
        // toString reports only whether pin and SDP are present, never their values, so logging
        // the request does not print them; name and nickname are printed as given.
        sb.append(", pin=").append(pin == null ? "none" : "set");
        sb.append(", nickname='").append(nickname).append('\'');
        sb.append(", sdp=").append(sdp == null ? "none" : "set");
        sb.append('}');
        return sb.toString();
    }
}
