/*
 * Static helpers for random strings, a Base64 codec with a replaceable alphabet, JavaScript escape
 * and unescape, Base64 image files, URL coding, UUIDs and MD5. A 26-letter cert from randStr() is
 * widened by certStr(cert, "") into 65 symbols: the letters upper-cased, then lower-cased, then
 * CHARS64's last 13 symbols. encrypt and decrypt must get the same cert, and a null cert or one
 * not 26 long falls back to CHARS64. One SecureRandom and one script engine, made at class load,
 * are shared by all calls.
 */
package cn.ps1.aolai.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Random;
import java.util.UUID;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 加密类
 *
 */
@SuppressWarnings("restriction")
public class Digest {

    /**
     * Standard Base64 alphabet with '=' at index 64, the padding symbol that encrypt writes and
     * decrypt strips; uuid8 uses its first 36 symbols.
     */
    public static final String CHARS64="ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";
    static final String KEY="DFJKMQSVWXZ";

    static ScriptEngineManager sem = new ScriptEngineManager();
    /**
     * May be null when no engine is registered for "js"; escape and unescape then catch the
     * failure and return their input.
     */
    static ScriptEngine se = sem.getEngineByExtension("js");
    static Random rand = new SecureRandom();

    /**
     * 生成随机数字流
     *
     * @param bit 流长度
     * @return 随机数字流
     */
    public static String randInt(int bit) {
        // Leading zeros stay, so randInt(4) may give "0071"; bit <= 0 gives an empty string.
        String str="";
        for(int i=0;i<bit;i++) {
            str+=String.valueOf(rand.nextInt(10));
        }
        return str;
    }

    /**
     * 生成随机字符串
     *
     * @param cert
     *            正字母表
     * @param bit
     *            串长度
     * @return 随机字符串
     */
    public static String randStr(String cert, int bit) {
        // Requires cert.length() >= bit: each position below bit swaps with a random position
        // below bit, and copyOf drops the rest of cert.
        char[] charArr = cert.toCharArray();
        for(int i=0;i<bit;i++) {
            int idx = rand.nextInt(bit);
            if (idx == i)
                continue;
            char chr = charArr[idx];
            // 大小写转换
            if (idx % 3 == 0 && chr < '[') {
                // Adds 32 to a char below '[' taken from an index divisible by 3, turning 'A' (65)
                // into 'a' (97); certStr re-cases the alphabet later, so the codec is not affected
                // by this.
                chr += 32;
            }
            charArr[idx] = charArr[i];
            charArr[i] = chr;
        }

        return new String(Arrays.copyOf(charArr, bit));
    }

    /**
     * 生成标识密钥
     *
     * @return 11位密钥
     */
    public static String randKey() {
        // All 11 KEY letters appear exactly once, shuffled, some lower-cased.
        return randStr(KEY, 11);
    }

    /**
     * 生成随机Base64正字母表
     *
     * @return 正字母表
     */
    public static String randStr() {
        // Only indexes 0-25, the letters A-Z, are shuffled and kept.
        return randStr(CHARS64, 26);
    }

    /**
     * 生成Base64转换字母表
     *
     * @param certId
     *            标识密钥
     * @param certKey
     *            密钥表
     * @return 字母表
     */
    public static String certStr(String certId, String certKey) {
        String certStr = certId + certKey;
        // Length is 2 * (certId + certKey length) + 13, so a 26-letter certId with an empty
        // certKey gives 65, enough for padding at index 64.
        certStr = certStr.toUpperCase() + certStr.toLowerCase();
        certStr += CHARS64.substring(52);
        return certStr;
    }

    /**
     * 生成Base64标准字母表 注意：库为开放标准，注意密钥隔离，保护字串机密性
     *
     * @param certId
     *            标识密钥
     * @return 字母表
     */
    public static String certStr(String certId) {
        return certStr(certId, "uncopyrightable");
    }

    /**
     * base64加密：s64
     *
     * @param str
     *            待加密字串
     * @return base64编码字串
     */
    public static String encrypt(String str) {
        return encrypt(str, null);
    }

