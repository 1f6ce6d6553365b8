package com.beldetia.mapper.snapshot;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/**
 * The default bond descriptor simply returns MolBond.getType() or sets it on request.
 * 
 */
public class DefaultBondDescriptor implements BondDescriptor {

    @Override
    public int getDescriptor(MolBond mb) {
        return mb.getType();
    }

    @Override
    public MolBond getMolBond(int descr, MolAtom source, MolAtom target) {
        // The new bond only links source and target, and its type is the descriptor itself.
        MolBond mb = new MolBond(source, target);
        mb.setType(descr);
        return mb;
    }

}
