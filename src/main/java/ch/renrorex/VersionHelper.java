package ch.renrorex;

/**
 * Checks version strings of the form MAJOR.MINOR.PATCH[-prerelease] against CURRENT_VERSION.
 */
public final class VersionHelper
{
    public static final String CURRENT_VERSION = "1.4.0";

    /**
     * Parsed once at class load, so a malformed CURRENT_VERSION fails class initialisation.
     */
    private static final int[] CURRENT_NUMERIC = parseNumeric(CURRENT_VERSION);
    private static final boolean CURRENT_IS_PRERELEASE = hasPrereleaseSuffix(CURRENT_VERSION);

    private VersionHelper()
    {
        throw new UnsupportedOperationException();
    }

    // =========================================================================
    // Compatibility check
    // =========================================================================

    /**
     * Returns {@code true} if the given version has the same major version as
     * the current version and is not newer than the current version.
     *
     * @param thatVersion the version to check
     * @return {@code true} if the version is compatible, {@code false} otherwise
     * @throws IllegalArgumentException if {@code thatVersion} cannot be parsed
     *                                  as {@code MAJOR.MINOR.PATCH[-prerelease]}
     */
    public static boolean isCompatible(final String thatVersion)
    {
        final int[] numeric = parseNumeric(thatVersion);
        final boolean isPrerelease = hasPrereleaseSuffix(thatVersion);

        if (!isMajorVersionCompatible(numeric[0], CURRENT_NUMERIC[0]))
        {
            return false;
        }

        // With current 1.4.0: "1.3.9" and "1.4.0-rc1" are compatible. "1.4.1" and "2.0.0" are not.
        return compareVersions(numeric, isPrerelease, CURRENT_NUMERIC, CURRENT_IS_PRERELEASE) <= 0;
    }

    /**
     * Checks whether two major-version numbers are compatible.
     * Different major versions are always incompatible.
     *
     * @param thatMajor major version to check
     * @param thisMajor major version of the current version
     * @return {@code true} if the major versions are compatible
     */
    private static boolean isMajorVersionCompatible(final int thatMajor, final int thisMajor)
    {
        return thatMajor == thisMajor;
    }

    // =========================================================================
    // Parsing helpers
    // =========================================================================

    private static int[] parseNumeric(final String version)
    {
        if (version == null)
        {
            throw new IllegalArgumentException("Version must not be null");
        }
        // Everything from the first '-' on is dropped before splitting, so "1.4.0-rc.1" parses as
        // 1.4.0.
        final String core = stripPrereleaseSuffix(version);
        final String[] parts = core.split("\\.");
        if (parts.length != 3)
        {
            throw new IllegalArgumentException(
                    "Malformed version (expected MAJOR.MINOR.PATCH): " + version);
        }
        final int[] result = new int[3];
        for (int i = 0; i < 3; i++)
        {
            try
            {
                result[i] = Integer.parseInt(parts[i]);
                if (result[i] < 0)
                {
                    throw new IllegalArgumentException(
                            "Malformed version (negative segment): " + version);
                }
            }
            catch (final NumberFormatException e)
            {
                throw new IllegalArgumentException(
                        "Malformed version (non-integer segment '" + parts[i] + "'): " + version);
            }
        }
        return result;
    }

    private static String stripPrereleaseSuffix(final String version)
    {
        final int dash = version.indexOf('-');
        return dash == -1 ? version : version.substring(0, dash);
    }

    private static boolean hasPrereleaseSuffix(final String version)
    {
        final int dash = version.indexOf('-');
        // A trailing bare '-' ("1.4.0-") is stripped but does not count as a pre-release.
        return dash != -1 && dash < version.length() - 1;
    }

    private static int compareVersions(
            final int[] a, final boolean aPre,
            final int[] b, final boolean bPre)
    {
        for (int i = 0; i < 3; i++)
        {
            if (a[i] != b[i])
            {
                // Segments are non-negative, so the difference cannot overflow. Only its sign
                // matters.
                return a[i] - b[i];
            }
        }
        // Same MAJOR.MINOR.PATCH: release > pre-release
        if (aPre && !bPre) return -1;
        if (!aPre && bPre) return 1;
        return 0;
    }
}
