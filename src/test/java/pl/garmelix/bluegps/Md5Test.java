/*
 * Tests the app's Md5 class against standard MD5 results and the JDK digest, covering input split
 * into pieces, repeated digest reads and reset. It also checks the format of the encoded device id
 * and that the licence flag stays off in the test environment.
 */
package pl.garmelix.bluegps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Md5Test {

    private static String hex(String text) {
        // Each call uses a new instance, so results do not carry over between inputs.
        Md5 md5 = new Md5();
        md5.updateString(text);
        return md5.hexDigest();
    }

    @Test
    public void knownDigests() {
        // These are the standard MD5 results for the empty string, "abc" and eighty digits; the
        // last input is longer than one 64-byte block.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", hex(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", hex("abc"));
        assertEquals("57edf4a22be3c955ac49da2e2107b67a",
                hex("12345678901234567890123456789012345678901234567890123456789012345678901234567890"));
    }

    @Test
    public void bytesInPiecesMatchTheJdk() throws Exception {
        byte[] data = new byte[200];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 7);
        Md5 md5 = new Md5();
        md5.updateRange(data, 0, 70);
        // The arguments are offset and length, so the two calls cover bytes 0-69 and 70-199. The
        // split falls past the first 64-byte block.
        md5.updateRange(data, 70, 130);
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(data), md5.getDigest());
        // Reading the digest twice must give the same bytes, so getDigest must leave the state
        // unchanged.
        assertArrayEquals(md5.getDigest(), md5.getDigest());
    }

    @Test
    public void resetStartsAgain() {
        Md5 md5 = new Md5();
        md5.updateString("something else");
        // A digest is taken before reset, so reset must also clear whatever that read left behind.
        md5.hexDigest();
        md5.reset();
        md5.updateString("abc");
        assertEquals("900150983cd24fb0d6963f7d28e17f72", md5.hexDigest());
    }

    @Test
    public void licenceStaysOffOnThisDevice() {
        // Five groups of five characters from 0-9 and A-V joined by '-', matching what
        // getEncodedDeviceId builds.
        assertTrue(AppUtils.getEncodedDeviceId().matches("[0-9A-V]{5}(-[0-9A-V]{5}){4}"));
        assertFalse(AppStartup.licensed);
    }
}
