/*
 * Prepares the yearly user index in Elasticsearch. run creates the index mapping through EsMapping
 * when it does not exist yet, then hands back an empty result map.
 */
package com.belvetro.common.transform.job;

import com.belvetro.common.utils.EsMapping;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.elasticsearch.client.transport.TransportClient;

public class UserPreprocessJob {

    private String domain_id;
    private String year;
    private String datetime;
    private TransportClient esClient = null;

    Logger logger = Logger.getLogger(UserPreprocessJob.class);

    public UserPreprocessJob(TransportClient client, String domain_id, String datetime, String year) {
        esClient = client;
        this.domain_id = domain_id;
        this.datetime = datetime;
        this.year = year;
    }

    private void buildEsMap() {
        // For domain_id "d1" and year "y", the index name is "d1-bp-user.y", with mappings under
        // the "daily" type.
        String output_index = domain_id + "-bp-user." + year;
        // 实例化 User Index 映射关系建立类
        EsMapping user_mapping = new EsMapping(esClient, "user", output_index, "daily");
        // Checking first lets run be called again for the same year without creating the index a
        // second time.
        if (! user_mapping.isExists()) {
            user_mapping.create();
        }
    }

    /**
     * 建立相关表映射关系
     * @return 空的结果集
     */
    public HashMap<String, ArrayList<String>> run() {
        // 建立ES映射
        buildEsMap();

        HashMap<String, ArrayList<String>> results = new HashMap<String, ArrayList<String>>();

        return results;
    }
}
