/*
 * Builds SOAP 1.1 requests with ksoap2, sends them to a remote web service and returns each reply
 * as a string. Every public method creates a new SoapObject for the caller's methodName in one
 * shared namespace. It then adds its arguments as named properties in a fixed order, stores the
 * object in the request field and calls SoapHeader. SoapHeader attaches a header holding a Key
 * element and posts the envelope to Configs.METHOD_URL, using a SOAPAction of the namespace plus
 * methodName. It returns the primitive reply as text, or "" when anything fails. The methodName
 * argument picks the remote operation; the Java method only decides which named parameters travel
 * with it.
 */
package com.qz828.common;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

/**
 * Keeps no connection between calls, since each send makes its own transport and envelope. Only
 * the request field links a public method to SoapHeader. Callers get raw text back and parse it
 * themselves.
 */
public class JsonHttp {

    /**
     * SoapHeader assigns the returned text to its own parameter, which hides this field, so this
     * field stays empty and every call passes "" in as the fallback value. A failed call thus
     * gives "", which callers' JSON parsing refuses like any unreadable reply.
     */
    String result = "";//返回值
    /**
     * Written by each public method just before SoapHeader reads it as the body, so on one
     * instance a build and its send must run as a single step. After a call it still holds the
     * last request sent.
     */
    SoapObject request = null;

    /**
     * Sends only "num". Returns the response text, or "" if the call fails.
     */
    public String GetFocusList(String methodName,int num) {

        // A fresh SoapObject per call drops every property of the request left in the field by the
        // previous call. Without it, properties from earlier calls would pile up in one body.
        request = new SoapObject("http://api.example/", methodName);

        PropertyInfo propertyInfo = new PropertyInfo();
        propertyInfo.setName("num");
        propertyInfo.setValue(num);
        // Properties are written to the body in the order they are added; here the body holds just
        // this one.
        request.addProperty(propertyInfo);

        return SoapHeader(result,methodName);
    }

    /**
     * Sends policeId first and then num, under exactly those wire names. The reply comes back as
     * text, or "" on any failure.
     */
    public String GetPoliceFocusList(String methodName,int policeId,int num) {

        request = new SoapObject("http://api.example/", methodName);

        PropertyInfo propertyInfo = new PropertyInfo();
        propertyInfo.setName("policeId");
        propertyInfo.setValue(policeId);
        request.addProperty(propertyInfo);

        PropertyInfo propertyInfo1 = new PropertyInfo();
        propertyInfo1.setName("num");
        propertyInfo1.setValue(num);
        request.addProperty(propertyInfo1);

        return SoapHeader(result,methodName);
    }

	/**
	 * Sends sortId, num, start and thumb in that order. The boolean thumb is written by ksoap2 as
	 * the text true or false, and the three ints as decimal text.
	 */
	public String GetNewsList(String methodName,int sortId,int num,int start,boolean thumb) {

		request = new SoapObject("http://api.example/", methodName);
		
		PropertyInfo propertyInfo = new PropertyInfo();
		propertyInfo.setName("sortId");
        propertyInfo.setValue(sortId);
		request.addProperty(propertyInfo);
		
		PropertyInfo propertyInfo1 = new PropertyInfo();
		propertyInfo1.setName("num");
        propertyInfo1.setValue(num);
		request.addProperty(propertyInfo1);
		
		PropertyInfo propertyInfo2 = new PropertyInfo();
		propertyInfo2.setName("start");
        propertyInfo2.setValue(start);
		request.addProperty(propertyInfo2);
		
		PropertyInfo propertyInfo3 = new PropertyInfo();
		propertyInfo3.setName("thumb");
        propertyInfo3.setValue(thumb);
		request.addProperty(propertyInfo3);

        return SoapHeader(result,methodName);
	}
	
	/**
	 * The Java argument userid goes out under the wire name userId, followed by num and start.
	 * Wire names are case-sensitive XML element names.
	 */
	public String GetCollectList(String methodName,int userid,int num,int start) {

		request = new SoapObject("http://api.example/", methodName);
		
		PropertyInfo propertyInfo = new PropertyInfo();
		propertyInfo.setName("userId");
        propertyInfo.setValue(userid);
		request.addProperty(propertyInfo);
		
		PropertyInfo propertyInfo1 = new PropertyInfo();
		propertyInfo1.setName("num");
        propertyInfo1.setValue(num);
		request.addProperty(propertyInfo1);
		
		PropertyInfo propertyInfo2 = new PropertyInfo();
		propertyInfo2.setName("start");
        propertyInfo2.setValue(start);
		request.addProperty(propertyInfo2);

        return SoapHeader(result,methodName);
	}
	
