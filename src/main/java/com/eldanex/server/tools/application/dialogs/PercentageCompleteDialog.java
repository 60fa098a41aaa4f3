package com.eldanex.server.tools.application.dialogs;

import java.awt.Color;
import java.awt.Dimension;
import java.io.Serializable;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JProgressBar;

/**
 * Percentage Complete dialog box that keeps displaying the current percentage complete of 
 * whatever is is it's time doing.
 * 
 *
 */
public class PercentageCompleteDialog extends JDialog implements Serializable
{
	/** The percent bar. */
	JProgressBar percentBar;

	/**
	 * Instantiates a new percentage complete dialog.
	 * 
	 * @param parent the parent
	 */
	public PercentageCompleteDialog(JFrame parent)
	{
		// Non-modal with an empty title, so callers keep running while progress is updated.
		this(parent, "", false);
	}

	/**
	 * Instantiates a new percentage complete dialog.
	 * 
	 * @param parent the parent
	 * @param title the title
	 * @param modal the modal
	 */
	public PercentageCompleteDialog(JFrame parent, String title, boolean modal)
	{
		super(parent, title, modal);
		buildDialog(parent);
	}

	/**
	 * Builds the dialog.
	 * 
	 * @param parentFrame the parent frame
	 */
	private void buildDialog(JFrame parentFrame) 
	{
		// Create dialog box.
		percentBar = new JProgressBar();
		percentBar.setPreferredSize(new Dimension(150,25));
		percentBar.setValue(0);
		percentBar.setForeground(Color.green);
		
		getContentPane().add(percentBar);
		
		// Set the size and location of the dialog in relation to the parent window.
		Dimension dialogDimen = new Dimension(200,50);
		// Centers a 200x50 box over the parent; a negative result is moved to 10 so the dialog
		// stays on screen.
		int xpos =  parentFrame.getBounds().x + ((parentFrame.getBounds().width - dialogDimen.width) / 2);
		int ypos =  parentFrame.getBounds().y + ((parentFrame.getBounds().height - dialogDimen.height) / 2);

		if (xpos < 0)
			xpos = 10;
		if (ypos < 0)
			ypos = 10;
		
		this.setBounds(xpos, ypos, dialogDimen.width, dialogDimen.height);
		
		// pack() runs after setBounds, so the final size follows the bar's preferred size, not
		// 200x50.
		this.pack();
	}
	
	/**
	 * Update the percent complete of this dialog.
	 * 
	 * @param percentCmplte the percent cmplte
	 */
	public void updateProgress(int percentCmplte)
	{
		percentBar.setValue(percentCmplte);
	}
	
	/**
	 * Update progress with a finished/total amount.
	 * 
	 * @param numFinished the num finished
	 * @param numTotal the num total
	 */
	public void updateProgress(int numFinished, int numTotal)
	{
		// Integer division truncates, e.g. 2 of 3 gives 66; a numTotal of zero throws
		// ArithmeticException.
		int percentComplete = (numFinished * 100) / numTotal;
		
		updateProgress(percentComplete);
		
	}
	
}
