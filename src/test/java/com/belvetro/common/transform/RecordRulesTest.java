/*
 * Checks the value rules of the three record kinds without any cluster. equals must notice a field
 * set on only one side, and equal records must give equal hash codes. aggregate must add another
 * record's traffic without changing that record.
 */
package com.belvetro.common.transform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.belvetro.common.transform.app.AppWritable;
import com.belvetro.common.transform.device.DevWritable;
import com.belvetro.common.transform.user.UserWritable;

import org.junit.Test;

/**
 * equals, hashCode and aggregate of the user, app and device records.
 */
public class RecordRulesTest {

	@Test
	public void testEqualsSeesUploadsAndFilesOnEitherSide() {
		// Each pair differs by one field only; comparing in both directions catches an equals that
		// checks the field only when the receiver has it set.
		AppWritable app = new AppWritable(), app_with_file = new AppWritable();
		app_with_file.setFileStored("a.doc", "u1");
		assertFalse(app.equals(app_with_file));
		assertFalse(app_with_file.equals(app));

		DevWritable dev = new DevWritable(), dev_with_upload = new DevWritable();
		dev_with_upload.setUploadedSize("box", 5L);
		assertFalse(dev.equals(dev_with_upload));
		assertFalse(dev_with_upload.equals(dev));

		UserWritable user = new UserWritable(), user_with_upload = new UserWritable();
		user_with_upload.setUploadedSize("box", 5L);
		assertFalse(user.equals(user_with_upload));
		assertFalse(user_with_upload.equals(user));
	}

	@Test
	public void testEqualRecordsHashAlike() {
		// The same traffic is set on two fresh records, so they are expected equal and, by the
		// hashCode contract, to hash alike.
		DevWritable dev_a = new DevWritable(), dev_b = new DevWritable();
		dev_a.setAppTraffic("box", 10L, 20L);
		dev_b.setAppTraffic("box", 10L, 20L);
		assertEquals(dev_a, dev_b);
		assertEquals(dev_a.hashCode(), dev_b.hashCode());

		UserWritable user_a = new UserWritable(), user_b = new UserWritable();
		user_a.setAppTraffic("box", 10L, 20L);
		user_b.setAppTraffic("box", 10L, 20L);
		assertEquals(user_a, user_b);
		assertEquals(user_a.hashCode(), user_b.hashCode());

		AppWritable app_a = new AppWritable(), app_b = new AppWritable();
		app_a.setUserTraffic("u1", 10L, 20L);
		app_b.setUserTraffic("u1", 10L, 20L);
		assertEquals(app_a, app_b);
		assertEquals(app_a.hashCode(), app_b.hashCode());
	}

	@Test
	public void testAggregateLeavesItsArgumentAsItWas() throws Exception {
		UserWritable first = new UserWritable(), more = new UserWritable();
		first.setAppTraffic("box", 10L, 20L);
		more.setAppTraffic("box", 1L, 2L);
		// aggregate returns a record, so the calls chain; from an empty record the sum is 10 + 1 =
		// 11 request and 20 + 2 = 22 response bytes.
		UserWritable sum = new UserWritable().aggregate(first).aggregate(more);
		assertArrayEquals(new Long[] { 11L, 22L }, sum.getAppTraffic("box"));
		// first must still read 10 and 20, so aggregate must not have written the sum into values
		// taken from its argument.
		assertArrayEquals(new Long[] { 10L, 20L }, first.getAppTraffic("box"));
	}
}
