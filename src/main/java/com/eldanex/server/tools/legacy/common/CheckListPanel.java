/*
 * Lays out a list of check boxes in vertical columns inside a scroll pane's viewport, starting a
 * new column whenever the next box would run past the visible height less a scrollbar clearance.
 * m_ckBoxes keeps the boxes in their logical order, while m_layoutBoxes holds the column Boxes
 * currently added to the horizontal layout. Paint and repaint calls track the viewport's extent
 * height in m_viewableHeight, and when it changes, reformatPanel discards the columns and places
 * every box again. The panel expects to sit directly in a JViewport whose parent is a JScrollPane,
 * because refresh and the height checks cast its ancestors that way.
 */
package com.eldanex.server.tools.legacy.common;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.QuickSort;

public class CheckListPanel extends JPanel
{
    private static final Log log = LogFactory.getLog(CheckListPanel.class);
    /**
     * Filter codes for getListOfCheckBoxes; any value other than these three keeps every box, the
     * same as FILTER_ALL.
     */
    public static final int FILTER_ALL = 0;
    public static final int FILTER_CHECKED = 2;
    public static final int FILTER_UNCHECKED = 1;
    /**
     * Extra pixels added to a box's bottom edge when testing whether it still fits in the current
     * column.
     */
    public static final int SCROLLBAR_CLEARANCE = 18;
    public static final String m_className = "CheckListPanel";
    /**
     * Extent height of the viewport as last read; it stays zero until a paint or repaint reads it,
     * and reformatPanel does nothing while it is below 1.
     */
    private int m_viewableHeight;
    /**
     * Vertical column Boxes in display order; new boxes always go into the last one.
     */
    private Vector m_layoutBoxes = new Vector();
    /**
     * Every managed check box in list order, whether or not it is currently placed in a column.
     */
    private Vector m_ckBoxes = new Vector();
    private QuickSortJCheckBox m_sorter = new QuickSortJCheckBox();

    /**
     * Starts with one vertical column (Box axis 1 is the Y axis) inside a horizontal BoxLayout
     * (axis 0 is the X axis).
     */
    public CheckListPanel()
    {
        setLayout(new BoxLayout(this, 0));
        Box xbox = new Box(1);
        m_layoutBoxes.addElement(xbox);
        add(xbox);
    }

    /**
     * Only boxes already added receive the listener; boxes added later do not get it.
     */
    public void addActionListenerToCheckBoxes(ActionListener _listener)
    {
        for(int i = 0; i < m_ckBoxes.size(); i++)
        {
            JCheckBox xcb = (JCheckBox)m_ckBoxes.elementAt(i);
            xcb.addActionListener(_listener);
            log.debug("CheckListPanel:: addActionListenerToCheckBoxes: added listener for box " + xcb);
        }

    }

    public void addCheckBox(String _boxLabel, boolean _redraw)
    {
        addCheckBox(new JCheckBox(_boxLabel), _redraw);
    }

    /**
     * A box already present is not listed twice, but it is still placed again when the panel has
     * height. Before the panel has been laid out (height 0) the box is only recorded and gets
     * placed on the next reformat. When placed, its width is stretched to the last column's width.
     */
    public void addCheckBox(JCheckBox _ckbox, boolean _redraw)
    {
        if(!m_ckBoxes.contains(_ckbox))
            m_ckBoxes.addElement(_ckbox);
        if(getHeight() > 0)
        {
            putCheckBoxOnDisplay(_ckbox);
            Dimension xsize = _ckbox.getSize();
            Box xbox = (Box)m_layoutBoxes.lastElement();
            xsize.width = xbox.getSize().width;
            _ckbox.setSize(xsize);
        }
        if(_redraw)
            refresh();
    }

    /**
     * Adds the box to the last column and validates it so its bounds are real. If the box's bottom
     * plus SCROLLBAR_CLEARANCE exceeds m_viewableHeight, it moves to a new column and the old
     * column is closed with vertical glue. For example, with a viewable height of 200, a box at y
     * 170 with height 20 gives 208, so a new column starts.
     */
    public void putCheckBoxOnDisplay(JCheckBox _ckbox)
    {
        Box xlayoutBox = (Box)m_layoutBoxes.lastElement();
        xlayoutBox.add(_ckbox);
        xlayoutBox.invalidate();
        xlayoutBox.validate();
        Rectangle xrect = _ckbox.getBounds();
        if(xrect.height + xrect.y + SCROLLBAR_CLEARANCE > m_viewableHeight)
        {
            xlayoutBox.remove(_ckbox);
            xlayoutBox.add(Box.createVerticalGlue());
            Box xnewLayoutBox = new Box(1);
            m_layoutBoxes.addElement(xnewLayoutBox);
            xnewLayoutBox.add(_ckbox);
            add(xnewLayoutBox);
        }
    }

