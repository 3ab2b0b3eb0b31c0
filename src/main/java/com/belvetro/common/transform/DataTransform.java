/*
 * Runs one day's profiling for a single domain and gateway: it reads Elasticsearch and MySQL
 * settings from an INI file, checks that the month's gateway index exists and holds documents for
 * the date, and then runs the Hadoop aggregation jobs that write yearly user, app, device and
 * (when the aie index exists) file profile indices. The app and device preprocess steps run
 * synchronously on the calling thread, and their results feed the matching aggregate jobs. All
 * aggregate jobs go into one JobControl, which a daemon thread runs while run polls until every
 * job has finished. The transport client is closed on every path that returns.
 */
package com.belvetro.common.transform;

import com.belvetro.common.transform.job.AppAggregateJob;
import com.belvetro.common.transform.job.AppPreprocessJob;
import com.belvetro.common.transform.job.DevAggregateJob;
import com.belvetro.common.transform.job.DevPreprocessJob;
import com.belvetro.common.transform.job.FileAggregateJob;
import com.belvetro.common.transform.job.UserAggregateJob;
import com.belvetro.common.utils.EsMapping;
import com.belvetro.common.utils.INIParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.mapreduce.lib.jobcontrol.ControlledJob;
import org.apache.hadoop.mapreduce.lib.jobcontrol.JobControl;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.log4j.Logger;
import org.elasticsearch.action.count.CountResponse;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.index.query.QueryBuilders;

/**
 * As a Tool, the class is started through ToolRunner in main, which strips generic Hadoop options
 * so run receives only the three positional arguments.
 */
public class DataTransform extends Configured implements Tool {
	Logger logger = Logger.getLogger(DataTransform.class);

