/*
 * Validates module license keys by recomputing a SHA-256 hash from a seed, the host's server
 * license key or hardware id, and an optional expiry date and user limit carried in the key
 * itself. createLicenses runs every plan from the license source through createLicenseFromProduct,
 * which resolves the seed via LicenseKeyResolver and gathers host data before handing off to
 * parseLicense. createLicenseFromKey takes the seed directly and attaches no features.
 * parseLicense reads the marker and date prefix from the key, hashes, and compares a fixed region
 * of the hash with the key. A mismatch or any exception yields a ModuleLicense with validKey
 * false, maxUsers 0 and no features.
 */
package de.zendalio;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LicenseFactory2 {

    // constants
    private static final String DATE_PATTERN = "yyyyMMdd";
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern(DATE_PATTERN);
    /**
     * A SHA-256 hex digest is 64 characters, so the hash part of a key ends at index 64;
     * isSuffixMatch accepts no other marker position.
     */
    private static final int DEFAULT_MARKER_POSITION = 64;


    // fields
    private final LicenseSource licenseSource;
    private final ModuleDescriptor moduleInfo;
    private final SystemInfoProvider hostInfo;
    private final FingerprintBuilder installationInfo;

    // constructor
    public LicenseFactory2(ModuleEnvironment moduleEnvironment, LicenseSource licenseSource) {
        this.licenseSource = licenseSource;
        this.moduleInfo = new ModuleDescriptor(moduleEnvironment);
        this.hostInfo = new SystemInfoProvider(moduleEnvironment);
        this.installationInfo = new FingerprintBuilder(moduleEnvironment);
    }

    @Autowired
    public LicenseFactory2(LicenseSource licenseSource, ModuleDescriptor moduleInfo,
                           SystemInfoProvider hostInfo,
                           FingerprintBuilder installationInfo) {
        this.licenseSource = licenseSource;
        this.moduleInfo = moduleInfo;
        this.hostInfo = hostInfo;
        this.installationInfo = installationInfo;
    }

    /**
     * The same key is checked against each plan in the source's order, each plan with its own seed
     * and feature list.
     */
    public List<ModuleLicense> createLicenses(String licenseKey) {
        return licenseSource.getPlans().stream()
                .map(product -> createLicenseFromProduct(licenseKey, product))
                .collect(Collectors.toList());
    }

    public ModuleLicense createLicenseFromProduct(String licenseKey, ProductDefinition product) {
        // A blank product key makes the resolver fall back to the module's own seed; a non-blank
        // one yields module id plus product key.
        String seedKey = LicenseKeyResolver.resolveLicenseKey(moduleInfo.getModuleId(), product.getProductKey());
        return parseLicense(
                hostInfo.getServerLicenseKey(),
                hostInfo.getHardwareId(),
                seedKey,
                licenseKey,
                installationInfo.computeFingerprint(),
                product.getFeatures());
    }


    public ModuleLicense createLicenseFromKey(String licenseKey, String seedKey) {
        return parseLicense(
                hostInfo.getServerLicenseKey(),
                hostInfo.getHardwareId(),
                seedKey,
                licenseKey,
                installationInfo.computeFingerprint(),
                new ArrayList<>());
    }


    // parse license
    public ModuleLicense parseLicense(String serverLicenseKey, String hardwareId,
                                      String seedKey, String licenseKey,
                                      String installationHash, List<String> features) {

        // Null inputs become empty strings so the string operations below cannot fail on null.
        serverLicenseKey = StringUtils.defaultString(serverLicenseKey);
        hardwareId = StringUtils.defaultString(hardwareId);
        seedKey = StringUtils.defaultString(seedKey);
        licenseKey = StringUtils.defaultString(licenseKey);

        // The server license key wins when not blank, else the hardware id; dashes are removed and
        // case lowered, so "AB-12-CD" becomes "ab12cd".
        String hashKey = (StringUtils.isBlank(serverLicenseKey) ? hardwareId : serverLicenseKey)
                .replaceAll("-", "")
                .toLowerCase();

        try {
            // check user license type
            int userLimit;
            int markerPosition;
            UserLicenseType2 userLicenseType = UserLicenseType2.fromLicenseKey(licenseKey);

            // With a marker in the last five characters, the user limit is read as hex after the
            // last occurrence of that marker.
            if (userLicenseType != null) {
                // retrieve user limit
                markerPosition = licenseKey.lastIndexOf(userLicenseType.getSuffixChar());
                userLimit = parseUserLimit(licenseKey, markerPosition);
            } else {
                // Without a marker, the user count is unlimited and the expected marker position
                // is 64; Integer.MAX_VALUE later adds no limit text to the hash input.
                markerPosition = DEFAULT_MARKER_POSITION;
                userLimit = Integer.MAX_VALUE;
            }

            // extract date prefix if present and parse it
            int dateInKeyMarkerLength = 0;
            LocalDate expirationDate = null;
            if (hasDateSuffix(licenseKey)) {
                // Nine characters: eight date digits plus the '$' separator, which form a prefix
                // that replaces the start of the hash in the key.
                dateInKeyMarkerLength = DATE_PATTERN.length() + 1;
                expirationDate = parseDate(licenseKey);
            }

            // The hash depends on the parsed limit and date, so changing either in the key changes
            // the expected hash and the key no longer matches.
            String expectedHash = computeLicenseHash(seedKey, hashKey, expirationDate, userLimit);

            // Check whether the computed hash matches the candidate from the given license key
            if (isSuffixMatch(licenseKey, expectedHash, dateInKeyMarkerLength, markerPosition)) {
                // The parsed limit, date and the plan's features go into the licensed result.
                return licensedLicense(serverLicenseKey, hardwareId, licenseKey, installationHash, userLimit, expirationDate, features);
            }
        } catch (Exception e) {
            // swallow any exceptions here => invalid license
        }
        // failed license validation => return unlicensed license
        return unlicensedLicense(serverLicenseKey, hardwareId, licenseKey, installationHash);
    }

    private ModuleLicense unlicensedLicense(String serverLicenseKey, String hardwareId, String moduleLicenseKey, String installationHash) {
        return new ModuleLicense(moduleLicenseKey, serverLicenseKey, hardwareId, installationHash, 0, null, false, new ArrayList<>());
    }

    private ModuleLicense licensedLicense(String serverLicenseKey, String hardwareId, String moduleLicenseKey, String installationHash, int maxUsers, LocalDate expirationDate, List<String> features) {
        return new ModuleLicense(moduleLicenseKey, serverLicenseKey, hardwareId, installationHash, maxUsers, expirationDate, true, features);
    }

    /**
     * Compares the hash and the key at the same indexes, from the end of any date prefix up to 64,
     * that is 55 characters with a date and 64 without; the marker must sit exactly at index 64.
     */
    private boolean isSuffixMatch(String licenseKey, String expectedHash, int dateInKeyMarkerLength, int markerPosition) {
        return markerPosition == DEFAULT_MARKER_POSITION && expectedHash.regionMatches(
                dateInKeyMarkerLength,
                licenseKey,
                dateInKeyMarkerLength,
                markerPosition - dateInKeyMarkerLength);
    }

    private String computeLicenseHash(String seedKey, String hashKey, LocalDate expirationDate, int userLimit) throws NoSuchAlgorithmException {
        // limit formatting
        String userLimitSuffix = "";
        // Limits 1..255 become two hex digits (10 gives "0a"), 256..65535 four (300 gives "012c");
        // zero, negative and larger values, including Integer.MAX_VALUE, add nothing.
        if (userLimit > 0 && userLimit <= 255)
            userLimitSuffix = String.format("%02x", userLimit);
        else if (userLimit > 0 && userLimit <= 65535)
            userLimitSuffix = String.format("%04x", userLimit);

        // date formatting
        String dateSuffix = "";
        if (expirationDate != null)
            dateSuffix = expirationDate.format(DATE_FORMATTER);

        // prepare string to hash
        int pivot = hashKey.length();
        // For hashKey length 10 the parts are chars 0..4 and 5..8; for length 11 they are 0..4 and
        // 6..9, so the last char, and for odd lengths the middle one, is left out. A one-char
        // hashKey makes substring throw, and parseLicense then returns an unlicensed result.
        double pivotLeft = Math.floor(pivot / 2.0);
        double pivotRight = Math.ceil(pivot / 2.0);
        String digest = seedKey + userLimitSuffix +
                hashKey.substring(0, (int) pivotLeft) + dateSuffix +
                seedKey + hashKey.substring((int) pivotRight, Math.max(0, pivot - 1)) +
                seedKey;

        // Compute digest
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        // getBytes uses the platform default charset.
        messageDigest.update(digest.getBytes());
        String hash = new String(Hex.encodeHex(messageDigest.digest()));
        return hash;
    }

    // check if license key starts with a date followed by '$'
    private boolean hasDateSuffix(String licenseKey) {
        try {
            // Index 8 is the character right after an eight-digit date; keys shorter than nine
            // characters throw and count as having no date.
            return licenseKey.charAt(DATE_PATTERN.length()) == UserLicenseType2.ALL_USERS.getSuffixChar();
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
    }

    // parse date from license key
    private LocalDate parseDate(String licenseKey) {
        try {
            // An unparseable date gives null, so the hash is computed without a date part and a
            // key with a date normally fails the comparison.
            return LocalDate.parse(licenseKey.substring(0, DATE_PATTERN.length()), DATE_FORMATTER);
        } catch (DateTimeParseException | StringIndexOutOfBoundsException e) {
            return null;
        }
    }

    // retrieve user limit
    private int parseUserLimit(String licenseKey, int suffixPos) {
        try {
            // Everything after the marker is the limit; an empty or non-hex remainder gives
            // unlimited users.
            String limitStr = licenseKey.substring(suffixPos + 1);
            int userLimit = Integer.parseInt(limitStr, 16);
            return checkUserLimit(limitStr, userLimit);
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    // accept the limit only within the range of its hex width
    private int checkUserLimit(String limitStr, int userLimit) {
        // A two-digit limit must lie in 1..255; any other width, including over four digits, must
        // lie in 1..65535, otherwise the limit becomes unlimited.
        if (limitStr.length() == 2) {
            if (userLimit > 0 && userLimit <= 255) {
                return userLimit;
            } else {
                return Integer.MAX_VALUE;
            }
        } else {
            if (userLimit > 0 && userLimit <= 65535) {
                return userLimit;
            } else {
                return Integer.MAX_VALUE;
            }
        }
    }

}
