/*
 * Holds the settings of one signature, with every getter and setter declared native so that the
 * values live on the native side. The Java code only calls createObject in the constructor and
 * destroyObject in finalize. The object is meant to be handed to Pdf2PdfAPI.addSignature.
 */
package com.obbetra.pdf2pdf;

import com.obbetra.NativeLibrary;

public class Signature extends NativeLibrary {

	/**
	 * Not assigned by any Java code in this class; only the native methods reach it.
	 */
	protected long _handle;

	public Signature()
	{
		// Runs before any other method can be called on the instance.
		createObject();
	}

	private native boolean createObject();

	public native void destroyObject();

	public native int getPageNo();

	public native void setPageNo(int pageno);

	public native float getFontSize1();

	public native void setFontSize1(float fontsize1);

	public native float getFontSize2();

	public native void setFontSize2(float fontsize2);

	public native float getLineWidth();

	public native void setLineWidth(float linewidth);

	public native float[] getRect();

	public native void setRect(float[] rect);

	public native int getStrokeColor();

	public native void setStrokeColor(int strokecolor);

	public native int getFillColor();

	public native void setFillColor(int fillcolor);

	public native String getImageFileName();

	public native void setImageFileName(String imagefilename);

	public native String getName();

	public native void setName(String name);

	public native String getIssuer();

	public native void setIssuer(String issuer);

	public native String getSerialNumber();

	public native void setSerialNumber(String serialnumber);

	public native boolean getEmbedRevocationInfo();

	public native void setEmbedRevocationInfo(boolean revocationinfo);

	public native String getProvider();

	public native void setProvider(String provider);

	public native String getStore();

	public native void setStore(String store);

	public native int getStoreLocation();

	public native void setStoreLocation(int storelocation);

	public native String getTimeStampURL();

	public native void setTimeStampURL(String TimeStampURL);

	public native String getTimeStampCredentials();

	public native void setTimeStampCredentials(String TimeStampCredentials);

	public native String getReason();

	public native void setReason(String reason);

	public native String getContactInfo();

	public native void setContactInfo(String contactinfo);

	public native String getLocation();

	public native void setLocation(String location);

	public native String getFontName1();

	public native void setFontName1(String fontname1);

	public native String getFontName2();

	public native void setFontName2(String fontname2);

	public native void setFont1Mem(final byte[] mem);

	public native void setFont2Mem(final byte[] mem);

	public native String getText1();

	public native void setText1(String text1);

	public native String getText2();

	public native void setText2(String text2);

	/**
	 * The byte-array and string forms of the fingerprint are separate native accessors; no Java
	 * code here converts between them.
	 */
	public native byte[] getSignerFingerprint();

	public native void setSignerFingerprint(final byte[] fprint);

	public native String getSignerFingerprintStr();

	public native void setSignerFingerprintStr(String fprint);

	/**
	 * Like Pdf2PdfAPI, it relies on the garbage collector, so destroyObject may run late or not at
	 * all.
	 */
	protected void finalize() throws Throwable {
		destroyObject();
	}

}
