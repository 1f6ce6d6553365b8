/*
 * Extends a partial reaction mapping with a maximum common substructure match between the fused
 * reactants and the fused products. map configures and runs the MCS search within the time limit,
 * and appendResult copies the matched atom pairs into the ReactionMapping. With iterateAllMatches
 * set, up to MATCH_COUNT_LIMIT matches are each applied, scored by getScore and undone by reset,
 * which restores a snapshot taken by getMapping. Only the best-scoring match is then applied for
 * good.
 */
package beldetia.automapper;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.mapper.Score;
import com.beldetia.mapper.score.ChainedScore;
import com.beldetia.mapper.score.MappingScoreGeneratorZsM;
import com.beldetia.search.mcs.MaxCommonSubstructure;
import com.beldetia.search.mcs.McsSearchOptions;
import com.beldetia.search.mcs.McsSearchResult;
import com.beldetia.search.mcs.SearchMode;

class MaxCliqueMCSBasedMapperModule implements MapperModule {
    private static final int MATCH_COUNT_LIMIT = 20;
    
    private boolean iterateAllMatches = false;
    private final boolean keepMapping;


    public boolean isIterateAllMatches() {
        return this.iterateAllMatches;
    }

    public void setIterateAllMatches(boolean iterateAllMatches) {
        this.iterateAllMatches = iterateAllMatches;
    }


    private long timeLimitMilliseconds;
    
    public void setTimeLimit(long timeLimitMilliseconds) {
        this.timeLimitMilliseconds = timeLimitMilliseconds;
    }
    
    public MaxCliqueMCSBasedMapperModule(boolean iterateAllMatches, boolean keepMapping) {
        this.iterateAllMatches = iterateAllMatches;
        this.keepMapping = keepMapping;
    }
    
    public void map(ReactionMapping rm) {
        Molecule mol1 = rm.getFusedReactants();
        Molecule mol2 = rm.getFusedProducts();
        // Atoms and bonds must match by type, charge differences are ignored, and single-atom
        // fragments count. With keepMapping, existing map numbers also constrain the match.
        McsSearchOptions.Builder optionsBuilder = new McsSearchOptions.Builder()
                .atomTypeMatching(true)
                .bondTypeMatching(true)
                .chargeMatching(false)
                .minFragmentSize(1)
                .orderSensitive(false)
                .atomMapMatching(keepMapping);
        MaxCommonSubstructure mcs = MaxCommonSubstructure.newInstance(optionsBuilder.build());
        mcs.setMolecules(mol1, mol2);
        mcs.setTimeLimit(timeLimitMilliseconds);
        
        // FAST mode is used only when both sides exceed 200 atoms; 250 reactant atoms against 150
        // product atoms still search in NORMAL mode.
        boolean largeMols = mol1.getAtomCount() > 200 && mol2.getAtomCount() > 200;
        mcs.setSearchMode(largeMols 
                ? SearchMode.FAST
                : SearchMode.NORMAL
        );
        
        if (iterateAllMatches) {
            double maxScore = 0.0;
            McsSearchResult bestResult = null;
            // Snapshots are taken before any trial so that reset can undo each trial match.
            int[] reactantMapping = getMapping(mol1);
            int[] productMapping = getMapping(mol2);
            // try each match on the original mapping and keep the best scoring one
            for (int i = 0; i < MATCH_COUNT_LIMIT && mcs.hasNextResult(); i++) {
                McsSearchResult searchResult = mcs.nextResult();
                appendResult(searchResult, rm);
                double score = getScore(rm);
                // The first result is always accepted, and a later one replaces it only with a
                // strictly higher score, so ties keep the earlier match.
                if (bestResult == null || score > maxScore) {
                    maxScore = score;
                    bestResult = searchResult;
                }
                reset(rm, reactantMapping, productMapping);
            }
            if (bestResult != null) {
                appendResult(bestResult, rm);
            }
        } else {
            appendResult(mcs.nextResult(), rm);
        }
    }

    protected void appendResult(McsSearchResult result, ReactionMapping mapping) {
        Molecule mol1 = mapping.getFusedReactants();
        Molecule mol2 = mapping.getFusedProducts();
        // amap is indexed by reactant atom and holds the index of the matching product atom, or -1
        // when the atom is unmatched.
        int[] amap = result.getAtomMapping();
        for (int i = 0; i < mol1.getAtomCount(); i++) {
            int j = amap[i];
            if (j != -1) {
                int m1 = mol1.getAtom(i).getAtomMap();
                int m2 = mol2.getAtom(j).getAtomMap();
                // A pair is skipped only when both atoms already share the same nonzero map
                // number, such as 3 and 3. Pairs like 3 and 5, or 0 and anything, are remapped.
                if (m1 == 0 || m2 == 0 || m1 != m2) {
                    mapping.setMappedAtomPair(mol1.getAtom(i), mol2.getAtom(j));
                }
            }
        }
    }

    protected double getScore(ReactionMapping mapping) {
        RxnMolecule reaction = mapping.getReaction();
        Score<RxnMolecule>[] scores = new Score[]{
            new ChainedScore(),
            new MappingScoreGeneratorZsM()
        };
        double sumscore = 1;
        for (Score<RxnMolecule> score : scores) {
            double singlescore = score.score(reaction);
            // Negative scores are clamped to 0, so a single non-positive score makes the product
            // 0; for example, 0.8 and 0.5 give 0.4.
            sumscore *= Math.max(singlescore, 0);
        }
        return sumscore;
    }

    protected void reset(ReactionMapping reactionmapping, int[] reactantmapping, int[] productmapping) {
        Molecule mol1 = reactionmapping.getFusedReactants();
        Molecule mol2 = reactionmapping.getFusedProducts();
        // Map numbering restarts at 1 before the saved numbers are written back by atom index.
        // Only the first n atoms are restored, where n is the smaller of the atom count and the
        // saved array's length.
        reactionmapping.setNextMapNumber(1);
        for (int i = 0; i < mol1.getAtomCount() && i < reactantmapping.length; i++) {
            reactionmapping.setReactantAtomMap(mol1.getAtom(i), reactantmapping[i]);
        }
        for (int i = 0; i < mol2.getAtomCount() && i < productmapping.length; i++) {
            reactionmapping.setProductAtomMap(mol2.getAtom(i), productmapping[i]);
        }
    }

    private static int[] getMapping(Molecule molecule) {
        final int[] mapping = new int[molecule.getAtomCount()];
        for (int i = 0; i < mapping.length; i++) {
            mapping[i] = molecule.getAtom(i).getAtomMap();
        }
        return mapping;
    }

    public MapperPhaseType getPhaseType() {
        return MapperPhaseType.MCES;
    }

}
