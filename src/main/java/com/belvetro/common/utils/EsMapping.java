package com.belvetro.common.utils;

import java.util.Scanner;

import org.elasticsearch.client.transport.TransportClient;

/**
 * The mapping of one kind of record ("user", "app", "dev" or "file") for one index and type. The
 * mapping itself is the resource /mapping/<kind>.json.
 */
public class EsMapping {
	private TransportClient esClient;
	private String kind;
	private String index;
	private String type;

	public EsMapping(TransportClient client, String kind, String index, String type) {
		this.esClient = client;
		this.kind = kind;
		this.index = index;
		this.type = type;
	}

	/**
	 * True when the index exists and holds a mapping for the type.
	 */
	public boolean isExists() {
		if (!esClient.admin().indices().prepareExists(index).execute().actionGet().isExists())
			return false;
		return esClient.admin().indices().prepareTypesExists(index).setTypes(type).execute().actionGet().isExists();
	}

	/**
	 * Creates the index when it is missing, waiting until it can be searched, and puts the kind's
	 * mapping for the type.
	 */
	public void create() {
		Scanner scanner = new Scanner(EsMapping.class.getResourceAsStream("/mapping/" + kind + ".json"), "UTF-8");
		String mapping = scanner.useDelimiter("\\A").next();
		scanner.close();
		if (!esClient.admin().indices().prepareExists(index).execute().actionGet().isExists()) {
			esClient.admin().indices().prepareCreate(index).addMapping(type, mapping).execute().actionGet();
			// a search right after the creation fails until the index's shards have started
			esClient.admin().cluster().prepareHealth(index).setWaitForYellowStatus().execute().actionGet();
		} else
			esClient.admin().indices().preparePutMapping(index).setType(type).setSource(mapping).execute().actionGet();
	}
}
