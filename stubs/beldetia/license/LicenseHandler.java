/*
 * Stand-in for the maker's licence check (beldetia.license.LicenseHandler), which no registry serves.
 * The licence stays in force: this stand-in refuses every product, and no key, setting or date lets one pass.
 */
package beldetia.license;

/**
 * Checks the licences of products; the stand-in has none to grant.
 */
public final class LicenseHandler {
    private static final LicenseHandler INSTANCE = new LicenseHandler();

    private LicenseHandler() {
    }

    public static LicenseHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Refuses the product.
     *
     * @throws SecurityException always, naming the product
     */
    public void checkLicense(String product, String environment) {
        throw new SecurityException("No valid licence for " + product);
    }

    /**
     * @return false: no product is licensed
     */
    public boolean isLicensed(String product, String environment) {
        return false;
    }
}