    /**
     * base64加密：s64
     *
     * @param bytes
     *            待加密字节流
     * @return base64编码字串
     */
    public static String encrypt(byte[] bytes) {
        return encrypt(bytes, null);
    }

    /**
     * base64加密：s64
     *
     * @param str
     *            待加密字串
     * @param cert
     *            base64字母表证书
     * @return base64编码字串
     */
    public static String encrypt(String str, String cert) {
        byte[] bytes = str.getBytes(Const.CHARSET);
        return encrypt(bytes, cert);
    }

    /**
     * base64加密：s64
     *
     * @param bytes
     *            待加密字节流
     * @param cert
     *            base64字母表证书
     * @return base64编码字串
     */
    public static String encrypt(byte[] bytes, String cert) {
        if (cert == null || cert.length() != 26) {
            cert = CHARS64;
        } else {
            cert = certStr(cert, "");
        }

        byte[] keys = cert.getBytes(Const.CHARSET);

        // Each started group of 3 bytes gives 4 symbols: 4 bytes give 8.
        byte[] out = new byte[((bytes.length + 2) / 3) * 4];
        for (int i = 0, idx = 0; i < bytes.length; i += 3) {
            // 补位
            boolean[] trip = {true, false, false};
            // A missing trailing byte adds zero bits and leaves its trip flag false, which turns
            // the matching output symbol into padding.
            int bit = 0xFF & bytes[i];
            for (int b = 1; b < 3; b++) {
                bit <<= 8;
                if (i < bytes.length - b) {
                    bit |= 0xFF & bytes[i + b];
                    trip[b] = true;
                }
            }

            // base64映射
            for (int b = 0; b < 3; b++) {
                // Symbols are filled right to left, 6 bits each: the byte 0x4D gives 0x4D0000, two
                // padding symbols, then indexes 16 and 19, i.e. "TQ==" in CHARS64.
                out[idx + 3 - b] = keys[trip[2 - b] ? (bit & 0x3F) : 64];
                bit >>= 6;
            }
            out[idx] = keys[bit & 0x3F];

            idx += 4;
        }

        return new String(out);
    }

    /**
     * base64解密：46s
     *
     * @param str
     *            加密字串
     * @return 原字串
     */
    public static String decrypt(String str) {
        return decrypt(str, null);
    }

    /**
     * base64解密：46s
     *
     * @param arr
     *            加密字符串序列
     * @return 原字串字节流
     */
    public static byte[] decrypt(char[] arr) {
        return decrypt(arr, null);
    }

    /**
     * base64解密：46s
     *
     * @param str
     *            加密字串
     * @param cert
     *            base64字母表证书
     * @return 原字串
     */
    public static String decrypt(String str, String cert) {
        byte[] bytes = decrypt(str.toCharArray(), cert);
        return new String(bytes, Const.CHARSET);
    }

    /**
     * base64解密：46s
     *
     * @param arr
     *            加密字符串序列
     * @param cert
     *            base64字母表证书
     * @return 原字串字节流
     */
    public static byte[] decrypt(char[] arr, String cert) {
        if (cert == null || cert.length() != 26) {
            cert = CHARS64;
        } else {
            cert = certStr(cert, "");
        }

        // Each trailing padding symbol removes one byte: "TQ==" gives 4 * 6 / 8 - 2 = 1.
        char end = cert.charAt(cert.length() - 1);
        int len = arr.length * 6 / 8;
        // 末尾补位
        for (int i = arr.length - 1; i >= 0 && arr[i] == end; i--) {
            len--;
        }

        byte[] raw = new byte[len];
        int[] quad = new int[4];
        // arr.length must be a multiple of 4; each pass reads 4 symbols without a bounds check.
        for (int i = 0, rawIdx = 0; i < arr.length; i += 4) {
            int block = 0;
            for (int idx = 0; idx < 4; idx++) {
                char chr = arr[i + idx];
                // Padding counts as 0: "TQ==" gives 19 << 18 plus 16 << 12 = 0x4D0000.
                quad[idx] = chr == end ? 0 : cert.indexOf(chr);
                block += quad[idx] << (6 * (3 - idx));
            }

            // base64反映射
            for (int b = 0; (b < 3) && (rawIdx + b < raw.length); b++) {
                // The raw.length bound keeps padded positions from being written, so that block
                // yields the single byte 0x4D.
                raw[rawIdx + b] = (byte) ((block >> (8 * (2 - b))) & 0xFF);
            }

            rawIdx += 3;
        }

        return raw;
    }

