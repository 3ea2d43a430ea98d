/*
 * CDN event kinds, stored by ordinal: STATE is 0 and ACL_UPDATE is 4.
 */
package com.norvanix.rels.event;

public enum CdnEventType {

    STATE,
    CDN_STATE,
    VERSION,
    ACL_REFRESH,
    ACL_UPDATE

}
