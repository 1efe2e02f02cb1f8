/*
 * Runs a fixed sequence of configuration pages in one window; all pages share a single
 * PropertiesCollector through a WizardPageContext. Every page is initialised and its panel built
 * once at startup. Next and Prev ask the current page for permission, move currentPageInx and call
 * displayPage. displayPage has the page populate itself, then updates the instruction, buttons and
 * title. The title shows the step number plus an asterisk while the properties are dirty, and
 * closing asks for confirmation only when changes are unsaved before the last page.
 */
package com.torvevia.erps.psft.epm.gui;

import com.torvevia.erps.psft.epm.gui.pages.BOEConnectionPage;
import com.torvevia.erps.psft.epm.gui.pages.BOERolesPage;
import com.torvevia.erps.psft.epm.gui.pages.ClassPathPreviewPage;
import com.torvevia.erps.psft.epm.gui.pages.DBClassPathPage;
import com.torvevia.erps.psft.epm.gui.pages.FinishPage;
import com.torvevia.erps.psft.epm.gui.pages.IPropertiesDirtyStatusChangeListener;
import com.torvevia.erps.psft.epm.gui.pages.Log4JConfigurationPage;
import com.torvevia.erps.psft.epm.gui.pages.OpenNewPage;
import com.torvevia.erps.psft.epm.gui.pages.PSFTRolesPage;
import com.torvevia.erps.psft.epm.gui.pages.PreviewPage;
import com.torvevia.erps.psft.epm.gui.pages.PropertiesCollector;
import com.torvevia.erps.psft.epm.gui.pages.SDKClassPathPage;
import com.torvevia.erps.psft.epm.gui.pages.UniverseMappingPage;
import com.torvevia.erps.psft.epm.shared.ResourceManager;
import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * This presents a wizard to user. This wizard leads user through the process of configuring EPM and PS
 * Security Authorization bridge.
 */
public class WizardController implements IPropertiesDirtyStatusChangeListener
{
	private static ILogger logger = LoggerManager.getLogger(WizardController.class);

	private JFrame frame;

	private PropertiesCollector properties = new PropertiesCollector();

	/**
	 * Index i of pages matches index i of panels. currentPageInx stays within 0 to pages.length -
	 * 1 because Prev and Next are disabled at the two ends.
	 */
	private IWizardPage[] pages;

	private int currentPageInx = 0;

	/** Panels for each page */
	private List panels = new ArrayList();

	/** Panel to hold individual JPanels */
	private JPanel contentPanel;

	/** Instruction Label */
	private JLabel instructionLabel = new JLabel();

	/** Next Button */
	private JButton nextButton = new JButton();

	/** Previous Button */
	private JButton prevButton = new JButton();

	public void setVisible(boolean visible)
	{
		frame.setVisible(visible);
	}

	/**
	 * The Constructor.
	 */
	public WizardController()
	{
		// Pages appear in this order; the last one counts as the finish page for handleWindowClose
		// and refreshButtonState.
		pages = new IWizardPage[]
			{ 
			new OpenNewPage(), 
			new SDKClassPathPage(), 
			new DBClassPathPage(),
			new ClassPathPreviewPage(),
			new BOEConnectionPage(), 
			new BOERolesPage(),
			new PSFTRolesPage(),
			new UniverseMappingPage(),
			new Log4JConfigurationPage(),
			new PreviewPage(), 
			new FinishPage(), 
			};

		initialize();
	}

