/*
 * Runs the window end to end. It starts SiteStub on the gc.baseUrl port with stubs/notes.txt, a
 * path resolved against the working directory, launches GCLoggerGUI.main and polls for the frame
 * by its title. It then fills in the sign-in fields and clicks each button, waiting until the
 * status line leaves "Working..." before comparing the list rows. Every read or change of a Swing
 * component goes through onEdt.
 */
package cz.peltaza.gc.fnlogger.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Test;

import cz.peltaza.gc.fnlogger.GCWorker;
import stubs.SiteStub;

/**
 * The jobs' good path through the window as main() starts it, against the stand-in of the site
 * and its notes file (needs a display, e.g. xvfb-run).
 */
public class GCLoggerGUITest {

	private Frame frame;

	@Test public void signInLogCachesAndRefresh() throws Exception {
		SiteStub site = new SiteStub(new URL(System.getProperty("gc.baseUrl")).getPort(), "cacher", "secret", "stubs/notes.txt");
		site.start();
		try {
			GCLoggerGUI.main(new String[0]);
			// Polls up to 100 times at 100 ms, about 10 s; if no frame shows, frame stays null and
			// the first find throws.
			for (int i = 0; frame == null && i < 100; i++) {
				Thread.sleep(100);
				for (Frame f : Frame.getFrames()) {
					if (f.isShowing() && f.getTitle().equals("GC Field Notes Logger " + GCWorker.version)) {
						frame = f;
					}
				}
			}
			onEdt(() -> {
				((JTextComponent) find("usernameField")).setText("cacher");
				((JTextComponent) find("passwordField")).setText("secret");
				return null;
			});
			String[] listed = {"12/01/2026 Old Mill Bridge (Found it) ", "12/02/2026 Hilltop View (Write note) "};
			assertArrayEquals(listed, click("loginButton"));
			assertArrayEquals(listed, click("refreshButton"));
			assertArrayEquals(new String[] {listed[0] + "LOGGED", listed[1] + "LOGGED"}, click("logCachesButton"));
			assertEquals(2, site.logged.size());
			// 2 and 4 are the stub's option values for Found it and Write note, the types
			// preselected from the notes file.
			assertArrayEquals(new String[] {"GC1A2B3", "2", "Found after a short search under the bridge. TFTC!"}, site.logged.get(0));
			assertArrayEquals(new String[] {"GC4C5D6", "4", "The path was closed, will come back in spring."}, site.logged.get(1));
			// The stub drops each note it records, so this refresh yields an empty list.
			assertArrayEquals(new String[0], click("refreshButton"));
		} finally {
			site.stop();
		}
	}

	/**
	 * Clicks the button, waits until its task is done and returns the rows of the list.
	 */
	private String[] click(String button) throws Exception {
		onEdt(() -> {
			((AbstractButton) find(button)).doClick();
			return null;
		});
		// doClick ran execute() synchronously, so the label already reads "Working..." or this
		// task's result; polling stops on a change or after 600 × 100 ms, about 60 s.
		String status = "Working...";
		for (int i = 0; status.equals("Working...") && i < 600; i++) {
			Thread.sleep(100);
			status = onEdt(() -> ((JLabel) find("statusLabel")).getText());
		}
		assertEquals("Done.", status);
		return onEdt(() -> {
			ListModel<?> model = ((JList<?>) find("fieldNotesList")).getModel();
			String[] rows = new String[model.getSize()];
			for (int i = 0; i < rows.length; i++) {
				rows[i] = model.getElementAt(i).toString();
			}
			return rows;
		});
	}

	private Component find(String name) {
		// Breadth-first: children are appended to the list being indexed, so the loop reaches
		// nested containers and returns the first component with that name.
		List<Component> components = new ArrayList<Component>(Arrays.asList(frame.getComponents()));
		for (int i = 0; i < components.size(); i++) {
			if (name.equals(components.get(i).getName())) {
				return components.get(i);
			}
			if (components.get(i) instanceof Container) {
				components.addAll(Arrays.asList(((Container) components.get(i)).getComponents()));
			}
		}
		throw new AssertionError("no " + name);
	}

	/**
	 * invokeAndWait blocks this test thread until the call has run on the event thread; get() then
	 * returns its value or throws an ExecutionException wrapping whatever it threw.
	 */
	private static <T> T onEdt(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}
}