    /**
     * Labels come from each element's toString, and a single refresh runs after all of them are
     * added.
     */
    public void addCheckBoxes(Object boxList[])
    {
        if(boxList == null)
            return;
        for(int i = 0; i < boxList.length; i++)
        {
            addCheckBox(boxList[i].toString(), false);
        }
        refresh();
    }

    /**
     * Linear search by exact label text that returns the first match, or null. If labels repeat,
     * only the first box with a given label can be reached by name.
     */
    public JCheckBox getCheckBox(String boxLabel)
    {
        JCheckBox retVal = null;
        JCheckBox boxList[] = getListOfCheckBoxes(FILTER_ALL);
        for(int i = 0; i < boxList.length; i++)
        {
            JCheckBox box = boxList[i];
            if(!box.getText().equals(boxLabel))
                continue;
            retVal = box;
            break;
        }

        return retVal;
    }

    /**
     * Detaches the box from whatever column holds it and drops it from the list; returns false
     * when no box has that label.
     */
    public boolean removeCheckBox(String _boxLabel, boolean _redraw)
    {
        JCheckBox xcheckBox = getCheckBox(_boxLabel);
        if(xcheckBox == null)
            return false;
        if(xcheckBox.getParent() != null)
            xcheckBox.getParent().remove(xcheckBox);
        m_ckBoxes.removeElement(xcheckBox);
        if(_redraw)
            refresh();
        return true;
    }

    /**
     * Works from a snapshot array, so removal does not disturb the loop. With repeated labels,
     * each pass removes the first remaining match, so all of them still go.
     */
    public void removeAllCheckBoxes(boolean redraw)
    {
        JCheckBox boxList[] = getListOfCheckBoxes(FILTER_ALL);
        for(int i = 0; i < boxList.length; i++)
            removeCheckBox(boxList[i].getText(), redraw);

    }

    /**
     * Revalidates the enclosing scroll pane, which is two parents up through the viewport; this
     * fails if the panel is not inside a viewport inside a scroll pane.
     */
    public void refresh()
    {
        JScrollPane xsp = (JScrollPane)getParent().getParent();
        xsp.invalidate();
        xsp.validate();
        xsp.repaint();
    }

    /**
     * Each repaint overload first updates m_viewableHeight from the viewport.
     */
    public void repaint(long tm, int x, int y, int width, int height)
    {
        checkDimensions();
        super.repaint(tm, x, y, width, height);
    }

    public void repaint(long tm)
    {
        checkDimensions();
        super.repaint(tm);
    }

    public void repaint(int x, int y, int width, int height)
    {
        checkDimensions();
        super.repaint(x, y, width, height);
    }

    public void repaint()
    {
        checkDimensions();
        super.repaint();
    }

    /**
     * Copies the viewport's extent height when it differs from the panel's own height; the cast
     * assumes the parent is a JViewport.
     */
    void checkDimensions()
    {
        if(getParent() != null)
        {
            int xh1 = getHeight();
            int xviewPortHeight = ((JViewport)getParent()).getExtentSize().height;
            if(xh1 != xviewPortHeight)
                m_viewableHeight = xviewPortHeight;
        }
    }

    public boolean setChecked(String _boxLabel, boolean _setIt)
    {
        JCheckBox xcheckBox = getCheckBox(_boxLabel);
        if(xcheckBox == null)
        {
            return false;
        } else
        {
            xcheckBox.setSelected(_setIt);
            return true;
        }
    }

    public boolean isChecked(String _boxLabel)
        throws Exception
    {
        JCheckBox xjcb = getCheckBox(_boxLabel);
        if(xjcb == null)
            throw new Exception("No JCheckBox of name '" + _boxLabel + "' exists.");
        else
            return xjcb.isSelected();
    }

    /**
     * FILTER_ALL copies the master list as it is, while the other filters keep only selected or
     * only unselected boxes. The result is a new array on every call.
     */
    public JCheckBox[] getListOfCheckBoxes(int filterType)
    {
        int xnumComponents = m_ckBoxes.size();
        Vector xboxes;
        if(filterType == FILTER_ALL)
        {
            xboxes = m_ckBoxes;
        } else
        {
            xboxes = new Vector();
            for(int i = 0; i < xnumComponents; i++)
            {
                Object xcomp = m_ckBoxes.elementAt(i);
                boolean isChecked = ((JCheckBox)xcomp).isSelected();
                // FILTER_CHECKED keeps selected boxes and FILTER_UNCHECKED keeps unselected ones;
                // each clause only takes effect for its own filter code.
                if((filterType != FILTER_CHECKED || isChecked) && (filterType != FILTER_UNCHECKED || !isChecked))
                    xboxes.addElement(xcomp);
            }

        }
        JCheckBox list[] = new JCheckBox[xboxes.size()];
        xboxes.copyInto(list);
        return list;
    }

