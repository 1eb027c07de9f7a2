/*
 * Sample TimerService implementation whose taskStart only logs the hour value it is given.
 */
package cn.ps1.example;

import cn.ps1.aolai.service.TimerService;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class ExampleTimer implements TimerService {
	private static Logger LOG = Logger.getLogger(ExampleTimer.class);

	public void taskStart(int hour) {
		LOG.info("-> taskStart..." + hour);
	}
}
