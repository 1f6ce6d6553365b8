/*
 * Stand-in for the maker's beldetia.struc.MoleculeGraph, which no registry serves:
 * the atoms and bonds of a structure and the stereo read in, with only the members that the project calls.
 */
package beldetia.struc;

import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.stereo.Stereocenters;

/**
 * A graph of atoms and bonds.
 */
public abstract class MoleculeGraph {

    public abstract int getAtomCount();

    public abstract MolAtom getAtom(int i);

    public abstract int getBondCount();

    public abstract MolBond getBond(int i);

    /**
     * @return the index of the atom, -1 when it is not in this graph
     */
    public abstract int indexOf(MolAtom atom);

    /**
     * @return the CIP label read in for the atom: 0 for no stereo centre, 1 for R, 2 for S
     */
    public int getChirality(int atomIndex) {
        return getAtom(atomIndex).chirality;
    }

    /**
     * @return whether the bond is a double bond that can be cis or trans, as CDK's Stereocenters finds it
     */
    public boolean canBeCT(MolBond bond) {
        if (bond.getType() != MolBond.DOUBLE) {
            return false;
        }
        IAtomContainer container = CdkConverter.toCdk(this);
        Stereocenters centres = Stereocenters.of(container);
        return centres.isStereocenter(indexOf(bond.getAtom1())) && centres.isStereocenter(indexOf(bond.getAtom2()));
    }

    /**
     * @return the CIP label read in for the double bond: 0 when not given, 1 for cis (Z), 2 for trans (E)
     */
    public int getStereo2(MolBond bond) {
        return bond.stereo;
    }
}
