// Launcher of the Solr server that the Solr search plug-in (SolrV1SearchPlugin) queries: Solr 9 (org.apache.solr:solr-core
// from Maven Central) as Solr's web application sets it up (its CoreContainerProvider and SolrDispatchFilter at /solr) in
// Jetty on HOST:PORT, with the Solr home of the system property solr.solr.home. scripts/start.sh runs it as a source file
// on the classpath of stubs/solr/pom.xml: java -cp CP -Dsolr.solr.home=DIR SolrLauncher.java HOST PORT
import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.apache.solr.servlet.CoreContainerProvider;
import org.apache.solr.servlet.SolrDispatchFilter;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

public class SolrLauncher {

	public static void main(String[] args) throws Exception {
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost(args[0]);
		connector.setPort(Integer.parseInt(args[1]));
		server.addConnector(connector);
		ServletContextHandler solr = new ServletContextHandler(server, "/solr");
		solr.addEventListener(new CoreContainerProvider());
		solr.addFilter(SolrDispatchFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		// the cores are closed (their index committed) when the process is stopped
		server.setStopAtShutdown(true);
		server.start();
		server.join();
	}
}
