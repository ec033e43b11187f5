/*
 * Starts the program's window and drives it as a user would: it finds showing components by type
 * and text, clicks buttons on the event thread and polls until the expected state appears. The
 * helpers wait through until, which gives up after a minute, so a component or message that never
 * comes fails the test instead of hanging it. Tests check results in the source tree and the
 * read-only message pane. Their databases come from TestSources or from an HSQLDB server started
 * in the test.
 */
package com.pelvelin.sourcebuilder;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.hsqldb.server.Server;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.junit.jupiter.api.io.TempDir;

import unity.TestSources;

/** The program run in its window, driven through its menus, dialogs and tree (needs a display, e.g. Xvfb). */
@EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+")
class SourceBuilderTest {

	/**
	 * If a frame already exists the program is not started again, so the tests in this JVM share
	 * one window and its state.
	 */
	@BeforeAll
	static void start() throws Exception {
		if (Frame.getFrames().length == 0)
			SourceBuilder.main(new String[0]);
	}

	/** Waits for a showing component (menu items included) of a type that passes a test. */
	static <T extends Component> T find(Class<T> type, Predicate<T> test) throws Exception {
		// Windows are scanned afresh on each poll, so a dialog that opens after the call is still
		// found; hidden windows are skipped.
		return until(() -> {
			for (Window w : Window.getWindows()) {
				T c = w.isShowing() ? search(w, type, test) : null;
				if (c != null)
					return c;
			}
			return null;
		});
	}

	static <T extends Component> T search(Component c, Class<T> type, Predicate<T> test) {
		// Menu items are accepted even when not showing, because items of a closed menu never show
		// yet must still be found to be clicked.
		if (type.isInstance(c) && (c.isShowing() || c instanceof JMenuItem) && test.test(type.cast(c)))
			return type.cast(c);
		// A JMenu keeps its items in its popup, not among its own components, so getMenuComponents
		// is needed to reach them.
		Component[] kids = c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c instanceof Container ? ((Container) c).getComponents() : new Component[0];
		for (Component k : kids) {
			T t = search(k, type, test);
			if (t != null)
				return t;
		}
		return null;
	}

	/** Waits (up to a minute) until the value is not null and not false. */
	static <T> T until(Callable<T> value) throws Exception {
		for (int i = 0; i < 600; i++) {
			T v = value.call();
			// 600 polls 100 ms apart make the one-minute limit; rejecting Boolean.FALSE lets a
			// boolean condition be polled as well as a lookup that returns null until found.
			if (v != null && !Boolean.FALSE.equals(v))
				return v;
			Thread.sleep(100);
		}
		// fail always throws; its generic return only lets this line compile as a T.
		return fail("timed out");
	}

	static void click(String text, Class<? extends Window> in) throws Exception {
		// JMenu is excluded so a menu title with the same text is not clicked instead; a null
		// window class matches any window.
		AbstractButton b = find(AbstractButton.class, x -> text.equals(x.getText()) && !(x instanceof JMenu)
				&& (in == null || in.isInstance(SwingUtilities.getWindowAncestor(x))));
		// The click is queued, not awaited, so an action that opens a modal dialog cannot block
		// the test thread; callers poll for its effect.
		EventQueue.invokeLater(b::doClick);
	}

	static void type(Class<? extends Window> in, String label, String text) throws Exception {
		JLabel l = find(JLabel.class, x -> label.equals(x.getText()) && in.isInstance(SwingUtilities.getWindowAncestor(x)));
		// The field filled is the first JTextField under the label's parent, so it must share a
		// container with its label and come first there.
		EventQueue.invokeAndWait(() -> ((JTextField) search(l.getParent(), JTextField.class, f -> true)).setText(text));
	}

	static JTree tree() {
		// find's checked exception is wrapped so tree() can be called inside lambdas such as the
		// Runnable in select.
		try {
			return find(JTree.class, t -> true);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Child names at a path of node labels, read from the tree model, so collapsed nodes are
	 * listed too.
	 */
	static List<String> children(Object... path) throws Exception {
		List<String> names = new ArrayList<>();
		TreeNode n = (TreeNode) tree().getModel().getRoot();
		for (Object p : path)
			for (int i = 0; i < n.getChildCount(); i++)
				if (n.getChildAt(i).toString().equals(p)) {
					n = n.getChildAt(i);
					break;
				}
		for (int i = 0; i < n.getChildCount(); i++)
			names.add(n.getChildAt(i).toString());
		return names;
	}

	/** Selects the node at the labels' path and opens the tree's popup menu on it. */
	static void select(String... labels) throws Exception {
		EventQueue.invokeAndWait(() -> {
			JTree t = search(SwingUtilities.getWindowAncestor(tree()), JTree.class, x -> true);
			TreePath p = t.getPathForRow(0);
			for (String l : labels)
				for (int i = 0; i < t.getModel().getChildCount(p.getLastPathComponent()); i++)
					if (t.getModel().getChild(p.getLastPathComponent(), i).toString().equals(l))
						p = p.pathByAddingChild(t.getModel().getChild(p.getLastPathComponent(), i));
			t.setSelectionPath(p);
			java.awt.Rectangle r = t.getPathBounds(p);
			// A right-button press flagged as popup trigger, inside the node's bounds, is
			// dispatched straight to the tree, so the popup opens without a real mouse.
			t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_PRESSED, 0, 0, r.x + 5, r.y + 5, 1, true, MouseEvent.BUTTON3));
		});
	}

