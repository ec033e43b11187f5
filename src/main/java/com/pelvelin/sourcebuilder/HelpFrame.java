/*
 * Shows the help page as read-only HTML in a scrolling pane, loading it from the classpath in the
 * constructor, which throws if the page cannot be read.
 */
package com.pelvelin.sourcebuilder;

import java.io.IOException;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

/**
 * The Getting Started window: the help text /resources/help.html.
 */
public class HelpFrame extends JFrame {

	private static final long serialVersionUID = 1L;

	public HelpFrame() throws IOException {
		super("Getting Started");
		JEditorPane text = new JEditorPane(HelpFrame.class.getResource("/resources/help.html"));
		text.setEditable(false);
		getContentPane().add(new JScrollPane(text));
	}
}
