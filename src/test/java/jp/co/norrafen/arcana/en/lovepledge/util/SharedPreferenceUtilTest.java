/*
 * Checks, on Robolectric's application context, how SharedPreferenceUtil reads purchase tokens
 * from the default preferences. There, skuIndex counts the slots, each skuWhereN slot names a SKU,
 * and that SKU's own key holds its token. The test then deletes one SKU's token and finally all of
 * them.
 */
package jp.co.norrafen.arcana.en.lovepledge.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferenceUtilTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void slotReadersFollowTheLatestSlotAndSkipEmptiedOnes() {
		// With nothing stored, both readers give null rather than an empty list.
		assertNull(SharedPreferenceUtil.getToken(context));
		assertNull(SharedPreferenceUtil.getTokens(context));

		// Slots as the preferences hold them: skuWhere1 was emptied, gem300 has no token.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("skuIndex", 4)
				.putString("skuWhere0", "gem100").putString("skuWhere2", "gem300").putString("skuWhere3", "gem500")
				.putString("gem100", "token-100").putString("gem500", "token-500").commit();
		// skuIndex 4 makes slot 3 the latest; it names gem500, so its token comes back.
		assertEquals("token-500", SharedPreferenceUtil.getToken(context));
		// The emptied slot 1 is left out, while gem300's slot stays in the list as a null because
		// it has no token.
		assertEquals(Arrays.asList("token-100", null, "token-500"), SharedPreferenceUtil.getTokens(context));

		SharedPreferenceUtil.deleteTokenOfSku(context, "gem500");
		assertNull(SharedPreferenceUtil.getToken(context, "gem500"));
		assertNull(SharedPreferenceUtil.getToken(context));
		assertEquals(Arrays.asList("token-100", null), SharedPreferenceUtil.getTokens(context));

		SharedPreferenceUtil.deleteTokens(context);
		assertNull(SharedPreferenceUtil.getTokens(context));
		assertNull(SharedPreferenceUtil.getToken(context, "gem100"));
		// The default of -1 shows that deleteTokens wrote skuIndex back to 0 and did not just
		// remove it.
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(context).getInt("skuIndex", -1));
	}
}
