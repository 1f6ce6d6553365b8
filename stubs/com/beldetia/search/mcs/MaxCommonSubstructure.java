/*
 * Stand-in for the maker's maximum common substructure search (com.beldetia.search.mcs), which no
 * registry serves. The search itself is handed on to CDK's UniversalIsomorphismTester, a clique search
 * on the bond-compatibility graph of the two molecules.
 */
package com.beldetia.search.mcs;

import beldetia.struc.CdkConverter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.isomorphism.UniversalIsomorphismTester;
import org.openscience.cdk.isomorphism.matchers.IQueryAtom;
import org.openscience.cdk.isomorphism.matchers.IQueryAtomContainer;
import org.openscience.cdk.isomorphism.matchers.IQueryBond;
import org.openscience.cdk.isomorphism.mcss.RMap;
import org.openscience.cdk.silent.Atom;
import org.openscience.cdk.silent.AtomContainer;
import org.openscience.cdk.silent.Bond;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;

/**
 * Finds the largest connected common substructures of a query and a target molecule: each result
 * matches as many atoms as the first.
 */
public class MaxCommonSubstructure {
    private final McsSearchOptions options;
    private Molecule query;
    private Molecule target;
    private long timeLimitMilliseconds = Long.MAX_VALUE;
    private SearchMode searchMode = SearchMode.NORMAL;
    private List<int[]> results;
    private int nextIndex;

    private MaxCommonSubstructure(McsSearchOptions options) {
        this.options = options;
    }

    public static MaxCommonSubstructure newInstance(McsSearchOptions options) {
        return new MaxCommonSubstructure(options);
    }

    public void setMolecules(Molecule query, Molecule target) {
        this.query = query;
        this.target = target;
        results = null;
    }

    /**
     * Bounds the search; when it runs out, the results found so far stand. Long.MAX_VALUE means no limit.
     */
    public void setTimeLimit(long timeLimitMilliseconds) {
        this.timeLimitMilliseconds = timeLimitMilliseconds;
    }

    public void setSearchMode(SearchMode searchMode) {
        this.searchMode = searchMode;
    }

    /**
     * @return the next result, or a mapping of all -1 when none is left
     */
    public McsSearchResult nextResult() {
        search();
        if (nextIndex < results.size()) {
            return new McsSearchResult(results.get(nextIndex++));
        }
        int[] none = new int[query.getAtomCount()];
        Arrays.fill(none, -1);
        return new McsSearchResult(none);
    }

    /**
     * @return whether one more result is left
     */
    public boolean hasNextResult() {
        search();
        return nextIndex < results.size();
    }

    private void search() {
        if (results != null) {
            return;
        }
        // unless order sensitive, the smaller molecule is searched in the larger one, whichever was set first
        boolean swap = !options.orderSensitive && (target.getAtomCount() < query.getAtomCount()
                || target.getAtomCount() == query.getAtomCount() && target.getBondCount() < query.getBondCount());
        IAtomContainer searched = CdkConverter.toCdk(swap ? query : target);
        IAtomContainer pattern = toQuery(swap ? target : query);
        UniversalIsomorphismTester tester = new UniversalIsomorphismTester();
        tester.setTimeout(timeLimitMilliseconds == Long.MAX_VALUE ? -1 : timeLimitMilliseconds);
        List<List<RMap>> solutions;
        try {
            solutions = tester.search(searched, pattern, new BitSet(), new BitSet(), true, false);
        } catch (CDKException e) {
            throw new IllegalStateException("MCS search failed", e);
        }
        results = new ArrayList<int[]>();
        for (List<RMap> solution : solutions) {
            List<RMap> atomPairs = pattern.getAtomCount() == 1 ? solution : toAtomPairs(solution, searched, pattern);
            int[] mapping = new int[query.getAtomCount()];
            Arrays.fill(mapping, -1);
            boolean[] used = new boolean[target.getAtomCount()];
            int count = 0;
            for (RMap pair : atomPairs) {
                int queryAtom = swap ? pair.getId1() : pair.getId2();
                int targetAtom = swap ? pair.getId2() : pair.getId1();
                if (mapping[queryAtom] == -1 && !used[targetAtom]) {
                    mapping[queryAtom] = targetAtom;
                    used[targetAtom] = true;
                    count++;
                }
            }
            // each solution is one connected piece
            if (count > 0 && count >= options.minFragmentSize) {
                results.add(mapping);
            }
        }
        Collections.sort(results, (m1, m2) -> matchCount(m2) - matchCount(m1));
        int maxCount = results.isEmpty() ? 0 : matchCount(results.get(0));
        results.removeIf(mapping -> matchCount(mapping) < maxCount);
        if (searchMode == SearchMode.FAST && results.size() > 1) {
            results = results.subList(0, 1);
        }
        nextIndex = 0;
    }

