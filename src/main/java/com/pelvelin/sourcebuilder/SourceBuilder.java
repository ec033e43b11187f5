/*
 * Provides a desktop window for browsing a virtual database schema and running SQL against it
 * through a Unity JDBC connection, with a schema tree on the left and a query box, message box and
 * results table on the right. Choosing or loading a source group builds a Unity URL, and reInit
 * then rebuilds the data model, the results table and the tree from that URL. Execute starts a
 * QueryThread that waits for the previous query thread, runs the text as a query or an update, and
 * posts its messages back to the event thread through append. The shared fields queryExecuting and
 * qt let a running thread learn through isExecuting that it was stopped or replaced. Tree
 * selections store lastSelectedNode and a qualified name, which the popup and the source, table
 * and field editing actions read.
 */
package com.pelvelin.sourcebuilder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyleContext;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.AnnotatedSourceField;
import unity.annotation.AnnotatedSourceTable;
import unity.annotation.GlobalSchema;
import unity.annotation.SourceDatabase;
import unity.annotation.SourceField;
import unity.annotation.SourceTable;
import unity.io.FileManager;
import unity.jdbc.UnityDriver;
import unity.util.StringFunc;

/**
 * Main window; the results, tree and menu all read the same dataSource, which reInit replaces
 * whenever the source group changes.
 */
public class SourceBuilder extends JFrame {

  private static final long serialVersionUID = 1L;

