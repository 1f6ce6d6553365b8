/*
 * Base for reaction scores that treat each side as one molecule. Each helper calls cloneMolecule
 * on the reaction and fuses all reactants, or all products, into the first molecule of that side.
 * When the side has no molecules, the helper returns a new empty Molecule. Every call starts from
 * a fresh cloneMolecule result.
 */
package com.beldetia.mapper.score;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.mapper.Score;

public abstract class MappingScoreRV implements Score<RxnMolecule> {
    @Override
    public abstract double score(RxnMolecule molecule);

    protected Molecule getProduct(RxnMolecule molecule) {
        RxnMolecule mol = molecule.cloneMolecule();

        if (mol.getProductCount() == 0) {
            return new Molecule();
        }

        Molecule product = mol.getProduct(0);
        for (int i = 1; i < mol.getProductCount(); i++) {
            product.fuse(mol.getProduct(i));
        }

        return product;
    }

    protected Molecule getReactant(RxnMolecule molecule) {
        RxnMolecule mol = molecule.cloneMolecule();

        if (mol.getReactantCount() == 0) {
            return new Molecule();
        }

        Molecule reactant = mol.getReactant(0);
        for (int i = 1; i < mol.getReactantCount(); i++) {
            reactant.fuse(mol.getReactant(i));
        }

        return reactant;
    }
}
