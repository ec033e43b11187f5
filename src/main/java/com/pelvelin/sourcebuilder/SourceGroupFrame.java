package com.pelvelin.sourcebuilder;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import unity.jdbc.UnityDriver;

/**
 * The modal dialog that asks for a sources file, to load or to create: the path is typed or
 * picked with the "..." button.
 */
public class SourceGroupFrame extends JDialog {

	private static final long serialVersionUID = 1L;
	private JTextField txtFile = new JTextField(40);
	private String fileName;

	public SourceGroupFrame(SourceBuilder parent) {
		// true makes the dialog modal, so setVisible(true) returns only once OK, Cancel or closing
		// hides it.
		super(parent, "Source Group", true);
		JButton browse = new JButton("...");
		JButton ok = new JButton("OK");
		JButton cancel = new JButton("Cancel");
		browse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The chooser starts in the working directory with XML files as its filter.
				JFileChooser chooser = new JFileChooser(System.getProperty("user.dir"));
				chooser.setFileFilter(new FileNameExtensionFilter("XML Files", "xml"));
				if (chooser.showDialog(SourceGroupFrame.this, "Select") == JFileChooser.APPROVE_OPTION)
					txtFile.setText(chooser.getSelectedFile().getPath());
			}
		});
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String f = txtFile.getText().trim();
				// A blank path counts as no answer, so getFileName() returns null as after Cancel.
				fileName = f.equals("") ? null : f;
				setVisible(false);
			}
		});
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		JPanel row = new JPanel();
		row.add(new JLabel(UnityDriver.i18n.getString("SourceFrame.sourcesFileLabel")));
		row.add(txtFile);
		row.add(browse);
		JPanel buttons = new JPanel();
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().add(row, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Enter in the path field presses OK.
		getRootPane().setDefaultButton(ok);
		pack();
		setLocationRelativeTo(parent);
	}

	/**
	 * Showing the dialog forgets the last answer; it blocks until OK or Cancel.
	 */
	@Override
	public void setVisible(boolean b) {
		// The answer is cleared before showing, because super.setVisible blocks for a modal
		// dialog. Closing the window leaves null, the same as Cancel.
		if (b)
			fileName = null;
		super.setVisible(b);
	}

	/**
	 * @return the sources file chosen, or null when the dialog was cancelled
	 */
	public String getFileName() {
		return fileName;
	}
}