	/**
	 * Has the same three properties and order as GetCollectList (userId, num, start). Only the
	 * methodName the caller passes tells the two apart.
	 */
	public String GetUserCommentList(String methodName,int userid,int num,int start) {

		request = new SoapObject("http://api.example/", methodName);
		
		PropertyInfo propertyInfo = new PropertyInfo();
		propertyInfo.setName("userId");
        propertyInfo.setValue(userid);
		request.addProperty(propertyInfo);
		
		PropertyInfo propertyInfo1 = new PropertyInfo();
		propertyInfo1.setName("num");
        propertyInfo1.setValue(num);
		request.addProperty(propertyInfo1);
		
		PropertyInfo propertyInfo2 = new PropertyInfo();
		propertyInfo2.setName("start");
        propertyInfo2.setValue(start);
		request.addProperty(propertyInfo2);

        return SoapHeader(result,methodName);
	}

	/**
	 * Sends newsId then userId; its property shape matches SetCollect, and methodName selects
	 * which operation runs.
	 */
	public String DeleteCollect(String methodName,int newsid,int userid) {

		request = new SoapObject("http://api.example/", methodName);
		
		PropertyInfo propertyInfo = new PropertyInfo();
		propertyInfo.setName("newsId");
        propertyInfo.setValue(newsid);
		request.addProperty(propertyInfo);
		
		PropertyInfo propertyInfo1 = new PropertyInfo();
		propertyInfo1.setName("userId");
        propertyInfo1.setValue(userid);
		request.addProperty(propertyInfo1);

		return SoapHeader(result,methodName);
	}
	
	/**
	 * Sends commentId then userId. The reply text is passed back unchanged for the caller to
	 * interpret.
	 */
	public String DeleteComment(String methodName,int commentid,int userid) {

		request = new SoapObject("http://api.example/", methodName);
		
		PropertyInfo propertyInfo = new PropertyInfo();
		propertyInfo.setName("commentId");
        propertyInfo.setValue(commentid);
		request.addProperty(propertyInfo);
		
		PropertyInfo propertyInfo1 = new PropertyInfo();
		propertyInfo1.setName("userId");
        propertyInfo1.setValue(userid);
		request.addProperty(propertyInfo1);

		return SoapHeader(result,methodName);
	}
	
	/**
	 * The content argument is sent under the shorter wire name cont, followed by ip.
	 */
	public String PostFeedBack(String methodName,String content,String ip) {

		request = new SoapObject("http://api.example/", methodName);
		
		PropertyInfo propertyInfo = new PropertyInfo();
		propertyInfo.setName("cont");
        propertyInfo.setValue(content);
		request.addProperty(propertyInfo);
		
		PropertyInfo propertyInfo1 = new PropertyInfo();
		propertyInfo1.setName("ip");
        propertyInfo1.setValue(ip);
		request.addProperty(propertyInfo1);

		return SoapHeader(result,methodName);
	}
	
	/**
	 * One property, sortId. Any count comes back as reply text, so the caller must convert it to a
	 * number, and "" marks a failed call.
	 */
	public String GetNewsCount(String methodName,int sortId) {

		request = new SoapObject("http://api.example/", methodName);
		
		PropertyInfo propertyInfo = new PropertyInfo();
		propertyInfo.setName("sortId");
        propertyInfo.setValue(sortId);
		request.addProperty(propertyInfo);

		return SoapHeader(result,methodName);
	}
	
	/**
	 * Single newsId property. GetPoliceNewsDetail builds an identical body, so they differ only by
	 * the methodName passed in.
	 */
	public String GetNewsDetail(String methodName,int newsId) {

		request = new SoapObject("http://api.example/", methodName);
		
		PropertyInfo propertyInfo = new PropertyInfo();
		propertyInfo.setName("newsId");
        propertyInfo.setValue(newsId);
		request.addProperty(propertyInfo);

		return SoapHeader(result,methodName);
	}

