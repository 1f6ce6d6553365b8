/*
 * Maps reactant atoms to product atoms by growing exactly matching substructures between the
 * smaller and the larger side of a reaction, then scoring candidate maps and writing the best one
 * back as atom map numbers. mapReaction runs map once on the whole reaction, then again on reduced
 * copies that hold only still-unmapped atoms and their mapped neighbours, shifting the
 * second-round numbers above the first. Inside map, a second ExactPartMapper built on two Snapshot
 * objects seeds MappingPath objects at pairs of matching atoms and extends each one atom by atom,
 * queuing open paths in foundPath and collecting finished ones in donePath. The resulting partial
 * maps are filtered by size, fused where compatible and scored on cloned RxnMolecule objects; the
 * input molecules are aromatized and their atom maps overwritten along the way.
 */
package com.beldetia.mapper;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.mapper.score.AddedBondPercentageScore;
import com.beldetia.mapper.score.MappingScoreGeneratorZsM;
import com.beldetia.mapper.snapshot.DefaultAtomDescriptor;
import com.beldetia.mapper.snapshot.DefaultBondDescriptor;
import com.beldetia.mapper.snapshot.Snapshot;
import com.beldetia.mapper.utils.MappingStyleUtil;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * This mapper searches for exactly matching parts of the reactant and product
 * structures to map reactions, then maps the remaining atoms in a second
 * phase.
 */
class ExactPartMapper extends ReactionMapper {

    /**
     * Snapshot that paths map from: the constructor stores here the argument with more snapshot
     * atoms, or the second argument when the first is not strictly larger.
     */
    private final Snapshot sn1;

    /**
     * Snapshot that paths map into; MappingPath targets are indexes into its atom and connection
     * arrays.
     */
    private final Snapshot sn2;

    /**
     * grinv values of the molecule behind sn1, reordered into sn1's snapshot order through
     * getOriginal.
     */
    private final int[] grinv1;

    /**
     * Atom descriptor that converts an atom into a long value using its
     * properties. Identical atoms will have the same descriptor value.
     */
    protected static class AtomDescriptor extends DefaultAtomDescriptor {
        private final boolean useMapping;

        /**
         * Added to 100 before the atomic number of unmapped atoms, so with prefix 300 an unmapped
         * carbon leads with 406 and with prefix 100 with 206.
         */
        private final int prefix;

        /**
         * Worked example without mapping: carbon, mass number 0, charge 0, three implicit
         * hydrogens, one single bond gives (0+6)*100+0 = 600, then 60020, then 600203, then
         * 60020301. The digits after the leading part always take seven places, so getAtnoFromHash
         * recovers 6 from it.
         */
        @Override
        public long getDescriptor(MolAtom atom) {
            long hash = 0;
            // mapped atoms are identified by their mapping value
            if (useMapping) {
                if (atom.getAtomMap() > 0) {
                    // Mapped atoms get a value that depends only on the map number, so two atoms
                    // with the same map are identical regardless of element; map 5 gives
                    // 1050000000.
                    return (long) ((100 + atom.getAtomMap()) * Math.pow(10, 7));
                }
                hash = 100 + prefix;
            }
            // the value is built up from the atomic number followed by the mass
            hash = (hash + atom.getAtno()) * 100 + atom.getMassno();
            // some padding added for the charge
            hash = hash * 100 + (20 + atom.getCharge());
            // implicit hydrogen count, ignored for aromatic nitrogens
            hash = hash * 10 + (atom.hasAromaticBond() && atom.getAtno() == 7 ? 0 : atom.getImplicitHcount());
            // single, double and aromatic bonds count 1, other bonds count 10
            return hash * 100 + getBondHash(atom);
        }

        /**
         * Creates a descriptor with the default prefix.
         */
        AtomDescriptor(boolean useMapping) {
            // With the default 300 every unmapped atom's leading part exceeds 400, so isMatch
            // never accepts such an atom as a seed.
            this(useMapping, 300);
        }

        /**
         * Creates a new instance setting whether this descriptor should use
         * the atom maps, also setting a prefix that is placed before the
         * atomic number of unmapped atoms.
         * 
         * @param prefix
         *            the prefix used for unmapped atoms when atom maps are used
         * @param useMapping
         *            if true the descriptor value uses the atom maps
         */
        AtomDescriptor(boolean useMapping, int prefix) {
            this.useMapping = useMapping;
            this.prefix = prefix;
        }

        /**
         * Example: an atom with two single bonds and one triple bond yields 1+1+10 = 12.
         */
        static int getBondHash(MolAtom atom) {
            int bondHash = 0;
            for (int i = 0; i < atom.getBondCount(); i++) {
                switch (atom.getBond(i).getType()) {
                    case MolBond.SINGLE:
                    case MolBond.DOUBLE:
                    case MolBond.AROMATIC:
                        bondHash++;
                        break;
                    default:
                        bondHash += 10;
                }
            }
            return bondHash;
        }

        /**
         * Drops the seven trailing digits; the result is the atomic number without mapping,
         * 100+prefix+atno for unmapped atoms with mapping, or 100+map for mapped atoms.
         */
        static int getAtnoFromHash(long hash) {
            return (int) (hash / Math.pow(10, 7));
        }
    }