  /** Main Method for SourceBuilder.
   * @param args
   */
  public static void main(String args[]) throws IOException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
    // The empty string leaves urlUnity empty, so no database connection is made at startup.
    SourceBuilder sb = new SourceBuilder("");
    sb.setSize(FrameWidth, FrameHeight);
    sb.setTitle(UnityDriver.i18n.getString("SourceBuilder.frameTitle"));
    sb.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
    sb.setLocationRelativeTo(sb.getRootPane());
    // Both dialogs are built after the frame because each one takes the SourceBuilder as its
    // argument.
    sb.sgf = new SourceGroupFrame(sb);
    sb.sf = new SourceFrame(sb);
    // The frame opens maximized; the 800 by 600 size set above applies only when the window is
    // restored.
    sb.setExtendedState(JFrame.MAXIMIZED_BOTH);
    sb.setVisible(true);
    sb.focusQueryBox();
  }

  /** Checks if the calling query thread runs the current query and it is not stopped.
   * @return true/false 
   */
  public boolean isExecuting() {
    // Both parts must hold: a stopped query has the flag cleared, and a thread replaced by a newer
    // Execute no longer matches qt, so each of them sees false.
    return queryExecuting && qt == Thread.currentThread();
  }

  /** Constructor for SourceBuilder.
   * @param xspec the xml specification
   */
  public SourceBuilder(String xspec) throws IOException {
    // Builds the layout top to bottom: query label, query box, buttons, messages label, message
    // box, results label and results table, with the schema tree placed left of them in a split
    // pane.
    setIconImage(Toolkit.getDefaultToolkit().getImage(SourceBuilder.class.getResource("/resources/unityIcon.png")));
    hf = new HelpFrame();
    setFont(new Font("Arial", Font.BOLD, 12));
    addWindowListener(new WindowCloser());
    addMouseListener(new PopupListener());
    Container contentPane = getContentPane();
    BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
    Font myFont = new Font("SansSerif", Font.PLAIN, 12);
    JPanel rightPanel = new JPanel();
    GridBagLayout gbl_rightPanel = new GridBagLayout();
    // One column and seven rows; only row 6, the results table, has a nonzero weight, so it takes
    // all extra height when the window grows.
    gbl_rightPanel.columnWidths = new int[] { 535, 0 };
    gbl_rightPanel.rowHeights = new int[] { 14, 100, 33, 14, 150, 0, 18, 0 };
    gbl_rightPanel.columnWeights = new double[] { 1.0D, Double.MIN_VALUE };
    gbl_rightPanel.rowWeights = new double[] { 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 1.0D, Double.MIN_VALUE };
    rightPanel.setLayout(gbl_rightPanel);
    GridBagConstraints gbc_lblQuery = new GridBagConstraints();
    gbc_lblQuery.fill = GridBagConstraints.HORIZONTAL;
    gbc_lblQuery.insets = new Insets(0, 5, 5, 0);
    gbc_lblQuery.gridx = 0;
    gbc_lblQuery.gridy = 0;
    JLabel lblQuery = new JLabel(UnityDriver.i18n.getString("SourceBuilder.queryButton"), SwingConstants.LEFT);
    lblQuery.setFont(new Font("Tahoma", Font.BOLD, 13));
    rightPanel.add(lblQuery, gbc_lblQuery);
    scrollPane = new JScrollPane();
    GridBagConstraints gbc_scrollPane = new GridBagConstraints();
    gbc_scrollPane.fill = GridBagConstraints.BOTH;
    gbc_scrollPane.insets = new Insets(0, 0, 5, 0);
    gbc_scrollPane.gridx = 0;
    gbc_scrollPane.gridy = 1;
    rightPanel.add(scrollPane, gbc_scrollPane);
    StyleContext sc = new StyleContext();
    // The query and message documents share one StyleContext, so their styles come from the same
    // pool.
    querydoc = new DefaultStyledDocument(sc);
    queryBox = new JTextPane(querydoc);
    scrollPane.setViewportView(queryBox);
    Border bevel = new BevelBorder(BevelBorder.LOWERED, null, null, null, null);
    queryBox.setBorder(bevel);
    queryBox.setFont(myFont);
    queryBox.setText("");
    queryBox.setCaretPosition(0);
    queryBox.addMouseListener(new PopupListener());
    clearButton = new JButton(UnityDriver.i18n.getString("SourceBuilder.clearButton"));
    clearButton.setFont(new Font("Tahoma", Font.BOLD, 13));
    execButton = new JButton(UnityDriver.i18n.getString("SourceBuilder.executeButton"));
    execButton.setFont(new Font("Tahoma", Font.BOLD, 13));
    execButton.setForeground(Color.green);
    execButton.addActionListener(new ButtonListener());
    clearButton.addActionListener(new ButtonListener());
    JPanel buttonPanel = new JPanel();
    buttonPanel.add(execButton);
    buttonPanel.add(clearButton);
    GridBagConstraints gbc_buttonPanel = new GridBagConstraints();
    gbc_buttonPanel.fill = GridBagConstraints.HORIZONTAL;
    gbc_buttonPanel.insets = new Insets(0, 0, 5, 0);
    gbc_buttonPanel.gridx = 0;
    gbc_buttonPanel.gridy = 2;
    rightPanel.add(buttonPanel, gbc_buttonPanel);
    GridBagConstraints gbc_lblMessages = new GridBagConstraints();
    gbc_lblMessages.fill = GridBagConstraints.HORIZONTAL;
    gbc_lblMessages.insets = new Insets(0, 5, 5, 0);
    gbc_lblMessages.gridx = 0;
    gbc_lblMessages.gridy = 3;
    JLabel lblMessages = new JLabel(UnityDriver.i18n.getString("SourceBuilder.messagesLabel"));
    lblMessages.setFont(new Font("Tahoma", Font.BOLD, 13));
    rightPanel.add(lblMessages, gbc_lblMessages);
    scrollPane_1 = new JScrollPane();
    GridBagConstraints gbc_scrollPane_1 = new GridBagConstraints();
    gbc_scrollPane_1.fill = GridBagConstraints.BOTH;
    gbc_scrollPane_1.insets = new Insets(0, 0, 5, 0);
    gbc_scrollPane_1.gridx = 0;
    gbc_scrollPane_1.gridy = 4;
    rightPanel.add(scrollPane_1, gbc_scrollPane_1);
    messagedoc = new DefaultStyledDocument(sc);
    messageBox = new JTextPane(messagedoc);
    // The message box renders HTML, which is why later messages use tags such as <br/>, <h3> and
    // <table>.
    messageBox.setContentType("text/html");
    scrollPane_1.setViewportView(messageBox);
    messageBox.setEditable(false);
    messageBox.setBorder(bevel);
    messageBox.setFont(myFont);
    JLabel lblResults = new JLabel(UnityDriver.i18n.getString("SourceBuilder.resultsLabel"));
    lblResults.setFont(new Font("Tahoma", Font.BOLD, 13));
    GridBagConstraints gbc_lblResults = new GridBagConstraints();
    gbc_lblResults.fill = GridBagConstraints.HORIZONTAL;
    gbc_lblResults.insets = new Insets(0, 5, 5, 0);
    gbc_lblResults.gridx = 0;
    gbc_lblResults.gridy = 5;
    rightPanel.add(lblResults, gbc_lblResults);
    lblResults.setHorizontalAlignment(SwingConstants.LEFT);
    // Must run after queryBox and messageBox exist, since it writes to both, and before dataView
    // is built, since it creates dataTable.
    updateDataModel();
    dataPanel = new JPanel();
    dataPanel.setLayout(new BoxLayout(dataPanel, BoxLayout.Y_AXIS));
    dataView = new JScrollPane(dataTable);
    dataView.setBorder(bevel);
    dataPanel.add(dataView);
    GridBagConstraints gbc_dataPanel = new GridBagConstraints();
    gbc_dataPanel.fill = GridBagConstraints.BOTH;
    gbc_dataPanel.gridx = 0;
    gbc_dataPanel.gridy = 6;
    rightPanel.add(dataPanel, gbc_dataPanel);
    // schemaTree is still null here, so the tree pane stays empty until reInit builds a tree.
    treeView = new JScrollPane(schemaTree);
    splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    splitPane.setLeftComponent(treeView);
    splitPane.setRightComponent(rightPanel);
    splitPane.setDividerLocation(240);
    treeView.setMinimumSize(new Dimension(200, 200));
    contentPane.add(splitPane);
    // No query thread has started yet, so execute's first press starts one instead of stopping
    // one.
    queryExecuting = false;
    menu = new Menu();
    setJMenuBar(menu);
  }

  /** Sets the unity url.
   * @param url
   */
  public void setUnityURL(String url) {
    // The URL is used by the next updateDataModel call; setting it alone opens nothing.
    urlUnity = url;
  }

  /** Updates the Data Model for SourceBuilder.
   */
  public void updateDataModel() {
    // Resets the message box to its start text and empties the query box, then replaces the data
    // model and table and connects only when urlUnity is not empty. A failed connection is
    // reported in the message box instead of being thrown.
    try {
      messageBox.setText(UnityDriver.i18n.getString("SourceBuilder.messageText"));
      messageBox.setCaretPosition(0);
      queryBox.setText("");
      // The old model is closed before the reference to it is dropped.
      if (dataSource != null)
        dataSource.close();
      dataSource = new MyDataModel();
      dataTable = new DataTable(dataSource);
      // urlUnity starts as "", so with no source group loaded the new model stays unconnected.
      if (!urlUnity.equals("")) {
        dataSource.makeDBConnection(urlUnity);
      }
    } catch (SQLException e) {
      messageBox.setText(UnityDriver.i18n.getString("SourceBuilder.errorConnection") + e);
    }
  }

  /** Reinitialize sourcebuilder.
   * @param sourcesurl
   * @throws IOException
   */
  public void reInit(String sourcesurl) throws IOException {
    // Turns a source URL into the Unity URL that holds the XML spec path, the debug flag and any
    // password, then rebuilds the model, the results table and the tree. A null or empty URL
    // returns before anything is rebuilt.
    canUpdate = true;
    String url = sourcesurl;
    if (url == null || url.equals("")) {
      return;
    }
    url = url.substring(url.toLowerCase().indexOf(baseUnityURL) + 13);
    int loc = url.indexOf("?");
    // Drops any parameter part: "a/b.xml?debug=true" becomes "a/b.xml".
    if (loc > 0) {
      url = url.substring(0, loc);
    }
    if (canUpdate || urlUnity.equals("")) {
      String u = FileManager.getXMLFile(url, this.getClass().getClassLoader());
      // A spec path containing "jar:" loses its last four characters and gains "JAR.xml", so
      // "x/Demo.xml" becomes "x/DemoJAR.xml"; canUpdate is set false, and the menu actions that
      // change sources then show an error.
      if (u.contains("jar:")) {
        u = u.substring(0, u.length() - 4) + "JAR" + ".xml";
        canUpdate = false;
      } else
        canUpdate = true;
      // The returned path is wrapped in a Unity URL with debug on only when it lacks the prefix;
      // the check is case-sensitive.
      if (u.indexOf("jdbc:unity://") < 0) {
        u = "jdbc:unity://" + u + "?debug=true";
      }
      // Printed before the password is added so it never reaches the console.
      System.out.println(u);
      // Appends the stored password as a further parameter; a password that was never set adds
      // nothing.
      if (db_password != null)
        u = u + "&password=" + db_password;
      setUnityURL(u);
    }
    // The table and tree are rebuilt from the new model, and their scroll panes are pointed at the
    // new components.
    updateDataModel();
    dataTable.setModel(dataSource);
    dataView.setViewportView(dataTable);
    schemaTree = buildTree();
    treeView.setViewportView(schemaTree);
  }

  /* Window watcher that exits when user closes the window. */
  private class WindowCloser extends WindowAdapter {
    /**
     * The database connection is closed before the process exits.
     */
    public void windowClosing(WindowEvent event) {
      dataSource.closeDBConnection();
      System.exit(0);
    }
  }

  /**
   * Builds a four-level tree: root, one node per database, one per table named by its full name,
   * and one per field named by its column name. With no databases the tree holds only the root.
   */
  private ViewTree buildTree() {
    DefaultMutableTreeNode root = new DefaultMutableTreeNode("Databases (Virtualized)");
    ArrayList<SourceDatabase> dbs = dataSource.getDatabases();
    if (dbs != null) {
      for (int i = 0; i < dbs.size(); i++) {
        // Each SourceDatabase from the model is cast to AnnotatedSourceDatabase to reach its
        // tables.
        AnnotatedSourceDatabase asd = (AnnotatedSourceDatabase) dbs.get(i);
        DefaultMutableTreeNode dbNode = new DefaultMutableTreeNode(asd.getDatabaseName());
        root.add(dbNode);
        ArrayList<SourceTable> tables = asd.getSourceTablesByName();
        for (SourceTable t : tables) {
          DefaultMutableTreeNode tblNode = new DefaultMutableTreeNode(t.getFullName());
          dbNode.add(tblNode);
          ArrayList<SourceField> fields = t.getSourceFieldsByName();
          for (SourceField asf : fields) {
            DefaultMutableTreeNode fldNode = new DefaultMutableTreeNode(asf.getColumnName());
            tblNode.add(fldNode);
          }
        }
      }
    }
    // The root label stays as is; TreeCellRenderer styles nodes by level rather than by text.
    return new ViewTree(root);
  }

  /* Query execution thread. */
  private class QueryThread extends Thread {
    /**
     * The SQL text as it stood in the query box when Execute was pressed.
     */
    private String query;

    /** The thread of the query before, which may still be ending after Stop. */
    private QueryThread previous = qt;

    /**
     * The previous field is set before this body runs; execute builds a new thread while qt still
     * points at the old one, so previous is the thread being replaced.
     */
    public QueryThread(String qry) {
      query = qry;
    }

    public void run() {
      // One query thread at a time uses the data model.
      try {
        // Waiting for the old thread keeps two threads from using dataSource at once after a Stop
        // and a fresh Execute. An interrupt ends the wait and the run goes on.
        if (previous != null)
          previous.join();
      } catch (InterruptedException e) {
      }
      // Drops the reference so the finished thread can be collected.
      previous = null;
      // The time is taken after the wait, so the time spent waiting is not counted in the reported
      // execution time.
      long startTime = System.currentTimeMillis();
      // Check for queries
      if (query.toLowerCase().trim().startsWith("select") || query.toLowerCase().trim().startsWith("explain") || query.toLowerCase().trim().startsWith("translate")) {
        // The frame is passed along with the message box, so the model can call back into this
        // window, for example to isExecuting.
        dataSource.doQuery(query, startTime, messageBox, SourceBuilder.this);
        long endTime = System.currentTimeMillis();
        // The row count is read from the model after doQuery returns.
        append(messageBox, "Number of results: " + dataSource.getRowCount() + "\n");
        append(messageBox, "Query complete.\n");
        long execTime = endTime - startTime;
        append(messageBox, "Query Exection time is " + execTime + " ms.");
      } else {
        dataSource.doExecuteUpdate(query, startTime, messageBox);
        long endTime = System.currentTimeMillis();
        append(messageBox, "Execution complete.\n");
        long execTime = endTime - startTime;
        append(messageBox, "Execution time is " + execTime + " ms.");
      }
      // Stop in execute only clears queryExecuting and resets the button. The thread is not
      // interrupted; it still reaches this point and posts its completion messages. Only the
      // thread of the current query resets the flag and button, on the event thread.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          if (qt == QueryThread.this) {
            queryExecuting = false;
            execButton.setText(UnityDriver.i18n.getString("SourceBuilder.executeButton"));
            execButton.setForeground(Color.green);
          }
        }
      });
    }
  }

  /** Appends text to the component.
   * @param text
   * @param st
   */
  public static void append(final JTextComponent text, final String st) {
    // A query thread hands its text to the event thread, which appends it in turn.
    if (!SwingUtilities.isEventDispatchThread()) {
      // Calls from a query thread are reposted to the event thread, where this method runs again
      // and takes the branch below; the text is added later, not during this call.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          append(text, st);
        }
      });
      return;
    }
    // Only JTextArea and JTextPane are handled; text for any other component is dropped.
    if (text instanceof JTextArea) {
      ((JTextArea) text).append(st);
    } else if (text instanceof JTextPane) {
      JTextPane tp = (JTextPane) text;
      Document doc = tp.getDocument();
      try {
        // Inserts at the current length so the text goes after everything already there, with no
        // attributes.
        doc.insertString(doc.getLength(), st, null);
      } catch (BadLocationException e) {
        e.printStackTrace();
      }
    }
  }

  /* Executes the query, or stops the one that is running. */
  public void execute() {
    // A second press while running acts as Stop: it clears the flag and resets the button, but the
    // thread runs on, and its own ending code leaves the button alone because qt then changes on
    // the next Execute.
    if (queryExecuting) {
      messageBox.setText("User stopped query.\n");
      execButton.setText(UnityDriver.i18n.getString("SourceBuilder.executeButton"));
      execButton.setForeground(Color.green);
      queryExecuting = false;
    } else {
      // Replaces the old messages; the thread's later appends are added after this text.
      messageBox.setText("Executing query...<br/>\n");
      execButton.setText(UnityDriver.i18n.getString("SourceBuilder.stopButton"));
      execButton.setForeground(Color.red);
      // Building the thread before assigning qt lets its previous field capture the old thread.
      qt = new QueryThread(queryBox.getText());
      // The flag is set before start, so isExecuting is true from the thread's first check.
      queryExecuting = true;
      qt.start();
    }
    // Forces the new label and colour to redraw at once.
    execButton.repaint();
  }

  /** Puts sql into the Query Box.
   * @param sql
   */
  public void setQueryText(String sql) {
    // Replaces the whole query text; the caret position is left to the text pane.
    queryBox.setText(sql);
  }

  public void focusQueryBox() {
  }

  /* Button watcher for clear and execute. */
  private class ButtonListener implements ActionListener {
    public void actionPerformed(ActionEvent event) {
      // One listener instance per button; the source decides whether to execute or clear.
      Object source = event.getSource();
      if (source == execButton) {
        execute();
      } else if (source == clearButton) {
        // An empty paragraph clears the HTML message box.
        messageBox.setText("<p></p>");
        queryBox.setText("");
        focusQueryBox();
      }
    }
  }

  /* MouseAdapter that adds the popups on the query box and tree. */
  private class PopupListener extends MouseAdapter {
    /**
     * The popup trigger is tested on both press and release because platforms differ on which of
     * the two is the trigger.
     */
    public void mousePressed(MouseEvent e) {
      maybeShowPopup(e);
    }

    public void mouseReleased(MouseEvent e) {
      maybeShowPopup(e);
    }

    private void maybeShowPopup(MouseEvent e) {
      // The same menu is used for the query box, the tree and the frame; its items depend on the
      // selected tree node, not on the clicked component.
      if (e.isPopupTrigger()) {
        menu.popup(e);
      }
    }
  }

  /* JTable used to display database data. */
  private class DataTable extends JTable {
    /**
     * Keeps its own reference to the model so header clicks can ask it to sort.
     */
    private static final long serialVersionUID = 1L;
    MyDataModel dataModel;

    public DataTable(MyDataModel dm) {
      super(dm);
      // Clicking a column header sorts by that column through the model.
      getTableHeader().addMouseListener(new HeaderSortListener());
      dataModel = dm;
      setRowHeight(20);
    }

    private class HeaderSortListener extends MouseAdapter {
      public void mouseClicked(MouseEvent e) {
        TableColumnModel columnModel = getColumnModel();
        // getColumnIndexAtX gives -1 for a click outside any column. The view column index is
        // turned into the model's, since the user may have moved the columns.
        int column = columnModel.getColumnIndexAtX(e.getX());
        if (e.getClickCount() == 1 && column != -1) {
          dataModel.sortColumn(convertColumnIndexToModel(column));
        }
      }
    }

    /**
     * Float and Double cells get the decimal renderer; a fresh renderer is made for each call. Any
     * other cell uses the default lookup, and an exception there yields null.
     */
    public TableCellRenderer getCellRenderer(int row, int column) {
      Object obj = getValueAt(row, column);
      if (obj instanceof Float || obj instanceof Double) {
        return new DecimalFormatRenderer();
      } else {
        try {
          return super.getCellRenderer(row, column);
        } catch (Exception e) {
          return null;
        }
      }
    }

    /**
     * Both branches return the default editor, so the null check has no effect on the result.
     */
    public TableCellEditor getCellEditor(int row, int column) {
      Object obj = dataModel.getValueAt(row, column);
      if (obj == null) {
        return super.getCellEditor(row, column);
      }
      return super.getCellEditor(row, column);
    }
  }

  /**
   * Shows floating-point cells with at most nine decimals and no trailing zeros: 2.0 shows as "2",
   * 3.5 as "3.5", 1.0/3 as "0.333333333".
   */
  static class DecimalFormatRenderer extends DefaultTableCellRenderer {
    private static final long serialVersionUID = 1L;
    /**
     * Static and shared by every renderer instance; DecimalFormat is not thread-safe, so it is
     * only used from the event thread here.
     */
    private static final DecimalFormat formatter = new DecimalFormat("#.#########");

    /**
     * The cast to Number holds because getCellRenderer picks this renderer only for Float and
     * Double values.
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      // First format the cell value as required

      value = formatter.format((Number) value);

      // And pass it on to parent class

      return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }
  }

  /* Supplies icons to the tree. */
  private class TreeCellRenderer extends DefaultTreeCellRenderer {
    /**
     * Icons and fonts are loaded once per renderer from the classpath resources folder.
     */
    private static final long serialVersionUID = 1L;

    private ImageIcon viewIcon = new ImageIcon(SourceBuilder.class.getResource("/resources/iconview.png"));

    private ImageIcon dbIcon = new ImageIcon(SourceBuilder.class.getResource("/resources/icondb.png"));

    private ImageIcon tableIcon = new ImageIcon(SourceBuilder.class.getResource("/resources/icontable.png"));

    private ImageIcon fieldIcon = new ImageIcon(SourceBuilder.class.getResource("/resources/iconfield.png"));

    private Font heading1 = new Font("Arial", Font.BOLD, 14);

    private Font basicFont = new Font("Arial", Font.PLAIN, 11);

    public TreeCellRenderer() {
    }

    /* Get the tree cell renderer component. */
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
      super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

      // Level counts steps from the root: 0 is the root, 1 a database, 2 a table, and 3 or more a
      // field.
      int depth = ((DefaultMutableTreeNode) value).getLevel();
      switch (depth) {
      case 0:
        setIcon(viewIcon);
        setFont(heading1);
        break;
      case 1:
        setIcon(dbIcon);
        setFont(heading1);
        break;
      case 2:
        setIcon(tableIcon);
        setFont(basicFont);
        break;
      default:
        setIcon(fieldIcon);
        setFont(basicFont);
      }
      return this;
    }
  }

  /* JTree to display global schema. */
  private class ViewTree extends JTree {
    private static final long serialVersionUID = 1L;

    /**
     * Holds the selected node's text, replaced with a dotted qualified name for tables and fields;
     * the menu's remove and update actions read it.
     */
    private String lastSelectedText = null;

    public ViewTree(DefaultMutableTreeNode parent) {
      super(parent);
      // Single selection keeps lastSelectedNode and lastSelectedText referring to one node.
      getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
      addTreeSelectionListener(new MyTreeListener());
      setRootVisible(true);
      // Must run after super(parent) has set the model, since it reads the root from it.
      expandTree();
      addMouseListener(new PopupListener());
      setCellRenderer(new TreeCellRenderer());
    }

    public void expandTree() {
      // Only the root's direct children, the databases, are expanded, so their tables show while
      // the fields stay folded.
      Enumeration<?> e = ((DefaultMutableTreeNode) getModel().getRoot()).children();

      while (e.hasMoreElements()) {
        TreePath t = new TreePath(((DefaultMutableTreeNode) e.nextElement()).getPath());
        this.setExpandedState(t, true);
      }
    }

    /* Tree listener used to get selections from tree. */
    private class MyTreeListener implements TreeSelectionListener {
      public void valueChanged(TreeSelectionEvent e) {
        // Shows the selected node's details as HTML in the message box, and for a table or field
        // inserts its qualified name into the query box at the caret.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) getLastSelectedPathComponent();
        if (node == null)
          return;

        // Stored in the outer frame so Menu.popup and the remove actions can read it.
        lastSelectedNode = node;
        lastSelectedText = node.toString();

        Object obj = node.getUserObject();
        // getDepth is the distance down to the deepest leaf, not to the root: a field leaf gives
        // 0, a table with fields 1, a database with tables 2, and the root over all of them 3.
        int depth = node.getDepth();

        GlobalSchema gs = dataSource.getSchema();

        StringBuffer sb;
        AnnotatedSourceDatabase asd;
        switch (depth) {
        case 0: // Field
          sb = new StringBuffer("<h3>Field: " + obj.toString() + "</h3>");
          // A field's grandparent is its database and its parent is its table; each lookup is
          // null-checked, and only the heading is shown when one fails.
          if (node.getParent() != null && node.getParent().getParent() != null) {
            asd = gs.getDB(node.getParent().getParent().toString());
            if (asd != null) {
              AnnotatedSourceTable ast = (AnnotatedSourceTable) asd.getTable(node.getParent().toString());
              if (ast != null) {
                AnnotatedSourceField asf = (AnnotatedSourceField) ast.getField(obj.toString());
                if (asf != null) {
                  sb.append("<table border=1><tr><th>Attribute</th><th>Value</th></tr>");
                  sb.append("<tr><td>Name</td><td>" + asf.getColumnName() + "</td></tr>");
                  sb.append("<tr><td>Type</td><td>" + asf.getDataType() + "</td></tr>");
                  sb.append("<tr><td>Type Name</td><td>" + asf.getDataTypeName() + "</td></tr>");
                  sb.append("<tr><td>Size</td><td>" + asf.getColumnSize() + "</td></tr>");
                  sb.append("<tr><td>Comment</td><td>" + asf.getRemarks() + "</td></tr>");
                  sb.append("</table>");
                }
              }
            }
            // Here the message is written only when the node has a parent and a grandparent.
            messageBox.setText(sb.toString());
          }
          break;
        case 1: // Table
          sb = new StringBuffer("<h3>Table: " + obj.toString() + "</h3>");
          asd = gs.getDB(node.getParent().toString());
          if (asd != null) {
            AnnotatedSourceTable ast = (AnnotatedSourceTable) asd.getTable(obj.toString());
            if (ast != null) {
              sb.append("<table border=1><tr><th>Attribute</th><th>Value</th></tr>");
              sb.append("<tr><td>Name</td><td>" + ast.getTableName() + "</td></tr>");
              sb.append("<tr><td># fields</td><td>" + ast.getNumFields() + "</td></tr>");
              sb.append("<tr><td>Reference name</td><td>" + ast.getUnityFullSQLTableName() + "</td></tr>");
              sb.append("</table>");
            }
          }
          // The table details come from the database named by the parent node.
          messageBox.setText(sb.toString());
          break;
        case 2: // Database
          sb = new StringBuffer("<h3>Database: " + obj.toString() + "</h3>");
          asd = gs.getDB(obj.toString());
          if (asd != null) {
            sb.append("<table border=1><tr><th>Attribute</th><th>Value</th></tr>");
            sb.append("<tr><td>Name</td><td>" + asd.getDatabaseName() + "</td></tr>");
            sb.append("<tr><td>System name</td><td>" + asd.getSystemDatabaseName() + "</td></tr>");
            sb.append("<tr><td>Product name</td><td>" + asd.getDatabaseProductName() + "</td></tr>");
            sb.append("<tr><td>Version</td><td>" + asd.getDatabaseProductVersion() + "</td></tr>");
            sb.append("<tr><td>Database id</td><td>" + asd.getDatabaseId() + "</td></tr>");
            sb.append("<tr><td>Driver name</td><td>" + asd.getDriverName() + "</td></tr>");
            sb.append("<tr><td>URL</td><td>" + asd.getURL() + "</td></tr>");
            sb.append("<tr><td>User id</td><td>" + asd.getUserId() + "</td></tr>");
            sb.append("<tr><td>Schema file</td><td>" + asd.getSchemaFile() + "</td></tr>");
            sb.append("</table>");
          }
          messageBox.setText(sb.toString());
          break;
        case 3: // Top
          sb = new StringBuffer("<h3>Virtual Databases Summary</h3>");
          // Only the count of databases in the global schema is shown.
          ArrayList<SourceDatabase> dbs = gs.getAnnotatedDatabases();
          sb.append("Number of databases: " + dbs.size());
          messageBox.setText(sb.toString());
          break;
        }
        // Scrolls the message box back to the top after each replacement.
        messageBox.setCaretPosition(0);
        // Databases and the root stop here; only tables and fields have their names inserted into
        // the query box.
        if (node.getDepth() > 1)
          return;
        // Build the qualified name of the table or field.
        String st = node.toString();

        // Walks up to, but not including, the root, prefixing each ancestor's text: a field "c"
        // under table "T" under database "D" becomes "D.T.c".
        for (node = (DefaultMutableTreeNode) node.getParent(); node != null && node.getParent() != null; node = (DefaultMutableTreeNode) node
            .getParent()) {
          st = node.toString() + "." + st;
        }
        try {
          // A trailing space separates names inserted one after another; a failed insert is
          // ignored.
          querydoc.insertString(queryBox.getCaretPosition(), st + " ", null);
        } catch (Exception ex) {

        }
        focusQueryBox();
        // For a table or field the stored text becomes the dotted name built above rather than the
        // bare node text.
        lastSelectedText = st;
      }
    }

    /**
     * Returns null until some node has been selected.
     */
    public String getSelectedText() {
      return lastSelectedText;
    }
  }

  /* Menubar at top of sourcebuilder. */
  private class Menu extends JMenuBar { /*
                                          * Popup menus used to display option
                                          * based on selected menu item.
                                          */

    private static final long serialVersionUID = 1L;

    /**
     * One popup shared by every PopupListener; popup sets which of its items are visible.
     */
    private JPopupMenu popupMenu;

    private JMenuItem addSource;

    private JMenuItem removeSource;

    private JMenuItem updateSource;

    private JMenuItem removeTable;

    private JMenuItem removeField;

    private JMenuItem mnuRefresh;

    private JMenuItem mnuHelp;

    private JMenuItem mnuHelpStart;

    /**
     * Each label here is also the action command that MenuListener compares against.
     */
    String[] fileItems = { "New Source Group", "Load Source Group", "New Source", "Remove Source", "Remove Table", "Refresh", "Set Password", "Exit" };

    /**
     * The arrays menuLabel, queries, english and sources are parallel: entry i of each belongs to
     * the same demo item.
     */
    String[] menuLabel = { "Cross-Database Join Test", "ORDER BY Test", "Optimizer Test (Distributed Join)", "Expression Test", "GROUP BY test",
        "Performance Benchmark Test" };

    String[] queries = {
        "SELECT L.l_extendedprice, P.p_retailprice, L.l_partkey\n FROM OrderDB.Lineitem L, PartDB.Part P\n WHERE P.p_partkey = L.l_partkey AND L.l_partkey < 10;",
        "SELECT PartDB.Part.p_name, OrderDB.LineItem.l_orderkey\n FROM PartDB.Part, OrderDB.Lineitem\n WHERE PartDB.Part.p_partkey = OrderDB.Lineitem.l_partkey AND OrderDB.Lineitem.l_linenumber > 6\n ORDER BY PartDB.Part.p_name;",
        "SELECT P.p_name, L.l_orderkey, S.s_name\n FROM PartDB.PART P, OrderDB.LINEITEM L, PartDB.SUPPLIER S\n WHERE S.s_suppkey = 3 AND P.p_partkey = L.l_partkey AND S.s_suppkey = L.l_suppkey;",
        "SELECT N.N_nationkey+5 AS MyAttrName\n FROM orderDB.nation as N, partDB.region as R\n WHERE N.n_nationkey +10 < 20 and R.r_regionkey = N.n_regionkey;",
        "SELECT COUNT(N.n_nationkey)\n FROM orderDB.nation N, partDB.region R\n WHERE R.r_regionkey = N.n_regionkey\n GROUP BY N.n_regionkey;",
        "SELECT L.L_ExtendedPrice, P.p_retailprice, L.l_partkey\n FROM OrderDB.LINEITEM L, PartDB.Part P, OrderDB.Orders O\n WHERE P.p_partkey = L.l_partkey and L.l_orderkey = O.o_orderkey and L.l_orderkey < 1000000;" };

    String[] english = { "A Unity test containing a large client-side join.",
        "This query demonstrates the capability to order the results of a query on the client-side.",
        "Demonstrates Optimizer Selecting a Distributed Query and Pushing Selection Down to Source.\nPushing down the selection S.s_suppkey = 3 allows the system to execute the joins of\n SUPPLIER, LINEITEM, and PART in a staged fashion.\nThis increases performance as the entire LINEITEM or PART table does not have to be retrieved from the source.\nThis results in up to 10 times speed improvement!",
        "Shows expressions in SELECT clause executed on client-side.", "Shows GROUP BY clause executed on client-side.",
        "Performance test requiring large client-side joins on 100 MB TPC-H database.\nShows benefit of fast hash join implementation." };

    /**
     * Every demo query uses the same demo spec URL.
     */
    String[] sources = { "jdbc:Unity://test/xspec/UnityDemo.xml", "jdbc:Unity://test/xspec/UnityDemo.xml", "jdbc:Unity://test/xspec/UnityDemo.xml",
        "jdbc:Unity://test/xspec/UnityDemo.xml", "jdbc:Unity://test/xspec/UnityDemo.xml", "jdbc:Unity://test/xspec/UnityDemo.xml" };

    String[] menuSource = { "Unity Demo" };

    String[] menuSources = { "jdbc:Unity://test/xspec/UnityDemo.xml" };

    /**
     * The maps key the parallel arrays by menu label so MenuListener can look up an item from its
     * command string.
     */
    HashMap<String, String> query = new HashMap<String, String>();

    HashMap<String, String> eng = new HashMap<String, String>();

    HashMap<String, String> source = new HashMap<String, String>();

    /**
     * Maps each Sources menu label to the URL it loads.
     */
    HashMap<String, String> integrations = new HashMap<String, String>();

    /**
     * Fills the label maps first, then builds File, Demonstration with its Queries and Sources
     * submenus, and Help, and finally the popup. One listener instance handles every item.
     */
    public Menu() {
      JMenu fileMenu = new JMenu("File");
      JMenu editMenu = new JMenu("Demonstration");
      JMenu helpMenu = new JMenu("Help");
      JMenu subMenu = new JMenu("Queries");
      JMenu sourceMenu = new JMenu("Sources");
      JMenuItem item;
      for (int i = 0; i < menuSource.length; i++) {
        integrations.put(menuSource[i], menuSources[i]);
      }
      for (int i = 0; i < menuLabel.length; i++) {
        query.put(menuLabel[i], queries[i]);
        eng.put(menuLabel[i], english[i]);
        source.put(menuLabel[i], sources[i]);
      }
      // MenuListener tells items apart by their label text, or by the item object for popup
      // entries.
      ActionListener printListener = new MenuListener();
      for (int i = 0; i < fileItems.length; i++) {
        item = new JMenuItem(fileItems[i]);
        item.addActionListener(printListener);
        fileMenu.add(item);
      }
      for (int i = 0; i < menuLabel.length; i++) {
        item = new JMenuItem(menuLabel[i]);
        item.addActionListener(printListener);
        subMenu.add(item);
      }
      for (int i = 0; i < menuSource.length; i++) {
        item = new JMenuItem(menuSource[i]);
        item.addActionListener(printListener);
        sourceMenu.add(item);
      }
      editMenu.add(subMenu);
      editMenu.add(sourceMenu);
      add(fileMenu);
      add(editMenu);
      mnuHelpStart = new JMenuItem("Getting Started");
      mnuHelpStart.addActionListener(printListener);
      helpMenu.add(mnuHelpStart);
      mnuHelp = new JMenuItem("About");
      mnuHelp.addActionListener(printListener);
      helpMenu.add(mnuHelp);
      add(helpMenu);

      // The popup items are kept in fields so popup can toggle them and MenuListener can match
      // them by identity.
      popupMenu = new JPopupMenu();
      addSource = new JMenuItem("Add Source");
      addSource.addActionListener(printListener);
      popupMenu.add(addSource);
      removeSource = new JMenuItem("Remove Source");
      removeSource.addActionListener(printListener);
      popupMenu.add(removeSource);
      updateSource = new JMenuItem("Update Source");
      updateSource.addActionListener(printListener);
      popupMenu.add(updateSource);
      removeTable = new JMenuItem("Remove Table");
      removeTable.addActionListener(printListener);
      popupMenu.add(removeTable);
      removeField = new JMenuItem("Remove Field");
      removeField.addActionListener(printListener);
      popupMenu.add(removeField);
      mnuRefresh = new JMenuItem("Refresh");
      mnuRefresh.addActionListener(printListener);
      popupMenu.add(mnuRefresh);
    }

    public void popup(MouseEvent e) {
      // Item visibility follows the selected node's level. Add Source and Refresh are always
      // shown. The popup height grows with the number of visible items: 50, 100, 100 and 125.
      if (lastSelectedNode == null || lastSelectedNode.getLevel() == 0) {
        // No selection or the root selected: only Add Source and Refresh remain.
        removeSource.setVisible(false);
        updateSource.setVisible(false);
        removeTable.setVisible(false);
        removeField.setVisible(false);
        popupMenu.setPopupSize(200, 50);
        popupMenu.show(e.getComponent(), e.getX(), e.getY());
      } else if (lastSelectedNode.getLevel() == 1) {
        removeSource.setVisible(true);
        updateSource.setVisible(true);
        removeTable.setVisible(false);
        removeField.setVisible(false);
        popupMenu.setPopupSize(200, 100);
        popupMenu.show(e.getComponent(), e.getX(), e.getY());
      } else if (lastSelectedNode.getLevel() == 2) {
        removeSource.setVisible(false);
        removeTable.setVisible(true);
        updateSource.setVisible(true);
        removeField.setVisible(false);
        popupMenu.setPopupSize(200, 100);
        popupMenu.show(e.getComponent(), e.getX(), e.getY());
      } else if (lastSelectedNode.getLevel() == 3) {
        removeSource.setVisible(false);
        removeTable.setVisible(true);
        updateSource.setVisible(true);
        removeField.setVisible(true);
        popupMenu.setPopupSize(200, 125);
        popupMenu.show(e.getComponent(), e.getX(), e.getY());
      }
    }

    /**
     * Commands are tested in a fixed order and each match returns; a label found in no test is
     * looked up in the Sources map and then in the demo queries.
     */
    private class MenuListener implements ActionListener {
      public void actionPerformed(ActionEvent event) {
        // A popup item's action command is its label, so the popup's Refresh and Remove Source
        // reach the same branches as the File items.
        String command = event.getActionCommand();
        Object obj = event.getSource();
        try {
          if (command.equals("Exit")) {
            System.exit(0);
            return;
          }
          if (command.equals("About")) {
            // The license text stays "Trial License" if creating the driver throws SQLException.
            String version = UnityDriver.getVersion();
            String license = "Trial License";
            try {
              UnityDriver driver = new UnityDriver();
              license = driver.getLicense();
            } catch (SQLException e) {
            }
            JOptionPane.showMessageDialog(null, version + "\n" + license, "About PelveLin", JOptionPane.PLAIN_MESSAGE);
            return;
          }
          // Cancel or an empty entry keeps the current password; a new one takes effect on the
          // next reInit, which adds it to the URL.
          if (command.equals("Set Password")) {
            String result = JOptionPane.showInputDialog(null, "Enter password: ", "Enter Password for System", JOptionPane.PLAIN_MESSAGE);
            if (result == null || result.equals(""))
              return;
            db_password = result;
            return;
          }
          if (command.equals("Getting Started")) {
            // Shows the help frame at a fixed 750 by 650, centered on this window.
            hf.setSize(750, 650);
            hf.setLocationRelativeTo(getRootPane());
            hf.setVisible(true);
            return;
          }
          // The name is read from the dialog after setVisible returns; null, or the name of the
          // group already open, leaves everything unchanged.
          if (command.equals("New Source Group")) {
            sgf.setVisible(true);
            String fileName = sgf.getFileName();
            if (fileName == null || fileName.equals(sourceFileName))
              return;
            // The empty group is created before switching to it, so reInit loads a file that
            // exists.
            dataSource.createEmptySourceGroup(fileName, getPassword());
            sourceFileName = fileName;
            urlUnity = baseUnityURL + fileName;
            reInit(urlUnity);
            return;
          }
          if (command.equals("Load Source Group")) {
            sgf.setVisible(true);
            String fileName = sgf.getFileName();
            if (fileName == null || fileName.equals(sourceFileName))
              return;
            sourceFileName = fileName;
            urlUnity = baseUnityURL + fileName;
            reInit(urlUnity);
            return;
          }
          // Needs an editable group and a source file; a demo inside a jar or a Sources menu item,
          // which sets sourceFileName to "", is refused.
          if (command.equals("New Source") || obj == addSource) {
            if (!canUpdate) {
              JOptionPane.showMessageDialog(null, "You cannot update the demo source in the PelveLin.jar.", "Error: Unable to modify source", JOptionPane.ERROR_MESSAGE);
              return;
            }
            if (sourceFileName == null || sourceFileName.equals("")) {
              JOptionPane.showMessageDialog(null, "You must create a source group before adding sources.", "Error: Unable to add source", JOptionPane.ERROR_MESSAGE);
              return;
            }
            // A null database sets up the source dialog for a new source rather than an edit.
            sf.setDatabase(null);
            sf.setSourcesFile(sourceFileName);
            sf.setupDisplay();
            sf.clearForNewSource();
            sf.setVisible(true);
            reInit(urlUnity);
            return;
          }
          if (command.equals("Refresh")) {
            reInit(urlUnity);
            return;
          }
          if (command.equals("Remove Source")) {
            if (!canUpdate) {
              JOptionPane.showMessageDialog(null, "You cannot update the demo source in the PelveLin.jar.", "Error: Unable to modify source", JOptionPane.ERROR_MESSAGE);
              return;
            }
            // schemaTree is null until a group is loaded.
            String lastSelected = schemaTree == null ? null : schemaTree.getSelectedText();
            if (lastSelected == null)
              return;
            // Only a name that divideId returns as a single part is removed; table and field
            // selections store a dotted qualified name.
            String[] parts = StringFunc.divideId(lastSelected);
            if (parts.length != 1)
              return;
            dataSource.removeDatabase(parts[0]);
            reInit(urlUnity);
            return;
          }
          if (command.equals("Update Source") || obj == updateSource) {
            if (!canUpdate) {
              JOptionPane.showMessageDialog(null, "You cannot update the demo source in the PelveLin.jar.", "Error: Unable to modify source", JOptionPane.ERROR_MESSAGE);
              return;
            }
            // The first part of the selected name is taken as the database, so a table or field
            // selection edits its database.
            String lastSelected = schemaTree.getSelectedText();
            if (lastSelected == null)
              return;
            String[] parts = StringFunc.divideId(lastSelected);
            GlobalSchema gs = dataSource.getSchema();
            // An unknown name returns without opening the dialog.
            AnnotatedSourceDatabase db = gs.getDB(parts[0]);
            if (db == null)
              return;
            sf.setDatabase(db);
            sf.setupDisplay();
            sf.setSourcesFile(sourceFileName);
            sf.clearForNewSource();
            sf.setVisible(true);
            reInit(urlUnity);
            return;
          }
          if (command.equals("Remove Table")) {
            if (!canUpdate) {
              JOptionPane.showMessageDialog(null, "You cannot update the demo source in the PelveLin.jar.", "Error: Unable to modify source", JOptionPane.ERROR_MESSAGE);
              return;
            }
            // schemaTree is null until a group is loaded, which is checked here.
            String lastSelected = schemaTree == null ? null : schemaTree.getSelectedText();
            if (lastSelected == null)
              return;
            System.out.println(lastSelected);
            String[] parts = StringFunc.divideId(lastSelected);
            // Acts only when a table node, level 2, is the current selection; the table is named
            // by its node text.
            if (lastSelectedNode.getLevel() != 2)
              return;
            // The database comes from the first part of the stored qualified name.
            dataSource.removeTable(parts[0], lastSelectedNode.toString());
            reInit(urlUnity);
            return;
          }
          // Matched by the item object alone, since no File item is labelled Remove Field.
          if (obj == removeField) {
            if (!canUpdate) {
              JOptionPane.showMessageDialog(null, "You cannot update the demo source in the PelveLin.jar.", "Error: Unable to modify source", JOptionPane.ERROR_MESSAGE);
              return;
            }
            String lastSelected = schemaTree.getSelectedText();
            if (lastSelected == null)
              return;
            System.out.println(lastSelected);
            String[] parts = StringFunc.divideId(lastSelected);
            if (lastSelectedNode.getLevel() != 3)
              return;
            // A field's parent node is its table.
            dataSource.removeField(parts[0], lastSelectedNode.getParent().toString(), lastSelectedNode.toString());
            reInit(urlUnity);
            return;
          }
          // A Sources item loads its URL with sourceFileName set to "", which blocks New Source
          // for that group.
          if (integrations.get(command) != null) {
            sourceFileName = "";
            reInit(integrations.get(command));
            return;
          }
          // Any remaining command that is not a demo label just clears the message box.
          String qBox = query.get(command);
          if (qBox == null) {
            messageBox.setText("");
            return;
          }
          // reInit runs before the query text is set because updateDataModel empties the query
          // box.
          reInit(source.get(command));
          queryBox.setText(qBox);
          String desc = eng.get(command);
          // Records the file path of the demo URL as the current source file.
          sourceFileName = UnityDriver.getURLFilePath(source.get(command));
          // Check that the test database is running.
          try {
            // Opening a connection to the local HSQLDB server and reading the Nation table checks
            // that the demo database is up before the description is shown.
            Class.forName("org.hsqldb.jdbcDriver");
            Connection con = DriverManager.getConnection("jdbc:hsqldb:hsql://localhost/tpch");
            try {
              Statement stmt = con.createStatement();
              stmt.executeQuery("SELECT * FROM Nation");	// Test the server.
              stmt.close();
            } finally {
              // Closing the connection also closes the statement when the probe fails.
              con.close();
            }
          } catch (Exception e) {
            // The demo query stays in the query box even when the server check fails.
            messageBox.setText("Test database not started.  Make sure to start the database using the script in the installation directory.");
            return;
          }
          if (desc == null) {
            messageBox.setText("");
            return;
          }
          messageBox.setText(desc);
        } catch (IOException e) {
        	// IOException from reInit is shown in the message box rather than thrown.
        	messageBox.setText(e.toString());
        }
      }
    }
  }

  /**
   * Empty until a source group or demo is loaded.
   */
  public String getUrlUnity() {
    return urlUnity;
  }

  /**
   * Null until a password is set through the menu.
   */
  public String getPassword() {
    return db_password;
  }

  /**
   * Returns null when no data model exists yet.
   */
  public GlobalSchema getSchema() {
    if (dataSource == null) return null;
    return dataSource.getSchema();
  }

  /**
   * Frame size used before main maximizes the window.
   */
  private static int FrameWidth = 800;

  private static int FrameHeight = 600;

  /**
   * reInit strips this prefix by its length, 13, so the two must stay in step.
   */
  private static String baseUnityURL = "jdbc:unity://";

  /**
   * Null until reInit first builds a tree.
   */
  private ViewTree schemaTree;

  private DataTable dataTable;

  private JTextPane queryBox;

  private JTextPane messageBox;

  private JButton execButton;

  private JButton clearButton;

  /**
   * Replaced on every updateDataModel; the table, tree, query threads and menu actions all read
   * it.
   */
  private MyDataModel dataSource;

  /**
   * Set by Execute, cleared by Stop and by the end of the current QueryThread, and read by
   * isExecuting.
   */
  private volatile boolean queryExecuting;

  /**
   * The most recently started query thread; the thread reads it in isExecuting and when it ends,
   * so it is volatile.
   */
  private volatile QueryThread qt;

  // Source file information
  private String urlUnity = "";

  /**
   * Null before any group is chosen and "" after a Sources menu item; both block adding a source.
   */
  private String sourceFileName = null;

  private static JScrollPane treeView;

  private JSplitPane splitPane;

  private JScrollPane dataView;

  private JPanel dataPanel;

  /**
   * Group dialog, created in main after the constructor and shown for New and Load Source Group.
   */
  private SourceGroupFrame sgf;

  private SourceFrame sf;

  private Menu menu;

  /**
   * Set by tree selection and read by popup and by the remove actions to check the node's level.
   */
  private DefaultMutableTreeNode lastSelectedNode = null;

  /**
   * Set false by reInit when the spec resolves inside a jar; every source-changing action checks
   * it first.
   */
  private boolean canUpdate = true;

  
  private JScrollPane scrollPane;
  private JScrollPane scrollPane_1;
  private HelpFrame hf ;
  private DefaultStyledDocument querydoc;
  private DefaultStyledDocument messagedoc;
  /**
   * Held in memory and added to the Unity URL on each reInit once set.
   */
  private String db_password;
}
