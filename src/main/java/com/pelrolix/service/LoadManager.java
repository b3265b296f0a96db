/*
 * Runs upload and download jobs that arrive as bundles and tracks each one by a register key from
 * UrlUtils. sendMessage decodes the bundle; the load paths refuse a busy key, store a LoadCache
 * entry, subscribe this manager to the key on the shared LoadObserverable, announce the wait and
 * queue the task. The callbacks read the entry to decide whether to drive DownLoadNotifyManager,
 * and the error, cancel and end callbacks drop it so the key can be requested again. A finished
 * file result is also written to download history.
 */
package com.pelrolix.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.pelrolix.database.DownloadDatabaseTransaction;
import com.pelrolix.database.DownloadTable.TableDownloadHistory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoadManager implements LoadObserver {

	public static final String URL = "url";
	public static final String LOAD_FLAG = "load_flag";
	public static final String POST = "post";
	public static final String LOAD_TYPE = "load_type";
	public static final String CALLBACK_TYPE = "callback_type";
	public static final String NOTIFY = "notify";
	public static final String FILE_PATH = "file_path";
    public static final String DESCRIPTION = "descrption";
	public static final int FLAG_ERROR = -1;
	public static final int FLAG_POST_LOAD = 1;
	public static final int FLAG_GET_LOAD = 2;
	public static final int FLAG_CANCEL_LOAD = 3;
	public static final int FLAG_CANCEL_NOTIFY = 4;
	
	/**
	 * An entry exists from when a load is accepted until its loadError, LoadCancel or LoadEnd
	 * callback removes it; isLoading treats its presence as busy.
	 */
	private final HashMap<String,LoadCache> loadCache = new HashMap<String,LoadCache>();

	private LinkedBlockingQueue<Runnable> queueTask;
	private ThreadPoolExecutor executor;
	private DownLoadNotifyManager notifyManager;
    private Context context;

	/**
	 * The notify flag gates every forward to the notification manager, and the description is
	 * reused for the history row.
	 */
	private static class LoadCache{
		LoadTask task;
		boolean isNotify;
        String description;

		public LoadCache(LoadTask task,boolean isNotify, String description){
			this.task = task;
			this.isNotify = isNotify;
            this.description = description;
		}
	}
	
	public LoadManager(Context context) {
        this.context = context;
		notifyManager = new DownLoadNotifyManager(context);
		// Three core threads, at most five, and room for 20 waiting tasks; threads beyond three
		// start only once the queue is full.
		queueTask = new LinkedBlockingQueue<Runnable>(20);
		executor = new ThreadPoolExecutor(3, 5, 0, TimeUnit.MILLISECONDS, queueTask);
		// With five threads busy and 20 tasks waiting, CallerRunsPolicy runs the task on the
		// thread calling execute, so it loads synchronously inside postLoad or getLoad.
		executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
	}

	public void postLoad(String url,String suffix_path,String description,ArrayList<NameValuePair> pairs,int loadType,int callbackType,boolean isNotify){
		String register = UrlUtils.getPostRegisterString(url, pairs);
		// A duplicate key is not queued again; its observers get alreadyInBlockQueue instead.
		if(isLoading(register)){
			LoadObserverable.getInstall().notifyAlreadyInBlockQueue(register);
			return;
		}
		PostLoadTask task = new PostLoadTask(url, suffix_path, pairs, loadType, callbackType);
        LoadCache cache = new LoadCache(task,isNotify,description);
		// The entry must exist before notifyLoadWait, since loadWait looks it up; registering
		// before execute lets this manager hear its own task's start and progress.
		loadCache.put(register,cache);
		// With this as observer, register throws only for a null key; the exception is printed and
		// the load still proceeds.
		try {
			LoadObserverable.getInstall().register(register, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		LoadObserverable.getInstall().notifyLoadWait(register,description);
		executor.execute(task);
	}
	
	public void getLoad(String url,String suffix_path,String description,int loadType,int callbackType,boolean isNotify){
		// The key comes from the URL alone, then the same dedupe, register, wait, execute order as
		// postLoad follows.
		String register = UrlUtils.getGetRegisterString(url);
		if(isLoading(register)){
			LoadObserverable.getInstall().notifyAlreadyInBlockQueue(register);
			return;
		}
		GetLoadTask task = new GetLoadTask(url, suffix_path, loadType, callbackType);
        LoadCache cache = new LoadCache(task,isNotify,description);
		loadCache.put(register, cache);
		try {
			LoadObserverable.getInstall().register(register, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		LoadObserverable.getInstall().notifyLoadWait(register,description);
		executor.execute(task);
	}

	/**
	 * The argument is looked up as a register key, so a cancel bundle's URL extra must hold the
	 * key UrlUtils produced. The task is told to stop and, if still waiting, taken off the queue;
	 * the entry stays until a terminal callback removes it.
	 */
	public void cancelLoad(String register){
		LoadCache cache = loadCache.get(register);
		if(cache!=null){
			LoadTask task = cache.task;
			if(task!=null){
				task.cancelLoad();
				queueTask.remove(task);
			}
		}
	}
	
	private void cancelNotify(String register){
	}
	
	private boolean isLoading(String register){
		return loadCache.containsKey(register);
	}
	
	/**
	 * handle upload or download manager
	 * @param msg
	 */
	public void sendMessage(Message msg){
		Bundle bundle = msg.getData();
		if(bundle!=null){
			// A missing or unknown flag reaches the empty default branch and does nothing.
			int flag = bundle.getInt(LOAD_FLAG, LoadManager.FLAG_ERROR);
			String url = bundle.getString(URL);
			
			switch(flag){
			case LoadManager.FLAG_POST_LOAD:{
			    String description = bundle.getString(DESCRIPTION);
                String suffix_path = bundle.getString(FILE_PATH);
				// Missing int extras read as 0 and a missing notify extra as false.
				int loadType = bundle.getInt(LoadManager.LOAD_TYPE);
				int callbackType = bundle.getInt(LoadManager.CALLBACK_TYPE);
				boolean isNotify = bundle.getBoolean(LoadManager.NOTIFY);
				ArrayList<NameValuePair> pairs = null;
				// Parcelable PostParams are rebuilt as name/value pairs in order; with no list,
				// pairs stays null.
				ArrayList<PostParams> postsPairs = bundle.getParcelableArrayList(POST);
				if(postsPairs!=null){
					int len = postsPairs.size();
					pairs = new ArrayList<NameValuePair>();
					for(int i=0;i<len;i++){
						PostParams param = postsPairs.get(i);
						pairs.add(new BasicNameValuePair(param.name, param.value));
					}
				}
				postLoad(url, suffix_path, description, pairs, loadType, callbackType, isNotify);
			}
			break;
			case LoadManager.FLAG_GET_LOAD:{
                String description = bundle.getString(DESCRIPTION);
				String suffix_path = bundle.getString(FILE_PATH);
				int loadType = bundle.getInt(LoadManager.LOAD_TYPE);
				int callbackType = bundle.getInt(LoadManager.CALLBACK_TYPE);
				boolean isNotify = bundle.getBoolean(LoadManager.NOTIFY);
				getLoad(url, suffix_path, description, loadType, callbackType, isNotify);
			}
			break;
			case LoadManager.FLAG_CANCEL_LOAD:
				cancelLoad(url);
			break;
			case LoadManager.FLAG_CANCEL_NOTIFY:
				cancelNotify(url);
			break;
			default:
			}
		}
	}

	
	@Override
	public void loadStart(String register) {
		LoadCache cache = loadCache.get(register);
		if(cache!=null&&cache.isNotify)
		notifyManager.startLoad(register);
	}
	
	@Override
	public void loadProgress(String register,int progress) {
		LoadCache cache = loadCache.get(register);
		if(cache!=null&&cache.isNotify)
		notifyManager.loadProgress(register, progress);
	}
	
	@Override
	public void loadError(String register,Exception e) {
		// Removing first frees the key for a new request even when no notification is shown.
		LoadCache cache = loadCache.remove(register);
		if(cache!=null&&cache.isNotify)
		notifyManager.loadError(register, e.toString());
	}

	@Override
	public void LoadCancel(String register) {
		LoadCache cache = loadCache.remove(register);
		if(cache!=null&&cache.isNotify)
		notifyManager.cancelLoad(register);
	}

	@Override
	public void LoadEnd(String register, Object ret, int flag) {
		LoadCache cache = loadCache.remove(register);
		if(cache!=null&&cache.isNotify)
		notifyManager.loadEnd(register, ret, flag);
		
		// Bit 0x10 marks a File result and the low four bits give the content type: flag 0x11 has
		// the bit and type 1, TYPE_APK, so a row is added; flag 0x04 adds none. Other types, or a
		// key missing from loadCache, add no row.
		if(cache!=null&&(flag&LoadTask.TYPE_FILE)!=0){
			File file = (File)ret;
			int contentType = flag&LoadTask.CONTENT_MASK;
			// history type: apk 1, png 2, jpeg 3, anything else 0
			switch(contentType){
			case LoadTask.TYPE_APK:
				DownloadDatabaseTransaction.insertDataInLoadHistory(context, register, file.getAbsolutePath(), TableDownloadHistory.CONTENT_APK, getSize(file.length()),cache.description);
			break;
			case LoadTask.TYPE_PNG:
				DownloadDatabaseTransaction.insertDataInLoadHistory(context, register, file.getAbsolutePath(), TableDownloadHistory.CONTENT_IMAGE_PNG, getSize(file.length()),cache.description);
			break;
			case LoadTask.TYPE_JPEG:
				DownloadDatabaseTransaction.insertDataInLoadHistory(context, register, file.getAbsolutePath(), TableDownloadHistory.CONTENT_IMAGE_JPEG, getSize(file.length()),cache.description);
			break;
			case LoadTask.TYPE_STRING:
				DownloadDatabaseTransaction.insertDataInLoadHistory(context, register, file.getAbsolutePath(), TableDownloadHistory.CONTENT_STRING, getSize(file.length()),cache.description);
			break;
			}
		}
	}
	@Override
	public void alreadyInBlockQueue(String register) {
	}
	@Override
	public void loadWait(String register,String description) {
		LoadCache cache = loadCache.get(register);
		if(cache!=null&&cache.isNotify)
		notifyManager.waitLoad(register, description);
	}
	
	/**
	 * Whole MiB plus two truncated hundredths: bits 10-19 are leftover KiB (0-1023), scaled by
	 * 100/1024. For 1,099,776 bytes, mb is 1, leftover 50, 5000>>10 is 4, padded to "1.04mb";
	 * 1,572,864 bytes gives "1.50mb".
	 */
	private String getSize(long length){
		int mb = (int) (length>>20);
		int  kb = (int) ((length>>10)& 0x000003ff);
		kb = (int) (kb*100l>>10);
		return mb+"."+(kb<10?"0":"")+kb+"mb";
	}
}
