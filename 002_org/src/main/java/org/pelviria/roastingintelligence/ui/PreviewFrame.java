/*
 * Shows a single given component in its own window on a white panel, and the window is disposed
 * when closed.
 */
package org.pelviria.roastingintelligence.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class PreviewFrame extends JFrame {
	private static final long serialVersionUID = 3499999710918919871L;

	public PreviewFrame(Component component) {
		this.setName(this.getClass().getSimpleName());
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setLocation(100, 50);
		setPreferredSize(new Dimension(600, 420));
		setMinimumSize(getPreferredSize());

		JPanel panel = new JPanel(new BorderLayout());
		// The border colour is read before the background is set to white, so the 10-pixel border
		// keeps the default panel colour around the white interior.
		panel.setBorder(BorderFactory.createLineBorder(panel.getBackground(), 10));
		panel.setBackground(Color.WHITE);
		panel.add(component, BorderLayout.CENTER);

		setLayout(new BorderLayout());
		add(panel, BorderLayout.CENTER);
	}
}
