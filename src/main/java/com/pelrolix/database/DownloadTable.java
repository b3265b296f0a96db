package com.pelrolix.database;

public class DownloadTable {
	/**
	 * These names feed both the CREATE statement and the inserts. Renaming one changes new
	 * databases only, because existing files keep their columns while the version stays 1.
	 */
	public static final class TableDownloadHistory {
		// table name
		public static final String TABLE_NAME = "download_history";
		// table colum
		public static final String ID = "_id";
		/**
		 * including http url and params
		 */
		public static final String URLPARAMS = "url_params";
		/**
		 * 本地存储位置
		 */
		public static final String LOCAL_DIR = "local_dir";
		/**
		 * 内容类型 0：String 1:apk 2:png 3:jpeg 4:video
		 */
		public static final String CONTENT_TYPE = "content_type";
		// 内容类型
		public static final int CONTENT_STRING = 0;
		/**
		 * Codes stored in the content_type column.
		 */
		public static final int CONTENT_APK = 1;
		public static final int CONTENT_IMAGE_PNG = 2;
		public static final int CONTENT_IMAGE_JPEG = 3;
		public static final int CONTENT_VIDEO = 4;

		/**
		 * 下载时间
		 */
		public static final String LOAD_TIME = "time";
		/**
		 * 文件大小
		 */
		public static final String SIZE = "size";
		/**
		 * 备注
		 */
		public static final String DESCRIPTION = "description";
	}

}
