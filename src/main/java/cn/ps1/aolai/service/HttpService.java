/*
 * Sends outbound HTTP requests three ways and returns the reply body as a string. doGet and doPost
 * build Apache HttpClient requests with the shared default headers and RequestConfig, then pass
 * them to doRequest, which builds a fresh client per call and hands it to utilsSvc.close in a
 * finally block. The digest methods do the same with a client that holds user credentials, and
 * urlConnect uses java.net.HttpURLConnection instead. The remote-service methods at the end read
 * target URLs and the app key from configuration through UtilsService, send through doPost and
 * parse JSON replies into maps.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.Const;
import cn.ps1.aolai.utils.Digest;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpEntity;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/*********************************************************************
 * HTTP服务 *
 *********************************************************************/
@Service
public class HttpService {

	private static Logger LOG = Logger.getLogger(HttpService.class);

	/**
	 * Default headers used by both client kinds; the static block fills them once and the code
	 * below only reads them.
	 */
	private static Map<String, String> headers = new HashMap<>();

	///////////////////////////////////////////////////////////////////////
	// HttpClient服务
	///////////////////////////////////////////////////////////////////////

	static {
		// 默认请求头
		headers.put("Accept", "*/*");
		headers.put("Accept-Encoding", "gzip, deflate");
		headers.put("Accept-Language", "zh-CN, zh, en-US");
		headers.put("Cache-Control", "no-cache");
		headers.put("Connection", "keep-alive");
		headers.put("User-Agent", "Chrome/79.0.3945.88");
	}

	/**
	 * Redirects are not followed, so a 3xx reply reaches getResponse and yields null; both
	 * timeouts use Const.TIMEOUT, not ConfService.timeOut, and only doGet and doPost attach this
	 * config.
	 */
	final static RequestConfig CONF = RequestConfig.custom().setRedirectsEnabled(false).setConnectTimeout(Const.TIMEOUT)
			.setSocketTimeout(Const.TIMEOUT).build();

	/**
	 * Returns the body of a 200 reply, or null for any other status or any exception, which is
	 * logged rather than thrown.
	 */
	public String doRequest (HttpUriRequest httpUri) {
		CloseableHttpClient http = HttpClientBuilder.create().build();
		CloseableHttpResponse rsp = null;
		String result = null;
		try {
			rsp = http.execute(httpUri);
			result = getResponse(rsp);
		} catch (Exception e) {
			LOG.error("-> doRequest...");
			e.printStackTrace();
		} finally {
			utilsSvc.close(http, rsp);
		}
		return result;
	}

	public String doGet (String url, Map<String, String> parms) {
		// setUrl appends the encoded pairs directly to url, so a url must already end with ? or &
		// when parms is non-empty.
		HttpGet httpGet = new HttpGet(setUrl(url, parms)); // URL编码
		httpGet.setConfig(CONF);
		setHeaders(httpGet, url);
		return doRequest(httpGet);
	}

	public String doPost (String url, Map<String, String> parms) {
		return doPost(url, null, parms);
	}

	/**
	 * Parameters are sent as a UTF-8 form body with empty values left out; if the entity cannot be
	 * built, the error is logged and the post still goes out with no entity.
	 */
	public String doPost (String url, String cookie, Map<String, String> parms) {
		UrlEncodedFormEntity entity = null;
		try {
			entity = new UrlEncodedFormEntity(setParms(parms), "UTF-8");
		} catch (Exception e) {
			LOG.error("-> doPost...");
			e.printStackTrace();
		}
		HttpPost httpPost = new HttpPost(url);
		httpPost.setConfig(CONF);
		httpPost.setEntity(entity);
		setHeaders(httpPost, url);
		// Cookie只随本次请求发送
		if (cookie != null) httpPost.addHeader("Cookie", cookie);
		return doRequest(httpPost);
	}

	/**
	 * Referer is the app.core setting and Host is the first element utilsSvc.getHost returns for
	 * url. addHeader appends rather than replaces, so the defaults are added after these two.
	 */
	private void setHeaders (HttpMessage msg, String url) {
		msg.addHeader("Referer", utilsSvc.getConf("app.core")); // 接口校验
		msg.addHeader("Host", utilsSvc.getHost(url)[0]); // url域名切片
		for (Map.Entry<String, String> e : headers.entrySet()) {
			msg.addHeader(e.getKey(), e.getValue());
		}
	}

	/**
	 * The whole parameter map travels as JSON in one form field named jsonstr, and the reply is
	 * parsed from JSON into a map.
	 */
	public Map<String, String> jsonPost (String url, Map<String, String> parms) {
		Map<String, String> map = new HashMap<>();
		map.put("jsonstr", utilsSvc.obj2Json(parms));
		return utilsSvc.json2Map(doPost(url, map));
	}

