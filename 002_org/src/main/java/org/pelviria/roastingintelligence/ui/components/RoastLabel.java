/*
 * Draws a printable card for a single roast, either inside a Swing component or straight onto any
 * Graphics. The constructor looks up the roast's profile and machine in the AppModel and builds an
 * ordered map of label to value text. paint then sizes a base font and draws a footer line along
 * the bottom. It then draws a rounded frame split into two columns: the left column holds the
 * start date, the lot id tag and the profile and lot names, and the right column lists the map
 * entries. backup saves the font, stroke and transform once per paint, and reset restores them
 * between sections, so each section starts from the same state.
 */
package org.pelviria.roastingintelligence.ui.components;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.util.text.DurationFormat;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.math.RoundingMode;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComponent;

import org.apache.commons.collections4.CollectionUtils;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.util.NanoTime;
import org.pelviria.roastingintelligence.util.SwingUtil;

public class RoastLabel extends JComponent
{
	private static final long serialVersionUID = 5952922489917892669L;
	private static final float STROKE = 1.0f;
	private static final float HALF_STROKE = STROKE / 2.0f;
	private final Roast _roast;
	private final Machine _machine;
	private final Profile _profile;
	private final NumberFormat _numberFormat;
	private final NumberFormat _percentFormat;
	private final DurationFormat _durationFormat;

	/**
	 * These fields are filled by backup and read by reset, so backup must run before any reset
	 * within the same paint.
	 */
	private Font _originalFont;
	private Stroke _originalStroke;
	private AffineTransform _originalTransform;
	/**
	 * Kept in insertion order because paintRight draws the entries in that order. An entry whose
	 * key equals its value is drawn as a bare line with no heading.
	 */
	private final Map<String, String> _data;

	public RoastLabel(final Roast roast, final AppModel appModel)
	{
		_roast = roast;
		// The profile may be absent, and paint checks for that. The machine is not checked: it
		// must resolve here, because its name is read a few lines below.
		_profile = appModel.getProfiles().get(roast.getProfile());
		_machine = appModel.getMachines().get(roast.getMachine());
		_numberFormat = NumberFormat.getInstance();
		_numberFormat.setMaximumFractionDigits(2);

		_percentFormat = NumberFormat.getPercentInstance();
		_percentFormat.setMinimumFractionDigits(0);
		_percentFormat.setMaximumFractionDigits(3);
		_percentFormat.setRoundingMode(RoundingMode.HALF_EVEN);

		_durationFormat = DurationFormat.getDurationInstance();

		_data = new LinkedHashMap<String, String>();
		// If the worker has the same name as the machine, put replaces the value but keeps the
		// entry's first position, so the name is shown only once.
		_data.put(_machine.getName(), _machine.getName());
		if (_roast.getWorker() != null)
		{
			_data.put(_roast.getWorker(), _roast.getWorker());
		}
		// A spacer: the key equals the value, so no heading is drawn, and " " is not empty, so it
		// still takes up one blank line.
		_data.put(" ", " ");
		_data.put(m_("Duration"), _durationFormat.format(_roast.getDuration()));

		// The loss goes through the percent format, which multiplies by 100 and keeps up to three
		// decimals; for example, 0.12345 becomes "12.345%".
		_data.put(m_("Weight (Start / End / Loss)"), String.format("%s / %s / %s",
				formatMeasure(_roast.getStartWeight()), formatMeasure(_roast.getEndWeight()),
				_percentFormat.format(_roast.getWeightChange())));

		// The roast value row appears only when the roast has a "roastValue" measure.
		if (_roast.getMeasures().containsKey("roastValue"))
		{
			_data.put(m_("Roast value"), formatMeasure(_roast.getMeasures().get("roastValue")));
		}

		// Notes may be null or empty, in which case paintRight skips the whole entry, heading
		// included.
		_data.put(m_("Notes"), _roast.getNotes());
	}

	/**
	 * Formats the amount with at most two decimals, then adds the translated unit. For example,
	 * 1.2345 with unit g gives "1.23" followed by the translated g.
	 */
	private String formatMeasure(final Measure value)
	{
		return String.format("%s %s", _numberFormat.format(value.getAmount()), m_(value.getUnit()));
	}

	private void backup(final Graphics2D g2d)
	{
		_originalFont = g2d.getFont();
		_originalStroke = g2d.getStroke();
		_originalTransform = g2d.getTransform();
	}

	private void reset(final Graphics2D g2d)
	{
		g2d.setFont(_originalFont);
		g2d.setStroke(_originalStroke);
		g2d.setTransform(_originalTransform);
	}

