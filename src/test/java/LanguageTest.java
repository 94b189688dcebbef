/*
 * With the locale set to zh-CN before start, titles come from the Chinese string table.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageTest {
	@Test
	public void aChinesePhoneGetsTheChineseStringTable() throws Exception {
		System.setProperty("microedition.locale", "zh-CN");
		Phone.start();
		assertEquals("中国象棋", AppMidlet.mainMenu.getTitle());
		assertEquals("帮助", AppMidlet.currentScreen().getTitle());
	}
}
