/*
 * Stand-in, not part of the product: loads the sample data of stubs/sample into the Elasticsearch
 * node and MariaDB named by /etc/HolonetAnalytics/profiling.cfg, so that both tools have input.
 * Log indices get a mapping that reads "@timestamp" as yy-MM-dd; profiling indices get the
 * record mapping of com.belvetro.common.utils.EsMapping.
 */
package stubs;

import com.belvetro.common.utils.EsMapping;
import com.belvetro.common.utils.INIParser;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;

public class SampleLoader {
	private static final String LOG_MAPPING = "{\"properties\": {\"@timestamp\": {\"type\": \"date\", \"format\": \"yy-MM-dd\"},"
			+ " \"gw_id\": {\"type\": \"string\", \"index\": \"not_analyzed\"}}}";
	private static final Pattern PROFILING = Pattern.compile("_(user|app|file)_behavior_profiling$");

	public static TransportClient client() throws Exception {
		INIParser parser = new INIParser(EsNode.CONFIG);
		String es_host = parser.getString("elasticsearch", "host");
		return new TransportClient(ImmutableSettings.settingsBuilder()
				.put("cluster.name", parser.getString("elasticsearch", "cluster_name")).build())
				.addTransportAddress(new InetSocketTransportAddress(es_host, Integer.parseInt(parser.getString("elasticsearch", "tcpport"))));
	}

	public static Connection mysql() throws Exception {
		INIParser parser = new INIParser(EsNode.CONFIG);
		Class.forName("com.mysql.jdbc.Driver");
		return DriverManager.getConnection("jdbc:mysql://" + parser.getString("mysql", "host") + ":" + parser.getString("mysql", "port")
				+ "/" + parser.getString("mysql", "db"), parser.getString("mysql", "user"), parser.getString("mysql", "password"));
	}

	/**
	 * Indexes bulk text (an action line, then its document) after giving each new index its
	 * mapping, and refreshes, so the documents can be searched at once.
	 */
	public static void load(TransportClient client, String bulk) throws Exception {
		String[] lines = bulk.trim().split("\n");
		for (int i = 0; i < lines.length; i += 2) {
			JsonObject action = new JsonParser().parse(lines[i]).getAsJsonObject().getAsJsonObject("index");
			String index = action.get("_index").getAsString();
			String type = action.get("_type").getAsString();
			Matcher profiling = PROFILING.matcher(index);
			if (profiling.find()) {
				EsMapping mapping = new EsMapping(client, profiling.group(1), index, type);
				if (!mapping.isExists()) mapping.create();
			} else if (!client.admin().indices().prepareExists(index).execute().actionGet().isExists()) {
				client.admin().indices().prepareCreate(index).addMapping(type, LOG_MAPPING).execute().actionGet();
			}
		}
		byte[] bytes = bulk.getBytes("UTF-8");
		BulkResponse response = client.prepareBulk().add(bytes, 0, bytes.length).setRefresh(true).execute().actionGet();
		if (response.hasFailures())
			throw new IllegalStateException(response.buildFailureMessage());
	}

	public static void sanction(String domain_id, String service_name) throws Exception {
		Connection conn = mysql();
		try {
			PreparedStatement stmt = conn.prepareStatement("insert into domain_sanction_services (domain_id, service_name) values (?, ?)");
			stmt.setString(1, domain_id);
			stmt.setString(2, service_name);
			stmt.executeUpdate();
		} finally {
			conn.close();
		}
	}

	public static void main(String[] args) throws Exception {
		TransportClient client = client();
		load(client, new String(Files.readAllBytes(Paths.get("stubs/sample/data.bulk")), "UTF-8"));
		client.close();
		// the sample domain's one sanctioned service
		sanction("d1", "dropbox");
		System.out.println("Sample data loaded");
	}
}
