/*
 * Runs an integration suite against a three-node CDN (origin, edge, transcoder) built in Docker
 * containers, plus a server in this JVM that joins as an edge. A class rule first records the
 * container names. It then builds a server image from ../test/, starts the three nodes from that
 * image in a fixed order, starts the local server pointed at the origin, and waits for the cluster
 * to form. Afterwards it stops the servers, copies their logs out, and removes the containers and
 * the image. Tests drive the cluster through JSON posts to the origin and through
 * RestCDNController and the CdnService singleton, waiting with ConditionWaiter before each
 * assertion. Static fields hold the node IPs, the container names and the current VOD stream name
 * shared by all tests.
 */
package com.norvanix.agent.test;

import com.norvanix.cdn.ICDNNodeInfo;
import com.norvanix.cdn.config.CDNRole;
import com.norvanix.cdn.exception.ProfileAlreadyExistException;
import com.norvanix.cdn.exception.TranscoderUnavailableException;
import com.norvanix.cdn.node.CDNNodeState;
import com.norvanix.cdn.node.NodeState;
import com.norvanix.cdn.profile.AudioStreamProfile;
import com.norvanix.cdn.profile.Profile;
import com.norvanix.cdn.profile.VideoStreamProfile;
import com.norvanix.cdn.transport.IConnectionStats;
import com.norvanix.agent.support.util.ConditionWaiter;
import com.norvanix.rest.server.exception.NotFoundException;
import com.norvanix.rest.server.rest_v2.RestCDNController;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.CdnService;
import com.norvanix.server.Server;
import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.command.CreateContainerResponse;
import com.github.dockerjava.api.command.ExecCreateCmdResponse;
import com.github.dockerjava.api.command.InspectContainerResponse;
import com.github.dockerjava.api.model.Container;
import com.github.dockerjava.api.model.ContainerNetwork;
import com.github.dockerjava.api.model.HostConfig;
import com.github.dockerjava.core.DockerClientBuilder;
import com.github.dockerjava.core.command.ExecStartResultCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.junit.After;
import org.junit.Assert;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.junit.rules.ExternalResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CdnClusterTest {
    /**
     * Filled by the static block below, which must stay above the field initializers that read it,
     * since static initializers run in textual order.
     */
    private static Properties properties = new Properties();

    static {
        try {
            properties.load(new FileInputStream("./cdn.properties"));
        } catch (IOException e) {
            // A missing or unreadable file is only printed; properties then stays empty and every
            // getProperty call below returns null.
            e.printStackTrace();
        }
    }

    /**
     * The Docker daemon address comes from the docker.ip property; collectLogs passes the same
     * value to the docker CLI.
     */
    private static DockerClient dockerClient = DockerClientBuilder.getInstance(properties.getProperty("docker.ip")).build();
    /**
     * Controller invoked in-process rather than over HTTP.
     */
    private RestCDNController restController = new RestCDNController();
    private static final Logger LOG = LoggerFactory.getLogger(CdnClusterTest.class);
    /**
     * Passed as the DNS server in every node container's HostConfig.
     */
    private static String dnsServer = "8.8.8.8";
    private static String serverDir = "/usr/local/NorvanixWebCallServer";
    private static String baseImage = "test/java-ubuntu";
    /**
     * Id returned by commitCmd in startCluster; it stays null if startup fails before the commit,
     * and stopCluster then skips image removal.
     */
    private static String committedImageId;
    /**
     * Eight-character tag for the committed image, so node containers start from
     * imageRepository:runId built in this run.
     */
    private static String runId = UUID.randomUUID().toString().substring(0, 8);
    private static String imageRepository = "norvanix-tests/server";
    private static String serverBinary = "/usr/local/NorvanixWebCallServer/bin/webcallserver";
    /**
     * Host-side working tree: each node gets <dockerConfigDir>/<nodeName>/conf and logs, e.g.
     * ./docker_cdn/origin1/conf.
     */
    private static String dockerConfigDir = "./docker_cdn";
    /**
     * Bridge-network IPs set by startNode; tests and the local server's point of entry read them,
     * so they hold values only after startCluster.
     */
    private static String originIp;
    private static String edgeIp;
    private static String transcoderIp;
    /**
     * Property prefix plus a random UUID; findTestContainers matches these exact names, and
     * collectLogs splits them at the first underscore.
     */
    private static String originContainerName =  properties.getProperty("origin1.container.name") + "_" + UUID.randomUUID().toString();
    private static String edgeContainerName =  properties.getProperty("edge1.container.name") + "_" + UUID.randomUUID().toString();
    private static String transcoderContainerName =  properties.getProperty("transcoder1.container.name") + "_" + UUID.randomUUID().toString();
    private static String imageContainerName =  "image_" + UUID.randomUUID().toString();
    /**
     * Message expected on the NotFoundException that showRoutes throws once no route is left.
     */
    private static String noRoutesMessage = "No routes";
    /**
     * Name of the last stream started by startVodStream; stopVodStream terminates whatever it
     * holds.
     */
    private static String vodStreamName;
    /**
     * Plain-text list of names, written before startup and deleted by the class rule's after().
     */
    private static String containerNamesFile = "./container_names";

    //Run startCluster once before all tests and stopCluster after them
    @ClassRule
    public static final ExternalResource containerRule = new ExternalResource() {
        @Override
        protected void before() throws Throwable {
            // Names are written before any container exists, so the file is on disk even when
            // startCluster fails part way.
            storeContainerNames();
            startCluster();
        };
        @Override
        protected void after() {
            try {
                // Teardown errors are only logged, so the names file below is still deleted.
                stopCluster();
            } catch (Exception e) {
                LOG.debug("Exception: ", e);
            }
            new File(containerNamesFile).delete();
        };
    };

    /**
     * Starts as none(); only testShowRoutes arms it, right before its final call.
     */
    @Rule
    public ExpectedException expectedException = ExpectedException.none();

    @Test(timeout = 300000)
    public void testShowNodes() throws InterruptedException {
        // CdnNodeInfo.equals ignores the id, so the IPs given here take no part in the contains
        // checks; only role, global state and processing state are compared.
        CdnNodeInfo originNode = new CdnNodeInfo(originIp, CDNRole.ORIGIN.name(), NodeState.ACTIVE.name(), CDNNodeState.NEW_STREAMS_ALLOWED.name());
        CdnNodeInfo edgeNode = new CdnNodeInfo(edgeIp, CDNRole.EDGE.name(), NodeState.ACTIVE.name(), CDNNodeState.NEW_STREAMS_ALLOWED.name());
        CdnNodeInfo transcoderNode = new CdnNodeInfo(transcoderIp, CDNRole.TRANSCODER.name(), NodeState.ACTIVE.name(), CDNNodeState.NEW_STREAMS_ALLOWED.name());

        // Only edge and transcoder are awaited; originNode is checked without waiting.
        ConditionWaiter.waitForNode(edgeNode, 15000);
        ConditionWaiter.waitForNode(transcoderNode, 15000);

        List<ICDNNodeInfo> nodes = restController.showNodes();
        // Exactly three entries are expected in total.
        Assert.assertEquals(3, nodes.size());
        Assert.assertTrue(nodes.contains(originNode));
        Assert.assertTrue(nodes.contains(edgeNode));
        Assert.assertTrue(nodes.contains(transcoderNode));
    }

    @Test(timeout = 300000)
    public void testShowRoutes() throws Exception {
        // The cluster must be formed before the stream can get a route.
        ConditionWaiter.waitForCluster(15000);
        String streamName = startVodStream();
        Map<String, String> routes = restController.showRoutes();
        // Exactly one route means streams from earlier tests must already be gone.
        Assert.assertEquals(1, routes.size());
        Assert.assertTrue(routes.containsValue(streamName));

        // Terminates directly instead of waiting for @After, which posts the same terminate again
        // afterwards.
        stopVodStream();
        ConditionWaiter.waitForNoRoutes(6000);
        // Armed only now, so a NotFoundException from the earlier showRoutes call fails the test
        // instead of passing it.
        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(noRoutesMessage);
        routes = restController.showRoutes();
    }

    @Test(timeout = 300000)
    public void testNodeState(){
        // Reads the state of the node in this JVM; no stream or wait is needed.
        Assert.assertEquals(CDNNodeState.NEW_STREAMS_ALLOWED.toString(), restController.showNodeState());
    }

    @Test(timeout = 300000)
    public void testFilterRoutes() throws IOException, InterruptedException {
        String streamName = startVodStream();
        ConditionWaiter.waitForRoute(6000);
        Map<String, String> nameParams = new HashMap<String, String>();
        nameParams.put("streamName", streamName);

        // This overload filters by stream name and returns node keys; the single key must be the
        // origin's IP, where the stream was started.
        Map<String, List<String>> routes = restController.showRoutes(nameParams);
        Assert.assertEquals(1, routes.size());
        Assert.assertEquals(originIp, routes.entrySet().iterator().next().getKey());
    }

    @Test(timeout = 300000)
    public void testAccessListPrint() throws IOException, InterruptedException {
        String streamName = startVodStream();

        String key = "key1";
        // The key is added on the origin over HTTP, while the check below reads the local
        // CdnService, so the wait must see the ACL locally before asserting.
        postJson("http://" + originIp + ":" + Settings.HTTP_PORT.getValue() + "/rest-api/cdn/stream/access_list/add",
                "{\n" +
                        "\t\"name\": \"" + streamName + "\",\n" +
                        "\t\"keys\": [\"" + key  +"\"]\n" +
                        "}");
        ConditionWaiter.waitForAcl(streamName, 6000);

        Assert.assertTrue(CdnService.getInstance().isAllowedToPlay(streamName, key));

        //Check print ACL protocol
        Map<String, Object> nameParams = new HashMap<String, Object>();
        // printAcl takes the stream under the key name and returns its keys; one key was added, so
        // the set has size one.
        nameParams.put("name", streamName);
        Set<String> keyList = restController.printAcl(nameParams);
        Assert.assertEquals(1, keyList.size());
        Assert.assertEquals(key, keyList.iterator().next());
    }

    @Test(timeout = 300000)
    public void testAccessListCheck() throws IOException, InterruptedException {
        String streamName = startVodStream();
        // startVodStream already waits for a route; this waits once more before the ACL is added.
        ConditionWaiter.waitForRoute(6000);

        String key = "key1";
        postJson("http://" + originIp + ":" + Settings.HTTP_PORT.getValue() + "/rest-api/cdn/stream/access_list/add",
                "{\n" +
                        "\t\"name\": \"" + streamName + "\",\n" +
                        "\t\"keys\": [\"" + key  +"\"]\n" +
                        "}");
        ConditionWaiter.waitForAcl(streamName, 6000);

        Assert.assertTrue(CdnService.getInstance().isAllowedToPlay(streamName, key));
        // A key never added must be refused even though the stream has an ACL.
        Assert.assertFalse(CdnService.getInstance().isAllowedToPlay(streamName, "fakeKey"));
    }

    @Test(timeout = 300000)
    public void testAccessListRemove() throws IOException, InterruptedException {
        String streamName = startVodStream();

        String key1 = "key1";
        String key2 = "key2";
        // Both keys go in one request, and the helper returns only once each is visible locally.
        this.addAccessKeys(streamName, key1, key2);

        Assert.assertTrue(CdnService.getInstance().isAllowedToPlay(streamName, key1));
        Assert.assertTrue(CdnService.getInstance().isAllowedToPlay(streamName, key2));

        postJson("http://" + originIp + ":" + Settings.HTTP_PORT.getValue() + "/rest-api/cdn/stream/access_list/remove",
                "{\n" +
                        "\t\"name\": \"" + streamName + "\",\n" +
                        "\t\"keys\": [\"" + key1  +"\"]\n" +
                        "}");
        // Waits until key1 is gone locally; key2 must still allow playback, so remove drops only
        // the listed keys.
        ConditionWaiter.waitForAclKeyRemoval(streamName, key1, 6000);
        Assert.assertFalse(CdnService.getInstance().isAllowedToPlay(streamName, key1));
        Assert.assertTrue(CdnService.getInstance().isAllowedToPlay(streamName, key2));
    }

    @Test(timeout = 300000)
    public void testAccessListDelete() throws IOException, InterruptedException {
        String streamName = startVodStream();

        String key1 = "key1";
        String key2 = "key2";
        this.addAccessKeys(streamName, key1, key2);

        Assert.assertTrue(CdnService.getInstance().isAllowedToPlay(streamName, key1));
        Assert.assertTrue(CdnService.getInstance().isAllowedToPlay(streamName, key2));

        // delete takes only the stream name and drops the whole list.
        postJson("http://" + originIp + ":" + Settings.HTTP_PORT.getValue() + "/rest-api/cdn/stream/access_list/delete",
                "{\n" +
                        " \"name\":\"" + streamName + "\"\n" +
                        "}");
        ConditionWaiter.waitForAclRemoval(streamName, 6000);
        // After delete the stream has no ACL entries at all, so getAclEntries gives null rather
        // than an empty collection.
        Assert.assertNull(CdnService.getInstance().getAclEntries(streamName));
    }

    @Test(timeout = 300000)
    public void testAddProfile() throws IOException, InterruptedException, TranscoderUnavailableException {
        // The transcoder node is awaited before the stream and profile are set up.
        CdnNodeInfo transcoderNode = new CdnNodeInfo(transcoderIp, CDNRole.TRANSCODER.name(), NodeState.ACTIVE.name(), CDNNodeState.NEW_STREAMS_ALLOWED.name());
        ConditionWaiter.waitForNode(transcoderNode, 15000);
        String streamName = startVodStream();
        // The profile name starts with a dash and is appended to the stream name for the route
        // lookup, e.g. stream a1b2c3d4 gives a1b2c3d4-testProfile1. Each test uses its own profile
        // name because profiles live in the one CdnService for the whole class run.
        String profileName = "-testProfile1";
        HashMap<String, Object> profileParams = new HashMap<String, Object>();
        Profile profile = new Profile();
        profile.setAudio(new AudioStreamProfile());
        profile.setVideo(new VideoStreamProfile());
        profileParams.put("name", profileName);
        profileParams.put("profile", profile);
        this.restController.addProfile(profileParams);

        Assert.assertTrue(CdnService.getInstance().getProfiles().containsKey(profileName));
        // A non-null route for the profiled name shows the new profile can be routed for the
        // running stream.
        Assert.assertNotNull(CdnService.getInstance().calculateRoute(streamName + profileName,  null, false));
    }

    @Test(timeout = 300000)
    public void testCreateProfile() throws ProfileAlreadyExistException, InterruptedException {
        ConditionWaiter.waitForCluster(15000);
        CdnNodeInfo transcoderNode = new CdnNodeInfo(transcoderIp, CDNRole.TRANSCODER.name(), NodeState.ACTIVE.name(), CDNNodeState.NEW_STREAMS_ALLOWED.name());
        ConditionWaiter.waitForNode(transcoderNode, 15000);
        String profileName = "-testProfile2";
        Profile profile = new Profile();
        profile.setAudio(new AudioStreamProfile());
        profile.setVideo(new VideoStreamProfile());
        // Added through CdnService directly; only the controller's printProfiles listing is
        // checked.
        CdnService.getInstance().addProfile(profileName, profile);

        // Non-empty only proves that some profile exists, which may also be one added by another
        // test.
        Assert.assertFalse(restController.printProfiles().isEmpty());
    }

    @Test(timeout = 300000)
    public void testModifyProfile() throws ProfileAlreadyExistException, InterruptedException  {
        CdnNodeInfo transcoderNode = new CdnNodeInfo(transcoderIp, CDNRole.TRANSCODER.name(), NodeState.ACTIVE.name(), CDNNodeState.NEW_STREAMS_ALLOWED.name());
        ConditionWaiter.waitForNode(transcoderNode, 15000);
        String profileName = "-testProfile3";
        Profile profile = new Profile();
        profile.setAudio(new AudioStreamProfile());
        profile.setVideo(new VideoStreamProfile());
        CdnService.getInstance().addProfile(profileName, profile);

        // The profile object is changed in place with a new video part before it is sent to
        // modifyProfile.
        profile.setVideo(new VideoStreamProfile(320, 240, 90, 30, 0L, "", "", 0, 0, "", 0));
        Map<String, Object> profileParams = new HashMap<String, Object>();
        profileParams.put("name", profileName);
        profileParams.put("profile", profile);
        this.restController.modifyProfile(profileParams);

        // The stored profile must equal the one sent to modifyProfile.
        Assert.assertEquals(profile, CdnService.getInstance().getProfiles().get(profileName));
    }

    @Test(timeout = 300000)
    public void testRemoveProfile() throws InterruptedException, ProfileAlreadyExistException {
        CdnNodeInfo transcoderNode = new CdnNodeInfo(transcoderIp, CDNRole.TRANSCODER.name(), NodeState.ACTIVE.name(), CDNNodeState.NEW_STREAMS_ALLOWED.name());
        ConditionWaiter.waitForNode(transcoderNode, 15000);
        String profileName = "-testProfile4";
        Profile profile = new Profile();
        profile.setAudio(new AudioStreamProfile());
        profile.setVideo(new VideoStreamProfile());
        CdnService.getInstance().addProfile(profileName, profile);
        Map<String, Object> nameParams = new HashMap<String, Object>();
        nameParams.put("name", profileName);
        // removeProfile takes just the name.
        this.restController.removeProfile(nameParams);

        Assert.assertFalse(CdnService.getInstance().getProfiles().containsKey(profileName));
    }

    @Test(timeout = 300000)
    public void testEnforceNodeState() {
        String state = CDNNodeState.PASSIVE.toString();
        // Guards against a false pass if the node already starts out PASSIVE. Test order is not
        // fixed, so the local node's previous state is restored at the end of this test.
        String previousState = CdnService.getInstance().getCurrentState().toString();
        Assert.assertNotEquals(state, previousState);

        Map<String, String> nameParams = new HashMap<String, String>();
        nameParams.put("state", state);
        // enforceCDNNodeState reads the target state from the state key of the map.
        this.restController.enforceCDNNodeState(nameParams);

        try {
            Assert.assertEquals(state, CdnService.getInstance().getCurrentState().toString());
        } finally {
            // No state clears the enforced one, so the node's own state applies again.
            nameParams.remove("state");
            this.restController.enforceCDNNodeState(nameParams);
        }
    }

    /**
     * Adds two keys in one access_list/add call and returns only once both are visible through
     * ConditionWaiter.
     */
    private void addAccessKeys(String streamName, String key1, String key2) throws IOException, InterruptedException {
        postJson("http://" + originIp + ":" + Settings.HTTP_PORT.getValue() + "/rest-api/cdn/stream/access_list/add",
                "{\n" +
                        " \"name\":\"" + streamName + "\",\n" +
                        " \"keys\":[\"" + key1 + "\",\"" + key2 + "\"]\n" +
                        "}");

        ConditionWaiter.waitForAclKey(streamName, key1, 6000);
        ConditionWaiter.waitForAclKey(streamName, key2, 6000);
    }

    private String startVodStream() throws IOException, InterruptedException {
        // A fresh eight-character name on each call, stored in the shared field so that the @After
        // terminate targets it.
        vodStreamName = UUID.randomUUID().toString().substring(0, 8);
        postJson("http://" + originIp + ":" + Settings.HTTP_PORT.getValue() + "/rest-api/vod/startup",
                "{\n" +
                        "\t\"uri\":\"vod-live://test.mp4\",\n" +
                        "\t\"localStreamName\": \"" + vodStreamName + "\"\n" +
                        "}");
        // Returns only after a route exists, so callers can query routes or ACLs right away.
        ConditionWaiter.waitForRoute(6000);
        return vodStreamName;
    }

    @After
    public void stopVodStream() {
        // Runs after every test, including those that started no stream, so it posts whatever name
        // vodStreamName last held.
        String url = "http://" + originIp + ":" + Settings.HTTP_PORT.getValue() + "/rest-api/vod/terminate";
        String json = "{\n" +
                "\t\"localStreamName\": \"" + vodStreamName + "\"\n" +
                "}";
        try {
            // A failed request, e.g. an error status from the server, is logged at debug and never
            // fails the test.
            postJson(url, json);
        } catch (IOException e) {
            LOG.debug("Exception", e);
        }
    }

    /**
     * Posts json as UTF-8, then reads and discards the whole response;
     * HttpURLConnection.getInputStream throws an IOException on an HTTP error status, which is how
     * callers see a rejected request.
     */
    private void postJson(String urlString, String json) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

        // Closing the writer ends the request body before the response is read.
        OutputStreamWriter os = new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8);
        os.write(json);
        os.flush();
        os.close();
        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        StringBuffer response = new StringBuffer();
        String inputLine;
        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }
        in.close();
        conn.disconnect();
    }

    private static List<Container> findTestContainers() {
        // withShowAll includes stopped containers, so teardown also finds nodes that have exited.
        List<Container> containers = dockerClient.listContainersCmd().withShowAll(true).exec();
        List<Container> testContainers = new ArrayList<Container>();
        for (Container container : containers) {
            // Docker reports names with a leading slash, which is stripped before comparing to the
            // three node names.
            InspectContainerResponse containerInfo = dockerClient.inspectContainerCmd(container.getId()).exec();
            String containerName = containerInfo.getName().replace("/", "");
            // The image-building container is not matched here; removeImageContainer handles it.
            if (containerName.equals(originContainerName) || containerName.equals(edgeContainerName) || containerName.equals(transcoderContainerName)) {
                testContainers.add(container);
            }
        }
        return testContainers;
    }

    /**
     * Inspects each container and stops only those still running.
     */
    private static void stopContainers(List<Container> containers) {
        for (Container container : containers) {
            InspectContainerResponse containerInfo = dockerClient.inspectContainerCmd(container.getId()).exec();
            if (containerInfo.getState().getRunning()) {
                dockerClient.stopContainerCmd(container.getId()).exec();
            }
        }
    }

    /**
     * Expects the containers to be stopped already, as stopCluster does before calling this.
     */
    private static void removeContainers(List<Container> containers) {
        for (Container container : containers) {
            dockerClient.removeContainerCmd(container.getId()).exec();
        }
    }

    /**
     * For each node, stops the server first so its logs are complete, then copies serverDir/logs
     * to the host through the docker CLI.
     */
    private static void collectLogs(List<Container> containers) throws IOException, InterruptedException {
        for (Container container: containers) {
            stopServers(container);
            String containerName = dockerClient.inspectContainerCmd(container.getId()).exec().getName();
            // Takes the part before the first underscore, the container-name property prefix, as
            // the host directory name.
            String nodeName = containerName.substring(0, containerName.indexOf("_"));
            String logPath = new File(dockerConfigDir + "/" + nodeName + "/").getAbsolutePath();
            // Runs the docker CLI against the same daemon that dockerClient uses.
            Runtime.getRuntime().exec("docker -H " + properties.getProperty("docker.ip") + " cp " + container.getId() +
                    ":" + serverDir + "/logs " + logPath);
        }
    }

    private static void stopServers(Container... containers) throws InterruptedException {
        for (Container container : containers) {
            // Runs the server binary's stop command inside the container and blocks until that
            // exec completes.
            ExecCreateCmdResponse stop = dockerClient.execCreateCmd(container.getId()).withCmd(serverBinary, "stop").exec();
            dockerClient.execStartCmd(stop.getId()).exec(new ExecStartResultCallback(System.out, System.err)).awaitCompletion();
        }
    }

    /**
     * Order matters: ORIGIN must run first, because EDGE and TRANSCODER configs take originIp as
     * their point of entry.
     */
    private static void startNode(CDNRole role) throws IOException, InterruptedException {
        long nodeStartTime = System.currentTimeMillis();

        // Yields the per-node key, e.g. ORIGIN gives origin1, which selects origin1.WCS.version,
        // origin1.norvanix.properties and the host directory ./docker_cdn/origin1.
        String nodeName = role.name().toLowerCase() + 1;
        Charset charset = StandardCharsets.UTF_8;

        //modify version before copying configs
        Files.write(Paths.get("./conf/WCS.version"), properties.getProperty(nodeName + ".WCS.version").getBytes(charset));
        // The shared ./conf is copied per node after its version file is rewritten, leaving out
        // files named node_id.
        IOFileFilter exclude = FileFilterUtils.notFileFilter(FileFilterUtils.nameFileFilter("node_id"));
        FileUtils.copyDirectory(new File("./conf"), new File(dockerConfigDir + "/" + nodeName + "/conf/"), exclude);
        Files.createDirectories(Paths.get(dockerConfigDir + "/" + nodeName + "/logs/"));

        // Defaults to the origin name; any role other than EDGE and TRANSCODER gets it.
        String containerName = originContainerName;
        if (role.equals(CDNRole.EDGE)) {
            containerName = edgeContainerName;
        }
        if (role.equals(CDNRole.TRANSCODER)) {
            containerName = transcoderContainerName;
        }

        HostConfig hostConfig = new HostConfig();
        hostConfig.withDns(dnsServer);

        // Every node runs from the image committed in startCluster under runId.
        CreateContainerResponse container = dockerClient.createContainerCmd(imageRepository + ":" + runId)
                .withTty(true)
                .withHostConfig(hostConfig)
                .withStdinOpen(true)
                .withName(containerName)
                .withAttachStdout(true)
                .withAttachStdin(true)
                .withAttachStderr(true)
                .exec();
        dockerClient.startContainerCmd(container.getId()).exec();

        List<String> configLines = Files.readAllLines(Paths.get(dockerConfigDir + "/" + nodeName + "/conf/norvanix.properties"));
        // The IP is read from the default bridge network after start, since it is assigned only
        // then.
        ContainerNetwork network = dockerClient.inspectContainerCmd(container.getId()).exec().getNetworkSettings().getNetworks().get("bridge");
        String containerIp = network.getIpAddress();
        if (role.equals(CDNRole.ORIGIN)) {
            originIp = containerIp;
        } else if (role.equals(CDNRole.EDGE)) {
            edgeIp = containerIp;
        } else if (role.equals(CDNRole.TRANSCODER)){
            transcoderIp = containerIp;
        }

        for (int i = 0; i < configLines.size(); i++) {
            String row = configLines.get(i);
            if (row.startsWith("ip ") || row.startsWith("ip_local")){
                configLines.set(i, row.replace("127.0.0.1", containerIp));
            }
        }
        // Per-node extra lines from the properties file are appended after the copied ones.
        configLines.add(properties.getProperty(nodeName + ".norvanix.properties"));
        configLines.add("cdn_ip=" + containerIp);

        configLines.add("vod_live_loop=" + true);

        if (role.equals(CDNRole.EDGE) || role.equals(CDNRole.TRANSCODER)) {
            // originIp was set by the earlier startNode(ORIGIN) call.
            configLines.add("cdn_point_of_entry=" + originIp);
        }

        Files.write(Paths.get(dockerConfigDir + "/" + nodeName + "/conf/norvanix.properties"), configLines, charset);

        // copy configs and start the server
        ExecCreateCmdResponse mkdir = dockerClient.execCreateCmd(container.getId()).withCmd("mkdir", serverDir).exec();
        // The directory must exist before the archive is copied into it, so this exec is awaited.
        dockerClient.execStartCmd(mkdir.getId()).exec(new ExecStartResultCallback(System.out, System.err)).awaitCompletion();
        // Copies the node's rewritten conf directory into serverDir.
        dockerClient.copyArchiveToContainerCmd(container.getId()).withNoOverwriteDirNonDir(true).withHostResource(dockerConfigDir + "/" + nodeName + "/conf/").withRemotePath(serverDir).exec();
        ExecCreateCmdResponse startServer = dockerClient.execCreateCmd(container.getId()).withCmd(serverBinary, "start").exec();
        // Start is not awaited; ConditionWaiter.waitForCluster in startCluster checks readiness
        // later.
        dockerClient.execStartCmd(startServer.getId()).exec(new ExecStartResultCallback(System.out, System.err));
        LOG.info("CDN node " + role + " [" + containerIp + "] started in " + (System.currentTimeMillis() - nodeStartTime) + " ms");
    }

    /**
     * Sets the in-process server's CDN settings and runs Server.main in this JVM; it joins as an
     * EDGE through originIp, so startNode(ORIGIN) must have run first.
     */
    private static void configureAndStartServer() throws IOException {
        //cdn_enabled should be set before Server Init
        Settings.CDN_ENABLED.setValue(true);
        Settings.CDN_IP.setValue("0.0.0.0");
        Settings.CDN_NODES_RESOLVE_IP.setValue(false);
        Settings.CDN_ROLE.setValue(CDNRole.EDGE);
        Settings.CDN_POINT_OF_ENTRY.setValue(originIp);
        Settings.CLIENT_ACL_PROPERTY_NAME.setValue("aclAuth");
        Settings.VOD_LIVE_LOOP.setValue(true);

        Server.main(new String[0]);
    }

    /**
     * Builds the node image, starts the three nodes, starts the local server and waits for the
     * cluster to form.
     */
    private static void startCluster() throws Exception {
        CreateContainerResponse imageContainer = dockerClient.createContainerCmd(baseImage)
                .withTty(true)
                .withName(imageContainerName)
                .withStdinOpen(true)
                .withAttachStdout(true)
                .withAttachStdin(true)
                .withAttachStderr(true)
                .exec();
        dockerClient.startContainerCmd(imageContainer.getId()).exec();

        //install binaries
        ExecCreateCmdResponse mkdir = dockerClient.execCreateCmd(imageContainer.getId()).withCmd("mkdir", serverDir).exec();
        // Awaited so that serverDir exists before the binaries from ../test/ are copied into it.
        dockerClient.execStartCmd(mkdir.getId()).exec(new ExecStartResultCallback(System.out, System.err)).awaitCompletion();
        // withDirChildrenOnly copies the contents of ../test/ rather than the directory itself.
        dockerClient.copyArchiveToContainerCmd(imageContainer.getId())
                .withDirChildrenOnly(true)
                .withNoOverwriteDirNonDir(true)
                .withHostResource("../test/")
                .withRemotePath(serverDir).exec();

        dockerClient.execStartCmd(mkdir.getId()).exec(new ExecStartResultCallback(System.out, System.err));
        // Containers for the nodes are created from this committed image, tagged runId; the base
        // container is stopped but kept until removeImageContainer.
        committedImageId = dockerClient.commitCmd(imageContainer.getId()).withRepository(imageRepository).withTag(runId).exec();
        dockerClient.stopContainerCmd(imageContainer.getId()).exec();

        // Origin first, so originIp is known when edge and transcoder configs are written.
        startNode(CDNRole.ORIGIN);
        startNode(CDNRole.EDGE);
        startNode(CDNRole.TRANSCODER);

        configureAndStartServer();

        // The local server has been started, so this wait covers it as well as the three
        // containers.
        ConditionWaiter.waitForCluster(15000);

        LOG.info("CDN started. Origin " + originIp + " , Edge " + edgeIp + " , Transcoder " + transcoderIp);
    }

    private static void stopCluster() throws Exception {
        // Teardown order: find the nodes by name, collect logs (which stops the servers), stop and
        // remove the containers, then remove the image and the image container.
        List<Container> runningContainers = findTestContainers();
        collectLogs(runningContainers);
        stopContainers(runningContainers);
        removeContainers(runningContainers);
        if (committedImageId != null) {
            dockerClient.removeImageCmd(committedImageId).exec();
        }
        removeImageContainer();
    }

    private static void removeImageContainer() {
        List<Container> containers;
        List<String> nameFilter = new ArrayList<String>();
        nameFilter.add(imageContainerName);
        containers = dockerClient.listContainersCmd().withShowAll(true).withNameFilter(nameFilter).exec();
        // Exactly the one container from startCluster is expected; an empty list makes get(0)
        // throw, which the class rule's after() logs.
        String containerId = containers.get(0).getId();
        dockerClient.removeContainerCmd(containerId).exec();
    }

    /**
     * Writes one name per line; the image line carries an img: prefix and holds whatever
     * committedImageId is at call time, which is unset when before() calls this.
     */
    private static void writeContainerNamesFile(){
        FileWriter writer = null;
        try {
            writer = new FileWriter(containerNamesFile);
            writer.write(originContainerName + "\n");
            writer.write(edgeContainerName + "\n");
            writer.write(transcoderContainerName + "\n");
            writer.write(imageContainerName + "\n");
            writer.write("img:" + committedImageId + "\n");
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static void storeContainerNames(){
        writeContainerNamesFile();
    }

    /**
     * Expected node description built by the tests; only the four string fields are set, and every
     * other getter returns null.
     */
    private class CdnNodeInfo implements ICDNNodeInfo {

        private String id;
        private String role;
        private String globalState;
        private String processingState;

        private CdnNodeInfo(String id, String role, String globalState, String processingState) {
            this.id = id;
            this.role = role;
            this.globalState = globalState;
            this.processingState = processingState;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getRole() {
            return role;
        }

        @Override
        public String getGlobalState() {
            return globalState;
        }

        @Override
        public String getProcessingState() {
            return processingState;
        }

        @Override
        public String getVersion() {
            return null;
        }

        @Override
        public String getGroup() {
            return null;
        }

        @Override
        public Boolean isInboundConnected() {
            return null;
        }

        @Override
        public Boolean isOutboundConnected() {
            return null;
        }

        @Override
        public IConnectionStats getConnectionStats() {
            return null;
        }

        /**
         * Compares role, global state and processing state against any ICDNNodeInfo; the id is not
         * compared, so two nodes of the same role and states are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof ICDNNodeInfo) {
                ICDNNodeInfo node = (ICDNNodeInfo) o;
                return this.role.equals(node.getRole()) && this.globalState.equals(node.getGlobalState()) && this.processingState.equals(node.getProcessingState());
            }
            return false;
        }
    }
}
