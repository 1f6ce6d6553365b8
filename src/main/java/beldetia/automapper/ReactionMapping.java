package beldetia.automapper;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.mapper.marker.AtomIdentifier;
import com.beldetia.mapper.marker.MarkerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A reaction and the atom mapping being built on it.
 * The fused reactants and products hold the reaction's own atoms,
 * so a map number set through them is set on the reaction.
 */
class ReactionMapping {
    private RxnMolecule reaction;
    private Molecule fusedReactants;
    private Molecule fusedProducts;
    private int nextMapNumber = 1;

    /**
     * Holds the reaction and reads the map numbers present.
     * @param reaction the reaction to map
     * @param includeAgents whether the agents are mapped with the reactants
     * @throws ReactionMappingException when the present mapping is illegal
     */
    void setReaction(RxnMolecule reaction, boolean includeAgents) throws ReactionMappingException {
        this.reaction = reaction;
        fusedReactants = fuse(reaction.getReactants());
        if (includeAgents) {
            fusedReactants.fuse(fuse(reaction.getAgents()));
        }
        fusedProducts = fuse(reaction.getProducts());
        readMapping();
    }

    static Molecule fuse(Molecule[] fragments) {
        Molecule fused = new Molecule();
        for (Molecule fragment : fragments) {
            fused.fuse(fragment);
        }
        return fused;
    }

    RxnMolecule getReaction() {
        return reaction;
    }

    Molecule getFusedReactants() {
        return fusedReactants;
    }

    Molecule getFusedProducts() {
        return fusedProducts;
    }

    /**
     * Reads the map numbers now on the atoms.
     * @throws ReactionMappingException when a number stands on two atoms of one side
     */
    void readMapping() throws ReactionMappingException {
        checkSide(fusedReactants, "reactant");
        checkSide(fusedProducts, "product");
    }

    private static void checkSide(Molecule side, String sideName) throws ReactionMappingException {
        Set<Integer> numbers = new HashSet<Integer>();
        for (MolAtom atom : side.atoms()) {
            if (atom.getAtomMap() > 0 && !numbers.add(atom.getAtomMap())) {
                throw new ReactionMappingException("Illegal mapping: map number " + atom.getAtomMap()
                        + " stands on two " + sideName + " atoms");
            }
        }
    }

    /**
     * Maps the two atoms onto each other: both get the first number, from the next map number on,
     * that no atom of the reaction carries.
     */
    void setMappedAtomPair(MolAtom reactantAtom, MolAtom productAtom) {
        Set<Integer> used = new HashSet<Integer>();
        for (MolAtom atom : reaction.atoms()) {
            used.add(atom.getAtomMap());
        }
        while (used.contains(nextMapNumber)) {
            nextMapNumber++;
        }
        reactantAtom.setAtomMap(nextMapNumber);
        productAtom.setAtomMap(nextMapNumber);
    }

    /**
     * Sets where the search for a free map number starts.
     */
    void setNextMapNumber(int nextMapNumber) {
        this.nextMapNumber = nextMapNumber;
    }

    /**
     * Sets the map number of a reactant atom, 0 unmaps it.
     */
    void setReactantAtomMap(MolAtom atom, int map) {
        atom.setAtomMap(map);
    }

    /**
     * Sets the map number of a product atom, 0 unmaps it.
     */
    void setProductAtomMap(MolAtom atom, int map) {
        atom.setAtomMap(map);
    }

    /**
     * @return the atoms of the fused reactants and products
     */
    int getAtomCount() {
        return fusedReactants.getAtomCount() + fusedProducts.getAtomCount();
    }

    /**
     * @return the atoms of the fused reactants and products that have a map number
     */
    int getMappedAtomCount() {
        return getMappedAtomCount(fusedReactants) + getMappedAtomCount(fusedProducts);
    }

    static int getMappedAtomCount(Molecule molecule) {
        int count = 0;
        for (MolAtom atom : molecule.atoms()) {
            if (atom.getAtomMap() > 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Marks the bonds of the reaction centre as {@link MarkerUtil#markReactionCenter} does.
     * @return the counts of reactant bonds broken, product bonds made,
     * reactant bonds changed and product bonds changed
     */
    int[] decorateReactingCenterBonds() {
        Map<MolAtom, AtomIdentifier> map = MarkerUtil.createMap(reaction);
        List<MolBond> added = new ArrayList<MolBond>();
        List<MolBond> removed = new ArrayList<MolBond>();
        Map<MolBond, MolBond> changed = new HashMap<MolBond, MolBond>();
        MarkerUtil.collectModifiedBonds(map, reaction, added, removed, changed);
        MarkerUtil.markReactionCenter(map, reaction);
        return new int[] {removed.size(), added.size(), changed.size(), new HashSet<MolBond>(changed.values()).size()};
    }

    /**
     * @param radius the distance in bonds from the reaction centre
     * @return copies of each side's atoms within radius bonds of an atom of a broken,
     * made or changed bond, with the bonds among them
     */
    ReactionTransform getTransform(int radius) {
        List<MolBond> added = new ArrayList<MolBond>();
        List<MolBond> removed = new ArrayList<MolBond>();
        Map<MolBond, MolBond> changed = new HashMap<MolBond, MolBond>();
        MarkerUtil.collectModifiedBonds(MarkerUtil.createMap(reaction), reaction, added, removed, changed);
        removed.addAll(changed.keySet());
        added.addAll(changed.values());
        return new ReactionTransform(getSurrounding(fusedReactants, removed, radius),
                getSurrounding(fusedProducts, added, radius));
    }

    private static Molecule getSurrounding(Molecule side, List<MolBond> centre, int radius) {
        Set<MolAtom> near = new HashSet<MolAtom>();
        for (MolBond bond : centre) {
            near.add(bond.getAtom1());
            near.add(bond.getAtom2());
        }
        for (int i = 0; i < radius; i++) {
            for (MolAtom atom : new ArrayList<MolAtom>(near)) {
                near.addAll(Arrays.asList(atom.getLigands()));
            }
        }
        Molecule copy = side.cloneMolecule();
        for (int i = side.getAtomCount() - 1; i >= 0; i--) {
            if (!near.contains(side.getAtom(i))) {
                copy.removeAtom(copy.getAtom(i));
            }
        }
        return copy;
    }
}
