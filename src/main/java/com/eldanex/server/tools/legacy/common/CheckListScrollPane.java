/*
 * A scroll pane that, after each paint or repaint, checks whether its viewport's visible height
 * has changed to a new positive value. If it has, it asks a CheckListPanel in the viewport to
 * rebuild its columns.
 */
package com.eldanex.server.tools.legacy.common;

import java.awt.Graphics;

import javax.swing.JScrollPane;
import javax.swing.JViewport;

public class CheckListScrollPane extends JScrollPane
{
	/**
	 * Last positive viewport extent height seen; starting at 0 means the first positive height
	 * triggers a reformat.
	 */
	private int m_viewableHeight = 0;

    public CheckListScrollPane()
    {
    }
    
    public void repaint(long tm, int x, int y, int width, int height)
    {
        super.repaint(tm, x, y, width, height);
        fixCheckListPanel();
    }

    public void repaint(long tm)
    {
        super.repaint(tm);
        fixCheckListPanel();
    }

    public void repaint(int x, int y, int width, int height)
    {
        super.repaint(x, y, width, height);
        fixCheckListPanel();
    }

    public void repaint()
    {
        super.repaint();
        fixCheckListPanel();
    }

    public void paint(Graphics g)
    {
        super.paint(g);
        fixCheckListPanel();
    }

    void fixCheckListPanel()
    {
        JViewport xviewport = getViewport();
        if(xviewport == null)
            return;
        if(m_viewableHeight != xviewport.getExtentSize().height && xviewport.getExtentSize().height > 0)
        {
            m_viewableHeight = xviewport.getExtentSize().height;
            // Only the viewport's first child is considered, and only when it is a CheckListPanel.
            if(xviewport.getComponentCount() > 0 && xviewport.getComponent(0) != null && (xviewport.getComponent(0) instanceof CheckListPanel))
                ((CheckListPanel)xviewport.getComponent(0)).reformatPanel();
        }
    }

}
