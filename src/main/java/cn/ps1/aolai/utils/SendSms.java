/*
 * Posts a mobile number and verification code as form parameters to the gateway URL held in
 * sms.url, then logs the raw reply. The send counts as successful only when the reply parses as
 * JSON with status "1".
 */
package cn.ps1.aolai.utils;

import cn.ps1.aolai.service.HttpService;
import cn.ps1.aolai.service.UtilsService;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 短信发送：向sms.url网关提交手机号与验证码
 *
 */
public class SendSms {
    private static Logger LOG = Logger.getLogger(SendSms.class);

    private HttpService httpSvc = new HttpService();
    private UtilsService utilsSvc = new UtilsService();

    public boolean sendSms(String mobile, String vcode) {
        Map<String, String> parms = new HashMap<String, String>();
        parms.put("mobile", mobile);
        parms.put("vcode", vcode);
        String rsp = httpSvc.doPost(utilsSvc.getConf("sms.url"), parms);
        LOG.info("-> sendSms..." + rsp);
        Map<String, String> map = utilsSvc.json2Map(rsp);
        // Comparing from the literal side gives false, not an error, when status is absent.
        return "1".equals(map.get("status"));
    }
}