    /**
     * Same body as GetNewsDetail: one newsId property under the caller's methodName.
     */
    public String GetPoliceNewsDetail(String methodName,int newsId) {

        request = new SoapObject("http://api.example/", methodName);

        PropertyInfo propertyInfo = new PropertyInfo();
        propertyInfo.setName("newsId");
        propertyInfo.setValue(newsId);
        request.addProperty(propertyInfo);

        return SoapHeader(result,methodName);
    }

    /**
     * Single policeId property, the same wire name GetPoliceFocusList and GetPoliceNewsList use.
     */
    public String GetPoliceDetail(String methodName,int policeId) {

        request = new SoapObject("http://api.example/", methodName);

        PropertyInfo propertyInfo = new PropertyInfo();
        propertyInfo.setName("policeId");
        propertyInfo.setValue(policeId);
        request.addProperty(propertyInfo);

        return SoapHeader(result,methodName);
    }
	
	/**
	 * Sends newsId then userId, the same pair that SetCollect and DeleteCollect send.
	 */
	public String GetNewsDetailWithCollect(String methodName,int newsId,int userid) {

		request = new SoapObject("http://api.example/", methodName);
		
		PropertyInfo propertyInfo = new PropertyInfo();
		propertyInfo.setName("newsId");
        propertyInfo.setValue(newsId);
		request.addProperty(propertyInfo);
		
		PropertyInfo propertyInfo1 = new PropertyInfo();
		propertyInfo1.setName("userId");
        propertyInfo1.setValue(userid);
		request.addProperty(propertyInfo1);

		return SoapHeader(result,methodName);
	}
	
	/**
	 * Builds the same two-property body as DeleteCollect and GetNewsDetailWithCollect. The action
	 * depends entirely on methodName.
	 */
	public String SetCollect(String methodName,int newsId,int userid) {

		request = new SoapObject("http://api.example/", methodName);
		
		PropertyInfo propertyInfo = new PropertyInfo();
		propertyInfo.setName("newsId");
        propertyInfo.setValue(newsId);
		request.addProperty(propertyInfo);
		
		PropertyInfo propertyInfo1 = new PropertyInfo();
		propertyInfo1.setName("userId");
        propertyInfo1.setValue(userid);
		request.addProperty(propertyInfo1);

		return SoapHeader(result,methodName);
	}
	
	/**
	 * Sends typeId, num and start in that order, the same trio of ints as the other paged lists
	 * but keyed by typeId.
	 */
	public String GetAnswerList(String methodName,int typeId,int num,int start) {

		request = new SoapObject("http://api.example/", methodName);
		
		PropertyInfo propertyInfo = new PropertyInfo();
		propertyInfo.setName("typeId");
        propertyInfo.setValue(typeId);
		request.addProperty(propertyInfo);
		
		PropertyInfo propertyInfo1 = new PropertyInfo();
		propertyInfo1.setName("num");
        propertyInfo1.setValue(num);
		request.addProperty(propertyInfo1);
		
		PropertyInfo propertyInfo2 = new PropertyInfo();
		propertyInfo2.setName("start");
        propertyInfo2.setValue(start);
		request.addProperty(propertyInfo2);

		return SoapHeader(result,methodName);
	}
	
	/**
	 * Sends answerId then typeId. Note the order differs from GetAnswerList, which puts typeId
	 * first.
	 */
	public String GetAnswerDetail(String methodName,int answerId,int typeId) {

		request = new SoapObject("http://api.example/", methodName);
		
		PropertyInfo propertyInfo = new PropertyInfo();
		propertyInfo.setName("answerId");
        propertyInfo.setValue(answerId);
		request.addProperty(propertyInfo);
		
		PropertyInfo propertyInfo1 = new PropertyInfo();
		propertyInfo1.setName("typeId");
        propertyInfo1.setValue(typeId);
		request.addProperty(propertyInfo1);

		return SoapHeader(result,methodName);
	}
	
	/**
	 * The password string is placed as an ordinary body property next to answerId, so it travels
	 * inside the SOAP XML as text.
	 */
	public String GetAnswerDetailByPassword(String methodName,int answerId,String password) {

		request = new SoapObject("http://api.example/", methodName);
		
		PropertyInfo propertyInfo = new PropertyInfo();
		propertyInfo.setName("answerId");
        propertyInfo.setValue(answerId);
		request.addProperty(propertyInfo);
		
		PropertyInfo propertyInfo1 = new PropertyInfo();
		propertyInfo1.setName("password");
        propertyInfo1.setValue(password);
		request.addProperty(propertyInfo1);

		return SoapHeader(result,methodName);
	}
	
