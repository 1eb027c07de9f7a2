/*
 * Starts a timer when the web application starts; every ten minutes it runs TimerService.taskStart
 * with the current hour, except from 1:00 to 5:59, and it is cancelled on shutdown.
 */
package cn.ps1.aolai.utils;

import cn.ps1.aolai.service.TimerService;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class TaskListener implements ServletContextListener {
    /** 定时器 */
    private Timer timer = new Timer();
    /** 定时器服务实体 */
    private TimerService timerSvc;

    public void contextInitialized(ServletContextEvent sce) {
        // 10分钟间隔
        int interval = Const.TEN_MM * 1000;
        // First run 30 s after start, then every 600,000 ms.
        timer.schedule(new Timer01Task(), 30 * 1000, interval);
    }

    class Timer01Task extends TimerTask {

        @Override
        public void run() {
            // 当前时间
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            if (hour >= 1 && hour < Const.TASK_START) {
                // 凌晨1点至6点保护时间
                return;
            }

            // 加载Bean，单次失败不终止定时器
            try {
                // The bean is looked up on first use and cached; catching every exception keeps
                // the Timer alive, since one exception escaping run would end its thread.
                if (timerSvc == null) {
                    timerSvc = SpringContext.getBean(TimerService.class);
                }
                timerSvc.taskStart(hour);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void contextDestroyed(ServletContextEvent sce) {
        timer.cancel();
    }

}
