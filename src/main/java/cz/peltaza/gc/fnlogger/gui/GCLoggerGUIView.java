/*
 * Builds the main Swing window and turns each button click into a background GCWorker call. Every
 * listener hands a WorkerTask to execute, which disables all three buttons and shows "Working..."
 * before queuing the task on the application's task service. When the task ends, its finished step
 * refills the list from worker.getFieldNotes() and re-enables the buttons. The worker field is the
 * shared state: only the login task assigns it, from a task thread, and the other two tasks and
 * finished read it.
 */
package cz.peltaza.gc.fnlogger.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.jdesktop.application.FrameView;
import org.jdesktop.application.SingleFrameApplication;
import org.jdesktop.application.Task;

import cz.peltaza.gc.fnlogger.GCWorker;
import cz.peltaza.gc.fnlogger.model.FieldNote;

/**
 * The main window: signs in with a GCWorker, lists its field notes, logs and refreshes them.
 * Each call of the worker runs as a Task, off the event thread.
 */
public class GCLoggerGUIView extends FrameView {

	private final JTextField usernameField = new JTextField(12);
	private final JPasswordField passwordField = new JPasswordField(12);
	private final JButton loginButton = new JButton("Log in");
	private final JButton logCachesButton = new JButton("Log caches");
	private final JButton refreshButton = new JButton("Refresh");
	private final DefaultListModel<FieldNote> fieldNotesModel = new DefaultListModel<FieldNote>();
	private final JLabel statusLabel = new JLabel(" ");
	
	/**
	 * Null until a login task's constructor call returns; a failed sign-in leaves any earlier
	 * worker in place.
	 */
	private GCWorker worker;

	public GCLoggerGUIView(SingleFrameApplication app) {
		super(app);
		// GCLoggerGUITest finds the frame by this exact title, so changing it breaks that lookup.
		getFrame().setTitle("GC Field Notes Logger " + GCWorker.version);
		// These names are what GCLoggerGUITest.find matches while walking the component tree;
		// renaming one makes that test fail with "no ..." plus the name.
		usernameField.setName("usernameField");
		passwordField.setName("passwordField");
		loginButton.setName("loginButton");
		logCachesButton.setName("logCachesButton");
		refreshButton.setName("refreshButton");
		statusLabel.setName("statusLabel");
		JList<FieldNote> fieldNotesList = new JList<FieldNote>(fieldNotesModel);
		fieldNotesList.setName("fieldNotesList");
		fieldNotesList.setVisibleRowCount(12);
		
		JPanel loginPanel = new JPanel();
		loginPanel.add(new JLabel("Username:"));
		loginPanel.add(usernameField);
		loginPanel.add(new JLabel("Password:"));
		loginPanel.add(passwordField);
		loginPanel.add(loginButton);
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(logCachesButton);
		buttonPanel.add(refreshButton);
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(loginPanel, BorderLayout.NORTH);
		mainPanel.add(new JScrollPane(fieldNotesList), BorderLayout.CENTER);
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
		setComponent(mainPanel);
		setStatusBar(statusLabel);
		// Off until a worker exists, so neither task can run with a null worker; finished()
		// enables them only when worker is non-null.
		logCachesButton.setEnabled(false);
		refreshButton.setEnabled(false);
		
		loginButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Both fields are read here, on the event thread, before the task runs elsewhere;
				// getPassword's char array becomes a String for GCWorker.
				final String username = usernameField.getText();
				final String password = new String(passwordField.getPassword());
				execute(new WorkerTask() {
					@Override protected void work() {
						// Signs in and reads the field notes.
						worker = new GCWorker(username, password);
					}
				});
			}
		});
		logCachesButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				execute(new WorkerTask() {
					@Override protected void work() {
						worker.doLogCaches();
					}
				});
			}
		});
		refreshButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				execute(new WorkerTask() {
					@Override protected void work() {
						worker.doGetFieldNotes();
					}
				});
			}
		});
	}

	/**
	 * Disabling every button before queuing keeps a second click from starting another task while
	 * one is running; finished() turns them back on.
	 */
	private void execute(WorkerTask task) {
		loginButton.setEnabled(false);
		logCachesButton.setEnabled(false);
		refreshButton.setEnabled(false);
		statusLabel.setText("Working...");
		getApplication().getContext().getTaskService().execute(task);
	}

	/**
	 * One call of the worker; afterwards the list shows the worker's notes and the status line
	 * what went wrong, if anything did.
	 */
	private abstract class WorkerTask extends Task<Void, Void> {

		WorkerTask() {
			super(GCLoggerGUIView.this.getApplication());
		}

		protected abstract void work();

		/**
		 * An exception thrown by work() ends the task here and reaches failed() as its cause.
		 */
		@Override protected Void doInBackground() {
			work();
			return null;
		}

		@Override protected void succeeded(Void result) {
			statusLabel.setText("Done.");
		}

		@Override protected void failed(Throwable cause) {
			statusLabel.setText(cause.getMessage());
		}

		/**
		 * Runs after succeeded or failed, on the event thread, so the list and buttons are reset
		 * whether the call worked or not; the list is cleared and refilled in the worker's order.
		 */
		@Override protected void finished() {
			fieldNotesModel.clear();
			if (worker != null) {
				for (FieldNote fn : worker.getFieldNotes()) {
					fieldNotesModel.addElement(fn);
				}
			}
			loginButton.setEnabled(true);
			logCachesButton.setEnabled(worker != null);
			refreshButton.setEnabled(worker != null);
		}
	}
}
