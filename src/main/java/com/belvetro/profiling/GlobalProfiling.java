/*
 * Runs a domain's daily profiling workflow as a Hadoop Tool. It takes a domain id and a yyyy-MM-dd
 * date, reads Elasticsearch connection settings from an INI file, and builds one query. The query
 * matches daily records of that date and global records of the previous day. For each of the user,
 * app and file profiling indices that exists, it adds the matching job to a JobControl, all
 * sharing the query. It then runs them on a daemon thread and polls until all finish, returning 1
 * if any job failed.
 */
package com.belvetro.profiling;

import com.belvetro.common.utils.INIParser;
import com.belvetro.profiling.job.AppProfilingJob;
import com.belvetro.profiling.job.FileProfilingJob;
import com.belvetro.profiling.job.UserProfilingJob;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.mapreduce.lib.jobcontrol.ControlledJob;
import org.apache.hadoop.mapreduce.lib.jobcontrol.JobControl;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.log4j.Logger;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;

public class GlobalProfiling extends Configured implements Tool {
	Logger logger = Logger.getLogger(GlobalProfiling.class);
	
	@Override
	public int run(String[] args) throws Exception {
		// Any argument count other than two exits with status 2 before any connection is made.
		if (args.length != 2) {
	          System.err.println("Usage: GlobalProfiling <domain_id> <date>");
	          System.exit(2);
	    }
		String domain_id = args[0];
		String daily_date = args[1];
		String global_date  = "";
		// The file must provide host, cluster_name and tcpport in the elasticsearch section;
		// tcpport must parse as an integer.
		INIParser parser = new INIParser("/etc/HolonetAnalytics/profiling.cfg");
		String es_host = parser.getString("elasticsearch", "host");
		String cluster_name = parser.getString("elasticsearch", "cluster_name");
		int es_port = Integer.parseInt(parser.getString("elasticsearch", "tcpport"));
		// Joins as a data-less client node, discovering the cluster by unicast to the one
		// configured host and port, with multicast off.
		Settings settings = ImmutableSettings.settingsBuilder().put("cluster.name", cluster_name).put("node.client", true).put("node.http.enabled", true).put("node.data", false).put("node.local", false).put("discovery.zen.ping.unicast.hosts", es_host + ":" + es_port).put("discovery.zen.ping.multicast.enabled", false).build();
		// Used only for the index-existence checks below, and closed on both normal return paths.
		TransportClient esClient = new TransportClient(settings).addTransportAddress(new InetSocketTransportAddress(es_host, es_port));
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		// A date that does not parse exits with status 2, as a wrong argument count does.
		try {
            Date currentDate = simpleDateFormat.parse(args[1]);
            Calendar localCalendar = Calendar.getInstance(TimeZone.getDefault());
            localCalendar.setTime(currentDate);
            // the global profile is dated the day before the daily one
            localCalendar.add(Calendar.DAY_OF_YEAR, -1);
            // Month and day are zero-padded to match the yyyy-MM-dd input: the first of a month
            // gives the last day of the previous month, and January 1 gives December 31 of the
            // prior year.
            global_date = "" + localCalendar.get(Calendar.YEAR) + "-" + String.format("%02d", (localCalendar.get(Calendar.MONTH) + 1)) + "-" + String.format("%02d", localCalendar.get(Calendar.DATE));
        } catch (ParseException ex) {
            System.out.println("Exception " + ex);
            System.exit(2);
        }
		// Matches (date_recorded = daily_date AND _type = daily) OR (date_recorded = global_date
		// AND _type = global), so each job receives both the new daily profiles and the previous
		// global profile.
		String query = "{\"query\": " + 
        		   "{\"bool\": {\"should\": [" + 
        	       "{\"bool\": {\"must\": [" +
        	       "{\"term\": {\"date_recorded\": \""  + daily_date + "\"" + "}},{" + 
        		   "\"term\": {" + 
        	       "\"_type\": \"daily\"" +
        		   "}}]}},{" + 
        	       "\"bool\": {" +
        	       "\"must\": [{" + 
        	       "\"term\": {" + 
        		   "\"date_recorded\": \"" + global_date + "\"" + "}},{" + 
        	       "\"term\": {" +
        	       "\"_type\": \"global\"" +
        		   "}}]}}]}}}";  
		logger.info("GlobalProfiling - domain: " + args[0] + ", global_date: " + global_date + ", daily_date: " + args[1]);
		// The jobs are added with no dependencies, so JobControl can run them independently.
		JobControl control = new JobControl("GlobalProfiling");
		
		// Index names are the domain id plus a suffix: domain "d1" checks
		// "d1_user_behavior_profiling"; the app and file indices follow the same pattern.
		String user_index = domain_id + "_user_behavior_profiling";
		if (esClient.admin().indices().prepareExists(user_index).execute().actionGet().isExists()) {
			UserProfilingJob job_user = new UserProfilingJob(domain_id, es_host, query);
			ControlledJob cjob_user = new ControlledJob(job_user.getConfiguration());
			control.addJob(cjob_user);
		}
		
		String app_index = domain_id + "_app_behavior_profiling";
		if (esClient.admin().indices().prepareExists(app_index).execute().actionGet().isExists()) {
			AppProfilingJob job_app = new AppProfilingJob(domain_id, es_host, query);
			ControlledJob cjob_app = new ControlledJob(job_app.getConfiguration());
			control.addJob(cjob_app);
		}
		
		String file_index = domain_id + "_file_behavior_profiling";
		if (esClient.admin().indices().prepareExists(file_index).execute().actionGet().isExists()) {
			FileProfilingJob job_file = new FileProfilingJob(domain_id, es_host, query);
			ControlledJob cjob_file = new ControlledJob(job_file.getConfiguration());
			control.addJob(cjob_file);
		}
		
		// When none of the three indices exists, no job is queued, so the method returns success
		// without starting the workflow thread.
		if (control.getWaitingJobList().size() == 0) {
			esClient.close();
			return 0;
		}
		// A daemon thread does not keep the JVM alive, so System.exit in main can end the process
		// after polling stops.
		Thread workflowThread = new Thread(control,domain_id + "_Workflow-Thread");
		workflowThread.setDaemon(true);

		workflowThread.start();

		// Polls every 500 ms; the result is read only after allFinished reports true.
		while(!control.allFinished()){
			Thread.sleep(500);
		}

		// Logs the count of failed jobs and then each failed job's name; otherwise logs the count
		// of successful jobs.
		if(control.getFailedJobList().size() > 0){
			logger.error(control.getFailedJobList().size() + " job failed!");
			for(ControlledJob job : control.getFailedJobList()){
				logger.error(job.getJobName() + " failed");
			}
		}else{
			logger.info("Success!! Workflow completed [" + control.getSuccessfulJobList().size() + "] job");
		}

		esClient.close();
		// A failed job makes the exit code 1.
		return control.getFailedJobList().size() > 0 ? 1 : 0;
	}
		
	/**
	 * ToolRunner handles generic Hadoop options, passes the remaining arguments to run, and its
	 * return value becomes the process exit code.
	 */
	public static void main(String[] args) throws Exception {
		int exitCode = ToolRunner.run(new GlobalProfiling(), args);
		System.exit(exitCode);
	}

}
