// Stand-in for ksoap2's org.ksoap2.SoapEnvelope (ksoap2 is not served): the members JsonHttp uses.
package org.ksoap2;

import org.kxml2.kdom.Element;

public class SoapEnvelope {

	public static final int VER11 = 110;

	public Element[] headerOut;

	public Object bodyOut;

	/** The reply's result, set by HttpTransportSE.call. */
	public Object bodyIn;

	/**
	 * The version is ignored here; ksoap2 keeps it and picks the envelope namespaces by it.
	 */
	public SoapEnvelope(int version) {
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}
}
