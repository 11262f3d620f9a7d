// Stand-in for ksoap2's org.ksoap2.transport.HttpTransportSE (ksoap2 is not served): posts one SOAP
// 1.1 request and reads the first element of the reply's response element as a SoapPrimitive.
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class HttpTransportSE {

	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	private final String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		XmlSerializer xw = new KXmlSerializer();
		xw.setOutput(bos, "UTF-8");
		xw.setPrefix("i", XSI);
		xw.setPrefix("v", ENV);
		xw.startTag(ENV, "Envelope");
		xw.startTag(ENV, "Header");
		// A null headerOut throws here, where ksoap2 itself skips the header entries when none are
		// set.
		for (Element e : envelope.headerOut) {
			e.write(xw);
		}
		xw.endTag(ENV, "Header");
		xw.startTag(ENV, "Body");
		SoapObject request = (SoapObject) envelope.bodyOut;
		xw.setPrefix("", request.namespace);
		xw.startTag(request.namespace, request.name);
		for (PropertyInfo p : request.properties) {
			xw.startTag(request.namespace, p.name);
			if (p.value == null) {
				xw.attribute(XSI, "null", "true");
			} else {
				xw.text(p.value.toString());
			}
			xw.endTag(request.namespace, p.name);
		}
		xw.endTag(request.namespace, request.name);
		xw.endTag(ENV, "Body");
		xw.endTag(ENV, "Envelope");
		xw.endDocument();

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		conn.setRequestProperty("SOAPAction", soapAction);
		OutputStream os = conn.getOutputStream();
		os.write(bos.toByteArray());
		os.close();
		int status = conn.getResponseCode();
		if (status != 200) {
			conn.disconnect();
			throw new IOException("HTTP " + status);
		}
		InputStream in = conn.getInputStream();
		try {
			XmlPullParser xp = new KXmlParser();
			xp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			xp.setInput(in, null);
			int type;
			while ((type = xp.next()) != XmlPullParser.END_DOCUMENT
					&& !(type == XmlPullParser.START_TAG && "Body".equals(xp.getName()))) {
			}
			xp.nextTag();
			// A fault becomes a plain IOException with no fault code or text, where ksoap2 throws
			// SoapFault, an IOException subclass that carries them.
			if ("Fault".equals(xp.getName())) {
				throw new IOException("SOAP Fault");
			}
			if (xp.nextTag() == XmlPullParser.START_TAG) {
				envelope.bodyIn = new SoapPrimitive(xp.nextText());
			}
		} finally {
			in.close();
		}
	}
}
