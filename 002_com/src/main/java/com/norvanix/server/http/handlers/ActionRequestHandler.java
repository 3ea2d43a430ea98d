/*
 * Serves the query-string action endpoint. When the URI mentions crossdomain.xml, the reply is
 * that file's text, read once when the class loads. Otherwise the first action value chooses a
 * controller, and the string its process method returns becomes the 200 body. server_list replies
 * always as JSON and only while the load-balancing manager runs. Other actions reply as plain
 * text, or as JSON when a format value is json, and a request with no action gets an empty 404.
 */
package com.norvanix.server.http.handlers;

import com.norvanix.server.commons.util.Utils;
import com.norvanix.server.http.ParamProcessor;
import com.norvanix.server.http.errors.HttpException;
import com.norvanix.server.http.info.InfoController;
import com.norvanix.server.http.stats.StatsController;
import com.norvanix.server.rtmfp.token.DecryptTokenController;
import com.norvanix.server.rtmfp.loadbalancing.NodeRequestHandler;

import java.io.FileInputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActionRequestHandler extends AbstractRequestHandler {
    /**
     * Matched as a substring of the whole URI, query string included.
     */
    private static String CROSSDOMAIN_CONFIG = "crossdomain.xml";
    /**
     * Stays empty if loading fails, and crossdomain requests then get an empty 200 body.
     */
    private static String CROSSDOMAIN_XML = "";
    private static Logger log = LoggerFactory.getLogger("ActionRequestHandler");
    /**
     * A separate logger name, so load-balancing traffic can be logged apart from other actions.
     */
    private static Logger loadBalancerLog = LoggerFactory.getLogger("LoadBalancingModule");

    static {
        // Runs once, at class initialization; the file is read as text in the platform default
        // charset, and any exception is only logged, so the class still loads.
        FileInputStream in;
        try {
            in = new FileInputStream(Utils.getFullPath("conf/crossdomain.xml"));
            int cnt = in.available();
            byte[] buf = new byte[cnt];
            in.read(buf, 0, cnt);
            CROSSDOMAIN_XML = new String(buf);
            in.close();
            if (log.isDebugEnabled()) {
                log.debug("Content of crossdomain.xml file: " + CROSSDOMAIN_XML);
            }
        } catch (Exception e) {
            log.error("Can't read configuration file crossdomain.xml ", e);
        }

    }

    @Override
    public void process(Map<String, List<String>> path, MessageEvent e) {
        // Checked before the action parameter, so /crossdomain.xml?action=stat returns the XML,
        // not stats.
        if (isCrossDomainConfigRequested((HttpRequest) e.getMessage())) {
            writeCrossDomainConfigResponse(e);
            return;
        }

        List<String> cmds = path.get("action");
        String controllerResponse;
        if (cmds != null) {
            // Only the first value counts: ?action=stat&action=info runs the stats controller.
            String command = cmds.get(0);
            // This text is the reply when the command is unknown or a controller throws
            // HttpException; the stopped-load-balancer branch overwrites it with its own message.
            controllerResponse = "No parameter.Use action=stat query parameter. Example: http://192.168.1.5:8080?action=stat";
            ParamProcessor controller = null;
            if ("stat".equals(command)) {
                controller = new StatsController();
            }
            else if ("info".equals(command)) {
                controller = new InfoController();
            }
            else if ("server_list".equals(command)) {
                loadBalancerLog.debug("Received request from: "+e.getRemoteAddress());
                // A stopped manager leaves controller null, so the reply below goes through
                // writeStatsResponse, as text or JSON by format, not the JSON-only path.
                if (NodeRequestHandler.getInstance().getManager().isRunning()) {
                    controller = NodeRequestHandler.getInstance();
                } else {
                    controllerResponse = "Load balancing is not started yet, set load_balancing_enabled=true in norvanix.properties or start in cli (it was stopped)";
                    loadBalancerLog.warn("Received request for load balancing data but Load balancing module is not enabled!");
                }
            }
            else if ("decrypt_token".equals(command)) {
                controller = new DecryptTokenController();
            }

            //execute responder
            if(controller != null) {
                try {
                    controllerResponse = controller.process(path);
                } catch (HttpException ex) {
                    log.error("Error while getting data from controller ", ex);
                }
            }

            // instanceof is false for null, so only a running load balancer reaches the JSON-only
            // path.
            if(controller instanceof NodeRequestHandler){
                loadBalancerLog.debug("Sending response to address  "+e.getRemoteAddress() + ", response:\n "+controllerResponse);
                writeResponse(e, controllerResponse, "application/json");
            }
            else writeStatsResponse(path, e, controllerResponse);
        } else {
            // A 404 with no body or Content-Length; closing the channel marks the end of the
            // reply.
            DefaultHttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND);
            ChannelFuture future = e.getChannel().write(response);
            future.addListener(ChannelFutureListener.CLOSE);
        }
    }

    private void writeStatsResponse(Map<String, List<String>> path, MessageEvent e, String contentBody) {

        // Any format value equal to "json" selects JSON; "JSON" or a missing format parameter
        // gives text/plain.
        List<String> formats = path.get("format") != null ? path.get("format") : Collections.EMPTY_LIST;
        String contentType = "text/plain";
        if (formats.contains("json")) {
            contentType = "application/json";
        }

        writeResponse(e, contentBody, contentType);
    }

    private void writeCrossDomainConfigResponse(MessageEvent e) {
        if (log.isDebugEnabled()) {
            log.debug("writeCrossDomainConfigResponse");
        }
        // Only logged: the empty body is still sent with status 200.
        if (CROSSDOMAIN_XML.length() == 0) {
            log.error("Got crossdomain request but no crossdomain.xml configuration file is present in conf directory!");
        }
        writeResponse(e, CROSSDOMAIN_XML, "text/xml");
    }

    private boolean isCrossDomainConfigRequested(HttpRequest request) {
        return request.getUri().contains(CROSSDOMAIN_CONFIG);
    }

}
