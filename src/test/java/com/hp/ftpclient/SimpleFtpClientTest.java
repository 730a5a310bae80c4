/*
 * Drives the whole program through its Swing window on the event thread. start runs main and picks
 * out the window's text area and field and the dialog's fields and boxes. connect fills the dialog
 * and presses ENTER, and command types a line and returns what the window appended. The tests
 * check that text or the files in the server's home folder. closeWindows ends the session and
 * disposes every window, so the next test's search finds only its own.
 */
package com.hp.ftpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * The program's jobs, driven through its window as a user would: ENTER in the connect dialog,
 * then commands typed into the command line. Local files go to target/, and a remote name
 * target/... lands in the server's folder of that name.
 */
public class SimpleFtpClientTest {
	private JTextArea output;
	private JTextField input;
	private JDialog dialog;
	private List<JTextField> fields; // server, user name, password
	private List<JCheckBox> boxes; // Passive, Binary

	/**
	 * Runs call on the event thread and waits for it. get returns its result or rethrows what it
	 * threw, wrapped in ExecutionException.
	 */
	private static <T> T edt(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	/**
	 * Searches the tree depth-first in container order, so index 0 is the first component of that
	 * type.
	 */
	private static <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				found.addAll(find((Container) child, type));
			}
		}
		return found;
	}

	private void start(String... args) throws Exception {
		// Starts the test server, if it is not running yet, before main can try to reach it.
		TestServer.home();
		edt(() -> {
			SimpleFtpClient.main(args);
			for (Window w : Window.getWindows()) {
				// Only visible windows count, since windows disposed by earlier tests can still be
				// listed.
				if (w.isVisible() && w instanceof SimpleFtpClient) {
					output = find(w, JTextArea.class).get(0);
					input = find(w, JTextField.class).get(0);
				}
				if (w.isVisible() && w instanceof JDialog) {
					dialog = (JDialog) w;
					fields = find(w, JTextField.class);
					boxes = find(w, JCheckBox.class);
				}
			}
			return null;
		});
	}

	private void connect(boolean passive, boolean binary) throws Exception {
		start("localhost", TestServer.USER, TestServer.PASSWORD);
		edt(() -> {
			boxes.get(0).setSelected(passive);
			boxes.get(1).setSelected(binary);
			// postActionEvent fires the field's action listeners as ENTER would. The assertion
			// below expects the login, handled within this event-thread task, to have disposed the
			// dialog.
			fields.get(2).postActionEvent();
			return null;
		});
		assertFalse(dialog.isDisplayable());
	}

	/** Types a command and returns what the window wrote for it, the echo included. */
	private String command(String cmd) throws Exception {
		return edt(() -> {
			// The handler is expected to write all its output before returning, so the text past
			// the old length is this command's output.
			int from = output.getText().length();
			input.setText(cmd);
			input.postActionEvent();
			return output.getText().substring(from);
		});
	}

	private static String local(String path) throws Exception {
		return Files.readString(new File(path).toPath());
	}

	@After
	public void closeWindows() throws Exception {
		// input is set only if start ran. Sending close ends the server session before the windows
		// are disposed.
		if (input != null) {
			command("close");
		}
		edt(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
			return null;
		});
	}

	@Test
	public void startOpensWindowAndDialogFilledFromArguments() throws Exception {
		start("localhost", "someone", "pw");
		edt(() -> {
			assertTrue(output.isShowing() && input.isShowing() && dialog.isShowing());
			assertEquals("localhost", fields.get(0).getText());
			assertEquals("someone", fields.get(1).getText());
			assertEquals("pw", fields.get(2).getText());
			// Passive starts unchecked and Binary starts checked.
			assertFalse(boxes.get(0).isSelected());
			assertTrue(boxes.get(1).isSelected());
			return null;
		});
	}

	@Test
	public void failedLoginSaysOopsAndEnterThenConnects() throws Exception {
		start("localhost", TestServer.USER, "wrong");
		// ENTER is posted with invokeLater rather than edt, so this thread is not held waiting
		// while the event thread handles it and shows the error. The thread then polls every 100
		// ms, up to 100 times, for a visible dialog titled Oops.
		SwingUtilities.invokeLater(() -> fields.get(2).postActionEvent());
		JDialog oops = null;
		for (int i = 0; i < 100 && oops == null; i++) {
			Thread.sleep(100);
			oops = edt(() -> {
				for (Window w : Window.getWindows()) {
					if (w.isVisible() && w instanceof JDialog && "Oops".equals(((JDialog) w).getTitle())) {
						return (JDialog) w;
					}
				}
				return null;
			});
		}
		JDialog shown = oops;
		assertTrue(edt(() -> find(shown, JOptionPane.class).get(0).getMessage().toString()).contains("530"));
		edt(() -> {
			shown.dispose();
			return null;
		});
		// After the refused login, the connect dialog stays open for another try.
		assertTrue(dialog.isDisplayable());
		edt(() -> {
			fields.get(2).setText(TestServer.PASSWORD);
			// ENTER in the server field connects, just as it does in the password field.
			fields.get(0).postActionEvent();
			return null;
		});
		assertFalse(dialog.isDisplayable());
		String replies = output.getText();
		// The greeting, USER and PASS replies and the TYPE reply must all reach the window.
		assertTrue(replies, replies.contains("[220") && replies.contains("[331") && replies.contains("[230")
				&& replies.contains("[200 Command TYPE okay"));
	}

	@Test
	public void dirShowsListing() throws Exception {
		TestServer.write("dirjob/listed.txt", "x");
		connect(false, true);
		assertTrue(command("dir dirjob").contains("listed.txt"));
	}

	@Test
	public void lsShowsNamesOneALine() throws Exception {
		TestServer.write("lsjob/one.txt", "1");
		TestServer.write("lsjob/two.txt", "2");
		connect(false, true);
		String out = command("ls lsjob");
		// Each name stands on a line of its own.
		assertTrue(out, out.contains("\none.txt\n") && out.contains("\ntwo.txt\n"));
	}

	@Test
	public void cdChangesFolderForLaterCommands() throws Exception {
		TestServer.write("cdjob/inside.txt", "in cdjob");
		connect(false, true);
		command("cd cdjob");
		// The relative name now resolves inside cdjob.
		assertTrue(command("view inside.txt").contains("\nin cdjob\n"));
	}

	@Test
	public void pwdShowsReply() throws Exception {
		connect(false, true);
		assertTrue(command("pwd").contains("[257 \"/\""));
	}

	@Test
	public void mkdirMakesFolder() throws Exception {
		connect(false, true);
		command("mkdir made");
		assertTrue(new File(TestServer.home(), "made").isDirectory());
	}

	@Test
	public void rmdirRemovesFolder() throws Exception {
		File gone = new File(TestServer.home(), "gone");
		gone.mkdir();
		connect(false, true);
		command("rmdir gone");
		assertFalse(gone.exists());
	}

	@Test
	public void rmRemovesFile() throws Exception {
		File doomed = TestServer.write("doomed.txt", "x");
		connect(false, true);
		command("rm doomed.txt");
		assertFalse(doomed.exists());
	}

	@Test
	public void getWithOneAndTwoNames() throws Exception {
		TestServer.write("target/fetched.txt", "one name");
		TestServer.write("remote.txt", "two names");
		// The local copies are deleted first, so files left by an earlier run cannot pass the
		// checks.
		new File("target/fetched.txt").delete();
		new File("target/got.txt").delete();
		connect(false, true);
		command("get target/fetched.txt");
		command("get remote.txt target/got.txt");
		assertEquals("one name", local("target/fetched.txt"));
		assertEquals("two names", local("target/got.txt"));
	}

	@Test
	public void putWithOneAndTwoNames() throws Exception {
		Files.writeString(new File("target/sent.txt").toPath(), "sent");
		// With one name, the remote file takes the local relative path, so the server needs a
		// target folder.
		new File(TestServer.home(), "target").mkdir();
		connect(false, true);
		command("put target/sent.txt");
		command("put target/sent.txt stored.txt");
		assertEquals("sent", local(TestServer.home() + "/target/sent.txt"));
		assertEquals("sent", local(TestServer.home() + "/stored.txt"));
	}

	@Test
	public void viewShowsText() throws Exception {
		TestServer.write("viewed.txt", "text to read");
		connect(false, true);
		assertTrue(command("view viewed.txt").contains("\ntext to read\n"));
	}

	@Test
	public void closeSendsQuit() throws Exception {
		connect(false, true);
		assertTrue(command("close").contains("[221"));
	}

	@Test
	public void refusedCommandGoesOnAndUnknownWritesBlankLine() throws Exception {
		connect(false, true);
		String out = command("get missing.txt target/missing.txt");
		// A refused command shows both the reply and the exception text, and the next commands
		// still work on the same session.
		assertTrue(out, out.contains("[550") && out.contains("FtpException: 550"));
		assertTrue(command("rm missing.txt").contains("FtpException: 450"));
		assertTrue(command("pwd").contains("[257"));
		// An unknown command, or a known one with the wrong number of words, writes only its echo
		// and a blank line.
		assertEquals("bogus\n\n", command("bogus"));
		assertEquals("cd a b\n\n", command("cd a b"));
	}

	@Test
	public void passiveAsciiTransfers() throws Exception {
		TestServer.write("modes/lf.txt", "a\nb\n");
		new File("target/lf.txt").delete();
		connect(true, false);
		// Passive mode shows as the 227 reply to PASV before the listing.
		assertTrue(command("dir modes").contains("[227"));
		assertTrue(command("ls modes").contains("\nlf.txt\n"));
		// ASCII mode turns each LF into CRLF on the way in.
		assertTrue(command("view modes/lf.txt").contains("a\r\nb\r\n"));
		command("get modes/lf.txt target/lf.txt");
		assertEquals("a\r\nb\r\n", local("target/lf.txt"));
		command("put target/lf.txt modes/back.txt");
		// When the CRLF file is sent back in ASCII mode, it is stored with bare LF again.
		assertEquals("a\nb\n", local(TestServer.home() + "/modes/back.txt"));
	}
}
