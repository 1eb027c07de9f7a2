/*
 * Callback contract for periodic work; implementations receive an hour value in taskStart.
 */
package cn.ps1.aolai.service;

/*********************************************************************
 * 定时任务服务：由应用实现，TaskListener每10分钟调用 *
 *********************************************************************/
public interface TimerService {

	public void taskStart(int hour);

}
