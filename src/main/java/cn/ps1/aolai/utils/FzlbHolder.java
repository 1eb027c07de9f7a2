/*
 * Keeps one list of string maps per thread; a thread that calls get before set receives its own
 * new empty ArrayList.
 */
package cn.ps1.aolai.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 辅助工具类
 *
 */
public class FzlbHolder {

    private static ThreadLocal<List<Map<String, String>>> holder = new ThreadLocal<List<Map<String, String>>>() {
        @Override
        protected ArrayList<Map<String, String>> initialValue() {
            return new ArrayList<Map<String, String>>();
        }
    };

    /**
     * 定义方法，设置共享数据
     * 
     * @param fzlb 辅助信息列表
     */
    public static void set(List<Map<String, String>> fzlb) {
        holder.set(fzlb);
    }

    /**
     * 定义方法,获取共享数据
     * 
     * @return 辅助信息列表
     */
    public static List<Map<String, String>> get() {
        return holder.get();
    }

    /**
     * 清除本地变量
     */
    public static void remove() {
        // Clearing matters on pooled threads: without it the next task on the same thread sees the
        // previous list.
        holder.remove();
    }
}
