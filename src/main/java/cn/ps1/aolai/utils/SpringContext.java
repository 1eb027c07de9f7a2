/*
 * Spring passes its application context to setApplicationContext at startup, and the context is
 * kept in a static field. Static getBean uses it, so calling getBean before that fails on a null
 * context.
 */
package cn.ps1.aolai.utils;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 持有Spring上下文，供非Bean类获取Bean
 *
 */
@Component
public class SpringContext implements ApplicationContextAware {

    private static ApplicationContext context;

    public void setApplicationContext(ApplicationContext ctx) {
        context = ctx;
    }

    public static <T> T getBean(Class<T> clazz) {
        return context.getBean(clazz);
    }
}
