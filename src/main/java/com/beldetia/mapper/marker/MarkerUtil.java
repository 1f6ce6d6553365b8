/*
 * Finds the bonds a mapped reaction forms, breaks or alters, and sets flags on them. A map from
 * product atoms to AtomIdentifier values links each product atom to a reactant atom; createMap
 * builds it from atom map numbers, or the caller supplies it. collectModifiedBonds clones the
 * reactants and products and, by default, aromatizes the clones. It then runs the added, removed
 * and changed searches on the clones and translates the resulting bonds back to the caller's
 * original bonds. Within this class, markReactionCenter is the only method that writes to the
 * reaction; the comparators decide what counts as a changed bond.
 */
package com.beldetia.mapper.marker;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects and marks the bonds of a mapped reaction that were added, removed or changed.
 * Product atoms are mapped to reactant atoms through {@link AtomIdentifier}s.
 */
public class MarkerUtil {

    /**
     * Convenience entry point that derives the product-to-reactant atom map from the atom map
     * numbers stored on the reaction itself.
     */
    public static void markReactionCenter(RxnMolecule reaction) {
        markReactionCenter(createMap(reaction), reaction);
    }

    /**
     * The map keys must be product atoms of this reaction, because collectModifiedBonds looks each
     * key up among the original product atoms to find its clone.
     */
    public static void markReactionCenter(Map<MolAtom, AtomIdentifier> map, RxnMolecule reaction) {
        Map<MolBond,MolBond> bondMap = new HashMap<MolBond, MolBond>();
        List<MolBond> addedBonds = new ArrayList<MolBond>();
        List<MolBond> removedBonds = new ArrayList<MolBond>();

        // After this call all collected bonds belong to the original reaction, not to clones, so
        // the flags below land on the caller's molecules.
        MarkerUtil.collectModifiedBonds(map, reaction, addedBonds, removedBonds, bondMap);

        // added and removed bonds share one marker, changed bonds get another one
        for (MolBond bond : addedBonds) {
            // Every call passes the same second argument, so the three loops differ only in the
            // first value written.
            bond.setFlags(8192, 61440);
        }

        for (MolBond bond : removedBonds) {
            bond.setFlags(8192, 61440);
        }

        // Keys are reactant bonds and values are their product counterparts, so both sides of each
        // changed pair receive the flag.
        for (MolBond bond : bondMap.keySet()) {
            bond.setFlags(12288, 61440);
            bondMap.get(bond).setFlags(12288, 61440);
        }
    }

    /**
     * 
     * @param map AtomMap
     * @param reaction
     * @param added added bonds
     * @param removed removed bonds 
     * @param changed changed bonds
     */
    public static void collectModifiedBonds(Map<MolAtom, AtomIdentifier> map,
                                            RxnMolecule reaction,
                                            List<MolBond> added,
                                            List<MolBond> removed,
                                            Map<MolBond,MolBond> changed) {
        // Delegates with aromatization enabled, so each clone is aromatized before bonds are
        // compared.
        collectModifiedBonds(map, reaction, added, removed, changed, false);
    }