	/**
	 * @param args domain id, gateway id and job date
	 * @return 0, or 1 when a job failed
	 * @throws Exception
	 */
	@Override
	public int run(String[] args) throws Exception {
		// A wrong argument count ends the JVM with status 2 instead of returning, so ToolRunner
		// never sees a result.
		if (args.length != 3) {
			System.err.println("Usage: DataTransform <domain> <gw_id> <job_date>");
			System.exit(2);
		}

		long timestamp = 0;
		String index_time = null;
		String domain_id = args[0];
		String gw_id = args[1];

		INIParser parser = new INIParser("/etc/HolonetAnalytics/profiling.cfg");

		String es_host = parser.getString("elasticsearch", "host");
		String cluster_name  = parser.getString("elasticsearch", "cluster_name");
		// The port must be a plain integer string, or parseInt throws before any connection is
		// attempted.
		int    es_port = Integer.parseInt(parser.getString("elasticsearch", "tcpport"));

		// These settings describe a client-only, non-data node that finds the cluster only through
		// the one configured host and port, with multicast discovery turned off.
		Settings settings = ImmutableSettings.settingsBuilder()
				.put("cluster.name", cluster_name)  // name of the ES cluster
				.put("node.client", true)
				.put("node.http.enabled", true)
				.put("node.data", false)
				.put("node.local", false)
				.put("discovery.zen.ping.unicast.hosts", es_host+":"+es_port)  // ip of the ES, port of elasticsearch cluster
				.put("discovery.zen.ping.multicast.enabled", false)
				.build();

		TransportClient esClient = new TransportClient(settings).addTransportAddress(new InetSocketTransportAddress(es_host, es_port));

		// The job date is used as both bounds of the @timestamp range, so the aggregate jobs see
		// one day, and gw_id limits them to this gateway; both arguments are spliced into the JSON
		// text as given.
		String query = "{\n"+
				"  \"query\": {\n"+
				"    \"bool\": {\n"+
				"      \"must\": [\n"+
				"        {\n"+
				"          \"range\": {\n"+
				"            \"@timestamp\": {\n"+
				"              \"from\": \""+args[2]+"\",\n"+
				"              \"to\": \""+args[2]+"\"\n"+
				"        }}},\n"+
				"        {\n"+
				"          \"term\":{\n"+
				"            \"gw_id\": \""+args[1]+"\"\n"+
				"          }}]}}\n"+
				"}";

		String year = null;
		Date currentDate;
		// The date argument must match yy-MM-dd; e.g. "15-03-07" parses to local midnight on
		// 2015-03-07, giving year "2015", index_time "2015.03" and timestamp in epoch seconds.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yy-MM-dd");

		try {
			currentDate = simpleDateFormat.parse(args[2]);
			timestamp = currentDate.getTime()/1000;

			Calendar localCalendar = Calendar.getInstance(TimeZone.getDefault());
			localCalendar.setTime(currentDate);
			year   =  ""+localCalendar.get(Calendar.YEAR);
			// The month is zero-based in Calendar, so 1 is added and the result is zero-padded to
			// two digits to match the monthly index names.
			index_time = "" + localCalendar.get(Calendar.YEAR) + "." + String.format("%02d", localCalendar.get(Calendar.MONTH)+1);
		} catch (Exception e) {
			logger.error("DataTransform: " + e.toString());
			// A date that cannot be parsed also ends the JVM with status 2, so index_time is never
			// used while null.
			System.exit(2);
		}

		// Builds the comma-separated input index list: with domain d1 and both indices present it
		// becomes "d1-gw-2015.03,d1-aie-2015.03"; with only the gateway index it keeps a trailing
		// comma.
		String indices_domain = "";
		JobControl control = new JobControl("DataTransform");

		String domain_index_gw = domain_id + "-gw-" + index_time;

    boolean gw_index_exist = esClient.admin().indices().prepareExists(domain_index_gw).execute().actionGet().isExists();
    if (gw_index_exist) indices_domain += domain_index_gw + ",";

    String domain_index_aie = domain_id + "-aie-" + index_time;

    boolean aie_index_exist = esClient.admin().indices().prepareExists(domain_index_aie).execute().actionGet().isExists();
    if (aie_index_exist)
      indices_domain += domain_index_aie;

		logger.info("DataTransform - domain: " + args[0] + " gateway: " + args[1] + ", indices: " + indices_domain + ", input_date: " + args[2]);

    // Without the gateway index nothing runs, even when the aie index exists.
    if (gw_index_exist) {
      // This count filters by date only, not by gateway, so any document for that day in the
      // gateway index lets the jobs start.
      CountResponse response = esClient.prepareCount(domain_index_gw)
              .setQuery(QueryBuilders.rangeQuery("@timestamp").from(args[2]).to(args[2])).execute().actionGet();

      if (response.getCount() == 0) {
        logger.info("DataTransform - domain: " + args[0] + " gw: " + args[1] + ", input_date: " + args[2] + " no docs");
        esClient.close();
        return 0;
      } else {
        // Output indices are yearly, while the input indices are monthly.
        String output_index = domain_id + "-bp-user." + year;
        EsMapping user_mapping = new EsMapping(esClient, "user", output_index, "daily");
        // The user mapping is created before the job is queued, so the first write to a new yearly
        // index uses that mapping.
        if (!user_mapping.isExists()) user_mapping.create();

        UserAggregateJob user_job = new UserAggregateJob(es_host, timestamp, gw_id, output_index, indices_domain, "gw,aie", query);
        ControlledJob cjob_user = new ControlledJob(user_job.getConfiguration());
	      control.addJob(cjob_user);

        output_index = domain_id + "-bp-app." + year;
        // The preprocess step takes the MySQL connection settings from the same INI file, and its
        // run call completes here, before the aggregate job is built from its result.
        AppPreprocessJob app_prejob = new AppPreprocessJob(esClient, domain_id, args[2], year,
                parser.getString("mysql", "host"), 
                parser.getString("mysql", "port"),
                parser.getString("mysql", "db"),
                parser.getString("mysql", "user"),
                parser.getString("mysql", "password"));

        HashMap<String, ArrayList<String>> sauctions = app_prejob.run();

        AppAggregateJob app_job = new AppAggregateJob(sauctions, es_host, timestamp, gw_id, output_index,
                indices_domain, "gw,aie", query);
        ControlledJob cjob_app = new ControlledJob(app_job.getConfiguration());
        control.addJob(cjob_app);

        output_index = domain_id + "-bp-dev." + year;

        // Device preprocessing runs in the same blocking way, and its id map is handed to the
        // device aggregate job.
        DevPreprocessJob dev_prejob = new DevPreprocessJob(esClient, domain_id, args[2], year);
        HashMap<String, ArrayList<String>> device_ids     = dev_prejob.run();
        DevAggregateJob dev_job = new DevAggregateJob(device_ids, es_host, timestamp, gw_id, output_index, indices_domain, "gw,aie", query);
        ControlledJob cjob_dev = new ControlledJob(dev_job.getConfiguration());
        control.addJob(cjob_dev);

        // The file job reads only the aie index, so it is queued only when that index exists.
        if (aie_index_exist) {
          output_index = domain_id + "-bp-file." + year;
          EsMapping file_mapping = new EsMapping(esClient, "file", output_index, "daily");
          if (!file_mapping.isExists()) file_mapping.create();
          FileAggregateJob file_job = new FileAggregateJob(es_host, timestamp, gw_id, output_index, domain_index_aie, "aie", query);
          ControlledJob cjob_file = new ControlledJob(file_job.getConfiguration());
          control.addJob(cjob_file);
        }

        // No dependencies are declared between the queued jobs, so JobControl may run them in any
        // order or side by side.
        Thread workflowThread = new Thread(control,domain_id + "Workflow-Thread");

        // As a daemon, the workflow thread does not keep the JVM alive once run returns and main
        // calls System.exit.
        workflowThread.setDaemon(true);
        workflowThread.start();

        // Polls every 500 ms, so run blocks until every queued job has succeeded or failed.
        while (!control.allFinished())
          Thread.sleep(500);

        // Failed jobs are logged, and run returns 1, so the exit code shows the failure.
        if (control.getFailedJobList().size() > 0) {
          logger.error("DataTransform: " + control.getFailedJobList().size() + " jobs failed!");
          for (ControlledJob job : control.getFailedJobList())
            logger.error("DataTransform: " + job.getJobName() + " failed");
        } else {
          logger.info("DataTransform: Success!! Workflow completed [" + control.getSuccessfulJobList().size() + "] jobs");
        }

        esClient.close();

        // Returns 1 if any job failed, which main passes on as the process exit code.
        return control.getFailedJobList().size() > 0 ? 1 : 0;
      }
    } else {
      logger.info("DataTransform - domain: " + args[0] + " gw: " + args[1] + ", input_date: " + args[2] + " no index");
      esClient.close();
      return 0;
    }
  }

  public static void main(String[] args) throws Exception  {
    int exitCode = ToolRunner.run(new DataTransform(), args);
    System.exit(exitCode);
  }
}
