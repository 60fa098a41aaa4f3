package com.eldanex.server.tools.application.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/**
 * The error dialog opens in a real window (needs a display, e.g. Xvfb): a number without an entry in
 * the message bundles is shown as itself, under the dialog's default title, with its error line.
 */
public class TErrorDialogTest
{
	@Test
	public void errorDialogOpensWithTheDefaultTitle() throws Exception
	{
		Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
		JFrame frame = new JFrame();
		TErrorDialog dialog = new TErrorDialog(frame, 2228225);
		SwingUtilities.invokeLater(() -> dialog.setVisible(true));
		for (int i = 0; i < 100 && !dialog.ErrorDialog.isShowing(); i++)
			Thread.sleep(50);
		try
		{
			assertTrue(dialog.ErrorDialog.isShowing());
			assertEquals("TEAMS Error", dialog.ErrorDialog.getTitle());
			assertEquals("2228225", dialog.getErrorText());
		}
		finally
		{
			SwingUtilities.invokeAndWait(() -> { dialog.ErrorDialog.dispose(); frame.dispose(); });
		}
	}
}
