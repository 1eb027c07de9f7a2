/*
 * Shared constants: the UTF-8 name and Charset used for byte and string conversion, two date
 * patterns, short key prefixes that are joined to an id to form a store key (Interceptor reads the
 * user hash at RDS_USER + userid), and time spans. The spans ending in DD, HH and MM count
 * seconds, while TIMEOUT counts milliseconds.
 */
package cn.ps1.aolai.utils;

import java.nio.charset.Charset;

/**
 * TASK_START is an hour of day: TaskListener skips its run when the hour is at least 1 and below
 * 6. TIMEOUT is 2 * 60 * 1000 = 120000 ms.
 */
public class Const {
    /**
     * 通用常量
     */
    /** 字符编码：UTF-8 */
    public static final String UTF8 = "UTF-8";
    /** 字符编码：Charset */
    public static final Charset CHARSET = Charset.forName(UTF8);
    /** 日期格式：年月日时分秒 */
    public static final String PAT = "yyyy-MM-dd HH:mm:ss";
    /** 日期格式：年月 */
    public static final String MON = "yyyyMM";

    /** 应用标识 */
    public static final String RDS_APPID = "a.";
    /** 会话标识 */
    public static final String RDS_TOKEN = "t.";
    /** 应急标识 */
    public static final String RDS_DENY  = "d.";
    /** 挂失标识 */
    public static final String RDS_LOSS = "l.";
    /** 配置标识 */
    public static final String RDS_META = "m.";
    /** 人员标识 */
    public static final String RDS_USER = "u.";
    /** 基础标识 */
    public static final String RDS_BASE = "b.";
    /** 组织标识 */
    public static final String RDS_ORGN = "o.";
    /** 公司标识 */
    public static final String RDS_COMP = "c.";
    /** 认证标识 */
    public static final String RDS_FLAG = "f.";
    /** 密钥标识 */
    public static final String RDS_CERT = "k.";

    /** 十天秒数 */
    public static final int TEN_DD = 86400 * 10;
    /** 两天秒数 */
    public static final int TWO_DD = 86400 * 2;
    /** 一天秒数 */
    public static final int ONE_DD = 86400;
    /** 十小时秒数 */
    public static final int TEN_HH = 3600 * 10;
    /** 两小时秒数 */
    public static final int TWO_HH = 3600 * 2;
    /** 一小时秒数 */
    public static final int ONE_HH = 3600;
    /** 十分钟秒数 */
    public static final int TEN_MM = 60 * 10;
    /** 两分钟秒数 */
    public static final int TWO_MM = 60 * 2;
    /** 一分钟秒数 */
    public static final int ONE_MM = 60;
    /** 开始时间（凌晨1点至6点保护时间） */
    public static final int TASK_START = 6; 

    /** 超时毫秒数 */
    public static final int TIMEOUT = 2 * 60 * 1000;
}
