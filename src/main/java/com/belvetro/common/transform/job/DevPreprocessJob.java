/*
 * Prepares the device aggregation: it makes sure the yearly device index mapping exists, then asks
 * Elasticsearch for every distinct device_id recorded in the four months up to the given day. run
 * returns those ids under the key "devices". The window can span two yearly indices, so the search
 * names both the start year's and the end year's index.
 */
package com.belvetro.common.transform.job;

import com.belvetro.common.utils.EsMapping;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;

public class DevPreprocessJob {
	private String domain_id;
	private String year;
	private String datetime; 
	private TransportClient esClient = null;
	Logger logger = Logger.getLogger(DevPreprocessJob.class);
	
	public DevPreprocessJob(TransportClient client, String domain_id, 
			String datetime, String year){
		this.esClient = client;
		this.domain_id = domain_id;
		this.datetime = datetime;
		this.year = year;
	}
	
	private void buildEsMap(){
		String output_index = domain_id+"-bp-dev."+year;
		// The mapping is created only when it does not exist yet.
		EsMapping dev_mapping = new EsMapping(esClient, "dev", output_index, "daily" );
		if(!dev_mapping.isExists()) dev_mapping.create();
	}
	
	public HashMap<String, ArrayList<String>> run(){
		this.buildEsMap();
		HashMap<String, ArrayList<String>> results = new HashMap<String, ArrayList<String>>();
		ArrayList<String> device_ids = this.getAllDevices();
		// Null is stored as it is when the date cannot be parsed.
		results.put("devices", device_ids);
		return results;
	}
	
	/**
	 * Parses datetime as yy-MM-dd and formats it again as the window's end, then moves the
	 * calendar back four months for the window's start; any failure here is logged and returns
	 * null.
	 */
	private ArrayList<String> getAllDevices(){
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat( "yy-MM-dd");
		Calendar to_cal = null;
		String to_str=null, from_str = null;
		String to_year=null, from_year = null;
		try {
			Date currentDate = simpleDateFormat.parse(this.datetime);
			to_cal = Calendar.getInstance(TimeZone.getDefault());
			to_cal.setTime(currentDate);
			to_str = simpleDateFormat.format(to_cal.getTime());
			// The year comes from the calendar, so it has all its digits rather than the two of
			// the yy pattern.
			to_year = ""+to_cal.get(Calendar.YEAR);
			
			// Calendar.add clamps the day when the target month is shorter, so the 31st moved back
			// into a 30-day month becomes the 30th. Going back from any month before May crosses
			// into the previous year, so from_year then differs from to_year.
			to_cal.add(Calendar.MONTH, -4);
			from_year = ""+to_cal.get(Calendar.YEAR);
			from_str = simpleDateFormat.format(to_cal.getTime());
		} catch ( Exception e ) {
			logger.error("DevPreprocessJob: " + e.toString());
			return null;
		}
		// The range bounds are yy-MM-dd strings. Size 0 returns no hits, only the aggregation; on the
		// terms aggregation it returns every device of the window. A yearly index that does not exist
		// yet, such as last year's in the first year of use, holds no devices.
		SearchResponse response = esClient.prepareSearch()
			.setIndices(this.domain_id+"-bp-dev."+from_year, this.domain_id+"-bp-dev."+to_year )
			.setIndicesOptions(IndicesOptions.lenientExpandOpen())
			.setTypes("daily")
			.setSearchType(SearchType.QUERY_AND_FETCH)
			.setQuery(QueryBuilders.rangeQuery("@timestamp").from(from_str).to(to_str))
			.addAggregation(AggregationBuilders.terms("devices").field("device_id").size(0))
			.setSize(0).execute().actionGet();
		ArrayList<String> results = new ArrayList<String>();
		// Each bucket key is one distinct device_id, collected in the aggregation's bucket order.
		Terms devices = response.getAggregations().get("devices");
		List<Terms.Bucket> device_ids = devices.getBuckets();
		for( Terms.Bucket device_id: device_ids ){
			results.add(device_id.getKey());
		}
		return results;
	}
}
