package com.qz828.common;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.qz828.model.BufferModel;
import com.qz828.model.UploadModel;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * 以 multipart/form-data 上传文件和表单参数到 .asmx 接口。在调用者的线程中同步执行（调用方都在工作线程中调用），
 * 结果通过 Handler 发回：what=1 成功，what=0 失败。
 * 接口返回 &lt;string xmlns="..."&gt;{json}&lt;/string&gt;，json 中 ret 为 1 表示成功。
 */
public class UploadUtil {
	private static UploadUtil uploadUtil;

	private UploadUtil() {
	}

	public static synchronized UploadUtil getInstance() {
		if (uploadUtil == null) {
			uploadUtil = new UploadUtil();
		}
		return uploadUtil;
	}

	/**
	 * 多个文件都以 fileKey 为字段名上传，文件名依次取自 fileNames
	 */
	public void toUploadManyFile(ArrayList<byte[]> contents, String fileKey, ArrayList<String> fileNames,
			String url, Map<String, String> params, Handler handler) throws ParserConfigurationException, SAXException {
		toUploadFiles(field(fileKey, contents, fileNames), url, params, handler);
	}

	/**
	 * 一个字段的多个文件
	 */
	private ArrayList<UploadModel> field(String fileKey, ArrayList<byte[]> contents, ArrayList<String> fileNames) {
		ArrayList<BufferModel> bufferList = new ArrayList<BufferModel>();
		for (int i = 0; i < contents.size(); i++) {
			BufferModel bufferModel = new BufferModel();
			bufferModel.setFilename(fileNames.get(i));
			bufferModel.setContent(contents.get(i));
			bufferList.add(bufferModel);
		}
		UploadModel uploadModel = new UploadModel();
		uploadModel.setName(fileKey);
		uploadModel.setBufferList(bufferList);
		ArrayList<UploadModel> list = new ArrayList<UploadModel>();
		list.add(uploadModel);
		return list;
	}

	/**
	 * 每个 UploadModel 的文件都以该 model 的 name 为字段名上传
	 */
	public void toUploadFiles(ArrayList<UploadModel> list, String url, Map<String, String> params, Handler handler)
			throws ParserConfigurationException, SAXException {
		String json;
		try {
			json = parseResult(post(url, params, list));
			if (new JSONObject(json).getInt("ret") == 1) {
				sendMessage(handler, 1, json);
				return;
			}
		} catch (IOException e) {
			json = e.toString();
		} catch (JSONException e) {
			json = e.toString();
		}
		sendMessage(handler, 0, json);
	}

	/**
	 * 上传一个本地文件，以 fileKey 为字段名、newFileName 为文件名。
	 * 服务器有回应时 what=1，"result" 为服务器返回的 json；否则 what=0，"result" 为错误信息。
	 */
	public void uploadFile(String filePath, String fileKey, String newFileName, String url,
			Map<String, String> params, Handler handler) {
		try {
			ArrayList<UploadModel> list = field(fileKey, new ArrayList<byte[]>(Collections.singletonList(Utils.readAll(new FileInputStream(filePath)))),
					new ArrayList<String>(Collections.singletonList(newFileName)));
			sendMessage(handler, 1, parseResult(post(url, params, list)));
		} catch (Exception e) {
			sendMessage(handler, 0, "上传失败：" + e.getMessage());
		}
	}

	private String post(String url, Map<String, String> params, ArrayList<UploadModel> list) throws IOException {
		String boundary = UUID.randomUUID().toString();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(30000);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = conn.getOutputStream();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
					+ "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes("UTF-8"));
		}
		for (UploadModel uploadModel : list) {
			for (BufferModel bufferModel : uploadModel.getBufferList()) {
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + uploadModel.getName()
						+ "\"; filename=\"" + bufferModel.getFilename()
						+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				out.write(bufferModel.getContent());
				out.write("\r\n".getBytes("UTF-8"));
			}
		}
		out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		out.close();
		String result = new String(Utils.readAll(conn.getInputStream()), "UTF-8");
		conn.disconnect();
		return result;
	}

	/**
	 * 取出 &lt;string&gt; 元素中的 json 文本
	 */
	private String parseResult(String xml) throws ParserConfigurationException, SAXException, IOException {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getDocumentElement().getTextContent();
	}

	private void sendMessage(Handler handler, int what, String result) {
		Message msg = handler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putString("result", result);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
}