	/**
	 * Returns the tight outline of the drawn glyphs, rather than the advance-based box that
	 * getStringBounds gives.
	 */
	Rectangle2D getVisibleBounds(final Graphics2D g2d, final Font font, final String string)
	{
		GlyphVector glyph = font.createGlyphVector(g2d.getFontRenderContext(), string);
		return glyph.getVisualBounds();
	}

	public void paint(final Graphics g, final float width, final float height)
	{
		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		backup(g2d);

		// Profile(?): Name, Lot: ID, Roast Date
		final float widthLeft = 0.66f * width;
		// For example, a width of 300 gives a left column of 198 and a right column of 102.
		final float widthRight = width - widthLeft;
		Font defaultFont = g2d.getFont();

		// format the font:
		FontMetrics fontMetrics = g2d.getFontMetrics(defaultFont);
		String maxLabel = "XXXXXXXXXXXXXXXXXXXX";
		// The width of twenty X characters is the floor: a label is only chosen if it is wider
		// than that.
		float labelWidth = (float) fontMetrics.getStringBounds(maxLabel, g).getWidth();
		for (String label : _data.keySet())
		{
			if (fontMetrics.getStringBounds(label, g2d).getWidth() > labelWidth)
			{
				maxLabel = label;
				labelWidth = (float) fontMetrics.getStringBounds(label, g2d).getWidth();
			}
		}
		// The widest label and the right column width, less 10 of padding on each side, go to
		// scaleDownFontWidth. The result becomes the base font for the right column and the
		// footer, and twice its size is used for the left column.
		defaultFont = SwingUtil.scaleDownFontWidth(g2d, g2d.getFont(), maxLabel, widthRight - 20);
		fontMetrics = g2d.getFontMetrics(defaultFont);
		g2d.setFont(defaultFont);

		// Pelviria Info
		float effectiveHeight = paintDisclaimer(g2d, width, height);

		// Borders
		reset(g2d);
		// Everything after the footer uses effectiveHeight, so the frame stays above the footer
		// line.
		paintBorders(g2d, width, effectiveHeight, widthLeft);
		reset(g2d);

		final Collection<String> lines = new ArrayList<String>();
		// Profile Name
		if (_profile != null)
		{
			lines.add(_profile.getName());
		}
		// Lot name
		CollectionUtils.addIgnoreNull(lines, _roast.getLot().getName());
		// The left column gets twice the base font. Within paintLeft, a 10 pt base therefore gives
		// 20 pt for the date, a starting size of 40 pt for the name lines and 60 pt for the id
		// tag.
		g2d.setFont(defaultFont.deriveFont(defaultFont.getSize() * 2.0f));
		paintLeft(g2d, 0, 0, widthLeft, effectiveHeight, lines.toArray(new String[lines.size()]));
		reset(g2d);

		g2d.setFont(defaultFont);
		// Roast data
		paintRight(g2d, widthLeft, 0, widthRight, effectiveHeight);
		reset(g2d);
	}

	private void paintBorders(final Graphics2D g2d, final float width, final float height, final float dividerPosition)
	{
		g2d.setStroke(new BasicStroke(STROKE));
		g2d.draw(new RoundRectangle2D.Float(HALF_STROKE, HALF_STROKE, width - STROKE - STROKE, height - STROKE - STROKE, 40,
				40));
		g2d.draw(new Line2D.Float(dividerPosition, 1, dividerPosition, height - STROKE - STROKE));
	}

	/**
	 * Draws the translated footer with the current date, centred horizontally, and returns the
	 * height that is left above it.
	 */
	private float paintDisclaimer(final Graphics2D g2d, final float width, final float height)
	{

		String disclaimer = m_("Pelviria Printout created on {0}", Defaults.DATE_FORMAT.format(new Date(
				NanoTime.currentTimeMillis())));
		// The footer uses a font two points smaller than the current one.
		Font font = g2d.getFont().deriveFont(g2d.getFont().getSize() - 2.0f);
		FontMetrics fontMetrics = g2d.getFontMetrics(font);
		Rectangle2D stringBounds = fontMetrics.getStringBounds(disclaimer, g2d);
		LineMetrics lineMetrics = fontMetrics.getLineMetrics(disclaimer, g2d);
		g2d.setFont(font);
		g2d.drawString(disclaimer, width / 2.0f - (float) stringBounds.getWidth() / 2.0f, height - lineMetrics.getDescent() - 2.0f);

		// For example, with a height of 200, ascent 10 and descent 3, the baseline is at 195 and
		// 183 is returned.
		return height - lineMetrics.getAscent() - lineMetrics.getDescent() - 4.0f;
	}

