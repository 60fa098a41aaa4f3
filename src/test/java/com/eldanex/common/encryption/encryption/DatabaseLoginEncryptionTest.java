/*
 * Exercises the database login file. EncryptDecryptWrapper's "ef" mode encrypts a plain login file
 * in place, and DatabaseLoginDataReader reads it back. EncryptDatabaseLoginCredentials.main then
 * copies the user and the encrypted password into a DataSource resource of tomee.xml. Further
 * cases cover a NO_ENCRYPT value read as is, a missing file, data the key never encrypted, and an
 * unknown mode.
 */
package com.eldanex.common.encryption.encryption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.common.encryption.common.EncryptionException;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The database login encryption tools: the file mode of EncryptDecryptDriver, the reader of the
 * encrypted login file, and EncryptDatabaseLoginCredentials rewriting tomee.xml.
 */
public class DatabaseLoginEncryptionTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Always names the file TEAMS_SEC_Srv.cfg, so each test may call it only once;
	 * TemporaryFolder.newFile throws if the file already exists.
	 */
	private File loginFile( String content ) throws Exception
	{
		File f = tmp.newFile( "TEAMS_SEC_Srv.cfg" );
		Files.write( f.toPath(), content.getBytes( StandardCharsets.UTF_8 ) );
		return f;
	}

	@Test
	public void encryptedLoginFileIsReadBack() throws Exception
	{
		// The password is on the first line and the user on the second, as the reader's result
		// shows.
		File f = loginFile( "s3cret\nteams\n" );
		// what EncryptDecryptDriver "ef <file>" does
		assertEquals( null, EncryptDecryptWrapper.doEncryptDecrypt( "ef", f.getPath() ) );
		String stored = new String( Files.readAllBytes( f.toPath() ), StandardCharsets.UTF_8 );
		assertTrue( !stored.contains( "s3cret" ) );

		DatabaseLoginCredentials c = new DatabaseLoginDataReader().getDatabaseLoginData( f.getPath() );
		assertEquals( "teams", c.getUser() );
		assertEquals( "s3cret", c.getPassword() );
	}

	@Test
	public void unencryptedValueIsPassedThrough() throws Exception
	{
		// The Java literal "\\n" writes a backslash and an n, not a line break, so "pw\nuser" sits
		// inside NO_ENCRYPT(...) on one line. The reader still splits it into password pw and user
		// user.
		File f = loginFile( "NO_ENCRYPT(pw\\nuser)\n" );
		DatabaseLoginCredentials c = new DatabaseLoginDataReader().getDatabaseLoginData( f.getPath() );
		assertEquals( "user", c.getUser() );
		assertEquals( "pw", c.getPassword() );
	}

	@Test( expected = FileNotFoundException.class )
	public void missingLoginFileIsRefused() throws Exception
	{
		new DatabaseLoginDataReader().getDatabaseLoginData( new File( tmp.getRoot(), "none.cfg" ).getPath() );
	}

	@Test
	public void dataNotEncryptedWithTheKeyIsRefused() throws Exception
	{
		// This is valid Base64 that the key never produced, so decryptString must refuse it with a
		// message starting "Unable to decrypt string."
		String foreign = Base64.getEncoder().encodeToString( "sixteen byte blk".getBytes( StandardCharsets.UTF_8 ) );
		try
		{
			EncryptDecrypt.decryptString( foreign );
			fail( "decrypted data that the key did not encrypt" );
		}
		catch( EncryptionException e )
		{
			assertTrue( e.getMessage().startsWith( "Unable to decrypt string." ) );
		}
	}

	@Test( expected = EncryptionException.class )
	public void unknownModeIsRefused() throws Exception
	{
		// "x" is not a mode the wrapper knows, so it throws instead of returning.
		EncryptDecryptWrapper.doEncryptDecrypt( "x", "data" );
	}

	@Test
	public void tomeeResourcesGetUserAndEncryptedPassword() throws Exception
	{
		File login = loginFile( "s3cret\nteams\n" );
		EncryptDecryptWrapper.doEncryptDecrypt( "ef", login.getPath() );
		File home = tmp.newFolder( "tomee" );
		File conf = new File( home, "conf" );
		conf.mkdirs();
		File xml = new File( conf, "tomee.xml" );
		// There are two DataSource resources: jdbc/teamsdb has its old user and password replaced,
		// and the other still has "UserName keep" afterwards.
		Files.write( xml.toPath(), ( "<tomee>\n<Resource id=\"jdbc/teamsdb\" type=\"DataSource\">\nUserName old\nPassword old\n</Resource>\n"
				+ "<Resource id=\"other\" type=\"DataSource\">\nUserName keep\n</Resource>\n</tomee>" ).getBytes( StandardCharsets.UTF_8 ) );

		// The first argument is the encrypted login file; the second is the TomEE home whose
		// conf/tomee.xml is rewritten in place.
		EncryptDatabaseLoginCredentials.main( new String[] { login.getPath(), home.getPath() } );

		String out = new String( Files.readAllBytes( xml.toPath() ), StandardCharsets.UTF_8 );
		assertTrue( out.contains( "UserName teams" ) );
		assertTrue( out.contains( "UserName keep" ) );
		// The value after "Password" must decrypt to the original password, so the file holds the
		// encrypted form.
		Matcher m = Pattern.compile( "Password (\\S+)" ).matcher( out );
		assertTrue( m.find() );
		assertEquals( "s3cret", EncryptDecrypt.decryptString( m.group( 1 ) ) );
	}
}
