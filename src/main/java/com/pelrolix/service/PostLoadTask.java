/*
 * Runs one HTTP POST with the form pairs as a UTF-8 body, then turns the response into an APK
 * file, an image or a string. Start, progress, end, error and cancel events all go to the observer
 * from LoadObserverable.getInstall(), each carrying one key string. startLoad builds and runs the
 * request and checks the status and entity. It then hands off to loadApk, loadImage or loadString
 * by the content bits of loadType, and the file bit decides whether the result is saved to
 * file_path or kept in memory. Inside loadImage and loadString, the branch taken follows
 * callbackType. cancelLoad may run on another thread and sets a flag that the read loops poll
 * after each chunk.
 */
package com.pelrolix.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.protocol.HTTP;

/**
 * post请求
 * @ClassName: PostLoadTask
 */
public class PostLoadTask extends LoadTask{

	/**
	 * Form pairs sent as the request body; null sends the POST with no entity.
	 */
	private ArrayList<NameValuePair> datas;
	/**
	 * Holds both the file bit and the content type; it is read only in startLoad.
	 */
	private int loadType;
	/**
	 * Passed back with every end notification, and in loadImage and loadString it is compared
	 * directly with literal numbers to choose the branch.
	 */
	private int callbackType;
	private String url;
	/**
	 * Target for file output. A path containing .tmp is renamed on completion to the same stem
	 * with a matching extension, for example /d/a.tmp becomes /d/a.apk.
	 */
	private String file_path;
	/**
	 * Built once from url and datas, so every notification of this task carries the same key.
	 */
	private String notifyString;
	/**
	 * Volatile so that a flag set by cancelLoad on another thread is seen by the read loops.
	 */
	private volatile boolean isCancel;
	
	public PostLoadTask(String url, String path, ArrayList<NameValuePair> datas,int load_type, int callbackType)
	{
		this.url = url;
		this.file_path = path;
		this.datas = datas;
		this.callbackType = callbackType;
		loadType = load_type;
		notifyString = UrlUtils.getPostRegisterString(url, datas);			
	}
	
	@Override
	public void startLoad() {
		// Start is announced before the URL is checked, so a listener can receive start followed
		// directly by error.
		LoadObserverable.getInstall().notifyLoadStart(notifyString);
		HttpClient httpClient = CustomerHttpClient.getHttpClient();
		HttpPost post;
		try{
			// The HttpPost constructor rejects a malformed URI with IllegalArgumentException,
			// which is reported as a load error.
			post = new HttpPost(url);
		}catch (IllegalArgumentException e) {
			LoadObserverable.getInstall().notifyLoadError(notifyString,e);
			return;
		}
		try {
			if (datas != null) {
				post.setEntity(new UrlEncodedFormEntity(datas, HTTP.UTF_8));
			}
		} catch (UnsupportedEncodingException e) {
			LoadObserverable.getInstall().notifyLoadError(notifyString,e);
			e.printStackTrace();
			return;
		}
		
		HttpResponse response;
		try {
			// execute blocks until the response arrives, so a cancel during the call is noticed
			// only afterwards; the response is then dropped with no further notification.
			response = httpClient.execute(post);
			if(!isCancel){
				int code = response.getStatusLine().getStatusCode();
				// Any status other than 200, including other 2xx codes such as 204, is reported as
				// an error.
				if(code!=HttpStatus.SC_OK){
					LoadObserverable.getInstall().notifyLoadError(notifyString, new Exception("Response error code"+code));
					return;
				}
				HttpEntity entity = response.getEntity();
				if(entity==null){
					LoadObserverable.getInstall().notifyLoadError(notifyString, new Exception("Response entity is null"));
					return;
				}
				
				// bit 0x10 selects saving to a file, the low nibble selects the content type
				boolean toFile = (loadType&TYPE_FILE)!=0;
				switch(loadType&CONTENT_MASK){
					case TYPE_APK:{
						// An APK needs both the file bit and a non-null path; in-memory APK loads
						// are refused.
						if (toFile&&file_path != null) {
							loadApk(entity);
						}
						else {
							LoadObserverable.getInstall().notifyLoadError(notifyString, new Exception("only can load apk in file"));
						}
						break;
					}	
					case TYPE_PNG:
					case TYPE_JPEG:{
						loadImage(entity,toFile);
						break;						
					}
					case TYPE_STRING:{
						loadString(entity,toFile);
						break;
					}
					// Any other content type produces neither an end nor an error notification.
					default:
						break;
				}
			}
		} catch (ClientProtocolException e) {
			LoadObserverable.getInstall().notifyLoadError(notifyString, e);
			e.printStackTrace();
		} catch (IOException e) {
			LoadObserverable.getInstall().notifyLoadError(notifyString, e);
			e.printStackTrace();
		}
		

	}

	@Override
	public void cancelLoad() {
		// Only raises the flag and notifies; it does not abort the HTTP call in progress.
		isCancel = true;
		LoadObserverable.getInstall().notifyLoadCancel(notifyString);
	}

