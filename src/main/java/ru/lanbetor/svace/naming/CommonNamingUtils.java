package ru.lanbetor.svace.naming;

/**
 * Common logic for naming displays
 */
public class CommonNamingUtils {
	protected CommonNamingUtils() {
	}

	/**
	 * Appended where a dropped nesting level closes, standing in for its contents.
	 */
	private static final String DOTS = "..>";

	/**
	 * Trim template name to fit default maximum length (100)
	 *
	 * @param name given name
	 * @return name itself if it doesn't exceed the limit otherwise
	 * a name derivative trimmed to fit the limit
	 */
	static public String trimTemplateNameIfBig(String name) {
		return trimTemplateNameIfBig(name, 100);
	}

	/**
	 * Trim template name to fit given maximum length
	 *
	 * @param name   given name
	 * @param maxLen maximum length
	 * @return name itself if it doesn't exceed the limit otherwise
	 * a name derivative trimmed to fit the limit
	 */
	static public String trimTemplateNameIfBig(String name, int maxLen) {
		if (name.length() <= maxLen)
			return name;

		// Depth is tracked up to 5; characters nested deeper are counted in level 5.
		int maxLevel = 5;
		int[] levelLength = new int[maxLevel + 1];
		int[] levelOpens = new int[maxLevel + 1];

		int openedNum = 0;
		for (int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);

			// A '<' counts toward its outer level, and a '>' toward the level it closes into.
			// Unbalanced brackets return the name unchanged.
			if ((ch == '>') && (--openedNum < 0))
				return name;

			if (openedNum > maxLevel)
				levelLength[maxLevel]++;
			else
				levelLength[openedNum]++;

			if (ch == '<') {
				levelOpens[Math.min(openedNum, maxLevel)]++;
				openedNum++;
			}
		}
		if (openedNum != 0)
			return name;

		// Keeps whole levels from the outermost while they fit. Example: "A<B<C>>" with maxLen 6
		// gives level lengths 3, 3 and 1; counting the added "..", stopLevel is 1 and the result is "A<..>".
		int markerLen = DOTS.length() - 1;
		int shortenedLen = levelLength[0] + levelOpens[0] * markerLen;
		int stopLevel = 1;
		for (; stopLevel <= maxLevel; stopLevel++) {
			int nextLen = shortenedLen + levelLength[stopLevel]
					+ (levelOpens[stopLevel] - levelOpens[stopLevel - 1]) * markerLen;
			if (nextLen <= maxLen)
				shortenedLen = nextLen;
			else
				break;
		}

		StringBuilder sb = new StringBuilder(maxLen);
		for (int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);

			if (openedNum < stopLevel)
				sb.append(ch);

			if (ch == '<')
				openedNum++;
			else if (ch == '>') {
				openedNum--;
				if (openedNum == stopLevel - 1)
					sb.append(DOTS);
			}

			if (openedNum < 0)
				return name;
		}
		if (openedNum != 0)
			return name;

		return sb.toString();
	}

}
