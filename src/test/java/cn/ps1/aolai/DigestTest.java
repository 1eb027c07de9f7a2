/*
 * Unit tests for the Digest helpers and ThirdService.AES_Decrypt that need no Spring context. They
 * check that certificate-keyed encryption round-trips and differs from the certificate-free form,
 * which is plain Base64. They also check that escaping and URL encoding invert cleanly, the format
 * of the generated ids, that a binary file survives imgEncode and imgDecode byte for byte, and
 * AES-CBC decryption of data encrypted here with the JDK Cipher.
 */
package cn.ps1.aolai;

import static org.junit.Assert.*;

import cn.ps1.aolai.service.ThirdService;
import cn.ps1.aolai.utils.Digest;

import java.io.File;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class DigestTest {

    @Test
    public void encryptRoundTrip() {
        String text = "aolai 接口 {\"a\":1}";
        String cert = Digest.randKey() + "uncopyrightable";
        String enc = Digest.encrypt(text, cert);
        assertNotEquals(Digest.encrypt(text), enc);
        assertEquals(text, Digest.decrypt(enc, cert));
        // 无证书为标准Base64
        assertEquals("YW9sYWk=", Digest.encrypt("aolai"));
        assertEquals(text, Digest.decrypt(Digest.encrypt(text)));
        // Empty text stays empty through the round trip.
        assertEquals("", Digest.decrypt(Digest.encrypt("")));
    }

    @Test
    public void escapeAndIds() {
        String text = "中文 a+b";
        // Non-ASCII characters become %u escapes and the space becomes %20, while + is left as it
        // is.
        assertEquals("%u4E2D%u6587%20a+b", Digest.escape(text));
        assertEquals(text, Digest.unescape(Digest.escape(text)));
        assertEquals(text, Digest.urlDecode(Digest.urlEncode(text)));
        // uuid8 yields eight letters drawn from A-Z and a-j.
        assertTrue(Digest.uuid8().matches("[A-Za-j]{8}"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Digest.md5id("abc"));
    }

    @Test
    public void imgEncodeDecode() throws Exception {
        File img = File.createTempFile("img", ".png"), out = File.createTempFile("out", ".png");
        byte[] bytes = new byte[3000];
        // A fixed seed gives repeatable random bytes that are not a real image, so the check is
        // for a byte-exact copy.
        new java.util.Random(1).nextBytes(bytes);
        Files.write(img.toPath(), bytes);
        String str = Digest.imgEncode(img.getPath());
        assertTrue(Digest.imgDecode(str, out.getPath()));
        assertArrayEquals(bytes, Files.readAllBytes(out.toPath()));
        // An unreadable path yields an empty string rather than an error.
        assertEquals("", Digest.imgEncode("/no/such/file"));
    }

    @Test
    public void aesDecrypt() throws Exception {
        byte[] key = "0123456789abcdef".getBytes(), iv = "fedcba9876543210".getBytes();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] data = cipher.doFinal("{\"openid\":\"o1\"}".getBytes("utf-8"));
        assertEquals("{\"openid\":\"o1\"}", ThirdService.AES_Decrypt(data, key, iv));
        // With a wrong key, AES_Decrypt returns null instead of throwing.
        assertNull(ThirdService.AES_Decrypt(data, "0123456789abcdeX".getBytes(), iv));
    }
}
