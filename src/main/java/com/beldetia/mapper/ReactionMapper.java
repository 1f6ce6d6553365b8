package com.beldetia.mapper;

import beldetia.license.Licensable;
import beldetia.license.LicenseHandler;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.mapper.utils.MappingStyleUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * An abstract implementation of a reaction mapper which implements key functionallity
 * for easy, comfortable mapper development.
 * <p/>
 * Override the abstract mapReaction() method, which provides the scheme as three separate fused fragments.
 * At the end of mapReaction() set the atommap-s between the atoms of reactants, agents and products.
 */
public abstract class ReactionMapper implements Mapper<RxnMolecule>, Licensable {

    private String licenseEnvironment;

    /**
     * Whether to mark the mapping result.
     */
    protected boolean mark = false;

    /**
     * The applied mapping style
     */
    protected MappingStyle mappingStyle = MappingStyle.COMPLETE;

    /**
     * Whether to keep the original mapping.
     */
    protected boolean keepMapping = true;

    /**
     * Time limit in milliseconds.
     */
    protected long timeLimitMilliseconds = Long.MAX_VALUE;

    /**
     * Maps all atoms in the fused fragments (reactants, agents, products) between each other
     *
     * @param reactants Fused reactants
     * @param agents    Fused agents
     * @param products  Fused products
     * @return true if the mapping succeeded
     */
    protected abstract boolean mapReaction(Molecule reactants, Molecule agents, Molecule products);

    /**
     * Checks the license, maps a clone of the reaction and copies the atom maps back
     */
    @Override
    public final boolean map(RxnMolecule reaction) {
        // The license is checked on every call, before any work.
        LicenseHandler.getInstance().checkLicense(getProductName(), licenseEnvironment);
        // The original maps are captured before mapping only when they are to be kept; appendStyle
        // receives null otherwise.
        int[] templateMapping = keepMapping ? MappingStyleUtil.getMapping(reaction) : null;
        // mapReaction works on a clone, so reaction is left as it was if it fails.
        RxnMolecule clone = reaction.clone();

        // Clone atom to original atom by index, used to copy the maps back.
        Map<MolAtom, MolAtom> atomCache = new HashMap<MolAtom, MolAtom>();
        for (int i = 0; i < reaction.getAtomCount(); i++) {
            atomCache.put(clone.getAtom(i), reaction.getAtom(i));
        }

        // Each role is fused into one molecule; a role with no components yields an empty
        // molecule. The copy below reads maps from the clone's atoms, so it relies on fusing
        // keeping those atom objects.
        if (mapReaction(fuse(clone.getReactants()), fuse(clone.getAgents()), fuse(clone.getProducts()))) {
            for (int i = 0; i < clone.getAtomCount(); i++) {
                atomCache.get(clone.getAtom(i)).setAtomMap(clone.getAtom(i).getAtomMap());
            }
            MappingStyleUtil.appendStyle(reaction, mark, mappingStyle, templateMapping);
            return true;
        }
        return false;
    }

    protected static Molecule fuse(Molecule[] fragments) {
        Molecule fused = new Molecule();
        for (Molecule fragment : fragments) {
            fused.fuse(fragment);
        }
        return fused;
    }


    @Override
    public void setMarkBonds(boolean markResult) {
        this.mark = markResult;
    }

    @Override
    public void setMappingStyle(MappingStyle style) {
        this.mappingStyle = style;
    }

    @Override
    public void setKeepMapping(boolean keepMapping) {
        this.keepMapping = keepMapping;
    }

    public final boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed(getProductName(), licenseEnvironment);
    }

    /**
     * Sets the environment where the mapper will be used
     * in order to verify license
     *
     * @param env the full environment string
     * @see LicenseHandler#isLicensed(String, String)
     */
    public void setLicenseEnvironment(final String env) {
        this.licenseEnvironment = env;
    }

    /**
     * Returns the Beldetia Licensing product name.
     */
    protected final String getProductName() {
        // The same name is used for checkLicense and isLicensed.
        return "Automapper";
    }

    @Override
    public void setTimeLimit(long timeLimitMilliseconds) {
        // -1 means no limit; any other value is stored as is.
        this.timeLimitMilliseconds = timeLimitMilliseconds != -1 ? timeLimitMilliseconds : Long.MAX_VALUE;
    }
}
