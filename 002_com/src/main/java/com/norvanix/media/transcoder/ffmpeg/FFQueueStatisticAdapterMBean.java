package com.norvanix.media.transcoder.ffmpeg;

import javax.management.MBeanException;
import javax.management.openmbean.CompositeData;

/**
 * JMX management interface; the attribute names come from these getters.
 */
public interface FFQueueStatisticAdapterMBean {
	/**
	*  
	* @return statistic collection
	* @throws MBeanException
	*/
	public CompositeData[] getWorkerStatistic() throws MBeanException;
	
	/**
	 *  
	 * @return statistic collection
	 * @throws MBeanException
	 */
	public CompositeData[] getRouterStatistic() throws MBeanException;
	
	/**
	 * 
	 * @return timestamp of the last status message  
	 */
	public int getLastMessageTimestamp();
}
