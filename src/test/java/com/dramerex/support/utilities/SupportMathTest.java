/*
 * Checks that SupportMath turns inches and dp into whole pixels on an xxhdpi screen, and that
 * SupportLibrary.UI_SCALE_ALL multiplies the inch result.
 */
package com.dramerex.support.utilities;

import static org.junit.Assert.assertEquals;

import com.dramerex.support.SupportApplication;
import com.dramerex.support.SupportLibrary;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = SupportApplication.class, qualifiers = "xxhdpi")
public class SupportMathTest
{
	/**
	 * UI_SCALE_ALL is static and shared with other tests, so it is reset to 1 both before and
	 * after each test.
	 */
	@Before
	@After
	public void resetScale()
	{
		SupportLibrary.UI_SCALE_ALL = 1f;
	}

	@Test
	public void inchesAndDpBecomeScreenPixels()
	{
		// xxhdpi is 480 dots per inch, 3 pixels per dp.
		assertEquals(480, SupportMath.inches(1f));
		// 0.0625 inch × 480 dpi = 30 pixels.
		assertEquals(30, SupportMath.inches(0.0625f));
		assertEquals(180, SupportMath.dp(60f));
		// 0.1 dp × 3 = 0.3 pixels, which is expected to come out as 1, not 0.
		assertEquals(1, SupportMath.dp(0.1f));

		SupportLibrary.UI_SCALE_ALL = 2f;
		// 1 inch × 480 × 2 = 960.
		assertEquals(960, SupportMath.inches(1f));
	}
}
