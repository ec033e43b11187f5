/*
 * Collects the settings for one database source in a modal dialog, then extracts that source's
 * schema on a background thread and saves it. Choosing a driver entry fills in the URL, the driver
 * class and the table-exclusion pattern. The add button checks the form and, for a new name,
 * checks the sources file before the extraction starts. A Swing timer polls the shared status
 * object every 100 ms to drive the progress bar and the log. On success the schema XML is written,
 * encrypted when the parent has a password, and a new source is also written into the sources
 * file. The database field picks add or update mode, so setDatabase must come before setupDisplay.
 */
package com.pelvelin.sourcebuilder;

import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.EtchedBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.GlobalSchema;
import unity.io.FileManager;
import unity.jdbc.UnityConnection;
import unity.jdbc.UnityDriver;
import unity.mapping.DatabaseMapping;
import unity.mapping.Driver;
import unity.util.EncryptDecrypt;

/**
 * Modal dialog owned by the SourceBuilder passed in. Closing only hides it, so the same instance
 * and its field values can be shown again.
 */
public class SourceFrame extends JDialog {

	private static final long serialVersionUID = 1L;
	/**
	 * Both messages are read once, when the class loads, from UnityDriver.i18n, and threadDoAdd
	 * appends one of them to the log at the end of a save.
	 */
	private static String addFailedMessage = UnityDriver.i18n.getString("SourceFrame.addFailedMessage");
	private static String addSuccessMessage = UnityDriver.i18n.getString("SourceFrame.addSuccessMessage");
	private JTextField txtSources;
	private JTextField txtName;
	private JTextField txtURL;
	private JTextField txtDriver;
	private JTextField txtXSpec;
	private JTextField txtUserId;
	private JTextField txtPassword;
	private JTextField txtSchema;
	private JTextField txtTablesInc;
	private JTextField txtTablesExc;
	private JTextField txtCatalogInc;
	/**
	 * Row positions match the sources array, and the selection listener relies on this to look up
	 * the chosen driver by index.
	 */
	private JList lstSourceType;
	private JTextArea txtMessages;
	private JButton btnXSpecBrowse;
	private JButton btnExit;
	private JButton btnAdd;

	/**
	 * Column count for most text fields. The schema-file field uses two fewer columns to leave
	 * room for its browse button.
	 */
	private static int fieldSize = 55;
	
	/**
	 * Base folder for the default file paths. It starts as the working directory, then becomes the
	 * sources file's parent, or empty when that path has no parent.
	 */
	private String startDirectory = null;
	/**
	 * Used in the connection URL for the duplicate-name check. It stays empty until setSourcesFile
	 * is called, even though txtSources already shows a default path.
	 */
	private String sourcesFileName = "";
	/**
	 * A snapshot of the registered drivers taken once at construction. Its slot order is the order
	 * of the list rows.
	 */
	private Source[] sources;
	private SourceBuilder sb;

	// Status values
	private ExtractStatus status;
	/**
	 * Both this and status are replaced for each extraction and read by RefreshAction on the event
	 * thread, which stops this timer once status reports completion.
	 */
	private Timer timer;

	/**
	 * Null means the dialog is adding a new source. Otherwise it holds the source being edited,
	 * and its values fill the form.
	 */
	private AnnotatedSourceDatabase database;

	/**
	 * ExtractSourceThread sets this with compareAndSet, so a second click during an extraction
	 * starts a thread that exits at once.
	 */
	private final AtomicBoolean extractInProgress = new AtomicBoolean(false);

	/**
	 * Copied from database in setupDisplay. When true, threadDoAdd also adds the source to the
	 * global schema and rewrites the sources file; when false, only the schema file is rewritten.
	 */
	private boolean doAdd = true;

	/**
	 * Display start frame
	 */
	public SourceFrame(SourceBuilder parent) {
		super(parent);
		sb = parent;
		setSize(784, 661);
		setTitle(UnityDriver.i18n.getString("SourceFrame.title"));
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		setLocationRelativeTo (getRootPane());
		setModal(true);
		startDirectory = System.getProperty("user.dir");
		// initSources must run before initialize because the list is built from the sources array,
		// and setupDisplay needs the widgets that initialize creates.
		initSources();
		initialize();
		setupDisplay();
	}

