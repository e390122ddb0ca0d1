package com.obvanex.appcloud.util;

import static org.junit.Assert.assertNotNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

	/** NodeLoader treats every URL whose domain differs from root_path's as external. */
	@Test
	public void rootPathOfShippedConfigHasADomain() throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				RuntimeEnvironment.getApplication().getAssets().open("config"), "UTF-8"));
		String rootPath = null;
		for (String line; (line = reader.readLine()) != null;) {
			String[] pair = line.split("=", 2);
			if (pair.length == 2 && pair[0].trim().equals("root_path")) {
				rootPath = pair[1].trim();
			}
		}
		reader.close();
		assertNotNull(rootPath);
		assertNotNull(UrlParser.extractDomain(rootPath));
	}
}
