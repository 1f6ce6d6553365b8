/*
 * Stand-in for the maker's beldetia.calculations.hydrogenize.Hydrogenize, which no registry serves:
 * turns explicit hydrogen atoms into implicit ones, with only the members that the project calls.
 */
package beldetia.calculations.hydrogenize;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Converts between explicit and implicit hydrogens.
 */
public class Hydrogenize {

    /**
     * Removes each explicit hydrogen atom that is bonded to one other atom, and adds it to the
     * implicit hydrogen count of that atom. The stand-in selects no hydrogens by the flags: it reads
     * none of their bits and converts every such hydrogen.
     *
     * @param molecule the molecule to change
     * @param flags the maker's option bits, not read by the stand-in
     */
    public static void convertExplicitHToImplicit(Molecule molecule, int flags) {
        for (MolAtom atom : molecule.getAtomArray()) {
            if (atom.getAtno() == 1 && atom.getBondCount() == 1) {
                MolAtom ligand = atom.getLigand(0);
                molecule.removeAtom(atom);
                ligand.setImplicitHcount(ligand.getImplicitHcount() + 1);
            }
        }
    }
}
