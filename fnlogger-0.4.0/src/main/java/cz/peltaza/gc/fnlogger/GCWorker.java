package cz.peltaza.gc.fnlogger;

import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.FailingHttpStatusCodeException;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.html.HtmlAnchor;
import com.gargoylesoftware.htmlunit.html.HtmlForm;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.gargoylesoftware.htmlunit.html.HtmlSelect;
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
	public static final String version = "0.4.0";
	
	// URL strings for field notes & geocaching.com login page
	private static final String baseUrl = "https://www.geocaching.com/";
	private static final String fieldNotesUrl = baseUrl.concat(
			"my/fieldnotes.aspx");

	// Login form field names
	private static final String loginFormName = "aspnetForm";
	private static final String usernameInputName = "ctl00$SiteContent$tbUsername";
	private static final String passwordInputName = "ctl00$SiteContent$tbPassword";
	private static final String loginSubmitName = "ctl00$SiteContent$btnSignIn";
	
	// XPath, name and title parameters
	private static final String fieldNotesTitle = "Geocaching > Your Profile > Field Notes";
	private static final String fieldNotesXPath = "//table[@class='Table']";
	private static final String anchorXPath = "a";
	private static final String logFormName = "aspnetForm";
	private static final String logFormLogType = "ctl00$ContentBody$LogBookPanel1$ddLogType";
	private static final String logSubmitName = "ctl00$ContentBody$LogBookPanel1$LogButton";
	private static final String successMessageXPath = "//*[@id='ctl00_ContentBody_LogBookPanel1_lblErrorMessage']/p[@class='Success']";
	
	// Statuses & markers
	private boolean fnDirtyFlag = true;  // If true, fetch Field Notes from GC.com
	
	// Field Notes list
	private LinkedList<FieldNote> fieldNotes = new LinkedList<FieldNote>();
	
	// Web client
	private WebClient webClient;
	
	// Page objects
	private HtmlPage fieldNotesPage;
	
	/* Private methods */

	// Login procedure
	private void doLogin(String username, String password) {

		try {
			HtmlPage page = webClient.getPage(fieldNotesUrl);
			HtmlForm loginForm = page.getFormByName(loginFormName);
			loginForm.getInputByName(usernameInputName).setValueAttribute(username);
			loginForm.getInputByName(passwordInputName).setValueAttribute(password); 
			HtmlSubmitInput button = loginForm.getInputByName(loginSubmitName);
			fieldNotesPage = button.click();
			// A wrong title means the sign-in form returned some other page, usually bad
			// credentials.
			if (!fieldNotesPage.getTitleText().trim().equals(fieldNotesTitle)) {
				throw new GCLoggerException("Unable to log in.");
			}
			fnDirtyFlag = true;
		} catch (Exception e) {
			// This also catches the exception thrown just above, so a failed title check is
			// wrapped a second time.
			throw new GCLoggerException("Unable to log in", e);
		}
		
	}
	
	/* Public methods */

	// Get Field Notes
	public void doGetFieldNotes() {
		try {
			// The title check stands in for "still logged in"; it tests the page held from the
			// last login or fetch, before any refetch.
			if (fieldNotesPage.getTitleText().trim().equals(fieldNotesTitle)) {				
				// If dirty flag is set to true (which is after log in or after new caches were logged), get the page from the server.
				// If false, the page already contains the current data and doesn't need to be loaded again.
				if (fnDirtyFlag) {
					// Only a dirty flag triggers a new request; otherwise the table is read from
					// the page already held.
					fieldNotesPage = webClient.getPage(fieldNotesUrl);
				}
				HtmlTable fieldNotesTable = fieldNotesPage.getFirstByXPath(fieldNotesXPath);
				if (fieldNotesTable == null) {
					throw new GCLoggerException("No Field Notes have been found.");
				}
				fieldNotes.clear();
				for (HtmlTableBody body : fieldNotesTable.getBodies()) {
					for (HtmlTableRow row : body.getRows()) {
						// Get cache anchor element and extract URL & name
						HtmlAnchor cacheAnchor = row.getCell(1).getFirstByXPath(anchorXPath);
						String cacheUrlString = cacheAnchor.getHrefAttribute();
						String cacheName = cacheAnchor.getTextContent();
						// Get data from other cells
						String logDate = row.getCell(2).asText();
						String logType = row.getCell(3).asText().trim();
						HtmlAnchor logAnchor = row.getCell(4).getFirstByXPath(anchorXPath);
						// The log href is joined to baseUrl as is, so it must be relative with no
						// leading slash, or the URL gets a double slash.
						String logUrlString = baseUrl.concat(logAnchor.getHrefAttribute());
						URL cacheUrl = new URL(cacheUrlString);
						URL logUrl = new URL(logUrlString);						
						// Save the data to Field Note list					
						FieldNote fn = new FieldNote(cacheName, logDate, logType, logUrl, cacheUrl);
						fieldNotes.add(fn);
					}
				}
				// Cleared only after every row parsed, so a failure part way leaves the next call
				// refetching.
				fnDirtyFlag = false;
			} else {
				throw new GCLoggerException("Unable to log in.");
			}
		} catch (Exception e) {
			throw new GCLoggerException(e);
		}
	}

	// Log new caches
	public void doLogCaches() {	
		try {
			Iterator<FieldNote> i = fieldNotes.iterator();
			// An empty list is reported as an error before any cache is logged.
			if (fieldNotes.isEmpty()) {
				throw new NullPointerException("No caches to log.");
			}
			while (i.hasNext()) {
				FieldNote fn = i.next();
				// Notes already logged are skipped, so they are not posted twice.
				if (!fn.isLogged()) {
					doLogCache(fn);
				}
			}
			// Marks the held page stale so the next fetch reloads the list after logging.
			fnDirtyFlag = true;
		} catch (Exception e) {
			throw new GCLoggerException(e);
		}	
	}
	
	// Log a specific cache
	public void doLogCache(FieldNote fn) {
		if (!fieldNotesPage.getTitleText().trim().equals(fieldNotesTitle)) {
			throw new GCLoggerException("Unable to log in.");
		}
		Random rand = new Random();
		try {
			// Wait some time
			Thread.sleep((rand.nextInt(10) + 5) * 1000);
			// Load log page
			HtmlPage page = webClient.getPage(fn.getLogUrl());
			HtmlForm logForm = page.getFormByName(logFormName);			// Get the form that we are dealing with and it's elements.
			HtmlSelect logType = logForm.getSelectByName(logFormLogType);	// Select log type
			// The first submitted key/value pair is the selected log type; "-1" means the page
			// preselected no usable type for this field note, so the entry is rejected before
			// anything is submitted.
			if (logType.getSubmitKeyValuePairs()[0].getValue().equals("-1")) {
				throw new GCLoggerException("Unable to log cache " + fn.getCacheName()
						+ ": wrong log type. Log cache manually and try again.");
			}
			HtmlSubmitInput button = logForm.getInputByName(logSubmitName);	// Get the "Log entry" button and click it
			page = button.click();
			// Verify log status
			try {
				// getFirstByXPath returns null when no success paragraph is present, so a missing
				// message surfaces as the NullPointerException caught below rather than through
				// the isEmpty check.
				if ((page.getFirstByXPath(successMessageXPath).toString().isEmpty())) {
					throw new GCLoggerException("Unable to log cache " + fn.getCacheName() + ".");
				}
				fn.setLogged(true);
				// The held page is stale now, so the next doGetFieldNotes reloads it.
				fnDirtyFlag = true;
			} catch (NullPointerException e) {
				throw new GCLoggerException("Unable to verify log status.", e);
			}
		} catch (InterruptedException e) {
			throw new GCLoggerException(e);
		} catch (FailingHttpStatusCodeException e) {
			throw new GCLoggerException(e);
		} catch (IOException e) {
			throw new GCLoggerException(e);
		}	
	}
	
	// Getter/setter methods

	public LinkedList<FieldNote> getFieldNotes() {
		return fieldNotes;
	}
	
	public void setFieldNotes(LinkedList<FieldNote> fieldNotes) {
		// Stores the caller's list itself; later changes on either side are shared.
		this.fieldNotes = fieldNotes;
	}
	
	// Constructor

	public GCWorker(String username, String password) {
		fieldNotes = new LinkedList<FieldNote>();
		webClient = new WebClient(BrowserVersion.FIREFOX_3);
		// The forms are submitted directly, without running page scripts.
		webClient.setJavaScriptEnabled(false);
		// Login must come first: doGetFieldNotes reads the page it leaves in fieldNotesPage.
		doLogin(username, password);
		doGetFieldNotes();
	}
}
