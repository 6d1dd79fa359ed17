package de.zendalio;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.regex.PatternSyntaxException;

/**
 * Shared helpers for filtering files by a filename pattern.
 *
 * <p>The pattern is a glob expression that only matches the <em>filename</em> of an entry, never its path.</p>
 *
 * <p>The methods here never read or write files.</p>
 */
public final class FileFilters {
    private FileFilters() {
    }

    /**
     * The limit is counted in UTF-16 chars.
     */
    static final int maxFilterLength = 200;
    static final int maxWildcards = 3;

    /**
     * The filter does not obey the limits described in {@link FileFilters#compileGlob(String)}.
     */
    public static final class InvalidFileFilterException extends IllegalArgumentException {
        public InvalidFileFilterException(String message) {
            super(message);
        }
    }

    /**
     * Compiles a {@link PathMatcher} from a glob filter, matching filenames only.
     * Returns <code>null</code> if <code>filter</code> is blank, meaning no filtering should be done.
     *
     * <p>A filter is capped at {@value #maxFilterLength} characters and may contain at most
     * {@value #maxWildcards} <code>*</code>.</p>
     *
     * @param filter The glob filter, or a blank string if no filtering should be done.
     * @return A matcher that matches filenames only, or <code>null</code> if no filtering should be done.
     * @throws InvalidFileFilterException If the filter is longer than {@value #maxFilterLength} characters,
     *         contains more than {@value #maxWildcards} <code>*</code> or is not a valid glob pattern.
     */
    public static PathMatcher compileGlob(String filter) {
        // Null, empty and whitespace-only filters all return null, which matches() treats as
        // "match everything".
        if (filter == null || filter.trim().isEmpty()) {
            return null;
        }
        // Bound the work a filter can cause: its length and the number of wildcards.
        if (filter.length() > maxFilterLength) {
            throw new InvalidFileFilterException("The file filter is longer than " + maxFilterLength + " characters.");
        }
        // Every '*' counts, so "**" counts as two and an escaped "\*" still counts as one.
        if (filter.chars().filter(c -> c == '*').count() > maxWildcards) {
            throw new InvalidFileFilterException("The file filter may contain at most " + maxWildcards + " '*'.");
        }
        try {
            // Glob syntax is that of the default file system. Matching against the filename alone
            // happens in matches().
            return FileSystems.getDefault().getPathMatcher("glob:" + filter);
        } catch (PatternSyntaxException exception) {
            throw new InvalidFileFilterException("The file filter '" + filter + "' is not a valid glob pattern: " + exception.getDescription() + ".");
        }
    }

    /**
     * Returns whether <code>path</code> matches <code>filter</code>, matched against the filename only.
     * A <code>null</code> filter (no filtering) matches everything.
     */
    public static boolean matches(PathMatcher filter, Path path) {
        if (filter == null) {
            return true;
        }
        // getFileName() is null for a root such as "/", so a root never matches a non-null filter.
        Path fileName = path.getFileName();
        return fileName != null && filter.matches(fileName);
    }
}
