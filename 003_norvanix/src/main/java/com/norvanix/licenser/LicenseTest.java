/*
 * JUnit 4 tests that exercise License by printing generated keys and decoded data for fixed server
 * ids. Six methods carry @Test. testShowServerId, testTrial, test, testCript and testUUID lack it
 * and run only when called directly. None of the @Test methods assert anything. They print stack
 * traces on checked failures, so they fail only when an unchecked exception escapes.
 */
package com.norvanix.licenser;

import com.norvanix.licenser.exception.CreateServerIdException;
import com.norvanix.licenser.exception.LicenseToKeyException;

import java.util.UUID;

import org.junit.Assert;
import org.junit.Test;

public class LicenseTest {

    @Test
    public void testRepairLicenseDataByKey() {
        System.out.println("testRepairLicenseDataByKey");

        // Three hyphen-separated fields, expected to decode with the server id below into type,
        // issue date and expiry.
        String keyStr = "I0MBZBO4CFODY1F10QN9OB0QF5P3-E01B9B148F9DE1E1-80BB9B248FEDE1E1";

        String serverId = "C3BD03B9CB613E33BFADC90AA94935F5" +
                "5E9EB4FB0B5921FB8AF76EFBAFCA9D31" +
                "1FF3CCB36A26959F931F1FE0776AFC27" +
                "7CC07B3CB192E9961BAD577CEDB01344";

        License license = new License();
        LicenseData licenseData = null;
        try {
            String[] licenseStringObj = license.keyToLicense(keyStr, serverId);
            licenseData = license.parse(licenseStringObj);
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.out.println("key: " + keyStr.length());
        // If decoding or parsing threw, licenseData is still null here. That raises a
        // NullPointerException, which fails the test even though the catch above only printed.
        System.out.println("data: " + licenseData.toString());
    }

    public void testShowServerId() {
        License license = new License();
        try {
            String serverId = license.createServerId();
            System.out.println(serverId);
        } catch (CreateServerIdException e) {
            e.printStackTrace();
        }
    }

    @Test
    public void testAudioLicenseByServerId() {
        System.out.println("testAudioLicenseByServerId");

        License license = new License();
        String serverId = "823C25CC46665FCC2A699CE07817BCB4" +
                "6BDC301C376C6A5E1CBCA433C83C8F73" +
                "C166F63854AFBC304E07C062DBA727E9" +
                "6A8924A4FC5E0B69079ABB0D5560011A";
        // Each of the four literal parts is 32 characters, so this prints 128.
        System.out.println("sId length: " + serverId.length());


        try {

            // The fields are type, issue date and expiry in ddMMyyyy. The key is only printed and
            // is not decoded back.
            String licenseIntoKey = license.licenseToKey(serverId, new String[]{LicenseType.UNLIMITED_VIDEO, "03122010", "03122110"});
            System.out.println(licenseIntoKey);

        } catch (LicenseToKeyException e) {
            e.printStackTrace();
        }
    }

    @Test
    public void testStarterLicenseByServerId() {
        System.out.println("testStarterLicenseByServerId");

        License license = new License();
        String serverId = "3E017E62F6961459F3EFFA2B20524CE7" +
                "373FDBCD6BB756EC384E6F39F8B85CC8" +
                "37767C62C508467C96339EE58C0FBE30" +
                "7880366072945782ADDD049E3FF9579E";
        // Prints the id string itself, despite the label.
        System.out.println("sId length: " + serverId);


        try {

            String licenseIntoKey = license.licenseToKey(serverId, new String[]{LicenseType.LIMITED500, "03122010", "03122110"});
            System.out.println("Starter:\n" + licenseIntoKey);

        } catch (LicenseToKeyException e) {
            e.printStackTrace();
        }
    }

    @Test
    public void testLimitedLicenseByServerId() {

        License license = new License();
        String serverId = "3169613DFC71F5FACB986B9C9C1DB197" +
                "D373D384ABA478EE3D78A0309B52EE7A" +
                "D76F0EC613F497C8B46F70665FF25BB2" +
                "1A6529B8E992571AC03B4B3CF3E1035D";
        System.out.println("sId length: " + serverId.length());

        try {
            // The expiry falls in the same year as the issue date, giving a key with a short
            // validity.
            String licenseIntoKey = license.licenseToKey(serverId, new String[]{LicenseType.LIMITED500, "01042011", "10102011"});
            System.out.println(LicenseType.LIMITED500);
            System.out.println(serverId);
            System.out.println(licenseIntoKey);
        } catch (LicenseToKeyException e) {
            e.printStackTrace();
        }

    }

    @Test
    public void testUnlimitedVideoLicenseByServerId() {
        System.out.println("testUnlimitedVideoLicenseByServerId");

        License license = new License();
        String serverId = "1639605F4D1EAEDAB5F97FE40B09943B" +
                "3B4D9D233B2AE61D5137C7D9645DBA0D" +
                "81134EA941277281031E39760BC701DF" +
                "3BC90A11234530444265F9C22D444817";
        System.out.println("sId length: " + serverId.length());
        try {
             // The resulting key is printed next to its server id, so the pair can be handed out
             // together.
             String licenseIntoKey = license.licenseToKey(serverId, new String[]{LicenseType.UNLIMITED_VIDEO, "15112011", "15112111"});
            System.out.println("serverId: " + serverId);
            System.out.println("serial number: " + licenseIntoKey);
        } catch (LicenseToKeyException e) {
            e.printStackTrace();
        }
    }

    public void testTrial() {
        License license = new License();

        try {
            String serverId = license.createServerId();
            // "TRIAL" is not in TYPE_SET, but its letters are in the map's alphabet, so key
            // creation succeeds. Only parse would reject it.
            String licenseIntoKey = new License().licenseToKey(serverId, new String[]{"TRIAL", "07052010", "07052009"});
            System.out.println(licenseIntoKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void test() {
        try {
            License license = new License();
            String serverId = license.createServerId();
            System.out.println("sId: " + serverId);
            // A full round trip on this machine: keyToLicense recomputes the same server id, so
            // the decoded type should be UNLIMITED. AssertionError is not an Exception, so a
            // failed assertion escapes the catch below.
            String licenseIntoKey = new License().licenseToKey(serverId, new String[]{"UNLIMITED", "07052010", "07052110"});
            System.out.println(licenseIntoKey);
            String[] licenseData = license.keyToLicense(licenseIntoKey);
            LicenseData data = license.parse(licenseData);
            System.out.println(data);
            Assert.assertEquals(data.getType(), LicenseType.UNLIMITED);
            Assert.assertEquals(license.toStringArr(data)[0], LicenseType.UNLIMITED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void testCript() {
        try {
            License license = new License();
            String serverId = license.createServerId();
            String str = "UMKA";
            // obf followed by unobf with the same server id should return "UMKA". The result is
            // only printed.
            String cripStr = license.obf(str, serverId);
            System.out.println("cripted " + cripStr);
            str = license.unobf(cripStr, serverId);
            System.out.println("uncripted " + str);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void testUUID() {
        // Each UUID string is 36 characters with four hyphens. Removing the hyphens below leaves
        // 128 upper-case hex characters, the same shape as a server id.
        String str = UUID.randomUUID().toString().toUpperCase() + UUID.randomUUID().toString().toUpperCase() + UUID.randomUUID().toString().toUpperCase() + UUID.randomUUID().toString().toUpperCase();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            if (Character.isLetterOrDigit(str.charAt(i))) {
                sb.append(str.charAt(i));
            }
        }

        System.out.println(sb.toString());
    }

    @Test
    public void getMac2() {
        License license = new License();
        // The output depends on the running JVM's os.name, os.arch and os.version.
        System.out.println("getMac2: " + license.genMac2());
    }

}