	static String messages() throws Exception {
		// The message pane is told apart from the query box by being read-only.
		return find(JTextPane.class, p -> !p.isEditable()).getText();
	}

	static String chooseFile(String menu, String file) throws Exception {
		click(menu, null);
		type(SourceGroupFrame.class, "Sources file:", file);
		click("OK", SourceGroupFrame.class);
		return file;
	}

	static boolean encrypted(String file) throws Exception {
		// ISO-8859-1 maps each byte to one char, so the prefix test works on any contents; a
		// missing file gives false, not an exception.
		return Files.exists(Path.of(file)) && new String(Files.readAllBytes(Path.of(file)), "ISO-8859-1").startsWith("UNITYENC");
	}

	@Test
	void loadGroupShowsTreeDetailsHelpAndAbout(@TempDir Path dir) throws Exception {
		chooseFile("Load Source Group", TestSources.make(dir, "gui12").toString());
		until(() -> children().equals(List.of("OrderDB", "PartDB")));
		assertEquals(List.of("PUBLIC.NATION", "PUBLIC.ORDERS"), children("OrderDB"));
		select("OrderDB", "PUBLIC.NATION");
		until(() -> messages().contains("Table: PUBLIC.NATION") && messages().contains("Reference name"));
		click("Getting Started", null);
		HelpFrame help = find(HelpFrame.class, h -> true);
		EventQueue.invokeAndWait(() -> help.setVisible(false));
		click("About", null);
		JDialog about = find(JDialog.class, d -> d.getTitle().equals("About PelveLin"));
		// OK is sought only in the About dialog's own class, so another window's OK button is not
		// pressed.
		click("OK", about.getClass());
		until(() -> !about.isShowing());
	}

	@Test
	void newGroupAddUpdateAndRemoveSourceWithPassword(@TempDir Path dir) throws Exception {
		// make is called for what it sets up under the name gui14; its returned path is not used.
		TestSources.make(dir, "gui14");
		click("Set Password", null);
		// The password field is the one in a dialog that is not a SourceGroupFrame.
		JTextField pw = find(JTextField.class, f -> SwingUtilities.getWindowAncestor(f) instanceof JDialog && !(SwingUtilities.getWindowAncestor(f) instanceof SourceGroupFrame));
		EventQueue.invokeAndWait(() -> pw.setText("secret"));
		click("OK", JDialog.class);
		String group = chooseFile("New Source Group", dir.resolve("group.xml").toString());
		// With the password set first, the new group file is written encrypted and starts with no
		// sources.
		until(() -> encrypted(group) && children().isEmpty());
		click("New Source", null);
		type(SourceFrame.class, "Name:", "Parts");
		type(SourceFrame.class, "JDBC URL:", "jdbc:hsqldb:mem:gui14part");
		type(SourceFrame.class, "Driver:", "org.hsqldb.jdbc.JDBCDriver");
		type(SourceFrame.class, "User:", "SA");
		click("Add Source", SourceFrame.class);
		JTextArea log = find(JTextArea.class, a -> SwingUtilities.getWindowAncestor(a) instanceof SourceFrame);
		// the dialog reloads the group when it has saved the source, and again when it closes
		Callable<Boolean> added = () -> children("Parts").equals(List.of("PUBLIC.PUBLIC.PART", "PUBLIC.PUBLIC.SUPPLIER"));
		until(() -> log.getText().contains("The source was saved.") && added.call());
		click("Close", SourceFrame.class);
		until(added);
		// Both the group and the source's own file are encrypted with the password set above.
		assertTrue(encrypted(group) && encrypted(dir.resolve("Parts.xml").toString()));
		select("Parts", "PUBLIC.PUBLIC.PART", "P_SIZE");
		click("Remove Field", null);
		until(() -> children("Parts", "PUBLIC.PUBLIC.PART").equals(List.of("P_NAME", "P_PARTKEY")));
		select("Parts", "PUBLIC.PUBLIC.SUPPLIER");
		click("Remove Table", null);
		until(() -> children("Parts").equals(List.of("PUBLIC.PUBLIC.PART")));
		select("Parts");
		click("Update Source", null);
		// The first click is the popup menu item, this one the dialog's button of the same name.
		click("Update Source", SourceFrame.class);
		// Updating reads the source again, so the removed table and field come back.
		Callable<Boolean> updated = () -> children("Parts").size() == 2 && children("Parts", "PUBLIC.PUBLIC.PART").size() == 3;
		until(() -> log.getText().contains("The source was saved.") && updated.call());
		click("Close", SourceFrame.class);
		until(updated);
		select("Parts");
		click("Remove Source", null);
		until(() -> children().isEmpty());
	}

