/*
 * Wraps a pooled Jedis client as a Spring service for string and hash caching with expiry, and
 * uses it to validate session cookies. The pool is built when the object is constructed, from
 * redis.host and redis.port read through a static ConfService, so both keys must be set and the
 * port numeric. checkToken joins the parts: it decrypts the userid cookie with a key derived from
 * certid, then compares the token cookie with the token field of the hash stored under
 * Const.RDS_TOKEN plus that userid.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.Const;
import cn.ps1.aolai.utils.Digest;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

import redis.clients.jedis.JedisPooled;
import redis.clients.jedis.params.SetParams;

/*********************************************************************
 * Redis缓存服务 *
 *********************************************************************/
@Service
public class RedisService {

	private static Logger LOG = Logger.getLogger(RedisService.class);

	private static ConfService confSvc = new ConfService();

	// 连接池：redis.host、redis.port
	private JedisPooled jedis = new JedisPooled(confSvc.getConf("redis.host"),
			Integer.parseInt(confSvc.getConf("redis.port")));

	/**
	 * 读取字串，不存在时为null
	 */
	public String get(String key) {
		return jedis.get(key);
	}

	/**
	 * 写入字串，保留原有效期
	 */
	public void set(String key, String val) {
		// KEEPTTL keeps any expiry the key already has, so a value written with a 1-second TTL
		// keeps counting down after this overwrite.
		jedis.set(key, val, SetParams.setParams().keepttl());
	}

	public void set(String key, String val, int seconds) {
		jedis.setex(key, seconds, val);
	}

	/**
	 * 读取哈希，不存在时为null
	 */
	public Map<String, String> hmget(String key) {
		Map<String, String> map = jedis.hgetAll(key);
		// Redis answers an empty map for a missing key; turning it into null lets callers test
		// presence with one check.
		return map.isEmpty() ? null : map;
	}

	/**
	 * 写入哈希，忽略空值
	 */
	public void hmset(String key, Map<String, String> map, int seconds) {
		Map<String, String> hash = new HashMap<>();
		for (Map.Entry<String, String> e : map.entrySet()) {
			// Null values are skipped, so a map {a=1, b=null} stores only a.
			if (e.getValue() != null) hash.put(e.getKey(), e.getValue());
		}
		jedis.hset(key, hash);
		// The expiry is set after the write and covers the whole key, including fields left from
		// earlier writes.
		jedis.expire(key, seconds);
	}

	public void del(String key) {
		jedis.del(key);
	}

	/**
	 * 会话校验：Cookie中的token与t.<userid>中的一致
	 */
	public boolean checkToken(Map<String, String> cookies) {
		String userid = cookies.get("userid");
		String certid = cookies.get("certid");
		String token = cookies.get("token");
		// Any missing cookie fails at once, before any decryption is tried.
		if (userid == null || certid == null || token == null) return false;
		try {
			userid = Digest.decrypt(userid, Digest.certStr(certid));
		} catch (Exception e) {
			LOG.info("-> checkToken..." + e.getMessage());
			// A userid that cannot be decrypted with this certid counts as an invalid session
			// instead of raising an error.
			return false;
		}
		Map<String, String> map = hmget(Const.RDS_TOKEN + userid);
		return map != null && token.equals(map.get("token"));
	}
}