	public void setupDisplay() {
		// Recomputes the add/update mode from the current database, so this must be called again
		// after setDatabase.
		doAdd = database == null;
		if (database != null) {
			btnAdd.setText(UnityDriver.i18n.getString("SourceFrame.updateSource"));
			// The name is set before the schema file on purpose. Setting the name fires the name
			// listener, which overwrites txtXSpec with a derived path; the stored path set two
			// lines later then replaces it.
			setField(txtName, database.getDatabaseName());
			setField(txtURL, database.getURL());
			setField(txtDriver, database.getJavaDriverClassName());
			setField(txtXSpec, database.getSchemaFile());
			setField(txtUserId, database.getUserId());
			setField(txtPassword, database.getPassword());
			setField(txtSchema, database.getSchema());
			setField(txtTablesInc, database.getTableInclude());
			setField(txtTablesExc, database.getTableExclude());
			setField(txtCatalogInc, database.getCatalogInclude());
			// An edited source with no exclusion gets the regex .*\$.*, which matches every table
			// name containing a dollar sign.
			if (txtTablesExc.getText().equals("")) {
				txtTablesExc.setText(".*\\$.*");
			}
		}
		else {
			btnAdd.setText(UnityDriver.i18n.getString("SourceFrame.addSource"));
			txtURL.setText("");
			txtDriver.setText("");
			// The schema file is cleared before the name. Clearing the name fires removeUpdate,
			// which does nothing on empty text, so both fields end empty.
			txtXSpec.setText("");
			txtName.setText("");
			txtPassword.setText("");
			txtUserId.setText("");
			txtSchema.setText("");
			txtTablesInc.setText("");
			txtCatalogInc.setText("");
			txtTablesExc.setText("");
			// Clearing the selection fires the list listener with index -1, which it ignores, so
			// the blank fields are not refilled.
			lstSourceType.setSelectedIndex(-1);
		}
	}

	private void setField(JTextField textField, String text) {
		// Maps null to empty text, so missing database attributes show as blank fields.
		if (text == null) textField.setText(""); else textField.setText(text);
	}

	/**
	 * Example: conf/sources.xml gives startDirectory conf. A bare sources.xml has no parent, so
	 * startDirectory becomes empty and derived paths are relative. A schema path already derived
	 * is not updated.
	 */
	public void setSourcesFile(String fileName) {
		sourcesFileName = fileName;
		txtSources.setText(sourcesFileName);
		File f = new File(sourcesFileName);
		startDirectory = f.getParent();
		if (startDirectory == null) {
			startDirectory = "";
		}
	}

