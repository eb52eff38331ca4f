/*
 * Checks GCWorker's sign-in, listing and logging rules against a SiteStub that is started before
 * each test and stopped after it. The stub reads three notes from a temporary file: GC100 with
 * empty text, GC200 with a type the stub's form does not offer, and GC300 of type Needs
 * Maintenance. Each test signs in and then asserts on the worker's list or on the stub's logged
 * records.
 */
package cz.peltaza.gc.fnlogger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cz.peltaza.gc.fnlogger.model.FieldNote;
import stubs.SiteStub;

/**
 * The rules and error paths of GCWorker, against the stand-in of the site (each log waits 5 to
 * 14 s).
 */
public class GCWorkerTest {

	/**
	 * Must be an absolute URL with an explicit port and a trailing "/": only its port goes to the
	 * stub, and the expected log URL is built as baseUrl + "seek/log.aspx?wp=GC100".
	 */
	private static final String baseUrl = System.getProperty("gc.baseUrl");

	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private SiteStub site;

	@Before public void startSite() throws Exception {
		File notes = folder.newFile("notes.txt");
		// The trailing tab gives GC100 an empty fifth field, which the stub keeps because it
		// splits with limit -1.
		Files.write(notes.toPath(), Arrays.asList(
				"GC100\tEmpty Log\t12/04/2026\tFound it\t",
				"GC200\tOdd Type\t12/05/2026\tWebcam Photo Taken\tSmiled at the camera.",
				"GC300\tBroken Box\t12/06/2026\tNeeds Maintenance\tThe box is cracked."), StandardCharsets.UTF_8);
		site = new SiteStub(new URL(baseUrl).getPort(), "cacher", "secret", notes.getPath());
		site.start();
	}

	@After public void stopSite() {
		site.stop();
	}

	@Test(expected = GCLoggerException.class) public void wrongPasswordIsRefused() {
		new GCWorker("cacher", "wrong");
	}

	@Test public void needsMaintenanceRowIsLeftOut() {
		GCWorker worker = new GCWorker("cacher", "secret");
		assertEquals("[12/04/2026 Empty Log (Found it) , 12/05/2026 Odd Type (Webcam Photo Taken) ]", worker.getFieldNotes().toString());
		assertEquals(baseUrl + "seek/log.aspx?wp=GC100", worker.getFieldNotes().get(0).getLogUrl().toString());
	}

	@Test public void emptyLogAndUnknownTypeAreRefused() {
		GCWorker worker = new GCWorker("cacher", "secret");
		for (FieldNote fn : worker.getFieldNotes()) {
			try {
				worker.doLogCache(fn);
				fail("logged " + fn);
			} catch (GCLoggerException e) {
				// The expected fragment is picked per note: Empty Log must fail with "Empty log",
				// Odd Type with "wrong log type".
				assertTrue(e.getMessage(), e.getMessage().contains(fn.getCacheName().equals("Empty Log") ? "Empty log" : "wrong log type"));
			}
		}
		assertTrue(site.logged.isEmpty());
	}

	@Test(expected = GCLoggerException.class) public void emptyListIsRefused() {
		GCWorker worker = new GCWorker("cacher", "secret");
		// Relies on getFieldNotes() returning the list that doLogCaches works from, so clearing it
		// leaves nothing to log.
		worker.getFieldNotes().clear();
		worker.doLogCaches();
	}

	@Test public void loggedNotesAreNotPostedAgain() {
		GCWorker worker = new GCWorker("cacher", "secret");
		for (FieldNote fn : worker.getFieldNotes()) {
			fn.setLogged(true);
		}
		worker.doLogCaches();
		assertTrue(site.logged.isEmpty());
	}

	@Test public void needsMaintenanceIsConfirmed() throws Exception {
		GCWorker worker = new GCWorker("cacher", "secret");
		// GC300 is built from its log URL because the list leaves it out; the stub answers a type
		// 45 submit with a confirm form and records only after that, so one record means the
		// worker confirmed.
		worker.doLogCache(new FieldNote(new URL(baseUrl + "seek/log.aspx?wp=GC300")));
		assertEquals(1, site.logged.size());
		assertArrayEquals(new String[] {"GC300", "45", "The box is cracked."}, site.logged.get(0));
	}
}
