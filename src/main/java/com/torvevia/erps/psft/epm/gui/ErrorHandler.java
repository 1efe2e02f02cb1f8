/*
 * Reports an error in two steps: a message box offering OK and View details, then, on request, a
 * dialog holding the exception's full stack trace. displayError queues all of this on the Swing
 * event thread, so callers on any thread can use it.
 */
package com.torvevia.erps.psft.epm.gui;

import com.torvevia.erps.psft.epm.shared.ResourceManager;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class ErrorHandler
{

	/**
	 * A plain dialog whose only content is the read-only trace text in a scroll pane, with an OK
	 * button underneath.
	 */
	private static class ErrorDetailsDialog extends JDialog
	{

		public ErrorDetailsDialog(String details)
		{
			setBounds(100, 100, 500, 375);

			Container panel = getContentPane();

			panel.setLayout(new GridBagLayout());

			setTitle(ResourceManager.getString("error.details.title"));

			JTextArea textArea = new JTextArea();
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			// Weights of 1 with BOTH fill let the scroll pane take all extra space when the dialog
			// is resized, while the button row keeps its preferred size.
			gridBagConstraints.weighty = 1;
			gridBagConstraints.weightx = 1;
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			gridBagConstraints.gridy = 0;
			gridBagConstraints.gridx = 0;
			textArea.setText(details);
			textArea.setEditable(false);
			JScrollPane scrollPane = new JScrollPane(textArea);
			panel.add(scrollPane, gridBagConstraints);

			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.gridy = 1;
			gridBagConstraints1.gridx = 0;
			JButton close = new JButton();
			close.setText(ResourceManager.getString("ok"));
			panel.add(close, gridBagConstraints1);
			close.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Each details request makes a new dialog, so OK disposes of this one.
					dispose();
				}
			});
		}
	}

	public static void displayError(final JComponent parent, final Exception ex,
		final String title, final String shortDescription)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{

				Object[] options =
					new Object[]
				{
					ResourceManager.getString("ok"),
					ResourceManager.getString("ErrorHandler.view.details") };

				// The result is the index of the chosen option: 0 for OK, 1 for details, or -1
				// when the box is closed. Only an explicit details click opens the trace.
				int choice =
					JOptionPane.showOptionDialog(parent, shortDescription, title,
						JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, options,
						options[0]);

				if (choice == 1)
				{
					// The stack trace is printed into an in-memory writer, and the resulting text
					// is handed to a new details dialog.
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw, true);
					ex.printStackTrace(pw);
					pw.flush();
					sw.flush();
					ErrorDetailsDialog dialog = new ErrorDetailsDialog(sw.toString());
					dialog.setVisible(true);
				}
			}
		});
	}
}
