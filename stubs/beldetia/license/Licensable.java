/*
 * Stand-in for the maker's licensing interface (beldetia.license.Licensable), which no registry serves.
 */
package beldetia.license;

/**
 * A product that runs only under a licence.
 */
public interface Licensable {

    boolean isLicensed();

    void setLicenseEnvironment(String env);
}
