/*
 * Holds one process-wide snapshot of status and settings values behind a lazily created singleton.
 * Every getter and setter works on the static holder, and clear() replaces it with a fresh record,
 * so every field returns to its default.
 */
package com.ralverio.companionutil;

public class CompanionUtilStoreHttpdStatus {


	/**
	 * The constructor sets nothing, so after creation or clear() every int reads 0 and every
	 * boolean reads false.
	 */
	static final class HttpdStatusInfo {
		public int status;
		public boolean active;
		public int port;				
		public int language;			
		public int summertime;			
		public int dateFormat;			
		public int timeFormat;			
		public int timeZone;			
		public int orientation;	
		public boolean supportZoom;
		public boolean supportHostInformation;
		private HttpdStatusInfo() {
			
		}
	}


	/**
	 * Created together with the first instance by getInstance. Because the constructor is private,
	 * every accessor runs with a non-null holder.
	 */
	private static HttpdStatusInfo holder = null;

	private CompanionUtilStoreHttpdStatus() {
		
	}


	private static void resetHolder(boolean force) {
		if ((force == true) || (holder == null)) {
			holder = new HttpdStatusInfo();
		}
	}

	/**
	 * The lazy creation is not synchronized, so concurrent first calls may each create an instance
	 * and a holder.
	 */
	public static CompanionUtilStoreHttpdStatus getInstance() {
		if(instance == null) {
			instance = new CompanionUtilStoreHttpdStatus();
			resetHolder(false);
		}
		return instance;
	}

	private static CompanionUtilStoreHttpdStatus instance = null;

	protected void clear() {
		resetHolder(true);
	}

	protected int getDateFormat() {
		return holder.dateFormat;
	}

	protected int getLanguage() {
		return holder.language;
	}
	
	protected int getOrientation() {
		return holder.orientation;
	}
	
	protected int getPort() {
		return holder.port;
	}

	protected int getStatus() {
		return holder.status;
	}

	protected int getSummertime() {
		return holder.summertime;
	}
	
	protected int getTimeFormat() {
		return holder.timeFormat;
	}
	
	protected int getTimeZone() {
		return holder.timeZone;
	}

	protected boolean isActive() {
		return holder.active;
	}

	/**
	 * The accessors spelled "Infomation" read and write the supportHostInformation field.
	 */
	protected boolean isSupportHostInfomation() {
		return holder.supportHostInformation;
	}
	
	protected boolean isSupportZoom() {
		return holder.supportZoom;
	}
	
	protected void setActive(boolean active) {
		holder.active = active;
	}
	
	protected void setDateFormat(int dateFormat) {
		holder.dateFormat = dateFormat;
	}

	protected void setLanguage(int language) {
		holder.language = language;
	}

	protected void setOrientation(int orientation) {
		holder.orientation = orientation;
	}

	protected void setPort(int port) {
		holder.port = port;
	}

	protected void setStatus(int status) {
		holder.status = status;
	}

	protected void setSummertime(int summertime) {
		holder.summertime = summertime;
	}

	protected void setSupportHostInfomation(boolean isSupportHostInfomation) {
		holder.supportHostInformation = isSupportHostInfomation;
	}

	protected void setSupportZoom(boolean isSupportZoom) {
		holder.supportZoom = isSupportZoom;
	}

	protected void setTimeFormat(int timeFormat) {
		holder.timeFormat = timeFormat;
	}

	protected void setTimeZone(int tmiezone) {
		holder.timeZone = tmiezone;
	}

}