    /**
     * One partial atom correspondence under construction, plus the neighbours it still has to try;
     * step clones it for every branch.
     */
    private static class MappingPath implements Cloneable {
        /**
         * Indexed by sn1 atom, holding the sn2 atom it is mapped to or -1.
         */
        int[] map;

        /**
         * Cached inverse of map, rebuilt by getReverseMap whenever isReverseMapValid is false.
         */
        private int[] reverseMap;

        /**
         * Largest sn2 index used so far; it fixes the reverse array length at maxMap+1.
         */
        private int maxMap;

        /**
         * sn1 atom most recently mapped; step(path, reverse) expands from its neighbours, so each
         * new clone grows from the atom just added.
         */
        private int lastMapped;

        private boolean isReverseMapValid = false;

        /**
         * Postponed neighbours as {sn1 atom, bond type, mapped sn1 parent}; step resumes from the
         * last entry when direct extension fails.
         */
        List<int[]> waitingForMap = new ArrayList<int[]>();

        /**
         * Every entry starts at -1, so a fresh path maps nothing until map is called.
         */
        public MappingPath(final int dataCount) {
            map = new int[dataCount];
            Arrays.fill(map, -1);
            maxMap = -1;
            lastMapped = -1;
        }

        /**
         * If an atom in destination snapshot is mapped to an atom in source
         * snapshot reverseMap[j] = i.
         * 
         * @return destination - source map array
         */
        public int[] getReverseMap() {
            // Built lazily; while nothing is mapped it returns the unset field, null, which
            // isMappingUsed avoids by checking maxMap first.
            if (!isReverseMapValid && maxMap >= 0) {
                reverseMap = new int[maxMap + 1];
                Arrays.fill(reverseMap, -1);
                for (int i = 0; i < map.length; i++) {
                    if (map[i] >= 0) {
                        reverseMap[map[i]] = i;
                    }
                }
                isReverseMapValid = true;
            }
            return reverseMap;
        }

        public int[] getMap() {
            return map;
        }

        /**
         * Adds a new mapping to the map.
         * 
         * @param index
         *            the index of source atom
         * @param mapping
         *            the corresponding index of destination atom
         * @return false if the mapping is not valid
         */
        public boolean map(final int index, final int mapping) {
            // Negative targets are refused, which lets callers pass a failed lookup straight in.
            if (mapping < 0) {
                return false;
            }
            map[index] = mapping;
            lastMapped = index;
            // Mapping an atom removes its first pending entry so it is not tried again from the
            // waiting list.
            for (int i = 0; i < waitingForMap.size(); i++) {
                if (waitingForMap.get(i)[0] == index) {
                    waitingForMap.remove(i);
                    break;
                }
            }
            // A larger target makes the cached reverse array too short, so it is marked stale;
            // otherwise the existing array is patched in place.
            if (mapping > maxMap) {
                maxMap = mapping;
                isReverseMapValid = false;
            } else if (isReverseMapValid) {
                reverseMap[mapping] = index;
            }
            return true;
        }

        /**
         * Checks if an atom of the source structure is mapped to the given
         * destination atom.
         * 
         * @param index
         *            atom index in source structure
         * @param mapping
         *            atom index in destination structure
         * @return true if the source atom is mapped to the destination atom
         */
        public boolean isUsedMapping(final int index, final int mapping) {
            return map[index] == mapping;
        }

        /**
         * Check if an atom of the source structure is already mapped.
         * 
         * @param index
         *            atom index in source structure
         * @return true if the atom of source structure is already mapped
         */
        public boolean isMapped(final int index) {
            return map[index] > -1;
        }

        /**
         * Checks if an index in destination structure is already used in
         * mapping.
         * 
         * @param mapping
         *            atom index of destination structure
         * @return true if is used as destination
         */
        public boolean isMappingUsed(final int mapping) {
            // Targets above maxMap cannot be in use, so the length check answers those without
            // indexing past the array.
            return maxMap > -1 && mapping < getReverseMap().length && getReverseMap()[mapping] > -1;
        }

        @Override
        protected MappingPath clone() {
            try {
                // map, reverseMap and the waiting list get new containers so branches do not
                // disturb each other; the int[] entries inside waitingForMap are shared.
                MappingPath clone = (MappingPath) super.clone();
                clone.map = new int[map.length];
                System.arraycopy(map, 0, clone.map, 0, map.length);
                if (reverseMap != null) {
                    clone.reverseMap = new int[reverseMap.length];
                    System.arraycopy(reverseMap, 0, clone.reverseMap, 0, reverseMap.length);
                }
                clone.maxMap = maxMap;
                clone.isReverseMapValid = isReverseMapValid;
                clone.waitingForMap = new ArrayList<int[]>();
                clone.waitingForMap.addAll(waitingForMap);
                clone.lastMapped = lastMapped;
                return clone;
            } catch (final CloneNotSupportedException e) {
                return null;
            }
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < map.length; i++) {
                builder.append(map[i]).append(' ');
            }
            builder.append('(');
            for (int[] i : waitingForMap) {
                builder.append(i[0]).append(' ');
            }
            builder.append(')');
            return builder.toString();
        }

