// Plain stand-in for the host streaming server's API (com.wowza.*, a host program, not served by a
// registry): the host's handle on one connected RTMP client. The plug-in only stores and hands it
// on, so it carries no members.
package com.wowza.wms.client;

public interface IClient {
}
