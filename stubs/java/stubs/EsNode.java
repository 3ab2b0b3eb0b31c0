/*
 * Stand-in, not part of the product: starts a real Elasticsearch 1.7.6 node (the Maven Central
 * jar) on 127.0.0.1, HTTP 9200 and transport 9300, with the cluster name of the settings file at
 * /etc/HolonetAnalytics/profiling.cfg. Data lives under the given home. Needs the agent of
 * JvmInfoAgent on Java 9 and later.
 */
package stubs;

import com.belvetro.common.utils.INIParser;

import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;

public class EsNode {
	public static final String CONFIG = "/etc/HolonetAnalytics/profiling.cfg";
	private static Node node;

	/**
	 * Starts the node once per JVM and waits until it can serve requests.
	 */
	public static synchronized void start(String home) throws Exception {
		if (node != null)
			return;
		String cluster_name = new INIParser(CONFIG).getString("elasticsearch", "cluster_name");
		node = NodeBuilder.nodeBuilder().clusterName(cluster_name).settings(ImmutableSettings.settingsBuilder()
				.put("path.home", home)
				.put("network.host", "127.0.0.1")
				.put("http.port", "9200")
				.put("transport.tcp.port", "9300")
				.put("discovery.zen.ping.multicast.enabled", false)
				.put("index.number_of_shards", 1)
				.put("index.number_of_replicas", 0)).node();
		node.client().admin().cluster().prepareHealth().setWaitForYellowStatus().execute().actionGet();
	}

	public static void main(String[] args) throws Exception {
		start("target/es-home");
		System.out.println("Elasticsearch node started: http 127.0.0.1:9200, transport 127.0.0.1:9300");
	}
}
