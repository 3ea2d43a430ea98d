/*
 * Tests that RTP header extensions are found in hex-dumped packets and survive a build, serialize
 * and parse cycle. Each parse test decodes a hex sample with HexUtil.fromHex, parses it into an
 * RtpPacket, and then passes HeaderExtension.parse a map from numeric extension id to
 * HeaderExtensionType. Each test builds its own map, so which ids are recognised is set only by
 * the entries that test adds. The tests share no state except the constant samples.
 */
package com.norvanix.codec.test;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.rtp.HeaderExtension;
import com.norvanix.rtp.HeaderExtensionType;
import com.norvanix.rtp.header.extension.VideoOrientationExtension;
import com.norvanix.server.rtmfp.util.HexUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.testng.Assert;

public class RtcpExtensionTest {

    // Hex dumps of RTP packets carrying one or two header extensions
    private static final String videoOrientationSample = "90e658db133d3148622097a7bede0001400000007f61d039c71a3637497c0fb37a1490b54a08fac8a7ed5d1d04b2c7f8122441a52f47cb783bfe4eba9a49696e643060f59990be2fa0d96229ed76dc2aa61007e785f780f53eb8c6a0850cc839f886099afb1435a101c9482386991d0e074f7b300fce9036e76b641d28e6e9aecf1647a06fedbc49ef5b0874ab841215045ea8448aba4c9334d54c1f5ca4698604438c2c1ffbc67ee17845ea0fbb05f0f2893010207ca41e99cc29eea0bfe4818494ecf2f45cf806a95f8307691633c16d75f258c6cc3539dc0db273cb3494e6a95605088f5bcf6b3b825fbf9b826a448ef8a00f8141de7dac1efb89ed1af59fceebf57f1626ac116cb6899778ceec55dea0d8228364c04fd20099b13d27ebefc44116a9c8daddbd6b7779c7b74c77f2dcc3cc07b18276e2b1b17f922f641129ad52be24e48ab136189048e8a089dcbc9956faf5bf37c08dc1baab980af07f201a958a24581a0b8b2d2c34fd27605ff0c74912cb9ff59df147906fa5fe909af9c321e45ba1140a430b7d672bdf610404da23aae61bb11c97f4eccd240eb64cd3d1ff14632095acb708f342f0e2071776aee3529171288576fc6afc9fb4f26aa7328d9f495f33a0a4cc5560cd42675eae604113ac1b417459cc347ce6450c741f6dcd2b3462103a8977d16ff6941d57ac4bfde53b6c9b3a2bb18acc228edd7872ca51ee2175be60e31bf312400a60ca05295dcca6204eda87bb99af787090af0238b2ff7b8b75b4ce5a93bce0bc615a97899c3c3cd0e8a921c681915385ae0f5213be7a8b084e7cf7dbcc43600425861da39e6307bac90de07752be808b13e036f6566a97ad58821b27cc853e20cf23fac6705fe8dc5439fec1c6acf4639f64f6820ed8f9246929ba305ad5e7328a1364203a1ea711617fb5ca70dba6b253789288f1a762e7ab6ee79a074910c5684fe590adfb881d7dd47084f5187fd9e29b49a17560544da27eb6ccb80455043f0e9be7f72366a4c4c5f97308d4f2f4ebe186230cd54d4763c7de0ea024d934adb4aa2dcf9e73590567fd01a9e498561c41b869e3ef768ad01d9381f0dfb97cc6fef8dfaccf22e75782fbee049f1f3bd75416df26fc5bea032d9feea5f1d35f5940db712a652d919b079900fbf266bc6fe4ff3b13ed4049";
    /**
     * Sample parsed by testParseTransportWideCc with id 5 mapped.
     */
    private static final String transportWideCcSample = "b0667a19641e4606202deebebede0001510002000afa68accdecd739ad1111b9d3d977aded4ce4ae1476460450e03d893e1e5e1b17ef6a8655de34bc50eb28823ae554d06fe16c3f29d77ffc40561f49c3558273babd4720b914c83f3f235e10aa25d7381e023e22817c1be7e818575c2b6467090374889545fa5be58f209fe63dbc803b5a53ec744c2ab9b36d504ba19a521d7a8eaf0461f0954243d9a74802e7e02eb4669bc02659e4359c532a75bd66cfdfac42220f1a162aab34e5da84624e71b5b47f5821bef23c7a01e7713f3a7b59ed78d1c26197419e05143e75809b39b91c6229e067278c928ab40daad0a04e7f274ae7e523b16d7f41a2f726";
    /**
     * Sample parsed by testParseMultipleExtensions with both ids 4 and 5 mapped.
     */
    private static final String combinedExtensionsSample = "90e67a18641e4606202deebebede00025100014000000000b9f0c467976c30e69f33f2242b7e68a7bbed61b6372c0904f2a35b0dc8fe371b7acbdc8295a10e7f3c5aa02575936cdd43b72920af39486fd01f2e96e38c037ae93c6bcaaebb8f40fdd540e08a12ec9cd897926098fd400ae8b7cf6c39e3e92a8be7f12f6d257c1d4397b62e99be307e123e3d0bd3152f0f8e4962f601951aa111f1db7edf390215091c388fb7fe00b57dd715a602d6bc0b68c6c97974231ae657beb8564dae02701705cc245ff4beb9b96862ca662f5273fed1b67b09634e4556623cbc696ff34fce1a84e3ba8d5cd5d19522b92cc5897f5fb90c5798477fd177d2c4b53108fc3e1e50d88777fe76cf815e34a3c5e4a2548eba45c091533381eb775ad39426b888c5d25ece099f8e9f6b60173040943affb8ef947af387a5be915e5302263eed5f50730ebcfa90eb25aefb3fbfa1d4057208efbad67734fd2043aee3c10d764922e958dfe084a5201539a1200c76af2f66d2cb4f5af9ecb9039c19ce09480fb743085f3ac68d2ac6c2deaf8fa70f4940e029f2d7342bb0c0c61133c3a368e6937b61c04ec3f66c732bab451a7a7ddabd03034f8308c03ce0cd4231689a1bde2528ac656661fb1c4a81007d169d41bb029e20ccfd085d5a2ed538c976b39414a5db706136c9894b45cd24e04c4695c3786fac2e020f9cc4a22c1750f02c917a27c2afc5506de0feb5a4900a38a04eb64364d271d7eea613815303d925df06d30ebee5cd6b2d8c7b322259dd71c1e9c777d93951525bc3b64bdbf1a3f4c5c1fae45b52d3c0a58d23192860beaff247906762c93b1ee2dc7d6657e3e471578482d2888fecde7e8e9a2edb72f4db4e47a4785f1b644f9cf394f5e2fbc373d25187bbe50f89e7e22987581440f949754dd4d66c4fea0fa5977e4b6d45f761191560eea610a974215bbf76f4838d48c6935d7c8ea51c0aaaed5b5824439c7fe65d5944996cd2695f6e93530be26a3f0c98cb0665cbd09997a1bc7b97ca467e34bbd4211c802e77ad0ef6041ac42967ec41b988fc1127134a62721550932ff1b692614f8c2f9d483f778dcdd9245c2a51589fa81c1c27312e87ce244c2119c6cc8ce52531ce784916c23bc769c13b7a932741c606c433eb293104b32dfc11cc8ddd095d28f9cec895a6d039927a6edcfeb8e7e73d01ba96ded2482519277a1e937ecfb603f7fee4fe6eef573b3a19c6ad3bac1597738ebfdad68262fa6d6857429cb2e34468756f29fde1891c6f8f2efa220974ee6d05b52f2fca198a8f32b62efd622b7320295e0ee91024809fd17990befb75658b0a3213f07363726c933f4ab0a1b8bcbed099589e0a1b2fb2ca70377c7665fdb41e7084abf4590e4f2dad64ab648d3d924a8564ca3d3928fc9b4c181139a287eecdfd5c92a56fee8bcc9a3f";

