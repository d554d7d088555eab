package com.brilalor.ginie;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.brilalor.ginie.util.UTILS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Locale;

import static com.brilalor.ginie.Drive.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web pages. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

	private static WebViewActivity page(String url) {
		return open(WebViewActivity.class, new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", url));
	}

	private static String loaded(WebViewActivity screen) {
		return shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl();
	}

	private static void assertAsset(String url) throws Exception {
		assertTrue(url, url.startsWith(UTILS.LOCWEB_URL));
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(url.substring(UTILS.LOCWEB_URL.length()).replaceAll("^/+", ""))) {
			assertTrue(new String(in.readAllBytes()).contains("<title>"));
		}
	}

	@Test
	public void assetPagesLoadFromTheApp() throws Exception {
		WebViewActivity screen = page(UTILS.LOCWEB_URL_MENU);
		assertAsset(loaded(screen));
		assertTrue(loaded(screen).endsWith("/main.html"));
		assertAsset(loaded(page(UTILS.LOCWEB_URL_SMARTSCAN)));

		click(screen, R.id.btnCustMenu);
		assertEquals(UTILS.LOCWEB_URL + Locale.getDefault().getLanguage() + "/main.html", loaded(screen));
		assertAsset(loaded(screen));
	}

	@Test
	public void serverPagesLoadAsTheyAre() {
		assertEquals(UTILS.WEB_URL_HOTISUE, loaded(page(UTILS.WEB_URL_HOTISUE)));
		assertEquals(UTILS.WEB_URL_RECOMM, loaded(page(UTILS.WEB_URL_RECOMM)));
	}

	@Test
	public void backWalksThePageHistoryThenReturnsHome() {
		WebViewActivity screen = page(UTILS.LOCWEB_URL_MENU);
		click(screen, R.id.btnCustMenu);
		WebView web = screen.findViewById(R.id.webView);
		shadowOf(web).setCanGoBack(true);
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(screen.isFinishing());

		shadowOf(web).setCanGoBack(false);
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.isFinishing());
		started(MainActivity.class);
	}
}
