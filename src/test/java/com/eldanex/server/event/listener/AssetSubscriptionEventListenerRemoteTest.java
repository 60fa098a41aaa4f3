/*
 * One asset is imported, given a new security policy and subscribed to by Ann, Bob and the
 * session's user, and then it is deleted. The policy is created, its permissions are set while it
 * is locked, and it is unlocked before being assigned to the locked asset. Ann and Bob subscribe
 * through sessions that the server itself makes for them, while the mail checks go through the
 * Mailbox helper.
 */
package com.eldanex.server.event.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.interfaces.AssetService;
import com.eldanex.asset.security.interfaces.AssetSecurityService;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecurityPermissions;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.interfaces.SecurityPolicyService;
import com.eldanex.server.security.session.task.CreateImpersonatedServerSessionTask;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ImportedAssets;
import com.eldanex.test.InServer;
import com.eldanex.test.Mailbox;
import com.eldanex.user.TeamsUser;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

/**
 * AssetSubscriptionEventListener on the deployed server: the users subscribed to an asset (AssetBean.subscribeToAsset
 * with each one's session, as the server makes one for a named user; a policy of the asset lets every user subscribe) get one mail together when the asset is deleted,
 * EmailComposer's own text with the event's message and the asset's name; a subscriber without an address (the
 * internal user) is left out.
 */
public class AssetSubscriptionEventListenerRemoteTest
{
	@Test
	public void subscribersOfADeletedAssetAreMailed() throws Exception
	{
		AssetIdentifier asset = ImportedAssets.importAssets("subscribed", 1).get(0);
		AssetService assets = DeployedServer.bean("AssetBean", AssetService.class);
		SecuritySession session = DeployedServer.session();
		SecurityPolicyService policies = DeployedServer.bean("SecurityPolicyBean", SecurityPolicyService.class);
		// The nanoTime suffix gives each run a new policy name.
		SecurityPolicy policy = new SecurityPolicy();
		policy.setName("subscribe-" + System.nanoTime());
		TeamsNumberIdentifier policyId = policies.createSecurityPolicy(policy, session);
		SecurityPermissions subscribe = new SecurityPermissions();
		subscribe.setSecurityPolicyId(policyId);
		subscribe.setUserGroupId(new TeamsNumberIdentifier(1L));
		subscribe.setAssetViewPermission(true);
		subscribe.setSubscribePermission(true);
		// The policy is locked around the permission update and unlocked before it is assigned to
		// the asset.
		policies.lockSecurityPolicy(policyId, session);
		policies.updateSecurityPolicyPermissions(Collections.singletonList(subscribe), session);
		policies.unLockSecurityPolicy(policyId, Boolean.FALSE, session);
		// The asset is locked before the policy is assigned to it.
		assets.lockAssets(new AssetIdentifier[] { asset }, session);
		DeployedServer.bean("AssetSecurityBean", AssetSecurityService.class).assignSecurityPoliciesToAssets(new AssetIdentifier[] { asset },
			new TeamsNumberIdentifier[] { policyId }, false, session);
		TeamsUser ann = Mailbox.user("Ann");
		TeamsUser bob = Mailbox.user("Bob");
		for (TeamsUser user : Arrays.asList(ann, bob))
		{
			// Each user's session comes from CreateImpersonatedServerSessionTask, run inside the
			// server under the admin session.
			assets.subscribeToAsset(asset, (SecuritySession) InServer.task(CreateImpersonatedServerSessionTask.class,
				session, user.getUserId()));
		}
		// The session's own user also subscribes; the recipient check below shows that this user
		// receives nothing.
		assets.subscribeToAsset(asset, session);

		assets.deleteAssets(Arrays.asList(asset), session);

		for (TeamsUser user : Arrays.asList(ann, bob))
		{
			// Waits up to 60000 ms for one mail in each mailbox.
			List<MimeMessage> mails = Mailbox.await(user.getEmailAddress(), 1, 60000);
			assertEquals(1, mails.size());
			assertEquals("Eldanex workflow notification", mails.get(0).getSubject());
			// Both addresses in the X-RcptTo header of each user's mail show a single mail
			// addressed to both subscribers; the TreeSets ignore the order of the addresses.
			assertEquals(new TreeSet<String>(Arrays.asList(ann.getEmailAddress(), bob.getEmailAddress())),
				new TreeSet<String>(Arrays.asList(mails.get(0).getHeader("X-RcptTo", ",").split(",\\s*"))));
			String body = Mailbox.text(mails.get(0));
			// (?s) lets the final .* cover the rest of the body, and the project line expects the
			// asset name "subscribed-", then digits, then "-0".
			assertTrue(body, body.matches("(?s)You are notified of an event about a project you are a participant of: \n\n"
				+ "  Event:            Delete asset\n  Project:          subscribed-\\d+-0\n.*"));
		}
	}
}
