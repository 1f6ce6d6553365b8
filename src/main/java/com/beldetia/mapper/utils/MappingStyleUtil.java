package com.beldetia.mapper.utils;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.mapper.Mapper;
import com.beldetia.mapper.marker.MarkerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reaction components can be equipped with atom mappings as an aid for representing atom to atom transitions. 
 * This class contains the methods related to the realization of different mapping-styles. 
 *
 */
public class MappingStyleUtil {
    
    /**
     * This class represents an infinite positive integer sequence skipping
     * the initialized key values. 
     */
    private static class MapperSequence {
        /**
         * Values are stored only so that getNext can skip them. Non-positive entries never matter,
         * because getNext only returns values of 1 or more.
         */
        private final Collection<Integer> keyMaps = new HashSet<Integer>();
        private int next = 0;

        /**
         * Constructor to create the sequence.
         *
         * @param keyMaps key-mappings, which will be skipped.
         */
        public MapperSequence(final int[] keyMaps) {
            for (int i = 0; i < keyMaps.length; i++) {
                this.keyMaps.add(keyMaps[i]);
            }
        }

        /**
         * Returns next value to apply.
         *
         * @return returns next value (does not contain any
         * of the key mappings of this MapperSequence).
         */
        public int getNext() {
            // Incrementing before the check means the first value returned is at least 1. For keys
            // {1, 2, 4}, successive calls return 3, 5, 6.
            next++;
            while (keyMaps.contains(next)) {
                next++;
            }
            return next;
        }
    }
    
    /**
     * Sets reaction component atom-mapping based on the given Mapper.MappingStyle.
     * 
     * @param reaction the reaction to process
     * @param shouldBeMarked whether the reaction center should be marked first
     * @param style the mapping style to apply
     * @param templateMapping template mapping used for renumbering the atom maps
     */
    public static void appendStyle(
            final RxnMolecule reaction,
            final boolean shouldBeMarked,
            final Mapper.MappingStyle style,
            final int[] templateMapping) {
        
        // Marking uses the reaction's current mapping, so it has to run before any mapping is
        // cleared below.
        if (shouldBeMarked) {
            MarkerUtil.markReactionCenter(
                        MarkerUtil.createMap(reaction),
                        reaction);
        }
        
        // Any other style keeps every mapping and only renumbers it.
        switch (style) {
            case CHANGING:
                unmapNotMarkedAtoms(reaction, getChangingAtoms(reaction));
                break;
            case MATCHING:
                unmapNotMarkedAtoms(reaction, getMatchingAtoms(reaction));
                break;
            default:
        }
        
        // Unmapping comes first, so cleared atoms (map 0) are left out of renumbering. The boolean
        // result is ignored: on a null template or a length mismatch, the mapping stays as the
        // style step left it.
        remapByTemplate(reaction, templateMapping);
    }  

    /**
     * Removes all mappings that are not belonging to marked atoms.
     *
     * @param reaction a reaction
     * @param markedAtoms marked atoms and their pairs (valid mapping to be preserved)
     */
    protected static void unmapNotMarkedAtoms(
            final RxnMolecule reaction, 
            final Collection<MolAtom> markedAtoms) {

        // This clears the map of every atom not in the collection, including atoms that were
        // already unmapped.
        for (int i = 0; i < reaction.getAtomCount(); i++) {
            final MolAtom atom = reaction.getAtom(i);
            if (!markedAtoms.contains(atom)) {
                atom.setAtomMap(0);
            }
        }
    }

    /**
     * Creates a new list of all unbalanced atoms in the provided reaction 
     * based on their mapping.
     *
     * @param reaction A reaction for which unbalanced atoms must be identified.
     * @return A new list of unbalanced atoms.
     */
    protected static Collection<MolAtom> getOrphanAtoms(final RxnMolecule reaction) {
        
        // Each map number toggles in and out of the map, so a number survives only if it occurs an
        // odd number of times. On a third occurrence the third atom is stored. Map 0 (unmapped) is
        // never counted.
        final Map<Integer, MolAtom> orphans = new HashMap<Integer, MolAtom>();
        
        for (int i = 0; i < reaction.getAtomCount(); i++) {
            final MolAtom atom = reaction.getAtom(i);
            if (atom.getAtomMap() > 0) {
                if (orphans.containsKey(atom.getAtomMap())) {
                    orphans.remove(atom.getAtomMap());
                } else {
                    orphans.put(atom.getAtomMap(), atom);
                }
            }
        }
        
        return orphans.values();
    }
    
