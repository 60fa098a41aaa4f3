package com.eldanex.test;

import com.eldanex.role.RoleIdentifier;
import com.eldanex.user.ParticipantData;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.interfaces.UserService;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * The mails that the mail server of scripts/start.sh received: its Maildir (new/) under $WILDFLY_BASE/mail, else
 * beside $TEAMS_HOME; the server records each mail's envelope recipients in its X-RcptTo header. And the users that
 * mails go to.
 */
public final class Mailbox
{
	private Mailbox()
	{
	}

	private static File folder()
	{
		String base = System.getenv("WILDFLY_BASE");
		return new File(base != null ? base : new File(System.getenv("TEAMS_HOME")).getAbsoluteFile().getParent(), "mail/new");
	}

	/** Waits up to the given milliseconds for the count of mails sent to the address; gives those received (oldest first). */
	public static List<MimeMessage> await(String address, int count, long millis) throws Exception
	{
		return await(address, null, count, millis);
	}

	/** As await, counting only the mails of the subject given (null: any). */
	public static List<MimeMessage> await(String address, String subject, int count, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		List<MimeMessage> mails = new ArrayList<MimeMessage>();
		do
		{
			mails.clear();
			File[] files = folder().listFiles();
			for (File file : files == null ? new File[0] : files)
			{
				try (InputStream in = new FileInputStream(file))
				{
					MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()), in);
					for (String to : mail.getHeader("X-RcptTo", ",").split(","))
					{
						if (to.trim().equalsIgnoreCase(address) && (subject == null || subject.equals(mail.getSubject())))
						{
							mails.add(mail);
						}
					}
				}
			}
			mails.sort((a, b) -> Long.compare(date(a), date(b)));
			if (mails.size() >= count)
			{
				return mails;
			}
			Thread.sleep(250);
		}
		while (System.currentTimeMillis() < end);
		return mails;
	}

	private static long date(MimeMessage mail)
	{
		try
		{
			return mail.getSentDate() == null ? 0 : mail.getSentDate().getTime();
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/** The text of the mail (of its first part when it has several), its line ends as sent (\n). */
	public static String text(Part mail) throws Exception
	{
		Object content = mail.getContent();
		return content instanceof Multipart ? text(((Multipart) content).getBodyPart(0)) : content.toString().replace("\r\n", "\n");
	}

	/** A new user (first name, last name "Mail") whose address is unique, made as an administrator makes one; read back. */
	public static TeamsUser user(String firstName) throws Exception
	{
		String login = firstName.toLowerCase() + Long.toString(System.nanoTime(), 36);
		return user(login, firstName, "Mail", login + "@mail.example");
	}

	/** A new user (role 2) with the login, names and address (null: none) given, made as an administrator makes one; read back. */
	public static TeamsUser user(String login, String firstName, String lastName, String email) throws Exception
	{
		TeamsUser user = new TeamsUser();
		user.setLoginName(login);
		user.setDomainName("local");
		user.setRoleId(new RoleIdentifier(2L));
		ParticipantData participant = new ParticipantData();
		participant.setFirstName(firstName);
		participant.setLastName(lastName);
		participant.setEmailAddress(email);
		user.setParticipant(participant);
		UserService users = DeployedServer.bean("UserBean", UserService.class);
		users.createEldanexUser(user, new ArrayList<Object>(), false, false, null, DeployedServer.session());
		return users.retrieveTeamsUsersByLoginName(new String[] { login }, DeployedServer.session())[0];
	}
}
