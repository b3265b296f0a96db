/*
 * Static entry points that turn a load request into an Intent for LoadService and return at once
 * with the key the load will be reported under. Each convenience overload fixes a load type and
 * callback type from the LoadTask defaults and hands off to getLoad or postLoad. Those two pack
 * every argument into a Bundle under fixed string keys and start the service. For GET, the
 * returned key is the same UrlUtils string that GetLoadTask publishes its events under, so a
 * caller can use it to pick out this request's notifications.
 */
package com.pelrolix.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class LoadHelp {

	/**
	 * 启动LoadService以post方式异步请求url，结果以String回调
	 * @param context  用于启动LoadService
	 * @param url      要请求的URL
	 * @param pairs    请求附带的参数
	 * @return         该请求的注册字符串
	 */
	public static String postLoadString(Context context, String url,
			ArrayList<NameValuePair> pairs) {
		return postLoadString(context, url, pairs,false);
	}

	public final static String postLoadString(Context context, String url,
			ArrayList<NameValuePair> pairs, boolean isNotify) {
		return postLoadString(context, url, null, pairs, isNotify);
	}
	
	public final static String postLoadString(Context context, String url,
			String description,ArrayList<NameValuePair> pairs, boolean isNotify){
		// No file path is passed, and the default string load and callback types are used.
		return postLoadString(context, url, description, null, pairs, LoadTask.DEFAULT_LOAD_STRING_TYPE, LoadTask.DEFAULT_CALLBACK_STRING_TYPE, isNotify);
		
	}
	/**
	 * 启动LoadService以post方式请求url
	 * @param context
	 * @param url
	 * @param description
	 * @param file_path
	 * @param pairs
	 * @param loadType 请求方式：低4位为类型(1 apk，2 图片，4 字符串)，0x10 表示存文件
	 * @param callbackType  回调类型
	 * @param isNotify 写入Bundle的notify标志
	 * @return 该请求的注册字符串
	 */
	public final static String postLoadString(Context context, String url,
			String description, String file_path,
			ArrayList<NameValuePair> pairs, int loadType,int callbackType,boolean isNotify){
		// This overload takes description before file_path, while postLoad takes file_path first;
		// the order is swapped here, so keep it in step if either signature changes.
		return postLoad(context, url, file_path, description, pairs, loadType, callbackType, isNotify);
		
	}
	
	public final static String postLoadApk(Context context, String url,
			String file_path, String description,
			ArrayList<NameValuePair> pairs, boolean isNotify) {
		return postLoad(context, url, file_path, description, pairs, LoadTask.DEFAULT_LOAD_APK_TYPE, LoadTask.DEFAULT_CALLBACK_APK_TYPE, isNotify);
		
	}
	

	

	
	public final static String getLoadApk(Context context, String url,
			String file_path, String description,boolean isNotify) {
		// file_path must not be null: GetLoadTask reports an error for an APK load that has no
		// path.
		return getLoad(context, url, file_path, description, LoadTask.DEFAULT_LOAD_APK_TYPE, LoadTask.DEFAULT_CALLBACK_APK_TYPE, isNotify);
		
	}
	
	
	public final static String getLoadPng(Context context, String url) {
		// Passes TYPE_PNG rather than the default PNG load type, with no path, no description and
		// notify off.
		return getLoad(context, url, null, null, LoadTask.TYPE_PNG, LoadTask.DEFAULT_CALLBACK_PNG_TYPE, false);
		
	}
	
	public final static String getLoadPng(Context context, String url,
			String file_path, String description,
			boolean isNotify) {
		// With a path, the default PNG load and callback types are used, and the caller chooses
		// notify.
		return getLoad(context, url, file_path, description, LoadTask.DEFAULT_LOAD_PNG_TYPE, LoadTask.DEFAULT_CALLBACK_PNG_TYPE, isNotify);
		
	}
	
	public final static String postLoadPng(Context context, String url,
			ArrayList<NameValuePair> pairs) {
		return postLoad(context, url, null, null, pairs, LoadTask.TYPE_PNG, LoadTask.DEFAULT_CALLBACK_PNG_TYPE, false);
		
	}
	
	public final static String postLoadPng(Context context, String url,
			String file_path, String description,
			ArrayList<NameValuePair> pairs, boolean isNotify) {
		return postLoad(context, url, file_path, description, pairs, LoadTask.DEFAULT_LOAD_PNG_TYPE, LoadTask.DEFAULT_CALLBACK_PNG_TYPE, isNotify);
		
	}
	public final static String getLoadJpeg(Context context, String url) {
		// Same form as the short PNG overload, with TYPE_JPEG and the default JPEG callback type.
		return getLoad(context, url, null, null, LoadTask.TYPE_JPEG, LoadTask.DEFAULT_CALLBACK_JPEG_TYPE, false);
		
	}
	
	public final static String getLoadJpeg(Context context, String url,
			String file_path, String description,
			boolean isNotify) {
		return getLoad(context, url, file_path, description, LoadTask.DEFAULT_LOAD_JPEG_TYPE, LoadTask.DEFAULT_CALLBACK_JPEG_TYPE, isNotify);
		
	}
	
	public final static String postLoadJpeg(Context context, String url,
			ArrayList<NameValuePair> pairs) {
		return postLoad(context, url, null, null, pairs, LoadTask.TYPE_JPEG, LoadTask.DEFAULT_CALLBACK_JPEG_TYPE, false);
		
	}
	
	public final static String postLoadJpeg(Context context, String url,
			String file_path, String description,
			ArrayList<NameValuePair> pairs, boolean isNotify) {
		return postLoad(context, url, file_path, description, pairs, LoadTask.DEFAULT_LOAD_JPEG_TYPE, LoadTask.DEFAULT_CALLBACK_JPEG_TYPE, isNotify);
		
	}

	/**
	 * Only builds and sends the Intent; startService queues the work, so the key is returned
	 * before any loading starts. Null file_path and description are stored as null entries. The
	 * Bundle keys, descrption included, are the only link to the service, so they must stay as
	 * they are.
	 */
	public final static String getLoad(Context context, String url,
			String file_path, String description,int loadType,int callbackType,boolean isNotify) {
		Intent intent = new Intent(context, LoadService.class);
		Bundle bundle = new Bundle();
		bundle.putInt("load_flag", LoadManager.FLAG_GET_LOAD);
		bundle.putString("url", url);
		bundle.putString("file_path", file_path);
		bundle.putString("descrption", description);
		bundle.putBoolean("notify", isNotify);
		bundle.putInt("load_type", loadType);
		bundle.putInt("callback_type", callbackType);
		intent.putExtras(bundle);
		context.startService(intent);
		return UrlUtils.getGetRegisterString(url);
	}
	
	
	
	
	/**
	 * 启动LoadService以post方式异步请求url
	 * @param context  用于启动LoadService
	 * @param url      要请求的URL
	 * @param pairs    请求附带的参数
	 * @return         该请求的注册字符串
	 */
	public final static String postLoad(Context context, String url,
			String file_path, String description,
			ArrayList<NameValuePair> pairs, int loadType,int callbackType,boolean isNotify) {
		Intent intent = new Intent(context, LoadService.class);
		Bundle bundle = new Bundle();
		bundle.putInt("load_flag", LoadManager.FLAG_POST_LOAD);
		bundle.putString("url", url);
		bundle.putString("file_path", file_path);
		bundle.putString("descrption", description);
		bundle.putBoolean("notify", isNotify);
		bundle.putInt("load_type", loadType);
		bundle.putInt("callback_type", callbackType);
		// NameValuePair is not Parcelable, so each pair is copied into PostParams to travel in the
		// Bundle. When pairs is null, the post key is left out.
		if (pairs != null) {
			int len = pairs.size();
			ArrayList<PostParams> paramLists = new ArrayList<PostParams>();
			for (int i = 0; i < len; i++) {
				NameValuePair node = pairs.get(i);
				paramLists.add(new PostParams(node.getName(), node.getValue()));
			}
			bundle.putParcelableArrayList("post", paramLists);
		}
		intent.putExtras(bundle);
		context.startService(intent);
		// The POST key is built from the URL and the original pairs, not from the copied
		// PostParams.
		return UrlUtils.getPostRegisterString(url, pairs);
	}
}
