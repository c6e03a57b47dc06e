/*
 * A thin Java binding in which nearly every method is native, so the conversion work, option
 * storage and error reporting live in a loaded native library rather than in this class. The Java
 * code itself does four things: it loads and initializes the library when the class is first used,
 * calls createObject from the constructor, calls destroyObject from finalize, and keeps two
 * byte-array fields that getPDF and getLog hand back. Options are exposed as native getter and
 * setter pairs. Signature instances are passed in through addSignature.
 */
package com.obbetra.pdf2pdf;

import com.obbetra.NativeLibrary;
import com.obbetra.Stream;

import java.util.Date;

public class Pdf2PdfAPI extends NativeLibrary{

	/**
	 * No Java code in this class assigns this field; only the native methods can read or write it.
	 */
	protected long _handle;
	protected byte[] _pdf;   // Used to return the data of the converted pdf document
	protected byte[] _log;   // used to return the log information of a convertion

	static {
		// initialize is itself native, so on first load it throws UnsatisfiedLinkError if the
		// library is not yet loaded; the catch then loads the Pdf2PdfAPI library and retries. If
		// the retry fails too, the error escapes the static block and the class cannot be
		// initialized.
		try {
			initialize("4.7.0.0");
		}
		catch(java.lang.UnsatisfiedLinkError ex) {
			System.loadLibrary("Pdf2PdfAPI");
			initialize("4.7.0.0");
		}
	}

	/**
	 * Being static, a first call here triggers the static block above, so the library is loaded
	 * without creating any instance.
	 */
	public static native boolean setLicenseKey(String key);

	public static native boolean getLicenseIsValid();

	public static native void terminate();

	public Pdf2PdfAPI()
	{
		// createObject runs before the fields are set. _pdf and _log start as null, so getPDF and
		// getLog return null until something assigns them.
		createObject();
		_pdf = null;
		_log = null;
	}

	private native boolean createObject();

	public native void destroyObject();

	public native int getErrorCode();

	public native String getErrorMessage();

	public native boolean getSubsetFonts();

	public native void setSubsetFonts(boolean subsetFonts);

	public native boolean getEmbedT1asCFF();

	public native void setEmbedT1asCFF(boolean embedT1asCFF);

	public native boolean getRemoveSignatures();

	public native void setRemoveSignatures(boolean removeSignatures);

	public native boolean setOutputIntentProfile(String outputintentprofile);

	public native String getOutputIntentProfile();

	public native boolean setColorSpaceProfile(String colorspaceprofile);

	public native String getColorSpaceProfile();

	public native int getImageQuality();

	public native void setImageQuality(int imageQuality);

	public native void setAnalyzeOnly(boolean analyzeOnly);

	public native boolean getAnalyzeOnly();

	public native void setConvertAlways(boolean convertAlways);

	public native boolean getConvertAlways();

	public native boolean getPostAnalyze();

	public native void setPostAnalyze(boolean postAnalyze);

	public native void setReportDetails(boolean reportDetails);

	public native boolean getReportDetails();

	public native void setReportSummary(boolean reportSummary);

	public native boolean getReportSummary();

	public native void setCompliance(int standard);

	public native int getCompliance();

	public native boolean getAllowDowngrade();

	public native void setAllowDowngrade(boolean allowdowngrade);

	public native boolean getAllowUpgrade();

	public native void setAllowUpgrade(boolean allowupgrade);

	public native int getConversionErrors();

	public native void setConversionErrorMask(int errormask);

	public native int getConversionErrorMask();

	public native boolean getFlattenSignatures();

	public native void setFlattenSignatures(boolean flattenSignatures);

	public native boolean beginSession(String ServiceName);

	public native boolean endSession();

	public native boolean setSessionPropertyString(String Name, String Value);

	public native boolean setSessionPropertyBytes(String Name, byte[] Value);

	public native boolean testSession();

	public native boolean getNoCache();

	public native void setNoCache(boolean noCache);

	public native boolean addSignature(Signature signature);

	public native boolean convert(String infile, String outfile, String conformance, String configpath);

	public native byte[][] convertMem(final byte[] pdfIn, final String conformance);


	public native boolean convertMem2(final byte[] pdfIn, final String conformance);

	public byte[] getPDF()
	{
		// Returns the stored array itself, not a copy, so a caller that changes its bytes changes
		// what later calls return.
		return _pdf;
	}

	public byte[] getLog()
	{
		return _log;
	}

	public native boolean setMetadata(String metadata);

	public native boolean setMetadataStream(Stream metadata);

	public static native boolean addFontDirectory(String path);

	public native void setInfoEntry(String key, String value);

	public native String getInfoEntry(String key);

	public native boolean setOCREngine(String name);

	public native boolean setOCRLanguages(String languages);

	public native boolean setOCRParams(String params);

	public native int getOCRPluginCount();

	public native String getOCRPluginName(final int index);

	public native boolean getOCRReembedImages();

	public native void setOCRReembedImages(boolean reembedImages);

	public native boolean getOCRDeskewImage();

	public native void setOCRDeskewImage(boolean deskewImage);

	public native boolean getOCREmbedBarcodes();

	public native void setOCREmbedBarcodes(boolean embed);

	public native boolean getOCRRotatePage();

	public native void setOCRRotatePage(boolean rotate);

	public native void setOCRResolutionDPI(float dpi);

	public native float getOCRResolutionDPI();

	public native void setOCRThresholdDPI(float dpi);

	public native float getOCRThresholdDPI();

	public native void setOCRBitonalRecognition(boolean bitonalRecognition);

	public native boolean getOCRBitonalRecognition();

	public native void setOCRMode(int mode);

	public native int getOCRMode();

	public native boolean ExportText(final String textfile);

	public native boolean getLinearize();

	public native void setLinearize(boolean linearize);

	public native boolean addEmbeddedFile(String path, String relationship);

	public native boolean addAssociatedFile(String path, String relationship, int page, String annotation, String ocState, String filter, Date moddate);

	public native boolean addAssociatedFileMem(final byte[] mem, String relationship, int page, String annotation, String ocState, String filter, Date moddate);

	public native boolean addZUGFeRDXml(String path);

	public native boolean addZUGFeRDXmlMem(final byte[] xml);

	public native void setToUnicodeFile(String path);

	protected static native void initialize(String version);

	/**
	 * The garbage collector runs this at most once, when the wrapper becomes unreachable, so
	 * destroyObject may run late or not at all if the program exits first.
	 */
	protected void finalize() throws Throwable {
		destroyObject();
	}
}
