package unnamed;

import java.net.URLEncoder;

import org.apache.log4j.Logger;

public class HttpPasswordAuth extends ChatEventAdapter {

	static {
		Logger.getLogger(HttpPasswordAuth.class);
	}

	public HttpPasswordAuth() {
	}

	@Override
	public final void onAuthResult(ReplyStatus status, String account,
			String password, boolean enableSocial, HttpSession conn) {

		ReplyStatus rs = new ReplyStatus();
		rs.setCode(12);
		rs.setClosed(password.length() == 0);
		if (rs.getCode() == 12) {
			String requestBody = this.buildAuthBody(account, password);
			UrlAuthDispatcher.dispatch(this.getGroup().getCharset(),
					requestBody, conn, rs);
		} else {
			conn.send(rs);
		}
	}


	private String buildAuthBody(String account, String password) {
		String requestBodyTemplate = getGroup().getPrefix();

		String loginAccount = account;
		try {
			loginAccount = URLEncoder.encode(account, getGroup().getCharset());
			password = URLEncoder
					.encode(password, getGroup().getCharset());
		} catch (Exception ex) {
		}

		try {

			requestBodyTemplate = replacePlaceholder("%username%",
					loginAccount, requestBodyTemplate);
			return replacePlaceholder("%password%",
					password, requestBodyTemplate);
		} catch (Exception ex) {
			return requestBodyTemplate;
		}
	}

	private static String replacePlaceholder(String placeholder, String value,
			String text) {
		String result = text;
		int i = text.indexOf(placeholder);
		if (i >= 0) {
			StringBuilder buffer = new StringBuilder();
			buffer.append(text.substring(0, i)).append(value)
					.append(text.substring(i + placeholder.length()));
			result = buffer.toString();
		}
		return result;
	}
}
