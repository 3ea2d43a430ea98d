/*
 * Base of the CDN messages: the Jackson 1.x annotations write a "type" property from the subtype
 * name on output and use that property to pick the concrete subclass on input. Each subclass
 * constructor sets the matching type string. Subclasses add their own payload fields, while the
 * Context and the isPing answer are common to all of them.
 */
package com.norvanix.cdn.message;

import com.norvanix.server.ws.client.Message;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
        // Each name here must equal the constant that the subclass constructor assigns; a JSON
        // "type" value missing from this list has no subclass to resolve to through this
        // annotation.
        @JsonSubTypes.Type(value = RoleRefresh.class, name = MessageType.ROLE_REFRESH),
        @JsonSubTypes.Type(value = RouteUpdate.class, name = MessageType.ROUTE_UPDATE),
        @JsonSubTypes.Type(value = ExtendedRouteUpdate.class, name = MessageType.EXTENDED_ROUTE_UPDATE),
        @JsonSubTypes.Type(value = ExtendedRouteRefresh.class, name = MessageType.EXTENDED_ROUTE_REFRESH),
        @JsonSubTypes.Type(value = NodeRefresh.class, name = MessageType.NODE_REFRESH),
        @JsonSubTypes.Type(value = RouteRefresh.class, name = MessageType.ROUTE_REFRESH),
        @JsonSubTypes.Type(value = VersionRefresh.class, name = MessageType.VERSION_REFRESH),
        @JsonSubTypes.Type(value = StateRefresh.class, name = MessageType.STATE_REFRESH),
        @JsonSubTypes.Type(value = GroupRefresh.class, name = MessageType.GROUP_REFRESH),
        @JsonSubTypes.Type(value = ProfileUpdate.class, name = MessageType.PROFILE_UPDATE),
        @JsonSubTypes.Type(value = StreamAccessListUpdate.class, name = MessageType.STREAM_ACCESS_LIST_UPDATE),
        @JsonSubTypes.Type(value = StreamAccessListRefresh.class, name = MessageType.STREAM_ACCESS_LIST_REFRESH),
        @JsonSubTypes.Type(value = StreamAccessListNodeIdUpdate.class, name = MessageType.STREAM_ACCESS_LIST_NODE_ID_UPDATE),
        @JsonSubTypes.Type(value = RouteCalculationRequest.class, name = MessageType.ROUTE_CALCULATION_REQUEST),
        @JsonSubTypes.Type(value = RouteCalculationResponse.class, name = MessageType.ROUTE_CALCULATION_RESPONSE),
        @JsonSubTypes.Type(value = Ping.class, name = MessageType.PING),
        @JsonSubTypes.Type(value = Pong.class, name = MessageType.PONG),
        @JsonSubTypes.Type(value = ACK.class, name = MessageType.ACK),
        @JsonSubTypes.Type(value = NodeRemove.class, name = MessageType.NODE_REMOVE)
})
public class CDNMessage implements Message {
    // Ignored as an ordinary Jackson property; the "type" value on the wire comes from the type-id
    // annotation above.
    @JsonIgnore
    String type;

    // Null until set; it is public and also reachable through getCtx and setCtx.
    public Context ctx = null;

    public String getType() {
        return type;
    }

    // Ping overrides this to return true; JsonIgnore keeps the flag out of the JSON.
    @Override
    @JsonIgnore
    public boolean isPing() {
        return false;
    }

    public Context getCtx() {
        return ctx;
    }

    public void setCtx(Context ctx) {
        this.ctx = ctx;
    }
}
