// Stand-in for the outside accent remover lib.text.accent.util.AccentStripper (PlayerUtils,
// SongFileInfo). It hands on to commons-lang3's StringUtils.stripAccents, which also turns the
// Vietnamese đ/Đ into d/D.
package lib.text.accent.util;

import org.apache.commons.lang3.StringUtils;

public class AccentStripper {

	public static String removeAccents(String text) {
		return StringUtils.stripAccents(text);
	}
}
