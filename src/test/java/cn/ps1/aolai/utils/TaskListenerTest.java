/*
 * Checks that TaskListener's Timer01Task passes the current local hour to the Task bean only at
 * some hours, by moving the default time zone so the clock reads a chosen hour. Task keeps the
 * last hour in a static field, and restore puts the saved zone back after each test.
 */
package cn.ps1.aolai.utils;

import static org.junit.Assert.*;

import cn.ps1.aolai.service.TimerService;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.stereotype.Service;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@ContextConfiguration("classpath:applicationContext.xml")
public class TaskListenerTest {

    /** 应用的定时任务：记下所给的小时，0点时失败 */
    @Service
    public static class Task implements TimerService {
        static int hour = -1;

        public void taskStart(int h) {
            hour = h;
            if (h == 0) throw new IllegalStateException("-> taskStart...failed");
        }
    }

    TimeZone zone = TimeZone.getDefault();

    /** 切换默认时区，使当前时间为h点 */
    static void setHour(int h) {
        int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Gives the offset from UTC to h, kept in 0..23; for h=6 and UTC 20, (6-20)%24 is -14, and
        // -14+24 gives 10.
        int off = ((h - utc) % 24 + 24) % 24;
        // Offsets over 12 become negative, so 18 gives GMT-6, and "%+d" writes the sign.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", off > 12 ? off - 24 : off)));
    }

    @After
    public void restore() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void taskStart() {
        TaskListener listener = new TaskListener();
        for (int h : new int[] { 1, 5 }) {
            setHour(h);
            listener.new Timer01Task().run();
            // Passes only while no earlier run has set the static hour, so the skipped hours must
            // be tried first.
            assertEquals(-1, Task.hour);
        }
        for (int h : new int[] { 0, 6, 23 }) {
            setHour(h);
            // At hour 0 Task throws, yet the next assertion expects run() to return normally.
            listener.new Timer01Task().run();
            assertEquals(h, Task.hour);
        }
    }
}
