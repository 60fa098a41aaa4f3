// Launcher of the SFTP server that the SFTP delivery (DeliverSFTPTemplate) uploads to: Apache MINA SSHD (org.apache.sshd:sshd-sftp
// from Maven Central) on HOST:PORT with one login (USER, PASSWORD), its SFTP subsystem rooted at the folder ROOT, its host key (EC,
// the ecdsa-sha2-nistp256 key type that the program's SFTP client, JSch 0.1.55, takes) kept in the file HOSTKEY. scripts/start.sh
// runs it as a source file on the classpath of stubs/sftp/pom.xml: java -cp CP SftpLauncher.java HOST PORT ROOT HOSTKEY USER PASSWORD
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public class SftpLauncher {

	public static void main(String[] args) throws Exception {
		SshServer server = SshServer.setUpDefaultServer();
		server.setHost(args[0]);
		server.setPort(Integer.parseInt(args[1]));
		server.setFileSystemFactory(new VirtualFileSystemFactory(Files.createDirectories(Paths.get(args[2]))));
		SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider(Paths.get(args[3]));
		hostKey.setAlgorithm("EC");
		server.setKeyPairProvider(hostKey);
		server.setPasswordAuthenticator((user, password, session) -> args[4].equals(user) && args[5].equals(password));
		server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		server.start();
		Thread.currentThread().join();
	}
}
