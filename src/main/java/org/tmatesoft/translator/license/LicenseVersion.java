/*
 * Models the highest major version a license covers and whether it is limited to EAP builds. parse
 * turns stored text such as '3.*.* EAP' or '*' into an instance, and toString writes text back.
 * supports checks a build's version string against the limit. Both parse and supports read the
 * major number through parseMajor, which looks only at leading digits.
 */
package org.tmatesoft.translator.license;

import org.jetbrains.annotations.NotNull;

public class LicenseVersion {

    public static final LicenseVersion UNLIMITED = new LicenseVersion(Integer.MAX_VALUE, false);
    public static final LicenseVersion UNLIMITED_EAP = new LicenseVersion(Integer.MAX_VALUE, true);

    public static final LicenseVersion V1 = new LicenseVersion(1, false);
    public static final LicenseVersion V1_EAP = new LicenseVersion(1, true);
    public static final LicenseVersion V2_EAP = new LicenseVersion(2, true);
    public static final LicenseVersion V3_EAP = new LicenseVersion(3, true);

    @NotNull
    public static LicenseVersion parse(@NotNull String s) {
        s = s.trim();
        // Only the exact suffixes 'EAP' and 'eap' count, so 'Eap' is read as non-EAP.
        boolean eap = s.endsWith("EAP") || s.endsWith("eap");
        boolean unlimited = s.startsWith("*");
        if (unlimited) {
            if (eap) {
                return UNLIMITED_EAP;
            } else {
                return UNLIMITED;
            }
        }

        // An unreadable major, e.g. 'x.*.*', gives -1 and falls back to version 1 rather than
        // failing.
        int maxVersion = parseMajor(s);
        if (maxVersion < 0) {
            maxVersion = 1;
        }

        return new LicenseVersion(maxVersion, eap);
    }

    /**
     * Collects the leading run of digits and parses it, so '12.3.1' yields 12. An empty run, or
     * one too long for an int, makes Integer.parseInt throw; that is logged and -1 is returned.
     */
    private static int parseMajor(@NotNull String s) {
        s = s.trim();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (Character.isDigit(c)) {
                sb.append(c);
            } else {
                break;
            }
        }

        try {
            return Integer.parseInt(sb.toString());
        } catch (NumberFormatException e) {
            LicenseLogger.getLogger().log(e, "Failed to parse version mask from '%s'", s);
        }

        return -1;
    }

    private final int maxVersion;
    private final boolean eap;

    LicenseVersion(int maxVersion, boolean eap) {
        this.maxVersion = maxVersion;
        this.eap = eap;
    }

    public int getMaxVersion() {
        return maxVersion;
    }

    public boolean isEap() {
        return eap;
    }

    public boolean supports(@NotNull String version, boolean eap) {
        final int mask = parseMajor(version);
        // An EAP-only license rejects a non-EAP build before any version check, while a non-EAP
        // license accepts EAP builds too.
        if (this.eap && !eap) {
            LicenseLogger.getLogger().log(null, "License supports only EAP builds: '%s'", toString());
            return false;
        }

        // A version without leading digits counts as 0. Example: with limit 2, '3.0.1' compares 2
        // >= 3 and is refused, while '2.9' passes.
        final int value = mask >= 0 ? mask : 0;

        if (maxVersion >= value) {
            LicenseLogger.getLogger().log(null, "License supports version: '%s' >= '%s'", toString(), value);
            return true;
        }

        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        LicenseVersion that = (LicenseVersion) o;

        if (eap != that.eap) {
            return false;
        }
        if (maxVersion != that.maxVersion) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = maxVersion;
        result = 31 * result + (eap ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // Values at or above this threshold, including both unlimited constants, print as '*.*.*'.
        // Smaller ones print as 'N.*.*', plus ' EAP' when EAP-only.
        if (maxVersion >= 0x2710) {
            return "*.*.*";
        } else {
            String main = maxVersion >= 0x2710 ? "*.*.*" : maxVersion + ".*.*";
            String tail = eap ? " EAP" : "";
            return main + tail;
        }
    }

}
