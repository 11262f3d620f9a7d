package com.qz828.common;

/**
 * Endpoints and SOAP header names for the JSON web service and the upgrade check.
 */
public class Configs {
	
	// 版本升级
	public static final String UPGRADEE_URL = "http://upgrade.portal.example/android/ver.xml";
	
	// JsonWebService
	public static final String METHOD_URL = "http://json.portal.example/json.asmx";
	
	public static final String GetUserIP = "http://json.portal.example/ip.ashx";
	
    public static final String NAMESPACE = "http://json.portal.example/";
	
    /**
     * Name of the SOAP header element, with SOAP_TOKEN as the element holding SOAP_KEY.
     */
    public static final String SOAP_HEADER = "SoapHeaders";

	public static final String SOAP_TOKEN = "Key";

	public static final String SOAP_KEY = "YOUR_SOAP_KEY";
	
}
