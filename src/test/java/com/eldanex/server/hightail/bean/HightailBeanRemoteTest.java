/*
 * Exercises HightailBean on the deployed server against the Hightail service that scripts/start.sh
 * starts. Its replies follow the prefix of the authorisation code: personal- codes give a personal
 * account and business- codes a business one. Each test stores freshly generated client
 * credentials first and then exchanges a new random code, so no test relies on tokens or codes
 * left by another; the stored client id is replaced, not added to. The contact tests create server
 * users with a base-36 nanoTime suffix so that the name searches find this run's users without
 * clashing with earlier ones.
 */
package com.eldanex.server.hightail.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.hightail.HightailConstants;
import com.eldanex.hightail.HightailSpace;
import com.eldanex.hightail.SubscriptionInfo;
import com.eldanex.hightail.TokenValidation;
import com.eldanex.hightail.UserContact;
import com.eldanex.hightail.interfaces.HightailService;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.Mailbox;
import com.eldanex.user.TeamsUser;
import com.weldero.collaboration.CollaborationCredentials;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;

/**
 * HightailBean on the deployed server with the Hightail service's stand-in (hightail.api.HightailServer, started by
 * scripts/start.sh): the client credentials are stored (the secret encrypted) and replaced, a user without tokens is
 * sent to authorise; the authorisation code that the web client is given back is exchanged for tokens (a code sent
 * again is refused), which pass the check; two spaces are made and two contacts found; logging out revokes the tokens.
 * The check gives the subscription of the account that gave the code: approval only with private spaces, and a
 * business account's organization policies. The contacts of a search are also the server's users that it finds (by
 * first and last name, with an address) beside the Hightail contacts; a user who is also a Hightail contact (same name
 * and address) is one contact of both.
 */
public class HightailBeanRemoteTest
{
	/**
	 * The credentials are named Hightail, with the client id as key and the secret as value. An
	 * empty secret is refused by updateCredentials.
	 */
	private static CollaborationCredentials credentials(String clientId, String secret)
	{
		CollaborationCredentials credentials = new CollaborationCredentials();
		credentials.setCredentialName("Hightail");
		credentials.setAuthKey(clientId);
		credentials.setAuthValue(secret);
		return credentials;
	}

	@Test
	public void contactsAreTheServersUsersBesideHightails() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		HightailService hightail = DeployedServer.bean("HightailBean", HightailService.class);
		// A random client id and code make each run's credentials and code new, since a code is
		// taken only once.
		hightail.updateCredentials(credentials("client-" + UUID.randomUUID(), "secret"), session);
		hightail.generateTokens("personal-" + UUID.randomUUID(), session);
		// Base-36 nanoTime keeps the suffix short and unique per run; the shared last name Byron
		// is what *byron* matches.
		String unique = Long.toString(System.nanoTime(), 36);
		TeamsUser george = Mailbox.user("george" + unique, "George" + unique, "Byron", "george." + unique + "@example.com");
		TeamsUser augusta = Mailbox.user("augusta" + unique, "Augusta" + unique, "Byron", "augusta." + unique + "@example.com");
		TeamsUser withoutAddress = Mailbox.user("allegra" + unique, "Allegra" + unique, "Byron", null);