    /**
     * Sorts by label with the sorter, passing direction straight through, then rebuilds the master
     * list in the new order; fewer than two boxes are left as they are.
     */
    public void sort(boolean direction)
    {
        JCheckBox boxList[] = getListOfCheckBoxes(FILTER_ALL);
        if(boxList == null || boxList.length < 2)
        {
            return;
        } else
        {
            m_sorter.sort(boxList, direction);
            m_ckBoxes.removeAllElements();
            for(int i = 0; i < boxList.length; i++)
                m_ckBoxes.addElement(boxList[i]);

            refresh();
            return;
        }
    }

    private void insertAlphabetically(String _text, Vector _vector)
    {
        int xpos = -1;
        int xnumItems = _vector.size();
        while(++xpos < xnumItems)
        {
            Object xelem = _vector.elementAt(xpos);
            if(!(xelem instanceof String) || _text.toUpperCase().compareTo(((String)xelem).toUpperCase()) <= 0)
                break;
        }

        while(--xnumItems >= xpos)
        {
            if(!(_vector.elementAt(xnumItems) instanceof String))
                continue;
            _vector.setElementAt(_vector.elementAt(xnumItems), xnumItems + 1);
        }
        _vector.setElementAt(_text, xpos);
    }

    /**
     * After painting, if the stored height does not match the panel's height, the viewport extent
     * is read again and the columns are rebuilt.
     */
    public void paint(Graphics g)
    {
        super.paint(g);
        if(m_viewableHeight != getHeight())
        {
            int xviewPortHeight = ((JViewport)getParent()).getExtentSize().height;
            m_viewableHeight = xviewPortHeight;
            reformatPanel();
        }
    }

    /**
     * Returns early until a positive viewport height is known. Otherwise it removes every column,
     * sizes the panel to the viewport extent, and adds each box again in list order into new
     * columns, so the split follows the current height. The last column then gets trailing glue
     * and the viewable height.
     */
    public void reformatPanel()
    {
        if(m_viewableHeight < 1)
            return;
        for(int i = 0; i < m_layoutBoxes.size(); i++)
            remove((Box)m_layoutBoxes.elementAt(i));

        int xviewHeight = ((JViewport)getParent()).getExtentSize().height;
        int xviewWidth = ((JViewport)getParent()).getExtentSize().width;
        setSize(xviewWidth, xviewHeight);
        m_layoutBoxes = new Vector();
        Box xbox = new Box(1);
        m_layoutBoxes.addElement(xbox);
        add(xbox);
        for(int i = 0; i < m_ckBoxes.size(); i++)
            addCheckBox((JCheckBox)m_ckBoxes.elementAt(i), false);

        xbox = (Box)m_layoutBoxes.lastElement();
        xbox.add(Box.createVerticalGlue());
        Dimension xsize = xbox.getSize();
        xsize.height = m_viewableHeight;
        xbox.setSize(xsize);
        refresh();
    }

    public void setCheckboxesEnabled(boolean isEnabled)
    {
        JCheckBox[] boxList = getListOfCheckBoxes(FILTER_ALL);
        for(int i = 0; i < boxList.length; i++)
            boxList[i].setEnabled(isEnabled);
    }

    /**
     * Orders check boxes by label with case-sensitive String.compareTo; nulls go to the
     * superclass's null rule and objects that are not check boxes go to its default comparison.
     */
    protected class QuickSortJCheckBox extends QuickSort
    {
        public QuickSortJCheckBox()
        {
        }

        protected int compareObjects(Object objA, Object objB)
        {
            int iRetCode;
            if(objA == null || objB == null)
            {
                iRetCode = compareNullValue(objA, objB);
            } else
            {
                // Only objA's type is checked, so objB must also be a JCheckBox here.
                if(objA instanceof JCheckBox)
                {
                    String strA = ((JCheckBox)objA).getText();
                    String strB = ((JCheckBox)objB).getText();
                    iRetCode = strA.compareTo(strB);
                } else
                {
                    iRetCode = super.compareObjects(objA, objB);
                }
            }
            return iRetCode;
        }
    }
}
