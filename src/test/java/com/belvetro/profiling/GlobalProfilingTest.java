/*
 * Runs GlobalProfiling on d1's sample profiles, on a domain whose output index refuses writes, and
 * on a domain with no profiles. It checks the log, the exit status and the records written. The
 * merged global record shares its key with the sample's own records, so merged picks it out by a
 * list field holding more than one value.
 */
package com.belvetro.profiling;

import static com.belvetro.EsTestCluster.blockWrites;
import static com.belvetro.EsTestCluster.client;
import static com.belvetro.EsTestCluster.find;
import static com.belvetro.EsTestCluster.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.util.ToolRunner;
import org.junit.Test;

import stubs.SampleLoader;

/**
 * GlobalProfiling d1 2015-07-08 over the sample profiles of stubs/sample: for user u1, app dropbox
 * and file report.pdf, a daily profile of 2015-07-08 and a global one of 2015-07-07.
 */
public class GlobalProfilingTest {

	/** The record of key that none of the sample documents holds: the merged one. */
	static Map<String, Object> merged(String index, String field, String key, String sample_field) throws Exception {
		// Records of the key in the global type, including the sample's own global one.
		List<Map<String, Object>> records = find(index, field, key);
		for (Map<String, Object> record : records)
			if (((List<?>) record.get(sample_field)).size() > 1)
				return record;
		throw new AssertionError("no merged record in " + records);
	}

	@Test
	public void testMergesDailyIntoGlobalProfiles() throws Exception {
		// Starts the node and loads the sample before the run.
		client();
		String log = run(new GlobalProfiling(), "d1", "2015-07-08");
		// "[3] job" matches both "job" and "jobs".
		assertTrue(log, log.contains("Success!! Workflow completed [3] job"));

		Map<String, Object> user = merged("d1_user_behavior_profiling/global", "user_id", "u1", "geo");
		// Compared as text, whatever numeric type the source map gives.
		assertEquals("1110", user.get("up_traff").toString());
		assertEquals(Arrays.asList("France", "US"), user.get("geo"));
		assertEquals(2500, ((Map<?, ?>) ((List<?>) user.get("uploaded_size")).get(0)).get("size"));

		Map<String, Object> app = merged("d1_app_behavior_profiling/global", "name", "dropbox", "users_traff");
		assertEquals("10100", app.get("down_traff").toString());
		assertEquals(Arrays.asList("Germany", "United States"), app.get("geo"));

		Map<String, Object> file = merged("d1_file_behavior_profiling/global", "name", "report.pdf", "users_involved");
		assertEquals(Arrays.asList("u1", "u2"), file.get("users_involved"));
	}

	/** d7 holds the sample's user profiles in an index that refuses writes. */
	@Test
	public void testFailedJobGivesExitStatusOne() throws Exception {
		StringBuilder bulk = new StringBuilder();
		// Keeps the sample's action lines for d1_user indices, renamed to d7_user, and the user
		// documents starting with user_id; each source line still follows its action line.
		for (String line : Files.readAllLines(Paths.get("stubs/sample/data.bulk")))
			if (line.contains("d1_user") || line.startsWith("{\"user_id\""))
				bulk.append(line.replace("d1_user", "d7_user")).append("\n");
		SampleLoader.load(client(), bulk.toString());
		// The write block makes the job writing d7's user profiles fail.
		blockWrites("d7_user_behavior_profiling");
		// ToolRunner directly, as run would assert status 0.
		assertEquals(1, ToolRunner.run(new GlobalProfiling(), new String[] { "d7", "2015-07-08" }));
	}

	@Test
	public void testDomainWithoutProfilesWritesNothing() throws Exception {
		client();
		String log = run(new GlobalProfiling(), "d9", "2015-07-08");
		// No "Workflow" in the log means no workflow ran for d9.
		assertFalse(log, log.contains("Workflow"));
		// Its user profile index must not be created either.
		assertFalse(client().admin().indices().prepareExists("d9_user_behavior_profiling").execute().actionGet().isExists());
	}
}