	/**
	 * Sends eleven properties. The order on the wire is name, typeId, phone, email, addr, pc,
	 * isOpen, pwd, title, content, ip, which differs from the parameter list because name is added
	 * before typeId.
	 */
	public String PostAnswer(String methodName,int typeId,String name,String phone,String email,String addr,String pc,int isOpen,String pwd,String title,String content,String ip) {

		request = new SoapObject("http://api.example/", methodName);
		
		// Added first, ahead of typeId, even though typeId is the first Java parameter.
		PropertyInfo propertyInfo = new PropertyInfo();
		propertyInfo.setName("name");
        propertyInfo.setValue(name);
		request.addProperty(propertyInfo);
		
		PropertyInfo propertyInfo2 = new PropertyInfo();
		propertyInfo2.setName("typeId");
        propertyInfo2.setValue(typeId);
		request.addProperty(propertyInfo2);
		
		PropertyInfo propertyInfo3 = new PropertyInfo();
		propertyInfo3.setName("phone");
        propertyInfo3.setValue(phone);
		request.addProperty(propertyInfo3);
		
		PropertyInfo propertyInfo4 = new PropertyInfo();
		propertyInfo4.setName("email");
        propertyInfo4.setValue(email);
		request.addProperty(propertyInfo4);
		
		PropertyInfo propertyInfo5 = new PropertyInfo();
		propertyInfo5.setName("addr");
        propertyInfo5.setValue(addr);
		request.addProperty(propertyInfo5);
		
		PropertyInfo propertyInfo6 = new PropertyInfo();
		propertyInfo6.setName("pc");
        propertyInfo6.setValue(pc);
		request.addProperty(propertyInfo6);
		
		PropertyInfo propertyInfo7 = new PropertyInfo();
		propertyInfo7.setName("isOpen");
        // isOpen is an int here, written as decimal text.
        propertyInfo7.setValue(isOpen);
		request.addProperty(propertyInfo7);
		
		PropertyInfo propertyInfo8 = new PropertyInfo();
		propertyInfo8.setName("pwd");
        propertyInfo8.setValue(pwd);
		request.addProperty(propertyInfo8);
		
		PropertyInfo propertyInfo9 = new PropertyInfo();
		propertyInfo9.setName("title");
        propertyInfo9.setValue(title);
		request.addProperty(propertyInfo9);
		
		PropertyInfo propertyInfo10 = new PropertyInfo();
		propertyInfo10.setName("content");
        propertyInfo10.setValue(content);
		request.addProperty(propertyInfo10);
		
		PropertyInfo propertyInfo11 = new PropertyInfo();
		propertyInfo11.setName("ip");
        propertyInfo11.setValue(ip);
		request.addProperty(propertyInfo11);

		return SoapHeader(result,methodName);
	}
	
	/**
	 * Sends answerId then score. The score is passed through as given, with no range check in this
	 * method.
	 */
	public String SetAnswerScore(String methodName,int answerId,int score) {

		request = new SoapObject("http://api.example/", methodName);
		
		PropertyInfo propertyInfo = new PropertyInfo();
		propertyInfo.setName("answerId");
        propertyInfo.setValue(answerId);
		request.addProperty(propertyInfo);
		
		PropertyInfo propertyInfo1 = new PropertyInfo();
		propertyInfo1.setName("score");
        propertyInfo1.setValue(score);
		request.addProperty(propertyInfo1);

		return SoapHeader(result,methodName);
	}
	
	/**
	 * Single mobile property; the reply text is returned for the caller to check.
	 */
	public String PostSMS(String methodName,String mobile) {

		request = new SoapObject("http://api.example/", methodName);
		
		PropertyInfo propertyInfo = new PropertyInfo();
		propertyInfo.setName("mobile");
        propertyInfo.setValue(mobile);
		request.addProperty(propertyInfo);

		return SoapHeader(result,methodName);
	}
	
