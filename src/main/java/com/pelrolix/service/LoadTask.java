/*
 * Base for load jobs: run only calls startLoad, so handing one to an executor begins the load, and
 * stopping is left to subclasses. Type flags pack a content type in the low four bits and a file
 * marker in bit 0x10.
 */
package com.pelrolix.service;

public abstract class LoadTask implements Runnable{
	
	public static final String CHARSET = "UTF-8"; 
	
	public static final int TYPE_FILE = 0x10;
	public static final int TYPE_APK = 0x01;
	public static final int TYPE_PNG = 0x02;
	public static final int TYPE_JPEG = 0x03;
	public static final int TYPE_STRING = 0x04;
	
	public static final int CONTENT_MASK = 0x0f;

	public static final int DEFAULT_LOAD_STRING_TYPE = 0x00 | LoadTask.TYPE_STRING;
	public static final int DEFAULT_LOAD_APK_TYPE = 0x10 | LoadTask.TYPE_APK;
	public static final int DEFAULT_LOAD_PNG_TYPE = 0x10 | LoadTask.TYPE_PNG;
	public static final int DEFAULT_LOAD_JPEG_TYPE = 0x10 | LoadTask.TYPE_JPEG;
	
	/**
	 * Among the callback defaults, only APK sets the file bit.
	 */
	public static final int DEFAULT_CALLBACK_STRING_TYPE = TYPE_STRING;
	public static final int DEFAULT_CALLBACK_APK_TYPE = 0x10 | LoadTask.TYPE_APK;
	public static final int DEFAULT_CALLBACK_PNG_TYPE = LoadTask.TYPE_PNG;
	public static final int DEFAULT_CALLBACK_JPEG_TYPE = LoadTask.TYPE_JPEG;
	


	public abstract void startLoad();

	public abstract void cancelLoad();
	
	@Override
	public void run() {
		startLoad();
	}
}
