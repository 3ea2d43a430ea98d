package com.norvanix.cdn.message;

/**
 * Response for {@link RouteCalculationRequest}: the node picked for the stream, under the request's id.
 *
 * @since 2.3
 */
public class RouteCalculationResponse extends CDNMessage {
    private String id;
    private String node;

    public RouteCalculationResponse() {
        this.type = MessageType.ROUTE_CALCULATION_RESPONSE;
    }

    /**
     * Both fields are null until set; toString then prints them as the text null inside quotes.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNode() {
        return node;
    }

    public void setNode(String node) {
        this.node = node;
    }

    @Override
    public String toString() {
        return "RouteCalculationResponse{" +
                "id='" + id + '\'' +
                ", node='" + node + '\'' +
                '}';
    }
}
