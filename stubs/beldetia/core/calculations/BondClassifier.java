/*
 * Stand-in for the maker's beldetia.core.calculations.BondClassifier, which no registry serves:
 * finds the ring atoms of a molecule through CDK's RingSearch, with only the members that the project calls.
 */
package beldetia.core.calculations;

import beldetia.struc.CdkConverter;
import beldetia.struc.Molecule;

import org.openscience.cdk.ringsearch.RingSearch;

/**
 * Classifies the atoms of a molecule as ring or chain atoms.
 */
public class BondClassifier {
    private RingSearch ringSearch;

    public void classify(Molecule molecule) {
        ringSearch = new RingSearch(CdkConverter.toCdk(molecule));
    }

    /**
     * @return whether atom i of the molecule last classified lies in a ring
     */
    public boolean isRingAtom(int i) {
        return ringSearch.cyclic(i);
    }
}