	@Test
	void demonstrationQueriesShowTheirRows() throws Exception {
		// An in-memory HSQLDB server named tpch holds the demonstration data; a null log writer
		// keeps it quiet.
		Server server = new Server();
		server.setLogWriter(null);
		server.setDatabaseName(0, "tpch");
		server.setDatabasePath(0, "mem:tpch");
		server.start();
		try {
			// The script is split at semicolons that end a line, and each statement is run against
			// the server.
			TestSources.run("jdbc:hsqldb:hsql://localhost/tpch", Files.readString(Path.of("demo/tpch.sql")).split(";\\s*\n"));
			JMenu queries = find(JMenu.class, m -> m.getText().equals("Queries"));
			AtomicBoolean offEventThread = new AtomicBoolean();
			// The flag turns true at the first edit of the message pane made off the event thread
			// and stays so, since compareAndSet only changes it from false.
			find(JTextPane.class, p -> !p.isEditable()).getDocument().addUndoableEditListener(e -> offEventThread.compareAndSet(false, !SwingUtilities.isEventDispatchThread()));
			// Each Queries item is run in turn: clear the box, load the query, execute, then
			// require completion without error and at least one row.
			for (Component item : queries.getMenuComponents()) {
				click("Clear", null);
				JTextPane box = find(JTextPane.class, JTextPane::isEditable);
				until(() -> box.getText().isEmpty());
				click(((JMenuItem) item).getText(), null);
				until(() -> !box.getText().isEmpty());
				click("Execute", null);
				until(() -> messages().contains("Query complete."));
				assertFalse(messages().contains("Error"), messages());
				assertTrue(find(JTable.class, t -> true).getRowCount() > 0, ((JMenuItem) item).getText());
			}
			// the query threads' messages are appended on the event thread
			assertFalse(offEventThread.get());
		} finally {
			server.stop();
		}
	}

	@Test
	void stopThenExecuteAgainAndMoveColumns(@TempDir Path dir) throws Exception {
		chooseFile("Load Source Group", TestSources.make(dir, "gui18").toString());
		until(() -> children().equals(List.of("OrderDB", "PartDB")));
		JTextPane box = find(JTextPane.class, JTextPane::isEditable);
		AbstractButton exec = find(AbstractButton.class, b -> "Execute".equals(b.getText()));
		// Threads alive now are recorded so the first query's thread can be picked out as new.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		// each query waits for its source until the uncommitted update there ends
		try (Connection order = DriverManager.getConnection("jdbc:hsqldb:mem:gui18order", "SA", "");
				Connection part = DriverManager.getConnection("jdbc:hsqldb:mem:gui18part", "SA", "")) {
			order.setAutoCommit(false);
			part.setAutoCommit(false);
			order.createStatement().executeUpdate("UPDATE Nation SET n_regionkey = n_regionkey");
			part.createStatement().executeUpdate("UPDATE Part SET p_size = p_size");
			EventQueue.invokeAndWait(() -> box.setText("SELECT N.n_name FROM OrderDB.Nation N"));
			click("Execute", null);
			// The first query's thread is a new thread whose class is named QueryThread.
			Thread first = until(() -> {
				for (Thread t : Thread.getAllStackTraces().keySet())
					if (t.getClass().getSimpleName().equals("QueryThread") && !before.contains(t))
						return t;
				return null;
			});
			click("Stop", null);
			until(() -> messages().contains("User stopped query."));
			EventQueue.invokeAndWait(() -> box.setText("SELECT P.p_name, AVG(P.p_size) FROM PartDB.Part P GROUP BY P.p_name"));
			click("Execute", null);
			// Stop on the button shows the second query is running before the first is released.
			until(() -> "Stop".equals(exec.getText()));
			// Committing releases the stopped first query, so its thread can end within the join.
			order.commit();
			first.join(30000);
			// An empty task flushes the event queue, so anything the first thread's end queued has
			// run before the button is read.
			EventQueue.invokeAndWait(() -> { });
			// the stopped query's end leaves the button to the query still running
			assertEquals("Stop", exec.getText());
			part.commit();
		}
		JTable t = find(JTable.class, x -> true);
		// Execute returns once the second query ends after its source commits; grouping by part
		// name gives three rows.
		until(() -> "Execute".equals(exec.getText()) && t.getRowCount() == 3);
		List<String> cells = new ArrayList<>();
		EventQueue.invokeAndWait(() -> {
			// Moving the view column puts the average first; the header click at view position 0
			// then sorts on that column.
			t.moveColumn(1, 0);
			java.awt.Rectangle r = t.getTableHeader().getHeaderRect(0);
			t.getTableHeader().dispatchEvent(new MouseEvent(t.getTableHeader(), MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 5, r.y + 5, 1, false));
			for (int row = 0; row < t.getRowCount(); row++)
				for (int col = 0; col < t.getColumnCount(); col++)
					cells.add(((JLabel) t.prepareRenderer(t.getCellRenderer(row, col), row, col)).getText());
		});
		// the moved average column renders as a number and its header sorts by it
		assertEquals(List.of("3", "nut", "5", "bolt", "7", "screw"), cells);
	}
}
