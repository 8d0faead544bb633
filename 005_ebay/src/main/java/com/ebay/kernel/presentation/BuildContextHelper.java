package com.ebay.kernel.presentation;

import com.ebay.kernel.context.AppBuildConfig;
import com.ebay.kernel.context.AppBuildInfo;
import com.ebay.kernel.util.RopeBuffer;

import java.io.IOException;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tests to tell if we are running as a development workspace or a production
 * app from this unit.
 */
class BuildContextHelper {

    /**
     * Static and never reset to true: once any lookup finds a CABOOSE_BASE or RELEASE_BASE line,
     * it stays false for the life of the class loader.
     */
    private static boolean s_newConfigSpec = true;

    /**
     * Returns the train number for dev or feature builds. Staging builds return
     * the number parsed from the build label.
     * 
     * @return int representation of train number for dev/feature builds; staging
     *         builds return the number from the label; -1 otherwise
     */
    static int getTrain() throws IOException {

        // Stays -1 for any pool type other than dev, feature or staging, such as production.
        int trainNo = -1;

        String label = AppBuildConfig.getInstance().getLabel();
        // A feature pool whose name contains "paradise." or "brandnames." is reported as staging,
        // so it takes the label branch.
        String poolType = getPoolType();
        String configSpec = getConfigSpec();

        // if pool type is dev or feature, get train number from config spec
        if (poolType.equalsIgnoreCase("dev") || poolType.equalsIgnoreCase("feature")) {
            // May return 999 when no recognised base line exists, which differs from the -1 used
            // for other pool types.
            trainNo = getTrainFromConfigSpec(configSpec);
        }
        // if pool type is staging, get train number from label
        else if (poolType.equalsIgnoreCase("staging")) {
            trainNo = getTrainFromLabel(label);
        }

        return trainNo;
    }

    /**
     * Indicates whether the config spec is based on a DEV_BASE line. Becomes
     * false once a CABOOSE_BASE or RELEASE_BASE line has been found.
     * 
     * @return  true if s_newConfigSpec set
     */
    static boolean isNewConfigSpec() {
        // Meaningful only after getTrainFromConfigSpec has run; before that it reports true
        // whatever the config spec holds.
        return s_newConfigSpec;
    }

    /**
     * Returns the config spec from build properties.
     * 
     * @return String representation of config spec
     * @throws IOException
     */
    static String getConfigSpec() throws IOException {
        String fullConfigSpec = (String) AppBuildInfo.getBuildProperties().get("CONFIG_SPEC");
        if (fullConfigSpec == null) {
            // A missing CONFIG_SPEC gives an empty string, so a dev pool then gets train 999.
            return "";
        }
        return stripLoadRules(fullConfigSpec);
    }

    /**
     * Removes all load statements from the config spec.
     * 
     * @param fullConfigSpec    full config spec string read from the build properties
     * @return configSpec       return config spec string excluding any load rules.
     */
    private static String stripLoadRules(String fullConfigSpec) {
        // The match is case-insensitive but needs a trailing space, so "load" at the very end with
        // nothing after it is kept.
        int indexOfLoadRules = fullConfigSpec.toLowerCase().indexOf("load ");
        // Only a match past index 0 is cut; a spec that starts with "load " is returned whole.
        return indexOfLoadRules > 0

        ? fullConfigSpec.substring(0, indexOfLoadRules).trim()
                : fullConfigSpec;
    }

    /**
     * Returns the train number from the config spec
     * 
     * @param configSpec the config spec
     * @return the train number, 0 for main/LATEST, 999 if none is found
     */
    private static int getTrainFromConfigSpec(String configSpec) {

        String trainNoString = null;
        // Comment lines must be dropped before matching, or a commented-out base line could set
        // the train.
        configSpec = normalizeConfigSpec(configSpec);

        String cabooseBase = "element \\* E\\d+_CABOOSE_BASE";
        String devBase = "element \\* E\\d+_DEV_BASE";
        String releaseBase = "element \\* E\\d+_RELEASE_BASE";
        String mainBase = "element \\* /?main/LATEST.*";

        // Also the result when configSpec is null, since trainNoString stays null and parseInt
        // then throws NumberFormatException.
        int trainNo = 999;
        String[] configSpecLines = configSpec.split("\n");
        // Only the first matching line counts; later base lines are ignored because of the breaks
        // below.
        for (String configSpecLine : configSpecLines) {
            configSpecLine = configSpecLine.trim();
            // matches() needs the whole trimmed line to match, so trailing text after _BASE, such
            // as a comment, stops the line from counting.
            if (configSpecLine.matches(cabooseBase) || configSpecLine.matches(devBase)
                    || configSpecLine.matches(releaseBase)) {
                // the train number will be formatted in a particular
                // way, like so:
                // element * E721_CABOOSE_BASE

                // extract the numbers from that string to get the
                // train number
                Pattern p = Pattern.compile("E(\\d+)_");
                Matcher m = p.matcher(configSpecLine);
                if (m.find()) {
                    trainNoString = m.group(1);
                }

                // if this config spec line is anything other than DEV_BASE,
                // turn off the boolean flag, otherwise leave it true
                if (!configSpecLine.matches(devBase)) {
                    // Checked per line here, so only a DEV_BASE line leaves the flag unchanged.
                    s_newConfigSpec = false;
                }
                break;
            } else if (configSpecLine.matches(mainBase)) {
                // Lines such as "element * /main/LATEST" or "element * main/LATEST -nocheckout"
                // give train 0.
                trainNoString = "0";
                break;
            }
        }

        try {
            // A digit run too long for an int also lands in the catch and leaves 999.
            trainNo = Integer.parseInt(trainNoString);
        } catch (NumberFormatException nfe) {
            trainNoString = null;
        }

        return trainNo;
    }

