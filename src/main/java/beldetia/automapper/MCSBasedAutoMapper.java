/*
 * Maps reaction atoms by running a fixed pipeline on a simplified copy of the reaction.
 * ReactionSimplifier builds a skeleton ReactionMapping, and each MapperModule from
 * getMapperModules extends that shared mapping in turn, the MCS module first and then the
 * heuristic one. finalizeMapping then carries the result back to the original reaction. The time
 * limit is shared, so each module gets whatever the earlier phases left. mapReaction is the entry
 * point used by the ReactionMapper base class and turns any failure into false, while
 * computeMapping can also record per-phase statistics for debugging.
 */
package beldetia.automapper;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.mapper.ReactionMapper;
import com.beldetia.mapper.marker.MarkerUtil;
import com.beldetia.mapper.utils.MappingStyleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MCSBasedAutoMapper extends ReactionMapper {
    /**
     * Passed to the simplifier as its include-agents flag.
     */
    static final boolean INCLUDE_AGENTS = false;
    static final int AROM_METHOD = 2;
    /**
     * Radius handed to getTransform when the reaction transforms for the debug results are
     * captured.
     */
    static final int DEBUG_TRANSFORM_RADIUS = 2;



    private boolean iterateAllMatches = false;


    public static String getVersion() {
        return "v01";
    }

    /**
     * Maps the reaction at all phases, including all others contained in MapperModule phases.
     * @param reaction input reaction, preferably without mapping
     * @param debugMode if set, debugging info is computed for each phase
     * @return the per-phase debug results; entries stay null unless debugMode is set.
     * The mapping itself is placed into the specified reaction.
     * @throws AutoMapperException when something illegal occurred
     */
    MapperPhaseResults[] computeMapping(RxnMolecule reaction, boolean debugMode) throws AutoMapperException {
        // There are six slots: INPUT, OUTPUT, SIMPLIFIER, one per module, and CONVERTER. This
        // count must stay equal to four plus the number of modules from getMapperModules(), or
        // debug mode indexes past the array.
        int phaseCount = 6;
        MapperPhaseResults[] results = new MapperPhaseResults[phaseCount];
        Arrays.fill(results, null);
        try {
            int phase = 0;
            ReactionSimplifier simplifier = null;
            long start = System.currentTimeMillis();
            long remainingTime = timeLimitMilliseconds;
            String errorMsg = null;
            try {
                //create simplified (skeleton) representation
                simplifier = new ReactionSimplifier();
                simplifier.setReaction(reaction, INCLUDE_AGENTS, keepMapping, AROM_METHOD);
            } catch (ReactionMappingException ex) {
                // Outside debug mode the failure ends the run, wrapped below as
                // AutoMapperException. In debug mode the message goes into the SIMPLIFIER entry
                // and mapping continues with whatever the simplifier holds.
                if (!debugMode) {
                    throw ex;
                } else {
                    errorMsg = ex.toString();
                }
            }
            long phaseTime = System.currentTimeMillis() - start;
            ReactionMapping mapping = simplifier.getReactionMapping();
            if (debugMode) {
                results[phase] = new MapperPhaseResults();
                results[phase].type = MapperPhaseType.INPUT;
                results[phase].time = 0;
                results[phase].atomCount = simplifier.getOrigAtomCount();
                results[phase].mappedAtomCount = simplifier.getOrigMappedAtomCount();
                results[phase].reaction = simplifier.getOrigReaction().clone();
                phase++;
                // The OUTPUT slot is reserved at index 1 now and filled only after every phase, so
                // debug callers find it in a fixed place.
                results[phase] = new MapperPhaseResults();
                results[phase].type = MapperPhaseType.OUTPUT;
                //other fields are filled in after the last phase
                phase++;
                results[phase] = new MapperPhaseResults();
                results[phase].type = MapperPhaseType.SIMPLIFIER;
                results[phase].time = phaseTime;
                results[phase].atomCount = simplifier.getSimpleAtomCount();
                results[phase].mappedAtomCount = simplifier.getSimpleMappedAtomCount();
                results[phase].error = errorMsg;
                // Returns four counts in this order: broken reactant bonds, formed product bonds,
                // changed reactant bonds and changed product bonds.
                int[] bondCounts = mapping.decorateReactingCenterBonds();
                results[phase].breakReactBondCount = bondCounts[0];
                results[phase].makeProdBondCount = bondCounts[1];
                results[phase].changeReactBondCount = bondCounts[2];
                results[phase].changeProdBondCount = bondCounts[3];
                results[phase].reaction = mapping.getReaction().clone();
                ReactionTransform tr = mapping.getTransform(DEBUG_TRANSFORM_RADIUS);
                Molecule rtr = new Molecule();
                tr.getReactantSide().clonecopy(rtr);
                results[phase].reactSideTransform = rtr;
                Molecule ptr = new Molecule();
                tr.getProductSide().clonecopy(ptr);
                results[phase].prodSideTransform = ptr;
            }
            //Now call all the other mapping modules:
            MapperModule[] modules = getMapperModules();

            for (int mc = 0; mc < modules.length; mc++) {
                MapperModule module = modules[mc];
                // Each module's budget is what remains after subtracting the previous phase's
                // time, floored at zero. For example, a 1000 ms limit and a 100 ms simplifier give
                // the MCS module 900 ms, and if that module takes 950 ms the heuristic module gets
                // 0.
                remainingTime = Math.max(remainingTime - phaseTime, 0);
                module.setTimeLimit(remainingTime);
                start = System.currentTimeMillis(); 
                errorMsg = null;
                // All modules share and extend this one mapping object, so the order from
                // getMapperModules matters: later modules see the atoms that earlier ones already
                // mapped.
                module.map(mapping);
                phaseTime = System.currentTimeMillis() - start;
                if (debugMode) {
                    phase++;
                    results[phase] = new MapperPhaseResults();
                    results[phase].type = module.getPhaseType();
                    results[phase].time = phaseTime;
                    results[phase].atomCount = mapping.getAtomCount();
                    results[phase].mappedAtomCount = mapping.getMappedAtomCount();
                    results[phase].error = errorMsg;
                    int[] bondCounts = mapping.decorateReactingCenterBonds();
                    results[phase].breakReactBondCount = bondCounts[0];
                    results[phase].makeProdBondCount = bondCounts[1];
                    results[phase].changeReactBondCount = bondCounts[2];
                    results[phase].changeProdBondCount = bondCounts[3];
                    results[phase].reaction = mapping.getReaction().clone();
                    ReactionTransform tr = mapping.getTransform(DEBUG_TRANSFORM_RADIUS);
                    Molecule rtr = new Molecule();
                    tr.getReactantSide().clonecopy(rtr);
                    results[phase].reactSideTransform = rtr;
                    Molecule ptr = new Molecule();
                    tr.getProductSide().clonecopy(ptr);
                    results[phase].prodSideTransform = ptr;

                }
            }
            start = System.currentTimeMillis();
            errorMsg = null;
            // Writes the mapping found on the skeleton back onto the original reaction passed in;
            // this is where the caller's reaction receives its maps.
            simplifier.finalizeMapping();
            phaseTime = System.currentTimeMillis() - start;
            //In debug mode, read back the final mapping from the original reaction
            if (debugMode) {
                // A fresh ReactionMapping over the original reaction measures the converted result
                // rather than the skeleton.
                ReactionMapping rm = new ReactionMapping();
                rm.setReaction(simplifier.getOrigReaction(), simplifier.includeAgents);
                phase++;
                results[phase] = new MapperPhaseResults();
                results[phase].type = MapperPhaseType.CONVERTER;
                results[phase].time = phaseTime;
                results[phase].atomCount = rm.getAtomCount();
                results[phase].mappedAtomCount = rm.getMappedAtomCount();
                results[phase].error = errorMsg;
                int[] bondCounts = rm.decorateReactingCenterBonds();
                results[phase].breakReactBondCount = bondCounts[0];
                results[phase].makeProdBondCount = bondCounts[1];
                results[phase].changeReactBondCount = bondCounts[2];
                results[phase].changeProdBondCount = bondCounts[3];
                results[phase].reaction = rm.getReaction().clone();
                ReactionTransform tr = rm.getTransform(DEBUG_TRANSFORM_RADIUS);
                Molecule rtr = new Molecule();
                tr.getReactantSide().clonecopy(rtr);
                results[phase].reactSideTransform = rtr;
                Molecule ptr = new Molecule();
                tr.getProductSide().clonecopy(ptr);
                results[phase].prodSideTransform = ptr;
            }
            //OUTPUT entry: total time of the phases and the state after the last phase
            if (debugMode) {
                phase = 1;
                long totalTime = 0;
                // Sums slots 2 to 5 (simplifier, both modules and converter); the INPUT time is 0
                // and OUTPUT itself is left out. Every slot must be filled, which holds only in
                // debug mode.
                for (int i = 2; i < phaseCount; i++) {
                    totalTime += results[i].time;
                }
                results[phase].time = totalTime;
                // The final state is copied from the last slot, the CONVERTER entry.
                results[phase].atomCount = results[phaseCount - 1].atomCount;
                results[phase].mappedAtomCount = results[phaseCount - 1].mappedAtomCount;
                results[phase].breakReactBondCount = results[phaseCount - 1].breakReactBondCount;
                results[phase].makeProdBondCount = results[phaseCount - 1].makeProdBondCount;
                results[phase].changeReactBondCount = results[phaseCount - 1].changeReactBondCount;
                results[phase].changeProdBondCount = results[phaseCount - 1].changeProdBondCount;
                results[phase].reaction = results[phaseCount - 1].reaction;
                results[phase].reactSideTransform = results[phaseCount - 1].reactSideTransform;
                results[phase].prodSideTransform = results[phaseCount - 1].prodSideTransform;
            }

        } catch (Exception ex) {
            // Any failure surfaces as AutoMapperException. This includes the IllegalStateException
            // from the heuristic module and a simplifier failure outside debug mode.
            throw new AutoMapperException("Internal exception in AutoMapper", ex);
        }
        return results;
    }   //computeMapping(..)

    public void mark(RxnMolecule reaction) throws IllegalArgumentException {
        for (MolAtom atom : reaction.getAtomArray()) {
            // Every atom must carry a nonzero map number before the reaction center is marked; a
            // single atom with map 0 rejects the whole reaction.
            if (atom.getAtomMap() == 0) {
                throw new IllegalArgumentException("The provided reaction is not fully mapped!");
            }
        }
        MarkerUtil.markReactionCenter(MarkerUtil.createMap(reaction), reaction);
    }

    @Override
    protected boolean mapReaction(Molecule reactants, Molecule agents, Molecule products) {
        try {
            RxnMolecule reaction = new RxnMolecule();
            reaction.addComponent(reactants, 0);
            reaction.addComponent(agents, 2);
            reaction.addComponent(products, 1);
            // Template map numbers are read before computeMapping overwrites the maps, so
            // appendStyle can still use the input mapping when keepMapping is set.
            int[] templateMapping = keepMapping ? MappingStyleUtil.getMapping(reaction) : null;
            computeMapping(reaction, false); //DEBUG info not generated here
            MappingStyleUtil.appendStyle(reaction, mark, mappingStyle, templateMapping);
            return true;
        } catch (AutoMapperException e) {
            // The base class receives a failure as a false return rather than as an exception.
            return false;
        }
    }    

    protected MapperModule[] getMapperModules() {
        List<MapperModule> mapperModules = new ArrayList<MapperModule>(3);
        // The MCS module runs first on the skeleton, and the heuristic module then runs on the
        // mapping it produced.
        mapperModules.add(new MaxCliqueMCSBasedMapperModule(iterateAllMatches, keepMapping));
        mapperModules.add(new HeuristicMapperModule());
        return mapperModules.toArray(new MapperModule[mapperModules.size()]);
    }

    public boolean isIterateAllMatches() {
        return iterateAllMatches;
    }

    public void setIterateAllMatches(boolean iterateAllMatches) {
        this.iterateAllMatches = iterateAllMatches;
    }    

}
