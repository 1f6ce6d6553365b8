/*
 * Stand-in for the maker's beldetia.struc.Molecule, which no registry serves:
 * a molecule graph with only the members that the project calls. Aromaticity, graph invariants
 * and SMILES are handed on to CDK through CdkConverter.
 */
package beldetia.struc;

import beldetia.core.util.BondTable;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.graph.GraphUtil;
import org.openscience.cdk.graph.invariant.Canon;
import org.openscience.cdk.interfaces.IAtomContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A molecule: atoms and the bonds among them, possibly in several fragments.
 */
public class Molecule extends MoleculeGraph {
    /** Aromaticity method 1: CDK's pi-bond model, rings of pi bonds only (benzene, pyridine). */
    private static final Aromaticity BASIC = new Aromaticity(ElectronDonation.piBonds(), Cycles.all());
    /** Aromaticity method 2: CDK's Daylight model, lone pairs of heteroatoms too (pyrrole, furan). */
    private static final Aromaticity GENERAL = new Aromaticity(ElectronDonation.daylight(),
            Cycles.or(Cycles.all(), Cycles.all(6)));

    private final List<MolAtom> atomList = new ArrayList<MolAtom>();
    private final List<MolBond> bondList = new ArrayList<MolBond>();

    public List<MolAtom> atoms() {
        return atomList;
    }

    List<MolBond> bonds() {
        return bondList;
    }

    @Override
    public int getAtomCount() {
        return atoms().size();
    }

    @Override
    public MolAtom getAtom(int i) {
        return atoms().get(i);
    }

    @Override
    public int getBondCount() {
        return bonds().size();
    }

    @Override
    public MolBond getBond(int i) {
        return bonds().get(i);
    }

    @Override
    public int indexOf(MolAtom atom) {
        return atoms().indexOf(atom);
    }

    public MolAtom[] getAtomArray() {
        return atoms().toArray(new MolAtom[0]);
    }

    public MolBond[] getBondArray() {
        return bonds().toArray(new MolBond[0]);
    }

    void add(MolAtom atom) {
        atomList.add(atom);
        atom.parent = this;
    }

    void add(MolBond bond) {
        bondList.add(bond);
        bond.parent = this;
        bond.getAtom1().bonds.add(bond);
        bond.getAtom2().bonds.add(bond);
    }

    /**
     * Takes in the atoms and bonds of m, the same objects, which belong to this molecule from then on.
     * m still lists them.
     */
    public void fuse(Molecule m) {
        for (MolAtom atom : m.atoms()) {
            atomList.add(atom);
            atom.parent = this;
        }
        for (MolBond bond : m.bonds()) {
            bondList.add(bond);
            bond.parent = this;
        }
    }

    /**
     * Removes the atom with its bonds.
     */
    public void removeAtom(MolAtom atom) {
        for (MolBond bond : atom.bonds) {
            bondList.remove(bond);
            bond.getOtherAtom(atom).bonds.remove(bond);
            bond.parent = null;
        }
        atom.bonds.clear();
        atomList.remove(atom);
        atom.parent = null;
    }

    /**
     * @return a deep copy, atoms and bonds in the same order, every field kept
     */
    public Molecule cloneMolecule() {
        Molecule copy = new Molecule();
        clonecopy(copy);
        return copy;
    }

    /**
     * The stand-in holds no document, so this is {@link #cloneMolecule()}.
     */
    public Molecule cloneMoleculeWithDocument() {
        return cloneMolecule();
    }

    /**
     * Makes m a deep copy of this molecule.
     */
    public void clonecopy(Molecule m) {
        m.atomList.clear();
        m.bondList.clear();
        Map<MolAtom, MolAtom> copies = new HashMap<MolAtom, MolAtom>();
        for (MolAtom atom : atoms()) {
            MolAtom copy = atom.copy();
            copies.put(atom, copy);
            m.add(copy);
        }
        for (MolBond bond : bonds()) {
            m.add(bond.copy(copies.get(bond.getAtom1()), copies.get(bond.getAtom2())));
        }
    }

    /**
     * Sets the ring bonds of aromatic rings AROMATIC, with the general model (method 2).
     */
    public void aromatize() {
        aromatize(2);
    }

    /**
     * Sets the ring bonds of aromatic rings AROMATIC.
     *
     * @param method 1 for the basic model ({@link #BASIC}), 2 for the general one ({@link #GENERAL})
     */
    public void aromatize(int method) {
        IAtomContainer container = CdkConverter.toCdk(this);
        try {
            (method == 1 ? BASIC : GENERAL).apply(container);
        } catch (CDKException e) {
            throw new IllegalStateException("Aromaticity perception failed", e);
        }
        for (int i = 0; i < getBondCount(); i++) {
            if (container.getBond(i).isAromatic()) {
                getBond(i).setType(MolBond.AROMATIC);
            }
        }
    }

    /**
     * Fills gi with graph invariants: equal for symmetry-equivalent atoms, different otherwise
     * (CDK's Canon symmetry classes).
     */
    public void getGrinv(int[] gi) {
        IAtomContainer container = CdkConverter.toCdk(this);
        long[] classes = Canon.symmetry(container, GraphUtil.toAdjList(container));
        for (int i = 0; i < classes.length; i++) {
            gi[i] = (int) classes[i];
        }
    }

    /**
     * @return the bond table of the molecule as it is now
     */
    public BondTable getBondTable() {
        return new BondTable(this);
    }

    /**
     * @param format only "smiles" is known to the stand-in
     * @return SMILES with the atom maps as :n
     */
    public String toFormat(String format) {
        checkFormat(format);
        return CdkConverter.toSmiles(this);
    }

    static void checkFormat(String format) {
        if (!"smiles".equals(format)) {
            throw new IllegalArgumentException("Unknown format: " + format);
        }
    }
}
