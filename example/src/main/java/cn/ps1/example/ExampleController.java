/*
 * Serves /hello: a session request gets back the userid attribute already set on the request,
 * while any other request gets its certified parameters from certParms; either value is wrapped by
 * UtilsService.success.
 */
package cn.ps1.example;

import cn.ps1.aolai.service.UtilsService;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ExampleController {

	@Autowired
	private UtilsService utilsSvc;

	/**
	 * 会话请求返回userid，密钥请求返回其JSON参数
	 */
	@RequestMapping("/hello")
	@ResponseBody
	public Map<String, String> hello(HttpServletRequest req) {
		Object userid = req.getAttribute("userid");
		return utilsSvc.success(userid != null ? userid : utilsSvc.certParms(req));
	}
}
