/*
 * A Spring MVC interceptor that admits a request when the cookie token check and the third-party
 * login both pass and the user's duties include this application, or when isSecretKey accepts the
 * request; otherwise invalidToken writes the reply and decides the result. authAccess decodes the
 * userid cookie, reads that user's hash and leaves userid and certid as request attributes for
 * later handlers.
 */
package cn.ps1.aolai.utils;

import cn.ps1.aolai.service.RedisService;
import cn.ps1.aolai.service.ThirdService;
import cn.ps1.aolai.service.UtilsService;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

@Component
public class Interceptor implements HandlerInterceptor {
    private static Logger LOG = Logger.getLogger(Interceptor.class);

    @Autowired
    private RedisService redisSvc;
    @Autowired
    private UtilsService utilsSvc;
    @Autowired
    private ThirdService thirdSvc;

    /**
     * 会话安全拦截 获取Cookie：userid、certid、token，校验redis中用户令牌任务中是否存在
     * 
     * @return 是否放行请求
     */

    public boolean preHandle(HttpServletRequest req, HttpServletResponse rsp, Object handler) throws Exception {
        Map<String, String> cookies = utilsSvc.getCookies(req);

        // thirdLogin runs only after checkToken succeeds; a request failing either skips
        // authAccess and may still pass through isSecretKey.
        if (redisSvc.checkToken(cookies) && thirdSvc.thirdLogin(req, rsp, cookies)) {
            // 认证通过
            if (!authAccess(req, cookies)) {
                // 越权用户
                rsp.setStatus(HttpServletResponse.SC_FORBIDDEN);
                // A valid session without rights for this application gets 403 instead of the
                // invalid-token reply.
                return false;
            }
            return true;
        } else if (thirdSvc.isSecretKey(req)) {
            return true;
        }
        return thirdSvc.invalidToken(rsp);
    }

    /**
     * 权限认证
     * 
     * @param req   请求实体
     * @param cookies 请求会话
     * @return true/false 是/否有权访问当前应用
     */
    public boolean authAccess(HttpServletRequest req, Map<String, String> cookies) {
        // 解析userid
        String userid = cookies.get("userid");
        String certid = cookies.get("certid");
        // The userid cookie is decoded by Digest.decrypt, given certStr(certid) as cert, before it
        // forms the store key.
        userid = Digest.decrypt(userid, Digest.certStr(certid));
        // 获取后台权限信息
        Map<String, String> map = redisSvc.hmget(Const.RDS_USER + userid);
        // Access needs the configured app.code among the keys of the userduty JSON.
        map = utilsSvc.json2Map(map.get("userduty"));
        // 认证当前应用
        String appKey = utilsSvc.getConf("app.code");
        if (map.containsKey(appKey)) {
            // 添加属性
            req.setAttribute("userid", userid);
            req.setAttribute("certid", certid);
            return true;
        }
        return false;
    }

    /**
     * 获取请求地址
     */
    public String getRequestURI(HttpServletRequest req) {
        // 获取来源页面
        LOG.debug("-> HttpRequest..." + req.getHeader("Referer"));
        // 获取当前URL
        String uri = req.getRequestURI();
        LOG.debug("-> HttpRequest..." + uri);
        // 获取请求地址
        uri = uri.substring(uri.lastIndexOf('/') + 1);

        // Returns the last path segment: "/api/user/list" gives "list", and a URI ending in '/'
        // gives an empty string.
        return uri;
    }

    @Override
    public void afterCompletion(HttpServletRequest req, HttpServletResponse rsp, Object handler, Exception ex)
            throws Exception {
    }

    @Override
    public void postHandle(HttpServletRequest req, HttpServletResponse rsp, Object handler, ModelAndView modelAndView)
            throws Exception {
    }
}