        public void addWaitingAtom(final int[] atom) {
            // Atoms already mapped are not queued, and an entry equal element by element to a
            // queued one is not added twice.
            if (map[atom[0]] > -1) {
                return;
            }
            for (int[] waitingAtom : waitingForMap) {
                if (waitingAtom.length != atom.length) {
                    return;
                }
                boolean match = true;
                for (int i = 0; i < waitingAtom.length; i++) {
                    if (waitingAtom[i] != atom[i]) {
                        match = false;
                    }
                }
                if (match) {
                    return;
                }
            }
            waitingForMap.add(atom);
        }

        /**
         * {@inheritDoc}
         * 
         */
        @Override
        public int hashCode() {
            // Covers map, maxMap and the waiting list, matching equals; lastMapped and the reverse
            // cache are left out. The list compares its int[] entries by identity, so paths are
            // equal only when they hold the same entry objects.
            final int prime = 31;
            int result = 1;
            result = prime * result + Arrays.hashCode(map);
            result = prime * result + maxMap;
            result = prime * result + (waitingForMap == null ? 0 : waitingForMap.hashCode());
            return result;
        }

        /**
         * {@inheritDoc}
         * 
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            // foundPath.contains in step relies on this equality to avoid queuing a path twice.
            MappingPath other = (MappingPath) obj;
            if (!Arrays.equals(map, other.map)) {
                return false;
            }
            if (maxMap != other.maxMap) {
                return false;
            }
            if (waitingForMap == null) {
                if (other.waitingForMap != null) {
                    return false;
                }
            } else {
                if (!waitingForMap.equals(other.waitingForMap)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Queue of paths still to extend, consumed from the front by calculateMatches.
     */
    private final List<MappingPath> foundPath = new ArrayList<MappingPath>();

    /**
     * Finished paths; map() turns each into one candidate mapping.
     */
    private final List<MappingPath> donePath = new ArrayList<MappingPath>();

    /**
     * Number of seeds started by calculateMatches, compared with iterationLimit in map().
     */
    private int iterationCount = 0;

    private int iterationLimit = Integer.MAX_VALUE;

    /**
     * Default mapper constructor
     */
    public ExactPartMapper(final boolean keepMapping) {
        // The snapshots stay null; mapReaction goes through map(Molecule, ...), which builds its
        // own snapshot-backed instance, so these fields are not read on that path.
        sn1 = null;
        sn2 = null;
        grinv1 = null;
        this.keepMapping = keepMapping;
    }

    protected ExactPartMapper(final Snapshot sn1, final Snapshot sn2, final int[] grinv1, final int[] grinv2) {

        // Orients the pair so sn1 is the side with more snapshot atoms; with equal counts the
        // second argument becomes sn1, and grinv1 is always taken from whichever snapshot became
        // sn1.
        if (sn1.getAtoms().length > sn2.getAtoms().length) {
            this.sn1 = sn1;
            this.sn2 = sn2;
            this.grinv1 = new int[grinv1.length];
            for (int i = 0; i < grinv1.length; i++) {
                this.grinv1[i] = grinv1[sn1.getOriginal(i)];
            }
        } else {
            this.sn2 = sn1;
            this.sn1 = sn2;
            this.grinv1 = new int[grinv2.length];
            for (int i = 0; i < grinv2.length; i++) {
                this.grinv1[i] = grinv2[sn2.getOriginal(i)];
            }
        }
    }

    /**
     * Returns one array per finished path, indexed by sn1 molecule atom and holding the sn2
     * molecule atom or whatever getOriginal returns for -1.
     */
    private List<int[]> map() {
        final List<int[]> maps = new ArrayList<int[]>();
        // When more than 45 trailing descriptors of sn1 are identical the search is skipped and an
        // empty list is returned.
        if (getMaxSameAtomCount(sn1) > 45) {
            return maps;
        }
        // Large structures are limited to 100 seeds; the check below breaks once iterationCount
        // passes the limit, that is after the 101st seed.
        if (sn1.getAtoms().length > 100) {
            iterationLimit = 100;
        }
        for (int i = 0; i < sn1.getAtoms().length; i++) {
            for (int j = 0; j < sn2.getAtoms().length; j++) {
                if (isMatch(sn1.getAtoms()[i], sn2.getAtoms()[j])) {
                    // A pairing already present in a finished path is not used as a new seed.
                    if (!isAlreadyMapped(i, j, donePath)) {
                        calculateMatches(i, j);
                    }
                }
                if (iterationLimit < iterationCount) {
                    break;
                }
                // Stops as soon as there is at least one finished path and every finished path
                // maps all sn1 atoms.
                if (hasFullMapping(donePath)) {
                    break;
                }
            }
            if (iterationLimit < iterationCount) {
                break;
            }
            if (hasFullMapping(donePath)) {
                break;
            }
        }
        for (MappingPath path : donePath) {
            final int[] map = path.getMap();
            final int[] orderedMap = new int[map.length];
            for (int i = 0; i < orderedMap.length; i++) {
                // Translates both sides back from snapshot order to molecule atom order through
                // getOriginal.
                orderedMap[sn1.getOriginal(i)] = sn2.getOriginal(map[i]);
            }
            maps.add(orderedMap);
        }
        return maps;
    }

    /**
     * Seed test: equal descriptors match, otherwise only the leading parts from getAtnoFromHash
     * are compared, so two carbons with different hydrogen counts can seed a path while step later
     * demands full equality.
     */
    private static boolean isMatch(final long hash1, final long hash2) {
        final int h1 = AtomDescriptor.getAtnoFromHash(hash1);
        // Leading parts above 400 never seed; with prefix 300 an unmapped carbon gives 406 and is
        // refused, while a mapped atom with map 300 or less gives at most 400.
        if (h1 > 400) {
            return false;
        }
        if (hash1 == hash2) {
            return true;
        }
        final int h2 = AtomDescriptor.getAtnoFromHash(hash2);

        return h1 == h2;
    }

