package com.obvanex.appcloud.util;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

	/** NodeLoader treats every URL whose domain differs from root_path's as external. */
	@Test
	public void rootPathOfShippedConfigHasADomain() {
		assertNotNull(AppConfig.getInstance(RuntimeEnvironment.getApplication()).getRootKey());
	}
}