	private void initialize() {
		
		FlowLayout leftFlowLayout = new FlowLayout();
		leftFlowLayout.setAlignment(FlowLayout.LEFT);
		
		GridLayout gridLayout = new GridLayout(12,1);
		gridLayout.setHgap(5);
		
		Font labelFont = new Font("DialogInput", Font.BOLD, 12);
		Font listFont = new Font("SansSerif", Font.PLAIN, 12);
		Font textFont = new Font("SansSerif", Font.PLAIN, 11);
		
		GridBagConstraints gbcMessagePanel = new GridBagConstraints();
		gbcMessagePanel.insets = new Insets(2, 0, 1, 0);
		gbcMessagePanel.gridy = 3;
		gbcMessagePanel.ipadx = 700;
		gbcMessagePanel.ipady = 250;
		gbcMessagePanel.fill = GridBagConstraints.BOTH;
		gbcMessagePanel.gridheight = 1;
		gbcMessagePanel.anchor = GridBagConstraints.CENTER;
		gbcMessagePanel.gridx = 0;
		
		GridBagConstraints gbcAddPanel = new GridBagConstraints();
		gbcAddPanel.insets = new Insets(2, 0, 5, 0);
		gbcAddPanel.gridy = 1;
		gbcAddPanel.ipadx = 10;
		gbcAddPanel.ipady = 0;
		gbcAddPanel.anchor = GridBagConstraints.WEST;
		gbcAddPanel.fill = GridBagConstraints.HORIZONTAL;
		gbcAddPanel.gridx = 0;
		
		GridBagConstraints gbcFirstRow = new GridBagConstraints();
		gbcFirstRow.insets = new Insets(0, 0, 2, 0);
		gbcFirstRow.gridy = 0;
		gbcFirstRow.ipadx = 185;
		gbcFirstRow.ipady = 79;
		gbcFirstRow.gridwidth = 1;
		gbcFirstRow.fill = GridBagConstraints.HORIZONTAL;
		gbcFirstRow.gridx = 0;
		
		JPanel mainPanel = new JPanel();
		GridBagLayout gbl_mainPanel = new GridBagLayout();
		// Only row 3 has weight, so the message log takes all extra height. Rows 0 to 2 hold the
		// sources bar, the form and the progress panel.
		gbl_mainPanel.rowWeights = new double[]{0.0, 0.0, 0.0, 1.0};
		gbl_mainPanel.columnWeights = new double[]{1.0};
		gbl_mainPanel.rowHeights = new int[]{0, 0, 48, 0};
		mainPanel.setLayout(gbl_mainPanel);
		
		String filename;
		// Default shown in txtSources. Here startDirectory is still the working directory, because
		// the constructor runs initialize before any call to setSourcesFile.
		if (startDirectory.equals("")) {
			filename = "sources.xml";
		}
		else {
			filename = startDirectory + System.getProperty("file.separator") + "sources.xml";
		}
		
		JPanel addPanel = new JPanel();
		addPanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));

		JPanel leftAddPanel = new JPanel();
		leftAddPanel.setAlignmentX(Component.RIGHT_ALIGNMENT);
		leftAddPanel.setBorder(null);
		lstSourceType = new JList<Source>(sources);
		lstSourceType.setAlignmentX(Component.LEFT_ALIGNMENT);
		lstSourceType.setFont(listFont);
		lstSourceType.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
		lstSourceType.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		lstSourceType.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// The list index also indexes the sources array, because the list model was built
				// from that array.
				int idx = lstSourceType.getSelectedIndex();
				// Selection was cleared
				if (idx < 0) {
					return;
				}
				// Picking a driver replaces the URL, the driver class and the table exclusion with
				// its defaults, discarding anything typed there.
				txtURL.setText(sources[idx].defaultURL);
				txtDriver.setText(sources[idx].driverName);
				txtTablesExc.setText(sources[idx].tableExc);
				txtURL.repaint();
				txtDriver.repaint();
			}
		});
		addPanel.setLayout(new BoxLayout(addPanel, BoxLayout.X_AXIS));
		JLabel lbl = new JLabel(UnityDriver.i18n.getString("SourceFrame.sourceType"));
		lbl.setLabelFor(lstSourceType);
		lbl.setAlignmentY(Component.TOP_ALIGNMENT);
		lbl.setVerticalAlignment(SwingConstants.TOP);
		lbl.setHorizontalAlignment(SwingConstants.LEFT);
		lbl.setAlignmentX(Component.LEFT_ALIGNMENT);
		addPanel.add(leftAddPanel);
		leftAddPanel.setLayout(new BoxLayout(leftAddPanel, BoxLayout.Y_AXIS));
		leftAddPanel.add(lbl);
		leftAddPanel.add(lstSourceType);

		JPanel rightAddPanel = new JPanel();
		JPanel rowPanel = new JPanel();
		// Each form row is a panel with absolute positions: labels at x=12 and fields at x=130, so
		// they line up across rows.
		rowPanel.setLayout(null);

		lblName = new JLabel(UnityDriver.i18n.getString("SourceFrame.nameLabel"));
		lblName.setBounds(12, 6, 100, 17);
		lblName.setFont(labelFont);
		rowPanel.add(lblName);
		// Twelve single-column rows: the ten text rows, the statistics row and the add button, in
		// the order they are added.
		rightAddPanel.setLayout(gridLayout);

		txtName = new JTextField(fieldSize);
		txtName.setBounds(130, 5, 444, 19);
		txtName.setFont(textFont);
		rowPanel.add(txtName);

		rightAddPanel.add(rowPanel);
		rowPanel = new JPanel();
		rowPanel.setLayout(null);

		rowPanel = new JPanel();
		rowPanel.setLayout(null);

		lblSchemaFile = new JLabel(UnityDriver.i18n.getString("SourceFrame.schemaFileLabel"));
		lblSchemaFile.setBounds(12, 6, 84, 17);
		lblSchemaFile.setFont(labelFont);
		rowPanel.add(lblSchemaFile);

		// Two columns narrower and 428 px wide, so the field ends at x=130+428=558, where the
		// browse button starts.
		txtXSpec = new JTextField(fieldSize - 2);
		txtXSpec.setBounds(130, 5, 428, 19);
		txtXSpec.setFont(textFont);
		rowPanel.add(txtXSpec);

		btnXSpecBrowse = new JButton("...");
		btnXSpecBrowse.setBounds(558, 5, 18, 18);
		btnXSpecBrowse.setFont(textFont);
		btnXSpecBrowse.setPreferredSize(new Dimension(18, 18));
		btnXSpecBrowse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The current text seeds the chooser. A cancelled or directory choice returns null
				// and leaves the field unchanged.
				File f = getFile(txtXSpec.getText());
				if (f != null) {
					txtXSpec.setText(f.getPath());
				}
			}
		});
		rowPanel.add(btnXSpecBrowse);

		rightAddPanel.add(rowPanel);
		rowPanel = new JPanel();
		rowPanel.setLayout(null);

		lblURL = new JLabel(UnityDriver.i18n.getString("SourceFrame.urlLabel"));
		lblURL.setBounds(12, 6, 84, 17);
		lblURL.setFont(labelFont);
		rowPanel.add(lblURL);

		txtURL = new JTextField(fieldSize);
		txtURL.setHorizontalAlignment(SwingConstants.LEFT);
		txtURL.setBounds(130, 5, 444, 19);
		txtURL.setFont(textFont);
		rowPanel.add(txtURL);

		rightAddPanel.add(rowPanel);
		rowPanel = new JPanel();
		rowPanel.setLayout(null);

		lblDriver = new JLabel(UnityDriver.i18n.getString("SourceFrame.driverLabel"));
		lblDriver.setBounds(12, 6, 84, 17);
		lblDriver.setFont(labelFont);
		rowPanel.add(lblDriver);

		txtDriver = new JTextField(fieldSize);
		txtDriver.setBounds(130, 5, 444, 19);
		txtDriver.setFont(textFont);
		rowPanel.add(txtDriver);

		rightAddPanel.add(rowPanel);
		rowPanel = new JPanel();
		rowPanel.setLayout(null);

		lblUserId = new JLabel(UnityDriver.i18n.getString("SourceFrame.userLabel"));
		lblUserId.setBounds(12, 6, 84, 17);
		lblUserId.setFont(labelFont);
		rowPanel.add(lblUserId);

		txtUserId = new JTextField(fieldSize);
		txtUserId.setBounds(130, 5, 444, 19);
		txtUserId.setFont(textFont);
		rowPanel.add(txtUserId);

		rightAddPanel.add(rowPanel);
		rowPanel = new JPanel();
		rowPanel.setLayout(null);

		lblPassword = new JLabel(UnityDriver.i18n.getString("SourceFrame.passwordLabel"));
		lblPassword.setBounds(12, 6, 84, 17);
		lblPassword.setFont(labelFont);
		rowPanel.add(lblPassword);

		// Declared as a JTextField, so the password is later read through getText like the other
		// fields.
		txtPassword = new JPasswordField(fieldSize);
		txtPassword.setBounds(130, 5, 444, 19);
		txtPassword.setFont(textFont);
		rowPanel.add(txtPassword);

		rightAddPanel.add(rowPanel);
		rowPanel = new JPanel();
		rowPanel.setLayout(null);

		lblField = new JLabel(UnityDriver.i18n.getString("SourceFrame.catalogIncludeLabel"));
		lblField.setBounds(12, 6, 84, 17);
		lblField.setFont(labelFont);
		rowPanel.add(lblField);

		txtCatalogInc = new JTextField(fieldSize);
		txtCatalogInc.setBounds(130, 5, 444, 19);
		txtCatalogInc.setFont(textFont);
		rowPanel.add(txtCatalogInc);

		rightAddPanel.add(rowPanel);
		rowPanel = new JPanel();
		rowPanel.setLayout(null);

		lblField = new JLabel(UnityDriver.i18n.getString("SourceFrame.schemaLabel2"));
		lblField.setBounds(12, 6, 84, 17);
		lblField.setFont(labelFont);
		rowPanel.add(lblField);

		txtSchema = new JTextField(fieldSize);
		txtSchema.setBounds(130, 5, 444, 19);
		txtSchema.setFont(textFont);
		rowPanel.add(txtSchema);

		rightAddPanel.add(rowPanel);
		rowPanel = new JPanel();
		rowPanel.setLayout(null);

		lblField = new JLabel(UnityDriver.i18n.getString("SourceFrame.tableIncludeLabel"));
		lblField.setBounds(12, 6, 125, 17);
		lblField.setFont(labelFont);
		rowPanel.add(lblField);

		txtTablesInc = new JTextField(fieldSize);
		txtTablesInc.setBounds(130, 5, 444, 19);
		txtTablesInc.setFont(textFont);
		rowPanel.add(txtTablesInc);

		rightAddPanel.add(rowPanel);
		rowPanel = new JPanel();
		rowPanel.setLayout(null);

		lblField = new JLabel(UnityDriver.i18n.getString("SourceFrame.tableExcludeLabel"));
		lblField.setBounds(12, 6, 125, 17);
		lblField.setFont(labelFont);
		rowPanel.add(lblField);

		txtTablesExc = new JTextField(fieldSize);
		txtTablesExc.setBounds(130, 5, 444, 19);
		txtTablesExc.setFont(textFont);
		rowPanel.add(txtTablesExc);

		rightAddPanel.add(rowPanel);
		
		rowPanel = new JPanel();
		rowPanel.setLayout(null);

		JLabel lblStats = new JLabel(UnityDriver.i18n.getString("SourceFrame.statsLabel"));
		lblStats.setBounds(12, 6, 125, 17);
		lblStats.setFont(labelFont);
		rowPanel.add(lblStats);

		cbxStats = new JComboBox();
		cbxStats.setLocation(130, 3);
		cbxStats.setSize(100, 19);
		// The selected index (0, 1 or 2) is passed on by ExtractSourceThread as the statistics
		// type. Index 1 is the default.
		cbxStats.setModel(new DefaultComboBoxModel(new String[]{"None", "Row Counts", "All"}));
		cbxStats.setSelectedIndex(1);

		rowPanel.add(cbxStats);

		rightAddPanel.add(rowPanel);
		
		// All three callbacks derive the schema path from the name. Example: startDirectory /data
		// and name sales give /data/sales.xml where the separator is '/'. An empty name keeps the
		// previous path, and any path typed or browsed in is replaced the next time the name
		// changes.
		txtName.getDocument().addDocumentListener(new DocumentListener() {
			public void changedUpdate(DocumentEvent e) {
				if (txtName.getText().length() > 0) {
					if (startDirectory.equals("")) {
						txtXSpec.setText(txtName.getText() + ".xml");
					}
					else {
						txtXSpec.setText(startDirectory + System.getProperty("file.separator") + txtName.getText() + ".xml");
					}
				}
			}
			public void removeUpdate(DocumentEvent e) {
				if (txtName.getText().length() > 0) {
					if (startDirectory.equals("")) {
						txtXSpec.setText(txtName.getText() + ".xml");
					}
					else {
						txtXSpec.setText(startDirectory + System.getProperty("file.separator") + txtName.getText() + ".xml");
					}
				}
			}
			public void insertUpdate(DocumentEvent e) {
				if (txtName.getText().length() > 0) {
					if (startDirectory.equals("")) {
						txtXSpec.setText(txtName.getText() + ".xml");
					}
					else {
						txtXSpec.setText(startDirectory + System.getProperty("file.separator") + txtName.getText() + ".xml");
					}
				}
			}
		});
		addPanel.add(rightAddPanel);	
		
		JPanel messagePanel = new JPanel();
		messagePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		messagePanel.setLayout(new BoxLayout(messagePanel, BoxLayout.Y_AXIS));
		txtMessages = new JTextArea(10, 60);
		txtMessages.setText("");
		JScrollPane scrollPane = new JScrollPane(txtMessages);
		scrollPane.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
		messagePanel.add(scrollPane);
		lblMessages = new JLabel(UnityDriver.i18n.getString("SourceFrame.messagesLabel"));
		scrollPane.setColumnHeaderView(lblMessages);
		setContentPane(mainPanel);

		GridBagConstraints gbcSourcePanel = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 185, 79);
		gbcSourcePanel.ipady = 0;
		gbcSourcePanel.gridwidth = 1;
		gbcSourcePanel.anchor = GridBagConstraints.NORTH;
		FlowLayout flowLayout = new FlowLayout();
		flowLayout.setAlignment( FlowLayout.LEFT );

		JPanel sourcePanel = new JPanel();
		sourcePanel.setLayout(flowLayout);
		sourcePanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
		txtSources = new JTextField(40);
		// Read-only. threadDoAdd writes the sources file to whatever path this shows.
		txtSources.setText(filename);
		txtSources.setEditable(false);
		sourcePanel.add(new JLabel(UnityDriver.i18n.getString("SourceFrame.sourcesFileLabel")), null);
		sourcePanel.add(txtSources);

		btnExit = new JButton(UnityDriver.i18n.getString("SourceFrame.exitButtonLabel"));
		btnExit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		sourcePanel.add(btnExit);
		mainPanel.add(sourcePanel, gbcSourcePanel);
		mainPanel.add(addPanel, gbcAddPanel);
		
		progressPanel = new JPanel();
		GridBagConstraints gbc_progressPanel = new GridBagConstraints();
		gbc_progressPanel.insets = new Insets(0, 0, 5, 0);
		gbc_progressPanel.fill = GridBagConstraints.BOTH;
		gbc_progressPanel.gridx = 0;
		gbc_progressPanel.gridy = 2;
		mainPanel.add(progressPanel, gbc_progressPanel);
		// Two grid rows: the status labels sit above the progress bar.
		progressPanel.setLayout(new GridLayout(2, 1, 0, 0));
		
		progressMessagePanel = new JPanel();
		progressPanel.add(progressMessagePanel);
		GridBagLayout gbl_progressMessagePanel = new GridBagLayout();
		gbl_progressMessagePanel.columnWidths = new int[]{10, 42, 1, 50, 0};
		gbl_progressMessagePanel.rowHeights = new int[]{20, 0};
		gbl_progressMessagePanel.columnWeights = new double[]{0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		gbl_progressMessagePanel.rowWeights = new double[]{0.0, Double.MIN_VALUE};
		progressMessagePanel.setLayout(gbl_progressMessagePanel);
		
		lblProgress = new JLabel(UnityDriver.i18n.getString("SourceFrame.progressLabel"));
		lblProgress.setFont(new Font("Tahoma", Font.BOLD, 12));
		GridBagConstraints gbc_lblProgress = new GridBagConstraints();
		gbc_lblProgress.anchor = GridBagConstraints.WEST;
		gbc_lblProgress.insets = new Insets(0, 0, 0, 5);
		gbc_lblProgress.gridx = 0;
		gbc_lblProgress.gridy = 0;
		progressMessagePanel.add(lblProgress, gbc_lblProgress);
		
		lblCount = new JLabel("");
		GridBagConstraints gbc_lblCount = new GridBagConstraints();
		gbc_lblCount.anchor = GridBagConstraints.NORTHWEST;
		gbc_lblCount.insets = new Insets(0, 0, 0, 5);
		gbc_lblCount.gridx = 1;
		gbc_lblCount.gridy = 0;
		progressMessagePanel.add(lblCount, gbc_lblCount);
		
		lblLastMessage = new JLabel(" ");
		lblLastMessage.setFont(new Font("Tahoma", Font.BOLD, 12));
		GridBagConstraints gbc_lblLastMessage = new GridBagConstraints();
		gbc_lblLastMessage.anchor = GridBagConstraints.NORTHWEST;
		gbc_lblLastMessage.insets = new Insets(0, 0, 0, 5);
		gbc_lblLastMessage.gridx = 2;
		gbc_lblLastMessage.gridy = 0;
		progressMessagePanel.add(lblLastMessage, gbc_lblLastMessage);
		
		lblMessage = new JLabel("");
		lblMessage.setHorizontalAlignment(SwingConstants.LEFT);
		GridBagConstraints gbc_lblMessage = new GridBagConstraints();
		gbc_lblMessage.anchor = GridBagConstraints.NORTHWEST;
		gbc_lblMessage.gridx = 3;
		gbc_lblMessage.gridy = 0;
		progressMessagePanel.add(lblMessage, gbc_lblMessage);
		
		progressBar = new JProgressBar();
		// Green while an extraction runs. RefreshAction turns it red on an error, and
		// ExtractSourceThread sets it green again for the next run.
		progressBar.setForeground(Color.GREEN);
		progressPanel.add(progressBar);
		mainPanel.add(messagePanel, gbcMessagePanel);
		addPanel.setFont(new Font("Dialog", Font.ITALIC, 12));
		rightAddPanel.setFont(new Font("Dialog", Font.ITALIC, 12));	

		btnAdd = new JButton(UnityDriver.i18n.getString("SourceFrame.addSourceButton"));
		btnAdd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A name is required only when adding. In update mode an empty name passes, and
				// the extraction then receives null as the name.
				if (database == null && txtName.getText().length() == 0) {
					JOptionPane.showMessageDialog(SourceFrame.this, UnityDriver.i18n.getString("SourceFrame.errorUniqueDBName"), UnityDriver.i18n.getString("SourceFrame.errorFrameTitle"), JOptionPane.ERROR_MESSAGE);
					return;
				}
				if (txtXSpec.getText().length() == 0) {
					JOptionPane.showMessageDialog(SourceFrame.this, UnityDriver.i18n.getString("SourceFrame.errorDBLocation"), UnityDriver.i18n.getString("SourceFrame.errorFrameTitle"), JOptionPane.ERROR_MESSAGE);
					return;
				}
				if (txtDriver.getText().length() == 0 || txtURL.getText().length() == 0) {
					JOptionPane.showMessageDialog(SourceFrame.this, UnityDriver.i18n.getString("SourceFrame.errorJDBCURL"), UnityDriver.i18n.getString("SourceFrame.errorFrameTitle"), JOptionPane.ERROR_MESSAGE);
					return;
				}
				if (database == null) {
					try {
						// Opens the sources file through the Unity JDBC driver, with the parent's
						// password when it has one, to see whether a database with this name is
						// already registered.
						String url = "jdbc:unity://" + sourcesFileName;
						Properties prop = new Properties();
						if (sb.getPassword() != null) {
							prop.put("password", sb.getPassword());
						}
						UnityConnection con = (UnityConnection) DriverManager.getConnection(url, prop);
						try {
							GlobalSchema gs = con.getGlobalSchema();
							AnnotatedSourceDatabase db = gs.getDB(txtName.getText());
							// This is a new database but the name already exists so we need to warn the user and abort
							if (db != null && db != database) {
								JOptionPane.showMessageDialog(SourceFrame.this, UnityDriver.i18n.getString("SourceFrame.errorUniqueDBName2") + txtName.getText(), UnityDriver.i18n.getString("SourceFrame.errorFrameTitle"), JOptionPane.ERROR_MESSAGE);
								return;
							}
						} finally {
							// Runs on both the duplicate-name return and the normal exit, so the
							// lookup connection is always closed.
							con.close();
						}
					} catch (Exception ex) {
					}
					// Also reached when opening or reading the sources file threw, because the
					// exception is dropped, so such a failure does not block the add.
					doAdd();
				}
				else {
					// doUpdate does the same work as doAdd. The mode difference comes from the
					// doAdd field, which threadDoAdd reads.
					doUpdate();
				}
			}
		});
		rightAddPanel.add(btnAdd);
	}

	/**
	 * Resets the progress bar and the log before each run. Each run gets a new RefreshAction,
	 * whose message index starts at 0, which matches the emptied log.
	 */
	public void clearForNewSource() {
		progressBar.setValue(0);
		lblMessage.setText("");
		lblCount.setText("");
		txtMessages.setText("");
	}

	/**
	 * Association between database type
	 */
	private class Source {

		/**
		 * Fields are public so the list listener can read them directly.
		 */
		public String driverName;
		public String sourceName;
		public String defaultURL;
		public String tableExc;

		public Source (String driverClassName, String sourceLabel, String URL, String tableExc) {
			driverName = driverClassName;
			sourceName = sourceLabel;
			defaultURL = URL;
			this.tableExc = tableExc;
		}

		@Override
		public String toString() {
			// The JList renders each entry through toString, so the user sees the driver's display
			// name.
			return sourceName;
		}
	}

	/**
	 * Initialize the sources
	 */
	private void initSources () {
		// The array length equals the map size, and slots are filled in the map's iteration order,
		// which sets the order of the list.
		Map<String, Driver> drivers = DatabaseMapping.getDrivers();
		sources = new Source[drivers.size()];
		int i = 0;
		Iterator<Map.Entry<String, Driver>> it = drivers.entrySet().iterator();
		while (it.hasNext()) {
			Driver d = it.next().getValue();
			sources[i] = new Source(d.getClassName(), d.getName(), d.getUrl(), d.getTableExclude());
			i++;
		}
	}

	/**
	 * Remembered after each approved choice, so a later browse with an empty field opens in the
	 * same folder.
	 */
	private File lastDirectory = null;
	private JLabel lblName;
	private JLabel lblURL;
	private JLabel lblUserId;
	private JLabel lblSchemaFile;
	private JLabel lblDriver;
	private JLabel lblField;
	private JLabel lblPassword;
	private JLabel lblMessages;
	private JLabel lblProgress;
	private JPanel progressPanel;
	private JProgressBar progressBar;
	private JPanel progressMessagePanel;
	private JLabel lblCount;
	private JLabel lblLastMessage;
	private JLabel lblMessage;
	private JComboBox cbxStats;

	/**
	 * Method to get filename
	 */
	private File getFile(String orgFile) {
		JFileChooser chooser;
		// With no current path, the chooser starts in the last folder used, or else in
		// startDirectory. With a path, it opens there and preselects that file.
		if ((orgFile == null) || orgFile.equals("")) {
			chooser = new JFileChooser();
			if (lastDirectory != null) {
				chooser.setCurrentDirectory(lastDirectory);
			}
			else {
				chooser.setCurrentDirectory(new File(startDirectory));
			}
		}
		else {
			File tmp = new File(orgFile);
			chooser = new JFileChooser(tmp);
			chooser.setSelectedFile(tmp);
		}
		chooser.setDialogTitle(UnityDriver.i18n.getString("SourceFrame.saveTitle"));
		chooser.setFileFilter (new XMLFileFilter());
		int result = chooser.showSaveDialog (new JFrame());
		// was cancel or X hit?
		if (result != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		File f = chooser.getSelectedFile();
		// A directory is refused with null, because a file path is needed.
		if (f.isDirectory()) {
			return null;
		}
		// Updated only after an approved file choice.
		lastDirectory = chooser.getCurrentDirectory();
		return f;
	}

	/**
	 * Filter for XML file names
	 */
	private class XMLFileFilter extends FileFilter {

		public XMLFileFilter () {
		}

		public boolean accept (File f) {
			if (f != null) {
				if (f.isDirectory()) {
					return true;
				}
				String extension = getExtension(f);
				// getExtension already lowercases, so both .XML and .xml match.
				if ((extension != null) && extension.toLowerCase().equals("xml")) {
					return true;
				}
			}
			return false;
		}

		public String getDescription() {
			return "XML Files";
		}

		public String getExtension (File f) {
			if (f != null) {
				String filename = f.getName();
				int i = filename.lastIndexOf('.');
				// i > 0 rejects names that start with a dot, and i < length-1 rejects a trailing
				// dot. Example: a.XML gives i=1 and returns xml; .xml gives i=0 and returns null.
				if ((i > 0) && (i < filename.length() - 1)) {
					return filename.substring(i + 1).toLowerCase();
				}
			}
			return null;
		}
	}

	/**
	 * Timer action that shows the extract status
	 */
	private class RefreshAction implements ActionListener {

		/**
		 * Index of the next message to append. The list is read from the start on each tick, so
		 * only entries from here on are new. Example: with 5 messages and the index at 3, entries
		 * 3 and 4 are appended and the index becomes 5.
		 */
		private int lastMessageOutput = 0;

		public void actionPerformed(ActionEvent evt) {
			// The maximum is set before the value, so the bar scales to the current table total on
			// every tick.
			progressBar.setMaximum(status.getTotalTables());
			progressBar.setValue(status.getProcessedTables());
			lblCount.setText(status.getProcessedTables() + " of " + status.getTotalTables());
			// Example: a 150-character message is cut to its first 110 characters; a 40-character
			// one is shown whole.
			final int maxLabelSize = 110;
			ArrayList<String> messages = status.getMessages();
			if (messages != null && messages.size() > 0) {
				String st = status.getLastMessage();
				lblMessage.setText(st.substring(0, Math.min(maxLabelSize, st.length())));
			}
			while (lastMessageOutput < messages.size()) {
				txtMessages.append(messages.get(lastMessageOutput) + '\n');
				lastMessageOutput++;
			}
			String error = status.getError();
			// Set after the last message, so an error replaces it in the label.
			if (error != null) {
				lblMessage.setText(error.substring(0, Math.min(maxLabelSize, error.length())));
				progressBar.setForeground(Color.RED);
			}
			// Messages from this tick are appended before the timer stops, so the final state is
			// shown.
			if (status.isComplete()) {
				timer.stop();
				return;
			}
		}
	}

	/**
	 * 
	 * class to run an extract on a thread
	 *
	 */
	private class ExtractSourceThread extends Thread {

		/**
		 * Taken from the parent when the thread is made and passed to threadDoAdd for encryption.
		 */
		private String password;

		public ExtractSourceThread(String password) {
			this.password = password;
		}

		public void run() {
			// If there's already an extract being processed then bail out, else busy now
			if (!extractInProgress.compareAndSet(false, true)) return;
			setCursor (Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			progressBar.setForeground(Color.GREEN);
			String driverName = txtDriver.getText();
			String url = txtURL.getText();
			String dbName = txtName.getText();
			String schemaName = txtSchema.getText();
			String tableInc = txtTablesInc.getText();
			String tableExc = txtTablesExc.getText();
			String catalogInc = txtCatalogInc.getText();
			// A blank catalog, name or schema becomes null. The catalog is trimmed first, while
			// the name and schema must be exactly empty.
			if (catalogInc.trim().equals("")) {
				catalogInc = null;
			}
			int statsType = cbxStats.getSelectedIndex();
			if (dbName.equals("")) {
				dbName = null;
			}
			if (schemaName.equals("")) {
				schemaName = null;
			}
			// A fresh status and timer are made for each run. RefreshAction reads these fields, so
			// they are set before the timer starts.
			status = new ExtractStatus();
			// Timer to deal with progress bar updates
			timer = new Timer(100, new RefreshAction());
			timer.start();

			ExtractThread et = new ExtractThread(status, driverName, url, txtUserId.getText(), txtPassword.getText(), dbName, schemaName, tableInc, tableExc, catalogInc, statsType);
			et.start();
			// Polls every 10 ms until ExtractThread marks the status complete. An interrupt is
			// printed and polling continues.
			while (status.isComplete() == false) {
				try {
					sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Extract complete without error so do the add or update
			if (status.hasError() == false) {
				threadDoAdd(et.getDatabase(), password);
			}
			// Cleared only after saving, so a new extraction cannot start while the files are
			// still being written.
			extractInProgress.set(false);
			setCursor (null);
		}
	} 


	private void doAdd() {
		clearForNewSource();
		// Uses the parent's current password. When that is null, threadDoAdd writes the files
		// without encryption.
		ExtractSourceThread th = new ExtractSourceThread(sb.getPassword());
		th.start();
	}

	private void doUpdate() {
		clearForNewSource();
		// Same as doAdd. The doAdd field, not this method, decides whether the sources file is
		// rewritten.
		ExtractSourceThread th = new ExtractSourceThread(sb.getPassword());
		th.start();
	}

	private void threadDoAdd(AnnotatedSourceDatabase db, String password) {
		String sourceFileName = txtSources.getText();
		String xspecFileName = txtXSpec.getText();
		// Credentials are copied onto the extracted database only when a user id was entered. The
		// password is copied with it.
		if (txtUserId.getText() != null && txtUserId.getText().equals("") == false) {
			db.setUserId(txtUserId.getText());
			db.setPassword(txtPassword.getText());
		}
		try {
			// Write the schema file
			txtMessages.append("Writing information into XML file." + '\n');
			OutputStream os = FileManager.openOutputFile(xspecFileName);
			EncryptDecrypt cipher = null;
			// One cipher built from the password wraps the schema stream and, for a new source,
			// the sources stream too.
			if (password != null) {
				cipher = new EncryptDecrypt(password);
				try {
					os = cipher.getEncryptStream(os);
				}
				catch (Exception e) {
					txtMessages.append("Failed to encrypt schema file.");
					// Returning here skips the sources file, the success message and the parent's
					// reinit.
					return;
				}
			}
			// The schema path is set on the database before export, and before the database is
			// added to the global schema.
			db.setSchemaFile(xspecFileName);
			db.exportXML(os, "UTF-8");
			// If we are adding a new source...
			if (doAdd) {
				// write to sources file
				txtMessages.append("Updating sources file." + '\n');
				GlobalSchema gs = sb.getSchema();
				// When the parent has no schema loaded, a new GlobalSchema is started that holds
				// just this source.
				if (gs == null) {
					gs = new GlobalSchema();
				}
				gs.addDatabase(db);
				// The whole sources list is regenerated as one string and written as UTF-8 bytes.
				String result = gs.exportSources();
				OutputStream sourcesStream = FileManager.openOutputFile(sourceFileName);
				if (password != null) {
					try {
						sourcesStream = cipher.getEncryptStream(sourcesStream);
					}
					catch (Exception e) {
						txtMessages.append("Failed to encrypt sources file.");
					}
				}
				sourcesStream.write(result.getBytes(Charset.forName("UTF-8")));
				sourcesStream.close();
			}
			// After success, the parent reconnects with its own Unity URL, so the new or changed
			// source is picked up.
			txtMessages.append(addSuccessMessage);
			// Re-initialize the JDBC for the newly updated database
			sb.reInit(sb.getUrlUnity());
		} catch (java.io.IOException ex) {
			// An IOException from either write ends with the failure message and skips the reinit.
			txtMessages.append("IOException during extract: " + ex.getMessage() + '\n');
			txtMessages.append(addFailedMessage);
			return;
		}
	}


	public void setDatabase(AnnotatedSourceDatabase database) {
		// Only stores the reference. setupDisplay must be called afterwards to switch the mode and
		// fill the form.
		this.database = database;
	}
}
