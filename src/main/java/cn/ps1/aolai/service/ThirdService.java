/*
 * Checks the key carried by incoming third-party calls and decrypts user data fetched through an
 * authorization-code exchange. isSecretKey accepts a request either by the app key, raw or as its
 * MD5 hex, with a plain jsonstr payload, or by another k whose ticket is held in redisSvc, with an
 * encrypted content payload; in both cases it leaves the parsed payload on the request as json.
 * invalidToken writes the refusal reply. getUnionid fetches a session key, and decryptData with
 * AES_Decrypt turns the encrypted data into a map.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.Digest;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/*******************************************************************
 * 第三方调用服务 *
 *******************************************************************/
@Service
public class ThirdService {

	final static String[] table = { "BIND", "OPEN" };
	static Logger LOG = Logger.getLogger(ThirdService.class);

	/**
	 * AppKey and Md5Key are filled together on the first checkKey call and then shared by all
	 * instances.
	 */
	static String AppKey = null;
	static String Md5Key = null; // 调用密钥
	static String accToken = "ygcwAcc";

	/**
	 * Accepts k when it equals the app.key setting or its lowercase MD5 hex digest; k must be
	 * non-null.
	 */
	private boolean checkKey (String k) {
		if (Md5Key == null) {
			AppKey = utilsSvc.getConf("app.key");
			Md5Key = DigestUtils.md5Hex(AppKey);
		}
		return k.equals(AppKey) || k.equals(Md5Key);
	}

	@Autowired
	private AolaiService aolaiSvc;

	@Autowired
	private HttpService httpSvc;

	@Autowired
	private RedisService redisSvc;

	@Autowired
	private UtilsService utilsSvc;

	public boolean thirdLogin (HttpServletRequest req, HttpServletResponse rsp, Map<String, String> cookies) {
		if (cookies.containsKey("userid") && cookies.containsKey("bindid")) {
		}
		return true;
	}

	/**
	 * A k that passes checkKey needs a jsonstr parameter that parses to a non-empty map. Any other
	 * k must name a ticket stored at k.<k>; content must then decrypt, with ticket+k as key, to a
	 * map whose ticket equals that ticket, and a.<ticket> must hold k again. On success the map is
	 * stored as json, and the second path also stores ticket+k as cert; every other case returns
	 * false.
	 */
	public boolean isSecretKey (HttpServletRequest req) {
		String k = req.getParameter("k"), jsonStr;
		if (k != null) {
			if (checkKey(k)) {
				jsonStr = req.getParameter("jsonstr");
				if (jsonStr == null) return false;
				Map<String, String> map = utilsSvc.json2Map(jsonStr);
				if (map.isEmpty()) return false;
				req.setAttribute("json", map);
				return true;
			} else {
				String ticket = redisSvc.get("k." + k);
				if (ticket != null) {
					jsonStr = req.getParameter("content");
					if (jsonStr == null) return false;
					jsonStr = Digest.decrypt(jsonStr, ticket + k); // 字符解密
					Map<String, String> map = utilsSvc.json2Map(jsonStr);
					if (map.isEmpty() || !ticket.equals(map.get("ticket"))) return false;
					String certKey = redisSvc.get("a." + ticket);
					if (certKey != null && k.equals(certKey)) {
						req.setAttribute("json", map);
						req.setAttribute("cert", ticket + k);
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Writes the JSON form of utilsSvc.result("3") as the reply and closes the writer; it always
	 * returns false, so a caller can return its value directly.
	 */
	public boolean invalidToken (HttpServletResponse rsp) throws Exception {
		rsp.setCharacterEncoding("UTF-8");
		rsp.setContentType("application/json;charset=UTF-8");
		PrintWriter out = rsp.getWriter();
		out.write(utilsSvc.obj2Json(utilsSvc.result("3")));
		out.flush();
		out.close();
		return false;
	}

	///////////////////////////////////////////////////////////////////////
	// 微信小程序
	///////////////////////////////////////////////////////////////////////

	@SuppressWarnings("unused")
    private Map<String, Object> getUnionid (Map<String, String> parms) {
		// The wxapp parameter picks the configuration prefix, so tag t reads t.appid and t.secret,
		// and code is exchanged with grant_type authorization_code by a GET to wx.dataUrl.
		Map<String, String> map = new HashMap<String, String>(); // 客户可以有多个wx小程序
		String tag = parms.get("wxapp");
		Map<String, String> conf = aolaiSvc.getConf(null, tag);
		map.put("appid", conf.get(tag + ".appid"));
		map.put("secret", conf.get(tag + ".secret"));
		map.put("code", parms.get("code"));
		map.put("grant_type", "authorization_code");
		String url = conf.get("wx.dataUrl");
		Map<String, Object> tmp = utilsSvc.json2Map(httpSvc.urlConnect(url, map));
		// If the reply has no session_key, String.valueOf turns the missing value into the text
		// "null", which is used as the key.
		String data = parms.get("data"), iv = parms.get("iv"), key = String.valueOf(tmp.get("session_key"));
		tmp = decryptData(data, key, iv);
		// A result without unionid gets the openid value under that name.
		if(!tmp.containsKey("unionid")) tmp.put("unionid", tmp.get("openid"));
		LOG.info("-> getUnionid..." + tmp);
		return tmp;
	}

	// 密钥补齐为16字节的整数倍后进行AES解密
	private Map<String, Object> decryptData (String data, String key, String iv) {
		LOG.info("-> decryptData..." + data + ", iv=" + iv);
		byte[] dataByte = Digest.decrypt(data.toCharArray());
		byte[] keyByte = Digest.decrypt(key.toCharArray());
		byte[] ivByte = Digest.decrypt(iv.toCharArray());
		// Example: a 20-byte key becomes (20/16+1)*16 = 32 bytes, the last 12 zero, while a
		// 16-byte key is left as is.
		int bit = 16, len = keyByte.length;
		if (len % bit != 0) {
			byte[] tmp = new byte[(len / bit + 1) * bit];
			Arrays.fill(tmp, (byte) 0);
			System.arraycopy(keyByte, 0, tmp, 0, len);
			keyByte = tmp;
		}
		String str = AES_Decrypt(dataByte, keyByte, ivByte);
		return utilsSvc.json2Map(str);
	}

	/**
	 * CBC mode with PKCS5 padding: the key must be 16, 24 or 32 bytes and the IV 16, or init
	 * throws. Any failure, bad padding included, is logged at info level and returns null; the
	 * plaintext is read as UTF-8.
	 */
	public static String AES_Decrypt (byte[] dataByte, byte[] keyByte, byte[] ivByte) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			SecretKeySpec sks = new SecretKeySpec(keyByte, "AES");
			IvParameterSpec iv = new IvParameterSpec(ivByte);
			cipher.init(Cipher.DECRYPT_MODE, sks, iv);
			dataByte = cipher.doFinal(dataByte);
			return new String(dataByte, "utf-8");
		} catch (Exception e) {
			LOG.info("-> AES_Decrypt" + e.getMessage());
			return null;
		}
	}

}