		Map<String, String> users = new HashMap<String, String>();
		List<String> hightailContacts = new ArrayList<String>();
		// The limit of 1000 lets every match through. Contacts with source OTMM carry the server
		// user id and are kept by it; all others, BOTH included, are kept as name plus source.
		for (UserContact contact : hightail.getContacts("*byron*", null, 1000, session))
		{
			if (contact.getSource() == HightailConstants.ContactSource.OTMM)
			{
				users.put(contact.getOtmmUserId().asString(), contact.getName());
			}
			else
			{
				hightailContacts.add(contact.getName() + " " + contact.getSource());
			}
		}
		// A server user's contact name is the first and last name joined by a space.
		assertEquals("George" + unique + " Byron", users.get(george.getUserId().asString()));
		assertEquals("Augusta" + unique + " Byron", users.get(augusta.getUserId().asString()));
		// Allegra was created with a null address, so she must not be among the contacts.
		assertFalse("a user without an address is no contact", users.containsKey(withoutAddress.getUserId().asString()));
		// Exactly these two Hightail contacts, in this order. A BOTH contact would also land in
		// this list, so none is expected for *byron*.
		assertEquals(List.of("Ada Byron HIGHTAIL", "Anna Byron HIGHTAIL"), hightailContacts);
	}

	@Test
	public void aUserWhoIsAlsoAHightailContactIsOneContactOfBoth() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		HightailService hightail = DeployedServer.bean("HightailBean", HightailService.class);
		hightail.updateCredentials(credentials("client-" + UUID.randomUUID(), "secret"), session);
		hightail.generateTokens("personal-" + UUID.randomUUID(), session);
		// Same name and address as a Hightail contact; only the login gets a suffix, to avoid
		// clashing with earlier runs.
		Mailbox.user("carl" + Long.toString(System.nanoTime(), 36), "Carl", "Gauss", "carl.gauss@example.com");

		List<String> contacts = new ArrayList<String>();
		for (UserContact contact : hightail.getContacts("*gauss*", null, 1000, session))
		{
			contacts.add(contact.getName() + " " + contact.getSource() + " " + contact.getHightailUserId());
		}
		// The merged contact has source BOTH and keeps the Hightail user id, and it must not also
		// appear as a Hightail-only entry. The list is the failure message.
		assertTrue(contacts.toString(), contacts.contains("Carl Gauss BOTH hu1003"));
		assertFalse(contacts.toString(), contacts.contains("Carl Gauss HIGHTAIL hu1003"));
	}

	@Test
	public void eachAccountHasItsSubscription() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		HightailService hightail = DeployedServer.bean("HightailBean", HightailService.class);
		hightail.updateCredentials(credentials("client-" + UUID.randomUUID(), "secret"), session);
		hightail.generateTokens("personal-" + UUID.randomUUID(), session);
		// A personal- code gives a personal account.
		SubscriptionInfo personal = hightail.validateTokens(session).getSubscriptionInfo();
		assertFalse(personal.isBusinessAccount());
		assertFalse("sharing without private spaces is no approval", personal.isApprovalEnabled());
		assertNull("a personal account has no organization policies", personal.getApprovalPasscodeRequired());

		// A second code on the same credentials replaces the tokens, now for a business account.
		hightail.generateTokens("business-" + UUID.randomUUID(), session);
		SubscriptionInfo business = hightail.validateTokens(session).getSubscriptionInfo();
		assertTrue(business.isBusinessAccount());
		assertTrue(business.isApprovalEnabled());
		// The policies are Boolean objects: null for a personal account, set values for a business
		// one.
		assertEquals(Boolean.TRUE, business.getApprovalPasscodeRequired());
		assertEquals(Boolean.FALSE, business.getSharePasscodeRequired());
	}

	@Test
	public void signInSpacesContactsAndLogout() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		HightailService hightail = DeployedServer.bean("HightailBean", HightailService.class);
		String first = "client-" + UUID.randomUUID();
		String second = "client-" + UUID.randomUUID();

		hightail.updateCredentials(credentials(first, "secret-1"), session);
		assertEquals(first, hightail.retrieveClientId(session));
		// A secret with surrounding spaces is accepted, and the stored client id becomes the
		// second one.
		hightail.updateCredentials(credentials(second, " secret-2 "), session);
		assertEquals("the second credentials replace the first", second, hightail.retrieveClientId(session));
		try
		{
			// The refused update must leave the stored client id as it was, which the catch
			// checks.
			hightail.updateCredentials(credentials(first, ""), session);
			fail("credentials without a secret are refused");
		}
		catch (BaseTeamsException e)
		{
			assertEquals(second, hightail.retrieveClientId(session));
		}

		// new credentials end the tokens given before: the user is sent to authorise
		TokenValidation validation = hightail.validateTokens(session);
		assertFalse(validation.isValid());
		// Even when invalid, the validation reports the current client id.
		assertEquals(second, validation.getClientId());

		String code = "business-" + UUID.randomUUID();
		hightail.generateTokens(code, session);
		try
		{
			// The same code sent again is refused with the authorisation-failed message, and the
			// tokens from the first exchange still validate.
			hightail.generateTokens(code, session);
			fail("an authorisation code is taken once");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.hightail.authorization.failed", e.getMessageId());
		}
		assertTrue(hightail.validateTokens(session).isValid());

		HightailSpace approval = hightail.createSpace(HightailSpace.SpaceType.APPROVAL, "review " + first, "a review space", session);
		HightailSpace share = hightail.createSpace(HightailSpace.SpaceType.SHARE, "share " + first, null, session);
		// Each space gets its own id. Approval spaces get a /space/ URL and share spaces a
		// /receive/ URL, each ending in word characters.
		assertNotEquals(approval.getId(), share.getId());
		assertEquals(HightailSpace.SpaceType.APPROVAL, approval.getSpaceType());
		assertEquals("review " + first, approval.getName());
		assertTrue(approval.getUrl(), approval.getUrl().matches("https://spaces.hightail.com/space/\\w+"));
		assertTrue(share.getUrl(), share.getUrl().matches("https://spaces.hightail.com/receive/\\w+"));

		// Plain byron with a limit of 10 returns only the two Hightail contacts, with Ada first
		// and Anna second.
		List<UserContact> contacts = hightail.getContacts("byron", null, 10, session);
		assertEquals(2, contacts.size());
		assertEquals("Ada Byron", contacts.get(0).getName());
		assertEquals("anna.byron@example.com", contacts.get(1).getEmail());
		assertEquals(HightailConstants.ContactSource.HIGHTAIL, contacts.get(1).getSource());

		// logoutTokens reports true, and validation afterwards fails.
		assertTrue(hightail.logoutTokens(session));
		assertFalse("logged out, the user is sent to authorise again", hightail.validateTokens(session).isValid());
	}
}
