/*
 * Drives a headless HtmlUnit browser against the site at baseUrl to turn the user's field notes
 * into posted logs. The constructor logs in, which leaves the field-notes page in fieldNotesPage,
 * and then parses that page's table into fieldNotes. doLogCaches posts each unlogged note through
 * doLogCache. doGetFieldNotes and doLogCache first check the held page's title, so login must
 * succeed first. fnDirtyFlag links these steps: posting marks the held page stale, and the next
 * doGetFieldNotes reloads it.
 */
package cz.peltaza.gc.fnlogger;

import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.FailingHttpStatusCodeException;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.html.HtmlAnchor;
import com.gargoylesoftware.htmlunit.html.HtmlForm;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.gargoylesoftware.htmlunit.html.HtmlSubmitInput;
import com.gargoylesoftware.htmlunit.html.HtmlTable;
import com.gargoylesoftware.htmlunit.html.HtmlTableBody;
import com.gargoylesoftware.htmlunit.html.HtmlTableRow;

import cz.peltaza.gc.fnlogger.model.FieldNote;

import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;

public class GCWorker {

	public static final String version = "0.4.6";
	
	/**
	 * Read once at class load; fieldNotesUrl is appended with no separator, so an overriding value
	 * needs its trailing slash.
	 */
	private static final String baseUrl = System.getProperty("gc.baseUrl", "https://www.geocaching.com/");
	private static final String fieldNotesUrl = baseUrl.concat("my/fieldnotes.aspx");
	private static final String loginFormName = "aspnetForm";
	private static final String usernameInputName = "Username";
	private static final String passwordInputName = "Password";
	private static final String loginSubmitName = "ctl00$ContentBody$btnSignIn";
	private static final String fieldNotesTitle = "Geocaching > Your Profile > Field Notes";
	private static final String fieldNotesXPath = "//table[@class='Table']";
	private static final String anchorXPath = "a";
	private static final String logFormId = "aspnetForm";
	private static final String logFormLog = "ctl00$ContentBody$LogBookPanel1$uxLogInfo";
	private static final String logFormLogType = "ctl00$ContentBody$LogBookPanel1$ddLogType";
	private static final String logSubmitName = "ctl00$ContentBody$LogBookPanel1$btnSubmitLog";
	private static final String logSubmitConfirmName = "ctl00$ContentBody$LogBookPanel1$btnConfirm";
	private static final String successMessageXPath = "//*[@id='ctl00_ContentBody_LogBookPanel1_lblErrorMessage']/p[@class='Success']";
	
	private WebClient webClient;
	private HtmlPage fieldNotesPage;
	/**
	 * Starts true so the first doGetFieldNotes fetches a fresh page.
	 */
	private boolean fnDirtyFlag = true;
	
	/**
	 * doGetFieldNotes clears and refills this list in place, including a list handed in through
	 * setFieldNotes.
	 */
	private LinkedList<FieldNote> fieldNotes = new LinkedList<FieldNote>();
	
	/**
	 * Expects the first form on the fetched page to be the sign-in form, and success to land on
	 * the field-notes title.
	 */
	private void doLogin(String username, String password) {
		try {
			HtmlPage page = webClient.getPage(fieldNotesUrl);
			
			// Username and password
		    HtmlForm loginForm = page.getForms().get(0);
		    loginForm.getInputByName(usernameInputName).setValueAttribute(username);
		    loginForm.getInputByName(passwordInputName).setValueAttribute(password);

		    // Button
		    HtmlSubmitInput button = page.getFirstByXPath("//form/input[@type='submit']");

		    // Submit
		    fieldNotesPage = button.click();
		    // Thrown inside the try, so callers see it as the cause of the outer Unable to log in
		    // exception.
		    if (!fieldNotesPage.getTitleText().trim().equals(fieldNotesTitle)) {
		    	throw new GCLoggerException("Unable to log in." + fieldNotesPage.getTitleText().trim());
		    }
		    // Makes the constructor's following doGetFieldNotes fetch the page once more before
		    // parsing.
		    fnDirtyFlag = true;
		 } catch (Exception e) {
			 throw new GCLoggerException("Unable to log in", e);
		 }
	}
	
