// Stand-in for the Hail Recon backend (part of backend.BackendServer): a minimal PDF writer for the
// impact report download (lines of Helvetica text, as many US Letter pages as they need).
package backend;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class Pdf
{
	private Pdf() { }

	private static final int LINES_PER_PAGE = 50;

	/** The first line is set as a heading, the rest as body text. */
	static byte[] document(String title, List<String> lines)
	{
		List<List<String>> pages = new ArrayList<>();

		for (int i = 0; i < Math.max(1, lines.size()); i += LINES_PER_PAGE)
			pages.add(lines.subList(i, Math.min(lines.size(), i + LINES_PER_PAGE)));

		// Objects: 1 catalog, 2 pages, 3 font, 4 info, then a page and its content per page.
		List<String> objects = new ArrayList<>();
		StringBuilder kids = new StringBuilder();

		for (int p = 0; p < pages.size(); p++)
			kids.append(5 + p * 2).append(" 0 R ");

		objects.add("<< /Type /Catalog /Pages 2 0 R >>");
		objects.add("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages.size() + " >>");
		objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
		objects.add("<< /Title (" + escape(title) + ") /Producer (Hail Recon backend stand-in) >>");

		for (int p = 0; p < pages.size(); p++)
		{
			StringBuilder content = new StringBuilder("BT\n");

			if (p == 0)
				content.append("/F1 16 Tf 54 738 Td (").append(escape(title)).append(") Tj\n/F1 10 Tf 0 -28 Td\n");
			else
				content.append("/F1 10 Tf 54 738 Td\n");

			for (String line : pages.get(p))
				content.append("(").append(escape(line)).append(") Tj 0 -13 Td\n");

			content.append("ET");

			objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R >> >> /Contents "
				+ (6 + p * 2) + " 0 R >>");
			objects.add("<< /Length " + content.toString().getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n"
				+ content + "\nendstream");
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		List<Integer> offsets = new ArrayList<>();
		write(out, "%PDF-1.4\n");

		for (int i = 0; i < objects.size(); i++)
		{
			offsets.add(out.size());
			write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
		}

		int xref = out.size();
		StringBuilder table = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");

		for (int offset : offsets)
			table.append(String.format("%010d 00000 n \n", offset));

		table.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R /Info 4 0 R >>\nstartxref\n")
			.append(xref).append("\n%%EOF\n");
		write(out, table.toString());
		return out.toByteArray();
	}

	private static void write(ByteArrayOutputStream out, String text)
		{ out.writeBytes(text.getBytes(StandardCharsets.ISO_8859_1)); }

	private static String escape(String text)
	{
		StringBuilder out = new StringBuilder();

		for (char c : text.toCharArray())
		{
			if (c == '(' || c == ')' || c == '\\')
				out.append('\\').append(c);
			else if (c < 0x20 || c > 0xff)
				out.append(c == '\u2013' || c == '\u2014' ? '-' : '?');
			else
				out.append(c);
		}

		return out.toString();
	}
}
