/*
 * Plain holder for one contact from a registration NOTIFY body; RegistrationParser fills id and
 * state from attributes and uri from the first nested uri element.
 */
package com.norvanix.sip.registration;

public class Contact {

    private String id;
    private String state;
    private String uri;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "Contact{" +
                "id='" + id + '\'' +
                ", state='" + state + '\'' +
                ", uri='" + uri + '\'' +
                '}';
    }

}