    /**
     * An empty list counts as not full, so the search never stops before the first path is
     * finished.
     */
    private static boolean hasFullMapping(final List<MappingPath> pathList) {
        for (MappingPath mappingPath : pathList) {
            for (int i = 0; i < mappingPath.map.length; i++) {
                if (!mappingPath.isMapped(i)) {
                    return false;
                }
            }
        }
        return !pathList.isEmpty();
    }

    private static boolean isAlreadyMapped(final int index, int mapping, final List<MappingPath> pathList) {
        for (MappingPath mappingPath : pathList) {
            if (mappingPath.isUsedMapping(index, mapping)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Grows every branch reachable from one seed pair to completion before returning, since
     * foundPath is drained here.
     */
    private void calculateMatches(final int atom1, final int atom2) {
        iterationCount++;
        final MappingPath path = new MappingPath(sn1.getAtoms().length);
        path.map(atom1, atom2);
        foundPath.add(path);
        while (!foundPath.isEmpty()) {
            // Taking from the front makes foundPath a FIFO queue across branches.
            MappingPath p = foundPath.remove(0);
            // When requested, the same path is expanded a second time with neighbours in reverse
            // order, which can produce branches that the first order did not.
            final boolean needReverse = step(p, false);
            if (needReverse) {
                step(p, true);
            }
        }
    }

    /**
     * Counts the run of entries at the end of the descriptor array that equal the last one; [3, 7,
     * 7, 7] gives 3, an empty array 0.
     */
    private static int getMaxSameAtomCount(final Snapshot sn) {
        if (sn.getAtoms().length == 0) {
            return 0;
        }
        long[] atoms = sn.getAtoms();
        long maxAtom = atoms[atoms.length - 1];
        int count = 0;
        boolean same = true;
        for (int i = atoms.length - 1; i >= 0 && same; i--) {
            if (atoms[i] == maxAtom) {
                count++;
            } else {
                same = false;
            }
        }
        return count;
    }

    /**
     * Extends path from its lastMapped atom and returns whether the caller should repeat with
     * reversed neighbour order.
     */
    private boolean step(final MappingPath path, final boolean reverse) {
        // Copied into an ArrayList because Arrays.asList is backed by the connection table, and
        // reversing it directly would reorder the snapshot's array.
        final List<int[]> lastMappedNeighbours = new ArrayList<int[]>(Arrays.asList(sn1.getConnectionTable()[path.lastMapped]));
        boolean canStepForward = false;
        if (reverse) {
            Collections.reverse(lastMappedNeighbours);
        }

        // A reversed pass is requested only on the first pass, when hasSameGrinv reports false,
        // more than two neighbours are unmapped and two adjacent neighbours share a carbon
        // descriptor.
        boolean needReverse = !reverse && !hasSameGrinv(lastMappedNeighbours)
                && getNotMappedNeighbourCount(path, lastMappedNeighbours) > 2 && hasCarbonDuplicates(lastMappedNeighbours);
        List<MappingPath> newSteps = new ArrayList<MappingPath>();
        for (int[] neighbour : lastMappedNeighbours) {
            if (!path.isMapped(neighbour[0])) {
                // Only the first neighbour that can be matched branches now; the remaining
                // unmapped neighbours are queued with lastMapped as parent.
                if (canStepForward) {
                    path.addWaitingAtom(new int[] {neighbour[0], neighbour[1], path.lastMapped });
                    continue;
                }
                newSteps = step(path, path.lastMapped, neighbour[0], neighbour[1]);
                canStepForward = !newSteps.isEmpty();
                foundPath.addAll(newSteps);
            }
        }
        // No neighbour could be matched: the path is finished if nothing waits, otherwise the most
        // recently queued waiting atom is tried from its own parent.
        if (!canStepForward) {
            if (path.waitingForMap.isEmpty()) {
                donePath.add(path);
                return needReverse;
            }
            final int[] nextStep = path.waitingForMap.remove(path.waitingForMap.size() - 1);
            newSteps = step(path, nextStep[2], nextStep[0], nextStep[1]);
            foundPath.addAll(newSteps);
            if (newSteps.isEmpty()) {
                if (path.waitingForMap.isEmpty()) {
                    donePath.add(path);
                } else {
                    // A path that still has waiting atoms is requeued so its remaining entries are
                    // tried on a later pass.
                    if (!foundPath.contains(path)) {
                        foundPath.add(path);
                    }
                }
            }
        } else {
            // The new clones were made before the later neighbours were queued on path, so its
            // waiting list is copied onto each of them.
            for (MappingPath mappingPath : newSteps) {
                for (int[] waitingAtom : path.waitingForMap) {
                    mappingPath.addWaitingAtom(waitingAtom);
                }
            }
        }
        return needReverse;
    }

    /**
     * Looks up grinv1 at the second element of each entry and reports whether all give one value;
     * fewer than two entries count as the same, an out-of-range element as different.
     */
    private boolean hasSameGrinv(final List<int[]> indexes) {
        if (indexes == null || indexes.size() < 2) {
            return true;
        }
        if (grinv1.length <= indexes.get(0)[1]) {
            return false;
        }
        final int grinv = grinv1[indexes.get(0)[1]];
        for (int[] neighbour : indexes) {
            if (neighbour[1] >= grinv1.length || grinv1[neighbour[1]] != grinv) {
                return false;
            }
        }
        return true;
    }

    /**
     * Example: four neighbours of which one is mapped give 3.
     */
    private static int getNotMappedNeighbourCount(final MappingPath path, final List<int[]> neighbours) {
        int count = neighbours.size();
        for (int[] neighbour : neighbours) {
            if (path.isMapped(neighbour[0])) {
                count--;
            }
        }
        return count;
    }

    /**
     * Only adjacent entries in list order are compared, so equal descriptors separated by another
     * neighbour are not detected.
     */
    private boolean hasCarbonDuplicates(final List<int[]> lastMappedNeighbours) {
        int[] prev = null;
        for (int[] neighbour : lastMappedNeighbours) {
            if (prev != null) {
                if (sn1.getAtoms()[prev[0]] == sn1.getAtoms()[neighbour[0]]
                        && AtomDescriptor.getAtnoFromHash(sn1.getAtoms()[prev[0]]) == 6) {
                    return true;
                }
            }
            prev = neighbour;
        }
        return false;
    }

    /**
     * Candidates are neighbours of the sn2 atom that parent is mapped to, joined by a compatible
     * bond, carrying exactly atom1's descriptor and not yet used as a target.
     */
    private List<MappingPath> step(final MappingPath path, final int parent, int atom1, int bondType) {
        final List<MappingPath> newSteps = new ArrayList<MappingPath>();
        final List<Integer> matches = new ArrayList<Integer>();
        final int[][] connectionList = sn2.getConnectionTable()[path.map[parent]];
        for (int i = 0; i < connectionList.length; i++) {
            final int atom2 = connectionList[i][0];
            if (isBondTypeMatch(connectionList[i][1], bondType) && sn2.getAtoms()[atom2] == sn1.getAtoms()[atom1]
                    && !path.isMappingUsed(atom2)) {
                matches.add(atom2);
                // For an atom with a single connection in sn1, the first fitting candidate is
                // taken and the scan stops, so it never branches.
                if (sn1.getConnectionTable()[atom1].length == 1) {
                    break;
                }
            }
        }
        // Keeps one clone per distinct grinv1 value among the candidates; candidates with values
        // 5, 5 and 8 yield two clones.
        final BitSet matchTable = new BitSet(grinv1.length);
        for (Integer match : matches) {
            if (!matchTable.get(grinv1[match])) {
                MappingPath newStep = path.clone();
                newStep.map(atom1, match);
                newSteps.add(newStep);
                matchTable.set(grinv1[match]);
            }
        }
        return newSteps;
    }

    // aromatic bonds match single, double and aromatic bonds
    private static boolean isBondTypeMatch(final int type1, final int type2) {
        // Example: AROMATIC against DOUBLE matches, SINGLE against DOUBLE does not, AROMATIC
        // against a triple bond does not.
        if (type1 == MolBond.AROMATIC) {
            return type2 == MolBond.SINGLE || type2 == MolBond.DOUBLE || type2 == MolBond.AROMATIC;
        } else if (type2 == MolBond.AROMATIC) {
            return type1 == MolBond.SINGLE || type1 == MolBond.DOUBLE || type1 == MolBond.AROMATIC;
        }
        return type1 == type2;
    }

    @Override
    protected boolean mapReaction(final Molecule reactants, final Molecule agents, final Molecule products) {
        // Phase one uses keepMapping as useMapping with prefix 100; if it fails, the reaction is
        // reported unmapped and phase two is skipped.
        if (!map(reactants, agents, products, keepMapping, 100)) {
            return false;
        }
        // Second-phase numbers are shifted past every existing map; with a largest map of 14, a
        // second-phase map 3 becomes 18.
        final int nextMap = Math.max(Math.max(getMaxMap(products), getMaxMap(reactants)), getMaxMap(agents)) + 1;
        /*
         * second phase: the unmapped atoms, together with their mapped
         * neighbours, are mapped again to fill up zero elements
         */
        final Molecule cloneReactant = createReducedMolecule(reactants);
        final Molecule cloneAgent = createReducedMolecule(agents);
        final Molecule cloneProduct = createReducedMolecule(products);
        // The result returned is true once phase one succeeded, whether or not this second run
        // finds a map.
        if (cloneReactant.getAtomCount() > 0 && cloneProduct.getAtomCount() > 0
                && map(cloneReactant, cloneAgent, cloneProduct, true, 300)) {
            mapByTemplate(reactants, cloneReactant, nextMap);
            mapByTemplate(agents, cloneAgent, nextMap);
            mapByTemplate(products, cloneProduct, nextMap);
        }
        return true;
    }

    /**
     * Copies maps from the reduced copy to the full molecule, adding shift; only atoms with a
     * positive map and an extra label are copied.
     */
    private static void mapByTemplate(final Molecule toMap, final Molecule reaction, final int shift) {
        for (int i = 0; i < reaction.getAtomCount(); i++) {
            final MolAtom cloneAtom = reaction.getAtom(i);
            if (cloneAtom.getAtomMap() > 0 && cloneAtom.getExtraLabel() != null) {
                // The label holds the atom's index in the unreduced molecule, set by
                // createReducedMolecule before any atom was removed.
                final MolAtom origAtom = toMap.getAtom(Integer.valueOf(cloneAtom.getExtraLabel()));
                origAtom.setAtomMap(cloneAtom.getAtomMap() + shift);
            }
        }

    }

    /**
     * Example: in a chain A(mapped)-B(unmapped)-C(mapped)-D(mapped), A, B and C stay and D is
     * removed, since only mapped ligands of unmapped atoms are kept.
     */
    private static Molecule createReducedMolecule(final Molecule molecule) {
        final Molecule cloneMol = molecule.cloneMoleculeWithDocument();
        final List<MolAtom> toDelete = new ArrayList<MolAtom>();
        for (int i = 0; i < cloneMol.getAtomCount(); i++) {
            final MolAtom atom = cloneMol.getAtom(i);
            if (atom.getAtomMap() != 0) {
                toDelete.add(atom);
            } else {
                // Indexes are recorded before any removal, so they still refer to the original
                // molecule's atom order.
                atom.setExtraLabel(String.valueOf(i));
            }
        }
        for (int i = 0; i < cloneMol.getAtomCount(); i++) {
            final MolAtom atom = cloneMol.getAtom(i);
            if (atom.getAtomMap() == 0) {
                for (MolAtom ligand : atom.getLigands()) {
                    if (ligand.getAtomMap() > 0) {
                        toDelete.remove(ligand);
                    }
                }
            }
        }
        for (MolAtom molAtom : toDelete) {
            cloneMol.removeAtom(molAtom);
        }
        return cloneMol;
    }

    /**
     * Returns 0 for a molecule without atoms or without positive maps.
     */
    private static int getMaxMap(final Molecule molecule) {
        int maxMap = 0;
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            int atomMap = molecule.getAtom(i).getAtomMap();
            if (atomMap > maxMap) {
                maxMap = atomMap;
            }
        }
        return maxMap;
    }

    /**
     * Returns true when maps were written; when no candidate passes and keepMapping is set, the
     * original maps are restored and true is returned as well.
     */
    protected boolean map(final Molecule reactants, final Molecule agents, final Molecule products,
            final boolean useMapping, final int prefix) {
        final int[][] mapping = new int[2][];
        // Without mapping every existing map, agents included, is cleared so descriptors ignore
        // earlier numbers.
        if (!useMapping) {
            for (int i = 0; i < reactants.getAtomCount(); i++) {
                reactants.getAtom(i).setAtomMap(0);
            }
            for (int i = 0; i < agents.getAtomCount(); i++) {
                agents.getAtom(i).setAtomMap(0);
            }
            for (int i = 0; i < products.getAtomCount(); i++) {
                products.getAtom(i).setAtomMap(0);
            }
        } else {
            // Current maps are saved so they can be restored or renumbered by mapByTemplate at the
            // end.
            mapping[0] = MappingStyleUtil.getMapping(reactants);
            mapping[1] = MappingStyleUtil.getMapping(products);
        }
        final Molecule smaller = reactants.getAtomCount() < products.getAtomCount() ? reactants : products;
        final Molecule bigger = reactants.getAtomCount() < products.getAtomCount() ? products : reactants;
        // too large structures are not mapped
        if (smaller.getAtomCount() > 200) {
            return false;
        }
        // Both molecules are aromatized before the grinv arrays and snapshots are built from them.
        smaller.aromatize();
        bigger.aromatize();
        final int[] grs = new int[smaller.getAtomCount()];
        final int[] grb = new int[bigger.getAtomCount()];
        smaller.getGrinv(grs);
        bigger.getGrinv(grb);
        // smaller goes first, and the constructor makes the larger snapshot sn1, so each returned
        // array is indexed by atoms of bigger.
        final ExactPartMapper mapper = new ExactPartMapper(new Snapshot(smaller, new AtomDescriptor(useMapping, prefix),
                new DefaultBondDescriptor()), new Snapshot(bigger, new AtomDescriptor(useMapping, prefix),
                new DefaultBondDescriptor()), grs, grb);
        // Numbers the smaller side 1..n; a bigger atom later receives match+1, so match[4] = 2
        // gives bigger atom 4 the same number 3 as smaller atom 2.
        for (int i = 0; i < smaller.getAtomCount(); i++) {
            smaller.getAtom(i).setAtomMap(i + 1);
        }
        RxnMolecule maxMol = null;
        double maxScore = -1;
        double maxNotMatch = 0;
        List<int[]> matches = mapper.map();
        // Minimum size is a fifth of the smaller side but at least 2, or 1 when that side has
        // under 10 atoms and fewer than 5 matches; 30 atoms give 6.
        removeDuplicatesAndSmallMatches(
                matches,
                Math.max(smaller.getAtomCount() / 5, smaller.getAtomCount() < 10 && matches.size() < 5 ? 1
                        : 2));
        filterRelevants(matches, 3);
        // now matches contains the most relevant maps
        final int limit = matches.size();
        // limit is taken first, so fused arrays appended by fuseSeparatedParts are never used as a
        // base, though later calls still read them as partners.
        for (int i = 0; i < limit; i++) {
            fuseSeparatedParts(matches, i);
        }
        // More than 1000 candidates are cut down to those with the fewest unmapped atoms.
        if (matches.size() > 1000) {
            matches = getBiggestMappings(matches);
        }

        removeDuplicatesAndSmallMatches(matches, Math.max(smaller.getAtomCount() / 3, 2));
        filterRelevants(matches, 5);
        for (int[] match : matches) {
            int mapped = 0;
            for (int i = 0; i < bigger.getAtomCount() && i < match.length; i++) {
                // Unmapped entries of -1 become map 0.
                bigger.getAtom(i).setAtomMap(match[i] + 1);
                if (match[i] > -1) {
                    mapped++;
                }
            }
            // Example: 4 of 10 smaller atoms matched gives 0.6.
            final double notMatched = 1 - (double) mapped / smaller.getAtomCount();
            final RxnMolecule rxn = new RxnMolecule();
            rxn.addComponent(reactants.cloneMolecule(), 0);
            rxn.addComponent(products.cloneMolecule(), 1);
            final double score = getScore(rxn);
            // A higher score wins only while under 70% of the smaller side is unmatched; 3 of 10
            // matched gives 0.7 and is refused. On a tie the less unmatched candidate wins.
            if ((score > maxScore && notMatched < 0.7) || (score == maxScore && notMatched < maxNotMatch)) {
                maxMol = rxn;
                maxScore = score;
                maxNotMatch = notMatched;
            }
        }
        if (maxMol == null) {
            if (keepMapping) {
                for (int i = 0; i < mapping[0].length; i++) {
                    reactants.getAtom(i).setAtomMap(mapping[0][i]);
                }
                for (int i = 0; i < mapping[1].length; i++) {
                    products.getAtom(i).setAtomMap(mapping[1][i]);
                }
            }
            // Without an accepted candidate the result equals keepMapping, after the saved maps
            // have been put back.
            return keepMapping;
        }

        int map = 0;
        // Groups maxMol atoms by map number; a number held by only one atom has no partner and is
        // cleared to 0.
        final HashMap<Integer, List<MolAtom>> atomsByMap = new HashMap<Integer, List<MolAtom>>();
        for (int i = 0; i < maxMol.getAtomCount(); i++) {
            map = maxMol.getAtom(i).getAtomMap();
            List<MolAtom> atomList = atomsByMap.get(map);
            if (atomList == null) {
                atomList = new ArrayList<MolAtom>();
                atomList.add(maxMol.getAtom(i));
                atomsByMap.put(map, atomList);
            } else {
                atomList.add(maxMol.getAtom(i));
            }
        }
        map = 0;
        for (Integer key : atomsByMap.keySet()) {
            final List<MolAtom> atomList = atomsByMap.get(key);
            if (atomList.size() == 1) {
                atomList.get(0).setAtomMap(0);
            }
            // map ends as the largest number seen, including numbers just cleared, and is the base
            // for new numbers in mapByTemplate.
            if (map < key) {
                map = key;
            }
        }
        // Scales the score by the matched fraction; a score of 0.5 with 0.4 unmatched gives 0.3.
        maxScore = getScore(maxMol) * (1 - maxNotMatch);
        // Accepted when mappings are kept, the scaled score exceeds 0.2 or the smaller side has
        // under 5 atoms.
        final boolean success = keepMapping || maxScore > 0.2 || smaller.getAtomCount() < 5;
        if (success) {
            final Map<Integer, Integer> usedMaps = new HashMap<Integer, Integer>();
            // usedMaps is shared by both calls, so a reactant and product atom with the same saved
            // map receive the same new number.
            map = mapByTemplate(reactants, maxMol.getReactant(0), useMapping, map, usedMaps, mapping[0]);
            map = mapByTemplate(products, maxMol.getProduct(0), useMapping, map, usedMaps, mapping[1]);
        }
        return success;
    }

    /**
     * Copies template maps atom by atom by index; when keepMapping is set, an atom with template
     * map 0 and a positive saved map gets a number above maxMap, so saved map 7 with max 12
     * becomes 13 on both sides.
     */
    private static int mapByTemplate(final Molecule toMap, final Molecule template, final boolean keepMapping,
            final int maxMap, final Map<Integer, Integer> usedMaps, final int[] origMapping) {
        int max = maxMap;
        int newMap;
        int orig;
        for (int i = 0; i < template.getAtomCount(); i++) {
            newMap = template.getAtom(i).getAtomMap();
            orig = keepMapping ? origMapping[i] : 0;
            if (keepMapping && newMap == 0 && orig > 0) {
                if (usedMaps.containsKey(orig)) {
                    newMap = usedMaps.get(orig);
                } else {
                    max++;
                    newMap = max;
                    usedMaps.put(orig, newMap);
                }
            }
            toMap.getAtom(i).setAtomMap(newMap);
        }
        return max;
    }

    /**
     * Drops arrays with fewer than lowerLimit mapped entries, then removes arrays with equal
     * content.
     */
    private static void removeDuplicatesAndSmallMatches(final List<int[]> mappingList, final int lowerLimit) {
        for (int i = 0; i < mappingList.size(); i++) {
            if (getMatchCount(mappingList.get(i)) < lowerLimit) {
                mappingList.remove(i--);
            }
        }
        // IntBuffer equality compares contents, and the LinkedHashSet keeps the first occurrence
        // in input order; array() hands back the wrapped arrays themselves.
        final LinkedHashSet<IntBuffer> hash = new LinkedHashSet<IntBuffer>();
        for (int[] mapping : mappingList) {
            hash.add(IntBuffer.wrap(mapping));
        }
        mappingList.clear();
        for (IntBuffer mapping : hash) {
            mappingList.add(mapping.array());
        }
    }

    /**
     * Keeps for each atom index only the largest mappings that map the atom.
     * 
     * @param mappings
     *            the mappings to filter
     * @param limit
     *            the number of mappings kept for each atom index
     */
    private static void filterRelevants(final List<int[]> mappings, final int limit) {
        // Every array is assumed to have the first one's length, as the arrays from map() do.
        if (mappings == null || mappings.isEmpty()) {
            return;
        }

        final List[] mappingsByIndexes = new List[mappings.get(0).length];
        for (int i = 0; i < mappingsByIndexes.length; i++) {
            mappingsByIndexes[i] = new ArrayList<int[]>();
        }
        for (int[] mapping : mappings) {

            for (int index = 0; index < mapping.length; index++) {
                if (mapping[index] != -1) {
                    mappingsByIndexes[index].add(mapping);
                }
            }
        }

        for (int i = 0; i < mappingsByIndexes.length; i++) {
            // Sorts each index's list by descending mapped count; Collections.sort is stable, so
            // ties keep their order.
            Collections.sort(mappingsByIndexes[i], new Comparator<int[]>() {

                @Override
                public int compare(final int[] o1, final int[] o2) {
                    int c1 = 0;
                    for (int j = 0; j < o1.length; j++) {
                        if (o1[j] != -1) {
                            c1++;
                        }
                    }
                    int c2 = 0;
                    for (int j = 0; j < o2.length; j++) {
                        if (o2[j] != -1) {
                            c2++;
                        }
                    }
                    return c2 - c1;
                }

            });
        }
        mappings.clear();
        for (int i = 0; i < mappingsByIndexes.length; i++) {
            for (int j = 0; j < mappingsByIndexes[i].size() && j < limit; j++) {
                final int[] m = (int[]) mappingsByIndexes[i].get(j);
                // contains compares arrays by identity, which suffices because the same mapping
                // appears in several index lists as one object.
                if (!mappings.contains(m)) {
                    mappings.add(m);
                }
            }

        }
    }

    /**
     * Counts entries of 0 or more, that is mapped atoms.
     */
    private static int getMatchCount(final int[] mappingList) {
        int matchCount = 0;
        for (int j = 0; j < mappingList.length; j++) {
            if (mappingList[j] > -1) {
                matchCount++;
            }
        }
        return matchCount;
    }

    /**
     * Keeps every array whose unmapped count equals the minimum, so ties all survive.
     */
    private static List<int[]> getBiggestMappings(final List<int[]> mappingList) {
        final List<int[]> list = new ArrayList<int[]>();
        final int[] mapCount = new int[mappingList.size()];
        int min = Integer.MAX_VALUE;
        for (int i = 0; i < mapCount.length; i++) {
            mapCount[i] = getUnmappedAtomCount(mappingList.get(i));
            if (min > mapCount[i]) {
                min = mapCount[i];
            }
        }
        for (int i = 0; i < mapCount.length; i++) {
            if (mapCount[i] == min) {
                list.add(mappingList.get(i));
            }
        }
        return list;
    }

    private static int getUnmappedAtomCount(final int[] map) {
        int count = 0;
        for (int o : map) {
            if (o == -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Appends to the list the merge of the mapping at index with each later one, when neither
     * conflicts on an atom or reuses a target and both contribute.
     */
    private static void fuseSeparatedParts(final List<int[]> mappingList, final int index) {
        final int originalLength = mappingList.size();
        final int[] map = mappingList.get(index);
        final int[] reverse = new int[map.length];
        boolean valid = true;
        for (int i = index + 1; i < originalLength; i++) {
            Arrays.fill(reverse, -1);
            valid = true;
            final int[] fused = new int[map.length];
            final int[] map2 = mappingList.get(i);
            boolean fromMap = false;
            boolean fromMap2 = false;
            for (int j = 0; j < fused.length && valid; j++) {
                // Example: [0, -1, -1] and [-1, -1, 2] fuse to [0, -1, 2]; [0, -1] and [-1, 0]
                // fail because target 0 would be used twice.
                if (map[j] == map2[j] || (map2[j] == -1 && reverse[map[j]] == -1)) {
                    fused[j] = map[j];
                    fromMap = true;
                    if (map[j] > -1) {
                        reverse[map[j]] = j;
                    }
                } else if (map[j] == -1 && reverse[map2[j]] == -1) {
                    fused[j] = map2[j];
                    fromMap2 = true;
                    reverse[map2[j]] = j;
                } else {
                    valid = false;
                }
            }
            // fromMap2 requires the partner to add at least one entry, so a partner that only
            // agrees adds nothing new.
            if (valid && fromMap && fromMap2) {
                mappingList.add(fused);
            }
        }
    }

    /**
     * The two scores are multiplied, so a zero from either one gives the candidate a zero score.
     */
    private static double getScore(final RxnMolecule reaction) {
        return new MappingScoreGeneratorZsM().score(reaction) * new AddedBondPercentageScore().score(reaction);
    }

}
