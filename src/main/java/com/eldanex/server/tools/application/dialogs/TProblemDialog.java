package com.eldanex.server.tools.application.dialogs;

import java.io.Serializable;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

/**
 * Problem dialog class.
 * <p>
 * A Problem dialog used for displaying non-error implicit messages to the user.
 * <p>
 * <p><DT><B>Public Methods:</B>
 * <DD><TABLE>
 * <TR><TD><B>TProblemDialog(frame, problemText)</B></TD><TD>Creates a modal dialog with given parent and problem description.</TD></TR>
 * <TR><TD><B>TProblemDialog(frame, title, problemText)</B></TD><TD>Creates a modal dialog with a given title.</TD></TR> 
 * <TR><TD><B>setProblemText(text)</B></TD><TD>Sets the text of the problem description.</TD></TR> 
 * <TR><TD><B>getProblemText()</B></TD><TD>Returns the text of the problem description.</TD></TR> 
 * <TR><TD><B>setVisible(isVisible)</B></TD><TD>Sets the visible property of the dialog.</TD></TR> 
 * </TABLE>
 * <p><DT><B>Example:</B>
 * <DD><pre><code>
 * TProblemDialog problem = null;
 *
 * if (isDuplicateEntry) {
 *   problem = new TProblemDialog(this, "You have already added this object to your Selection Basket.");
 * }
 * else if ((allowDuplicates == false) && (basketVector.size() >= TeamsWebConstants.MAX_BASKET_SIZE)) {
 *   problem = new TProblemDialog(this, "You basket can only contain " + TeamsWebConstants.MAX_BASKET_SIZE + " objects.");
 * }
 *
 * if (problem != null) {
 *   problem.setVisible(true);
 * }
 * </code></pre>
 *
 */
public class TProblemDialog implements Serializable {

    /**
     * Built once in MakeProblemDialog; every public method depends on it.
     */
    TDialog ProblemDialog;
    /**
     * Tracks the text most recently set through setProblemText.
     */
    String problemText;

    /**
     * Creates a modal dialog with a problem description.
     *
     * @param      parent the parent for the dialog
     * @param      problem the text description of the problem
     */
    public TProblemDialog(JFrame parent, String problem) {
        // The empty title gives a dialog with a blank title bar.
        MakeProblemDialog (parent, "", problem);
    }

    /**
     * Construct a modal dialog with given parent, title and text.
     *
     * @param      parent the parent for the dialog
     * @param      title  the dialog title
     * @param      problem the text description of the problem
     */
    public TProblemDialog(JFrame parent, String title, String problem) {
        // Both constructors produce a modal dialog.
        MakeProblemDialog (parent, title, problem);
    }

    /**
     * Set the dialog visibility.
     *
     * @param      isVisible  true or false value to indicate dialog visibility.
     */
    public void setVisible(boolean isVisible) {
        // Because the dialog is modal, showing it blocks until it is closed.
        ProblemDialog.setVisible (isVisible);
    }

    /**
     * Set the dialog body to the given text.
     *
     * @param      problem  the text to be displayed in the dialog body
     */
    public void setProblemText(String problem) {
        // Replaces the body; there is no append operation in this class.
        problemText = problem;
        ProblemDialog.setMessage (problemText);
    }

    /**
     * Get the dialog body text
     *
     * @return      the dialog body text
     */
    public String getProblemText() {
        // Returns the stored text.
        return problemText;
    }

    /**
     * Package-private, so it can be called again from within the package and would replace the
     * existing TDialog.
     */
    void MakeProblemDialog (JFrame parent, String title, String problem) {
        // This vector is never used.
        Vector bundles = new Vector();

        // Create the dialog with a plain title
        ProblemDialog = new TDialog (parent, title, true);

        // Use an error/stop icon in the dialog
        ImageIcon problemIcon = new ImageIcon (getClass().getResource("images/stop.gif"));
        // Shares the stop icon with TErrorDialog, loaded relative to this class's package.
        ProblemDialog.addDialogIcon (problemIcon);

        // Display the message in the body of the dialog
        setProblemText (problem);
    }

}