    /**
     *
     * @param map AtomMap
     * @param reaction
     * @param added added bonds
     * @param removed removed bonds
     * @param changed changed bonds
     * @param alreadyAromatized if true, the cloned reactants and products are not aromatized
     */
    public static void collectModifiedBonds(Map<MolAtom, AtomIdentifier> map,
                                            RxnMolecule reaction,
                                            List<MolBond> added,
                                            List<MolBond> removed,
                                            Map<MolBond,MolBond> changed,
                                            boolean alreadyAromatized) {
        // The searches run on clones so that aromatizing never touches the caller's molecules.
        final Molecule[] originalReactants = reaction.getReactants();
        final Molecule[] originalProducts = reaction.getProducts();

        final Molecule[] reactants = new Molecule[originalReactants.length];
        final Molecule[] products = new Molecule[originalProducts.length];

        // Maps each clone bond back to its original, which lets results found on clones be
        // reported as original bonds.
        final Map<MolBond,MolBond> cloneBondMap = new HashMap<MolBond, MolBond>();
        // Maps the opposite way, from original atom to clone, so the caller's map can be re-keyed
        // onto clone atoms.
        final Map<MolAtom,MolAtom> cloneAtomMap = new HashMap<MolAtom, MolAtom>();
        final Map<MolAtom,AtomIdentifier> cloneMap = new HashMap<MolAtom, AtomIdentifier>();

        for (int i = 0; i < originalReactants.length; i++) {
            reactants[i] = originalReactants[i].cloneMolecule();
            for (int j = 0; j < reactants[i].getBondCount(); j++) {
                // Clone and original are paired by index, so the pairing holds only if
                // cloneMolecule keeps atom and bond order.
                cloneBondMap.put(reactants[i].getBond(j), originalReactants[i].getBond(j));
            }
            for (int j = 0; j < reactants[i].getAtomCount(); j++) {
                cloneAtomMap.put(originalReactants[i].getAtom(j),reactants[i].getAtom(j));
            }
            // Aromatization happens after the pairing loops, so any bond it changes stays a key
            // that is already in cloneBondMap.
            if (!alreadyAromatized) {
                reactants[i].aromatize();
            }
        }

        for (int i = 0; i < originalProducts.length; i++) {
            products[i] = originalProducts[i].cloneMolecule();
            for (int j = 0; j < products[i].getBondCount(); j++) {
                cloneBondMap.put(products[i].getBond(j), originalProducts[i].getBond(j));
            }
            for (int j = 0; j < products[i].getAtomCount(); j++) {
                cloneAtomMap.put(originalProducts[i].getAtom(j), products[i].getAtom(j));
            }
            if (!alreadyAromatized) {
                products[i].aromatize();
            }
        }

        // Re-keys the caller's map onto clone product atoms; the AtomIdentifier values are kept
        // unchanged and are resolved later against the cloned reactant array.
        for (MolAtom atom : map.keySet()) {
            cloneMap.put(cloneAtomMap.get(atom), map.get(atom));
        }

        // The changed-bond search runs first but is independent of the other two; each search
        // reads only cloneMap and the clone arrays.
        Map<MolBond,MolBond> bondMap = collectChangedBonds(cloneMap, reactants);
        List<MolBond> addedBonds = collectAddedBonds(cloneMap, reactants, products);
        List<MolBond> removedBonds = collectRemovedBonds(cloneMap, reactants, products);

        for (MolBond bond : addedBonds) {
            added.add(cloneBondMap.get(bond));
        }

        for (MolBond bond : removedBonds) {
            removed.add(cloneBondMap.get(bond));
        }

        for (MolBond bond : bondMap.keySet()) {
            // Both the reactant bond and the product bond of each changed pair are translated back
            // to originals.
            changed.put(cloneBondMap.get(bond), cloneBondMap.get(bondMap.get(bond)));
        }
    }