	/**
	 * Reads cell 1 for the cache link and name, cell 2 for the date, cell 3 for the type and cell
	 * 4 for the log link; a missing anchor surfaces wrapped.
	 */
	public void doGetFieldNotes() {
		try {
			URL logUrl;
			URL cacheUrl;
			String cacheName = null;
			String logDate = null;
			String logType = null;
			
			if (!fieldNotesPage.getTitleText().trim().equals(fieldNotesTitle)) {
				throw new GCLoggerException("Unable to log in.");
			}
			
			if (fnDirtyFlag) {
				// Update field notes first.
				fieldNotesPage = webClient.getPage(fieldNotesUrl);
			}
			
			HtmlTable fieldNotesTable = fieldNotesPage.getFirstByXPath(fieldNotesXPath);
			
			if (fieldNotesTable == null) {
				throw new GCLoggerException("No Field Notes have been found.");
			}
			
			// Cleared only after the table is found, so a page without it leaves the previous list
			// intact.
			fieldNotes.clear();
			for (final HtmlTableBody tableBody : fieldNotesTable.getBodies()) {
				for (final HtmlTableRow row : tableBody.getRows()) {
					HtmlAnchor cacheAnchor = row.getCell(1).getFirstByXPath(anchorXPath);
					String cacheUrlString = cacheAnchor.getHrefAttribute();
					cacheName = cacheAnchor.getTextContent();
					logDate = row.getCell(2).asText();
					logType = row.getCell(3).asText().trim();
					HtmlAnchor logAnchor = row.getCell(4).getFirstByXPath(anchorXPath);
					// Log hrefs are joined onto baseUrl, while cache hrefs must parse as absolute
					// URLs by themselves, or the whole read fails.
					String logUrlString = baseUrl + logAnchor.getHrefAttribute();
					if (logType.equals("Needs Maintenance")) {
						System.out.println("geocaching.com doesn't support needs maintenance logs");
						continue;
					}
					cacheUrl = new URL(cacheUrlString);
					logUrl = new URL(logUrlString);
					FieldNote fn = new FieldNote(cacheName, logDate, logType, logUrl, cacheUrl);
					fieldNotes.add(fn);
				}
			}
			// Skipped when a row fails, which leaves the rows read so far and a reload pending.
			fnDirtyFlag = false;
		} catch (Exception e) {
			throw new GCLoggerException(e);
		}
	}
	
	/**
	 * An empty list fails at once, and every failure arrives wrapped in a GCLoggerException.
	 */
	public void doLogCaches() {
		try {
			Iterator<FieldNote> i = fieldNotes.iterator();
			if (fieldNotes.isEmpty()) {
				throw new NullPointerException("No caches to log.");
			}
			while (i.hasNext()) {
				FieldNote fn = i.next();
				// The first failing note stops the loop, and later notes stay unlogged.
				// Notes already logged are skipped, so they are not posted twice.
				if (!fn.isLogged()) {
					doLogCache(fn);
				}
			}
			// Changes have been made, so update field notes later.
			fnDirtyFlag = true;
		} catch (Exception e) {
			throw new GCLoggerException(e);
		}
	}
	
	public void doLogCache(FieldNote fn) {
		if (!fieldNotesPage.getTitleText().trim().equals(fieldNotesTitle)) {
			throw new GCLoggerException("Unable to log in.");
		}
		
		// Random wait time (5 to 14 seconds) before each log
		Random rand = new Random();

		try {
			// nextInt(10) yields 0 to 9, so a draw of 3 sleeps (3 + 5) * 1000 = 8000 ms, before
			// every fetch.
			Thread.sleep((rand.nextInt(10) + 5) * 1000);
			HtmlPage page = webClient.getPage(fn.getLogUrl());
			HtmlForm logForm = (HtmlForm) page.getElementById(logFormId);
			// Takes the value the select would submit; -1 is rejected below.
			String logType = logForm.getSelectByName(logFormLogType).getSubmitKeyValuePairs()[0].getValue();
			String log = page.getElementByName(logFormLog).asText();
			if (log.isEmpty()) {
				throw new GCLoggerException("Empty log for cache " + fn.getCacheName() + "!");
			}
			if (logType.equals("-1")) {
				throw new GCLoggerException("Unable to log cache " + fn.getCacheName() + ": wrong log type. Log cache manually and try again.");
			}
			HtmlSubmitInput button = logForm.getInputByName(logSubmitName);
			page = button.click();
			// log type 45 has to be confirmed with another submit button
			if (logType.equals("45")) {
				logForm = (HtmlForm) page.getElementById(logFormId);
				button = logForm.getInputByName(logSubmitConfirmName);
				page = button.click();
			}
			try {
				// No match gives null, so toString throws NullPointerException, reported as
				// unverified, and the note stays unlogged.
				String result = page.getFirstByXPath(successMessageXPath).toString();
				if (result.isEmpty()) {
					throw new GCLoggerException("Unable to log cache " + fn.getCacheName() + ".");
				} else {
					// The held page is stale now, so the next doGetFieldNotes reloads it.
					fn.setLogged(true);
					fnDirtyFlag = true;
				}
			} catch (NullPointerException e) {
				throw new GCLoggerException("Unable to verify log status.", e);
			}
		} catch (InterruptedException e) {
			// Only these checked exceptions are wrapped; runtime failures such as a missing form
			// element propagate unchanged.
			throw new GCLoggerException(e);	
		} catch (FailingHttpStatusCodeException e) {
    		throw new GCLoggerException(e);
		} catch (IOException e) {
			throw new GCLoggerException(e);	
		}
	}

	/**
	 * @return the fieldNotes
	 */
	public LinkedList<FieldNote> getFieldNotes() {
		// Returns the live list, so caller edits reach doLogCaches but are lost at the next
		// doGetFieldNotes.
		return fieldNotes;
	}

	/**
	 * @param fieldNotes the fieldNotes to set
	 */
	public void setFieldNotes(LinkedList<FieldNote> fieldNotes) {
		this.fieldNotes = fieldNotes;
	}

	/**
	 * Login and the first read run here, so construction blocks on the network and throws if
	 * either fails.
	 */
	public GCWorker(String username, String password) {
		fieldNotes = new LinkedList<FieldNote>();
		webClient = new WebClient(BrowserVersion.FIREFOX_17);
		webClient.setCssEnabled(false);
		webClient.setJavaScriptEnabled(false);
		doLogin(username, password);
		doGetFieldNotes();
	}
}