    /**
     * Identifies the changing atoms in the provided reaction (atoms of added, removed
     * or changed bonds, and unbalanced atoms) as an {@link java.util.Collection}.
     * 
     * @param reaction the reaction to examine
     * @return the changing atoms
     */
    protected static Collection<MolAtom> getChangingAtoms(final RxnMolecule reaction) {
        
        final Set<MolAtom> changingAtoms = new HashSet<MolAtom>();
        final Set<Integer> changingMappings = new HashSet<Integer>();
        final List<MolBond> added = new ArrayList<MolBond>();
        final List<MolBond> removed = new ArrayList<MolBond>();
        final Map<MolBond, MolBond> changed = new HashMap<MolBond, MolBond>();
        
        MarkerUtil.collectModifiedBonds(
                            MarkerUtil.createMap(reaction),
                            reaction,
                            added, 
                            removed,
                            changed);
        
        // The added list is reused to gather every modified bond. Both sides of a changed bond are
        // included.
        added.addAll(removed);
        added.addAll(changed.keySet());
        added.addAll(changed.values());
        
        // If a bond atom is unmapped, 0 enters the set, and every unmapped atom is then collected
        // below as well.
        for (MolBond molBond : added) {
            changingMappings.add(molBond.getAtom1().getAtomMap());
            changingMappings.add(molBond.getAtom2().getAtomMap());
        }
        
        // This step collects all atoms carrying a changing map number on either side of the
        // reaction, not only the atoms of the bonds themselves.
        for (int i = 0; i < reaction.getAtomCount(); i++) {
            if (changingMappings.contains(reaction.getAtom(i).getAtomMap())) {
                changingAtoms.add(reaction.getAtom(i));
            }
        }
        
        changingAtoms.addAll(getOrphanAtoms(reaction));
        return changingAtoms;
    }

    /**
     * Gives all atoms of the reaction except the unbalanced (orphan) atoms
     * as an {@link java.util.Collection}.
     *
     * @param reaction the reaction to examine
     * @return the matching atoms
     */
    protected static Collection<MolAtom> getMatchingAtoms(final RxnMolecule reaction) {

        final Set<MolAtom> matchingAtoms = new HashSet<MolAtom>(reaction.atoms());

        matchingAtoms.removeAll(getOrphanAtoms(reaction));
        return matchingAtoms;
    }

    /**
     * Remapps atoms in a reaction component based on the template.
     * 
     * Every distinct positive atom mapping of the molecule is replaced by the 
     * template value at the index of its first occurrence; if that template value 
     * is not positive, the next number not used in the template is assigned. 
     * Atoms sharing the same old mapping receive the same new mapping.
     * 
     * @param molecule Atoms in a reaction component. For convenience this 
     * is given as an instance of {@link Molecule} class. The molecule 
     * must have the same number of atoms as the templateMapping.
     * 
     * @param templateMapping Atom mapping of the reaction component according to 
     * an arbitrary template, for example, taken from the reaction. For atoms whose identifier should not be applied 
     * as a new identifier, a non-positive value is given. The length of this array must be equal 
     * to the number of atoms in the reaction component.
     *
     * @return Returns true for successful application or false denotes 
     * an incorrect input (e.g. templateMapping has different length as the
     * atom number).
     */
    private static boolean remapByTemplate(
            final Molecule molecule,
            final int[] templateMapping) {
        // The template is indexed by atom index, so its length must match the atom count exactly.
        if (molecule == null || templateMapping == null || templateMapping.length != molecule.getAtomCount()) {
            return false;
        }
        
        // Key: old mapping; Value: new mapping.
        final Map<Integer, Integer> map = new HashMap<Integer, Integer>();
        // Generates new mappings skipping the template values.
        final MapperSequence sequence = new MapperSequence(templateMapping);
        
        // Only the first occurrence of an old mapping decides its new value. Example: old maps [5,
        // 5, 7, 0] with template [3, 0, 0, 9] give [3, 3, 1, 0]. Here 5 maps to 3, and 7 takes the
        // first sequence value that is not a template value. The unmapped atom stays 0, and its
        // template value 9 is unused.
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            final int oldMapping = molecule.getAtom(i).getAtomMap();
            int newMapping = 0;
            if (oldMapping > 0) {
                if (map.containsKey(oldMapping)) {
                    newMapping = map.get(oldMapping);
                }
                else {
                    if (templateMapping[i] > 0) {
                        newMapping = templateMapping[i];
                    } else {
                        newMapping = sequence.getNext();
                    }
                   
                    map.put(oldMapping, newMapping);
                }
                // The new map is set.
                molecule.getAtom(i).setAtomMap(newMapping);
            }
        }
        
        return true;
    }
    
    /**
     * Returns the identifiers of mapped atoms in reaction component as an array.
     *
     * @param molecule reaction component
     * @return the atom mapping of each atom, indexed by atom index
     */
    public static int[] getMapping(final Molecule molecule) {
        // The result is indexed like getAtom, which is the shape remapByTemplate expects for its
        // template.
        final int[] mapping = new int[molecule.getAtomCount()];
        
        for (int i = 0; i < mapping.length; i++) {
            mapping[i] = molecule.getAtom(i).getAtomMap();
        }
        
        return mapping;
    }
}
