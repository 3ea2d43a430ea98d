package com.norvanix.cdn.message;

/**
 * Contains types of CDN messages
 */
public class MessageType {
    /**
     * Notifies node about its profile role
     *
     * @see RoleRefresh
     */
    public static final String ROLE_REFRESH = "ROLE_REFRESH";

    /**
     * Notifies node about node group, id, ip, ports, etc
     *
     * @see NodeRefresh
     */
    public static final String NODE_REFRESH = "NODE_REFRESH";

    /**
     * Notifies that a node must be removed
     *
     * @see NodeRemove
     * @since 2.5
     */
    public static final String NODE_REMOVE = "NODE_REMOVE";

    /**
     * Is used to notify edge CDN nodes about available streams
     *
     * @see com.norvanix.cdn.message.RouteRefresh
     */
    public static final String ROUTE_REFRESH = "ROUTE_REFRESH";

    /**
     * Is used to notify edge CDN nodes about stream availability
     *
     * @see com.norvanix.cdn.message.RouteUpdate
     */
    public static final String ROUTE_UPDATE = "ROUTE_UPDATE";
    /**
     * Is used to notify edge CDN nodes about stream availability
     *
     * @see com.norvanix.cdn.message.ExtendedRouteUpdate
     */
    public static final String EXTENDED_ROUTE_UPDATE = "EXTENDED_ROUTE_UPDATE";
    /**
     * Is used to notify edge CDN nodes about available streams
     *
     * @see com.norvanix.cdn.message.ExtendedRouteRefresh
     */
    public static final String EXTENDED_ROUTE_REFRESH = "EXTENDED_ROUTE_REFRESH";

    /**
     * Used to let know node that connection is alive and respond with {@link #PONG}
     *
     * @see com.norvanix.cdn.message.Ping
     */
    public static final String PING = "PING";
    /**
     * Response to {@link #PING}
     *
     * @see com.norvanix.cdn.message.Pong
     */
    public static final String PONG = "PONG";

    /**
     * Is used to notify CDN nodes about version.
     *
     * @since 2.1
     */
    public static final String VERSION_REFRESH = "VERSION_REFRESH";

    /**
     * Is used to refresh node state.
     *
     * @since 2.1
     */
    public static final String STATE_REFRESH = "STATE_REFRESH";

    /**
     * Is used to notify CDN nodes about node group.
     *
     * @since 2.1
     */
    public static final String GROUP_REFRESH = "GROUP_REFRESH";

    /**
     * Is used to notify CDN nodes about profile changes.
     *
     * @since 2.1
     */
    public static final String PROFILE_UPDATE = "PROFILE_UPDATE";

    /**
     * From this version stream access list is supported
     *
     * @since 2.2
     */
    public static final String STREAM_ACCESS_LIST_UPDATE = "STREAM_ACCESS_LIST_UPDATE";

    /**
     * From this version stream access list refresh also is supported
     *
     * @since 2.2
     */
    public static final String STREAM_ACCESS_LIST_REFRESH = "STREAM_ACCESS_LIST_REFRESH";

    /**
     * Is used to update node id in stream access lists
     *
     * @since 2.2
     */
    public static final String STREAM_ACCESS_LIST_NODE_ID_UPDATE = "STREAM_ACCESS_LIST_NODE_ID_UPDATE";

    /**
     * Is used to request individual route calculation for stream
     *
     * @see com.norvanix.cdn.message.RouteCalculationRequest
     *
     * @since 2.3
     */
    public static final String ROUTE_CALCULATION_REQUEST = "ROUTE_CALCULATION_REQUEST";

    /**
     * Response for {@link #ROUTE_CALCULATION_REQUEST}
     * @see com.norvanix.cdn.message.RouteCalculationResponse
     *
     * @since 2.3
     */
    public static final String ROUTE_CALCULATION_RESPONSE = "ROUTE_CALCULATION_RESPONSE";


    /**
     * General response form
     * @see com.norvanix.cdn.message.ACK
     *
     * @since 2.4
     */
    public static final String ACK = "ACK";
}