	/**
	 * This method initializes the window
	 */
	private void initialize()
	{
		frame = new JFrame();
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				handleWindowClose();
			}
		});
		frame.getContentPane().setLayout(new BorderLayout());
		frame.setBounds(100, 100, 500, 415);
		// Closing the window is routed through handleWindowClose, so unsaved changes can prompt
		// before the process exits.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		Toolkit kit = Toolkit.getDefaultToolkit();
		URL resURL =
			ClassLoader.getSystemResource("com/torvevia/erps/psft/epm/gui/epmbridge.gif");

		Image image = kit.getImage(resURL);
		frame.setIconImage(image);

		JPanel northPanel = new JPanel();
		northPanel.setLayout(new GridBagLayout());
		frame.getContentPane().add(northPanel, BorderLayout.NORTH);

		// Uses the same face and style as the default label font, three points larger.
		Font large =
			new Font(instructionLabel.getFont().getFontName(), instructionLabel.getFont()
				.getStyle(), instructionLabel.getFont().getSize() + 3);
		instructionLabel.setFont(large);
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(10, 10, 10, 10);
		gridBagConstraints.weightx = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridx = 0;
		northPanel.add(instructionLabel, gridBagConstraints);

		JPanel southPanel = new JPanel();
		FlowLayout flowLayout = new FlowLayout();
		flowLayout.setAlignment(FlowLayout.RIGHT);
		southPanel.setLayout(flowLayout);
		frame.getContentPane().add(southPanel, BorderLayout.SOUTH);

		southPanel.add(prevButton);
		prevButton.setText(ResourceManager.getString("WizardController.prev.button.text"));

		southPanel.add(nextButton);
		nextButton.setText(ResourceManager.getString("WizardController.next.button.text"));

		JButton exitButton = new JButton();
		southPanel.add(exitButton);
		exitButton.setText(ResourceManager.getString("WizardController.exit.button.text"));

		contentPanel = new JPanel(new GridLayout());

		setWindowTitle();

		frame.getContentPane().add(contentPanel, BorderLayout.CENTER);

		WizardPageContext pageContext =
			new WizardPageContext(prevButton, nextButton, exitButton, properties);

		// Each page receives the shared context before building its panel. Panels are built only
		// here and reused on every visit, after setLabelWeight normalises their fonts.
		for (int loop = 0; loop < pages.length; loop++)
		{
			pages[loop].init(pageContext);
			JPanel panel = pages[loop].createPage();
			setLabelWeight(panel);
			panels.add(panel);
		}

		exitButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Exit runs as a later event on the Swing thread and follows the same path as the
				// window close button.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						handleWindowClose();
					}
				});
			}
		});
		prevButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						// The page can veto going back by returning false, in which case the index
						// stays put.
						if (pages[currentPageInx].onPagePrev())
						{
							currentPageInx--;

							displayPage(currentPageInx);
						}
					}
				});
			}
		});
		nextButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						try
						{
							// Shows a busy cursor while the page validates; the finally block
							// restores the cursor even if onPageNext throws.
							frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

							if (pages[currentPageInx].onPageNext())
							{
								// On the first page, tmp.open is read as a string. Anything other
								// than a case-insensitive "true", including a missing value, means
								// a file was loaded, so every page resets its state to match.
								if (currentPageInx == 0)
								{
									boolean openNew =
										Boolean
											.valueOf((String) properties
												.getTemporaryProperty("tmp.open"));

									if (!openNew)
									{
										/*
										 * Properties are loaded. reset states for all pages.
										 */
										for (int loop = 0; loop < pages.length; loop++)
											pages[loop].reset();
									}
								}

								// Advances only when the page accepted; because Next is disabled
								// on the last page, the index cannot pass the end.
								currentPageInx++;

								displayPage(currentPageInx);
							}
						}

						finally
						{
							frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						}
					}
				});
			}
		});

		// Dirty flag changes call dirtyStatusChanged, which redraws the title with or without its
		// asterisk.
		properties.addDirtyStatusChangeListener(this);

		displayPage(0);
	}

	/**
	 * Show page corresponding to an index.
	 * 
	 * @param pageIndex
	 */
	private void displayPage(int pageIndex)
	{
		// Callers always pass currentPageInx, so populate, the instruction and the shown panel all
		// refer to the same page. The page refreshes its fields before its panel is shown. Off the
		// event thread, the call waits for populate to finish there, and an interruption or
		// failure is only logged.
		contentPanel.removeAll();

		if (SwingUtilities.isEventDispatchThread())
		{
			pages[currentPageInx].populate();
		} else
		{
			try
			{
				SwingUtilities.invokeAndWait(new Runnable()
				{
					public void run()
					{
						pages[currentPageInx].populate();
					}
				});
			} catch (InterruptedException e)
			{
				logger.error("Action interrupted", e);
			} catch (InvocationTargetException e)
			{
				logger.error("Failed to invoke a method", e);
			}
		}

		// Wrapping the instruction in HTML tags makes the label render it as HTML, so pages may
		// use markup in their text.
		instructionLabel.setText(new StringBuffer().append("<HTML>").append(
			pages[currentPageInx].getInstruction()).append("</HTML>").toString());

		contentPanel.add((JPanel) panels.get(pageIndex));
		contentPanel.repaint();

		refreshButtonState();

		setWindowTitle();
	}

	/**
	 * This is to watch over status changes for properties
	 * 
	 * @param dirty
	 */
	public void dirtyStatusChanged(boolean dirty)
	{
		setWindowTitle();
	}

	/**
	 * Called when Window is being closed.
	 */
	private void handleWindowClose()
	{
		// Check to see if we should exit without further asking
		if (currentPageInx == pages.length - 1 || !properties.isDirty())
		{
			// Exits at once on the last page or when nothing is unsaved. Otherwise only Yes in the
			// confirm dialog exits, and No leaves the wizard open.
			System.exit(0);
		}

		// display a confirm dialog to ask user
		else if (JOptionPane.showConfirmDialog(frame,
			ResourceManager.getString("WizardController.exit.confirm.message"),
			ResourceManager.getString("WizardController.exit.confirm.title"),
			JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
		{
			System.exit(0);
		}
	}

	private void refreshButtonState()
	{
		// With eleven pages, index 10 disables Next and index 0 disables Prev.
		nextButton.setEnabled(currentPageInx < pages.length - 1);
		prevButton.setEnabled(currentPageInx > 0);
	}

	private void setWindowTitle()
	{
		StringBuffer buffer = new StringBuffer();
		// The title arguments are the 1-based page number and the page count; for example, index 2
		// gives "3" and "11".
		buffer.append(ResourceManager.getString("WizardController.title", new String[]
			{
				String.valueOf(currentPageInx + 1), String.valueOf(pages.length) }));

		if (properties.isDirty())
			buffer.append("*");

		frame.setTitle(buffer.toString());
	}

	private void setLabelWeight(JPanel panel)
	{
		// Recurses only into nested JPanels; every other component, scroll panes included, gets a
		// plain Dialog font at its current size. Text fields also get margins of 3 pixels top and
		// bottom and 1 pixel at the sides.
		for (int loop = 0; loop < panel.getComponentCount(); loop++)
		{
			Component component = panel.getComponent(loop);
			if (component instanceof JPanel)
			{
				setLabelWeight((JPanel) component);
			} else
			{
				component.setFont(new Font("Dialog", Font.PLAIN, component.getFont().getSize()));
				if (component instanceof JTextField)
					((JTextField) component).setMargin(new Insets(3, 1, 3, 1));
			}
		}
	}
}
