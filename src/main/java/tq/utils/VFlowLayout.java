/*
 * Preferred and minimum size are the same: the width of the widest visible component and the sum
 * of the visible heights, plus the insets. layoutContainer places each component at exactly that
 * size, so any extra space stays empty below and to the right.
 */
package tq.utils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Stacks the visible components from top to bottom, each at its preferred height and left
 * aligned.
 */
public class VFlowLayout implements LayoutManager
{
	/**
	 * No per-component state is kept; both sizing and layout read the container's children on
	 * every call.
	 */
	public void addLayoutComponent(String fp_stName, Component fp_Component)
	{
	}

	public void removeLayoutComponent(Component fp_Component)
	{
	}

	public Dimension preferredLayoutSize(Container fp_Parent)
	{
		Insets insets = fp_Parent.getInsets();
		Dimension size = new Dimension(0, 0);

		for (int i = 0; i < fp_Parent.getComponentCount(); i++)
		{
			Component component = fp_Parent.getComponent(i);
			// Hidden components take no space. For example, heights 20, a hidden 30 and 15, with
			// insets of 5 at top and bottom, give 20 + 15 + 10 = 45.
			if (component.isVisible())
			{
				Dimension preferred = component.getPreferredSize();
				size.width = Math.max(size.width, preferred.width);
				size.height += preferred.height;
			}
		}
		size.width += insets.left + insets.right;
		size.height += insets.top + insets.bottom;
		return size;
	}

	public Dimension minimumLayoutSize(Container fp_Parent)
	{
		return preferredLayoutSize(fp_Parent);
	}

	public void layoutContainer(Container fp_Parent)
	{
		Insets insets = fp_Parent.getInsets();
		int nY = insets.top;

		for (int i = 0; i < fp_Parent.getComponentCount(); i++)
		{
			Component component = fp_Parent.getComponent(i);
			if (component.isVisible())
			{
				Dimension preferred = component.getPreferredSize();
				component.setBounds(insets.left, nY, preferred.width, preferred.height);
				nY += preferred.height;
			}
		}
	}
}