    /**
     * escape加密
     *
     * @param src
     *            原字串
     * @return 加密字串
     */
    public static String escape(String src) {
        try {
            // 以变量传入，避免脚本注入
            Bindings bindings = se.createBindings();
            bindings.put("src", src);
            return String.valueOf(se.eval("escape(src)", bindings));
        } catch (Exception e) {
            return src;
        }
    }

    /**
     * escape解密
     *
     * @param src
     *            加密字串
     * @return 原字串
     */
    public static String unescape(String src) {
        try {
            // 以变量传入，避免脚本注入
            Bindings bindings = se.createBindings();
            bindings.put("src", src);
            return String.valueOf(se.eval("unescape(src)", bindings));
        } catch (Exception e) {
            return src;
        }
    }

    /**
     * 图片base编码
     *
     * @param imgFile
     *            图片文件
     */
    public static String imgEncode(String imgFile) {
        byte[] buf = null;
        try {
            // The buffer is sized from in.available() and filled by one read; the output is
            // standard java.util Base64, and an IOException gives an empty string.
            InputStream in = new FileInputStream(imgFile);
            buf = new byte[in.available()];
            in.read(buf);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        return Base64.getEncoder().encodeToString(buf);
    }

    /**
     * 图片base解码
     *
     * @param imgStr
     *            图片字串
     */
    public static boolean imgDecode(String imgStr, String imgFile) {
        try {
            // The MIME decoder tolerates line breaks; imgFile is created or overwritten, and any
            // failure, bad Base64 included, returns false.
            byte[] buf = Base64.getMimeDecoder().decode(imgStr);
            OutputStream out = new FileOutputStream(imgFile);
            out.write(buf);
            out.flush();
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * url编码
     * 
     * @param url 编码URL
     * 
     * @return 编码结果
     */
    public static String urlEncode(String url) {
       try {
           // Form encoding turns a space into '+'; on failure the input comes back unchanged.
           return URLEncoder.encode(url, Const.UTF8);
       } catch(Exception e) {
           e.printStackTrace();
           return url;
       }
    }
    
    /**
     * url解码
     * 
     * @param url 待解码URL
     * 
     * @return 解码结果
     */
    public static String urlDecode(String url) {
        try {
            return URLDecoder.decode(url, Const.UTF8);
        } catch(Exception e) {
            e.printStackTrace();
            return url;
        }
     }
    
    /**
     * UUID产生
     * @return UUID
     */
    public static String uuid() {
        return UUID.randomUUID().toString();
    }
    
    /**
     * 生成短UUID(8位流水号)
     * 
     * @param uuid UUID
     * 
     * @return 短ID
     */
    private static String uuid8(String uuid) {
        // 构造短id
        StringBuffer shortBuffer = new StringBuffer();
      // Eight 4-hex-digit groups, each 0-65535, taken modulo 36 index A-Z and a-j: "ffff" is
      // 65535, remainder 15, giving 'P'.
      for (int i = 0; i < 8; i++) {
          // 取uuid字串
        String str = uuid.substring(i * 4, i * 4 + 4);
        // 转16进制
        int x = Integer.parseInt(str, 16);
        // 获取余数
        shortBuffer.append(CHARS64.charAt(x % 36));
      }
      return shortBuffer.toString();
    }
    
    /**
     * 生成短UUID(8位流水号)
     * 
     * @return 短UUID
     */
    public static String uuid8() {
        return uuid8(uuid().replace("-", ""));
    }
    
    /**
     * 生成MD5
     * 
     * @param str 原数据
     * 
     * @return 摘要
     */
    public static String md5id(String str) {
        // Lowercase 32-digit hex MD5 of str.
        return DigestUtils.md5Hex(str);
    }
}