    /**
     * A product bond counts as added when its two mapped reactant atoms have no bond between them.
     * A bond with exactly one mapped end also counts, unless hydrogen is involved; bonds with no
     * mapped end are ignored.
     */
    private static List<MolBond> collectAddedBonds(Map<MolAtom, AtomIdentifier> map,
                                                   Molecule[] reactants,
                                                   Molecule[] products) {
        List<MolBond> result = new ArrayList<MolBond>();
        //Reactant atoms whose hydrogen bonds were already handled
        final List<MolAtom> hydrogenHandled = new ArrayList<MolAtom>();

        for (Molecule product : products) {
            for (MolBond bond : product.getBondArray()) {
                final boolean contains1 = map.containsKey(bond.getAtom1());
                final boolean contains2 = map.containsKey(bond.getAtom2());
                // With both ends unmapped the bond cannot be traced to the reactants, so it is
                // skipped.
                if (contains1 || contains2) {
                    if (contains1 && contains2) {
                        MolAtom atom1 = map.get(bond.getAtom1()).getAtom(reactants);
                        MolAtom atom2 = map.get(bond.getAtom2()).getAtom(reactants);
                        if (atom1.getBondTo(atom2) == null ) {
                            result.add(bond);
                        }
                    } else {
                        final MolAtom productAtom = contains1 ? bond.getAtom1() : bond.getAtom2();
                        final MolAtom reactantAtom = contains1 ? map.get(bond.getAtom1()).getAtom(reactants) : map.get(bond.getAtom2()).getAtom(reactants);
                        // When hydrogen is involved, hydrogens are counted rather than traced bond
                        // by bond, because they are often unmapped or implicit.
                        if (bond.getAtom1().getAtno() == 1 || bond.getAtom2().getAtno() == 1) {
                            // Each reactant atom is handled once, even when several of its
                            // hydrogen bonds reach this branch.
                            if (!hydrogenHandled.contains(reactantAtom)) {
                                final int reactantHCount = calculateHCount(reactantAtom);
                                int productHCount = calculateHCount(productAtom);
                                // For example, a reactant carbon with 1 hydrogen and a product
                                // carbon with 3 gives i = 2, so at most two qualifying hydrogen
                                // bonds are added. Fewer are added if some of the extra hydrogens
                                // are implicit and have no bond to pick.
                                if (productHCount > reactantHCount) {
                                    int i = productHCount - reactantHCount;
                                    for (MolAtom atom : productAtom.getLigands()) {
                                        // A product hydrogen qualifies if it is unmapped, or if
                                        // its mapped reactant hydrogen was not bonded to this
                                        // reactant atom.
                                        if (atom.getAtno() == 1 &&
                                                (map.get(atom) == null ||
                                                 map.get(atom).getAtom(reactants).getBondTo(reactantAtom) == null ) ) {
                                            result.add(atom.getBondTo(productAtom));
                                            --i;
                                        }
                                        if (i == 0) {
                                            break;
                                        }
                                    }

                                }
                                hydrogenHandled.add(reactantAtom);
                            }
                        } else {
                            // A heavy-atom bond to an unmapped partner has no reactant
                            // counterpart, so it is reported as added.
                            result.add(bond);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Sums implicit hydrogens and explicit hydrogen neighbours; for example, 2 implicit hydrogens
     * plus one hydrogen ligand gives 3. Despite the parameter name it is called for product atoms
     * as well.
     */
    private static int calculateHCount(MolAtom reactantAtom) {
        int count = reactantAtom.getImplicitHcount();

        for (MolAtom ligand : reactantAtom.getLigands()) {
            if (ligand.getAtno() == 1) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Mirrors collectAddedBonds from the reactant side: a reactant bond counts as removed when
     * both product counterparts exist but are not bonded. It also counts when exactly one end
     * survives into the products, with hydrogens again compared by count.
     */
    private static List<MolBond> collectRemovedBonds(Map<MolAtom, AtomIdentifier> map,
                                                     Molecule[] reactants,
                                                     Molecule[] products) {
        List<MolBond> result = new ArrayList<MolBond>();
        final List<MolAtom> hydrogenHandled = new ArrayList<MolAtom>();

        for (int i = 0; i < reactants.length; i++) {
            Molecule reactant = reactants[i];
            for (int j = 0; j < reactant.getBondCount(); j++) {
                MolBond reactantBond = reactant.getBond(j);
                // Identifiers are built from the reactant index and the atom index, so matching
                // against map values depends on how AtomIdentifier equality treats these two
                // fields.
                AtomIdentifier atom1 = new AtomIdentifier(i,reactant.indexOf(reactantBond.getAtom1()));
                AtomIdentifier atom2 = new AtomIdentifier(i,reactant.indexOf(reactantBond.getAtom2()));
                MolAtom productAtom1 = null;
                MolAtom productAtom2 = null;
                // Scans every product atom for each bond, so the cost grows with reactant bonds
                // times product atoms; if two product atoms carry the same identifier, the last
                // one found wins.
                for (Molecule product : products) {
                    for (MolAtom productAtom : product.getAtomArray()) {
                        AtomIdentifier id = map.get(productAtom);
                        if (id != null) {
                            if (id.equals(atom1)) {
                                productAtom1 = productAtom;
                            } else if (id.equals(atom2)) {
                                productAtom2 = productAtom;
                            }
                        }
                    }
                }
                if (productAtom1 != null || productAtom2 != null) {
                    if (productAtom1 != null && productAtom2 != null) {
                        if (productAtom1.getBondTo(productAtom2) == null) {
                            result.add(reactantBond);
                        }
                    } else {
                        final MolAtom productAtom = productAtom1 == null ? productAtom2 : productAtom1;
                        if (reactantBond.getAtom2().getAtno() == 1 || reactantBond.getAtom1().getAtno() == 1) {
                            // reactantAtom is the end whose product counterpart was found, that
                            // is, the atom that survives.
                            final MolAtom reactantAtom = productAtom1 == null ? reactantBond.getAtom2() : reactantBond.getAtom1();
                            if (reactantAtom.getAtno() == 1) {
                                // A surviving reactant hydrogen has only its bond to the lost
                                // partner, so that bond is reported directly.
                                result.add(reactantAtom.getBond(0));
                            } else if (!hydrogenHandled.contains(productAtom)) {
                                final int reactantHCount = calculateHCount(reactantAtom);
                                int productHCount = calculateHCount(productAtom);
                                if (productHCount < reactantHCount) {
                                    int k = reactantHCount - productHCount;
                                    for (MolAtom atom : reactantAtom.getLigands()) {
                                        // Only reactant hydrogens that no product atom is mapped
                                        // to are taken, up to the drop in hydrogen count k.
                                        if (atom.getAtno() == 1 && !map.containsValue(new AtomIdentifier(i, reactant.indexOf(atom)))) {
                                            result.add(atom.getBondTo(reactantAtom));
                                            --k;
                                        }
                                        if (k == 0) {
                                            break;
                                        }
                                    }
                                }

                                hydrogenHandled.add(productAtom);
                            }
                        } else {
                            // A heavy-atom bond whose partner does not appear in the products is
                            // reported as removed.
                            result.add(reactantBond);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Looks only at atom pairs bonded on both sides; pairs missing a bond on either side are left
     * to the added and removed searches. Each product bond is reached from both of its atoms, but
     * the result map keeps one entry per reactant bond.
     */
    private static Map<MolBond,MolBond> collectChangedBonds(Map<MolAtom, AtomIdentifier> map,
                                                        Molecule[] reactants, Comparator<MolBond> bondComparator) {
        Map<MolBond,MolBond> result = new HashMap<MolBond, MolBond>();

        for (MolAtom productAtom1 : map.keySet()) {
            for (MolAtom productAtom2 : productAtom1.getLigands()) {
                // A neighbour without a mapping has no reactant counterpart to compare against.
                if (map.get(productAtom1)==null || map.get(productAtom2)==null){
                    continue;
                }
                MolAtom reactantAtom1 = map.get(productAtom1).getAtom(reactants);
                MolAtom reactantAtom2 = map.get(productAtom2).getAtom(reactants);

                if (reactantAtom1 == null || reactantAtom2 == null){
                    continue;
                }

                MolBond reactantBond = reactantAtom1.getBondTo(reactantAtom2);

                if (reactantBond == null) {
                    continue;
                }

                MolBond productBond = productAtom1.getBondTo(productAtom2);
                // Only the zero or nonzero result is used here, so the comparator acts as an
                // equality test.
                if (bondComparator.compare(reactantBond,productBond)!=0){
                    result.put(reactantBond, productBond);
                }
            }
        }

        return result;
    }

    /**
     * Defaults to comparing bond types only.
     */
    private static Map<MolBond, MolBond> collectChangedBonds(Map<MolAtom, AtomIdentifier> map,
                                                        Molecule[] reactants) {
        return collectChangedBonds(map, reactants, TYPE_BASED_BOND_COMPARATOR);
    }

    /**
     * Treats two bonds as equal when their types match, ignoring flags, properties and stereo.
     */
    public static final Comparator<MolBond> TYPE_BASED_BOND_COMPARATOR = new Comparator<MolBond>() {
        @Override
        public int compare(MolBond bond1, MolBond bond2) {
            if (bond1.getType() != bond2.getType()) {
                return bond1.getType() - bond2.getType();
            }
            return 0;
        }
    };

    /**
     * Treats bonds as equal only when their type, flags, properties and double-bond stereo all
     * match. Any mismatch after the type check returns -1, so only zero versus nonzero is
     * meaningful.
     */
    public static final Comparator<MolBond> COMPLETE_BOND_COMPARATOR = new Comparator<MolBond>() {
        @Override
        public int compare(MolBond bond1, MolBond bond2) {
            if (bond1.getType() != bond2.getType()) {
                return bond1.getType() - bond2.getType();
            }
            if (bond1.getFlags() != bond2.getFlags()) {
                return -1;
            }
            if (bond1.propertyCount() != bond2.propertyCount()) {
                return -1;
            }
            // Once the counts match, checking bond1's keys covers both sets; a null value on one
            // side must be null on the other.
            for (String key : bond1.propertyKeySet()) {
                if (bond1.getProperty(key) == null) {
                    if (bond2.getProperty(key) != null) {
                        return -1;
                    }
                } else {
                    if (!bond1.getProperty(key).equals(bond2.getProperty(key))) {
                        return -1;
                    }
                }
            }
            // double bond: compare cis/trans information as well
            if (bond1.getType() == MolBond.DOUBLE) {
                // canBeCT and getStereo2 are asked of each bond's own parent molecule, so the
                // bonds may come from different molecules.
                if (bond1.getParent().canBeCT(bond1) != bond2.getParent().canBeCT(bond2)) {
                    return -1;
                }
                if (bond1.getParent().getStereo2(bond1) != bond2.getParent().getStereo2(bond2)) {
                    return -1;
                }
            }
            return 0;
        }
    };

    /**
     * Links each mapped product atom to the reactant atom that carries the same atom map number.
     * Map number 0 means unmapped and is never linked.
     */
    public static Map<MolAtom, AtomIdentifier> createMap(RxnMolecule mappedMolecule) {
        int maxMap = 0;
        for (Molecule reactant : mappedMolecule.getReactants()) {
            MolAtom [] atoms = reactant.getAtomArray();
            for (int j = 0; j < atoms.length; j++) {
                maxMap = Math.max(maxMap, atoms[j].getAtomMap());
            }
        }

        // The array is indexed directly by map number. For example, reactant map numbers 1 to 5
        // give a length of 6, and slot 0 stays unused.
        final AtomIdentifier[] atomMap = new AtomIdentifier[maxMap + 1];

        for(int i = 0; i < mappedMolecule.getReactantCount(); i++) {
            Molecule reactant = mappedMolecule.getReactant(i);
            MolAtom [] atoms = reactant.getAtomArray();
            for (int j = 0; j < atoms.length; j++) {
                MolAtom atom = atoms[j];
                if (atom.getAtomMap() != 0) {
                    // If two reactant atoms share a map number, the later one overwrites the
                    // earlier.
                    atomMap[atom.getAtomMap()] = new AtomIdentifier(i, j, atom.getAtomMap());
                }
            }
        }

        Map<MolAtom, AtomIdentifier> result = new HashMap<MolAtom, AtomIdentifier>();
        for (Molecule product : mappedMolecule.getProducts()) {
            for (MolAtom atom : product.getAtomArray()) {
                // Product map numbers beyond the largest reactant number, or with no reactant atom
                // behind them, are dropped. For example, map 7 against an array of length 6 fails
                // the length check.
                if (atom.getAtomMap() != 0 && atomMap.length > atom.getAtomMap() && atomMap[atom.getAtomMap()] != null) {
                    result.put(atom, atomMap[atom.getAtomMap()]);
                }
            }
        }
        return result;
    }
}
