/*
 * Checks how Main.onCreate turns the asset config into the ad settings in com.hg.infecct.Config,
 * and how Config.isAdmobLevel picks ad levels from those settings. A shadow of AssetManager serves
 * that one asset from a static string, so each test can build a Main on any file content, or on
 * none at all. Every Main started this way leaves a splash thread running, and the After method
 * waits these out before the next test begins.
 */
package com.hg.infecct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.AssetManager;

import com.admob.android.ads.AdManager;
import com.hg.android.Configuration;
import com.hg.infecct.canvas.DefaultView;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** The ad settings Main.onCreate reads from assets/config, and the ad levels they give. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdConfigTest.ConfigAsset.class)
public class AdConfigTest {

	/** Serves assets/config from {@link #content} (missing when null); other assets as shipped. */
	@Implements(AssetManager.class)
	public static class ConfigAsset extends ShadowArscAssetManager14 {
		/**
		 * The text served as assets/config, and null makes open throw as for a missing asset; it
		 * is static so that a test can set it before Main exists and opens the asset.
		 */
		static String content;
		@RealObject AssetManager assets;

		@Implementation
		protected InputStream open(String fileName, int accessMode) throws IOException {
			// Any other asset goes to the real open through the Direct reflector, which calls past
			// this shadow and so does not recurse into it.
			if (!fileName.equals("config"))
				return reflector(Open.class, assets).open(fileName, accessMode);
			if (content == null)
				throw new FileNotFoundException(fileName);
			return new ByteArrayInputStream(content.getBytes("UTF-8"));
		}
	}

	@ForType(AssetManager.class)
	interface Open {
		@Direct
		InputStream open(String fileName, int accessMode) throws IOException;
	}

	/**
	 * Each Main created here starts its splash thread, which later puts the main menu on
	 * Main.instance; waits for them so that they do not reach into the next test.
	 */
	static void awaitSplashThreads() {
		Host.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t instanceof DefaultView.SplashThread && t.isAlive()), 30000);
	}

	@After
	public void splashesDone() {
		awaitSplashThreads();
	}

	/**
	 * Seeds each setting with 99, which no config here yields, so every assertion after create
	 * sees what onCreate wrote and not what an earlier Main or test left.
	 */
	private static void createMainWith(String config) {
		ConfigAsset.content = config;
		com.hg.infecct.Config.admobStartLevel = 99;
		com.hg.infecct.Config.admobLevelInterval = 99;
		com.hg.infecct.Config.admobTime = 99;
		com.hg.infecct.Config.showBuyLink = 0;
		Robolectric.buildActivity(Main.class).create();
	}

	@Test
	public void configIsReadAndBadOrMissingFileFallsBack() {
		String id = AdManager.getPublisherId(null);
		// The regex "." matches every character, so this is a run of x as long as the shipped
		// publisher id, which is the one length the id check accepts.
		String sameLength = id.replaceAll(".", "x");
		// levels=3;2 gives start level 3 and interval 2; buy=0 is given, yet the assertions expect
		// the buy link on.
		createMainWith("levels=3;2\ntime=8\npublisher=" + sameLength + "\nbuy=0\nmarketLink=market://other\n");
		assertEquals(3, com.hg.infecct.Config.admobStartLevel);
		assertEquals(2, com.hg.infecct.Config.admobLevelInterval);
		assertEquals(8, com.hg.infecct.Config.admobTime);
		assertEquals(sameLength, AdManager.getPublisherId(null));
		// the buy link always shows, with the configuration's buy.now url
		assertEquals(1, com.hg.infecct.Config.showBuyLink);
		assertEquals(Configuration.getFeatureConfigString("buy.now", "url"), com.hg.infecct.Config.buyLinkUrl);

		// The earlier id stays in force, because only an id of the shipped length replaces it.
		createMainWith("publisher=" + id + "x\n"); // of another length: ignored
		assertEquals(sameLength, AdManager.getPublisherId(null));

		// A missing file and a file whose levels line holds one number both leave the defaults 5,
		// 4 and 15. In the second case time=8 is not kept either, so one bad line drops the whole
		// file.
		for (String bad : new String[] { null, "time=8\nlevels=7\n" }) {
			createMainWith(bad);
			assertEquals(5, com.hg.infecct.Config.admobStartLevel);
			assertEquals(4, com.hg.infecct.Config.admobLevelInterval);
			assertEquals(15, com.hg.infecct.Config.admobTime);
			assertEquals(1, com.hg.infecct.Config.showBuyLink);
		}
	}

	@Test
	public void adLevelsStartAtStartLevelAndRepeatByInterval() {
		com.hg.infecct.Config.admobStartLevel = 5;
		com.hg.infecct.Config.admobLevelInterval = 4;
		// Ids are zero-based: with start level 5 and interval 4, id 4 (level 5) is the first ad
		// level, then 8, 12 and on; id 7 is not one, since 7 % 4 is 3.
		for (int id = 0; id < 300; id++)
			assertEquals("level id " + id, id >= 4 && id % 4 == 0, com.hg.infecct.Config.isAdmobLevel(id));
		assertTrue(com.hg.infecct.Config.isAdmobLevel(296));
		// 296 is the last ad level; 300 is not one although 300 % 4 is 0, so the rule stops below
		// it.
		assertFalse(com.hg.infecct.Config.isAdmobLevel(300));
	}
}
