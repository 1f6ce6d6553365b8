/*
 * Stand-in for the maker's beldetia.struc.MolAtom, which no registry serves:
 * an atom of a molecule graph, with only the members that the project calls.
 */
package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

/**
 * An atom: its element, isotope, charge, implicit hydrogens, atom map and the bonds that join it.
 */
public class MolAtom {
    private final int atno;
    int massno;
    int charge;
    private int implicitHcount;
    private int atomMap;
    private String extraLabel;
    /** The CIP label read in: 0 for none, 1 for R, 2 for S. */
    int chirality;
    final List<MolBond> bonds = new ArrayList<MolBond>();
    MoleculeGraph parent;

    public MolAtom(int atno) {
        this.atno = atno;
    }

    public int getAtno() {
        return atno;
    }

    /**
     * @return the mass number, 0 for the natural isotope mix
     */
    public int getMassno() {
        return massno;
    }

    public int getCharge() {
        return charge;
    }

    public int getImplicitHcount() {
        return implicitHcount;
    }

    public void setImplicitHcount(int count) {
        this.implicitHcount = count;
    }

    /**
     * @return the atom map number, 0 when unmapped
     */
    public int getAtomMap() {
        return atomMap;
    }

    public void setAtomMap(int map) {
        this.atomMap = map;
    }

    public String getExtraLabel() {
        return extraLabel;
    }

    public void setExtraLabel(String label) {
        this.extraLabel = label;
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    /**
     * @return the other atom of bond i
     */
    public MolAtom getLigand(int i) {
        return bonds.get(i).getOtherAtom(this);
    }

    /**
     * @return the neighbours, in bond order
     */
    public MolAtom[] getLigands() {
        MolAtom[] ligands = new MolAtom[bonds.size()];
        for (int i = 0; i < ligands.length; i++) {
            ligands[i] = getLigand(i);
        }
        return ligands;
    }

    /**
     * @return the bond between this atom and the other one, null when they are not bonded
     */
    public MolBond getBondTo(MolAtom other) {
        for (MolBond bond : bonds) {
            if (bond.getOtherAtom(this) == other) {
                return bond;
            }
        }
        return null;
    }

    public boolean hasAromaticBond() {
        for (MolBond bond : bonds) {
            if (bond.getType() == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true for an atom of a chemical element
     */
    public boolean isMappable() {
        return atno >= 1 && atno <= 118;
    }

    /**
     * @return the graph that holds this atom, null for a free atom
     */
    public MoleculeGraph getParent() {
        return parent;
    }

    /** A free copy of this atom with every field but its bonds. */
    MolAtom copy() {
        MolAtom copy = new MolAtom(atno);
        copy.massno = massno;
        copy.charge = charge;
        copy.implicitHcount = implicitHcount;
        copy.atomMap = atomMap;
        copy.extraLabel = extraLabel;
        copy.chirality = chirality;
        return copy;
    }
}