	/**
	 * A null map yields an empty list and so an empty form body.
	 */
	private List<NameValuePair> setParms (Map<String, String> parms) throws UnsupportedEncodingException {
		List<NameValuePair> nvpList = new ArrayList<NameValuePair>();
		if (parms != null) {
			// 忽略空值参数
			for (Map.Entry<String, String> e : parms.entrySet()) {
				String key = e.getKey(), val = e.getValue();
				if (!utilsSvc.isEmpty(val)) nvpList.add(new BasicNameValuePair(key, val));
			}
		}
		return nvpList;
	}

	///////////////////////////////////////////////////////////////////////
	// Digest access认证
	///////////////////////////////////////////////////////////////////////

	private CloseableHttpClient digestHttpClient (String userName, String password) {
		// Credentials are bound to AuthScope.ANY, so the client offers them to whichever host,
		// port or realm challenges it.
		UsernamePasswordCredentials creds = new UsernamePasswordCredentials(userName, password);
		CredentialsProvider credsProvider = new BasicCredentialsProvider();
		credsProvider.setCredentials(AuthScope.ANY, creds); // 验证模式
		HttpClientBuilder http = HttpClientBuilder.create();
		http.setDefaultCredentialsProvider(credsProvider);
		return http.build();
	}

	/**
	 * The method name must be exactly POST, GET, PUT or DELETE in upper case; the returned builder
	 * carries the entity but still needs a URI.
	 */
	private RequestBuilder setBuilder (HttpEntity entity, String method) {
		RequestBuilder request = null;
		if ("POST".equals(method)) {
			request = RequestBuilder.post();
		} else if ("GET".equals(method)) {
			request = RequestBuilder.get();
		} else if ("PUT".equals(method)) {
			request = RequestBuilder.put();
		} else if ("DELETE".equals(method)) {
			request = RequestBuilder.delete();
		}
		return request.setEntity(entity);
	}

	/**
	 * Only status 200 with an entity gives a body, and 201, 204 or any other status logs the
	 * status line and returns null. The debug log keeps at most 200 characters, e.g. a
	 * 350-character body logs characters 0 to 199.
	 */
	private String getResponse (HttpResponse rsp) throws Exception {
		String result = null;
		HttpEntity entity = rsp.getEntity();
		int statusCode = rsp.getStatusLine().getStatusCode();
		if (statusCode == 200 && entity != null) {
			result = EntityUtils.toString(entity, "UTF-8");
			int len = result.length();
			LOG.debug(len > 200 ? result.substring(0, 200) : result);
		} else {
			LOG.error(rsp.getStatusLine());
		}
		return result;
	}

	/**
	 * Works like doRequest but on a client built with the given credentials, and carries no shared
	 * headers or RequestConfig unless the caller set them on uriRequest.
	 */
	public String digestRequest (String userName, String password, HttpUriRequest uriRequest) {
		CloseableHttpClient http = digestHttpClient(userName, password);
		CloseableHttpResponse rsp = null;
		String result = null;
		try {
			rsp = http.execute(uriRequest);
			result = getResponse(rsp);
		} catch (Exception e) {
			LOG.error("-> digestRequest...");
			e.printStackTrace();
		} finally {
			utilsSvc.close(http, rsp);
		}
		return result;
	}

	/**
	 * Sends json as a UTF-8 application/json body with the given method and returns the reply
	 * body, or null as getResponse decides; the json variable is reused to hold the reply.
	 */
	public String digestJsonRequest (String userName, String password, String url, String json, String method) {
		LOG.debug(json);
		StringEntity entity = new StringEntity(json, "UTF-8");
		entity.setContentType("application/json");
		entity.setContentEncoding("UTF-8");
		RequestBuilder builder = setBuilder(entity, method);
		HttpUriRequest request = builder.setUri(url).build();
		json = digestRequest(userName, password, request);
		LOG.debug(json);
		return json;
	}

	/**
	 * Downloads url into filePath, overwriting any existing file, and returns true only after a
	 * 200 reply has been copied to the end; any exception is logged and gives false.
	 */
	public boolean digestDownload (String userName, String password, String url, String filePath) {
		CloseableHttpClient http = digestHttpClient(userName, password);
		CloseableHttpResponse rsp = null;
		boolean result = false;
		FileOutputStream fos = null;
		try {
			HttpGet request = new HttpGet(url);
			rsp = http.execute(request);
			// Only a 200 reply is written; a refused login gives false.
			if (rsp.getStatusLine().getStatusCode() != 200) return false;
			HttpEntity entity = rsp.getEntity();
			InputStream ins = entity.getContent();
			fos = new FileOutputStream(filePath, false);
			// Copies one byte per read call until read returns -1 at end of stream.
			for (int data = ins.read(); data != -1; data = ins.read()) fos.write(data);
			fos.close();
			EntityUtils.consume(entity);
			result = true;
		} catch (Exception e) {
			LOG.error("-> digestDownload...");
			e.printStackTrace();
		} finally {
			utilsSvc.close(fos, http, rsp);
		}
		return result;
	}

	///////////////////////////////////////////////////////////////////////
	// URL连接服务
	///////////////////////////////////////////////////////////////////////

