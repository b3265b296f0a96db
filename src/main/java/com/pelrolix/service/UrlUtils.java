/*
 * Serializes a request's URL, form pairs and GET/POST marker into a JSON string with Gson, and
 * parses such a string back into a UrlParams. PostLoadTask uses the POST form as the key it
 * attaches to every notification.
 */
package com.pelrolix.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UrlUtils {

	/**
	 * Equal url and pairs in the same order give an equal string, which lets the string serve as a
	 * task key; changing the pair order changes the key.
	 */
	public static  String getPostRegisterString(String url,ArrayList<NameValuePair> datas){
		UrlParams params = new UrlParams(url,datas,UrlParams.TYPE_POST);
		Gson gson = new Gson();
		return gson.toJson(params);
	}
	
	/**
	 * postDatas is null here, and Gson by default leaves null fields out of the JSON.
	 */
	public static String getGetRegisterString(String url){
		UrlParams params = new UrlParams(url,null,UrlParams.TYPE_GET);
		Gson gson = new Gson();
		return gson.toJson(params);
	} 
	
	public static UrlParams restoreFromUrlParams(String json){
		// The pairs come back as BasicNameValuePair, the interface having no fields of its own.
		Gson gson = new GsonBuilder().registerTypeAdapter(NameValuePair.class, new JsonDeserializer<NameValuePair>() {
			@Override
			public NameValuePair deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
				return context.deserialize(json, BasicNameValuePair.class);
			}
		}).create();
		UrlParams params = gson.fromJson(json, UrlParams.class);
		return params;
	}
	
	/**
	 * load_type here holds TYPE_GET or TYPE_POST, unrelated to the content and file bits of
	 * PostLoadTask's loadType.
	 */
	public static class UrlParams{
		public static final int TYPE_GET = 0; 
		public static final int TYPE_POST = 1;
		public String url;
		public List<NameValuePair> postDatas; 
		public int load_type;
		public UrlParams(String url, List<NameValuePair> data, int type) {
			this.url = url;
			this.postDatas = data;
			this.load_type = type;
		}
	}
	 
}
