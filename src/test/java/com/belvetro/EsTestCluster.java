package com.belvetro;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;

import stubs.EsNode;
import stubs.SampleLoader;

/**
 * One Elasticsearch node per test JVM, in a fresh home, holding the sample data of stubs/sample.
 */
public class EsTestCluster {
	private static TransportClient client;

	public static synchronized TransportClient client() throws Exception {
		if (client == null) {
			EsNode.start(Files.createTempDirectory("es-home").toString());
			client = SampleLoader.client();
			SampleLoader.load(client, new String(Files.readAllBytes(Paths.get("stubs/sample/data.bulk")), "UTF-8"));
		}
		return client;
	}

	/**
	 * Runs a tool as its main does and gives back what it logged.
	 */
	public static String run(Tool tool, String... args) throws Exception {
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		Logger.getRootLogger().addAppender(appender);
		try {
			assertEquals(0, ToolRunner.run(tool, args));
		} finally {
			Logger.getRootLogger().removeAppender(appender);
		}
		return log.toString();
	}

	/**
	 * Makes index refuse writes, so that a job writing to it fails.
	 */
	public static void blockWrites(String index) throws Exception {
		client().admin().indices().prepareUpdateSettings(index)
				.setSettings(ImmutableSettings.settingsBuilder().put("index.blocks.write", true)).execute().actionGet();
	}

	/**
	 * Sources of the documents of index (and type, after a '/') whose field holds value.
	 */
	public static List<Map<String, Object>> find(String index, String field, String value) throws Exception {
		String[] parts = index.split("/");
		client().admin().indices().prepareRefresh(parts[0]).execute().actionGet();
		SearchHit[] hits = client().prepareSearch(parts[0]).setTypes(Arrays.copyOfRange(parts, 1, parts.length))
				.setQuery(QueryBuilders.termQuery(field, value)).setSize(100).execute().actionGet().getHits().getHits();
		List<Map<String, Object>> sources = new ArrayList<Map<String, Object>>();
		for (SearchHit hit : hits)
			sources.add(hit.getSource());
		return sources;
	}

	/**
	 * The one document that find gives.
	 */
	public static Map<String, Object> findOne(String index, String field, String value) throws Exception {
		List<Map<String, Object>> sources = find(index, field, value);
		assertEquals(sources.toString(), 1, sources.size());
		return sources.get(0);
	}
}