	private void paintLeft(final Graphics2D g2d, final float x, final float y, final float width, final float height,
			final String... lines)
	{
		Font font = g2d.getFont();
		FontMetrics fontMetrics = g2d.getFontMetrics();
		// we must set the font size here...:
		Font mediumFont = font.deriveFont(font.getSize2D() * 2.0f);
		for (String line : lines)
		{
			// Each call starts from the result of the previous one, so the final medium font has
			// been measured against every line.
			mediumFont = SwingUtil.scaleDownFontWidth(g2d, mediumFont, line, width - 20.0f);
		}
		FontMetrics mediumFontMetrics = g2d.getFontMetrics(mediumFont);
		Font largeFont = font.deriveFont(font.getSize2D() * 3.0f);
		FontMetrics largeFontMetrics = g2d.getFontMetrics(largeFont);
		float offsetX = x + 10;
		float offsetY = y + 10;

		String dateString = Defaults.DATE_FORMAT.format(_roast.getStartDate());
		String idTag = _roast.getLot().getIdTag();

		// Moves down by one line height so that the date's baseline falls below the top padding.
		offsetY += fontMetrics.getLineMetrics(dateString, g2d).getHeight();
		// Roast date and time
		g2d.drawString(dateString, offsetX, offsetY);

		g2d.setFont(largeFont);
		LineMetrics idTagMetrics = largeFontMetrics.getLineMetrics(idTag, g2d);

		// Lot ID
		offsetY += (idTagMetrics.getHeight() - idTagMetrics.getDescent());
		// The baseline for the id tag is its line height minus its descent, measured from the
		// date's baseline.
		g2d.drawString(idTag, offsetX, offsetY);

		offsetY += 10;

		// Divider
		g2d.setStroke(new BasicStroke(1.0f));
		// The divider spans the column, inset by one stroke width on each side.
		g2d.draw(new Line2D.Float(STROKE, offsetY, width - STROKE, offsetY));

		g2d.setFont(mediumFont);
		// other metadata:
		for (String line : lines)
		{
			offsetY += mediumFontMetrics.getLineMetrics(line, g2d).getHeight();
			g2d.drawString(line, 10, offsetY);
		}
	}

	private void paintRight(final Graphics2D g2d, final float x, final float y, final float width, final float height)
	{
		FontMetrics fontMetrics = g2d.getFontMetrics();
		// we must set the font size here...:
		Map<AttributedCharacterIterator.Attribute, Font> attributes = new HashMap<AttributedCharacterIterator.Attribute, Font>();
		attributes.put(TextAttribute.FONT, g2d.getFont());
		float offsetX = x + 10;
		// The list starts two line heights down, which leaves room above the first entry.
		float offsetY = (float) fontMetrics.getHeight() * 2;
		for (Map.Entry<String, String> line : _data.entrySet())
		{
			if (line.getValue() == null || line.getValue().length() == 0)
				continue;
			// Entries whose key differs from their value get a heading line. The heading is grey
			// only when the column is wider than 100, and the colour is set back to black
			// afterwards.
			if (!line.getKey().equals(line.getValue()))
			{
				if (width > 100f)
				{
					g2d.setColor(Color.GRAY);
				}

				g2d.drawString(line.getKey(), offsetX, offsetY);
				g2d.setColor(Color.BLACK);
				offsetY += fontMetrics.getLineMetrics(line.getKey(), g2d).getHeight();
			}
			Rectangle2D stringBounds = fontMetrics.getStringBounds(line.getValue(), g2d);
			LineMetrics lineMetrics = fontMetrics.getLineMetrics(line.getValue(), g2d);
			// A value wider than the column less its padding is wrapped by LineBreakMeasurer in
			// the current font. Each wrapped line advances by the line height of the unwrapped
			// value.
			if (stringBounds.getWidth() > width - 20)
			{
				// wrap text that is too wide:
				AttributedString attributedString = new AttributedString(line.getValue(), attributes);
				LineBreakMeasurer measurer = new LineBreakMeasurer(attributedString.getIterator(), g2d.getFontRenderContext());
				while (measurer.getPosition() < line.getValue().length())
				{
					TextLayout textLayout = measurer.nextLayout(width - 20);
					textLayout.draw(g2d, offsetX, offsetY);
					offsetY += lineMetrics.getHeight();
				}
			}
			else
			{
				g2d.drawString(line.getValue(), offsetX, offsetY);
				offsetY += lineMetrics.getHeight();
			}
			// A gap of 5 follows each entry, wrapped or not.
			offsetY += 5;
		}
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		// Paints on a copy so that the rendering hint, colour and transform changes do not reach
		// Swing's Graphics; the copy is disposed even if painting throws.
		Graphics scratchGraphics = g.create();
		try
		{
			paint(scratchGraphics, getWidth(), getHeight());
		}
		finally
		{
			scratchGraphics.dispose();
		}
	}

}