    @Test
    public void testParseVideoOrientation() {
        // The hex string becomes raw bytes before RtpPacket.parse sees it, so a malformed sample
        // fails at this line rather than at an assertion.
        final RtpPacket packet = RtpPacket.parse(HexUtil.fromHex(videoOrientationSample));
        final Map<Integer, HeaderExtensionType> ids = new HashMap<>();
        // Only id 4 is mapped, so this test says nothing about how an extension with an unmapped
        // id would be reported.
        ids.put(4, HeaderExtensionType.VIDEO_ORIENTATION);
        final List<HeaderExtension> extensions = HeaderExtension.parse(packet, ids);
        // Exactly one extension must come back from this sample with this map.
        Assert.assertEquals(extensions.size(), 1);
        // The single result must have the type that the map gave to id 4.
        Assert.assertEquals(extensions.get(0).getType(), HeaderExtensionType.VIDEO_ORIENTATION);
    }

    @Test
    public void testPacketRoundTrip() {
        // Builds a packet by hand rather than from a sample, so the parsed copy can be checked
        // against values set in this test.
        final RtpPacket packet = new RtpPacket();
        packet.setPayloadType(1);
        packet.setSsrc(1L);
        packet.setTimestamp(1L);
        // The 156-byte payload is all zeros, since a new Java byte array starts zeroed before
        // Arrays.fill runs.
        final byte[] payload = new byte[156];
        Arrays.fill(payload, (byte) 0);
        packet.setPayload(payload);
        // The first argument, 4, is the same key the id map uses for VIDEO_ORIENTATION when the
        // copy is read back.
        final VideoOrientationExtension extension = new VideoOrientationExtension(4, (short) 1);
        packet.addExtension(extension);

        // The bytes written by serialize go straight into parse, so the test covers both
        // directions in one pass.
        final byte[] bytes = packet.serialize().array();
        final RtpPacket copy = RtpPacket.parse(bytes);
        final Map<Integer, HeaderExtensionType> ids = new HashMap<>();
        ids.put(4, HeaderExtensionType.VIDEO_ORIENTATION);
        // Reading the copy with id 4 mapped must yield one extension, which shows that the
        // extension added before serializing was written out and read back.
        Assert.assertEquals(copy.getExtensions(ids).size(), 1);
        // The second check asks by type alone, with no id map passed.
        Assert.assertTrue(copy.hasExtension(HeaderExtensionType.VIDEO_ORIENTATION));
    }

