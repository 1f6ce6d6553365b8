/*
 * Maps a reaction by trying two sub-mappers in turn, an exact-part mapper and an MCS-based mapper,
 * and keeping the best-scoring result. Each attempt works on a fresh clone of the input:
 * preProcess moves the agents that already carry atom maps over to the reactants, the sub-mapper
 * runs with whatever time is left, and getScore rates the result. Only a new best result is
 * postProcessed, which puts its agents back on the agent side. The winning atom maps are then
 * copied onto the input by atom index, and the mapping style is appended.
 */
package com.beldetia.mapper;

import beldetia.automapper.MCSBasedAutoMapper;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.mapper.score.ChainedScore;
import com.beldetia.mapper.utils.MappingStyleUtil;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Mapper that uses two sub-mappers, an {@link ExactPartMapper} and an {@link MCSBasedAutoMapper}
 *
 */
class FusedMapper implements Mapper<RxnMolecule> {

    /**
     * Both queues hold the same two mapper instances in opposite order, so a setting applied
     * through one queue reaches both.
     */
    private final Queue<Mapper<RxnMolecule>> mappers = new LinkedList<>();
    private final Queue<Mapper<RxnMolecule>> reverseMappers = new LinkedList<>();

    private boolean mark;
    private MappingStyle style = MappingStyle.COMPLETE;

    private boolean keepMapping = true;
    private long timeLimitMilliseconds = Long.MAX_VALUE;

    public FusedMapper() {
        // The exact-part mapper is built with keepMapping's initial value of true; map pushes the
        // current value again before every call.
        ExactPartMapper exactPartMapper = new ExactPartMapper(keepMapping);
        MCSBasedAutoMapper mcsBasedMapper = new MCSBasedAutoMapper();
        mcsBasedMapper.setIterateAllMatches(false);
        mappers.add(exactPartMapper);
        mappers.add(mcsBasedMapper);
        reverseMappers.add(mcsBasedMapper);
        reverseMappers.add(exactPartMapper);
    }

    @Override
    public boolean map(final RxnMolecule item) {
        // Starting below zero lets any successful mapping become bestHit, even one that scores 0.
        double maxScore = -1D;
        RxnMolecule bestHit = null;
        Instant start = Instant.now();
        for (Mapper<RxnMolecule> mapper : getMapperList(item)) {
            // A fresh clone per attempt keeps atom maps from a failed or weaker attempt off the
            // input and out of later attempts.
            RxnMolecule reaction = item.clone();
            List<Agent> agents = preProcess(reaction);

            mapper.setKeepMapping(keepMapping);
            // The sub-mappers share one budget: with a 5000 ms limit and 3200 ms spent on the
            // first mapper, the second gets 1800 ms, or 0 once the budget is used up.
            mapper.setTimeLimit(calculateRemainingTime(start));

            if (mapper.map(reaction)) {
                double score = getScore(reaction);
                if (score > maxScore) {
                    maxScore = score;
                    // Only the new best clone gets its agents restored; clones that lose are
                    // simply dropped.
                    postProcess(reaction, agents);
                    bestHit = reaction;
                }
                // a good enough result stops trying further mappers
                if (maxScore > 0.9) break;
            }

        }

        if (bestHit != null) {
            // Atoms are matched by index, which relies on postProcess having put bestHit's agents
            // back in their original order.
            for (int i = 0; i < item.getAtomCount(); i++) {
                item.getAtom(i).setAtomMap(bestHit.getAtom(i).getAtomMap());
            }
            MappingStyleUtil.appendStyle(item, mark, style, null);
            return true;
        } else {
            // When every attempt fails and keepMapping is true, the input keeps its old maps
            // untouched, because all the work happened on clones.
            if (!keepMapping) {
                unMap(item);
            }
            return false;
        }
    }


    private long calculateRemainingTime(Instant start) {
        long alreadyElapsedTime = Duration.between(start, Instant.now()).toMillis();
        return Math.max(0, timeLimitMilliseconds - alreadyElapsedTime);
    }

