/*
 * Tracks screen visibility as a stack of StateFlags, starting from StateFlags.createDefault().
 * Each VisibilityInput that is pushed becomes flags by checking its excluded rules (any match) and
 * its included rules (all match) against the RequestConfig given at construction. The accessors
 * read the top entry's flags.
 */
package com.apptimize;

import java.util.List;

public class ScreenStateStack extends ScopedStack<VisibilityInput, StateFlags> {
	private final RequestConfig environment;

	public ScreenStateStack(RequestConfig environment) {
		super(VisibilityInput.class, StateFlags.createDefault());
		this.environment = environment;
	}

	@Override
	protected StateFlags convert(VisibilityInput input) {
		int flag = ScopedStack.flag;
		// A rule whose evaluate returns null counts as not matching, and an empty excluded list
		// gives false.
		boolean invisible = anyMatch(input.getExcluded(), environment);
		// A null included list counts as matching, while a null or false result from any rule
		// makes this false.
		boolean hidden = allMatch(input.getIncluded(), environment);
		// Starts from the current top's secondary flag, is forced false when invisible, and is
		// forced true when neither invisible nor hidden. Example: top secondary true, invisible
		// false, hidden true gives enabled true, because it is inherited.
		boolean enabled = isBlocked();
		if (invisible) {
			enabled = false;
		}
		if (invisible || hidden) {
		} else {
			enabled = true;
		}
		StateFlags flags = new StateFlags(enabled ? ViewMode.ENABLED : ViewMode.DISABLED, invisible ? Interaction.INVISIBLE : Interaction.VISIBLE, hidden ? Availability.HIDDEN : Availability.SHOWN);
		if (flag != 0) {
			Task.flag = !Task.flag;
		}
		return flags;
	}

	private static boolean anyMatch(List<Rule> criteria, RequestConfig context) {
		int flag = ScopedStack.flag;
		for (Rule criterion : criteria) {
			Boolean matches = criterion.evaluate(context);
			if (matches != null && matches) {
				return true;
			}
			if (flag != 0) {
				break;
			}
		}
		return false;
	}

	private static boolean allMatch(List<Rule> criteria, RequestConfig context) {
		int flag = ScopedStack.flag;
		if (criteria == null) {
			return true;
		}
		for (Rule criterion : criteria) {
			Boolean matches = criterion.evaluate(context);
			if (matches == null || !matches) {
				return false;
			}
			if (flag != 0) {
				break;
			}
		}
		return true;
	}

	public boolean isBlocked() {
		return peek().matchesSecondary;
	}

	public boolean isVisible() {
		return peek().matchesTertiary;
	}

	public boolean isEnabled() {
		return peek().matchesPrimary;
	}
}
