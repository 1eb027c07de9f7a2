/*
 * Reads string settings from the config and params resource bundles, which load once when the
 * class initialises, and answers an empty string for a null or absent key; timeOut reads
 * http.timeout once and caches it.
 */
package cn.ps1.aolai.service;

import java.util.ResourceBundle;

import org.springframework.stereotype.Service;

/********************************************************************
* 配置文件服务 *
*********************************************************************/
@Service
public class ConfService {
    
	final static ResourceBundle CONF = ResourceBundle.getBundle("config");
	final static ResourceBundle PARM = ResourceBundle.getBundle("params"); 
    private static int TIMEOUT = 0;

    public String getConf (String key) {
		try {
			return key==null? "" : CONF.getString(key);
		} catch (Exception e) {
			return "";
		}
	}

    public String getParm (String key) {
		try {
			return key==null? "" : PARM.getString(key);
		} catch (Exception e) {
			return "";
		}
	}

    public int timeOut () {
        // Zero means not yet read, so a configured 0 is reread on every call; an absent key yields
        // "" and Integer.valueOf then throws NumberFormatException.
        if (TIMEOUT == 0) TIMEOUT = Integer.valueOf(getConf("http.timeout"));
        return TIMEOUT;
    }   

}
