/*
 * Wraps one GridBagConstraints object that every fluent setter changes in place and then returns
 * the builder, so calls chain. The static factories at, row, col and padding start a new builder
 * with position or insets already set. get() hands out that same object rather than a copy, so
 * calls made on the builder afterwards still change it. clone() copies both the builder and its
 * constraints, which lets a half-configured builder serve as a template for several components.
 */
package org.pelviria.roastingintelligence.ui.layout;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * This class implements a builder for {@link GridBagConstraints} which
 * provides a convenient interface to set only the properties which
 * matter.
 *
 */
public class GridBagConstraintBuilder implements Cloneable
{
	/**
	 * The builder's only state. It starts with the GridBagConstraints defaults and is replaced
	 * only in clone().
	 */
	private GridBagConstraints _gridBagConstraints = new GridBagConstraints();

	public static GridBagConstraintBuilder at(final int gridx, final int gridy)
	{
		return new GridBagConstraintBuilder(gridx, gridy);
	}

	/**
	 * Column is RELATIVE, so horizontal placement follows GridBagLayout's relative rules and only
	 * the row is fixed.
	 */
	public static GridBagConstraintBuilder row(final int gridy)
	{
		return new GridBagConstraintBuilder(GridBagConstraints.RELATIVE, gridy);
	}

	public static GridBagConstraintBuilder col(final int gridx)
	{
		return new GridBagConstraintBuilder(gridx, GridBagConstraints.RELATIVE);
	}

	/**
	 * Only the insets are set here; gridx and gridy keep the GridBagConstraints defaults.
	 */
	public static GridBagConstraintBuilder padding(final int top,
												   final int left,
												   final int bottom,
												   final int right)
	{
		final GridBagConstraintBuilder gridBagContraintBuilder = new GridBagConstraintBuilder();
		gridBagContraintBuilder._gridBagConstraints.insets = new Insets(top, left, bottom, right);

		return gridBagContraintBuilder;
	}

	private GridBagConstraintBuilder()
	{
		// internal use only
	}

	public GridBagConstraintBuilder(final int gridx, final int gridy)
	{
		this();
		xy(gridx, gridy);
	}

	/**
	 * Returns the live instance, so clone() the builder first if the same constraints must be
	 * reused and then changed independently.
	 */
	public GridBagConstraints get()
	{
		return _gridBagConstraints;
	}

	/**
	 * Because xy writes both fields, this also resets gridy to RELATIVE; the same applies to y()
	 * and gridx.
	 */
	public GridBagConstraintBuilder x(final int gridx)
	{
		return xy(gridx, GridBagConstraints.RELATIVE);
	}

	public GridBagConstraintBuilder y(final int gridy)
	{
		return xy(GridBagConstraints.RELATIVE, gridy);
	}

	/**
	 * Any value of 0 or less, including RELATIVE (-1), becomes 1; otherwise one is added, e.g. 3
	 * becomes 4. Like x(), it also resets gridy to RELATIVE.
	 */
	public GridBagConstraintBuilder incX()
	{
		if (_gridBagConstraints.gridx <= 0)
		{
			return x(1);
		}
		else
		{
			return x(_gridBagConstraints.gridx + 1);
		}
	}

	public GridBagConstraintBuilder incY()
	{
		if (_gridBagConstraints.gridy <= 0)
		{
			return y(1);
		}
		else
		{
			return y(_gridBagConstraints.gridy + 1);
		}
	}

	public GridBagConstraintBuilder xy(final int gridx, final int gridy)
	{
		_gridBagConstraints.gridx = gridx;
		_gridBagConstraints.gridy = gridy;
		return this;
	}

	public GridBagConstraintBuilder spanningX(final int gridwidth)
	{
		_gridBagConstraints.gridwidth = gridwidth;
		return this;
	}

	public GridBagConstraintBuilder spanningY(final int gridheight)
	{
		_gridBagConstraints.gridheight = gridheight;
		return this;
	}

	public GridBagConstraintBuilder spanning(final int gridwidth, final int gridheight)
	{
		return spanningX(gridwidth).spanningY(gridheight);
	}

	public GridBagConstraintBuilder grabbingX(final double weightx)
	{
		_gridBagConstraints.weightx = weightx;
		return this;
	}

	public GridBagConstraintBuilder grabbingY(final double weighty)
	{
		_gridBagConstraints.weighty = weighty;
		return this;
	}

	public GridBagConstraintBuilder grabbing(final double weightx, final double weighty)
	{
		return grabbingX(weightx).grabbingY(weighty);
	}

	public GridBagConstraintBuilder filling(final int fill)
	{
		_gridBagConstraints.fill = fill;
		return this;
	}

	public GridBagConstraintBuilder anchoring(final int anchor)
	{
		_gridBagConstraints.anchor = anchor;
		return this;
	}

	/**
	 * Applies one value to all four sides and replaces any insets set earlier.
	 */
	public GridBagConstraintBuilder padding(final int padding)
	{
		_gridBagConstraints.insets = new Insets(padding, padding, padding, padding);
		return this;
	}

	@Override
	public GridBagConstraintBuilder clone()
	{
		try
		{
			final GridBagConstraintBuilder clone = (GridBagConstraintBuilder) super.clone();
			// super.clone() is shallow, so without this copy both builders would share one
			// constraints object and each would change the other's settings.
			clone._gridBagConstraints = (GridBagConstraints) _gridBagConstraints.clone();
			return clone;
		}
		catch (final CloneNotSupportedException ex)
		{
			// as it is 'cloneable'.
			throw new RuntimeException(ex);
		}
	}

}
