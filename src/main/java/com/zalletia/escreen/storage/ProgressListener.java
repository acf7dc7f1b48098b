package com.zalletia.escreen.storage;

/**
 * @desc 进度监听器
 */
public interface ProgressListener {
	/**
	 * @desc 接收进度
	 */
	void onProgress(int progress);

}
