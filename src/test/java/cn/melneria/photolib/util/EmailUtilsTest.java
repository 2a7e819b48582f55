package cn.melneria.photolib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/** 收信用 GreenMail, 在 EmailUtils 所用的 SMTP 端口 25 上 */
public class EmailUtilsTest {

	@Test
	public void sendsHtmlMailToToAndCc() throws Exception {
		GreenMail mail = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		try {
			Map<String, StringBuilder> to = new HashMap<String, StringBuilder>();
			// Recipients are keyed by the RecipientType string, with several addresses joined by
			// commas in one StringBuilder.
			to.put(Message.RecipientType.TO.toString(), new StringBuilder("a@mail.example,b@mail.example"));
			to.put(Message.RecipientType.CC.toString(), new StringBuilder("c@mail.example"));
			EmailUtils email = new EmailUtils();
			email.setMailHost("127.0.0.1");
			email.sendEmail(EmailUtils.MOFANGSENDER, to, "周报", "<p>图库周报</p>");

			MimeMessage[] got = mail.getReceivedMessages();
			// GreenMail keeps one copy per recipient, so two TO plus one CC give 3.
			assertEquals(3, got.length);
			MimeMessage m = got[0];
			assertEquals("周报", m.getSubject());
			assertEquals("[a@mail.example, b@mail.example]", Arrays.toString(m.getRecipients(Message.RecipientType.TO)));
			assertEquals("[c@mail.example]", Arrays.toString(m.getRecipients(Message.RecipientType.CC)));
			assertTrue(m.getContentType().startsWith("text/html"));
			assertEquals("<p>图库周报</p>", m.getContent());
		} finally {
			mail.stop();
		}
	}
}
