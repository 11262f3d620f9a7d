/*
 * Stands in for the app's web service, which cannot be had here: the SOAP 1.1 methods of json.asmx that
 * common/JsonHttp calls, and the plain-HTTP addresses beside them (ip.ashx, the upgrade file android/ver.xml,
 * the multipart uploads json.asmx/PostPoliceClue, PostPoliceResidency and UserFace, the pictures it hands out).
 * It also stands in for the SMS gateway: each text it "sends" is printed on System.out as "[SMS] to <mobile>: ...".
 * State is kept in memory, seeded from stubs/service/seed.json (read relative to the working directory).
 */
package webservice;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandInService {

	/** The versionCode that android/ver.xml offers. */
	public static int versionCode = 1;

	/** How long an SMS code stays valid. */
	public static long smsExpiryMillis = 120 * 1000;

	/** The parameters of each PostFeedBack, AddAdvice and UpdateInstaller call, in order. */
	public static final List<JSONObject> feedbacks = new ArrayList<JSONObject>();
	public static final List<JSONObject> advices = new ArrayList<JSONObject>();
	public static final List<JSONObject> installs = new ArrayList<JSONObject>();

	/** The comments, newest first; a test approves one as the moderator would, by setting its ispost to "1". */
	public static List<JSONObject> comments;

	/** Each multipart upload received, in order. */
	public static final List<Upload> uploads = new ArrayList<Upload>();

	/** When set, the next multipart upload is still stored but answered with this text as it is, once. */
	public static volatile String nextUploadReply;

	public static class Upload {
		/** PostPoliceClue, PostPoliceResidency or UserFace. */
		public String method;
		public final Map<String, String> fields = new LinkedHashMap<String, String>();
		public final List<Part> files = new ArrayList<Part>();
	}

	public static class Part {
		public String name, filename;
		public byte[] data;
	}

	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	private static final String NS = "http://api.example/";

	private static HttpServer server;
	private static String base;
	private static JSONObject seed;
	private static List<JSONObject> news, policeNews, answers;
	private static final List<JSONObject> users = new ArrayList<JSONObject>();
	private static final Map<Integer, List<Integer>> collects = new HashMap<Integer, List<Integer>>();
	private static final Map<String, String[]> smsCodes = new HashMap<String, String[]>();
	private static final Map<String, byte[]> faces = new HashMap<String, byte[]>();
	private static final Random random = new Random();
	private static int nextId = 1001;

	public static synchronized void start() {
		if (server != null) {
			return;
		}
		try {
			int port = new URL(System.getProperty("METHOD_URL", "http://127.0.0.1:18631/json.asmx")).getPort();
			base = "http://127.0.0.1:" + port;
			seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/service/seed.json")),
					StandardCharsets.UTF_8).replace("{base}", base));
			news = list(seed.getJSONArray("news"));
			policeNews = list(seed.getJSONArray("policenews"));
			answers = list(seed.getJSONArray("answers"));
			comments = list(seed.getJSONArray("comments"));
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			server.createContext("/", StandInService::handle);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r);
				t.setDaemon(true);
				return t;
			}));
			// The dispatcher thread takes its daemon flag from the thread that starts the server.
			Thread starter = new Thread(server::start);
			starter.setDaemon(true);
			starter.start();
			starter.join();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = "text/xml; charset=utf-8";
			byte[] out;
			int status = 200;
			try {
				if (path.equals("/json.asmx")) {
					out = soap(body).getBytes(StandardCharsets.UTF_8);
				} else if (path.startsWith("/json.asmx/")) {
					out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><string xmlns=\"" + NS + "\">"
							+ escape(upload(path.substring(11), ex.getRequestHeaders().getFirst("Content-Type"), body))
							+ "</string>").getBytes(StandardCharsets.UTF_8);
					if (nextUploadReply != null) {
						out = nextUploadReply.getBytes(StandardCharsets.UTF_8);
						nextUploadReply = null;
					}
				} else if (path.equals("/ip.ashx")) {
					type = "text/plain";
					out = ex.getRemoteAddress().getAddress().getHostAddress().getBytes(StandardCharsets.UTF_8);
				} else if (path.equals("/android/ver.xml")) {
					out = ("<update><version>" + versionCode + "</version><name>police.apk</name><url>" + base
							+ "/android/police.apk</url></update>").getBytes(StandardCharsets.UTF_8);
				} else if (path.equals("/android/police.apk")) {
					type = "application/vnd.android.package-archive";
					out = new byte[16 * 1024];
				} else if (path.startsWith("/img/")) {
					type = path.endsWith(".jpg") ? "image/jpeg" : "image/png";
					out = image(path.substring(5));
				} else if (path.startsWith("/news/")) {
					type = "text/html; charset=utf-8";
					JSONObject n = find(news, "newsid", Integer.parseInt(path.replaceAll("\\D", "")));
					out = ("<html><head><meta charset=\"utf-8\"><title>" + n.getString("title") + "</title></head><body><h3>"
							+ n.getString("title") + "</h3>" + n.getString("content") + "</body></html>")
							.getBytes(StandardCharsets.UTF_8);
				} else {
					status = 404;
					type = "text/plain";
					out = "not found".getBytes(StandardCharsets.UTF_8);
				}
			} catch (Exception e) {
				status = 500;
				out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV
						+ "\"><soap:Body><soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escape(e.toString())
						+ "</faultstring></soap:Fault></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
			}
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(status, out.length);
			ex.getResponseBody().write(out);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	/** The method is the first element in the Body; its child elements are the parameters, by local name. */
	private static String soap(byte[] body) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Element call = firstElement(f.newDocumentBuilder().parse(new ByteArrayInputStream(body))
				.getElementsByTagNameNS(ENV, "Body").item(0));
		P p = new P();
		for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				Element e = (Element) n;
				p.put(e.getLocalName(), "true".equals(e.getAttributeNS(XSI, "null")) ? null : e.getTextContent());
			}
		}
		String m = call.getLocalName();
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body><" + m
				+ "Response xmlns=\"" + NS + "\"><" + m + "Result>" + escape(call(m, p).toString()) + "</" + m
				+ "Result></" + m + "Response></soap:Body></soap:Envelope>";
	}

	private static synchronized JSONObject call(String m, P p) throws Exception {
		JSONObject u, n, a;
		switch (m) {
		case "GetFocusList": {
			List<JSONObject> focus = list(seed.getJSONArray("focus"));
			return page(focus.subList(0, Math.min(p.n("num"), focus.size())), 0, p.n("num"),
					o -> copy(o, "newsid", "title", "picurl").put("video", video(find(news, "newsid", o.getInt("newsid")))));
		}
		case "GetPoliceFocusList": {
			List<JSONObject> focus = new ArrayList<JSONObject>();
			for (JSONObject o : where(policeNews, "policeid", p.n("policeId"))) {
				if (o.has("picurl") && focus.size() < p.n("num")) {
					focus.add(o);
				}
			}
			return page(focus, 0, p.n("num"), o -> copy(o, "newsid", "title", "picurl").put("video", video(o)));
		}
		case "GetNewsList":
			return page(where(news, "sortid", p.n("sortId")), p.n("start"), p.n("num"), o -> copy(o, "newsid", "title",
					"brief").put("picurl", "true".equals(p.get("thumb")) ? o.optString("picurl") : "").put("video", video(o)));
		case "GetWxNewsList":
			return page(where(news, "sortid", p.n("sortId")), p.n("start"), p.n("num"),
					o -> copy(o, "newsid", "title", "picurl", "linkurl"));
		case "GetNewsCount":
			return ok(new JSONObject().put("record", where(news, "sortid", p.n("sortId")).size()));
		case "GetNewsDetail":
		case "GetNewsDetailWithCollect":
			n = find(news, "newsid", p.n("newsId"));
			if (n == null) {
				return ret(2);
			}
			return ok(copy(n, "title", "source", "modtime", "content", "videourl", "iscomment", "imgurl").put("collect",
					p.containsKey("userId") && collects(p.n("userId")).contains(p.n("newsId")) ? "1" : "0"));
		case "SetCollect":
			if (user(p.n("userId")) == null || find(news, "newsid", p.n("newsId")) == null) {
				return ret(2);
			}
			if (!collects(p.n("userId")).remove((Integer) p.n("newsId"))) {
				collects(p.n("userId")).add(0, p.n("newsId"));
			}
			return ret(1);
		case "GetCollectList": {
			List<JSONObject> held = new ArrayList<JSONObject>();
			for (int id : collects(p.n("userId"))) {
				held.add(find(news, "newsid", id));
			}
			return page(held, p.n("start"), p.n("num"),
					o -> copy(o, "newsid", "title", "brief", "picurl").put("video", video(o)));
		}
		case "DeleteCollect":
			return ret(collects(p.n("userId")).remove((Integer) p.n("newsId")) ? 1 : 2);

		case "AddComment":
			u = user(p.n("userId"));
			if (u == null || find(news, "newsid", p.n("newsId")) == null) {
				return ret(2);
			}
			comments.add(0, new JSONObject().put("commentid", nextId++).put("newsid", p.n("newsId"))
					.put("userid", p.n("userId")).put("nickname", u.getString("nick")).put("faceurl", u.getString("faceurl"))
					.put("content", p.get("content")).put("addtime", now()).put("ispost", "0").put("ip", p.get("userIP")));
			return ret(1);
		case "GetCommentList":
			return page(where(where(comments, "newsid", p.n("newsId")), "ispost", 1), p.n("start"), p.n("num"),
					o -> copy(o, "commentid", "nickname", "faceurl", "content", "addtime"));
		case "GetCommentCount":
			return ok(new JSONObject().put("record", where(where(comments, "newsid", p.n("newsId")), "ispost", 1).size()));
		case "GetUserCommentList":
			return page(where(comments, "userid", p.n("userId")), p.n("start"), p.n("num"),
					o -> copy(o, "commentid", "newsid", "ispost", "content", "addtime")
							.put("title", find(news, "newsid", o.getInt("newsid")).getString("title")));
		case "DeleteComment":
			for (JSONObject o : where(comments, "commentid", p.n("commentId"))) {
				if (o.optInt("userid") == p.n("userId")) {
					comments.remove(o);
					return ret(1);
				}
			}
			return ret(2);

		case "GetAnswerList":
			return page(answers(p.n("typeId")), p.n("start"), p.n("num"),
					o -> copy(o, "answerid", "typeid", "title", "reply").put("time", o.getString("postime")));
		case "GetAnswerDetail":
			a = find(answers, "answerid", p.n("answerId"));
			if (a == null || a.getInt("isopen") != 1) {
				return ret(2);
			}
			return ok(copy(a, "title", "content", "postime", "answer", "retime", "unit", "reply", "score"));
		case "GetAnswerDetailByPassword":
			a = find(answers, "answerid", p.n("answerId"));
			if (a == null) {
				return ret(2);
			}
			if (!a.getString("password").equals(p.get("password"))) {
				return ret(3);
			}
			return ok(copy(a, "name", "phone", "email", "addr", "postcode", "title", "content", "postime", "answer",
					"retime", "unit", "reply", "score").put("open", a.getInt("isopen") == 1 ? "公开" : "不公开"));
		case "PostAnswer": {
			for (JSONObject o : answers) {
				if (o.getString("phone").equals(p.get("phone")) && o.getString("title").equals(p.get("title"))
						&& o.getString("content").equals(p.get("content"))) {
					return ret(2);
				}
			}
			int id = 1;
			for (JSONObject o : answers) {
				id = Math.max(id, o.getInt("answerid") + 1);
			}
			answers.add(0, new JSONObject().put("answerid", id).put("typeid", p.n("typeId")).put("name", p.get("name"))
					.put("phone", p.get("phone")).put("email", p.get("email")).put("addr", p.get("addr"))
					.put("postcode", p.get("pc")).put("title", p.get("title")).put("content", p.get("content"))
					.put("postime", now()).put("isopen", p.n("isOpen")).put("password", p.get("pwd")).put("reply", 0)
					.put("answer", "").put("retime", "").put("unit", "").put("score", 0).put("ip", p.get("ip")));
			return ret(1).put("answerId", id).put("password", p.get("pwd"));
		}
		case "SetAnswerScore":
			a = find(answers, "answerid", p.n("answerId"));
			if (a == null) {
				return ret(2);
			}
			a.put("score", p.n("score"));
			return ret(1);

		case "PostSMS":
			if (!p.get("mobile").matches("1\\d{10}")) {
				return ret(2);
			}
			String code = String.format("%06d", random.nextInt(1000000));
			smsCodes.put(p.get("mobile"), new String[] { code, String.valueOf(System.currentTimeMillis()) });
			sms(p.get("mobile"), "code " + code);
			return ret(1);
		case "ValidSMS":
			return ret(checkCode(p.get("mobile"), p.get("code")));
		case "UserReg":
			if (byPhone(p.get("phone")) != null) {
				return ret(2);
			}
			users.add(new JSONObject().put("userid", String.valueOf(nextId++)).put("Phone", p.get("phone"))
					.put("password", p.get("password")).put("nick", p.get("phone")).put("name", "").put("faceurl", "")
					.put("gender", "").put("favpolice", "").put("regip", p.get("regIp")));
			return ret(1);
		case "UserLogin":
			u = byPhone(p.get("phone"));
			if (u == null || !u.getString("password").equals(p.get("password"))) {
				return ret(2);
			}
			u.put("loginip", p.get("loginIp"));
			return ok(copy(u, "userid", "Phone", "nick", "name", "faceurl", "gender", "favpolice"));
		case "UserForget":
			u = byPhone(p.get("phone"));
			if (u == null) {
				return ret(3);
			}
			u.put("password", String.format("%06d", random.nextInt(1000000)));
			sms(p.get("phone"), "password " + u.getString("password"));
			return ret(1);
		case "GetUserProfile":
			u = user(p.n("userId"));
			return u == null ? ret(2) : ok(copy(u, "name", "nick", "gender"));
		case "UserProfile":
			u = user(p.n("userId"));
			if (u == null) {
				return ret(2);
			}
			for (JSONObject o : where(users, "nick", p.get("nick"))) {
				if (o != u) {
					return ret(3);
				}
			}
			u.put("nick", p.get("nick")).put("name", p.get("name")).put("gender", p.get("gender"));
			return ret(1);
		case "UserPwd":
			u = user(p.n("userId"));
			if (u == null) {
				return ret(2);
			}
			u.put("password", p.get("pwd"));
			return ret(1);
		case "UserMobile": {
			u = user(p.n("userId"));
			if (u == null) {
				return ret(2);
			}
			JSONObject holder = byPhone(p.get("phone"));
			if (!p.get("phone").matches("1\\d{10}") || holder != null && holder != u) {
				return ret(3);
			}
			int valid = checkCode(p.get("phone"), p.get("code"));
			if (valid != 1) {
				return ret(valid + 1);
			}
			u.put("Phone", p.get("phone"));
			return ret(1);
		}

		case "GetPoliceUnitList":
			return ok(new JSONObject().put("list", seed.getJSONArray("units")));
		case "GetPoliceList": {
			JSONArray list = new JSONArray();
			for (JSONObject o : where(list(seed.getJSONArray("stations")), "unitid", p.n("unitId"))) {
				list.put(copy(o, "policeid", "name", "unitid", "imgurl"));
			}
			return ok(new JSONObject().put("list", list));
		}
		case "GetPoliceDetail":
		case "GetPoliceName":
			n = find(list(seed.getJSONArray("stations")), "policeid", p.n("policeId"));
			if (n == null) {
				return ret(2);
			}
			return ok(m.equals("GetPoliceName") ? copy(n, "name") : copy(n, "policeid", "name", "unitid", "imgurl", "phone", "content"));
		case "GetPoliceNewsList":
			return page(where(where(policeNews, "policeid", p.n("policeId")), "sortid", p.n("sortId")), p.n("start"),
					p.n("num"), o -> copy(o, "newsid", "title", "brief").put("video", video(o)));
		case "GetPoliceNewsDetail":
			n = find(policeNews, "newsid", p.n("newsId"));
			if (n == null) {
				return ret(2);
			}
			return ok(copy(n, "title", "source", "modtime", "content", "videourl", "imgurl"));
		case "UserPolice":
			u = user(p.n("userId"));
			if (u == null || find(list(seed.getJSONArray("stations")), "policeid", p.n("PoliceId")) == null) {
				return ret(2);
			}
			u.put("favpolice", p.get("PoliceId"));
			return ret(1);

		case "GetStartAdv":
			return ok(new JSONObject().put("url", seed.getString("advert")));
		case "PostFeedBack":
			feedbacks.add(new JSONObject(p));
			return ret(1);
		case "AddAdvice":
			if (!where(advices, "phone", p.get("phone")).isEmpty()) {
				return ret(2);
			}
			advices.add(new JSONObject(p));
			return ret(1);
		case "UpdateInstaller":
			installs.add(new JSONObject(p));
			return ret(1);
		default:
			throw new IllegalArgumentException("no method " + m);
		}
	}

	/** Stores a multipart upload and gives the JSON the .asmx method answers. */
	private static synchronized String upload(String method, String contentType, byte[] body) throws Exception {
		Upload up = new Upload();
		up.method = method;
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
		String s = new String(body, StandardCharsets.ISO_8859_1);
		for (int i = s.indexOf(boundary), next; (next = s.indexOf(boundary, i + boundary.length())) > 0; i = next) {
			String part = s.substring(i + boundary.length() + 2, next - 2);
			String head = part.substring(0, part.indexOf("\r\n\r\n"));
			byte[] data = part.substring(head.length() + 4).getBytes(StandardCharsets.ISO_8859_1);
			if (attr(head, "filename") == null) {
				up.fields.put(attr(head, "[; ]name"), new String(data, StandardCharsets.UTF_8));
			} else {
				Part f = new Part();
				f.name = attr(head, "[; ]name");
				f.filename = attr(head, "filename");
				f.data = data;
				up.files.add(f);
			}
		}
		if (!method.equals("UserFace") && !method.equals("PostPoliceClue") && !method.equals("PostPoliceResidency")) {
			throw new IllegalArgumentException("no method " + method);
		}
		uploads.add(up);
		if (!method.equals("UserFace")) {
			return "{\"ret\":1}";
		}
		JSONObject u = user(Integer.parseInt(up.fields.get("userId")));
		if (u == null) {
			return "{\"ret\":2}";
		}
		if (up.files.isEmpty()) {
			return "{\"ret\":3}";
		}
		String name = "face" + u.getString("userid") + "-" + (faces.size() + 1) + ".jpg";
		faces.put(name, up.files.get(0).data);
		u.put("faceurl", base + "/img/" + name);
		return ret(1).put("faceurl", u.getString("faceurl")).toString();
	}

	/** An uploaded avatar, or a small solid picture whose colour follows the name. */
	private static synchronized byte[] image(String name) throws Exception {
		if (faces.containsKey(name)) {
			return faces.get(name);
		}
		BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		int[] pixels = new int[160 * 120];
		Arrays.fill(pixels, name.hashCode() & 0x7f7f7f | 0x406080);
		img.setRGB(0, 0, 160, 120, pixels, 0, 160);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bos);
		return bos.toByteArray();
	}

	/** 1 when the code last sent to the mobile matches and is fresh, 3 when it has expired, 4 when it is wrong. */
	private static int checkCode(String mobile, String code) {
		String[] sent = smsCodes.get(mobile);
		if (sent == null || !sent[0].equals(code)) {
			return 4;
		}
		return System.currentTimeMillis() - Long.parseLong(sent[1]) > smsExpiryMillis ? 3 : 1;
	}

	private static void sms(String mobile, String text) {
		System.out.println("[SMS] to " + mobile + ": " + text);
	}

	private static List<JSONObject> answers(int typeId) throws Exception {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject o : answers) {
			if (o.getInt("isopen") == 1 && (typeId == 0 || o.getInt("typeid") == typeId)) {
				l.add(o);
			}
		}
		return l;
	}

	private static List<Integer> collects(int userId) {
		return collects.computeIfAbsent(userId, k -> new ArrayList<Integer>());
	}

	private static JSONObject user(int userId) {
		return find(users, "userid", userId);
	}

	private static JSONObject byPhone(String phone) {
		List<JSONObject> l = where(users, "Phone", phone);
		return l.isEmpty() ? null : l.get(0);
	}

	private static JSONObject find(List<JSONObject> l, String key, int id) {
		List<JSONObject> found = where(l, key, id);
		return found.isEmpty() ? null : found.get(0);
	}

	private static List<JSONObject> where(List<JSONObject> l, String key, Object value) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject o : l) {
			if (o.optString(key).equals(String.valueOf(value))) {
				found.add(o);
			}
		}
		return found;
	}

	private static boolean video(JSONObject o) {
		return !o.optString("videourl").isEmpty();
	}

	interface Row {
		JSONObject of(JSONObject o) throws Exception;
	}

	/** One page of the items from start, and the total as record. */
	private static JSONObject page(List<JSONObject> items, int start, int num, Row row) throws Exception {
		JSONArray list = new JSONArray();
		for (int i = start; i < Math.min(items.size(), start + num); i++) {
			list.put(row.of(items.get(i)));
		}
		return ok(new JSONObject().put("record", items.size()).put("list", list));
	}

	/** The named fields of o; a field o lacks is "". */
	private static JSONObject copy(JSONObject o, String... keys) throws Exception {
		JSONObject c = new JSONObject();
		for (String k : keys) {
			c.put(k, o.has(k) ? o.get(k) : "");
		}
		return c;
	}

	private static JSONObject ok(JSONObject data) throws Exception {
		return ret(1).put("data", data);
	}

	private static JSONObject ret(int ret) throws Exception {
		return new JSONObject().put("ret", ret);
	}

	private static List<JSONObject> list(JSONArray a) throws Exception {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (int i = 0; i < a.length(); i++) {
			l.add(a.getJSONObject(i));
		}
		return l;
	}

	private static Element firstElement(Node parent) {
		Node n = parent.getFirstChild();
		while (!(n instanceof Element)) {
			n = n.getNextSibling();
		}
		return (Element) n;
	}

	private static String attr(String head, String key) {
		Matcher m = Pattern.compile(key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** The parameters of one call by local name; a null parameter maps to null. */
	static class P extends HashMap<String, String> {
		int n(String key) {
			return Integer.parseInt(get(key));
		}
	}
}