    /**
     * The result is the product of every score, each clamped at 0; with only ChainedScore it is
     * max(score, 0), so -0.3 becomes 0.
     */
    protected static double getScore(RxnMolecule reaction) {
        Score<RxnMolecule>[] scores = new Score[]{new ChainedScore()};

        double sumscore = 1D;
        for (Score<RxnMolecule> score : scores) {
            double singlescore = score.score(reaction);
            sumscore *= Math.max(singlescore, 0D);
        }
        return sumscore;
    }

    @Override
    public void setMappingStyle(MappingStyle style) {
        this.style = style;
    }

    MappingStyle getMappingStyle() {
        return style;
    }

    @Override
    public void setMarkBonds(boolean markResult) {
        // Only mappers is looped over, which is enough because reverseMappers holds the same
        // instances.
        for (Mapper<RxnMolecule> mapper : mappers) {
            mapper.setMarkBonds(markResult);
        }
        this.mark = markResult;
    }

    boolean isMarkBonds() {
        return mark;
    }


    @Override
    public void setTimeLimit(long timeLimitMilliseconds) {
        // -1 means no limit and is stored as Long.MAX_VALUE.
        this.timeLimitMilliseconds = timeLimitMilliseconds != -1 ? timeLimitMilliseconds : Long.MAX_VALUE;
    }

    private Queue<Mapper<RxnMolecule>> getMapperList(final RxnMolecule reaction) {
        // with more than 200 atoms the MCS based mapper is tried first
        if (reaction.getAtomCount() > 200) {
            // The shared queue is returned itself, not a copy.
            return reverseMappers;
        }
        return mappers;
    }

    @Override
    public void setKeepMapping(boolean keepMapping) {
        this.keepMapping = keepMapping;
    }

    boolean isKeepMapping() {
        return keepMapping;
    }

    private static void unMap(Molecule molecule) {
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            molecule.getAtom(i).setAtomMap(0);
        }
    }

    /**
     * Method which preprocess molecules before mapping
     *
     * @param reaction the reaction which will be preprocessed
     * @return the {@link Agent}s removed from the original reaction
     */
    private static List<Agent> preProcess(RxnMolecule reaction) {
        // remove all agents in order and append the mapped ones to the reactants
        List<Agent> agents = new ArrayList<Agent>();
        while (reaction.getAgentCount() > 0) {
            Molecule agent = reaction.removeComponent(2, 0);
            // The mapped status is taken before the agent is moved, because postProcess needs it
            // to know how many reactants to strip.
            agents.add(new Agent(agent, isMapped(agent)));
        }

        for (int i = 0; i < agents.size(); i++) {
            if (agents.get(i).mappable) {
                reaction.addComponent(agents.get(i).component, 0);
            }
        }
        return agents;
    }

    /**
     * Method which postprocess the reaction once a mapper has generated results
     *
     * @param reaction  reaction which has to be postprocessed
     * @param agents List<Agent> with {@link Agent}s which was removed during preprocession
     */
    private static void postProcess(RxnMolecule reaction, List<Agent> agents) {
        // restore the agents removed during preprocessing
        int mappedAgentCount = 0;
        for (Agent agent : agents) if (agent.mappable) mappedAgentCount++;

        for (int i = 0; i < mappedAgentCount; i++) {
            // This removes the last reactant once for each mappable agent, undoing the appends
            // from preProcess, on the condition that the appended agents are still the last
            // reactants.
            reaction.removeComponent(0, reaction.getReactantCount() - 1);
        }

        // Every agent, mapped or not, goes back as an agent in its removal order, carrying
        // whatever atom maps the sub-mapper gave it.
        for (Agent agent : agents) {
            reaction.addComponent(agent.component, 2);
        }
    }

    /**
     * Returns true if any atom has a positive map number; an empty molecule returns false.
     */
    private static boolean isMapped(Molecule molecule) {
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            if (molecule.getAtom(i).getAtomMap() > 0) return true;
        }
        return false;
    }


    /**
     * Helper object for storing agents and their mapping status
     */
    private static class Agent {
        private final Molecule component;
        private final boolean mappable;

        public Agent(Molecule agent, boolean mappable) {
            this.component = agent;
            this.mappable = mappable;
        }
    }
}
