package cn.dravefen.web;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * HTTP access of the app: GET requests and multipart/form-data POSTs, read back as UTF-8 text.
 * Everything goes through HttpURLConnection, so the JVM's proxy settings apply to it.
 */
public class WebDataGetApi {
	private static final String BOUNDARY = "----DraveFenFormBoundary7MA4YWxk";
	private static final String LINE_END = "\r\n";

	/**
	 * GET the url and return the response body.
	 */
	public String getRequest(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		return readBody(conn);
	}

	/**
	 * POST the parameters as multipart fields. A parameter whose value names an existing image
	 * file sends that file as a file part instead.
	 */
	public String postData(String url, Map<String, String> params) {
		return post(url, params, null, true);
	}

	/**
	 * POST the parameters as multipart fields, the bitmap as JPEG under the name of the
	 * parameter that holds its file path (an absolute path to an image name). With a null
	 * bitmap only the fields are sent.
	 */
	public String postDataBitmap(String url, Map<String, String> params,
			Bitmap bitmap) {
		return post(url, params, bitmap, false);
	}

	private String post(String url, Map<String, String> params, Bitmap bitmap,
			boolean sendFiles) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + BOUNDARY);
			OutputStream out = conn.getOutputStream();
			for (Map.Entry<String, String> param : params.entrySet()) {
				String name = param.getKey();
				String value = param.getValue();
				File file = new File(value);
				if (bitmap != null && isImageName(value) && file.isAbsolute()) {
					writePartHeader(out, name, file.getName(), "image/jpeg");
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				} else if (bitmap == null && sendFiles && isImageName(value)
						&& file.isFile()) {
					writePartHeader(out, name, file.getName(),
							value.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg");
					InputStream in = new FileInputStream(file);
					copy(in, out);
					in.close();
				} else {
					writePartHeader(out, name, null, null);
					out.write(value.getBytes("UTF-8"));
				}
				out.write(LINE_END.getBytes("UTF-8"));
			}
			out.write(("--" + BOUNDARY + "--" + LINE_END).getBytes("UTF-8"));
			out.close();
			return readBody(conn);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static boolean isImageName(String value) {
		String v = value.toLowerCase();
		return v.endsWith(".jpg") || v.endsWith(".jpeg") || v.endsWith(".png");
	}

	private static void writePartHeader(OutputStream out, String name,
			String fileName, String contentType) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("--").append(BOUNDARY).append(LINE_END);
		sb.append("Content-Disposition: form-data; name=\"").append(name).append("\"");
		if (fileName != null) {
			sb.append("; filename=\"").append(fileName).append("\"").append(LINE_END);
			sb.append("Content-Type: ").append(contentType);
		}
		sb.append(LINE_END).append(LINE_END);
		out.write(sb.toString().getBytes("UTF-8"));
	}

	private static String readBody(HttpURLConnection conn) throws IOException {
		InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream()
				: conn.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null) {
			copy(in, body);
			in.close();
		}
		conn.disconnect();
		return body.toString("UTF-8");
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}
}