    @Test
    public void testParseTransportWideCc() {
        final RtpPacket packet = RtpPacket.parse(HexUtil.fromHex(transportWideCcSample));
        final Map<Integer, HeaderExtensionType> ids = new HashMap<>();
        // Only id 5 is mapped here, to TRANSPORT_WIDE_CC.
        ids.put(5, HeaderExtensionType.TRANSPORT_WIDE_CC);
        final List<HeaderExtension> extensions = HeaderExtension.parse(packet, ids);
        // As in the video orientation test, a single extension of the mapped type is expected.
        Assert.assertEquals(extensions.size(), 1);
        Assert.assertEquals(extensions.get(0).getType(), HeaderExtensionType.TRANSPORT_WIDE_CC);
    }

    @Test
    public void testParseMultipleExtensions() {
        final RtpPacket packet = RtpPacket.parse(HexUtil.fromHex(combinedExtensionsSample));
        final Map<Integer, HeaderExtensionType> ids = new HashMap<>();
        // Both ids are mapped, so extensions under either id can be resolved from the combined
        // sample.
        ids.put(4, HeaderExtensionType.VIDEO_ORIENTATION);
        ids.put(5, HeaderExtensionType.TRANSPORT_WIDE_CC);
        final List<HeaderExtension> extensions = HeaderExtension.parse(packet, ids);
        // Only the count is checked: two extensions, with no check on which type comes back first.
        Assert.assertEquals(extensions.size(), 2);
    }

}