	private String rspAsString (InputStream in) {
		// readLine strips line terminators and none are added back, so a body "a\nb" comes back as
		// "ab"; on an IOException the text read so far is returned.
		StringBuilder strBuf = new StringBuilder();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			for (String line; (line = reader.readLine()) != null; ) {
				strBuf.append(line);
			}
		} catch (IOException e) {
			LOG.error("-> rspAsString...");
			e.printStackTrace();
		} finally {
			utilsSvc.close(reader);
		}
		return strBuf.toString();
	}

	/**
	 * Both timeouts use Const.TIMEOUT and caching is off.
	 */
	private HttpURLConnection setProperty (HttpURLConnection conn) {
		conn.setConnectTimeout(Const.TIMEOUT);
		conn.setReadTimeout(Const.TIMEOUT);
		conn.setUseCaches(false);
		// urlConnect writes body bytes, which needs doOutput set; a GET writes none.
		conn.setDoOutput(true);
		conn.setDoInput(true);
		// 默认URLConnection网络请求时，发送的请求头属性比较少
		for (Map.Entry<String, String> e : headers.entrySet()) {
			conn.setRequestProperty(e.getKey(), e.getValue());
		}
		// URLConnection不解压应答
		conn.setRequestProperty("Accept-Encoding", "identity");
		return conn;
	}

	/**
	 * Returns the body of a 200 or 204 reply, or for any other status the logged error body, so
	 * the string alone does not show which case occurred; any exception is logged and gives "".
	 */
	public String urlConnect (String url, byte[] bytes, String method) {
		String result = "";
		HttpURLConnection conn = null;
		try {
			LOG.debug("-> urlConnect..." + url);
			URL httpUrl = new URL(url);
			conn = (HttpURLConnection) httpUrl.openConnection();
			// The method is set before getOutputStream opens the connection, since
			// HttpURLConnection refuses a method change once connected.
			setProperty(conn).setRequestMethod(method);
			// 写入请求体会使GET变为POST
			if (!"GET".equals(method)) conn.getOutputStream().write(bytes);
			if (conn.getResponseCode() != 200 && conn.getResponseCode() != 204) {
				result = rspAsString(conn.getErrorStream());
				LOG.error("-> urlConnect..." + result);
			} else {
				result = rspAsString(conn.getInputStream());
			}
		} catch (Exception e) {
			LOG.error("-> urlConnect...");
			e.printStackTrace();
		}
		return result;
	}

	public String urlConnect (String url, Map<String, String> parms) {
		// The GET form sends no body.
		return urlConnect(setUrl(url, parms), "".getBytes(), "GET");
	}

	/**
	 * A null str returns "" without sending any request; otherwise the text is encoded with
	 * Const.CHARSET.
	 */
	public String urlConnect (String url, String str, String method) {
		String result = "";
		if (str != null) result = urlConnect(url, str.getBytes(Const.CHARSET), method);
		return result;
	}

	private String setUrl (String url, Map<String, String> parms) {
		// 拼接URL编码后的查询参数
		if (parms != null && parms.size() > 0) {
			String args = "";
			for (Map.Entry<String, String> e : parms.entrySet()) {
				args += "&" + e.getKey() + "=" + Digest.urlEncode(e.getValue()); // URL编码
			}
			if (args.length() > 0) {
				url += args.substring(1);
			}
		}
		return url;
	}

	///////////////////////////////////////////////////////////////////////
	// 远程服务
	///////////////////////////////////////////////////////////////////////

	@Autowired
	private UtilsService utilsSvc = new UtilsService(); // 工具服务

	/**
	 * Posts the parameters utilsSvc.certParms derives from the request to the SSO path ws and
	 * parses the JSON reply into a map.
	 */
	public Map<String, Object> forward (String ws, HttpServletRequest req) {
		String jsonStr = ssoGetData(ws, utilsSvc.certParms(req));
		return utilsSvc.json2Map(jsonStr);
	}

	/**
	 * Both SSO calls prefix ws with the sso.url setting and go through callRemote, so they also
	 * add k to parms; this one parses the reply, while ssoGetData returns it raw.
	 */
	public Map<String, String> ssoPost (String ws, Map<String, String> parms) {
		String ssoUrl = utilsSvc.getConf("sso.url");
		return utilsSvc.json2Map(callRemote(ssoUrl + ws, parms));
	}

	public String ssoGetData (String ws, Map<String, String> parms) {
		String ssoUrl = utilsSvc.getConf("sso.url");
		return callRemote(ssoUrl + ws, parms);
	}

	/**
	 * Puts the app.key setting into parms under k before posting, so parms must be non-null and
	 * mutable, and the caller sees the change.
	 */
	public String callRemote (String url, Map<String, String> parms) {
		LOG.info("-> callRemote..." + url);
		String appKey = utilsSvc.getConf("app.key");
		parms.put("k", appKey);
		return doPost(url, parms);
	}

	public String getMaster (String ws, Map<String, String> parms) {
		String mstUri = utilsSvc.getConf("app.core") + utilsSvc.getConf("app.main") + "/w";
		return callRemote(mstUri + ws, parms);
	}

}
