/*
 * Shared Spring helper for request handlers. It reads request parameters either from a single
 * `jsonstr` JSON parameter or from ordinary form fields, and builds the status/info result maps
 * sent back to clients. It converts between JSON text, Jackson trees and maps, manages cookies,
 * and issues tokens that are written to cookies. It also resolves the client address for a
 * Redis-backed hit counter and formats and shifts dates. Configuration comes through the injected
 * ConfService, and a single static ObjectMapper serves every JSON conversion. Many parse failures
 * are logged and turned into an empty map, null, 0 or false instead of being thrown.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.Const;
import cn.ps1.aolai.utils.Digest;
import cn.ps1.aolai.utils.SendSms;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Closeable;
import java.net.InetAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UtilsService 
{
  static Logger LOG = Logger.getLogger(UtilsService.class);
  /**
   * ObjectMapper is thread-safe once configured, so this one static instance is shared by every
   * JSON method and every request.
   */
  static ObjectMapper jsonMapper = new ObjectMapper();
  
  /**
   * Spring field injection replaces the inline instance after construction, so the `new
   * ConfService()` value is only in place before injection.
   */
  @Autowired
  private ConfService confSvc = new ConfService();  
  
  /**
   * Counts hits per client address under the Redis key "d." plus the address. The first hit stores
   * "1" with expiry Const.ONE_HH, and later hits store the incremented count. Example: a stored
   * "999" becomes 1000, is written back, and the request is allowed. A stored "1000" becomes 1001,
   * returns true, and nothing is written. A stored value that is not an integer makes parseInt
   * throw.
   */
  public boolean denyIp(HttpServletRequest req, RedisService rds) {
    String ip = "d." + clientIp(req);
    String val = rds.get(ip);
    if (val == null) {
      rds.set(ip, "1", Const.ONE_HH);
    } else {
      int count = Integer.parseInt(val) + 1;
      if (count > 1000) return true;
      if (count < 1000000) rds.set(ip, String.valueOf(count));
    }
    return false;
  }  
  
	/**
	 * The X-Forwarded-For header is used only when it is present, is not "unknown", and the direct
	 * peer passes fromProxy. Otherwise the socket address is used.
	 */
	public String clientIp(HttpServletRequest req) {
    String ip = req.getHeader("X-Forwarded-For");
    LOG.info("-> X-Forwarded-For..." + ip);
    if (ip == null || ip.length() == 0
        || "unknown".equalsIgnoreCase(ip) || !fromProxy(req)) {
      ip = req.getRemoteAddr();
    }
    // 代理追加的末个地址，之前的可由客户端伪造
    if (ip != null && ip.indexOf(',') > 0) {
      ip = ip.substring(ip.lastIndexOf(',') + 1).trim();
    }
    return ip;
  }

  // 仅信任本机或内网代理转发的地址
  private boolean fromProxy(HttpServletRequest req) {
    // If the peer address cannot be resolved, the result is false, so the forwarded header is
    // ignored rather than trusted.
    try {
      InetAddress addr = InetAddress.getByName(req.getRemoteAddr());
      return addr.isLoopbackAddress() || addr.isSiteLocalAddress();
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Only the language part of the request locale is returned, upper-cased, e.g. "zh" becomes "ZH".
   * The country is dropped.
   */
  public String getLocale(HttpServletRequest req) {
    return req.getLocale().getLanguage().toUpperCase();
  }
  
  public final String[] locales() {
    // Entries are split on commas without trimming, so spaces in the configured list stay in each
    // code.
    return getConf("i18n.locales").split(",");
  }
  
  /**
   * Builds running sums of single digits, e.g. "123" gives [1, 3, 6]. Any non-digit character
   * makes parseInt throw NumberFormatException.
   */
  public int[] intArray(String str) {
    String[] arr = str.split("");
    int[] array = new int[arr.length];
    int n = 0;
    for (int i=0; i<arr.length; i++) {
      n += Integer.parseInt(arr[i]);
      array[i] = n;
    }
    return array;
  }
  
  public String getConf(String key) {
    return confSvc.getConf(key);
  }
  
  public String getArgs(String key) {
    return confSvc.getParm(key);
  }
  
  public String getBase(Map<String, String> map) {
    // The raw cast lets String-valued maps reuse the Object-map lookup of "baseid".
    return getBaseObj((Map) map);
  }
  
  public String getBaseObj(Map<String, Object> map) {
    Object id = map.get("baseid");
    // The id is stringified with + "", so numeric JSON values work too. A missing key yields just
    // the configured base name.
    return getBase(id == null ? null : id + "");
  }  
  
  public String getBase(String id) {
    // Appends the id straight onto the "base.name" setting with no separator: a base name "x" and
    // id 7 give "x7".
    return getConf("base.name") + (id == null ? "" : id);
  }

	public String getAttr(HttpServletRequest req, String key) {
	  // String.valueOf turns a missing attribute into the text "null", never a null reference.
	  return String.valueOf(req.getAttribute(key));
	}

	public String toString(String[] arr) {
		StringBuffer sb = new StringBuffer();
		for (int i=0;i<arr.length;i++) {
			sb.append(arr[i]);
		}
		return sb.toString();
	}
	
	/**
	 * When `jsonstr` is present, every other parameter is ignored. Form fields with empty values
	 * are dropped, but empty JSON values are kept. A malformed `jsonstr` yields an empty map,
	 * which still receives the defaults below.
	 */
	public Map<String,String> jsonParms(HttpServletRequest req) {
		Map<String,String> parms = new HashMap<String,String>();
		// 判断 JSON 参数
		String jsonstr = req.getParameter("jsonstr");
		if (jsonstr == null) {
			Enumeration<String> names = req.getParameterNames();
			while(names.hasMoreElements()) {
				String key = names.nextElement();
				String val = req.getParameter(key);
				if (val.length() != 0) parms.put(key, val);
			}
		} else {
		  parms = json2Map(jsonstr);
		}
		if (!parms.containsKey("i18n")) {
			parms.put("i18n", this.getLocale(req));
		}		
		// "base" is always overwritten with the computed name, so a client-supplied "base" value
		// never survives.
		parms.put("base", this.getBase(parms));
		return parms;
	}
	
	/**
	 * Same parameter selection as jsonParms, but values keep their JSON types and no "base" entry
	 * is added.
	 */
	public Map<String,Object> jsonParmsObj(HttpServletRequest req) {
    Map<String,Object> parms = new HashMap<String,Object>();
    // 判断 JSON 参数
    String jsonstr = req.getParameter("jsonstr");
    if (jsonstr == null) {
      Enumeration<String> names = req.getParameterNames();
      while(names.hasMoreElements()) {
        String key = names.nextElement();
        String val = req.getParameter(key);
        if (val.length() != 0) parms.put(key, val);
      }
    } else {
      parms = json2Map(jsonstr);
    }
    if (!parms.containsKey("i18n")) {
      parms.put("i18n", this.getLocale(req));
    }    
    return parms;
  }	
	
	public Map<String, String> certParms(HttpServletRequest req) {
	  // The cast does not copy, so adding "i18n" changes the map stored in the request attribute
	  // itself. Later readers of "json" see it too. Returns null when the attribute is absent.
	  Object map = req.getAttribute("json");
	  if (map == null) return null;
	  Map<String, String> parms = (Map<String, String>)map;
    if (!parms.containsKey("i18n")) {
      parms.put("i18n", this.getLocale(req));
    }
	  return parms;
	}
	
	public Map<String, Object> certParmsObj(HttpServletRequest req) {
    Object map = req.getAttribute("json");
    if (map == null) return null;
    Map<String, Object> parms = (Map<String, Object>)map;
    if (!parms.containsKey("i18n")) {
      parms.put("i18n", this.getLocale(req));
    }
    return parms;
  }  
	
	public <T> boolean availParms(Map<String,T> map, String[] keys) {
	  // No required keys means true, even for an empty map. Presence is tested with containsKey,
	  // so keys mapped to null or "" still count as present.
	  if (keys.length == 0) return true;
	  if (map.isEmpty()) return false;
		for(int i=0;i<keys.length;i++) {
			if (!map.containsKey(keys[i])) return false;
		}
		return true;
	}
  
  // 获取 Main 数据，并转 Map
  public Map<String, Object> obj2Map(Object data) {
    // Expects a map with the payload under "info", as produced by successObj(Object). Other shapes
    // fail with ClassCastException at the cast or where the result is used.
    Map<String, Object> temp = (Map<String, Object>)data;
    return (Map)temp.get("info");
  }
  
  // 获取 Main 数据，并转 List
  public List<Map<String, Object>> obj2List(Object data) {
    Map<String, Object> temp = (Map<String, Object>)data;
    return (List)temp.get("info");
  }  
  
  public String obj2Json(Object obj) {
    String jsonStr = null;
    try {
      // On failure only the message is logged and null is returned. Callers such as
      // success(Object) then omit "info".
      jsonStr = jsonMapper.writeValueAsString(obj);
    } catch(Exception e) {
      LOG.error(e.getMessage());
    }    
    return jsonStr;
  }
  
  public <T> Map<String, T> json2Map(String jsonStr) {
    Map<String, T> map = new HashMap<String, T>();
    if (isEmpty(jsonStr)) return map;
    try {
      // T is erased at runtime, so values come back as Jackson's default types for untyped
      // content: String, Integer, Boolean, List or Map.
      map = jsonMapper.readValue(jsonStr, new TypeReference<Map<String, T>>(){});
    } catch(Exception e) {
      LOG.error("-> json2Map..." + jsonStr);
    }
    // Debug output is cut to 200 characters so that large payloads do not flood the log.
    if (jsonStr.length() > 200) {
      LOG.debug("-> json2Map..." + jsonStr.substring(0, 200) + "...");
    } else {
      LOG.debug("-> json2Map..." + jsonStr);
    }
    return map;
  } 

  @SuppressWarnings("unchecked")
  public <T> List<Map<String, T>> json2List(String jsonStr) {
    List<Map<String, T>> list = new ArrayList<Map<String, T>>();
    if (isEmpty(jsonStr)) return list;
    try {
      // A parse failure logs only the exception message and returns the empty list created above.
      list = jsonMapper.readValue(jsonStr, new TypeReference<List<Map<String, T>>>(){});
    } catch(Exception e) {
      LOG.error("-> json2List..." + e.getMessage());
    }
    if (jsonStr.length() > 200) {
      LOG.debug("-> json2List..." + jsonStr.substring(0, 200) + "...");
    } else {
      LOG.debug("-> json2List..." + jsonStr);
    }
    return list;
  }  
  
  // List 按 key 字段的值转为 Map
  public Map<String, Map<String, String>> list2Map(List<Map<String, String>> list, String key) {
    Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>();
    if (list == null || key == null) return map;
    for (int i=0; i<list.size(); i++) {
      Map<String, String> item = list.get(i);
      // Later items with the same key value replace earlier ones. Items that lack the key are
      // stored under a null key.
      map.put(item.get(key), item);
    }
    return map;
  }
  
  public Map<String, String> list2Map(List<Map<String, String>> list, String key, String val) {
    Map<String, String> map = new HashMap<String, String>();
    if (list == null || key == null || val == null) return map;
    for (int i=0; i<list.size(); i++) {
      Map<String, String> item = list.get(i);
      map.put(item.get(key), item.get(val));
    }
    return map;
  }  
  
  /**
   * Uses "" as a marker key: a scalar becomes {"": text} and an array becomes {"": list}. The
   * parent then unwraps that marker. Example: {"a":1,"b":[2,{"c":"x"}]} becomes {a="1", b=["2",
   * {c="x"}]}. Every scalar becomes text through asText, so JSON null becomes "null". An object
   * whose only field is named "" is unwrapped the same way as a scalar.
   */
  public Map<String, Object> node2Obj(JsonNode jsonNode) {
    Map<String, Object> map = new HashMap<String, Object>();
    if(jsonNode.isValueNode()) {
      map.put("", jsonNode.asText());
    } else if(jsonNode.isArray()) {
      List<Object> list = new ArrayList<Object>();
      for(JsonNode node : jsonNode) {
        Map<String, Object> child = node2Obj(node);
        if (child.keySet().size() == 1 && child.keySet().contains("")) {
          list.add(child.get(""));
        } else {
          list.add(child);
        }
      }
      map.put("", list);
    } else {
      for(Iterator<Entry<String, JsonNode>> it = jsonNode.fields(); it.hasNext();) {
        Entry<String, JsonNode> entity = it.next();
        Map<String, Object> child = node2Obj(entity.getValue());
        if (child.keySet().size() == 1 && child.keySet().contains("")) {
          map.put(entity.getKey(), child.get("")); 
        } else {
          map.put(entity.getKey(), child);
        }
      }
    }
    return map;
  }
  
  @SuppressWarnings("unchecked")
  public Map<String, Object> json2Obj(String jsonStr, String path) {
    Map<String, Object> map = new HashMap<String, Object>();
    try {
      if (!isEmpty(jsonStr)) {
        JsonNode node = jsonMapper.readTree(jsonStr);
        // path is a single top-level field name. A name that is absent yields a missing node,
        // which has no fields and maps to an empty map. A top-level scalar document comes back as
        // {"": text}.
        map = node2Obj(path == null ? node : node.path(path));
      }
    } catch (Exception e) {
      LOG.error("-> json2Obj...");
      e.printStackTrace();
    }
    return map;
  }  
  
  @SuppressWarnings("unchecked")
  public <T> Map<String, T> json2Obj(String jsonStr) {
    Map<String, T> map = new HashMap<String, T>();
    try {
      if (!isEmpty(jsonStr)) {
        map = jsonMapper.readValue(jsonStr, new TypeReference<Map<String, T>>(){});
      }
    } catch (Exception e) {
      LOG.error("-> json2Obj...");
      e.printStackTrace();
    }
    return map;
  }  

	public boolean sendVcode(String mobile, String vcode) {
		// A new SendSms is created on every call. The result is whatever its sendSms reports.
		SendSms sms = new SendSms();
		return sms.sendSms(mobile, vcode);
	}
	
  public Map<String, String> result(String status) {
    Map<String, String> result = new HashMap<String, String>();
    result.put("status", status);
    return result;
  }
	
  public Map<String, String> result(boolean status) {
    return result(status ? "1" : "0");
  }  
	
	public Map<String, String> result(String status, String info) {
		Map<String, String> result = result(status);
    // A null info leaves the key out entirely, unlike failed(), which always stores "info".
    if (info != null) result.put("info", info);	// support null data
    return result;
	}
	
	public Map<String, String> success() {
		return result("1");
	}

	public Map<String, String> success(Object obj) {
    // The payload is serialized to a JSON string, so "info" holds text, not a nested object.
    return result("1", obj2Json(obj));
  }	
	
	// 返回 SUCCESS 加密 (Decrypt in Front End)
	public Map<String, String> success(Object obj, HttpServletRequest req) {
	  // The "cert" request attribute is the key material. When the attribute is absent, getAttr
	  // passes the text "null" to Digest.encrypt.
	  String cert = getAttr(req, "cert");
	  String info = Digest.encrypt(obj2Json(obj), cert);
    return result("1", info);
  } 
	
  public Map<String, Object> successObj() {
    Map<String, Object> result = new HashMap<String, Object>();
    result.put("status", "1");
    return result;
  }

  /**
   * Stores the object as-is, so serialization is left to whatever renders the response.
   */
  public Map<String, Object> successObj(Object obj) {
    Map<String, Object> result = successObj();
    result.put("info", obj);
    return result;
  }	

  public Map<String, Object> successObj(Object obj, HttpServletRequest req) {
    String cert = getAttr(req, "cert");
    String info = Digest.encrypt(obj2Json(obj), cert);
    Map<String, Object> result = successObj();
    result.put("info", info);
    return result;
  } 	
	
  public Map<String, String> failed(String msg) {
    Map<String, String> result = result("0");
    result.put("info", msg);
    return result;
  }

  public Map<String, String> newToken(
  		HttpServletRequest req, HttpServletResponse rsp, String userid) {
  	// "token" and "uuid" get the same generated value, and "certid" gets a separate random key.
  	Map<String, String> token = new HashMap<String, String>();
  	token.put("userid", userid);
  	token.put("token", Digest.uuid8());
  	token.put("certid", Digest.randKey());
  	token.put("uuid", token.get("token"));
  	// 写入 Cookie
  	setCookies(req, rsp, token);
  	token.put("ip", clientIp(req));	
  	LOG.info("-> newToken..." + userid);
  	return token;
  }
  
	// 返回匹配 Map
	public Map<String, String> findIn(
	    List<Map<String, String>> list, String key, String val) {
		for (int i=0; i<list.size(); i++) {
			// The first item whose field equals val is returned. val must be non-null because
			// equals is called on it.
			if (val.equals(list.get(i).get(key))) return list.get(i);
		}
		return null;
	}	
  
	public boolean findIn(List<String> list, String str) {
		for (int i=0; i<list.size(); i++) {
			// Each element must be non-null, since equals is called on the list entry.
			if (list.get(i).equals(str)) return true;
		}
		return false;
	}	
	
	public boolean findIn(String[] arr, String str) {
		for (int i=0; i<arr.length; i++) {
			if (arr[i].equals(str)) return true;
		}
		return false;
	}
	
	public int matcher(String str, String regex) {
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(str);
		// Only the first match is used, and it must be all digits within int range or parseInt
		// throws. Example: "abc42def" with "\\d+" gives 42. No match gives 0.
		if (m.find()) {
			return Integer.parseInt(m.group());
		} 
		return 0;
	}
	
  // 整型数据验证
  public boolean isInteger(String str) {
    // An optional leading minus and digits only: "-12" passes, "+5" and "1.0" fail. There is no
    // range check.
    Pattern p = Pattern.compile("^-?\\d+$");
    return str == null ? false : p.matcher(str).matches();
  }  
  
  // 数字型数据验证
  public boolean isNumeric(String str) {
    // Requires digits on both sides of the decimal point: "3.14" passes, ".5" and "5." fail.
    Pattern p = Pattern.compile("^(-?\\d+)(\\.\\d+)?$");
    return str == null ? false : p.matcher(str).matches();
  }
  
  // 时间型数据验证
  public boolean isDatetime(String str) {
    try {
      // The formatter is lenient by default, so out-of-range fields roll over and characters after
      // a complete match are ignored. This checks shape more than calendar validity.
      new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(str);
    } catch (ParseException e) {
      return false;
    }
    return true;
  }  
  
  // begin, end 是参数
  public long timeDiff(Date begin, Date end) {
    long sec = 0L;
    Calendar cal = Calendar.getInstance();
    // Returns end minus begin in milliseconds, despite the variable name. The result is negative
    // when end is earlier than begin.
    cal.setTime(end);
    sec = cal.getTimeInMillis();
    cal.setTime(begin);
    sec -= cal.getTimeInMillis();
    return sec;
  }
  
  public long timeDiff(String begin, String end) {
    long sec = 0L;
    try {
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      // Either argument null gives 0, and so does a parse failure. 0 therefore also stands for
      // "unknown", not only for equal times.
      if (begin == null || end == null) return sec;
      return this.timeDiff(sdf.parse(begin), sdf.parse(end));
    } catch (ParseException e) {
      LOG.error("-> timeDiff...");
      e.printStackTrace();
    }
    return sec;
  }
  
  // 今天日期
  // pattern: yyyy-MM-dd
  public String today(String pattern) {
    return today(pattern, Calendar.getInstance());
  }

  private String today(String pattern, Calendar cal) {
    // A new SimpleDateFormat is created per call because the class is not thread-safe, and this
    // service is a shared singleton.
    SimpleDateFormat sdf = new SimpleDateFormat(pattern);
    return sdf.format(cal.getTime());
  }
  
  // 当前日期加 y 年
  public String nextYear(String pattern, int y) {
    Calendar cal = Calendar.getInstance();
    // Calendar.add handles year rollover itself, e.g. Feb 29 plus one year becomes Feb 28.
    cal.add(Calendar.YEAR, y);
    return today(pattern, cal);
  }
  
  // month: yyyyMM，加 m 个月
  public String nextMonth(String month, int m) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
    Calendar cal = Calendar.getInstance();
    try {
      // If parsing fails, the calendar keeps the current time, so the result is the current month
      // shifted by m.
      cal.setTime(sdf.parse(month));
    } catch (ParseException e) {
      LOG.error("-> nextMonth...");
      e.printStackTrace();
    }
    // Calendar.add carries across years: a December value plus 1 gives January of the next year.
    cal.add(Calendar.MONTH, m);
    return sdf.format(cal.getTime());
  }
  
  public String nextMonth(String month) {
    return nextMonth(month, 1);
  }
  
  public String prevMonth(String month, int m) {
    return nextMonth(month, -m);
  }
  
  public String prevMonth(String month) {
    return prevMonth(month, 1);
  }
  
  // 解析 Host
  public String[] getHost(String uri) {
    int idx = uri.indexOf("://");
    uri = idx > 0 ? uri.substring(idx + 3) : uri;
    idx = uri.indexOf('/');
    uri = idx > 0 ? uri.substring(0, idx) : uri;
    return uri.split(":");
  }  
  
  // 解析 Domain
  private String getDomain(HttpServletRequest req) {
    String ref = req.getHeader("Referer");
    LOG.info("-> host..." + ref);
    if (ref == null) return null;
    String host = getHost(ref)[0];
    LOG.debug("-> getDomain..." + host);
    String[] arr = host.split("\\.");
    // Only a three-label host loses its first label, e.g. "w.s.t" becomes "s.t". Hosts with any
    // other label count are returned whole. Without a Referer the result is null.
    return arr.length == 3 ? (arr[1] + "." + arr[2]) : host; 
  }
  
  public void setCookies(HttpServletRequest req, HttpServletResponse rsp
  		, Map<String, String> map) {
  	// 设置 Cookie 数据
  	if (map == null) return;
  	String domain = getDomain(req);
  	for (Entry<String, String> e : map.entrySet()) {
  	  // Values are escaped with Digest.escape and read back with Digest.unescape in getCookies and
  	  // getCookie. No max age is set, so these are browser-session cookies.
  	  Cookie c = new Cookie(
  	      e.getKey(), Digest.escape(e.getValue()));
  	  // Without a Referer no domain is set, and the browser scopes the cookie to the responding
  	  // host.
  	  if (domain != null) c.setDomain(domain);
      c.setPath("/");
      rsp.addCookie(c);
  	}
  }
  
  public Map<String, String> getCookies(HttpServletRequest req) {
  	Map<String,String> map = new HashMap<String,String>();
  	Cookie[] cookies = req.getCookies();
    if(cookies == null ) return map;
    for (Cookie c : cookies) {
    	// If two cookies share a name, the later one in the request replaces the earlier one in
    	// the map.
    	map.put(c.getName(), Digest.unescape(c.getValue()));
    }
    return map;
  }
  
  public String getCookie(HttpServletRequest req, String key) {
    Cookie[] cookies = req.getCookies();
    if (cookies != null) {
      for (Cookie c : cookies) {
        if (c.getName().equals(key)) return Digest.unescape(c.getValue());
      }
    }
    return null;
  }
  
  public void delCookie(HttpServletRequest req, HttpServletResponse rsp, String key) {
    Cookie[] cookies = req.getCookies();
    if (cookies != null) {
      for (Cookie c : cookies) {
        if (c.getName().equals(key)) {
          // Domain and path are set as in setCookies so that the expiring cookie matches the one
          // stored in the browser. Only the first cookie with that name is expired.
          String domain = getDomain(req);
          if (domain != null) c.setDomain(domain);
          c.setPath("/");
          c.setMaxAge(0);
          rsp.addCookie(c);
          return;
        }
      }
    }
  }
  
  // clear cookie, setMaxAge(0)
  public void clearCookies(HttpServletRequest req, HttpServletResponse rsp) {
    Cookie[] cookies = req.getCookies();
    if (cookies != null) {
      String domain = getDomain(req);
      for (Cookie c : cookies) {
        // Every cookie sent with the request is expired with max age 0, using the same domain and
        // path rules as setCookies.
        if (domain != null) c.setDomain(domain);
        c.setPath("/");
        c.setMaxAge(0);
        rsp.addCookie(c);
      }
    }
  }  
  
  public String buildQuery(Map<String, String> parms) {
  	if (parms == null || parms.isEmpty()) return "";
  	StringBuilder sb = new StringBuilder();
		boolean isJoint = false;
  	for (Entry<String, String> e : parms.entrySet()) {
  		String key = e.getKey();
  		String val = e.getValue();
  		// Entries with an empty or null key or value are skipped. Only values are URL-encoded,
  		// keys are not. Pair order follows the map's iteration order. Example: {a="1", b=""} gives
  		// "a=1".
  		if (isNotEmpty(key, val)) {
  			if (isJoint) {
  				sb.append("&");
  			} else {
  				isJoint = true;
  			}
  			sb.append(key).append("=").append(Digest.urlEncode(val));
  		}
  	}
  	return sb.toString();
  }  
  
  public boolean isNotEmpty(String...values) {
    // Calling with no arguments returns false, not true.
    if (values == null || values.length == 0) return false;
    for (int i=0; i<values.length; i++) {
      if (isEmpty(values[i])) return false;
    }
    return true;
  }
  
  public boolean isEmpty(String str) {
    return str == null || str.length() == 0;
  }
  
  public <T> boolean isEmpty(Map<String, T> map) {
    return map == null || map.isEmpty();
  }  
  
	public int toStep(int min, int max, int step) {
		// Advances min by step and caps the result at max: (10, 15, 10) gives 15. There is no
		// lower bound, so a negative step can go below min.
		int num = min + step;
		if (num > max) num = max;
		return num;
	}
  
  // Close Stream
  public void close(Closeable... closeables) {
    if (closeables != null && closeables.length > 0) {
      // Each resource is closed independently, and a failure is printed without stopping the rest
      // of the loop.
      for(Closeable closeable : closeables) {
        if (closeable != null) { 
          try {
            closeable.close();
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    }
  }  
  
  public boolean isBlank(Object o) {
    if (o == null) {
      return true;
    }
    String str = o.toString();
    // The literal texts "null" and "undefined" count as blank, as does any object whose toString
    // is empty.
    if ("".equals(str) || "null".equals(str) || "undefined".equals(str)) {
      return true;
    }
    return false;
  }
  
  /**
   * strMapToObjMap
   */
  public Map<String, Object> strMap2ObjMap(Map<String,String> stringMap) {
    if (stringMap == null) return null;
    // A round trip through JSON gives a new, separate map. Values stay Strings. If serialization
    // fails, json2Obj(null) returns an empty map.
    String json = obj2Json(stringMap);
    return json2Obj(json);
  }  
  
  /**
   * mapToJson
   */
  public String map2Json(Map<String, Object> map) {
    String jsonStr = null;
    // Both the input map and the resulting JSON are logged at info level. Null is returned if
    // serialization fails.
    LOG.info(" -> Call mapToJson... map=" + map);
    try {
      jsonStr = jsonMapper.writeValueAsString(map);
    } catch(Exception e) {
      LOG.error(" -> mapToJson... " + e.getMessage());
    }
    LOG.info(" -> Call mapToJson... json=" + jsonStr);    
    return jsonStr;
  }
  
  /**
   * strMapToJson
   */
  public String strMap2Json(Map<String, String> map) {
    String jsonStr = null;
    // Same as map2Json for String-valued maps, including info-level logging of input and output.
    LOG.info(" -> Call strMapToJson... map=" + map);
    try {
      jsonStr = jsonMapper.writeValueAsString(map);
    } catch(Exception e) {
      LOG.error(" -> strMapToJson... " + e.getMessage());
    }
    LOG.info(" -> Call strMapToJson... json=" + jsonStr);    
    return jsonStr;
  }
  
}