	/**
	 * Single userId property, taken from the Java argument userid.
	 */
	public String GetUserProfile(String methodName,int userid) {

		request = new SoapObject("http://api.example/", methodName);
		
		PropertyInfo propertyInfo = new PropertyInfo();
		propertyInfo.setName("userId");
        propertyInfo.setValue(userid);
		request.addProperty(propertyInfo);

		return SoapHeader(result,methodName);
	}
	
	/**
	 * Sends userId, nick, name and gender, all as text except userId. Gender is a String here, not
	 * a code number.
	 */
	public String UpdateUserProfile(String methodName,int userid,String nick,String name,String gender) {

		request = new SoapObject("http://api.example/", methodName);
		
		PropertyInfo propertyInfo = new PropertyInfo();
		propertyInfo.setName("userId");
        propertyInfo.setValue(userid);
		request.addProperty(propertyInfo);
		
		PropertyInfo propertyInfo1 = new PropertyInfo();
		propertyInfo1.setName("nick");
        propertyInfo1.setValue(nick);
		request.addProperty(propertyInfo1);
		
		PropertyInfo propertyInfo2 = new PropertyInfo();
		propertyInfo2.setName("name");
        propertyInfo2.setValue(name);
		request.addProperty(propertyInfo2);
		
		PropertyInfo propertyInfo3 = new PropertyInfo();
		propertyInfo3.setName("gender");
        propertyInfo3.setValue(gender);
		request.addProperty(propertyInfo3);

		return SoapHeader(result,methodName);
	}
	
	/**
	 * Sends mobile then code, both as strings, so leading zeros in either are kept.
	 */
	public String ValidSMS(String methodName,String mobile,String code) {

		request = new SoapObject("http://api.example/", methodName);
		
		PropertyInfo propertyInfo = new PropertyInfo();
		propertyInfo.setName("mobile");
        propertyInfo.setValue(mobile);
		request.addProperty(propertyInfo);
		
		PropertyInfo propertyInfo1 = new PropertyInfo();
		propertyInfo1.setName("code");
        propertyInfo1.setValue(code);
		request.addProperty(propertyInfo1);

		return SoapHeader(result,methodName);
	}
	
	/**
	 * The password argument goes out under the wire name pwd, not password, after userId.
	 */
	public String UserChangePwd(String methodName,int userid,String password) {

		request = new SoapObject("http://api.example/", methodName);
		
		PropertyInfo propertyInfo = new PropertyInfo();
		propertyInfo.setName("userId");
        propertyInfo.setValue(userid);
		request.addProperty(propertyInfo);
		
		PropertyInfo propertyInfo1 = new PropertyInfo();
		propertyInfo1.setName("pwd");
        propertyInfo1.setValue(password);
		request.addProperty(propertyInfo1);

		return SoapHeader(result,methodName);
	}
	
	/**
	 * The mobile argument goes out under the wire name phone, between userId and code.
	 */
	public String UserChangeMobile(String methodName,int userid,String mobile,String code) {

		request = new SoapObject("http://api.example/", methodName);
		
		PropertyInfo propertyInfo = new PropertyInfo();
		propertyInfo.setName("userId");
        propertyInfo.setValue(userid);
		request.addProperty(propertyInfo);
		
		PropertyInfo propertyInfo1 = new PropertyInfo();
		propertyInfo1.setName("phone");
        propertyInfo1.setValue(mobile);
		request.addProperty(propertyInfo1);
		
		PropertyInfo propertyInfo2 = new PropertyInfo();
		propertyInfo2.setName("code");
        propertyInfo2.setValue(code);
		request.addProperty(propertyInfo2);

		return SoapHeader(result,methodName);
	}
	
	/**
	 * As in UserChangeMobile, the mobile argument is sent under the name phone.
	 */
	public String UserGetPwd(String methodName,String mobile) {

		request = new SoapObject("http://api.example/", methodName);
		
		PropertyInfo propertyInfo = new PropertyInfo();
		propertyInfo.setName("phone");
        propertyInfo.setValue(mobile);
		request.addProperty(propertyInfo);

		return SoapHeader(result,methodName);
	}
	
	/**
	 * Single type property, passed as a string.
	 */
	public String UpdateInstaller(String methodName,String type) {

		request = new SoapObject("http://api.example/", methodName);
		
		PropertyInfo propertyInfo = new PropertyInfo();
		propertyInfo.setName("type");
        propertyInfo.setValue(type);
		request.addProperty(propertyInfo);

		return SoapHeader(result,methodName);
	}
	
