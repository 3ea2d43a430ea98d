/*
 * A delivery result for one message: the constructor sets all three values, and each one can still
 * be changed through its setter.
 */
package com.norvanix.sfu.room.event.data;

/**
 * Delivery status of an SFU message, with the reason when it was not delivered.
 */
public class SFUMessageStatus {
    /**
     * Holds whatever id the creator passes in. The class never checks it against a message.
     */
    private String id;
    private boolean delivered;
    /**
     * Free text beside the flag. The constructor accepts null, and toString then prints "null".
     */
    private String info;

    public SFUMessageStatus(String id, boolean delivered, String info) {
        this.id = id;
        this.delivered = delivered;
        this.info = info;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isDelivered() {
        return delivered;
    }

    public void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    @Override
    public String toString() {
        return "SFUMessageStatus{" +
                "id=" + id +
                ", delivered=" + delivered +
                ", info=" + info +
                '}';
    }
}
