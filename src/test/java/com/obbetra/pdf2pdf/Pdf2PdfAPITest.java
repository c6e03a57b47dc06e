/*
 * Tests Pdf2PdfAPI against a small hand-built PDF that is written to target/in.pdf once before any
 * test runs. Tests convert it from disk or from memory and check the results by searching the
 * output bytes for markers. Failure cases check the error code, or that the error message names
 * the bad input.
 */
package com.obbetra.pdf2pdf;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.BeforeClass;
import org.junit.Test;

public class Pdf2PdfAPITest {

	/**
	 * Catalog, page tree and one 200x200 page whose content stream draws Hello in Helvetica;
	 * Length 36 is the exact byte count of that stream line.
	 */
	static final byte[] PDF = ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
		+ "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]/Contents 4 0 R/Resources<</Font<</F1"
		+ "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>>>>>>>endobj\n4 0 obj<</Length 36>>stream\n"
		+ "BT /F1 12 Tf 20 100 Td (Hello) Tj ET\nendstream endobj\ntrailer<</Root 1 0 R>>\n").getBytes();
	static final String IN = "target/in.pdf", OUT = "target/out.pdf", TXT = "target/out.txt";

	Pdf2PdfAPI api = new Pdf2PdfAPI();

	@BeforeClass
	public static void writeInput() throws Exception
	{
		Files.write(Paths.get(IN), PDF);
	}

	/**
	 * ISO-8859-1 maps every byte to one char, so binary PDF data decodes without error and ASCII
	 * markers remain searchable.
	 */
	static String text(byte[] data)
	{
		return new String(data, java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	@Test
	public void convertsFile() throws Exception
	{
		assertTrue(api.convert(IN, OUT, "PDF/A-2b", null));
		assertEquals(0, api.getErrorCode());
		assertTrue(text(Files.readAllBytes(Paths.get(OUT))).contains("pdfaid:part='2'"));
	}

	@Test
	public void convertFailsOnMissingInputAndWrongConformance()
	{
		assertFalse(api.convert("target/none.pdf", OUT, "PDF/A-2b", null));
		assertTrue(api.getErrorMessage().contains("none.pdf"));
		assertFalse(api.convert(IN, OUT, "PDF/X-4", null));
		assertTrue(api.getErrorMessage().contains("PDF/X-4"));
	}

	@Test
	public void convertsInMemory()
	{
		byte[][] result = api.convertMem(PDF, "PDF/A-1b");
		assertTrue(text(result[0]).contains("pdfaid:part='1'"));
		assertTrue(text(result[1]).contains("Ghostscript"));
		assertTrue(api.convertMem2(PDF, "PDF/A-3b"));
		assertTrue(text(api.getPDF()).contains("pdfaid:part='3'"));
		assertTrue(api.getLog().length > 0);
		assertFalse(api.convertMem2("not a PDF".getBytes(), "PDF/A-3b"));
		// After an earlier success, a failed in-memory conversion must leave getPDF returning
		// null.
		assertNull(api.getPDF());
		assertNotEquals(0, api.getErrorCode());
	}

	@Test
	public void refusesEveryLicenceKey()
	{
		assertFalse(Pdf2PdfAPI.setLicenseKey("any key"));
		assertFalse(Pdf2PdfAPI.getLicenseIsValid());
	}

	@Test
	public void exportsTextOfConvertedDocument() throws Exception
	{
		// JUnit gives each test a fresh instance, so nothing has been converted yet and export
		// must fail.
		assertFalse(api.ExportText(TXT));
		assertTrue(api.convert(IN, OUT, "PDF/A-2b", null));
		assertTrue(api.ExportText(TXT));
		assertTrue(new String(Files.readAllBytes(Paths.get(TXT))).contains("Hello"));
	}
}