	/**
	 * Sends phone, password and loginIp in that order. All three are strings written as body text.
	 */
	public String UserLogin(String methodName,String phone,String password,String loginIp) {

		request = new SoapObject("http://api.example/", methodName);
		
		PropertyInfo propertyInfo = new PropertyInfo();
		propertyInfo.setName("phone");
        propertyInfo.setValue(phone);
		request.addProperty(propertyInfo);
		
		PropertyInfo propertyInfo1 = new PropertyInfo();
		propertyInfo1.setName("password");
        propertyInfo1.setValue(password);
		request.addProperty(propertyInfo1);
		
		PropertyInfo propertyInfo2 = new PropertyInfo();
		propertyInfo2.setName("loginIp");
        propertyInfo2.setValue(loginIp);
		request.addProperty(propertyInfo2);

		return SoapHeader(result,methodName);
	}
	
	/**
	 * Same shape as UserLogin except the third property is named regIp instead of loginIp.
	 */
	public String UserReg(String methodName,String phone,String password,String regIp) {

		request = new SoapObject("http://api.example/", methodName);
		
		PropertyInfo propertyInfo = new PropertyInfo();
		propertyInfo.setName("phone");
        propertyInfo.setValue(phone);
		request.addProperty(propertyInfo);
		
		PropertyInfo propertyInfo1 = new PropertyInfo();
		propertyInfo1.setName("password");
        propertyInfo1.setValue(password);
		request.addProperty(propertyInfo1);
		
		PropertyInfo propertyInfo2 = new PropertyInfo();
		propertyInfo2.setName("regIp");
        propertyInfo2.setValue(regIp);
		request.addProperty(propertyInfo2);

		return SoapHeader(result,methodName);
	}
	
	/**
	 * Sends nine string properties in order: realname, phone, con1 through con6, then userIp.
	 */
	public String AddAdvice(String methodName,String realname,String phone,String con1,String con2,String con3,String con4,String con5,String con6,String userIp) {

		request = new SoapObject("http://api.example/", methodName);
		
		PropertyInfo propertyInfo = new PropertyInfo();
		propertyInfo.setName("realname");
        propertyInfo.setValue(realname);
		request.addProperty(propertyInfo);
		
		PropertyInfo propertyInfo1 = new PropertyInfo();
		propertyInfo1.setName("phone");
        propertyInfo1.setValue(phone);
		request.addProperty(propertyInfo1);
		
		PropertyInfo propertyInfo2 = new PropertyInfo();
		propertyInfo2.setName("con1");
        propertyInfo2.setValue(con1);
		request.addProperty(propertyInfo2);
		
		PropertyInfo propertyInfo3 = new PropertyInfo();
		propertyInfo3.setName("con2");
        propertyInfo3.setValue(con2);
		request.addProperty(propertyInfo3);
		
		PropertyInfo propertyInfo4 = new PropertyInfo();
		propertyInfo4.setName("con3");
        propertyInfo4.setValue(con3);
		request.addProperty(propertyInfo4);
		
		PropertyInfo propertyInfo5 = new PropertyInfo();
		propertyInfo5.setName("con4");
        propertyInfo5.setValue(con4);
		request.addProperty(propertyInfo5);
		
		PropertyInfo propertyInfo6 = new PropertyInfo();
		propertyInfo6.setName("con5");
        propertyInfo6.setValue(con5);
		request.addProperty(propertyInfo6);
		
		PropertyInfo propertyInfo7 = new PropertyInfo();
		propertyInfo7.setName("con6");
        propertyInfo7.setValue(con6);
		request.addProperty(propertyInfo7);
		
		PropertyInfo propertyInfo8 = new PropertyInfo();
		propertyInfo8.setName("userIp");
        propertyInfo8.setValue(userIp);
		request.addProperty(propertyInfo8);

		return SoapHeader(result,methodName);
	}
	
	/**
	 * Single newsId property. As with GetNewsCount, any count arrives as text for the caller to
	 * convert.
	 */
	public String GetCommentCount(String methodName,int newsid) {

		request = new SoapObject("http://api.example/", methodName);
		
		PropertyInfo propertyInfo = new PropertyInfo();
		propertyInfo.setName("newsId");
        propertyInfo.setValue(newsid);
		request.addProperty(propertyInfo);

		return SoapHeader(result,methodName);
	}
	
