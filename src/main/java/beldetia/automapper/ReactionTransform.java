package beldetia.automapper;

import beldetia.struc.Molecule;

/**
 * The reacting part of a reaction: the atoms near its reaction centre on each side.
 */
class ReactionTransform {
    private final Molecule reactantSide;
    private final Molecule productSide;

    ReactionTransform(Molecule reactantSide, Molecule productSide) {
        this.reactantSide = reactantSide;
        this.productSide = productSide;
    }

    public Molecule getReactantSide() {
        return reactantSide;
    }

    public Molecule getProductSide() {
        return productSide;
    }
}
