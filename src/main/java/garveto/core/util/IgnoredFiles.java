package garveto.core.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Regular expression rules for files that should be ignored.
 */
public class IgnoredFiles {
	
	private static Set<String> DEFAULT_IGNORED_FILES;
	
	static {
		Set<String> ignoredFiles = new HashSet<>();
		ignoredFiles.add(".*\\.git.*");
		ignoredFiles.add(".*\\.idea.*");
		ignoredFiles.add(".*\\.gitignore");
		ignoredFiles.add(".*\\.iml");
		DEFAULT_IGNORED_FILES = ignoredFiles;
	}
	
	/**
	 * @return The default set of ignore patterns.
	 */
	public static Set<String> getDefaultRules() {
		return DEFAULT_IGNORED_FILES;
	}
	
	/**
	 * Check a file against the default rules.
	 * 
	 * @param file The file path to check.
	 * @return True if the file should be ignored (false otherwise)
	 */
	public static boolean check(String file) {
		return check(file, null);
	}
	
	/**
	 * Check a file against the default rules and the given extra rules.
	 * Only rules that are strings are used as patterns.
	 * 
	 * @param file The file path to check.
	 * @param ignoredFiles Extra rules to check against (may be null).
	 * @return True if the file should be ignored (false otherwise)
	 */
	public static boolean check(String file, Set<Object> ignoredFiles) {
		Set<Object> rules = new HashSet<>();
		if(ignoredFiles != null) {
			rules.addAll(ignoredFiles);
		}
		rules.addAll(DEFAULT_IGNORED_FILES);
		for(Object rule : rules) {
			if(rule instanceof String) {
				try {
					String pattern = (String) rule;
					if(!file.matches(pattern)) {
						continue;
					}
					return true;
				}catch(Exception ignored) {
					ignored.printStackTrace();
				}
			}
		}
		return false;
	}
	
}
