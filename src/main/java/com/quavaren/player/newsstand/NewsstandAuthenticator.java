/*
 * Static HTTP helpers for newsstand login and purchase sync. composeAuthorizationHeader builds a
 * Basic credential that authenticate, authenticateUser and sendData each send in a POST with a 30
 * s connect timeout. evaluateResponse classifies the text that authenticate returns into AUTH_
 * codes by substring checks. extractToken assumes a response that evaluateResponse judged AUTH_OK,
 * because it throws when "token=" or a following '&' is missing. Every request returns null or
 * false on any exception instead of throwing.
 */
package com.quavaren.player.newsstand;

import com.quavaren.player.auxiliary.Common;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsstandAuthenticator {

	private static final String TAG = "ZenneVel5";

	/**
	 * Result codes. In the code shown, evaluateResponse returns only AUTH_OK, AUTH_INVALID_INPUT,
	 * AUTH_NO_ACCESS and AUTH_ERROR.
	 */
	public final static int AUTH_OK = 0;
	public final static int AUTH_INVALID_INPUT = 1;
	public final static int AUTH_NO_ACCESS = 2;
	public final static int AUTH_ERROR = 3;
	public final static int AUTH_INVALID_PASSWORD = 4;
	public final static int AUTH_OFFLINE = 5;
	public final static int AUTH_EMPTY_PACKAGE = 6;

	
	/**
	 * Base64 of "id:password" as UTF-8 with no line breaks, or null if encoding fails.
	 */
	public static String composeAuthorizationHeader(String cId, String cPw) {
		String header = null;

		try {
			String withoutEncoding = cId + ":" + cPw;
			header = Base64.encodeToString(withoutEncoding.getBytes("UTF-8"),
					Base64.NO_WRAP);
		} catch (Exception e) {
			Log.e(TAG, "NewsstandAuthenticator.composeRequestDetails: "
					+ e.getMessage());
		}

		return header;
	}

	public static String authenticate(String loginUrl, String authorization, int editionId) {
		Log.d(TAG, "authenticate");

		if (loginUrl == null) {
			Log.d(TAG, "NewsstandAuthenticator.authenticate: no login URL");
			return null;
		}

		// editionId goes in as the eid query parameter, joined with "&" when the URL already has a
		// query.
		if (loginUrl.indexOf("?") != -1)
			loginUrl = loginUrl + "&eid=" + editionId;
		else
			loginUrl = loginUrl + "?eid=" + editionId;

		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(Common.serverUrl(loginUrl));
			urlConnection = (HttpURLConnection) url
					.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setConnectTimeout(30000);
			// authorization is sent as the Basic credential, as composed by composeAuthorizationHeader.
			urlConnection.setRequestProperty("Authorization", "Basic " + authorization);
			urlConnection.connect();

			// getInputStream throws for HTTP error statuses, so those land in the catch and the
			// method returns null.
			InputStream is = urlConnection.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, "UTF-8"));

			// Lines are joined without their line breaks, so the markers searched for later must
			// not span lines.
			String resp = "";
			String line = "";
			while ((line = reader.readLine()) != null) {
				resp = resp + line;
			}

			reader.close();
			is.close();
			urlConnection.disconnect();
			return resp;
		} catch (Exception e) {
			Log.d(TAG, "NewsstandAuthenticator.authenticate: " + e.getMessage());
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		return null;
	}

	public static int evaluateResponse(String resp) {
		Log.d(TAG, "evaluateResponse");

		if (resp == null)
			return AUTH_ERROR;

		// A login error is checked first, so it wins even when "&user_login=ok&" is also present.
		if (resp.contains("&login_error&"))
			return AUTH_INVALID_INPUT;

		if (resp.contains("&user_login=ok&")) {
			if (resp.contains("&token=err&")
					|| (resp.contains("token") == false)) {
				return AUTH_NO_ACCESS;
			}

			// position of the '&' after "token=", counted from the '='
			int tokenEnd = resp.substring(resp.indexOf("token=") + 5,
					resp.length()).indexOf("&");
			// tokenEnd - 1 is the token's length, and anything shorter than 11 characters is
			// rejected. For example, "token=abcdefghijk&" gives tokenEnd 12, so a length of 11 is
			// accepted. When no '&' follows, tokenEnd is -1 and the check fails.
			if (tokenEnd - 1 < 11)
				return AUTH_NO_ACCESS;

			return AUTH_OK;
		}

		return AUTH_ERROR;
	}

	public static String extractToken(String resp) {
		Log.d(TAG, "extractToken");

		String tail = resp.substring(resp.indexOf("token=") + 5, resp.length());
		// Starting at index 1 skips the '=' kept by the +5 offset. For example, "&token=abc&"
		// gives "abc".
		String token = tail.substring(1, tail.indexOf("&"));
		return token;
	}

	/**
	 * Same request as authenticate without the eid parameter, plus a client_uid header that
	 * carries clientId.
	 */
	public static String authenticateUser(String loginUrl, String authorization,
			int clientId) {
		Log.d(TAG, "NewsstandAuthenticator.authenticateUser");
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(Common.serverUrl(loginUrl));
			urlConnection = (HttpURLConnection) url
					.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setConnectTimeout(30000);
			urlConnection.setRequestProperty("client_uid",
					Integer.toString(clientId));
			urlConnection.setRequestProperty("Authorization", "Basic " + authorization);
			urlConnection.connect();

			InputStream is = urlConnection.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, "UTF-8"));

			String resp = "";
			String line = "";
			while ((line = reader.readLine()) != null) {
				resp = resp + line;
			}

			reader.close();
			is.close();
			urlConnection.disconnect();
			return resp;
		} catch (Exception e) {
			Log.e(TAG, "NewsstandAuthenticator.authenticateUser: "
					+ e.getMessage());
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		return null;
	}

	public static boolean sendData(String url, String cId, String cPw,
			int clientId, List<String> purchaseList)
			throws JSONException, UnsupportedEncodingException {
		Log.d(TAG, "NewsstandAuthenticator.sendData");

		boolean result = false;
		// eid here holds the Basic credential for the Authorization header.
		String eid = composeAuthorizationHeader(cId, cPw);

		JSONArray jArray = new JSONArray();
		// Each purchase becomes {"id":"gp<purchase>"}. JSON errors propagate as JSONException
		// before any request is made.
		for (int i = 0; i < purchaseList.size(); i++)
			jArray.put(new JSONObject().put("id", "gp" + purchaseList.get(i)));

		String stored = Base64.encodeToString(jArray.toString().getBytes(
				"UTF-8"), Base64.NO_WRAP);
		HttpURLConnection urlConnection = null;
		try {
			// The Base64 JSON is URL-encoded and appended with '&', so url is expected to already
			// carry a query string.
			URL mUrl = new URL(Common.serverUrl(url + "&stored=" + Common.urlEncode(stored)));
			urlConnection = (HttpURLConnection) mUrl
					.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setConnectTimeout(30000);
			urlConnection.setRequestProperty("client_uid",
					Integer.toString(clientId));
			urlConnection.setRequestProperty("Authorization", "Basic " + eid);
			urlConnection.connect();

			InputStream is = urlConnection.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, "UTF-8"));

			String resp = "";
			String line = "";
			while ((line = reader.readLine()) != null) {
				resp = resp + line;
			}

			reader.close();
			is.close();
			urlConnection.disconnect();

			// True only when the response contains the exact "<success>1</success>" marker. Any
			// other response or any exception leaves it false.
			if (resp.contains("<success>1</success>"))
				result = true;
		} catch (Exception e) {
			Log.e(TAG,
					"NewsstandAuthenticator.sendData: " + e.getMessage());
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		Log.d(TAG, "NewsstandAuthenticator.sendData.result: " + result);
		return result;

	}
}
