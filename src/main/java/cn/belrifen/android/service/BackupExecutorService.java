/*
 * Hands out one lazily created single-thread executor, so all backup passes submitted through it
 * run one at a time in submission order.
 */
package cn.belrifen.android.service;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackupExecutorService
{
	
	/**线程池服务*/
	private static ExecutorService executorService = null;
	
	/**
	 * 私有构造函数
	 */
	private BackupExecutorService(){
		
	}
	
	/**
	 * 获取线程池执行服务
	 * @return ExecutorService对象
	 */
	public synchronized static ExecutorService getInstance(){
		
		if(executorService == null){
			
			executorService = Executors.newSingleThreadExecutor();
		}
		
		return executorService;
	}

}
