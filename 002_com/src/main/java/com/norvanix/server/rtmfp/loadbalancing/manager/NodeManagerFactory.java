/*
 * Reads the balancing setup from conf/loadbalancing.xml into a NodeManager, and writes a manager
 * back to that same file. loadManager never throws: any failure is logged, and a manager is still
 * built from the defaults and whatever nodes were read. saveManager rewrites the file from the
 * manager's modes and nodes in a form that loadManager reads back.
 */
package com.norvanix.server.rtmfp.loadbalancing.manager;

import com.norvanix.server.commons.rmi.loadbalancing.impl.LBNode;
import com.norvanix.server.commons.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NodeManagerFactory {

  private static final Logger log =
      LoggerFactory.getLogger("LBNodeManagerFactory");
  /**
   * Resolved once when the class loads, so both methods use the same file.
   */
  private static final String configPath;
  private static final File configFile;

  static {
    configPath = Utils.getFullPath("conf/loadbalancing.xml");
    configFile = new File(configPath);
  }

  /**
   * Loads info about nodes into NodeManager
   * 
   * @return - NodeManager with info about nodes
   */
  public static NodeManager loadManager() {
    List<LBNode> nodes = new CopyOnWriteArrayList<LBNode>();
    BalancingMode mode = BalancingMode.FEWESTCALLS;
    StreamDistribution dmode = StreamDistribution.NONE;

    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // External entities are switched off, so the parser does not pull in outside content named
      // in the file.
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

      DocumentBuilder db = dbf.newDocumentBuilder();
      Document balancingNodes = db.parse(configFile);

      balancingNodes.getDocumentElement().normalize();

      NodeList list = balancingNodes.getElementsByTagName("node");
      // An empty node list is forced into the catch below, so the result is a manager with no
      // nodes and the default modes.
      if (list.getLength() == 0) {
        throw new NullPointerException("Loadbalancer config is empty!");
      }

      // getAttribute returns an empty string for a missing attribute, which matches no mode and
      // keeps FEWESTCALLS; matching ignores case, so mode="RoundRobin" gives ROUNDROBIN.
      String attr = balancingNodes.getDocumentElement().getAttribute("mode");
      if (attr.equalsIgnoreCase("random") || attr.equalsIgnoreCase("roundrobin")
          || attr.equalsIgnoreCase("fewestcalls")
          || attr.equalsIgnoreCase("less_loaded_node")) {
        mode = BalancingMode.valueOf(attr.toUpperCase());
      }
      String distributionMode = balancingNodes.getDocumentElement()
          .getAttribute("stream_distribution");
      // Only webrtc or rtmp, in any case, switch distribution on; anything else, including an
      // explicit none, leaves NONE.
      if ("webrtc".equalsIgnoreCase(distributionMode)
          || "rtmp".equalsIgnoreCase(distributionMode)) {
        dmode = StreamDistribution.valueOf(distributionMode.toUpperCase());
      }

      // getElementsByTagName searches the whole document, so node elements are found at any depth
      // under the root.
      for (int temp = 0; temp < list.getLength(); temp++) {
        Node node = list.item(temp);

        if (node.getNodeType() == Node.ELEMENT_NODE) {
          Element nodeConfig = (Element) node;

          LBNode lbNode = new LBNode(nodeConfig);
          nodes.add(lbNode);
          log.info("Added loadbalancing node " + lbNode);
          log.debug("Node info " + lbNode.toString());
        }
      }
    } catch (Exception ex) {
      // Nodes added before a failure stay in the list that is passed to the manager.
      log.error("Failed to load nodes, message " + ex.fillInStackTrace());
    }

    NodeManager manager = new NodeManager(nodes, mode, dmode);
    log.info("Create Load Balancing Manager - " + manager);
    
    return manager;
  }

  public static void saveManager(NodeManager manager) throws Exception {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    DocumentBuilder db;
    FileOutputStream fos = null;
    try {
      db = dbf.newDocumentBuilder();

      Document doc = db.newDocument();
      Element root = doc.createElement("loadbalancer");
      // Modes are written as enum names such as ROUNDROBIN, which loadManager accepts because it
      // ignores case.
      root.setAttribute("mode", String.valueOf(manager.getBalancingMode()));
      root.setAttribute("stream_distribution",
          String.valueOf(manager.getDistributionMode()));
      
      doc.appendChild(root);
      
      for (LBNode node : manager.getNodes()) {
        root.appendChild(node.toElement(doc));
      }

      DOMSource source = new DOMSource(doc);  
      Transformer transformer = TransformerFactory.newInstance().newTransformer();

      transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

      // The file is overwritten in place. The stream is closed in the finally block even when the
      // transform fails, and the error is logged and rethrown to the caller of save.
      fos = new FileOutputStream(configFile);
      StreamResult result = new StreamResult(fos);  
      transformer.transform(source, result);
    } catch (Exception ex) {
      log.error("Failed to save nodes, message ", ex);
      throw ex;
    } finally {
      if (fos != null) {
        fos.close();
      }
    }
  }
}