    /** The atom pairs of a bond mapping; CDK's conversion needs two bonds or more to orient them. */
    private static List<RMap> toAtomPairs(List<RMap> bondPairs, IAtomContainer searched, IAtomContainer pattern) {
        if (bondPairs.size() != 1) {
            return UniversalIsomorphismTester.makeAtomsMapOfBondsMap(bondPairs, searched, pattern);
        }
        IBond bond = searched.getBond(bondPairs.get(0).getId1());
        IBond queryBond = pattern.getBond(bondPairs.get(0).getId2());
        boolean straight = ((IQueryAtom) queryBond.getBegin()).matches(bond.getBegin())
                && ((IQueryAtom) queryBond.getEnd()).matches(bond.getEnd());
        IAtom first = straight ? bond.getBegin() : bond.getEnd();
        IAtom second = straight ? bond.getEnd() : bond.getBegin();
        return Arrays.asList(new RMap(first.getIndex(), queryBond.getBegin().getIndex()),
                new RMap(second.getIndex(), queryBond.getEnd().getIndex()));
    }

    private static int matchCount(int[] mapping) {
        int count = 0;
        for (int target : mapping) {
            if (target != -1) {
                count++;
            }
        }
        return count;
    }

    private IAtomContainer toQuery(Molecule molecule) {
        IAtomContainer container = new QueryContainer();
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            container.addAtom(new QueryAtom(molecule.getAtom(i)));
        }
        for (int i = 0; i < molecule.getBondCount(); i++) {
            MolBond bond = molecule.getBond(i);
            container.addBond(new QueryBond(container.getAtom(molecule.indexOf(bond.getAtom1())),
                    container.getAtom(molecule.indexOf(bond.getAtom2())), bond.getType()));
        }
        return container;
    }

    private static final class QueryContainer extends AtomContainer implements IQueryAtomContainer {
    }

    /** An atom of the query side, matched by the options. */
    private final class QueryAtom extends Atom implements IQueryAtom {
        private final MolAtom atom;

        QueryAtom(MolAtom atom) {
            super(atom.getAtno());
            this.atom = atom;
        }

        @Override
        public boolean matches(IAtom other) {
            return (!options.atomTypeMatching || other.getAtomicNumber() == atom.getAtno())
                    && (!options.chargeMatching || other.getFormalCharge() == atom.getCharge())
                    && (!options.atomMapMatching || atom.getAtomMap() == 0 || other.getMapIdx() == 0
                            || other.getMapIdx() == atom.getAtomMap());
        }
    }

    /** A bond of the query side, matched by the options. */
    private final class QueryBond extends Bond implements IQueryBond {
        private final int type;

        QueryBond(IAtom atom1, IAtom atom2, int type) {
            super(atom1, atom2);
            this.type = type;
        }

        @Override
        public boolean matches(IBond other) {
            return !options.bondTypeMatching
                    || type == (other.isAromatic() ? MolBond.AROMATIC : other.getOrder().numeric());
        }
    }
}
