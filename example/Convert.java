/*
 * Runs one conversion from the command line, taking input path, output path and conformance from
 * args, and prints the error on failure.
 */
import com.obbetra.pdf2pdf.Pdf2PdfAPI;

public class Convert {

	public static void main(String[] args)
	{
		Pdf2PdfAPI api = new Pdf2PdfAPI();
		if (!api.convert(args[0], args[1], args[2], null))
			System.out.println("Error " + api.getErrorCode() + ": " + api.getErrorMessage());
		api.destroyObject();
	}
}