    /**
     * Removes comment and empty lines from the config spec and turns
     * backslashes into forward slashes.
     * 
     * @param configSpec the config spec
     * @return the normalized config spec, or null if configSpec is null
     */
    private static String normalizeConfigSpec(String configSpec) {
        if (configSpec == null) {
            return null;
        }

        RopeBuffer uncommentedConfigSpec = new RopeBuffer();
        StringTokenizer stok = new StringTokenizer(configSpec, "\n");
        while (stok.hasMoreTokens()) {
            String tok = stok.nextToken();
            // StringTokenizer skips empty tokens itself, so the length check only matters for
            // lines it still returns; lines with only whitespace pass through here.
            if (tok.startsWith("#") || tok.length() == 0) continue;
            // Backslashes become forward slashes, so "\main\LATEST" also matches the mainBase
            // pattern.
            tok = tok.replaceAll("\\\\", "/");
            uncommentedConfigSpec.append(tok).append("\n");
        }
        return uncommentedConfigSpec.toString();
    }

    /**
     * Returns the pool type from the AppBuildConfig.
     * 
     * @return string representation of app pool type
     */
    static String getPoolType() {
        String poolType = "production";

        // A WSAD build is treated as dev without consulting the configured pool type.
        if (AppBuildConfig.getInstance().isWsadBuild()) {
            poolType = "dev";
        } else {
            // Assumed non-null; a null pool type from AppBuildConfig would throw on the next line.
            poolType = AppBuildConfig.getInstance().getPoolType();

            if (poolType.equalsIgnoreCase("feature")) {
                String poolName = AppBuildConfig.getInstance().getPoolName();

                if (isIntStagingPool(poolName)) {
                    poolType = "staging";
                }
            }
        }

        return poolType;
    }

    /**
     * Determines if the given pool name marks an integration staging pool.
     * 
     * @param poolName the pool name
     * @return true if the pool is an integration staging pool
     */
    private static boolean isIntStagingPool(String poolName) {
        // indexOf > 0 needs at least one character before the marker, so a name that begins with
        // "paradise." does not count.
        return poolName != null
                && (poolName.indexOf("paradise.") > 0 || poolName.indexOf("brandnames.") > 0);
    }

    /**
     * Returns the train number from the build label, taken from the text
     * between the first character and the first underscore.
     * 
     * @param label the build label
     * @return the train number, or -1 if it cannot be parsed
     */
    private static int getTrainFromLabel(String label) {
        int train = -1;

        // Length above 2 plus an underscore past index 1 ensures at least one character between
        // the first character and the underscore, e.g. "E721_x" gives 721.
        if (label != null && label.length() > 2) {
            int indexOfU = label.indexOf('_');

            if (indexOfU > 1) {
                String trainString = label.substring(1, indexOfU);

                try {
                    // A non-numeric segment, e.g. "Abc_1", leaves -1.
                    train = Integer.parseInt(trainString);
                } catch (NumberFormatException nfe) {
                }
            }
        }

        return train;
    }

    /**
     * Indicates if this is a Megajar build.
     * 
     * @return true if megajar build, false otherwise.
     */
    static boolean isMegajarBuild() {
        return AppBuildConfig.getInstance().isMegajar();
    }

    /**
     * Indicates if this is a production build.
     * 
     * @return true if the pool type contains "prod"
     */
    static boolean isProduction() {
        String poolType = AppBuildConfig.getInstance().getPoolType();
        // Substring match, so any pool type containing "prod", like "preprod", counts as
        // production.
        return ((poolType != null) && (poolType.indexOf("prod") >= 0));
    }
}
