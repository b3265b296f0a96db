/*
 * Runs one HTTP GET and routes its body by load type: an APK is streamed to a file, an image is
 * decoded into a Bitmap or written to a file, and text is collected as a UTF-8 string, written to
 * a file, or both. Every outcome is published through LoadObserverable under a key derived from
 * the URL, so listeners can match start, progress, end, error and cancel events to this request.
 * startLoad blocks on the network and reads the whole body. cancelLoad, which may be called from
 * another thread, only sets a flag that the read loops check after each chunk. Files whose path
 * contains .tmp are renamed to a type-specific extension once they are fully written.
 */
package com.pelrolix.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class GetLoadTask extends LoadTask{

	/**
	 * Written by cancelLoad and read by the loading thread; volatile makes the write visible
	 * without locking. Only the constructor sets it false, so once a task is cancelled it stays
	 * cancelled.
	 */
	private volatile boolean isCancel;
	
	private String url;
	/**
	 * Target path for saved output; a null path makes an APK load report an error instead of
	 * writing.
	 */
	private String file_path;
	/**
	 * Bit flags: the file bit and the bits under CONTENT_MASK together choose the handler in
	 * startLoad.
	 */
	private int loadType;
	/**
	 * Sent back with every end event; in loadImage and loadString its exact value also chooses the
	 * branch.
	 */
	private int callbackType;
	/**
	 * Computed once from the URL, so startLoad and cancelLoad publish under the same key.
	 */
	private String notifyString;
	
	public GetLoadTask(String url,String file_path,int loadType,int callbackType){
		isCancel = false;
		this.url = url;
		this.file_path = file_path;
		this.loadType  = loadType;
		this.callbackType = callbackType;
		notifyString = UrlUtils.getGetRegisterString(url);
	}
	
	/**
	 * Blocking, so it must run off the UI thread. A non-200 status or a missing entity is reported
	 * as an error before any byte is read. A content type outside the handled cases falls to
	 * default and finishes with no end or error event.
	 */
	public void startLoad() {
		LoadObserverable.getInstall().notifyLoadStart(notifyString);
		HttpClient client  = CustomerHttpClient.getHttpClient();
		HttpGet httpGet = new HttpGet(url);
		try {
			HttpResponse response = client.execute(httpGet);
			// A cancel that arrives while the request is in flight drops the response unread and
			// sends nothing further, because cancelLoad has already sent its own event.
			if(isCancel)
				return;
			int code = response.getStatusLine().getStatusCode();
			if(code!=HttpStatus.SC_OK){
				LoadObserverable.getInstall().notifyLoadError(notifyString, new Exception("Response error code "+code));
				return;
			}
			HttpEntity entity = response.getEntity();
			if(entity==null){
				LoadObserverable.getInstall().notifyLoadError(notifyString, new Exception("Response entity is null"));
				return;
			}
			// 0x10：存文件；低4位：1 apk，2 图片，4 字符串
			boolean isSaveFile = (loadType&TYPE_FILE)!=0;
			switch (loadType&CONTENT_MASK) {
			case TYPE_APK:
				// APKs are only ever streamed to disk, so a request without the file bit or
				// without a path fails here before reading.
				if(!isSaveFile||file_path==null)
					LoadObserverable.getInstall().notifyLoadError(notifyString, new Exception("only can load apk in file"));
				else
					loadApk(entity);
				break;
			case TYPE_PNG:
			case TYPE_JPEG:
				loadImage(entity,isSaveFile);
				break;
			case TYPE_STRING:
				loadString(entity,isSaveFile);
				break;
			default:
				break;
			}
			
		} catch (ClientProtocolException e) {
			LoadObserverable.getInstall().notifyLoadError(notifyString, e);
			e.printStackTrace();
		} catch (IOException e) {
			LoadObserverable.getInstall().notifyLoadError(notifyString, e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Only sets the flag; the cancel event goes out at once, while the loader stops at its next
	 * chunk boundary after writing that chunk.
	 */
	public void cancelLoad() {
		isCancel = true;
		LoadObserverable.getInstall().notifyLoadCancel(notifyString);
	}

	/**
	 * Copies the body to file_path in 8192-byte chunks and sends a progress event after each
	 * chunk.
	 */
	private void loadApk(HttpEntity entity) {
		InputStream inputStream = null;
		long len = entity.getContentLength();
		File file = new File(file_path);
		int r = 0;
		long total =0;
		byte[] buffer = new byte[8192];
		FileOutputStream fileOutputStream = null;
		try {
			inputStream = entity.getContent();
			fileOutputStream = new FileOutputStream(file);
			while((r=inputStream.read(buffer))!=-1){
				fileOutputStream.write(buffer,0,r);
				total+=r;
				if(isCancel){
					file.delete();
					return;
				}
				// Worked example: 4096 bytes read of a 16384-byte Content-Length gives
				// 4096*100/16384 = 25. An unknown (-1) or zero length keeps progress at 0. The
				// product is computed in long, so large files do not overflow.
				int per = len > 0 ? (int) (total*100/len) : 0;
				LoadObserverable.getInstall().notifyLoadProgress(notifyString, per);
				
			}
			String path = file.getAbsolutePath();
			// Only the last .tmp is cut: dl/app.tmp becomes dl/app.apk, and dl/x.tmp.part becomes
			// dl/x.apk. The end event carries the renamed file; a path without .tmp is reported as
			// written.
			if(path.lastIndexOf(".tmp") != -1){
				File f = new File(path.substring(0, path.lastIndexOf(".tmp"))+ ".apk");
				file.renameTo(f);
				file.delete();
				LoadObserverable.getInstall().notifyLoadEnd(notifyString,f,callbackType);
			}else{
				LoadObserverable.getInstall().notifyLoadEnd(notifyString,file,callbackType);
			}
		} catch (IOException e) {
			e.printStackTrace();
			LoadObserverable.getInstall().notifyLoadError(notifyString, e);
		}finally{
			if(inputStream!=null){
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
					LoadObserverable.getInstall().notifyLoadError(notifyString, e);
				}
			}
			if(fileOutputStream!=null){
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
				
		}
	}
	
	/**
	 * Chooses a branch from isSaveFile and the exact callbackType; a callbackType that no case
	 * lists produces no end or error event.
	 */
	private void loadImage(HttpEntity entity,boolean isSaveFile){
		InputStream inputStream = null;
		long len = entity.getContentLength();
		int r = 0;
		long total =0;
		byte[] buffer = new byte[8192];
		FileOutputStream fileOutputStream = null;
		try {
			inputStream = entity.getContent();
			if(isSaveFile){
				File file = new File(file_path);
				fileOutputStream = new FileOutputStream(file);
				String path = file.getAbsolutePath();
				// Values 2 and 3 decode the whole stream and re-encode the Bitmap at quality 100,
				// so the saved bytes are the re-compressed image and not the downloaded ones.
				// Values 18 and 19 copy the raw bytes with progress and cancel checks.
				switch (callbackType) {
				case 2:
				case 3:
					String endFix = null;
					// The format comes from callbackType's content bits, not loadType's. Listeners
					// get two end events on this path: first the Bitmap, then the File.
					switch (callbackType & CONTENT_MASK) {
					case TYPE_JPEG:
						endFix = ".jpg";
						Bitmap b = BitmapFactory.decodeStream(inputStream);
						// BitmapFactory returns null for undecodable data; throwing turns that
						// into the error event below.
						if(b==null)
							throw new IOException("Response is not an image");
						b.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
						LoadObserverable.getInstall().notifyLoadEnd(notifyString,b,callbackType);
						break;
					case TYPE_PNG:
						endFix = ".png";
						Bitmap b1 = BitmapFactory.decodeStream(inputStream);
						if(b1==null)
							throw new IOException("Response is not an image");
						b1.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
						LoadObserverable.getInstall().notifyLoadEnd(notifyString,b1,callbackType);
						break;
					}
					if(path.lastIndexOf(".tmp") != -1){
						File f = new File(path.substring(0, path.lastIndexOf(".tmp"))+ endFix);
						file.renameTo(f);
						file.delete();
						LoadObserverable.getInstall().notifyLoadEnd(notifyString,f,callbackType);
					}else{
						LoadObserverable.getInstall().notifyLoadEnd(notifyString,file,callbackType);
					}
					break;
				case 19:
				case 18:
					while((r=inputStream.read(buffer))!=-1){
						fileOutputStream.write(buffer,0,r);
						total+=r;
						if(isCancel){
							file.delete();
							return;
						}
						int per = len > 0 ? (int) (total*100/len) : 0;
						LoadObserverable.getInstall().notifyLoadProgress(notifyString, per);
						
					}
					fileOutputStream.flush();
					String endFix1 = null;
					if(path.lastIndexOf(".tmp") != -1){
						// The extension comes from callbackType's content bits, the same way as in
						// the decode branch.
						switch (callbackType & CONTENT_MASK) {
						case TYPE_JPEG:
							endFix1 = ".jpg";
							break;
						case TYPE_PNG:
							endFix1 = ".png";
							break;
						}
						File f = new File(path.substring(0, path.lastIndexOf(".tmp"))+ endFix1);
						file.renameTo(f);
						file.delete();
						LoadObserverable.getInstall().notifyLoadEnd(notifyString,f,callbackType);
					}else{
						LoadObserverable.getInstall().notifyLoadEnd(notifyString,file,callbackType);
					}
					break;
				}
	
			}else{
				// Without a file, only the decode values produce a result; any other callbackType
				// ends with no event.
				switch (callbackType) {
				case 2:
				case 3:
					Bitmap b = BitmapFactory.decodeStream(inputStream);
					if(b==null)
						throw new IOException("Response is not an image");
					LoadObserverable.getInstall().notifyLoadEnd(notifyString,b,callbackType);
					break;
				default:
					break;
				}
			}
		} catch (IOException e) {
			LoadObserverable.getInstall().notifyLoadError(notifyString, e);
		}finally{
			if(inputStream!=null){
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(fileOutputStream!=null){
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
				
		}
	}
	
	/**
	 * Without isSaveFile the body becomes a String. With it, callbackType 20 only saves the body
	 * to a file, and 4 both saves it and returns the decoded text.
	 */
	private void loadString(HttpEntity entity,boolean isSaveFile){
		InputStream inputStream = null;
		long len = entity.getContentLength();
		int r = 0;
		long total =0;
		byte[] buffer = new byte[8192];
		FileOutputStream fileOutputStream = null;
		try {
			inputStream = entity.getContent();
			String info = null;
			if(!isSaveFile){
				// 长度未知时使用默认容量
				ByteArrayOutputStream baos = len > 0 ? new ByteArrayOutputStream((int)len) : new ByteArrayOutputStream();
				while((r=inputStream.read(buffer))!=-1){
					baos.write(buffer,0,r);
					total+=r;
					// This branch has no file to remove, and cancelLoad has already sent the
					// cancel event, so it just returns.
					if(isCancel){
						return;
					}
					int per = len > 0 ? (int) (total*100/len) : 0;
					LoadObserverable.getInstall().notifyLoadProgress(notifyString, per);
					
				}
				baos.flush();
				// The bytes are always decoded as UTF-8; the charset declared by the response is
				// not consulted.
				info = new String(baos.toByteArray(), "UTF-8");
				LoadObserverable.getInstall().notifyLoadEnd(notifyString,info,callbackType);
			}else{
				File file = new File(file_path);
				fileOutputStream = new FileOutputStream(file);
				String path = file.getAbsolutePath();
				switch (callbackType) {
				case 20:
					while ((r = inputStream.read(buffer)) != -1) {
						fileOutputStream.write(buffer, 0, r);
						total += r;
						if (isCancel) {
							file.delete();
							return;
						}
						int per = len > 0 ? (int) (total * 100 / len) : 0;
						LoadObserverable.getInstall().notifyLoadProgress(
								notifyString, per);

					}

					fileOutputStream.flush();

					if (path.lastIndexOf(".tmp") != -1) {
						File f = new File(path.substring(0, path.lastIndexOf(".tmp"))+ ".txt");
						file.renameTo(f);
						file.delete();
						LoadObserverable.getInstall().notifyLoadEnd(notifyString, f,
								callbackType);
					} else {
						LoadObserverable.getInstall().notifyLoadEnd(notifyString, file,
								callbackType);
					}
					break;
				case 4:
					// Each chunk goes both to the file and to memory, so the caller gets the text
					// without reading the file back.
					ByteArrayOutputStream baos = len > 0 ? new ByteArrayOutputStream(
							(int)len) : new ByteArrayOutputStream();
					while ((r = inputStream.read(buffer)) != -1) {
						fileOutputStream.write(buffer, 0, r);
						baos.write(buffer, 0, r);
						total += r;
						if (isCancel) {
							file.delete();
							return;
						}
						int per = len > 0 ? (int) (total * 100 / len) : 0;
						LoadObserverable.getInstall().notifyLoadProgress(
								notifyString, per);

					}
					fileOutputStream.flush();
					baos.flush();
					String data = new String(baos.toByteArray(), "UTF-8");
					// The file is renamed to .txt as in case 20, but the end event carries the
					// decoded String, not the File.
					if (path.lastIndexOf(".tmp") != -1) {
						file.renameTo(new File(path.substring(0, path.lastIndexOf(".tmp"))+ ".txt"));
						file.delete();

					}
					LoadObserverable.getInstall().notifyLoadEnd(notifyString, data,
								callbackType);
					break;
				}
	
			}
			
		} catch (IOException e) {
			LoadObserverable.getInstall().notifyLoadError(notifyString, e);
		}finally{
			if(inputStream!=null){
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(fileOutputStream!=null){
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
				
		}
	}

	
}
