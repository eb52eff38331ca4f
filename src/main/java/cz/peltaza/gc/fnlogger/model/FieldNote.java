/*
 * Holds one field note parsed from the table, with its cache and log links and whether it was
 * posted. The worker creates it and sets the logged flag after a confirmed post. toString builds
 * the displayed line from the getters.
 */
package cz.peltaza.gc.fnlogger.model;

import java.net.URL;

public class FieldNote {
	
	private String cacheName;
	private String logDate;
	private String logType;
	private URL logUrl;
	private URL cacheUrl;
	private boolean logged = false;
	
	public boolean isLogged() {
		return logged;
	}

	/**
	 * Returns a display marker, LOGGED or empty, which toString appends.
	 */
	public String getLogged() {
		if (logged) {
			return "LOGGED";
		} else {
			return "";
		}
	}

	public void setLogged(boolean logged) {
		this.logged = logged;
	}

	public String getCacheName() {
		return cacheName;
	}

	public void setCacheName(String name) {
		cacheName = name;
	}

	public String getLogDate() {
		return logDate;
	}

	public void setLogDate(String date) {
		this.logDate = date;
	}

	public String getLogType() {
		return logType;
	}

	public void setLogType(String type) {
		this.logType = type;
	}

	public URL getCacheUrl() {
		return cacheUrl;
	}

	public void setCacheUrl(URL cacheUrl) {
		this.cacheUrl = cacheUrl;
	}

	public URL getLogUrl() {
		return logUrl;
	}

	public void setLogUrl(URL logUrl) {
		this.logUrl = logUrl;
	}

	@Override
	public String toString() {
		// For example, a posted note reads as its date, its name, its type in parentheses, then
		// LOGGED.
		return getLogDate() + " " + getCacheName() + " (" + getLogType() + ") " + getLogged();
	}

	public FieldNote() {
	}

	public FieldNote(URL logUrl) {
		this.logUrl = logUrl;
	}

	public FieldNote(String cacheName, String logDate, String logType,
			URL logUrl, URL cacheUrl) {
		super();
		this.cacheName = cacheName;
		this.logDate = logDate;
		this.logType = logType;
		this.logUrl = logUrl;
		this.cacheUrl = cacheUrl;
	}
	
	
}
