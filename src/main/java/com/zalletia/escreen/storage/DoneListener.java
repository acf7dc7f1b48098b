package com.zalletia.escreen.storage;

/**
 * @desc 完成监听器
 */
public interface DoneListener {
	/**
	 * @desc 完成
	 * 
	 */
	void onDone();

}
