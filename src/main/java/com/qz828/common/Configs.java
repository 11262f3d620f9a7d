/*
 * Holds the endpoint URLs for the version upgrade check, the JSON web service, IP lookup, and the
 * clue and residency uploads. Each URL can be overridden by a JVM system property of the same
 * name, read once when the class loads. It also holds fixed SOAP namespace, header and token
 * names.
 */
package com.qz828.common;

public class Configs {
	
	// 版本升级
	public static final String UPGRADEE_URL = System.getProperty("UPGRADEE_URL", "http://upgrade.portal.example/android/ver.xml");
	
	// JsonWebService
	public static final String METHOD_URL = System.getProperty("METHOD_URL", "http://json.portal.example/json.asmx");
	
	public static final String GetUserIP = System.getProperty("GetUserIP", "http://json.portal.example/ip.ashx");
	
	// 线索提供与居住证办理的上传地址
	public static final String CLUE_URL = System.getProperty("CLUE_URL", "https://json.police-clue.example/json.asmx/PostPoliceClue");
	
	public static final String RESIDENCY_URL = System.getProperty("RESIDENCY_URL", "https://json.residency-service.example/json.asmx/PostPoliceResidency");
	
    public static final String NAMESPACE = "http://json.portal.example/";
	
    public static final String SOAP_HEADER = "SoapHeaders";

	public static final String SOAP_TOKEN = "Key";

	public static final String SOAP_KEY = "YOUR_SOAP_KEY";
	
}