	/**
	 * Sends newsId, num and start. It is the only paged list here keyed by newsId.
	 */
	public String GetCommentList(String methodName,int newsid,int num,int start) {

		request = new SoapObject("http://api.example/", methodName);
		
		PropertyInfo propertyInfo = new PropertyInfo();
		propertyInfo.setName("newsId");
        propertyInfo.setValue(newsid);
		request.addProperty(propertyInfo);
		
		PropertyInfo propertyInfo1 = new PropertyInfo();
		propertyInfo1.setName("num");
        propertyInfo1.setValue(num);
		request.addProperty(propertyInfo1);
		
		PropertyInfo propertyInfo2 = new PropertyInfo();
		propertyInfo2.setName("start");
        propertyInfo2.setValue(start);
		request.addProperty(propertyInfo2);

		return SoapHeader(result,methodName);
	}
	
	/**
	 * Adds no properties, so the body is an empty element named after methodName.
	 */
	public String GetStartAdv(String methodName) {

		request = new SoapObject("http://api.example/", methodName);

		return SoapHeader(result,methodName);
	}
	
	/**
	 * Sends newsId, userId, content and then the user's address under the wire name userIP. That
	 * name has capital IP, unlike userIp in AddAdvice.
	 */
	public String AddComment(String methodName,int newsid,int userid,String content,String userip) {

		request = new SoapObject("http://api.example/", methodName);
		
		PropertyInfo propertyInfo = new PropertyInfo();
		propertyInfo.setName("newsId");
        propertyInfo.setValue(newsid);
		request.addProperty(propertyInfo);
		
		PropertyInfo propertyInfo1 = new PropertyInfo();
		propertyInfo1.setName("userId");
        propertyInfo1.setValue(userid);
		request.addProperty(propertyInfo1);
		
		PropertyInfo propertyInfo2 = new PropertyInfo();
		propertyInfo2.setName("content");
        propertyInfo2.setValue(content);
		request.addProperty(propertyInfo2);
		
		PropertyInfo propertyInfo3 = new PropertyInfo();
		propertyInfo3.setName("userIP");
        propertyInfo3.setValue(userip);
		request.addProperty(propertyInfo3);

		return SoapHeader(result,methodName);
	}

    /**
     * No properties; like GetStartAdv, it sends an empty operation element.
     */
    public String GetPoliceUnitList(String methodName) {

        request = new SoapObject("http://api.example/", methodName);

        return SoapHeader(result,methodName);
	}

    /**
     * Single unitId property.
     */
    public String GetPoliceList(String methodName,int unitId) {

        request = new SoapObject("http://api.example/", methodName);

        PropertyInfo propertyInfo = new PropertyInfo();
        propertyInfo.setName("unitId");
        propertyInfo.setValue(unitId);
        request.addProperty(propertyInfo);

        return SoapHeader(result,methodName);
	}

    /**
     * Sends policeId, sortId, num and start in that order, four ints in all.
     */
    public String GetPoliceNewsList(String methodName,int policeId,int sortId,int num,int start) {

        request = new SoapObject("http://api.example/", methodName);

        PropertyInfo propertyInfo = new PropertyInfo();
        propertyInfo.setName("policeId");
        propertyInfo.setValue(policeId);
        request.addProperty(propertyInfo);

        PropertyInfo propertyInfo1 = new PropertyInfo();
        propertyInfo1.setName("sortId");
        propertyInfo1.setValue(sortId);
        request.addProperty(propertyInfo1);

        PropertyInfo propertyInfo2 = new PropertyInfo();
        propertyInfo2.setName("num");
        propertyInfo2.setValue(num);
        request.addProperty(propertyInfo2);

        PropertyInfo propertyInfo3 = new PropertyInfo();
        propertyInfo3.setName("start");
        propertyInfo3.setValue(start);
        request.addProperty(propertyInfo3);

        return SoapHeader(result,methodName);
	}