	private void loadApk(HttpEntity entity){
		// getContentLength is -1 when unknown, in which case progress stays at 0.
		long total = entity.getContentLength();
		InputStream is = null;
		OutputStream os = null;
		File file = new File(file_path);
		long soFar = 0;
		try {
			is = entity.getContent();
			os = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
				soFar += len;
				// The check runs after each chunk is written; on cancel the partial file is
				// deleted and no end notification is sent, while the finally block still closes
				// both streams.
				if(isCancel){
					file.delete();
					return;
				}
				// Example: 4096 bytes of a total of 16384 gives 409600 / 16384 = 25; multiplying
				// before dividing keeps small fractions from truncating to 0.
				int percent = total > 0 ? (int) (soFar * 100 / total) : 0;
				LoadObserverable.getInstall().notifyLoadProgress(notifyString,percent);
			}
			String name = file.getAbsolutePath();
			// lastIndexOf finds .tmp anywhere in the path, and everything from it on is replaced,
			// so /d/x.tmp becomes /d/x.apk; the end notification carries the renamed File.
			if(name.lastIndexOf(".tmp")!=-1){
				File t_file = new File(name.substring(0,name.lastIndexOf(".tmp"))+".apk");
				file.renameTo(t_file);
				file.delete();
				LoadObserverable.getInstall().notifyLoadEnd(notifyString,t_file,callbackType);
			}else{
				LoadObserverable.getInstall().notifyLoadEnd(notifyString,file,callbackType);
			}
		} catch (IOException e) {
			LoadObserverable.getInstall().notifyLoadError(notifyString, e);
			e.printStackTrace();
		}finally{
			if(is!=null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(os!=null){
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void loadImage(HttpEntity entity,boolean output_file){
		
		long total= entity.getContentLength();
		InputStream is = null;
		OutputStream os = null;
		try{
			is = entity.getContent();
			byte[] buffer = new byte[8192];
			int len;
			long soFar = 0;
			if(output_file){
				File file = new File(file_path);
				String name;
				os = new FileOutputStream(file);
				// Here the branch follows callbackType, not loadType. 18 and 19 (0x12, 0x13) copy
				// the raw bytes with progress. 2 and 3 decode and re-encode as PNG or JPEG quality
				// 100, with no progress or cancel check.
				switch(callbackType){
					case 18:
					case 19: {
						while ((len = is.read(buffer)) != -1) {
							os.write(buffer, 0, len);
							soFar += len;
							if(isCancel){
								file.delete();
								return;
							}
							int percent = total > 0 ? (int) (soFar * 100 / total) : 0;
							LoadObserverable.getInstall().notifyLoadProgress(notifyString,percent);
						}
						os.flush();
						name = file.getAbsolutePath();
						if(name.lastIndexOf(".tmp")!=-1){
							String suffix = null;
							// The extension follows the content bits of callbackType, so 18 gives
							// .png and 19 gives .jpg, matching the literal cases above.
							switch(callbackType&CONTENT_MASK){
								case TYPE_PNG:
									suffix = ".png";
									break;
								case TYPE_JPEG:
									suffix = ".jpg";
									break;
							}
							File t_file = new File(name.substring(0,name.lastIndexOf(".tmp"))+suffix);
							file.renameTo(t_file);
							file.delete();
							LoadObserverable.getInstall().notifyLoadEnd(notifyString,t_file,callbackType);
						}else{
							LoadObserverable.getInstall().notifyLoadEnd(notifyString,file,callbackType);
						}
						break;
					}
					case 2: {
						name = file.getAbsolutePath();
						// decodeStream returns null when the bytes are not a decodable image;
						// throwing IOException routes that case to the shared error notification
						// in the catch.
						Bitmap bitmap = BitmapFactory.decodeStream(is);
						if(bitmap==null)
							throw new IOException("Response is not an image");
						// The file holds the re-encoded bitmap, not the bytes the server sent.
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
						// This path sends two end notifications: first the Bitmap, then the File.
						LoadObserverable.getInstall().notifyLoadEnd(notifyString,bitmap,callbackType);
						if(name.lastIndexOf(".tmp")!=-1){
							File t_file = new File(name.substring(0,name.lastIndexOf(".tmp"))+".png");
							file.renameTo(t_file);
							file.delete();
							LoadObserverable.getInstall().notifyLoadEnd(notifyString,t_file,callbackType);
						}else{
							LoadObserverable.getInstall().notifyLoadEnd(notifyString,file,callbackType);
						}
						break;
					}
					case 3: {
						name = file.getAbsolutePath();
						Bitmap bitmap = BitmapFactory.decodeStream(is);
						if(bitmap==null)
							throw new IOException("Response is not an image");
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
						LoadObserverable.getInstall().notifyLoadEnd(notifyString,bitmap,callbackType);
						if(name.lastIndexOf(".tmp")!=-1){
							File t_file = new File(name.substring(0,name.lastIndexOf(".tmp"))+".jpg");
							file.renameTo(t_file);
							file.delete();
							LoadObserverable.getInstall().notifyLoadEnd(notifyString,t_file,callbackType);
						}else{
							LoadObserverable.getInstall().notifyLoadEnd(notifyString,file,callbackType);
						}
						break;
					}
				}
			} else {
				// In memory, 2 and 3 both just decode and deliver the Bitmap; any other
				// callbackType sends nothing.
				switch(callbackType){
					case 2: {
						Bitmap bitmap = BitmapFactory.decodeStream(is);
						if(bitmap==null)
							throw new IOException("Response is not an image");
						LoadObserverable.getInstall().notifyLoadEnd(notifyString,bitmap,callbackType);
						break;
					}
					case 3: {
						Bitmap bitmap = BitmapFactory.decodeStream(is);
						if(bitmap==null)
							throw new IOException("Response is not an image");
						LoadObserverable.getInstall().notifyLoadEnd(notifyString,bitmap,callbackType);
						break;
					}
				}
			}
		}catch (IOException e) {
			LoadObserverable.getInstall().notifyLoadError(notifyString, e);
		}finally {
			if(is!=null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(os!=null){
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void loadString(HttpEntity entity,boolean output_file){
		InputStream is = null;
		long total = entity.getContentLength();
		OutputStream os = null;
		try {
			is = entity.getContent();
			long soFar = 0;
			byte[] buffer = new byte[8192];
			if(!output_file){
				// content length is -1 when the server does not send it
				ByteArrayOutputStream swapStream = new ByteArrayOutputStream(total > 0 && total < 8192 ? (int)total : 8192);
				int len;
				while ((len = is.read(buffer)) != -1) {
					swapStream.write(buffer, 0, len);
					soFar += len;
					if(isCancel){
						// On cancel the bytes read so far are dropped and no end notification is
						// sent.
						is.close();
						return;
					}
					int percent = total > 0 ? (int) (soFar * 100 / total) : 0;
					LoadObserverable.getInstall().notifyLoadProgress(notifyString,percent);
				}
				swapStream.flush();
				// The body is decoded as UTF-8 whatever charset the response declares.
				String s = new String(swapStream.toByteArray(),HTTP.UTF_8);
				swapStream.close();
				LoadObserverable.getInstall().notifyLoadEnd(notifyString,s,callbackType);
				return;
			}
			File file = new File(file_path);
			os = new FileOutputStream(file);
			// 20 saves the body and notifies with the File; 4 saves it and notifies with the text
			// as a String; any other value creates the file, reads nothing and notifies nothing.
			switch (callbackType) {
				case 20: {
					int len;
					while ((len = is.read(buffer)) != -1) {
						os.write(buffer, 0, len);
						soFar += len;
						if (isCancel) {
							is.close();
							os.close();
							file.delete();
							return;
						}
						int percent = total > 0 ? (int) (soFar * 100 / total) : 0;
						LoadObserverable.getInstall().notifyLoadProgress(notifyString,percent);
					}
					os.flush();
					String name = file.getAbsolutePath();
					if (name.lastIndexOf(".tmp") != -1) {
						File t_file = new File(name.substring(0, name.lastIndexOf(".tmp")) + ".txt");
						file.renameTo(t_file);
						file.delete();
						LoadObserverable.getInstall().notifyLoadEnd(notifyString,t_file,callbackType);
					} else {
						LoadObserverable.getInstall().notifyLoadEnd(notifyString,file,callbackType);
					}
					break;
				}
				case 4: {
					// Each chunk goes both to the file and to this buffer, so the text is
					// available without reading the file back.
					ByteArrayOutputStream swap = new ByteArrayOutputStream(total > 0 && total < 8192 ? (int)total : 8192);
					int len;
					while ((len = is.read(buffer)) != -1) {
						os.write(buffer, 0, len);
						swap.write(buffer, 0, len);
						soFar += len;
						if (isCancel) {
							is.close();
							os.close();
							file.delete();
							return;
						}
						int percent = total > 0 ? (int) (soFar * 100 / total) : 0;
						LoadObserverable.getInstall().notifyLoadProgress(notifyString,percent);

					}
					os.flush();
					swap.flush();
					String name = file.getAbsolutePath();
					String s = new String(swap.toByteArray(),HTTP.UTF_8);
					if (name.lastIndexOf(".tmp") != -1) {
						File t_file = new File(name.substring(0, name.lastIndexOf(".tmp")) + ".txt");
						file.renameTo(t_file);
						file.delete();
					}
					// The end notification carries the String, even when the file has been renamed
					// to .txt.
					LoadObserverable.getInstall().notifyLoadEnd(notifyString,s,callbackType);
				}
				default:
			}
		} catch (IOException e) {
			LoadObserverable.getInstall().notifyLoadError(notifyString, e);
		} finally {
			if(is!=null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(os!=null){
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
}
