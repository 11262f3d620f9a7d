// Stand-in for ksoap2's org.ksoap2.serialization.SoapPrimitive (ksoap2 is not served): the text of
// one reply element.
package org.ksoap2.serialization;

public class SoapPrimitive {

	private final String value;

	public SoapPrimitive(String value) {
		this.value = value;
	}

	public String toString() {
		return value;
	}
}