    /**
     * The second property is named PoliceId with a capital P, unlike policeId in the other
     * methods. Element names are case-sensitive, so the two spellings are distinct names on the
     * wire.
     */
    public String UserPolice(String methodName,int userId,int policeId) {

        request = new SoapObject("http://api.example/", methodName);

        PropertyInfo propertyInfo = new PropertyInfo();
        propertyInfo.setName("userId");
        propertyInfo.setValue(userId);
        request.addProperty(propertyInfo);

        PropertyInfo propertyInfo1 = new PropertyInfo();
        propertyInfo1.setName("PoliceId");
        propertyInfo1.setValue(policeId);
        request.addProperty(propertyInfo1);

        return SoapHeader(result,methodName);
	}

    /**
     * Single policeId property, the same body as GetPoliceDetail.
     */
    public String GetPoliceName(String methodName,int policeId) {

        request = new SoapObject("http://api.example/", methodName);

        PropertyInfo propertyInfo = new PropertyInfo();
        propertyInfo.setName("policeId");
        propertyInfo.setValue(policeId);
        request.addProperty(propertyInfo);

        return SoapHeader(result,methodName);
	}

    //微信新闻列表
    public String GetWxNewsList(String methodName,int sortId,int num,int start,boolean thumb) {

        // Builds the same four properties in the same order as GetNewsList. The two methods differ
        // only in the methodName the caller supplies.
        request = new SoapObject("http://api.example/", methodName);

        PropertyInfo propertyInfo = new PropertyInfo();
        propertyInfo.setName("sortId");
        propertyInfo.setValue(sortId);
        request.addProperty(propertyInfo);

        PropertyInfo propertyInfo1 = new PropertyInfo();
        propertyInfo1.setName("num");
        propertyInfo1.setValue(num);
        request.addProperty(propertyInfo1);

        PropertyInfo propertyInfo2 = new PropertyInfo();
        propertyInfo2.setName("start");
        propertyInfo2.setValue(start);
        request.addProperty(propertyInfo2);

        PropertyInfo propertyInfo3 = new PropertyInfo();
        propertyInfo3.setName("thumb");
        propertyInfo3.setValue(thumb);
        request.addProperty(propertyInfo3);

        return SoapHeader(result,methodName);
    }

    /**
     * Shared sender: adds the key header, wraps the current request field and posts it. It returns
     * the response text, or the result argument ("" from every caller) if anything throws. The
     * methodName must match the one used to build the request, because it is also the SOAPAction
     * suffix.
     */
    private String SoapHeader(String result, String methodName) {
        // A one-element array, because envelope.headerOut takes an Element array; its one entry is
        // the SoapHeaders element.
        Element[] header = new Element[1];
        header[0] = new Element().createElement(
                "http://api.example/", "SoapHeaders");
        Element element = new Element().createElement(
                "http://api.example/", "Key");
        // The Key text is a fixed literal compiled into the class and sent in the header of every
        // request.
        element.addChild(Node.TEXT, "YOUR_API_KEY");
        // Nesting Key inside SoapHeaders gives the header the shape SoapHeaders > Key > text.
        header[0].addChild(Node.ELEMENT, element);

        // A new envelope per call, so no header or body from an earlier send carries over.
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);

        envelope.headerOut = header;
        envelope.bodyOut = request;

        // In dotNet mode ksoap2 writes the parameter elements in the request's namespace, the form
        // .NET-style SOAP services read named parameters from.
        envelope.dotNet = true;

        // This also sets bodyOut to the same request object, so the body is the SoapObject built
        // by the calling method.
        envelope.setOutputSoapObject(request);

        // 声明传输对象
        HttpTransportSE transportSE = new HttpTransportSE(
                Configs.METHOD_URL);
        // The call blocks the calling thread until the reply is read or an exception ends it.
        try {
            // 调用
            transportSE.call("http://api.example/" + methodName, envelope);
            // The cast assumes the reply is one primitive value. A complex reply throws
            // ClassCastException, and a null response throws NullPointerException. Both are caught
            // below, so the method returns "".
            SoapPrimitive object = (SoapPrimitive) envelope.getResponse();
            // This writes the parameter, not the field. For example, a reply primitive of 12
            // returns the text "12", and a reply of JSON text returns that text unchanged.
            result = object.toString();

        } catch (Exception e) {
            // Every failure is only printed here, including network, SOAP fault and cast errors.
            // Callers can tell failure apart only by the "" return.
            e.printStackTrace();
        }
        // Returns either the reply text or, after any exception, the "" argument passed in
        // unchanged.
        return result;
    }
}
