import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The game's fonts, on MIDP's own Font. A text is a byte array whose characters start at index 4;
// '\n' breaks a line.
public final class GameFont
{
	private Font	font;

	GameFont(Font font)
	{
		this.font = font;
	}

	final byte[] encode(String text)
	{
		byte[] bytes = new byte[text.length() + 4];
		for (int i = 0; i < text.length(); i++)
		{
			bytes[i + 4] = (byte) text.charAt(i);
		}
		return bytes;
	}

	private int width(byte[] text, int from, int to)
	{
		int width = 0;
		for (int i = from; i < to; i++)
		{
			width += font.charWidth((char) (text[i] & 0xff));
		}
		return width;
	}

	// breaks the text into lines that fit the width, in place, at its spaces
	final void trim(byte[] text, int maxWidth)
	{
		int lineStart = 4;
		int space = -1;
		for (int i = 4; i < text.length; i++)
		{
			if (text[i] == '\n')
			{
				lineStart = i + 1;
				space = -1;
			}
			else
			{
				if (text[i] == ' ')
				{
					space = i;
				}
				if (space >= 0 && width(text, lineStart, i + 1) > maxWidth)
				{
					text[space] = '\n';
					lineStart = space + 1;
					space = -1;
				}
			}
		}
	}

	final int lineHeight()
	{
		return font.getHeight();
	}

	// the width of the widest line
	final int measure(byte[] text)
	{
		int widest = 0;
		int lineStart = 4;
		for (int i = 4; i <= text.length; i++)
		{
			if (i == text.length || text[i] == '\n' || text[i] == '\r')
			{
				widest = Math.max(widest, width(text, lineStart, i));
				lineStart = i + 1;
			}
		}
		return widest;
	}

	private static int lines(byte[] text)
	{
		int lines = 1;
		for (int i = 4; i < text.length; i++)
		{
			if (text[i] == '\n' || text[i] == '\r')
			{
				lines++;
			}
		}
		return lines;
	}

	final int getTextHeight(String text, int maxWidth)
	{
		byte[] bytes = encode(text);
		trim(bytes, maxWidth);
		return lines(bytes) * lineHeight();
	}

	// draws each line; the anchor has MIDP's bits, VCENTER and BOTTOM placing the whole block.
	// The clip sizes and the offset are not used by this font (its callers pass -1, -1, 0).
	final void drawText(Graphics g, byte[] text, int x, int y, int clipWidth, int clipHeight, int offset, int anchor)
	{
		int height = lines(text) * lineHeight();
		if ((anchor & Graphics.VCENTER) != 0)
		{
			y -= height / 2;
		}
		else if ((anchor & Graphics.BOTTOM) != 0)
		{
			y -= height;
		}
		int horizontal = anchor & (Graphics.HCENTER | Graphics.RIGHT);
		g.setColor(0);
		g.setFont(font);
		int lineStart = 4;
		for (int i = 4; i <= text.length; i++)
		{
			if (i == text.length || text[i] == '\n' || text[i] == '\r')
			{
				char[] line = new char[i - lineStart];
				for (int j = 0; j < line.length; j++)
				{
					line[j] = (char) (text[lineStart + j] & 0xff);
				}
				g.drawChars(line, 0, line.length, x, y, (horizontal == 0 ? Graphics.LEFT : horizontal) | Graphics.TOP);
				y += lineHeight();
				lineStart = i + 1;
			}
		}
	}
}
