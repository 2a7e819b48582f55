/*
 * Sends HTML mail over SMTP through a JavaMail session that is built on first use and then cached.
 * setMailHost replaces the host and drops the cached session, so the next getMailSession call
 * builds one with the new host.
 */
package cn.melneria.photolib.util;

import java.util.Date;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class EmailUtils {

	Session mailSession = null;

	public static String MOFANGSENDER = "support@mail.example";
	String mailHost = BaseConfig.MAIL_SERVER;

	public void setMailHost(String mailHost) {
		this.mailHost = mailHost;
		// Clearing the cached session forces getMailSession to rebuild it, otherwise the old host
		// would keep being used.
		this.mailSession = null;
	}

	public synchronized Session getMailSession() {
		if (mailSession == null) {
			Properties prop = new Properties();
			prop.put("mail.host", mailHost);
			prop.put("mail.username", MOFANGSENDER);
			prop.put("mail.password", "<MAIL_PASSWORD>");
			prop.put("mail.transport.protocol", "smtp");
			prop.put("mail.smtp.localhost", "mga.mail.example");
			mailSession = Session.getInstance(prop, null);
		}
		return mailSession;
	}

	public void sendEmail(String from, Map<String, StringBuilder> emailAddrMap,
			String subject, String content) {
		try {
			Message msg = new MimeMessage(getMailSession());
			msg.setFrom(new InternetAddress(from));
			// Map keys must equal RecipientType.toString(); each value holds addresses that
			// InternetAddress.parse splits on commas. Without a TO entry, nothing is sent.
			if(emailAddrMap.get(Message.RecipientType.TO.toString()) == null)return;
			msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(emailAddrMap.get(Message.RecipientType.TO.toString()).toString()));
			if(emailAddrMap.get(Message.RecipientType.CC.toString()) != null){
				msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(emailAddrMap.get(Message.RecipientType.CC.toString()).toString()));
			}
			msg.setSubject(subject);
			msg.setSentDate(new Date());
			msg.setDataHandler(new DataHandler(content, "text/html; charset=UTF-8"));     
			Transport.send(msg);
		} catch (Exception ex) {
			// Address, messaging and transport failures are rethrown unchecked, so callers need no
			// checked handling.
			throw new RuntimeException(ex);
		}

	}

	  
}
