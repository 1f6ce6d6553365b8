/*
 * Stand-in for the maker's MCS search (com.beldetia.search.mcs), which no registry serves: the options
 * of a search, with only the members that the project calls.
 */
package com.beldetia.search.mcs;

/**
 * What makes two atoms or two bonds match, and which results are kept.
 */
public class McsSearchOptions {
    final boolean atomTypeMatching;
    final boolean bondTypeMatching;
    final boolean chargeMatching;
    final int minFragmentSize;
    final boolean orderSensitive;
    final boolean atomMapMatching;

    private McsSearchOptions(Builder builder) {
        atomTypeMatching = builder.atomTypeMatching;
        bondTypeMatching = builder.bondTypeMatching;
        chargeMatching = builder.chargeMatching;
        minFragmentSize = builder.minFragmentSize;
        orderSensitive = builder.orderSensitive;
        atomMapMatching = builder.atomMapMatching;
    }

    /**
     * Builds the options; by default elements and bond types must match, and nothing else.
     */
    public static class Builder {
        private boolean atomTypeMatching = true;
        private boolean bondTypeMatching = true;
        private boolean chargeMatching;
        private int minFragmentSize = 1;
        private boolean orderSensitive;
        private boolean atomMapMatching;

        /** Whether matching atoms are of the same element. */
        public Builder atomTypeMatching(boolean value) {
            atomTypeMatching = value;
            return this;
        }

        /** Whether matching bonds are of the same type, aromatic with aromatic. */
        public Builder bondTypeMatching(boolean value) {
            bondTypeMatching = value;
            return this;
        }

        /** Whether matching atoms have the same charge. */
        public Builder chargeMatching(boolean value) {
            chargeMatching = value;
            return this;
        }

        /** The fewest atoms of a connected piece of a result that is kept. */
        public Builder minFragmentSize(int value) {
            minFragmentSize = value;
            return this;
        }

        /** Whether the result may depend on which molecule was set first. */
        public Builder orderSensitive(boolean value) {
            orderSensitive = value;
            return this;
        }

        /** Whether two atoms that both carry an atom map match only when the numbers are equal. */
        public Builder atomMapMatching(boolean value) {
            atomMapMatching = value;
            return this;
        }

        public McsSearchOptions build() {
            return new McsSearchOptions(this);
        }
    }
}
